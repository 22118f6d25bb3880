/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a fragment
 * whose view is an empty frame (no tiles are drawn) that holds one stand-in GoogleMap and hands
 * it to getMapAsync callbacks on the main thread. The first hand-over is followed by one camera
 * idle event, as the real map gives once it has loaded.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
   private final GoogleMap map = new GoogleMap(this);
   private boolean loaded;

   public SupportMapFragment() {}

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FrameLayout view = new FrameLayout(inflater.getContext());
      view.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return map.onTouch(event);
         }
      });
      return view;
   }

   public void getMapAsync(final OnMapReadyCallback callback) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            callback.onMapReady(map);
            if (!loaded) {
               loaded = true;
               map.postCameraEvents(false);
            }
         }
      });
   }
}
