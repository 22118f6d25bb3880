/*
 * Names one praise or complaint category and whether it relates to a specific service, parsed from
 * JSON in place.
 */
package com.welnovo.cammeo.API.Classes;

import org.json.JSONObject;

public class PraiseAndComplaintType
{
    public int id;
    public String name;
    public boolean service_related = false;

    public PraiseAndComplaintType()
    {

    }

    public PraiseAndComplaintType ParseJSON(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            // Only the integer 1 means true.
            service_related = jsonObject.getInt("service_related") == 1;
        } catch (Exception ex)
        {

        }

        return this;
    }
}
