/*
 * Holds the result of creating a payment, parsed from JSON: status, id, client secret and success
 * flag.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class MonriPaymentNew
{
    public String status = "error";
    public String id;
    public String client_secret;
    public boolean success;

    public MonriPaymentNew()
    {
    }

    public MonriPaymentNew ParseJSON(JSONObject jsonObject)
    {
        try
        {
            status = jsonObject.getString("status");
            id = jsonObject.getString("id");
            client_secret = jsonObject.getString("client_secret");
            success = jsonObject.getBoolean("success");
        } catch (Exception ex)
        {
            // Any failure resets all four fields, so a half-parsed object is never returned:
            // status "error", empty strings and success false.
            status = "error";
            id = "";
            client_secret = "";
            success = false;
        }

        return this;
    }
}
