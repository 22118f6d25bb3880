/*
 * Parses a server reply into a status string and, only when that status is "ok", an UpdateApproval
 * built from the "approval" object.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.UpdateApproval;

import org.json.JSONObject;

public class GetUpdateApprovalResponse
{
    public String response="connection-error";
    public UpdateApproval updateApproval;

    public GetUpdateApprovalResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            // A missing "response" key throws before assignment, so response keeps
            // "connection-error". Any failure is swallowed and the partly filled object is still
            // returned.
            if ((response = jsonObject.getString("response")).equals("ok"))
            {
                updateApproval  = new UpdateApproval().ParseJSON(jsonObject.getJSONObject("approval"));
            }
        }
        catch (Exception ignore)
        {

        }
        return this;
    }

}
