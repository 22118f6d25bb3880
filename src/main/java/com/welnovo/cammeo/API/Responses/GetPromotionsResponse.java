/*
 * Reads a status and, for an ok reply, turns each element of the promotions array into a
 * PromotionOnline in array order. The array is looked up again on each pass; an element that is
 * not an object stops the loop and keeps the entries already added.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.PromotionOnline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetPromotionsResponse {

    public String response = "connection-error";
    public List<PromotionOnline> promotions = new ArrayList<>();

    public GetPromotionsResponse() {

    }


    public GetPromotionsResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");


            if (this.response.equals("ok")){

                for (int i = 0 ; i <= json.getJSONArray("promotions").length() -1 ; i++){
                    this.promotions.add(new PromotionOnline().ParseJSON(json.getJSONArray("promotions").getJSONObject(i)));
                }


            }

        } catch (Exception e) {

        }

        return this;
    }
}
