/*
 * Describes one nearby car reported by the server; ParseJSON fills it from JSON and returns the
 * same instance, and a failing key leaves the remaining fields at their defaults.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class AvailableCar
{
    public double distance;
    public double lat;
    public double lng;
    public int bearing;
    public int cars_id;

    /**
     * Not filled by ParseJSON; it starts false on each new instance.
     */
    public boolean carExistsInArray = false;

    public AvailableCar()
    {
    }

    public AvailableCar ParseJSON(JSONObject jsonObject)
    {
        try
        {
            distance = jsonObject.getDouble("distance");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");
            bearing = jsonObject.getInt("bearing");
            cars_id = jsonObject.getInt("cars_id");
        } catch (Exception ex)
        {

        }

        return this;
    }
}
