/*
 * Reads a status and a list of CancelReason entries from the reasons array. The array is read
 * without first checking that response is ok, so a non-ok reply that still carries reasons fills
 * the list.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CancelReason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetCancelReasonsResponse {

    public String response = "connection-error";
    public List<CancelReason> reasons = new ArrayList<>();

    public GetCancelReasonsResponse(){



    }


    public GetCancelReasonsResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");


            // A missing reasons array leaves the list empty while response keeps whatever status
            // was read.
            for (int i = 0 ; i <= json.getJSONArray("reasons").length() -1 ; i++ ){

                this.reasons.add(new CancelReason().ParseJSON(json.getJSONArray("reasons").getJSONObject(i)));

            }



        } catch (Exception e) {


        }


        return this;
    }
}
