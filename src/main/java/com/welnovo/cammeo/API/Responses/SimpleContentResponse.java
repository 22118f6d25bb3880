/*
 * Reads a status string and, only when it is "ok", the "page" string. If parsing fails, page stays
 * null and response may keep "connection-error".
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class SimpleContentResponse
{
    public String response="connection-error";
    public String page;

    public SimpleContentResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            if ((response = jsonObject.getString("response")).equals("ok"))
            {
                page = jsonObject.getString("page");
            }
        }
        catch (Exception ignore)
        {

        }
        return this;
    }

}
