/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions: what
 * GoogleMap.addPolyline builds a Polyline from.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds points and five settings with the real class's defaults; its add, zIndex and pattern
 * setters are absent here.
 */
public final class PolylineOptions {
   final List<LatLng> points = new ArrayList<LatLng>();
   float width = 10;
   int color = 0xff000000;
   boolean geodesic, visible = true, clickable;

   public PolylineOptions addAll(Iterable<LatLng> points) {
      for (LatLng point : points)
         this.points.add(point);
      return this;
   }

   public PolylineOptions width(float width) {
      this.width = width;
      return this;
   }

   public PolylineOptions geodesic(boolean geodesic) {
      this.geodesic = geodesic;
      return this;
   }

   public PolylineOptions visible(boolean visible) {
      this.visible = visible;
      return this;
   }

   public PolylineOptions clickable(boolean clickable) {
      this.clickable = clickable;
      return this;
   }

   public PolylineOptions color(int color) {
      this.color = color;
      return this;
   }
}
