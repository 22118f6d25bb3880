/*
 * A stop on a trip with street, house number, city and coordinates. It is built either directly
 * through Create or from JSON, and getJSONObject writes it back using the same keys that ParseJSON
 * reads.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class DestinationAddress
{
    public String street;
    public String house_no;
    public String city;
    public double lat;
    public double lng;

    public DestinationAddress()
    {
    }

    /**
     * Fluent setter that overwrites all five fields and returns this, so it can follow the
     * constructor in one expression.
     */
    public DestinationAddress Create(String street, String house_no, String city, double lat, double lng)
    {
        this.street = street;
        this.house_no = house_no;
        this.city = city;
        this.lat = lat;
        this.lng = lng;

        return this;
    }

    public DestinationAddress ParseJSON(JSONObject jsonObject)
    {
        try
        {
            street = jsonObject.getString("street");
            house_no = jsonObject.getString("house_no");
            city = jsonObject.getString("city");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");

        } catch (Exception ex)
        {

        }

        return this;
    }

    /**
     * Returns null if a put throws, for example when lat or lng is NaN or infinite.
     */
    public JSONObject getJSONObject()
    {
        try
        {
            JSONObject outObj = new JSONObject()
                    .put("street", street)
                    .put("house_no", house_no)
                    .put("city", city)
                    .put("lat", lat)
                    .put("lng", lng);

            return outObj;
        } catch (Exception ex)
        {
        }

        return null;
    }
}
