/*
 * Represents a saved payment card and the users it is shared with, converted both ways between
 * JSON and fields. ParseJSON fills the card fields and appends one CardUser per entry of the
 * optional users array; ToJSON writes the card back with owner as 1 or 0 and the users built by
 * getCardUsersJSON.
 */
package com.welnovo.cammeo.API.Classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardItem
{
    public int id;
    public String card_brand;
    public String card_masked_pan;
    public List<CardUser> cardUsers = new ArrayList<>();
    public boolean owner;

    public CardItem()
    {

    }

    /**
     * Returns null instead of throwing when a put fails.
     */
    public JSONObject ToJSON()
    {
        try
        {
            JSONObject outObj = new JSONObject()
                    .put("id", id)
                    .put("card_brand", card_brand)
                    .put("card_masked_pan", card_masked_pan)
                    .put("owner", owner ? 1 : 0)
                    .put("users", getCardUsersJSON());

            return outObj;
        } catch (Exception ex)
        {
            return null;
        }
    }

    public JSONArray getCardUsersJSON()
    {
        JSONArray array = new JSONArray();

        try
        {
            for (int i = 0; i <= cardUsers.size() - 1; i++)
            {
                CardUser user = cardUsers.get(i);
                array.put(user.GetJSON());
            }

        } catch (Exception ex)
        {

        }

        return array;
    }

    public CardItem ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            card_brand = jsonObject.getString("card_brand");
            card_masked_pan = jsonObject.getString("card_masked_pan");

            // Users are appended, not replaced, so parsing twice into the same instance duplicates
            // them.
            if (jsonObject.has("users"))
            {
                for (int i = 0; i <= jsonObject.getJSONArray("users").length() - 1; i++)
                {
                    cardUsers.add(new CardUser().ParseJSON(jsonObject.getJSONArray("users").getJSONObject(i)));
                }
            }

            // Read last: an absent key, or a failure earlier in this block, leaves owner at its
            // prior value, false on a new instance.
            owner = jsonObject.has("owner") && jsonObject.getInt("owner") == 1;


        } catch (Exception ex)
        {

        }

        return this;
    }
}
