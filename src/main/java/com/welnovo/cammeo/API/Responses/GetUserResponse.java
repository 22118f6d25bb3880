/*
 * Turns the user reply into a User, lists of favorites and cards, and an optional active service.
 * ToJSON writes response, user, favorites and cards back out. ParseJSON fills fields only when
 * "response" is "ok". Any exception ends parsing silently and leaves whatever was filled so far.
 * The two lists are created once and appended to, so parsing twice into the same instance repeats
 * their entries.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Classes.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserResponse
{
    public String response="connection-error";
    public User user;
    public List<FavoriteItem> favorites = new ArrayList<>();
    public List<CardItem> cards = new ArrayList<>();
    public LastService lastService;

    /**
     * Inner class tied to its GetUserResponse instance, so it is created as new LastService() from
     * within ParseJSON.
     */
    public class LastService
    {
        public int services_id, countries_groups_id;
        public boolean rated, finished;
        public double price;

        /**
         * A missing or mistyped key stops parsing at that field. Earlier fields keep their values
         * and later ones stay 0 or false.
         */
        public LastService ParseJSON(JSONObject jsonObject)
        {
            try
            {
                services_id = jsonObject.getInt("services_id");
                countries_groups_id = jsonObject.getInt("countries_groups_id");
                // Flags arrive as integers and only 1 maps to true, so 0, 2 or -1 all give false.
                rated = jsonObject.getInt("rated") == 1;
                finished = jsonObject.getInt("finished") == 1;
                price = jsonObject.getDouble("price");
            }
            catch (Exception ignore)
            {

            }
            return this;
        }
    }

    public GetUserResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            if ((response = jsonObject.getString("response")).equals("ok"))
            {
                user  = new User().ParseJSON(jsonObject.getJSONObject("user"));

                // Runs from 0 to length-1, so an empty array adds nothing. A missing "favorites"
                // key throws, which skips cards and the active service as well, while user stays
                // set.
                for (int i=0; i<=jsonObject.getJSONArray("favorites").length()-1; i++)
                {
                    favorites.add(new FavoriteItem().ParseJSON(jsonObject.getJSONArray("favorites").getJSONObject(i)));
                }

                for (int i=0; i<=jsonObject.getJSONArray("cards").length()-1; i++)
                {
                    cards.add(new CardItem().ParseJSON(jsonObject.getJSONArray("cards").getJSONObject(i)));
                }

                // isNull is true both when the key is absent and when it holds JSON null, so
                // lastService stays null in either case.
                if (!jsonObject.isNull("active_service"))
                {
                    lastService = new LastService().ParseJSON(jsonObject.getJSONObject("active_service"));
                }

            }
        }
        catch (Exception ignore)
        {

        }
        return this;
    }


    /**
     * If user is null, user.ToJSON() throws and the catch returns null instead of a partial
     * object.
     */
    public JSONObject ToJSON()
    {

        try
        {
            JSONArray arrFavorites = new JSONArray();
            for (int i=0; i<=favorites.size()-1; i++)
            {
                arrFavorites.put(favorites.get(i).ToJSON());
            }

            JSONArray arrCards = new JSONArray();
            for (int i=0; i<=cards.size()-1; i++)
            {
                arrCards.put(cards.get(i).ToJSON());
            }

            return new JSONObject()
                    .put("response", response)
                    .put("user", user.ToJSON())
                    .put("favorites", arrFavorites)
                    .put("cards", arrCards);


        }
        catch (Exception ignore)
        {
            return null;
        }
    }

}
