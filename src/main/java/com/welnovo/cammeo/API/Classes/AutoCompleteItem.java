/*
 * Holds one autocomplete suggestion, an address or point of interest with coordinates, read from a
 * JSON object by ParseJSON, which fills the public fields in place and returns the same instance
 * for chaining.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class AutoCompleteItem
{
    public String type;
    public String street;
    public String display_name;
    public int poi_type;
    public String house_no;
    public String city;
    public double lat;
    public double lng;
    public int id;

    public AutoCompleteItem()
    {
    }

    public AutoCompleteItem ParseJSON(JSONObject jsonObject)
    {
        // The first missing or mistyped key throws, and the empty catch hides it: fields read
        // before it keep their parsed values and later fields keep their defaults.
        try
        {
            type = jsonObject.getString("type");
            street = jsonObject.getString("street");
            display_name = jsonObject.getString("display_name");
            poi_type = jsonObject.getInt("poi_type");
            house_no = jsonObject.getString("house_no");
            city = jsonObject.getString("city");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");
            id = jsonObject.getInt("id");
        } catch (Exception ex)
        {

        }

        return this;
    }
}
