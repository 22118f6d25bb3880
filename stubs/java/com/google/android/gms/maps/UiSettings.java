/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings. The stand-in map
 * draws no compass, zoom controls, toolbar or location button and has no rotate or tilt
 * gestures, so only the scroll (drag) gesture setting has an effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {
   boolean scrollGesturesEnabled = true;

   UiSettings() {}

   public void setScrollGesturesEnabled(boolean enabled) {
      scrollGesturesEnabled = enabled;
   }

   public void setCompassEnabled(boolean enabled) {}

   public void setRotateGesturesEnabled(boolean enabled) {}

   public void setTiltGesturesEnabled(boolean enabled) {}

   public void setZoomControlsEnabled(boolean enabled) {}

   public void setMapToolbarEnabled(boolean enabled) {}

   public void setMyLocationButtonEnabled(boolean enabled) {}
}
