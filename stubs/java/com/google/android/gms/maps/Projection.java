/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection: Web Mercator with
 * 256 dp tiles, as the real map uses, and the camera target at the centre of the map view less
 * its padding.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
   private final double centerX, centerY, worldSize, targetX, targetY;

   Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
      centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
      centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
      worldSize = worldSize(camera.zoom, density);
      targetX = x(camera.target.longitude);
      targetY = y(camera.target.latitude);
   }

   /** Width of the whole world in pixels at a zoom level. */
   static double worldSize(double zoom, float density) {
      return 256 * density * Math.pow(2, zoom);
   }

   /** Mercator x of a longitude, 0 to 1 from west to east. */
   static double x(double longitude) {
      return (longitude + 180) / 360;
   }

   /** Mercator y of a latitude, 0 to 1 from north to south. */
   static double y(double latitude) {
      double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
      return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
   }

   static LatLng latLng(double x, double y) {
      return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), x * 360 - 180);
   }

   public Point toScreenLocation(LatLng location) {
      return new Point((int) Math.round(centerX + (x(location.longitude) - targetX) * worldSize),
            (int) Math.round(centerY + (y(location.latitude) - targetY) * worldSize));
   }

   public LatLng fromScreenLocation(Point point) {
      return latLng(targetX + (point.x - centerX) / worldSize, targetY + (point.y - centerY) / worldSize);
   }
}
