/*
 * Reads the reply status and, when it is "ok", the user_id string. If parsing fails, response
 * stays "connection-error" or user_id stays empty.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class PhoneNumberValidationResponse
{
    public String response="connection-error";
    public String user_id="";

    public PhoneNumberValidationResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            if ((response = jsonObject.getString("response")).equals("ok"))
            {
                user_id = jsonObject.getString("user_id");
            }
        }
        catch (Exception ignore)
        {

        }
        return this;
    }

}
