/*
 * Describes one promotion with its thumbnail, media type and address, click target and title, and
 * marks whether it comes from a partner; ParseJSON fills it in place.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class PromotionOnline
{
    public int id;
    public String thumbnail_url;
    public String media_type;
    public String media_url;
    public boolean is_partner_promotion;
    public String click_url;
    public String promo_title;

    public PromotionOnline()
    {

    }

    public PromotionOnline ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            thumbnail_url = jsonObject.getString("thumbnail_url");
            media_type = jsonObject.getString("media_type");
            media_url = jsonObject.getString("media_url");
            // Integer flag where only 1 means a partner promotion; a failure earlier in parsing
            // leaves it false.
            is_partner_promotion = jsonObject.getInt("is_partner_promotion") == 1;
            click_url = jsonObject.getString("click_url");
            promo_title = jsonObject.getString("promo_title");
        } catch (Exception ex)
        {

        }

        return this;
    }
}
