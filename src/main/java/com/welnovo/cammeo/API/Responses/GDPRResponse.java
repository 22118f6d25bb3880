/*
 * Reads consent flags from the gdpr object of an ok reply. Each flag is true only when its value
 * is exactly 1. Any other response, or a missing gdpr object or flag, leaves the remaining flags
 * false.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class GDPRResponse {

    public String response = "connection-error";
    public boolean can_send_newsletter = false;
    public boolean can_send_service_end = false;
    public boolean can_send_push= false;
    public boolean can_be_contacted_by_driver= false;

    public GDPRResponse(){


    }

    public GDPRResponse ParseJSON(JSONObject json) {

        try {
            this.response = json.getString("response");

            if (this.response.equals("ok")){

                // gdpr is fetched again for each flag, and a failure on one flag skips the flags
                // after it.
                this.can_send_newsletter = json.getJSONObject("gdpr").getInt("can_send_newsletter") == 1;
                this.can_send_service_end = json.getJSONObject("gdpr").getInt("can_send_service_end") == 1;
                this.can_send_push = json.getJSONObject("gdpr").getInt("can_send_push") == 1;
                this.can_be_contacted_by_driver = json.getJSONObject("gdpr").getInt("can_be_contacted_by_driver") == 1;

            }

        } catch (Exception e) {

        }


        return this;
    }
}
