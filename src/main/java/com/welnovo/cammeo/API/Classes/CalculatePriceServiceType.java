/*
 * Models one service type offered for a quoted trip: its identifiers, a price range with an
 * optional discount, tariff parts, an ETA, an icon and an optional second-currency breakdown.
 * ParseJSON reads the flat tariff fields from the top-level object and the quote itself from a
 * nested "price" object, then picks a bundled drawable from the id. The inner AlternativeCurrency
 * is built only when that nested object has a non-null alternative_currency entry, so callers must
 * check alternativeCurrency for null.
 */
package com.welnovo.cammeo.API.Classes;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welnovo.cammeo.R;

import org.json.JSONObject;

public class CalculatePriceServiceType
{
    public int id;
    public String name;
    public double price;
    public boolean price_is_fix;
    public double price_max;
    public String currency;
    public int img_resource;
    public Drawable drawable;
    public double price_min;
    public double price_per_minute;
    public double price_start;
    public double start_trip;
    public double price_per_km;
    public String eta;

    public boolean discount_applied = false;
    public double price_w_discount;
    public double price_w_discount_max;
    public String icon_url;

    public boolean pricing_details_available = false;
    public AlternativeCurrency alternativeCurrency;

    /**
     * Inner non-static class, so it can only be created through an outer instance, as ParseJSON
     * does; its own parsing stops silently at the first bad key.
     */
    public class AlternativeCurrency
    {
        public String currency;
        public double exchange_rate;
        public double price;
        public double price_max;
        public double price_w_discount;
        public double price_w_discount_max;
        public double start_price;
        public double price_per_km;
        public double price_per_minute;

        public AlternativeCurrency ParseJSON(JSONObject json)
        {
            try
            {
                currency = json.getString("currency");
                exchange_rate = json.getDouble("exchange_rate");
                price = json.getDouble("price");
                price_max = json.getDouble("price_max");
                price_w_discount = json.getDouble("price_w_discount");
                price_w_discount_max = json.getDouble("price_w_discount_max");
                start_price = json.getDouble("start_price");
                price_per_km = json.getDouble("price_per_km");
                price_per_minute = json.getDouble("price_per_minute");
            } catch (Exception ex)
            {
            }

            return this;
        }
    }

    public CalculatePriceServiceType()
    {
    }

    public CalculatePriceServiceType ParseJSON(JSONObject jsonObject)
    {
        try
        {
            // Any failing key throws and the catch only logs the message, so fields after the
            // failure keep their previous values; img_resource and icon_url stay unset if an early
            // key is missing.
            id = jsonObject.getInt("id");
            name = jsonObject.getString("service_name");
            // The nested price object supplies the quote itself: price, range, fix flag, discount
            // values and ETA.
            price = jsonObject.getJSONObject("price").getDouble("price");
            price_max = jsonObject.getJSONObject("price").getDouble("price_max");
            price_is_fix = jsonObject.getJSONObject("price").getBoolean("price_is_fix");
            currency = jsonObject.getString("currency");
            price_min = jsonObject.getDouble("price_min");
            price_per_minute = jsonObject.getDouble("price_per_minute");
            price_start = jsonObject.getDouble("start_price");
            start_trip = jsonObject.getDouble("start_trip");
            price_per_km = jsonObject.getDouble("price_per_km");
            discount_applied = jsonObject.getJSONObject("price").getBoolean("discount_applied");
            price_w_discount = jsonObject.getJSONObject("price").getDouble("price_w_discount");
            price_w_discount_max = jsonObject.getJSONObject("price").getDouble("price_w_discount_max");
            eta = jsonObject.getJSONObject("price").getString("eta");
            // Sent as an integer flag; only the value 1 counts as true.
            pricing_details_available = jsonObject.getInt("pricing_details_available") == 1;
            // Both checks are needed: has() alone passes a JSON null, and getJSONObject on that
            // null would throw and skip the id-to-drawable mapping below.
            if(jsonObject.getJSONObject("price").has("alternative_currency") && !jsonObject.getJSONObject("price").isNull("alternative_currency"))
            {
                alternativeCurrency = new AlternativeCurrency().ParseJSON(jsonObject.getJSONObject("price").getJSONObject("alternative_currency"));
            }

            // Ids 1, 2, 3 and 5 each get their own bundled image, while 4 or any other id falls
            // back to the same image as 1.
            switch (id)
            {
                case 1:
                    img_resource = R.drawable.dacia;
                    break;
                case 2:

                    img_resource = R.drawable.talisman;
                    break;
                case 3:
                    img_resource = R.drawable.baby;
                    break;
                case 5:
                    img_resource = R.drawable.kombi;
                    break;
                default:
                    img_resource = R.drawable.dacia;
                    break;
            }

            // Read after the switch, so a missing icon_url still leaves img_resource set.
            icon_url = jsonObject.getString("icon_url");

        } catch (Exception ex)
        {
            Log.e("CammeoAPI", "CalculatePriceServiceType: "+ ex.getMessage());
        }

        return this;
    }
}
