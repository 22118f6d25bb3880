/*
 * Reads the payment result from the response envelope, parsing data only when the inherited
 * response text equals "ok".
 */
package com.welnovo.cammeo.API.Classes;

import com.welnovo.cammeo.API.Responses.SimpleResponse;

import org.json.JSONObject;

public class MonriPaymentNewResponse extends SimpleResponse
{
    /**
     * Starts as a fresh object with status "error", and that stays when response is not "ok" or
     * parsing fails.
     */
    public MonriPaymentNew data = new MonriPaymentNew();

    @Override
    public MonriPaymentNewResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            response = jsonObject.getString("response");

            if(response.equals("ok"))
            {
                data = new MonriPaymentNew().ParseJSON(jsonObject.getJSONObject("data"));
            }
        }catch (Exception ex)
        {
        }

        return this;
    }
}
