/*
 * Reads a status and, for an ok reply, at most one Banner. banner stays null when the key is
 * missing, holds JSON null, or the reply is not ok. response has no default and stays null if the
 * status key is missing.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.Banner;

import org.json.JSONObject;

public class GetBannerResponse {

    public String response;
    public Banner banner = null;

    public GetBannerResponse ParseJSON(JSONObject json) {


        try {

            this.response = json.getString("response");


            if (this.response.equals("ok")) {

                if (json.has("banner")) {
                    if (!json.isNull("banner")) {
                        this.banner = new Banner().ParseJSON(json.getJSONObject("banner"));
                    }
                }


            }
        } catch (Exception e) {

        }

        return this;
    }
}
