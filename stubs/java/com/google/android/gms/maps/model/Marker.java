/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker kept in
 * the stand-in GoogleMap's marker list until remove(). Like the real one, it may only be changed
 * on the main thread.
 */
package com.google.android.gms.maps.model;

import android.os.Looper;

import java.util.Collection;

public final class Marker {
   private final Collection<Marker> map;
   private LatLng position;
   private float rotation;
   private boolean visible = true;
   private float zIndex;
   private Object tag;

   /** Made by GoogleMap.addMarker, which passes the map's marker list. */
   public Marker(Collection<Marker> map, MarkerOptions options) {
      this.map = map;
      position = options.position;
      rotation = options.rotation;
   }

   static void checkMainThread() {
      if (Looper.myLooper() != Looper.getMainLooper())
         throw new IllegalStateException("Not on the main thread");
   }

   public void remove() {
      checkMainThread();
      map.remove(this);
   }

   public LatLng getPosition() {
      return position;
   }

   public void setPosition(LatLng position) {
      checkMainThread();
      this.position = position;
   }

   public float getRotation() {
      return rotation;
   }

   public void setRotation(float rotation) {
      checkMainThread();
      this.rotation = rotation;
   }

   public boolean isVisible() {
      return visible;
   }

   public void setVisible(boolean visible) {
      checkMainThread();
      this.visible = visible;
   }

   public float getZIndex() {
      return zIndex;
   }

   public void setZIndex(float zIndex) {
      checkMainThread();
      this.zIndex = zIndex;
   }

   public Object getTag() {
      return tag;
   }

   public void setTag(Object tag) {
      this.tag = tag;
   }
}
