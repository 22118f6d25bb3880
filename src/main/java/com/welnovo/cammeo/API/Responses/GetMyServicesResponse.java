/*
 * Reads a status and, for an ok reply, parses each element of the services array into a
 * ServiceArchive. ServiceArchive.ParseJSON catches its own errors, so an element with missing keys
 * is still added, with defaults for the fields after the first failing key.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.ServiceArchive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetMyServicesResponse {

    public String response = "connection-error";
    public List<ServiceArchive> services = new ArrayList<>();

    public GetMyServicesResponse(){


    }


    public GetMyServicesResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");


            if (this.response.equals("ok")){

                for (int i = 0 ; i <= json.getJSONArray("services").length() -1 ; i++){
                    this.services.add(new ServiceArchive().ParseJSON(json.getJSONArray("services").getJSONObject(i)));
                }


            }

        } catch (Exception e) {


        }


        return this;
    }
}
