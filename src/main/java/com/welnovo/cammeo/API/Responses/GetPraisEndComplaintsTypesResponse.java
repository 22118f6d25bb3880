/*
 * Reads a status and, for an ok reply, turns each element of the data array into a
 * PraiseAndComplaintType in array order. A missing status leaves response as connection-error, and
 * a missing data array leaves types empty.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.PraiseAndComplaintType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetPraisEndComplaintsTypesResponse {

    public String response = "connection-error";
    public List<PraiseAndComplaintType> types = new ArrayList<>();

    public GetPraisEndComplaintsTypesResponse(){



    }


    public GetPraisEndComplaintsTypesResponse ParseJSON(JSONObject json) {


        try {

            this.response = json.getString("response");


            if (this.response.equals("ok")){

                for (int i = 0 ; i <= json.getJSONArray("data").length() -1 ; i++){
                    this.types.add(new PraiseAndComplaintType().ParseJSON(json.getJSONArray("data").getJSONObject(i)));
                }


            }

        } catch (Exception e) {

        }

        return this;
    }
}
