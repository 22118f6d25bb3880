/*
 * Reads card processor settings from an ok reply. username, password and processor are required,
 * while key1, key2 and currency are read only when present. A missing required key stops parsing,
 * so the optional fields stay null. When the reply is not ok, every field except response stays
 * null.
 */
package com.welnovo.cammeo.API.Responses;

import org.json.JSONObject;

public class GetCardProcessorCredentials {

    public String username;
    public String password;
    public String key1;
    public String key2;
    public String response = "connection-error";
    public String processor;
    public String currency;




    public GetCardProcessorCredentials(){



    }


    public GetCardProcessorCredentials ParseJSON(JSONObject json) {

        try {
            this.response = json.getString("response");


            if (this.response.equals("ok")) {
                this.username = json.getString("username");
                this.password = json.getString("password");
                this.processor = json.getString("processor");


                if (json.has("key1")){
                    this.key1 = json.getString("key1");
                }


                if (json.has("key2")){
                    this.key2 = json.getString("key2");
                }


                if (json.has("currency")){
                    this.currency = json.getString("currency");
                }

            }


        } catch (Exception e) {

        }


        return this;
    }
}
