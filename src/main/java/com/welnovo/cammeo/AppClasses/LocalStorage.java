/*
 * Saves the active user as a JSON string under KEY_ACTIVE_USER in the app-private "cammeo"
 * SharedPreferences and parses it back into a GetUserResponse on read. Passing null to setUser
 * stores an empty string, which getUser reports as no user (null). A stored string that fails to
 * parse also gives null.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnovo.cammeo.API.Responses.GetUserResponse;

import org.json.JSONObject;

public class LocalStorage {

    public static final String ACTIVE_USER = "KEY_ACTIVE_USER";
    private Context context;
    private SharedPreferences preferences;
    public LocalStorage(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("cammeo", Context.MODE_PRIVATE);
    }
    public void setUser(String json_value)
    {
        // apply() writes in the background; the in-memory preferences show the new value right
        // away, so a following getUser sees it.
        preferences.edit().putString(ACTIVE_USER, json_value == null ? "" : json_value).apply();
    }

    public GetUserResponse getUser()
    {
        if(preferences.getString(ACTIVE_USER, "") == null || preferences.getString(ACTIVE_USER, "").equals(""))
            return null;
        try {
            return new GetUserResponse().ParseJSON(new JSONObject(preferences.getString(ACTIVE_USER, "")));
        }catch (Exception e){
            return null;
        }
    }
}
