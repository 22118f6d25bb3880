/*
 * A saved favorite place with an id, a type string, an address and coordinates, plus an action
 * code for the caller. Create fills every field including action. ParseJSON and ToJSON map the
 * same seven keys and neither reads nor writes action, so a freshly parsed item has ACTION_NONE
 * and the code never reaches JSON.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import org.json.JSONObject;

public class FavoriteItem
{
    public static final int ACTION_NONE = 0;
    public static final int ACTION_ADD_NEW_FAVORITE = 1;

    /**
     * Defaults to ACTION_NONE; in this class only Create changes it.
     */
    public int action = ACTION_NONE;

    public int id;
    public String favorite_type;
    public String street;
    public String house_no;
    public String city;
    public double lat;
    public double lng;

    public FavoriteItem()
    {
    }

    public FavoriteItem Create(int id, String favorite_type, String street, String house_no, String city, double lat, double lng, int action)
    {
        this.id = id;
        this.favorite_type = favorite_type;
        this.street = street;
        this.house_no = house_no;
        this.city = city;
        this.lat = lat;
        this.lng = lng;
        this.action = action;

        return this;
    }

    /**
     * Failures are logged with their message, and fields after the failing key keep their earlier
     * values.
     */
    public FavoriteItem ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            favorite_type = jsonObject.getString("favorite_type");
            street = jsonObject.getString("street");
            house_no = jsonObject.getString("house_no");
            city = jsonObject.getString("city");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");
        } catch (Exception ex)
        {
            Log.e("Cammeo", "FavoriteItem parser: " + ex.getMessage());
        }

        return this;
    }

    /**
     * Logs the error and returns null when a put throws, for example on a NaN coordinate.
     */
    public JSONObject ToJSON()
    {
        try
        {
            JSONObject outObj = new JSONObject()
                    .put("id", id)
                    .put("favorite_type", favorite_type)
                    .put("street", street)
                    .put("house_no", house_no)
                    .put("city", city)
                    .put("lat", lat)
                    .put("lng", lng);

            return outObj;
        } catch (Exception ex)
        {
            Log.e("Cammeo", "FavoriteItemToJSON parser: " + ex.getMessage());
        }

        return null;
    }
}
