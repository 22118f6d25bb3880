/*
 * Reads a status and, for an ok reply, turns each object in the data array into a Banner in array
 * order. A bad element stops the loop and keeps the banners added before it; response stays null
 * if the status key is missing.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.Banner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetBannersResponse {

    public String response;
    public List<Banner> banners = new ArrayList<>();


    public GetBannersResponse ParseJSON(JSONObject json) {

        try{

            this.response = json.getString("response");


            if (this.response.equals("ok")) {

                for (int i = 0 ; i <= json.getJSONArray("data").length() -1 ; i ++) {

                    this.banners.add(new Banner().ParseJSON(json.getJSONArray("data").getJSONObject(i)));

                }

            }
        } catch (Exception e) {

        }


        return this;
    }
}
