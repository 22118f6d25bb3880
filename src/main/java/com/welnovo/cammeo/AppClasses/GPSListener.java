/*
 * Tracks the device position through the Play services fused location API and keeps two fixes:
 * location_gps, the latest fix from the provider, and location, the one the app reads, which
 * follows each fix unless a manual position was set. The constructor builds and connects the
 * client, and onConnected then requests updates. onLocationChanged stores each fix and moves the
 * shared request from 500 ms to 5000 ms, and later requestLocationUpdates calls pass that value.
 * OnPause stops updates, UnRegisterGpsProvider also disconnects, and RegisterGPSProvider
 * reconnects, which leads back to onConnected.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GPSListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private Context context;
    private Location location,
                     location_gps;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Set to true by setLocation and back to false by refreshGPSLocation; while it is true,
     * incoming fixes update only location_gps.
     */
    private boolean manual = false;
public GPSListener(final Context context)
{
    this.context = context;
    googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

    locationRequest = new LocationRequest();
    // The first fix is requested at 500 ms; onLocationChanged then changes this same request to
    // 5000 ms.
    locationRequest.setInterval(500);
    locationRequest.setFastestInterval(500);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    googleApiClient.connect();


}

    /**
     * If no location exists yet, a new Location with provider "gps" is created; otherwise the
     * coordinates of the existing object are overwritten in place.
     */
    public void setLocation(LatLng location) {
        if(this.location == null)
            this.location = new Location("gps");
        this.location.setLatitude(location.latitude);
        this.location.setLongitude(location.longitude);
        manual = true;
    }

    public Location getLastKnownLocation() {
        return location;
    }

    public Location getGPSLocation() {
        return location_gps;
    }
    /**
     * Clears the manual override; if no fix has arrived yet, location keeps the manual value until
     * the next onLocationChanged.
     */
    public void refreshGPSLocation() {
        if(location_gps != null)
            location = location_gps;
        manual = false;
    }
    /**
     * connect() is only called when the client is not connected; a successful connection calls
     * onConnected, which requests updates again.
     */
    public void RegisterGPSProvider()
{
    if(googleApiClient!= null && !googleApiClient.isConnected()) {
        googleApiClient.connect();
    }
}
    /**
     * Returns true if either the GPS or the network provider is enabled; if the lookup throws, the
     * default of true is returned.
     */
    public boolean isGpsEnabled() {
        boolean gps_enabled = true;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        return gps_enabled;
    }

    public void OnPause()
{
    if(googleApiClient != null) {
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
}

    /**
     * Updates are removed first because OnPause only removes them while the client is still
     * connected.
     */
    public void UnRegisterGpsProvider()
    {
        OnPause();
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
       requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * Without location permission the call throws SecurityException, which is swallowed, so no
     * updates are registered and both locations stay as they were.
     */
    public void requestLocationUpdates(){
        try {LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);}
            catch (SecurityException ex){

            }
    }

    @Override
    public void onLocationChanged(Location location) {
        location_gps = location;
        if(!manual)
            this.location = location;
        // From the first fix onward the shared request asks for 5000 ms intervals.
        if(locationRequest!= null){
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(5000);
        }
    }
}
