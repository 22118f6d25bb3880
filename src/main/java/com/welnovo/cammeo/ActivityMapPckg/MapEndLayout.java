/*
 * Runs the bottom panel of the map screen that is shown once a trip is being ordered. Show fills
 * it from the shared new-service holder, requests prices in the background, builds one selectable
 * row per returned service type, and then draws the route and address markers. The row click
 * listeners, the passenger toggle and the address and payment pickers all write into that same
 * holder. The order button sends the holder to RegisterService, so Show must have run first: it
 * sets countries_groups_id, services_types_id and price. Hide and the failure paths hand the
 * screen back to mapStartDestination.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.ActivityAutocomplete;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityPaymentMethod;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.ServiceTypeItemSelector;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirmLocation;
import com.welnovo.cammeo.Dialogs.DialogOK;
import com.welnovo.cammeo.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapEndLayout {

    /**
     * Owning activity. Every view lookup, dialog, API call and access to the shared holder goes
     * through it.
     */
    private ActivityMap map;

    private LinearLayout layoutFromAddress, layoutToAddress, layoutPassengerCount, serviceTypeLayout, layoutPaymentType;
    private TextView tvPassengerCount, tvPaymentType;
    private TextView tvFromAddressHouseNo, tvFromCity, tvToAddressHouseNo, tvToCity;
    public TextView tvServiceDetails;
    private RelativeLayout rootLayout;
    private Button btnOrder;
    private ImageView imgAddDestination;
    /**
     * Last price response. The background runnable writes it, and the result callback and the
     * delayed route and marker runnables read it afterwards.
     */
    public CalculatePriceResponse calculatePriceServiceType;
    /**
     * Written by the order request and read only in that request's result callback.
     */
    public SimpleResponse registerServiceResponse;
    /**
     * One selector per service type of the last successful price response, in response order.
     * Index 0 is the default choice. The list is rebuilt on each "ok" response.
     */
    private List<ServiceTypeItemSelector> serviceSelectors = new ArrayList<>();

    public MapServiceTypeDetails mapServiceTypeDetails;

    /**
     * Must run after the activity has its content view, because every field below comes from a
     * lookup by id on that layout.
     */
    public MapEndLayout(ActivityMap activityMap){
        this.map = activityMap;

        mapServiceTypeDetails = new MapServiceTypeDetails(activityMap);

        rootLayout = (RelativeLayout) activityMap.findViewById(R.id.layoutMapDestinationRoot);
        btnOrder = (Button) activityMap.findViewById(R.id.btnFinishOrder);
        imgAddDestination = (ImageView) activityMap.findViewById(R.id.imgAddDestination);

        layoutFromAddress = (LinearLayout) activityMap.findViewById(R.id.layoutFrom);
        tvFromAddressHouseNo = (TextView) activityMap.findViewById(R.id.tvFromAddress);
        tvFromCity = (TextView) activityMap.findViewById(R.id.tvFromCity);

        layoutToAddress = (LinearLayout) activityMap.findViewById(R.id.layoutTo);
        tvToAddressHouseNo = (TextView) activityMap.findViewById(R.id.tvToAddress);
        tvToCity = (TextView) activityMap.findViewById(R.id.tvToCity);

        tvPassengerCount = (TextView) activityMap.findViewById(R.id.tvPassengerCount);
        layoutPassengerCount = (LinearLayout) activityMap.findViewById(R.id.servicePassengerCountLayout);
        serviceTypeLayout = (LinearLayout) activityMap.findViewById(R.id.serviceTypeLayout);
        tvServiceDetails = (TextView) activityMap.findViewById(R.id.tvServiceDetails);

        layoutPaymentType = (LinearLayout) activityMap.findViewById(R.id.layoutPaymentType);
        tvPaymentType = (TextView) activityMap.findViewById(R.id.tvServicePaymentType);

        // The panel starts hidden, and only Show makes it visible.
        rootLayout.setVisibility(View.GONE);

        layoutFromAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickup picker gets the current street, house number and city so it can open
                // with them. It sends type 1, while both destination entry points send type 2.
                Intent i = new Intent(map, ActivityAutocomplete.class).putExtra(
                        "street", map.globalApplicationClass.newServiceHolder.from_address).putExtra(
                                "house_no", map.globalApplicationClass.newServiceHolder.from_house_no).putExtra(
                                        "city", map.globalApplicationClass.newServiceHolder.from_city).putExtra(
                                                "type", 1);

                // Each picker has its own request code, so the activity's result handling can tell
                // pickup, destination and payment results apart.
                map.startActivityForResult(i, map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP));
            }
        });

        layoutToAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination picker opens with no prefilled values.
                map.startActivityForResult(
                        new Intent(map, ActivityAutocomplete.class).putExtra("type", 2),
                        map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION)
                );
            }
        });

        // The new count is written straight into the holder and used by the next price or order
        // request. It does not trigger a new price calculation.
        layoutPassengerCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the passenger count through 1..4
                if(map.globalApplicationClass.newServiceHolder.passenger_count < 4) map.globalApplicationClass.newServiceHolder.passenger_count ++;
                else map.globalApplicationClass.newServiceHolder.passenger_count = 1;

                tvPassengerCount.setText(String.valueOf(map.globalApplicationClass.newServiceHolder.passenger_count));
            }
        });

        layoutPaymentType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card processor of the current group is passed on, and an empty string is
                // sent when no group is set.
                map.startActivityForResult(
                        new Intent(map, ActivityPaymentMethod.class).putExtra("type", 1)
                                .putExtra("processor", map.getAvailableCarsResponse.currentGroup == null ? "" : map.getAvailableCarsResponse.currentGroup.card_processor),
                        map.getResources().getInteger(R.integer.INTENT_REQUEST_PAYMENT_METHOD)
                );
            }
        });

        // The add-destination icon opens the same destination picker as tapping the destination
        // row.
        imgAddDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.startActivityForResult(
                        new Intent(map, ActivityAutocomplete.class).putExtra("type", 2),
                        map.getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION)
                );
            }
        });

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The loading dialog and the disabled button stop a second tap from sending a
                // duplicate order while the request runs.
                map.dialogLoading.ShowDialog(map);
                btnOrder.setEnabled(false);

                // The second runnable reads registerServiceResponse, which only the first runnable
                // writes.
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        registerServiceResponse = map.globalApplicationClass.api.RegisterService(
                                map.globalApplicationClass.userResponse.user.id,
                                map.globalApplicationClass.newServiceHolder
                        );
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The button is re-enabled and the dialog closed before any branch runs.
                        // Every outcome, including an unrecognised code, therefore leaves the
                        // button usable.
                        btnOrder.setEnabled(true);
                        map.dialogLoading.CloseDialog();

                        // Response codes are compared as strings. Any code not listed here falls
                        // through without a message.
                        if(registerServiceResponse.response.equals("connection-error")){
                            new Toast(map, R.string.toast_connection_error, true);
                        }
                        else if(registerServiceResponse.response.equals("invalid-user_id")){
                            new Toast(map, R.string.toast_invalid_user_id, true);
                        }
                        else if(registerServiceResponse.response.equals("user-blacklisted")){
                            new DialogOK().ShowDialog(
                                    map,
                                    map.getString(R.string.dialog_blacklist_title),
                                    map.getString(R.string.dialog_blacklist_message),
                                    null,
                                    false);
                        }
                        else if(registerServiceResponse.response.equals("ok")){
                            // On success it broadcasts, shows the accepting state with the
                            // returned eta, starts status checks for the new service id, and then
                            // hides both the start panel and this panel.
                            map.gcmKeepAlive.broadcastIntents();
                            map.mapActiveServiceHolder.serviceAccepting.Show(registerServiceResponse.eta);
                            map.mapActiveServiceHolder.checkServiceStatus(registerServiceResponse.id);
                            map.mapStartDestination.Hide();
                            Hide();
                        }
                    }
                }, map);

            }
        });
    }

    /**
     * Maps the single-letter payment code in the holder to a label. An unknown code leaves the
     * previous label in place, and a null code would throw at the first equals.
     */
    public void SetPaymentMethod(){
        if(map.globalApplicationClass.newServiceHolder.payment_method.equals("G"))  this.tvPaymentType.setText(map.getString(R.string.payment_type_cash));
        else if(map.globalApplicationClass.newServiceHolder.payment_method.equals("K"))  this.tvPaymentType.setText(map.getString(R.string.payment_type_cards));
        else if(map.globalApplicationClass.newServiceHolder.payment_method.equals("C"))  this.tvPaymentType.setText(map.getString(R.string.payment_type_corporate));
        else if(map.globalApplicationClass.newServiceHolder.payment_method.equals("S"))  this.tvPaymentType.setText(map.getString(R.string.payment_type_saldo));
    }

    public boolean isVisible() {
        return rootLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns without showing anything when there is no available-cars response or current group.
     * With keepPickup true, the pickup already stored in the holder is kept. With false, it is
     * overwritten from the available-cars response and the last known fix.
     */
    public void Show(boolean keepPickup){

        if(map.getAvailableCarsResponse == null || map.getAvailableCarsResponse.currentGroup == null) return;

        map.globalApplicationClass.AnimateLayoutEntry(
                1,
                250,
                rootLayout,
                new Runnable() {
                    @Override
                    public void run() {
                        map.mapBottomBanner.setBannerVisibility(View.GONE);
                    }
                }
        );

        map.setMyLocationCircle(false);

        // The holder takes the same group id that the price request below sends, so the later
        // order matches the quote.
        map.globalApplicationClass.newServiceHolder.countries_groups_id = map.getAvailableCarsResponse.currentGroup.countries_groups_id;
        if(!keepPickup){
            map.globalApplicationClass.newServiceHolder.from_address = map.getAvailableCarsResponse.street;

            // The response's house number is used only when the holder has none and the response
            // has one, so a number already in the holder is not overwritten.
            if(map.globalApplicationClass.newServiceHolder.from_house_no.equals("") && !map.getAvailableCarsResponse.house_no.equals(""))
                map.globalApplicationClass.newServiceHolder.from_house_no = map.getAvailableCarsResponse.house_no;
            // Coordinates are replaced only when a fix exists. Otherwise the earlier from_lat and
            // from_lng stay.
            if( map.globalApplicationClass.gpsListener.getLastKnownLocation() != null){
                map.globalApplicationClass.newServiceHolder.from_lat = map.globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude();
                map.globalApplicationClass.newServiceHolder.from_lng = map.globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude();
            }

            map.globalApplicationClass.newServiceHolder.from_city = map.getAvailableCarsResponse.city;
        }

        tvFromAddressHouseNo.setText(map.globalApplicationClass.newServiceHolder.from_address + " " + map.globalApplicationClass.newServiceHolder.from_house_no);
        tvFromCity.setText(map.globalApplicationClass.newServiceHolder.from_city);

        // A single destination shows its street, house number and city. Otherwise the streets are
        // joined, and the city line keeps its previous text.
        if(map.globalApplicationClass.newServiceHolder.destinations.size() == 1){
            tvToAddressHouseNo.setText(map.globalApplicationClass.newServiceHolder.destinations.get(0).street + " " + map.globalApplicationClass.newServiceHolder.destinations.get(0).house_no);
            tvToCity.setText(map.globalApplicationClass.newServiceHolder.destinations.get(0).city);
        }
        else{
            tvToAddressHouseNo.setText("");
            // A separator is added only for i <= size-2, so streets A, B and C give "A, B, C" with
            // no trailing comma. With no destinations the text stays empty.
            for(int i=0; i<=map.globalApplicationClass.newServiceHolder.destinations.size()-1; i++){
                tvToAddressHouseNo.setText(tvToAddressHouseNo.getText().toString() + map.globalApplicationClass.newServiceHolder.destinations.get(i).street);

                if(i <= map.globalApplicationClass.newServiceHolder.destinations.size() - 2) tvToAddressHouseNo.setText(tvToAddressHouseNo.getText().toString() + ", ");
            }
        }

        // A non-empty note shows at most its first five characters plus "...". For example, "Ring
        // twice" becomes "Ring ..." and "Hi" becomes "Hi...".
        if(map.globalApplicationClass.newServiceHolder.details.equals("")){
            tvServiceDetails.setText(map.getString(R.string.comments_options));
        }
        else{
            tvServiceDetails.setText(map.globalApplicationClass.newServiceHolder.details.substring(0, Math.min(5, map.globalApplicationClass.newServiceHolder.details.length())) + "...");
        }
        tvPassengerCount.setText(String.valueOf(map.globalApplicationClass.newServiceHolder.passenger_count));

        SetPaymentMethod();

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                calculatePriceServiceType = map.globalApplicationClass.api.CalculatePrice(
                        map.globalApplicationClass.userResponse.user.id,
                        map.getAvailableCarsResponse.currentGroup.countries_groups_id,
                        map.globalApplicationClass.newServiceHolder
                );
            }
        }, new Runnable() {
            @Override
            public void run() {

                // A connection error and an invalid house number get the same toast, and both
                // return the user to the start panel.
                if(calculatePriceServiceType.response.equals("connection-error") || calculatePriceServiceType.response.equals("invalid-from_house_no")){
                    new Toast(map, R.string.toast_connection_error, true);
                    Hide();
                    map.mapStartDestination.Show();
                }
                else if(calculatePriceServiceType.response.equals("invalid-countries_groups_id")){
                    new Toast(map, R.string.toast_invalid_group_id, true);
                }
                else if(calculatePriceServiceType.response.equals("routing-failed")){
                    new Toast(map, R.string.toast_service_calculation_failed, true);
                    Hide();
                    map.mapStartDestination.Show();
                }
                else if(calculatePriceServiceType.response.equals("ok")){

                    // The old rows and selectors are cleared so that repeated Show calls do not
                    // stack duplicates.
                    serviceTypeLayout.removeAllViews();
                    serviceSelectors.clear();
                    for (final CalculatePriceServiceType s : calculatePriceServiceType.serviceTypes){
                        final ServiceTypeItemSelector selector = new ServiceTypeItemSelector().Create(map, s);
                        serviceTypeLayout.addView(selector.getView());

                        // The info icon gets a listener only when pricing details exist. Otherwise
                        // it is made INVISIBLE, which keeps its space in the row, unlike GONE.
                        if(s.pricing_details_available){
                            selector.imgServiceInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mapServiceTypeDetails.Show(s);
                                }
                            });
                        }
                        else{
                            selector.imgServiceInfo.setVisibility(View.INVISIBLE);
                        }

                        // A tap marks every selector whose id equals this row's id as selected and
                        // all others as not selected. It also writes the matching id and price
                        // into the holder, which is what the order sends.
                        selector.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                for(ServiceTypeItemSelector selectors : serviceSelectors){
                                    selectors.SetSelected((selectors.serviceType.id == selector.serviceType.id));

                                    if(selectors.serviceType.id == selector.serviceType.id){
                                        map.globalApplicationClass.newServiceHolder.services_types_id = selectors.serviceType.id;
                                        map.globalApplicationClass.newServiceHolder.price = selectors.serviceType.price;
                                    }
                                }
                            }
                        });

                        serviceSelectors.add(selector);
                    }

                    // Row 0 is highlighted here, but the holder gets its id and price only in the
                    // delayed runnable below.
                    for(int i=0; i<=serviceSelectors.size()-1; i++){
                        serviceSelectors.get(i).SetSelected(i==0);
                    }

                    // After 100 ms it sets the default choice in the holder, adjusts the map
                    // padding, redraws the route and places the markers. With no service types,
                    // the holder keeps its previous id and price.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (serviceSelectors.size() != 0) {
                                map.globalApplicationClass.newServiceHolder.services_types_id = serviceSelectors.get(0).serviceType.id;
                                map.globalApplicationClass.newServiceHolder.price = serviceSelectors.get(0).serviceType.price;
                            }

                            SetMapPadding();

                            map.mapObjects.ClearRoutes();
                            map.mapObjects.AddRoute(calculatePriceServiceType.routePoints);

                            // Route points and every address location are combined so that the
                            // camera bounds cover both the path and all stops.
                            List<LatLng> list = new ArrayList<>();
                            list.addAll(calculatePriceServiceType.routePoints);

                            // Address 0 is treated as the pickup and also drives the delayed
                            // label. Every later address becomes a destination marker.
                            for (int i = 0; i <= calculatePriceServiceType.addresses.size() - 1; i++) {
                                if(i == 0){
                                    postDelayMarkerShow(calculatePriceServiceType.addresses.get(0));
                                    map.mapObjects.SetFromAddress(calculatePriceServiceType.addresses.get(0).location);
                                }
                                else{
                                    map.mapObjects.SetToAddress(calculatePriceServiceType.addresses.get(i).location);
                                }

                                list.add(calculatePriceServiceType.addresses.get(i).location);
                            }

                            map.mapObjects.BoundMarkers(list);
                        }
                    }, 100);

                    // The check runs only with a GPS fix, a non-zero latitude and a non-zero
                    // max_gps_distance. distanceTo returns metres, so with a maximum of 500 and a
                    // fix 800 m from the pickup the dialog appears.
                    Location location = map.globalApplicationClass.gpsListener.getGPSLocation();

                    if(location != null && location.getLatitude() != 0 && calculatePriceServiceType.max_gps_distance != 0){
                        Location loc = new Location("gps");
                        loc.setLatitude(map.globalApplicationClass.newServiceHolder.from_lat);
                        loc.setLongitude(map.globalApplicationClass.newServiceHolder.from_lng);

                        if(location.distanceTo(loc) > calculatePriceServiceType.max_gps_distance){

                            new DialogConfirmLocation().ShowDialog(
                                    map,
                                    map.getString(R.string.dialog_radius_distance_title),
                                    map.getString(R.string.dialog_radius_distance_message).replace("[address]", map.globalApplicationClass.newServiceHolder.from_address + " " + map.globalApplicationClass.newServiceHolder.from_house_no + ", " + map.globalApplicationClass.newServiceHolder.from_city),
                                    null,
                                    new Runnable() {
                                        // Confirming hides this panel, shows the start panel and
                                        // simulates a tap on the my-location button.
                                        @Override
                                        public void run() {
                                            map.mapEndLayout.Hide();
                                            map.mapStartDestination.Show();
                                            map.imgMyLocation.performClick();
                                        }
                                    }
                            );
                        }
                    }

                }
            }
        }, map);


        // The listener is set again on every Show and replaces the previous one.
        tvServiceDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.mapServiceDetails.Show(map.globalApplicationClass.newServiceHolder.details);
            }
        });
    }

    /**
     * After 500 ms the pickup label is filled with street, house number and the eta, then
     * positioned on the from-address marker set during the route drawing. Because the eta is read
     * when the runnable fires, a newer price response would be used.
     */
    private void postDelayMarkerShow(final CalculatePriceResponse.Address address){
        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
        map.markerStartAddress.setData(address.street + " " + address.house_no, calculatePriceServiceType.eta);
        map.markerStartAddress.setPosition(map.mapObjects.GetFromAddressMarker());
                            }
        }, 500);
    }

    /**
     * Returns 0 before the panel's first layout pass.
     */
    public int getLayoutHeight(){
        return rootLayout.getHeight();
    }

    /**
     * The bottom padding is the panel height plus 16 pixels, so map content stays above the panel.
     * For example, a height of 600 gives 616. Nothing happens until the map is ready.
     */
    public void SetMapPadding(){
        if(map.googleMap != null) map.googleMap.setPadding(0, 0, 0, rootLayout.getHeight() + 16);
    }

    /**
     * Same bottom padding, with the caller's left and top values and a right value of 0.
     */
    public void SetMapPadding(int left, int top){
        if(map.googleMap != null) map.googleMap.setPadding(left, top, 0, rootLayout.getHeight() + 16);
    }

    /**
     * The panel disappears at once. The pickup label, if one exists, is cleared 200 ms later.
     */
    public void Hide(){
        rootLayout.setVisibility(View.GONE);

        if(map.markerStartAddress != null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    map.markerStartAddress.clearView();
                }
            }, 200);
        }

    }
}
