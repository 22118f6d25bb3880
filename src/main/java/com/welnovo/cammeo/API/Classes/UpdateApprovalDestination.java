/*
 * Holds one destination address with coordinates, and parses it from either of two JSON shapes.
 * ParseApproval takes services_id from its caller and reads lat and lng from a nested geo object.
 * ParseJSON instead expects services_id, lat and lng as top-level keys.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class UpdateApprovalDestination  {


    public int services_id = 0;
    public String street;
    public String house_no;
    public String city;
    public double lat = 0.0d;
    public double lng = 0.0d;




    public UpdateApprovalDestination(){


    }


    /**
     * Errors are swallowed here. A destination without a geo object still comes back with its
     * street, house number and city set, and with lat and lng at 0.
     */
    public UpdateApprovalDestination ParseApproval(JSONObject json, int services_id) {

        try {

            this.services_id = services_id;
            this.street = json.getString("street");
            this.house_no = json.getString("house_no");
            this.city = json.getString("city");
            this.lat = json.getJSONObject("geo").getDouble("lat");
            this.lng = json.getJSONObject("geo").getDouble("lng");

        } catch (Exception e) {

        }


        return this;
    }


    /**
     * Used for the flat shape; the first missing key leaves that field and every later one at its
     * default.
     */
    public UpdateApprovalDestination ParseJSON(JSONObject json) {

        try {
            this.services_id = json.getInt("services_id");
            this.street = json.getString("street");
            this.house_no = json.getString("house_no");
            this.city = json.getString("city");
            this.lat = json.getDouble("lat");
            this.lng = json.getDouble("lng");

        } catch (Exception e) {

        }


        return this;
    }

}
