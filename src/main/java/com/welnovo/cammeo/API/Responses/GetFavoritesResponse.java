/*
 * Reads a status and, for an ok reply, turns each element of the favorites array into a
 * FavoriteItem in array order. An element that is not an object stops the loop and keeps the items
 * already added; response keeps connection-error if the status key is missing.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetFavoritesResponse {

    public String response = "connection-error";
    public List<FavoriteItem> favorites = new ArrayList<>();


    public GetFavoritesResponse(){


    }


    public GetFavoritesResponse ParseJSON(JSONObject json) {

        try {


            this.response = json.getString("response");


            if (this.response.equals("ok")) {

                for (int i = 0 ; i <= json.getJSONArray("favorites").length() -1 ; i++ ){

                    this.favorites.add(new FavoriteItem().ParseJSON(json.getJSONArray("favorites").getJSONObject(i)));

                }


            }





        } catch (Exception e) {

        }


        return this;

    }
}
