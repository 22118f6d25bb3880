/*
 * Reads a status and, for an ok reply, builds one SimpleObject per element of the groups array
 * from its countries_groups_id and group_name, in array order. If the status key is missing,
 * response keeps connection-error and groups stays empty.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.AppClasses.SimpleObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetGroupsResponse {

    public String response = "connection-error";
    public List<SimpleObject> groups = new ArrayList<>();


    public GetGroupsResponse(){


    }


    public GetGroupsResponse ParseJSON(JSONObject json) {

        try {


            this.response = json.getString("response");


            if (this.response.equals("ok")){

                // Each element must have both keys; the first element missing either one stops the
                // loop and keeps the groups added before it.
                for (int i = 0 ; i <= json.getJSONArray("groups").length() -1 ; i++){
                    this.groups.add(new SimpleObject().Create(json.getJSONArray("groups").getJSONObject(i).getInt("countries_groups_id"), json.getJSONArray("groups").getJSONObject(i).getString("group_name")));
                }



            }

        } catch (Exception e) {

        }


        return this;
    }
}
