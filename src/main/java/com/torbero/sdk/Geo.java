package com.torbero.sdk;

/**
 * A location in degrees, passed to the transaction builders' setLocation and returned on a
 * Payment.
 */
public class Geo {
    /**
     * Both fields are final and no range is checked, so a value outside plus or minus 90 or 180 is
     * kept as given.
     */
    private final double latitude;
    private final double longitude;

    public Geo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
