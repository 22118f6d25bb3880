/*
 * Holds an approval record read from JSON: a destination list, a price range, driver and passenger
 * acceptance flags, and expiry values. ParseJSON builds each destination through
 * UpdateApprovalDestination.ParseApproval and passes down this object's services_id, so every
 * destination carries the same id.
 */
package com.welnovo.cammeo.API.Classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdateApproval {


    public int services_id = 0;
    public int countries_groups_id = 0;
    public int cars_id = 0;
    public String time_entered;
    /**
     * ParseJSON never clears this list, so parsing into the same instance twice appends a second
     * copy of the destinations.
     */
    public List<UpdateApprovalDestination> destinations = new ArrayList<>();
    public double price_min = 0.0d;
    public double price_max = 0.0d;
    public boolean driver_accepted = false;
    public boolean passenger_accepted = false;
    public String time_expiration;
    public int expiry_time = 0;



    public UpdateApproval(){


    }


    public UpdateApproval ParseJSON(JSONObject json) {



        try {

            this.services_id = json.getInt("services_id");
            this.countries_groups_id = json.getInt("countries_groups_id");
            this.cars_id = json.getInt("cars_id");
            this.time_entered = json.getString("time_entered");

            // services_id is read before this loop so it can be handed to each destination. If
            // getting the array fails, parsing stops before the price, flag and expiry fields.
            for (int i = 0 ; i <= json.getJSONArray("destinations").length() -1 ; i++){
                this.destinations.add(new UpdateApprovalDestination().ParseApproval(json.getJSONArray("destinations").getJSONObject(i), this.services_id));
            }

            this.price_min = json.getDouble("price_min");
            this.price_max = json.getDouble("price_max");
            this.driver_accepted = json.getInt("driver_accepted") == 1;
            this.passenger_accepted = json.getInt("passenger_accepted") == 1;
            // The field is filled from the JSON key service_change_expiration, not from a key
            // named time_expiration.
            this.time_expiration = json.getString("service_change_expiration");
            this.expiry_time = json.getInt("expiry_time");

        } catch (Exception e) {

        }


        return this;
    }
}
