/*
 * Holds one past service record read from a JSON object, and writes it back to JSON under the same
 * keys. ParseJSON fills the public fields, turning 0/1 integer flags into booleans and an optional
 * nested alternative_currency object into an inner AlternativeCurrency. ToJSON reverses that
 * mapping and writes the booleans back as 1 or 0, so its output has the shape ParseJSON reads.
 * Both directions catch their own errors instead of throwing them.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import org.json.JSONObject;

public class ServiceArchive {

    /**
     * Read near the end of ParseJSON, so it keeps 0 when any earlier key is missing or mistyped.
     */
    public int rating = 0;

    public int car_number = 0;

    public int services_id = 0;
    public int countries_groups_id = 0;
    /**
     * Set from an integer where exactly 1 means true; any other number gives false, and finished
     * follows the same rule.
     */
    public boolean rated = false;
    public boolean finished = false;
    public double price = 0.0d;
    public String time_service_start;
    public String from_address;
    public String from_house_no;
    public String from_city;
    public String to_address;
    public String to_house_no;
    public String to_city;
    public String currency;
    public String time_service_end;
    public String date_service_end;
    public String datetime_service_end;
    public String worker;
    public boolean corporate_account = false;
    public double distance = 0.0d;
    public String payment_method;
    public String static_map_url;
    public String datetime_service_start;
    /**
     * Stays null unless the JSON carries a real alternative_currency object. ToJSON then leaves
     * that key out, because org.json removes a key that is put with a null value.
     */
    public AlternativeCurrency alternativeCurrency = null;


    /**
     * This is a non-static inner class, so each instance belongs to an enclosing ServiceArchive;
     * ParseJSON creates it from inside the outer object.
     */
    public class AlternativeCurrency {
        public double price = 0.0d;
        public String currency;
        public double exchange_rate = 0.0d;


        /**
         * Reads price, currency and exchange_rate in that order. If one is missing or of the wrong
         * type, the later ones keep their defaults and the partly filled object is still returned.
         */
        public AlternativeCurrency ParseJSON(JSONObject json) {
            try {
                this.price = json.getDouble("price");
                this.currency = json.getString("currency");
                this.exchange_rate = json.getDouble("exchange_rate");

            } catch (Exception e) {

            }

            return this;
        }


        /**
         * Returns null if org.json rejects a value, such as a NaN or infinite price or rate; a
         * null currency leaves the currency key out.
         */
        public JSONObject ToJSON() {
            try {
                return new JSONObject()
                        .put("price", this.price)
                        .put("currency", this.currency)
                        .put("exchange_rate", this.exchange_rate);
            }catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Reads keys one by one in the order below. The first missing or mistyped key throws, is
     * logged, and stops parsing, so later fields keep their defaults while earlier ones stay set.
     * Returns this so the call can be chained onto the constructor.
     */
    public ServiceArchive ParseJSON(JSONObject json) {

        try {
            this.services_id = json.getInt("services_id");
            this.countries_groups_id = json.getInt("countries_groups_id");
            this.rated = json.getInt("rated") == 1;
            this.finished = json.getInt("finished") == 1;
            this.price = json.getDouble("price");
            this.from_address = json.getString("from_address");
            this.from_house_no = json.getString("from_house_no");
            this.from_city = json.getString("from_city");
            this.to_address = json.getString("to_address");
            this.to_house_no = json.getString("to_house_no");
            this.to_city = json.getString("to_city");
            this.currency = json.getString("currency");
            this.time_service_end = json.getString("time_service_end");
            this.time_service_start = json.getString("time_service_start");
            this.date_service_end = json.getString("date_service_end");
            this.datetime_service_end = json.getString("datetime_service_end");
            this.worker = json.getString("worker");
            this.corporate_account = json.getInt("corporate_account") == 1;
            this.distance = json.getDouble("distance");
            this.payment_method = json.getString("payment_method");
            this.static_map_url = json.getString("static_map_url");
            this.datetime_service_start = json.getString("datetime_service_start");
            this.car_number = json.getInt("car_number");
            this.rating = json.getInt("rating");




            // has guards against a missing key and isNull against an explicit JSON null. Only an
            // actual object is parsed; otherwise alternativeCurrency stays null.
            if (json.has("alternative_currency")) {
                if (!json.isNull("alternative_currency")) {
                    this.alternativeCurrency = new AlternativeCurrency().ParseJSON(json.getJSONObject("alternative_currency"));
                }
            }

        } catch (Exception e) {
            Log.e("CammeoAPI", "Service " + e.getMessage());
        }


        return this;
    }



    /**
     * Booleans go back out as 1 or 0, matching what ParseJSON expects. Null string fields and a
     * null alternativeCurrency are left out of the object. If a double is NaN or infinite, put
     * throws and the method returns null.
     */
    public JSONObject ToJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject()
                    .put("services_id", this.services_id)
                    .put("countries_groups_id", this.countries_groups_id)
                    .put("rated", this.rated ? 1 : 0)
                    .put("finished", this.finished ? 1 : 0)
                    .put("price", this.price)
                    .put("from_address", this.from_address)
                    .put("from_house_no", this.from_house_no)
                    .put("from_city", this.from_city)
                    .put("currency", this.currency)
                    .put("to_address", this.to_address)
                    .put("to_house_no", this.to_house_no)
                    .put("to_city", this.to_city)
                    .put("datetime_service_end", this.datetime_service_end)
                    .put("date_service_end", this.date_service_end)
                    .put("time_service_end", this.time_service_end)
                    .put("time_service_start", this.time_service_start)
                    .put("worker", this.worker)
                    .put("distance", this.distance)
                    .put("rating", this.rating)
                    .put("corporate_account", this.corporate_account ? 1 : 0)
                    .put("payment_method", this.payment_method)
                    .put("static_map_url", this.static_map_url)
                    .put("datetime_service_start", this.datetime_service_start)
                    .put("alternative_currency", this.alternativeCurrency == null ? null : this.alternativeCurrency.ToJSON())
                    .put("car_number", this.car_number);
        } catch (Exception e) {

        }

        return object;
    }
}
