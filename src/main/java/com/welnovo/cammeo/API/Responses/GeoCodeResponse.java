/*
 * Reads a status and, for an ok reply, a latitude and longitude. response has no default, so it
 * stays null if the status key is missing, and lat and lng stay 0 unless the reply is ok.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class GeoCodeResponse {

    public double lat = 0.0d;
    public double lng = 0.0d;
    public String response;


    public GeoCodeResponse(){

    }

    public GeoCodeResponse ParseJSON(JSONObject json) {


        try {

            this.response = json.getString("response");

            if (this.response.equals("ok")) {
                this.lat = json.getDouble("lat");
                this.lng = json.getDouble("lng");

            }

        } catch (Exception e) {


        }


        return this;
    }
}
