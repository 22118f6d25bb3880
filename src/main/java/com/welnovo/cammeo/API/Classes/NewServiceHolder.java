/*
 * Collects the inputs of a new ride request: pickup address and coordinates, destination list,
 * service and group ids, passenger count, optional scheduled time, partner, voucher, card, payment
 * method and price. Clear resets everything, while ClearWithOutPickup keeps the pickup text.
 * getDestinationsJSON serializes the destinations for sending.
 */
package com.welnovo.cammeo.API.Classes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewServiceHolder
{
    public String from_address;
    public String from_house_no;
    public String from_city;
    public double from_lat;
    public double from_lng;
    public List<DestinationAddress> destinations = new ArrayList<>();
    public int services_types_id;
    public int countries_groups_id;
    public int passenger_count;
    public String details;
    public boolean is_order = false;
    public String order_time_arrival = "";
    public int partners_id = 0;
    public String voucher;
    public int cards_id = 0;

    /**
     * Payment methods are single-letter codes stored in payment_method; cash is the default both
     * initially and after either reset.
     */
    public static final String PAYMENT_METHOD_CASH = "G";
    public static final String PAYMENT_METHOD_CARD = "K";
    public static final String PAYMENT_METHOD_SALDO = "S";
    public static final String PAYMENT_METHOD_CORPORATE = "C";
    public String payment_method = PAYMENT_METHOD_CASH;

    public double price = 0;

    public NewServiceHolder()
    {

    }

    /**
     * Keeps from_address, from_house_no and from_city but zeroes the pickup coordinates, so the
     * text survives while the location must be set again.
     */
    public void ClearWithOutPickup()
    {
        from_lat = 0;
        from_lng = 0;
        destinations.clear();
        // Reset values differ from the field initializers: after a clear services_types_id is 1,
        // countries_groups_id -1 and passenger_count 1, while a new instance starts them at 0.
        services_types_id = 1;
        countries_groups_id = -1;
        passenger_count = 1;
        details = "";
        is_order = false;
        order_time_arrival = "";
        partners_id = 0;
        voucher = "";
        cards_id = 0;
        payment_method = PAYMENT_METHOD_CASH;
        price = 0.0;
    }

    public void Clear()
    {
        from_address = "";
        from_house_no = "";
        from_city = "";
        from_lat = 0;
        from_lng = 0;
        destinations.clear();
        services_types_id = 1;
        countries_groups_id = -1;
        passenger_count = 1;
        details = "";
        is_order = false;
        order_time_arrival = "";
        partners_id = 0;
        voucher = "";
        cards_id = 0;
        payment_method = PAYMENT_METHOD_CASH;
        price = 0.0;
    }

    public JSONArray getDestinationsJSON()
    {
        JSONArray jsonArray = new JSONArray();

        for (DestinationAddress destinationAddress : destinations)
        {
            jsonArray.put(destinationAddress.getJSONObject());
        }

        return jsonArray;
    }
}
