/*
 * Holds a user account read from a JSON object and writes it back out under the same keys.
 * ParseJSON reads the required keys first and then a few optional ones guarded by has checks.
 * Integer flags become booleans where 1 means true, and ToJSON turns them back into 1 or 0.
 * Failures in either direction are logged under the tag Cammeo instead of being thrown.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import org.json.JSONObject;

public class User {

    public String id;
    public boolean active = false;
    public String referal_code;
    public String sms_auth_code;
    public String first_name;
    public String last_name;
    public String gender;
    public String date_of_birth;
    public String phone_number;
    public String email;
    public String created;
    public boolean corporate_account_active = false;
    public boolean gpdr_complied = false;
    public double referral_amount = 0.0;
    /**
     * Starts empty, not null, and stays empty when the JSON has no currency key; ToJSON then
     * writes an empty string instead of dropping the key.
     */
    public String currency = "";
    /**
     * Defaults to 5.0 and keeps that value when the JSON has no rating key.
     */
    public double rating = 5.0d;
    public int corporate_account_id = 0;
    public double prepaid_account_saldo = 0.0d;



    public User(){


    }


    /**
     * Required keys are read first. The first one missing or mistyped throws, is logged, and
     * leaves every later field, including the optional ones, at its default.
     */
    public User ParseJSON(JSONObject json) {


        try {

            this.id = json.getString("id");
            this.active = json.getInt("active") == 1;
            this.referal_code = json.getString("referal_code");
            this.sms_auth_code = json.getString("sms_auth_code");
            this.first_name = json.getString("first_name");
            this.last_name = json.getString("last_name");
            this.gender = json.getString("gender");

            // isNull is true both for a missing key and for JSON null, so either case leaves
            // date_of_birth null instead of throwing.
            if (!json.isNull("date_of_birth")) {
                this.date_of_birth = json.getString("date_of_birth");
            }

            this.phone_number = json.getString("phone_number");
            this.email = json.getString("email");
            this.created = json.getString("created");
            this.corporate_account_active = json.getInt("corporate_account_active") == 1;
            this.gpdr_complied = json.getInt("gpdr_complied") == 1;
            this.prepaid_account_saldo = json.getDouble("prepaid_account_saldo");


            // A missing corporate_account_id gives 0; a key that is present but holds JSON null
            // still makes getInt throw.
            if (!json.has("corporate_account_id")) {
                this.corporate_account_id = 0;
            } else {
                this.corporate_account_id = json.getInt("corporate_account_id");
            }

            if (json.has("rating")) {
                this.rating = json.getDouble("rating");
            }

            if (json.has("referral_amount")) {
                this.referral_amount = json.getDouble("referral_amount");
            }

            if (json.has("currency")) {
                this.currency = json.getString("currency");
            }

        } catch (Exception e) {

            Log.e("Cammeo", "User parser: " + e.getMessage());
        }

        return this;
    }




    /**
     * Logs and returns null if put rejects a value, such as a NaN amount. Null string fields such
     * as date_of_birth are left out, because org.json removes a key that is put with null.
     */
    public JSONObject ToJSON() {



        try {


            return new JSONObject()

                    .put("id", this.id)
                    .put("active", this.active ? 1 : 0)
                    .put("referal_code", this.referal_code)
                    .put("sms_auth_code", this.sms_auth_code)
                    .put("first_name", this.first_name)
                    .put("last_name", this.last_name)
                    .put("gender", this.gender)
                    .put("date_of_birth", this.date_of_birth)
                    .put("phone_number", this.phone_number)
                    .put("email", this.email)
                    .put("created", this.created)
                    .put("corporate_account_active", this.corporate_account_active ? 1 : 0)
                    .put("gpdr_complied", this.gpdr_complied ? 1 : 0)
                    .put("referral_amount", this.referral_amount)
                    .put("currency", this.currency)
                    .put("rating", this.rating)
                    .put("corporate_account_id", this.corporate_account_id)
                    .put("prepaid_account_saldo", this.prepaid_account_saldo);

        } catch (Exception e) {

            Log.e("Cammeo", "User JSON: " + e.getMessage());
            return null;
        }

    }
}
