/*
 * Keeps track of every marker and route polyline drawn on the activity's Google map and keeps them
 * in step with server data. Markers live in one list tagged by type, so each clear or update
 * method walks that list and touches only its own type. Each of these methods removes a marker
 * from the map before dropping it from the list. Available cars are matched by car id on each
 * refresh, while the assigned car is moved in place or created once. Routes are kept in a separate
 * list so HasRoute and ClearRoutes can see them, and BoundMarkers fits the camera to given points.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.graphics.Point;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.AppClasses.MapMarker;
import com.welnovo.cammeo.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapObjects {
    /**
     * Host activity. It gives access to its googleMap, which the methods check for null before
     * drawing, and to shared helpers such as DistanceBetween.
     */
    private ActivityMap map;

    // marker types: 1 = from address, 2 = to address, 3 = available car, 4 = assigned car
    private List<MapMarker> markers = new ArrayList<MapMarker>();
    /**
     * Every polyline drawn by AddRoute, kept so ClearRoutes can take each one off the map;
     * HasRoute only reads its size.
     */
    private List<Polyline> polyLines = new ArrayList<Polyline>();

    public MapObjects(ActivityMap map)
    {
        this.map = map;
    }

    /**
     * Updates the type-3 markers to match the latest car list. Example: the markers hold cars 7
     * and 9 and the new list holds 9 and 12. Car 9 is matched and struck from toBeDeleted, car 12
     * gets a new marker, and car 7, still in toBeDeleted, is removed from the map and from the
     * list.
     */
    public void showAvailableCars(List<AvailableCar> availableCars)
    {
        int i,a;
        // Nothing is drawn or recorded while the map is null, so a refresh that arrives then is
        // dropped.
        if(map.googleMap != null)
        {
            // An empty list means there are no markers of any type yet, so every car is added
            // without matching. When only address markers exist, the else branch runs and adds
            // each car there, because nothing matches.
            if(markers.size()==0) // the first time we add car markers in the map
            {
                for(i=0;i<=availableCars.size()-1;i++)
                {
                    markers.add(new MapMarker().CreateAvailableCar(map,map.googleMap,availableCars.get(i)));
                }
            }
            else // we have available cars in map and we've to update them with the new positions
            {
                List<MapMarker> toBeDeleted = new ArrayList<MapMarker>();
                // Starts as a copy of all markers. Every marker matched to a current car is struck
                // off, so what remains is stale. Non-car markers also sit in this copy but are
                // skipped below.
                toBeDeleted.addAll(markers);

                for(i=0;i<=availableCars.size()-1;i++)
                {
                    if(availableCars.get(i)!=null)
                    {
                        for(a=0;a<=markers.size()-1;a++)
                        {
                            if(markers.get(a).marker_type == 3)
                            {
                                if(availableCars.get(i).cars_id == markers.get(a).car.cars_id)
                                {
                                    // if the new position of the car has changed we create an animation to move the car marker to the new position
                                    // in other case we avoid prematurely drawing of the car in the same position

                                    availableCars.get(i).carExistsInArray = true;
                                    toBeDeleted.remove(markers.get(a));

                                    // Moves of 10 or less in DistanceBetween units are ignored, so
                                    // a parked car's marker is not animated again on each refresh.
                                    if(map.globalApplicationClass.DistanceBetween(markers.get(a).marker.getPosition(),new LatLng(availableCars.get(i).lat,availableCars.get(i).lng))>10)
                                    {
                                        new MarkerAnimator(markers.get(a).marker,new LatLng(availableCars.get(i).lat,availableCars.get(i).lng),false,1030,availableCars.get(i).bearing);
                                    }
                                }
                            }
                        }
                    }

                    // carExistsInArray is set during matching, so a car left false has no marker
                    // yet.
                    if(!availableCars.get(i).carExistsInArray) // we don't have this car marker in our list. we've to add it into list and draw it in the map
                    {
                        markers.add(new MapMarker().CreateAvailableCar(map,map.googleMap,availableCars.get(i)));
                    }
                }

                Iterator i_markers = toBeDeleted.iterator();
                MapMarker marker;
                while (i_markers.hasNext()) // now we've to clear all the old markers from the map
                {
                    marker = (MapMarker) i_markers.next();
                    // Only car markers are removed here; address and assigned-car markers left in
                    // the copy stay on the map.
                    if(marker.marker_type== 3)
                    {
                        // The marker leaves the map first and then the list, so no drawn marker is
                        // left without an entry.
                        markers.get(markers.indexOf(marker)).marker.remove();
                        markers.remove(marker);
                    }
                }

                toBeDeleted.clear();
            }
        }
    }

    /*******************************************************************************************
     * Add route in the map. This function adds a polyline in the map and stores it
     * in a local array. It will use this local array in order to remove the route
     * from the map. ClearRoutes() clears all polyline routes.
     *
     * @param routePositions - list of positions with which polyline will be created
     *
     ******************************************************************************************/
    public void AddRoute(List<LatLng> routePositions)
    {
        // With no map yet, no polyline is stored and HasRoute stays false.
        if(map.googleMap!=null)
        {
            polyLines.add(map.googleMap.addPolyline(new PolylineOptions().addAll(routePositions).width(10).geodesic(false).visible(true).clickable(false).color(ContextCompat.getColor(map, R.color.route_color))));
        }
    }

    public void ClearRoutes()
    {
        int i;
        try
        {
            for(i=0;i<=polyLines.size()-1;i++)
            {
                polyLines.get(i).remove();
                // After index i is removed, the next polyline shifts into slot i, so i is stepped
                // back to visit it. Any exception ends the loop silently and leaves the rest in
                // the list.
                polyLines.remove(i);
                i--;
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void ClearAvailableCars()
    {
        int i;
        try
        {
            for(i=0;i<=markers.size()-1;i++)
            {
                if(markers.get(i).marker_type==3)
                {
                    markers.get(i).marker.remove();
                    // Same step-back pattern as ClearRoutes, but only type-3 entries go. A failure
                    // is logged with the exception message rather than rethrown.
                    markers.remove(i);
                    i--;
                }

            }
        }
        catch (Exception ex)
        {
            Log.e("Cammeo", "ClearAvailableCars: " + ex.getMessage());
        }
    }

    /**
     * True once at least one polyline is stored.
     */
    public boolean HasRoute()
    {
        if(polyLines.size()!=0)
        {
            return true;
        }
        return false;
    }

    public void SetFromAddress(LatLng markerPosition)
    {
        if(map.googleMap!=null)
        {
            // A type-1 marker with two empty strings. Z-index 1 raises it above markers at the
            // default z-index 0 where they overlap.
            markers.add(new MapMarker().CreateAddressMarker(map,map.googleMap,markerPosition,1,"",""));
            markers.get(markers.size()-1).marker.setZIndex(1);
        }
    }

    /**
     * Returns the screen pixel position of the from-address marker through the map projection. If
     * several type-1 markers exist, the last one in the list wins, and null is returned when there
     * is none.
     */
    public Point GetFromAddressMarker()
    {
        Point p = null;
        int i;
        for(i=0;i<=markers.size()-1;i++)
        {
            if(markers.get(i).marker_type==1)
            {
                p = map.googleMap.getProjection().toScreenLocation(markers.get(i).marker.getPosition());
            }
        }

        return p;
    }

    public void SetToAddress(LatLng markerPosition)
    {
        if(map.googleMap!=null)
        {
            // Type-2 markers keep the default z-index, so the from marker draws over them.
            markers.add(new MapMarker().CreateAddressMarker(map,map.googleMap,markerPosition,2,"",""));
        }
    }

    /**
     * Draws the from marker, then one to marker per destination in list order; an empty
     * destination list leaves only the from marker. Passing false keeps earlier address markers,
     * so the new ones are added beside them.
     */
    public void SetServicePointMarkers(boolean deleteOldMarkers,LatLng fromPoint,List<DestinationAddress> destinationAddresses)
    {
        if(deleteOldMarkers)
        {
            ClearAddressMarkers();
        }
        SetFromAddress(fromPoint);

        for(DestinationAddress d : destinationAddresses)
        {
            SetToAddress(new LatLng(d.lat,d.lng));
        }

        if(map!=null)
        {
            // Moves the activity's markerStartAddress to the pixel point of fromPoint so it lines
            // up with the from marker just drawn.
            if(map.markerStartAddress!=null && map.googleMap != null)
            {
                map.markerStartAddress.setPosition(map.googleMap.getProjection().toScreenLocation(fromPoint));
            }
        }
    }

    public void ClearAssignedCarMarkers()
    {
        if(markers.size()==0)
        {
            return;
        }

        int i;
        try
        {
            for(i=0;i<=markers.size()-1;i++)
            {
                // A type-4 entry whose marker is null is still dropped from the list; the
                // step-back keeps the next entry from being skipped.
                if(markers.get(i).marker_type==4)
                {
                    if(markers.get(i).marker != null) {
                        markers.get(i).marker.remove();
                    }
                    markers.remove(i);
                    i--;
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Moves the existing type-4 marker toward the reported position, or creates one if none
     * exists. With an empty marker list it returns at once, so the assigned car is drawn only
     * after some other marker is already present.
     */
    public void SetAssignedCarPosition(ServiceStatusResponse.ActiveCarPosition activeCarPosition)
    {
        if(markers.size()==0)
        {
            return;
        }

        int i;
        boolean carMarkerExists=false;
        try
        {
            for(i=0;i<=markers.size()-1;i++)
            {
                if(markers.get(i).marker_type==4)
                {
                    if(markers.get(i).marker != null)
                    {
                        // Moves of 5 or less in DistanceBetween units are skipped, so a car that
                        // has not moved is not animated again.
                        if(map.globalApplicationClass.DistanceBetween(markers.get(i).marker.getPosition(),activeCarPosition.car_position)>5)
                        {
                            new MarkerAnimator(markers.get(i).marker,activeCarPosition.car_position,false,1030,activeCarPosition.bearing);
                        }
                    }
                    // Set even when the marker is null, so that entry does not lead to a second
                    // type-4 marker.
                    carMarkerExists = true;
                }
            }


            if(!carMarkerExists)
            {
                markers.add(new MapMarker().CreateAssignedCar(map,map.googleMap,activeCarPosition.car_position,activeCarPosition.bearing));
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void ClearAddressMarkers()
    {
        if(markers.size()==0)
        {
            return;
        }
        int i;
        try
        {
            for(i=0;i<=markers.size()-1;i++)
            {
                // Removes both from (type 1) and to (type 2) markers; car markers stay.
                if(markers.get(i).marker_type==1 || markers.get(i).marker_type==2)
                {
                    if(markers.get(i).marker != null)
                    {
                        markers.get(i).marker.remove();
                    }

                    markers.remove(i);
                    i--;
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void BoundMarkers(List<LatLng> positions)
    {

        if(map.googleMap!=null)
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng marker : positions) {
                builder.include(marker);
            }

            // Fits the camera around every given position with 100 px padding.
            // LatLngBounds.Builder throws IllegalStateException on build when no point was
            // included, so the list must not be empty.
            map.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),100));
        }
    }

    public void BoundMarkers(LatLng p1,LatLng p2)
    {
        if(map.googleMap!=null)
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(p1);
            builder.include(p2);

            // If p1 equals p2, the bounds collapse to a single point.
            map.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),100));
        }
    }
}
