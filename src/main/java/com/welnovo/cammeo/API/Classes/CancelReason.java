/*
 * Pairs a cancellation reason's id with its text, parsed from JSON into the same instance; a
 * missing id leaves the reason unset without any error.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class CancelReason
{
    public int id;
    public String reason;

    public CancelReason()
    {

    }

    public CancelReason ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            reason = jsonObject.getString("reason");
        }catch (Exception ex)
        {

        }

        return this;
    }
}
