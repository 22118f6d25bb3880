/*
 * Describes the country group settings for the current location: group id, whether online payment
 * is offered, car display radius and card processor, all parsed from JSON in place.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class CurrentGroup
{
    public int countries_groups_id;
    public boolean online_payment_available = false;
    public int car_display_radius;
    public String card_processor;

    public CurrentGroup()
    {
    }

    public CurrentGroup ParseJSON(JSONObject jsonObject)
    {
        try
        {
            countries_groups_id = jsonObject.getInt("countries_groups_id");
            // Only the integer 1 enables online payment; false stays if parsing fails before this
            // key.
            online_payment_available = jsonObject.getInt("online_payment_available") == 1;
            car_display_radius = jsonObject.getInt("car_display_radius");
            card_processor = jsonObject.getString("card_processor");
        } catch (Exception ex)
        {

        }

        return this;
    }
}
