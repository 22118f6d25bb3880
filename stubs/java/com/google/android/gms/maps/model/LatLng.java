/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (no Play services
 * jar is used here): a geographic point. android-maps-utils' PolyUtil builds it through the
 * (double, double) constructor.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
   public final double latitude;
   public final double longitude;

   /**
    * The real LatLng clamps latitude to ±90, wraps longitude into -180 to 180, and defines equals;
    * this stub does none of these.
    */
   public LatLng(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }
}
