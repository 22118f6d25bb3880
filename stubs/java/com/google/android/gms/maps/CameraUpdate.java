/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move
 * that the stand-in GoogleMap turns into a CameraPosition for its current size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
   /**
    * A fixed maximum, unlike the real map, whose maximum zoom depends on map type and place.
    */
   private static final float MAX_ZOOM = 21;

   private final LatLng target;
   private final float zoom;
   private final LatLngBounds bounds;
   private final int boundsPadding;

   CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int boundsPadding) {
      this.target = target;
      this.zoom = zoom;
      this.bounds = bounds;
      this.boundsPadding = boundsPadding;
   }

   /**
    * Bounds are centred in the map view less its padding, at the highest zoom at which they fit
    * inside it with boundsPadding pixels to spare on each side. Like the real map, this fails
    * while the map view has no size yet.
    */
   CameraPosition resolve(int width, int height, int[] padding, float density) {
      if (bounds == null)
         return new CameraPosition(target, Math.max(0, Math.min(MAX_ZOOM, zoom)));
      if (width == 0 || height == 0)
         throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
      int w = width - padding[0] - padding[2] - 2 * boundsPadding;
      int h = height - padding[1] - padding[3] - 2 * boundsPadding;
      if (w <= 0 || h <= 0)
         throw new IllegalStateException("View size is too small after padding is applied.");
      double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
      double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
      double size = Projection.worldSize(0, density);
      double fit = Math.min(log2(w / (size * (east - west))), log2(h / (size * (south - north))));
      return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2),
            (float) Math.max(0, Math.min(MAX_ZOOM, fit)));
   }

   private static double log2(double value) {
      return Math.log(value) / Math.log(2);
   }
}
