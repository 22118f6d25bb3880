/*
 * Reads a status and, for an ok reply, turns each element of the cards array into a CardItem in
 * array order. If the status key is missing, response keeps connection-error and cards stays
 * empty.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CardItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetCardsResponse {

    public String response = "connection-error";
    public List<CardItem> cards = new ArrayList<>();

    public GetCardsResponse(){


    }


    public GetCardsResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");

            if (this.response.equals("ok")) {

                for (int i = 0 ; i <= json.getJSONArray("cards").length() -1 ; i++ ){

                    this.cards.add(new CardItem().ParseJSON(json.getJSONArray("cards").getJSONObject(i)));

                }

            }


        } catch (Exception e) {

        }


        return this;
    }
}
