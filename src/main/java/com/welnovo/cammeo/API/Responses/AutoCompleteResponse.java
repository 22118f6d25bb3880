/*
 * Parses an autocomplete reply. response holds the server status, and only when it equals ok is
 * each element of the result array turned into an AutoCompleteItem. If the status cannot be read,
 * response keeps connection-error and items stays empty.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AutoCompleteResponse {

    public String response = "connection-error";
    public List<AutoCompleteItem> items = new ArrayList<>();

    public AutoCompleteResponse(){


    }

    public AutoCompleteResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");

            if (this.response.equals("ok")) {

                for (int i = 0 ; i <= json.getJSONArray("result").length() -1 ; i++ ){


                    this.items.add(new AutoCompleteItem().ParseJSON(json.getJSONArray("result").getJSONObject(i)));


                }


            }

        } catch (Exception e) {

        }



        return this;
    }
}
