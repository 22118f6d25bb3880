/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. Nothing is drawn: the
 * map keeps its markers, polylines, camera and padding, projects with Web Mercator, pans the
 * camera when its view is dragged, and calls the camera listeners on the main thread after each
 * camera change. Like the real map it may only be changed on the main thread.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
   public interface OnCameraMoveListener {
      void onCameraMove();
   }

   public interface OnCameraIdleListener {
      void onCameraIdle();
   }

   private final SupportMapFragment fragment;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final UiSettings uiSettings = new UiSettings();
   private final List<Marker> markers = new ArrayList<Marker>();
   private final List<Polyline> polylines = new ArrayList<Polyline>();
   private final int[] padding = new int[4];
   private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
   private OnCameraMoveListener moveListener;
   private OnCameraIdleListener idleListener;
   private boolean myLocationEnabled;
   private Point dragFrom;

   GoogleMap(SupportMapFragment fragment) {
      this.fragment = fragment;
   }

   private static void checkMainThread() {
      if (Looper.myLooper() != Looper.getMainLooper())
         throw new IllegalStateException("Not on the main thread");
   }

   private int width() {
      View view = fragment.getView();
      return view == null ? 0 : view.getWidth();
   }

   private int height() {
      View view = fragment.getView();
      return view == null ? 0 : view.getHeight();
   }

   private static float density() {
      return Resources.getSystem().getDisplayMetrics().density;
   }

   public UiSettings getUiSettings() {
      return uiSettings;
   }

   /** The stand-in draws no building or indoor layers. */
   public void setBuildingsEnabled(boolean enabled) {}

   public void setIndoorEnabled(boolean enabled) {}

   /** Throws SecurityException, as the real map does, without a location permission. */
   public void setMyLocationEnabled(boolean enabled) {
      Context context = fragment.requireContext();
      if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
         throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
      myLocationEnabled = enabled;
   }

   public boolean isMyLocationEnabled() {
      return myLocationEnabled;
   }

   public void setPadding(int left, int top, int right, int bottom) {
      checkMainThread();
      padding[0] = left;
      padding[1] = top;
      padding[2] = right;
      padding[3] = bottom;
   }

   public void setOnCameraMoveListener(OnCameraMoveListener listener) {
      moveListener = listener;
   }

   public void setOnCameraIdleListener(OnCameraIdleListener listener) {
      idleListener = listener;
   }

   public CameraPosition getCameraPosition() {
      return camera;
   }

   public Projection getProjection() {
      return new Projection(camera, width(), height(), padding, density());
   }

   public void moveCamera(CameraUpdate update) {
      checkMainThread();
      camera = update.resolve(width(), height(), padding, density());
      postCameraEvents(true);
   }

   /** The stand-in does not animate: the camera jumps to its end position at once. */
   public void animateCamera(CameraUpdate update) {
      moveCamera(update);
   }

   /** Camera listeners hear of a change after the call that made it returns, as with the real map. */
   void postCameraEvents(final boolean moved) {
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (moved && moveListener != null)
               moveListener.onCameraMove();
            if (idleListener != null)
               idleListener.onCameraIdle();
         }
      });
   }

   /** A drag on the map view pans the camera with the finger; lifting it leaves the camera idle. */
   boolean onTouch(MotionEvent event) {
      // Only one-finger panning is handled; pinch and double-tap never zoom, unlike the real map
      // with zoom gestures enabled.
      if (!uiSettings.scrollGesturesEnabled)
         return false;
      Point at = new Point((int) event.getX(), (int) event.getY());
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            dragFrom = at;
            return true;
         case MotionEvent.ACTION_MOVE:
            if (dragFrom == null)
               return false;
            // A drag never flings: the camera stops where the finger lifts, unlike the real map.
            Projection projection = getProjection();
            Point center = projection.toScreenLocation(camera.target);
            center.offset(dragFrom.x - at.x, dragFrom.y - at.y);
            camera = new CameraPosition(projection.fromScreenLocation(center), camera.zoom);
            dragFrom = at;
            if (moveListener != null)
               moveListener.onCameraMove();
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            if (dragFrom == null)
               return false;
            dragFrom = null;
            if (idleListener != null)
               idleListener.onCameraIdle();
            return true;
         default:
            return dragFrom != null;
      }
   }

   public Marker addMarker(MarkerOptions options) {
      checkMainThread();
      Marker marker = new Marker(markers, options);
      markers.add(marker);
      return marker;
   }

   public Polyline addPolyline(PolylineOptions options) {
      checkMainThread();
      Polyline polyline = new Polyline(polylines, options);
      polylines.add(polyline);
      return polyline;
   }

   /** Stand-in only (the real map has no such getter): the markers now on the map. */
   public List<Marker> getMarkers() {
      return new ArrayList<Marker>(markers);
   }

   /** Stand-in only: the polylines now on the map. */
   public List<Polyline> getPolylines() {
      return new ArrayList<Polyline>(polylines);
   }
}
