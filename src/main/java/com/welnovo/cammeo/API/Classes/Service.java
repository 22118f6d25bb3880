/*
 * Represents a requested or running trip as the server reports it: status, pickup and drop-off,
 * intermediate destinations, ETA, payment details and flags. ParseJSON fills the fields from JSON.
 * GetJSON writes them back under the same keys plus price, and GetDestinationJSONArray supplies
 * the destinations for that output. When no destinations were parsed, the drop-off address is
 * written as a one-entry list, so the array is not empty while to_location is set.
 */
package com.welnovo.cammeo.API.Classes;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service
{
    public LatLng from_location;
    public int cards_id;
    public String voucher;
    public int partners_id;
    public int countries_groups_id;
    public String service_status;
    public int services_id;
    public boolean rated;
    public boolean finished;
    public String from_address;
    public String from_city;
    public String from_house_no;
    public String to_address;
    public String to_city;
    public String to_house_no;
    public int time_left_cancel;
    public List<DestinationAddress> destinationAddresses = new ArrayList<>();
    public int eta; // wait for car time
    public String payment_method; // payment method code, e.g. G (cash) or K (card)
    public boolean service_started = false;
    public boolean on_address = false;
    public LatLng to_location;

    /**
     * Not read by ParseJSON, but GetJSON writes it, so it stays 0 unless set elsewhere.
     */
    public double price; // total price
    public boolean call_car_enabled = false;
    public boolean corporate_change = false;

    public Service()
    {
    }

    public Service ParseJSON(JSONObject jsonObject)
    {
        try
        {
            // Parsing runs in order and the first missing or mistyped key throws; the catch only
            // logs it, so every later field, including the optional flags, keeps its prior value.
            countries_groups_id = jsonObject.getInt("countries_groups_id");
            service_status = jsonObject.getString("service_status");
            services_id = jsonObject.getInt("services_id");
            // Flags arrive as integers; only 1 is true.
            rated = (jsonObject.getInt("rated") == 1);
            finished = jsonObject.getInt("finished") == 1;
            from_address = jsonObject.getString("from_address");
            from_house_no = jsonObject.getString("from_house_no");
            from_city = jsonObject.getString("from_city");
            // Coordinates come as separate lat and lng keys and are combined into a LatLng; if
            // parsing stops earlier, from_location and to_location stay null.
            from_location = new LatLng(jsonObject.getDouble("from_lat"), jsonObject.getDouble("from_lng"));
            to_address = jsonObject.getString("to_address");
            to_house_no = jsonObject.getString("to_house_no");
            to_city = jsonObject.getString("to_city");
            to_location = new LatLng(jsonObject.getDouble("to_lat"), jsonObject.getDouble("to_lng"));
            time_left_cancel = jsonObject.getInt("time_left_cancel");

            // Destinations are appended without clearing, so a second ParseJSON on the same
            // instance doubles the list.
            for (int i = 0; i <= jsonObject.getJSONArray("destinations").length() - 1; i++)
            {
                destinationAddresses.add(new DestinationAddress().ParseJSON(jsonObject.getJSONArray("destinations").getJSONObject(i)));
            }

            eta = jsonObject.getInt("eta");
            payment_method = jsonObject.getString("payment_method");
            cards_id = jsonObject.getInt("cards_id");
            partners_id = jsonObject.getInt("partners_id");
            voucher = jsonObject.getString("voucher");
            on_address = jsonObject.getInt("on_address") == 1;
            service_started = jsonObject.getInt("service_started") == 1;

            // These two flags are optional: absent keys leave them false instead of stopping the
            // parse.
            if (jsonObject.has("call_car_enabled"))
                call_car_enabled = jsonObject.getInt("call_car_enabled") == 1;

            if (jsonObject.has("corporate_change"))
                corporate_change = jsonObject.getInt("corporate_change") == 1;

        } catch (Exception ex)
        {
            Log.e("Cammeo", "Service parser: " + ex.getMessage());
        }

        return this;
    }

    /**
     * Returns null on any exception, including a NullPointerException when from_location or
     * to_location is still null after a failed parse.
     */
    public JSONObject GetJSON()
    {
        try
        {
            JSONObject outObj = new JSONObject()
                    .put("services_id", services_id)
                    .put("countries_groups_id", countries_groups_id)
                    .put("rated", rated ? 1 : 0)
                    .put("finished", finished ? 1 : 0)
                    .put("price", price)
                    .put("service_status", service_status)
                    .put("from_address", from_address)
                    .put("from_house_no", from_house_no)
                    .put("from_city", from_city)
                    .put("from_lat", from_location.latitude)
                    .put("from_lng", from_location.longitude)
                    .put("to_address", to_address)
                    .put("to_house_no", to_house_no)
                    .put("to_city", to_city)
                    .put("to_lat", to_location.latitude)
                    .put("to_lng", to_location.longitude)
                    .put("time_left_cancel", time_left_cancel)
                    .put("destinations", GetDestinationJSONArray())
                    .put("eta", eta)
                    .put("payment_method", payment_method)
                    .put("cards_id", cards_id)
                    .put("voucher", voucher)
                    .put("service_started", service_started ? 1 : 0)
                    .put("on_address", on_address ? 1 : 0)
                    .put("call_car_enabled", call_car_enabled ? 1 : 0)
                    .put("corporate_change", corporate_change ? 1 : 0)
                    .put("partners_id", partners_id);

            return outObj;
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * With no parsed destinations, writes one entry from the to_* fields using the
     * DestinationAddress keys: to_address "Main" and to_house_no "5" give a single object with
     * street "Main" and house_no "5". A null to_location throws inside the try, and the caught
     * exception leaves the array empty.
     */
    public JSONArray GetDestinationJSONArray()
    {
        JSONArray jsonArray = new JSONArray();

        try
        {
            if (destinationAddresses.size() == 0)
            {
                jsonArray.put(new JSONObject()
                        .put("street", to_address)
                        .put("house_no", to_house_no)
                        .put("city", to_city)
                        .put("lat", to_location.latitude)
                        .put("lng", to_location.longitude));
            } else
            {
                for (int i = 0; i <= destinationAddresses.size() - 1; i++)
                {
                    jsonArray.put(destinationAddresses.get(i).getJSONObject());
                }
            }

        } catch (Exception ex)
        {

        }

        return jsonArray;
    }
}
