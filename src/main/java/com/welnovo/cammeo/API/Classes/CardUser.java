/*
 * Holds one user a card is shared with, plus the card's brand and masked number. ParseJSON and
 * GetJSON use the same key names, so the output of one reads back through the other.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class CardUser
{
    public int id;
    public String time_shared;
    public String first_name;
    public String last_name;
    public String card_brand;
    public String card_masked_pan;
    public String user_id;

    public CardUser()
    {
    }

    public CardUser ParseJSON(JSONObject jsonObject)
    {
        // user_id is read as a string, unlike the integer id; the first failing key ends parsing
        // silently.
        try
        {
            id = jsonObject.getInt("id");
            time_shared = jsonObject.getString("time_shared");
            first_name = jsonObject.getString("first_name");
            last_name = jsonObject.getString("last_name");
            card_brand = jsonObject.getString("card_brand");
            card_masked_pan = jsonObject.getString("card_masked_pan");
            user_id = jsonObject.getString("user_id");

        } catch (Exception ex)
        {

        }

        return this;
    }

    /**
     * Returns null when building the object fails, and CardItem.getCardUsersJSON hands that result
     * straight to array.put.
     */
    public JSONObject GetJSON()
    {
        try
        {
            JSONObject outObj = new JSONObject()
                    .put("id", id)
                    .put("time_shared", time_shared)
                    .put("first_name", first_name)
                    .put("last_name", last_name)
                    .put("card_brand", card_brand)
                    .put("card_masked_pan", card_masked_pan)
                    .put("user_id", user_id);

            return outObj;
        } catch (Exception ex)
        {
        }

        return null;
    }
}
