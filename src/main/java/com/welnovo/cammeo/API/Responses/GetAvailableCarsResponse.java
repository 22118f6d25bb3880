/*
 * Parses an ok reply into an address, the offered service types, the available cars, an optional
 * group, a currency, a refresh interval and a pickup flag. All reads happen in order inside one
 * try, so the first missing required key stops everything after it.
 */
package com.welnovo.cammeo.API.Responses;

import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.API.Classes.CurrentGroup;
import com.welnovo.cammeo.API.Classes.ServiceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetAvailableCarsResponse {

    public String response = "connection-error";
    public String street = "";
    public String house_no = "";
    public String city = "";
    public List<ServiceType> serviceTypes = new ArrayList<>();
    public List<AvailableCar> availableCars = new ArrayList<>();
    public CurrentGroup currentGroup;
    public String currency;
    /**
     * Keeps 1000 whenever the reply is not ok or parsing stops before refresh_interval is read.
     */
    public int refreshInterval = 1000;
    public boolean showPickupEntry = false;



    public GetAvailableCarsResponse(){



    }


    public GetAvailableCarsResponse ParseJSON(JSONObject json) {

        try {

            this.response = json.getString("response");

            if (this.response.equals("ok")){

                this.street = json.getString("street");
                this.house_no = json.getString("house_no");
                this.city = json.getString("city");


                for (int i = 0 ; i <= json.getJSONArray("service_types").length() -1 ; i++ ){
                    this.serviceTypes.add(new ServiceType().ParseJSON(json.getJSONArray("service_types").getJSONObject(i)));
                }


                for (int i = 0 ; i <= json.getJSONArray("cars").length() -1 ; i++ ){
                    this.availableCars.add(new AvailableCar().ParseJSON(json.getJSONArray("cars").getJSONObject(i)));
                }

                // isNull also covers a missing key, so currentGroup stays null in both cases.
                if (!json.isNull("countries_group")) {
                    this.currentGroup = new CurrentGroup().ParseJSON(json.getJSONObject("countries_group"));
                }


                this.currency = json.getString("currency");


                this.refreshInterval = json.getInt("refresh_interval");


                // The has check comes first, so a missing show_pickup gives false without
                // throwing; the value must be exactly 1 to give true.
                this.showPickupEntry = json.has("show_pickup") && json.getInt("show_pickup") == 1;


            }


        } catch (Exception e) {

        }

        return this;
    }
}
