/*
 * Reads a status string plus optional id, countries_groups_id and eta. These are read whatever the
 * status is.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class SimpleResponse
{
    public String response="connection-error";
    public int id, countries_groups_id;
    public String eta;

    public SimpleResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            response = jsonObject.getString("response");

            // Each key is checked with has() first, so an absent id or group leaves 0 and an
            // absent eta leaves null.
            if (jsonObject.has("id"))
                id = jsonObject.getInt("id");

            if (jsonObject.has("countries_groups_id"))
                countries_groups_id = jsonObject.getInt("countries_groups_id");

            if (jsonObject.has("eta"))
                eta = jsonObject.getString("eta");
        }
        catch (Exception ignore)
        {

        }
        return this;
    }

}
