/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
 * There is no fused location provider without the Play services app, so updates are handed on
 * to the platform's LocationManager: the GPS provider for high accuracy, the network provider
 * otherwise, at the request's fastest interval. The provider's last known location, if any, is
 * delivered first. Updates arrive on the main thread. Like the real API, both calls need a
 * connected client, and without a location permission LocationManager's SecurityException
 * reaches the caller.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
   private final Map<LocationListener, android.location.LocationListener> registered =
         new HashMap<LocationListener, android.location.LocationListener>();

   FusedLocationProviderApi() {}

   private static LocationManager locationManager(GoogleApiClient client) {
      if (!client.isConnected())
         throw new IllegalStateException("GoogleApiClient is not connected yet.");
      return (LocationManager) client.getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
   }

   /** A second request for the same listener replaces the first. */
   public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
      // Returns nothing, where the real call returns a PendingResult<Status>.
      LocationManager manager = locationManager(client);
      removeLocationUpdates(client, listener);
      String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
      android.location.LocationListener platformListener = new android.location.LocationListener() {
         @Override
         public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
         }

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras) {}

         @Override
         public void onProviderEnabled(String provider) {}

         @Override
         public void onProviderDisabled(String provider) {}
      };
      // Only the fastest interval sets the rate; the real fused provider aims for the request's
      // interval.
      manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, platformListener, Looper.getMainLooper());
      registered.put(listener, platformListener);
      final Location last = manager.getLastKnownLocation(provider);
      if (last != null) {
         final android.location.LocationListener registration = platformListener;
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               synchronized (FusedLocationProviderApi.this) {
                  if (registered.get(listener) != registration)
                     return;
               }
               listener.onLocationChanged(last);
            }
         });
      }
   }

   public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
      LocationManager manager = locationManager(client);
      android.location.LocationListener platformListener = registered.remove(listener);
      if (platformListener != null)
         manager.removeUpdates(platformListener);
   }
}
