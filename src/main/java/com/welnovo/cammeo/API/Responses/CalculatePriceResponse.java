/*
 * Parses a price calculation reply into service types, addresses, one route, an ETA and a maximum
 * GPS distance. Only an ok response is read further. The lists are filled in turn, and the first
 * failure stops everything after it; a failure in addresses, for example, leaves routePoints, eta
 * and max_gps_distance at their defaults.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CalculatePriceResponse {



    public String response = "connection-error";
    public List<CalculatePriceServiceType> serviceTypes = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    /**
     * All encoded polylines in points are decoded with PolyUtil and joined end to end in array
     * order into this single list.
     */
    public List<LatLng> routePoints = new ArrayList<>();
    public double max_gps_distance  = 0.0d;
    public String eta = "NA";

    public CalculatePriceResponse(){


    }


    /**
     * This non-static inner class is bound to its enclosing response; location is built from the
     * lat and lng of a nested geo object.
     */
    public class Address {

        public String street;
        public String house_no;
        public String city;
        public LatLng location;

        public Address() {


        }


        /**
         * If geo or one of its coordinates is missing, location stays null while the street, house
         * number and city read before it remain set.
         */
        public Address ParseJSON(JSONObject json) {
            try {
                this.street = json.getString("street");
                this.house_no = json.getString("house_no");
                this.city = json.getString("city");
                this.location = new LatLng(json.getJSONObject("geo").getDouble("lat"), json.getJSONObject("geo").getDouble("lng"));
            } catch (Exception e) {

            }

            return this;
        }

    }


    public CalculatePriceResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");

            if (this.response.equals("ok")) {

                for (int i = 0 ; i <= json.getJSONArray("service_types").length() -1 ; i++ ){
                    this.serviceTypes.add(new CalculatePriceServiceType().ParseJSON(json.getJSONArray("service_types").getJSONObject(i)));
                }



                for (int i = 0 ; i <= json.getJSONArray("addresses").length() -1 ; i++ ){
                    this.addresses.add(new Address().ParseJSON(json.getJSONArray("addresses").getJSONObject(i)));
                }


                // addAll appends each decoded segment, so two strings that decode to 3 and 4
                // points leave routePoints with 7 points.
                for (int i = 0; i <= json.getJSONArray("points").length() - 1; i++) {
                    this.routePoints.addAll(PolyUtil.decode(json.getJSONArray("points").getString(i)));
                }



                this.eta = json.getString("eta");
                this.max_gps_distance = json.getDouble("max_gps_distance");

            }


        } catch (Exception e) {
        }




        return this;
    }

}
