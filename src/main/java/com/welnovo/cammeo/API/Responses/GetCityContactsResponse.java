/*
 * Reads a contact email, phone number and group id from an ok reply. A missing key stops parsing
 * and leaves the later fields null or 0. A non-ok reply leaves all three unset while response
 * holds the status.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class GetCityContactsResponse {

    public String response = "connection-error";
    public String email;
    public String phone_number;
    public int countries_groups_id = 0;

    public GetCityContactsResponse(){

    }

    public GetCityContactsResponse ParseJSON(JSONObject json) {

        try{

            this.response = json.getString("response");

            if (this.response.equals("ok")) {

                this.email = json.getString("email");
                this.phone_number = json.getString("phone_number");
                this.countries_groups_id = json.getInt("countries_groups_id");



            }


        } catch (Exception e) {

        }

        return this;
    }
}
