/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: what
 * GoogleMap.addMarker builds a Marker from.
 */
package com.google.android.gms.maps.model;

/**
 * Holds only position, icon, anchor and rotation, without the real class's title, zIndex or
 * visibility options.
 */
public final class MarkerOptions {
   LatLng position;
   BitmapDescriptor icon;
   float anchorU = 0.5f, anchorV = 1f;
   float rotation;

   public MarkerOptions position(LatLng position) {
      this.position = position;
      return this;
   }

   public MarkerOptions icon(BitmapDescriptor icon) {
      this.icon = icon;
      return this;
   }

   public MarkerOptions anchor(float u, float v) {
      anchorU = u;
      anchorV = v;
      return this;
   }

   public MarkerOptions rotation(float rotation) {
      this.rotation = rotation;
      return this;
   }
}
