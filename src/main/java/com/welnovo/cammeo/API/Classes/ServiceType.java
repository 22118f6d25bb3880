/*
 * Holds an id and service name read from one JSON object; if either key is missing or mistyped,
 * parsing stops quietly and the fields keep their defaults.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class ServiceType {

    public int id = 0;
    public String service_name;



    public ServiceType(){



    }


    public ServiceType ParseJSON(JSONObject json) {

        try {

            this.id = json.getInt("id");
            this.service_name = json.getString("service_name");

        } catch (Exception e) {

        }


        return this;
    }
}
