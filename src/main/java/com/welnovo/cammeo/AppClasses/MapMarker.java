/*
 * Wraps one Google Maps marker together with the data that made it: its kind (one of the four
 * MARKER_TYPE constants), the MarkerOptions used and, for available cars, the AvailableCar. Each
 * Create method fills these fields, adds the marker to the given map and returns this, so a call
 * looks like new MapMarker().CreateAvailableCar(...). Car markers are centred on their position
 * and rotated by a bearing, while address markers are centred and not rotated.
 */
package com.welnovo.cammeo.AppClasses;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {

   public static final int MARKER_TYPE_ADDRESS_START = 1;
   public static final int MARKER_TYPE_ADDRESS_END = 2;
   public static final int MARKER_TYPE_AVAILABLE_CAR = 3;
   public static final int MARKER_TYPE_ASSIGNED_CAR = 4;

   public int marker_type;
   public AvailableCar car;
   public Marker marker;
   public MarkerOptions markerOptions;
   private ValueAnimator valueAnimator;
   public String description;

   public MapMarker CreateAvailableCar(Context context, GoogleMap mMap, AvailableCar car)
   {
       this.car = car;
       marker_type = MARKER_TYPE_AVAILABLE_CAR;
       // An anchor of (0.5, 0.5) puts the centre of the bitmap on the coordinate, so the rotation
       // by car.bearing turns the icon around the car's position.
       markerOptions = new MarkerOptions()
               .icon(BitmapDescriptorFactory.fromBitmap(
                       BitmapFactory.decodeResource(context.getResources(),
                               R.drawable.ic_car_white)))
               .position(new LatLng(car.lat, car.lng))
               .anchor(0.5f, 0.5f)
               .rotation(car.bearing);
       // addMarker draws the marker at once; the returned Marker is kept so it can be moved or
       // removed later.
       marker = mMap.addMarker(markerOptions);
       return this;
   }

    public MapMarker CreateAssignedCar(Context context, GoogleMap mMap, LatLng position, float bearing)
    {
        marker_type = MARKER_TYPE_ASSIGNED_CAR;
        markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_car_white)))
                .position(position)
                .anchor(0.5f, 0.5f)
                .rotation(bearing);
        marker = mMap.addMarker(markerOptions);
        return this;
    }

   /**
    * The given type is stored unchanged; any value other than MARKER_TYPE_ADDRESS_END takes the
    * else branch, whose marker carries the tag "start", readable later with marker.getTag().
    */
   public MapMarker CreateAddressMarker(Context context, GoogleMap mMap, LatLng latlng, int marker_address_type, String title, String description){

       this.marker_type = marker_address_type;
       if(marker_address_type == MARKER_TYPE_ADDRESS_END) {
           markerOptions = new MarkerOptions()
                   .icon(BitmapDescriptorFactory.fromBitmap(
                           BitmapFactory.decodeResource(context.getResources(),
                                   R.drawable.ic_map_location_end_dark)))
                   .position(latlng)
                   .anchor(0.5f, 0.5f);
           marker = mMap.addMarker(markerOptions);
       }
       else {
           markerOptions = new MarkerOptions()
                   .icon(BitmapDescriptorFactory.fromBitmap(
                           BitmapFactory.decodeResource(context.getResources(),
                                   R.drawable.ic_map_location_end_dark)))
                   .position(latlng)
                   .anchor(0.5f, 0.5f);
           marker = mMap.addMarker(markerOptions);
           marker.setTag("start");
       }
       return this;
   }
}
