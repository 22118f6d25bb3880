/*
 * Parses the status of a service into the service, its driver, the car position, a list of
 * stories, an eta string and a route as map points. ParseJSON reads these only when "response" is
 * "ok". Service, driver and car are each optional and stay null when absent or JSON null.
 * ActiveCarPosition and Worker log parse failures and Story ignores them; all three return their
 * instance anyway, so callers must check fields for defaults.
 */
package com.welnovo.cammeo.API.Responses;

import android.util.Log;

import com.welnovo.cammeo.API.Classes.Service;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServiceStatusResponse
{
    public String response="connection-error";
    public Service service;
    public Worker worker;
    public ActiveCarPosition carPosition;
    public String storiesJSON;
    public String eta;
    public List<Story> stories = new ArrayList<>();
    public List<LatLng> routePoints = new ArrayList<>();

    public class ActiveCarPosition
    {
        public int car_number, bearing, speed;
        public String reg_plate, worker, car_phone_number, car_display, car_make;
        public LatLng car_position;
        public double driver_rating;

        public ActiveCarPosition ParseJSON(JSONObject jsonObject)
        {
            try
            {
                car_number = jsonObject.getInt("car_number");
                reg_plate = jsonObject.getString("reg_plate");
                // The position is built from the separate car_lat and car_lng numbers.
                car_position = new LatLng(jsonObject.getDouble("car_lat"), jsonObject.getDouble("car_lng"));
                bearing = jsonObject.getInt("bearing");
                speed = jsonObject.getInt("speed");
                worker = jsonObject.getString("worker");
                driver_rating = jsonObject.getDouble("driver_rating");
                car_phone_number = jsonObject.getString("car_phone_number");
                // display and car_make are optional: a missing key or JSON null gives an empty
                // string instead of an exception.
                car_display = jsonObject.has("display") && !jsonObject.isNull("display") ? jsonObject.getString("display") : "";
                car_make = jsonObject.has("car_make") && !jsonObject.isNull("car_make") ? jsonObject.getString("car_make") : "";
            }
            catch (Exception e)
            {
                Log.e("Cammeo", "Service ActiveCarPosition parser: " + e.getMessage());
            }
            return this;
        }
    }

    public class Worker
    {
        public String worker;
        public double rating;

        public Worker ParseJSON(JSONObject jsonObject)
        {
            try
            {
                worker = jsonObject.getString("worker");
                // The rating comes from the "driver_rating" key of the driver object.
                rating = jsonObject.getDouble("driver_rating");
            }
            catch (Exception e)
            {
                Log.e("Cammeo", "Service Worker parser: " + e.getMessage());
            }
            return this;
        }
    }

    public class Story
    {
        public int id, media_id;
        public String thumbnail_url, media_url, media_type, click_action_url, media_title;

        /**
         * A failing key stops parsing there. Later fields stay 0 or null and the exception is
         * dropped without a log.
         */
        public Story ParseJSON(JSONObject jsonObject)
        {
            try
            {
                id = jsonObject.getInt("id");
                thumbnail_url = jsonObject.getString("thumbnail_url");
                media_url = jsonObject.getString("media_url");
                media_type = jsonObject.getString("media_type");
                click_action_url = jsonObject.getString("click_action_url");
                media_id  = jsonObject.getInt("media_id");
                media_title  = jsonObject.getString("media_title");
            }
            catch (Exception ignore)
            {

            }
            return this;
        }

        /**
         * Writes the same seven keys ParseJSON reads, so a Story can be rebuilt from its output.
         * Returns null if building the object throws.
         */
        public JSONObject getJSONObject()
        {
            try
            {
                return new JSONObject()
                        .put("id", id)
                        .put("thumbnail_url", thumbnail_url)
                        .put("media_url", media_url)
                        .put("media_type", media_type)
                        .put("click_action_url", click_action_url)
                        .put("media_id", media_id)
                        .put("media_title", media_title);
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }

    public ServiceStatusResponse ParseJSON(JSONObject jsonObject)
    {
        try
        {
            if ((response = jsonObject.getString("response")).equals("ok"))
            {
                if (!jsonObject.isNull("service")) service = new Service().ParseJSON(jsonObject.getJSONObject("service"));
                if (!jsonObject.isNull("driver")) worker = new Worker().ParseJSON(jsonObject.getJSONObject("driver"));
                if (!jsonObject.isNull("car")) carPosition  = new ActiveCarPosition().ParseJSON(jsonObject.getJSONObject("car"));
                // Keeps the raw stories array as text alongside the parsed list. A missing
                // "stories" key throws here, so eta, stories and route are all skipped.
                storiesJSON = jsonObject.getJSONArray("stories").toString();
                // eta is optional and defaults to an empty string.
                eta = jsonObject.has("eta") ? jsonObject.getString("eta") : "";

                for (int i=0; i<=jsonObject.getJSONArray("stories").length()-1; i++)
                {
                    stories.add(new Story().ParseJSON(jsonObject.getJSONArray("stories").getJSONObject(i)));

                }

                // Each route entry is an encoded polyline string. The decoded points of every
                // segment are appended in order to one list, so segments of 5 and 3 points give 8
                // points.
                for (int i=0; i<=jsonObject.getJSONArray("route").length()-1; i++)
                {
                    routePoints.addAll(PolyUtil.decode(jsonObject.getJSONArray("route").getString(i)));
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are logged, not rethrown. Fields parsed before the failing step keep their
            // values.
            Log.e("Cammeo.APi", ex.getMessage());
        }
        return this;
    }

}
