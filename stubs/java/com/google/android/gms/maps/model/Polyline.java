/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: a line kept in
 * the stand-in GoogleMap's polyline list until remove(), which, like the real one, must run on
 * the main thread.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
   private final Collection<Polyline> map;
   private final PolylineOptions options;

   /** Made by GoogleMap.addPolyline, which passes the map's polyline list. */
   public Polyline(Collection<Polyline> map, PolylineOptions options) {
      this.map = map;
      this.options = options;
   }

   public List<LatLng> getPoints() {
      return new ArrayList<LatLng>(options.points);
   }

   public int getColor() {
      return options.color;
   }

   public void remove() {
      Marker.checkMainThread();
      map.remove(this);
   }
}
