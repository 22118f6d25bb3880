/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. There is
 * no Play services app to connect to here: connect() succeeds and calls onConnected on the main
 * thread, as the real client does once connected. The client keeps the Context that
 * LocationServices.FusedLocationApi uses.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
   public interface ConnectionCallbacks {
      void onConnected(Bundle connectionHint);

      void onConnectionSuspended(int cause);
   }

   public interface OnConnectionFailedListener {
      void onConnectionFailed(ConnectionResult result);
   }

   private final Context context;
   private final List<ConnectionCallbacks> callbacks;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private boolean connected;
   private final Runnable connect = new Runnable() {
      @Override
      public void run() {
         connected = true;
         for (ConnectionCallbacks callback : callbacks)
            callback.onConnected(null);
      }
   };

   private GoogleApiClient(Builder builder) {
      context = builder.context;
      callbacks = builder.callbacks;
   }

   public Context getContext() {
      return context;
   }

   public void connect() {
      if (!connected) {
         handler.removeCallbacks(connect);
         handler.post(connect);
      }
   }

   public boolean isConnected() {
      return connected;
   }

   public void disconnect() {
      handler.removeCallbacks(connect);
      connected = false;
   }

   public static final class Builder {
      private final Context context;
      private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

      public Builder(Context context) {
         this.context = context.getApplicationContext();
      }

      /**
       * The API is ignored, so build() succeeds with none added, unlike the real builder, which
       * requires at least one.
       */
      public Builder addApi(Api api) {
         return this;
      }

      public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
         callbacks.add(callback);
         return this;
      }

      /** The stand-in never fails to connect, so the listener is never called. */
      public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
         return this;
      }

      public GoogleApiClient build() {
         return new GoogleApiClient(this);
      }
   }
}
