/*
 * Carries one banner's titles, image address, click target and display time, parsed from JSON into
 * the same instance.
 */
package com.welnovo.cammeo.API.Classes;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class Banner
{
    public int id;
    public String banner_url;
    public String title1;
    public String title2;
    public String click_action_url;
    /**
     * Holds seconds times 1000: ParseJSON turns a duration_sec of 5 into 5000, and 3000 stays when
     * parsing stops before that key.
     */
    public int duration_sec = 3000;

    // additional field
    public Bitmap bmp = null;

    public Banner()
    {

    }

    public Banner ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            banner_url = jsonObject.getString("banner_url");
            title1 = jsonObject.getString("title1");
            title2 = jsonObject.getString("title2");
            click_action_url = jsonObject.getString("click_action_url");
            duration_sec = jsonObject.getInt("duration_sec") * 1000;

        }catch (Exception ex)
        {

        }

        return this;
    }
}
