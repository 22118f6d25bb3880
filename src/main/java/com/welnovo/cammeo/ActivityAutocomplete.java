/*
 * Lets the user edit one or more address rows, fill them from a search list and confirm them, in
 * one of three modes chosen by the "type" intent extra. Rows are AutoCompleteDestinationItem
 * objects held in destinationItems and drawn into layoutDestinations, and a tapped result is
 * written into selected_input_row. showSearch asks the api for two or more characters and shows
 * favorites for fewer. A tap reads its item from autoCompleteResponse by list position, so the
 * response and the adapter are refilled together. On confirm every row is checked; then a pickup
 * is geocoded before it is stored in the shared NewServiceHolder, destinations are stored
 * directly, or an active service's destinations are sent to the api, which may ask for approval
 * first.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.AutoCompleteResponse;
import com.welnovo.cammeo.API.Responses.GeoCodeResponse;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.AutoCompleteAdapter;
import com.welnovo.cammeo.AppClasses.AutoCompleteDestinationItem;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogApproval;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ActivityAutocomplete extends AppCompatActivity {

    /**
     * Values of the "type" extra. Any other value, including the default 0, fills no rows and
     * leaves selected_input_row null.
     */
    public static final int NEW_SERVICE_PICKUP = 1;
    public static final int NEW_SERVICE_DESTINATION = 2;
    public static final int ACTIVE_SERVICE_CHANGE_DESTINATION = 3;

    private GlobalApplicationClass globalApplicationClass;
    /**
     * Holds -1 only until onCreate reads the extra. After that it picks the prefill source, the
     * country group used for searching and the confirm branch.
     */
    private int selected_type = -1;

    private ListView lvResults;
    private Button btnConfirm;

    public LinearLayout layoutDestinations;
    /**
     * The row that a tapped search result is written into. onCreate sets it to the first row, and
     * it stays null when there are no rows.
     */
    public AutoCompleteDestinationItem selected_input_row;

    private DialogLoading dialogLoading;

    /**
     * These response fields are written by the first Runnable of a BackgroundWorker and read by
     * the second, so each follow-up step relies on its call having stored a response.
     */
    private SimpleResponse responseUpdateDestinations;

    private JSONArray jsonArrayDestinations;

    private AutoCompleteResponse autoCompleteResponse;
    /**
     * Sequence number of the newest search. showSearch compares it when a reply comes back and
     * drops replies to older queries.
     */
    private int autoCompleteRequest = 0;
    private AutoCompleteAdapter autoCompleteAdapter;

    /**
     * The single source of the address rows: drawDestinationsViews rebuilds the layout from it,
     * and confirm checks and saves its rows in this order.
     */
    public List<AutoCompleteDestinationItem> destinationItems;

    private GeoCodeResponse geoCodeResponse;

    private DialogApproval dialogApproval;

    /**
     * Read from the intent only in the change-destination mode and 0 otherwise; in that mode the
     * search uses this group instead of the holder's.
     */
    private int countries_groups_id;
    private int services_id;
    private GetUpdateApprovalResponse approvalResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autocomplete);

        autoCompleteResponse = new AutoCompleteResponse();
        destinationItems = new ArrayList<>();
        countries_groups_id = 0;
        services_id = 0;

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        lvResults = (ListView) findViewById(R.id.lvItems);
        layoutDestinations = (LinearLayout) findViewById(R.id.layoutDestinations);

        selected_type = getIntent().getIntExtra("type", 0);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.lv_item_autocomplete, new ArrayList<>());
        lvResults.setAdapter(autoCompleteAdapter);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels without touching the holder or the service, and plays the enter/exit
                // transition after finishing.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        //populate with favorites from global
        showFavorites();

        // Pickup mode always starts with exactly one row, filled from the holder's from_ fields.
        // The city is copied as well, so an unchanged pickup passes the city check on confirm.
        if(selected_type == NEW_SERVICE_PICKUP){
            //populate pickup from NewServiceHolder
            destinationItems.add(new AutoCompleteDestinationItem(this));
            destinationItems.get(0).etStreet.setText(globalApplicationClass.newServiceHolder.from_address);
            destinationItems.get(0).etHouseNo.setText(globalApplicationClass.newServiceHolder.from_house_no);
            destinationItems.get(0).city = globalApplicationClass.newServiceHolder.from_city;
        }
        else if(selected_type == NEW_SERVICE_DESTINATION){
            //populate destinations from NewServiceHolder
            for(DestinationAddress destination : globalApplicationClass.newServiceHolder.destinations){
                // Adds one row per stored destination, in the holder's order; an empty list gives
                // no rows.
                destinationItems.add(new AutoCompleteDestinationItem(this));
                destinationItems.get(destinationItems.size() - 1).etStreet.setText(destination.street);
                destinationItems.get(destinationItems.size() - 1).etHouseNo.setText(destination.house_no);
                destinationItems.get(destinationItems.size() - 1).city = destination.city;
            }
        }
        else if(selected_type == ACTIVE_SERVICE_CHANGE_DESTINATION){
            // The "destinations" extra is a JSON array of objects with street, house_no and city
            // strings. A parse error or a missing key ends the loop silently, and the rows added
            // before it are kept.
            try{
                countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
                services_id = getIntent().getIntExtra("services_id", 0);
                jsonArrayDestinations = new JSONArray(getIntent().getStringExtra("destinations"));
                for(int c=0;c<=jsonArrayDestinations.length()-1;c++){
                    destinationItems.add(new AutoCompleteDestinationItem(this));
                    destinationItems.get(destinationItems.size() - 1).etStreet.setText(jsonArrayDestinations.getJSONObject(c).getString("street"));
                    destinationItems.get(destinationItems.size() - 1).etHouseNo.setText(jsonArrayDestinations.getJSONObject(c).getString("house_no"));
                    destinationItems.get(destinationItems.size() - 1).city = jsonArrayDestinations.getJSONObject(c).getString("city");
                }
            }
            catch(Exception ex){}
        }
        if(destinationItems.size() != 0) {
            selected_input_row = destinationItems.get(0);
        }

        // Drawn after the rows exist, so the first row's street field gets focus with its text
        // selected.
        drawDestinationsViews();

        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // A tap is applied only when the current response is "ok" and has items, so
                    // the position indexes the same list the adapter shows. Any exception here is
                    // caught and the tap is ignored.
                    if (position >= 0 && autoCompleteResponse.response.equals("ok") && autoCompleteResponse.items.size() != 0) {
                        // A "street" result has no house number, so only street and city are
                        // filled; the house number already typed is kept and focus moves to it.
                        // Any other type fills street, house number and city at once.
                        if(autoCompleteResponse.items.get(position).type.equals("street")) {
                            //put selected item in street
                            selected_input_row.etStreet.setText(autoCompleteResponse.items.get(position).street);
                            selected_input_row.city = autoCompleteResponse.items.get(position).city;
                            //focus on house no input
                            selected_input_row.etHouseNo.requestFocus();
                        }
                        else{
                            //put selected item as complete address
                            selected_input_row.selected_autocomplete_item = autoCompleteResponse.items.get(position);
                            selected_input_row.etStreet.setText(autoCompleteResponse.items.get(position).street);
                            selected_input_row.etHouseNo.setText(autoCompleteResponse.items.get(position).house_no);
                            selected_input_row.city = autoCompleteResponse.items.get(position).city;
                        }
                        // Kept on the row so that confirm can later check whether the pick was a
                        // "poi".
                        selected_input_row.selected_autocomplete_item = autoCompleteResponse.items.get(position);
                    }
                }
                catch(Exception ex){}
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean error_found = false;
                // Checks the rows in order and stops at the first bad one, so only one toast
                // shows. City is set only by prefill or by tapping a result, so a street typed by
                // hand fails here. For example, street "Main" with no pick shows the
                // address-not-selected text with [street] replaced by "Main".
                for(int c=0;c<=destinationItems.size()-1;c++){
                    if(destinationItems.get(c).etStreet.getText().toString().equals("")){
                        new Toast(ActivityAutocomplete.this, R.string.toast_no_destination_entered, false);
                        error_found = true;
                        break;
                    }
                    if(destinationItems.get(c).etHouseNo.getText().toString().equals("")){
                        new Toast(ActivityAutocomplete.this, R.string.toast_no_destination_entered, false);
                        error_found = true;
                        break;
                    }
                    if(destinationItems.get(c).city == null || destinationItems.get(c).city.equals("")) {
                        new Toast(ActivityAutocomplete.this, getString(R.string.toast_address_not_selected).replace("[street]", destinationItems.get(c).etStreet.getText().toString()), false);
                        error_found = true;
                        break;
                    }
                }

                if(!error_found) {
                    if(selected_type != ACTIVE_SERVICE_CHANGE_DESTINATION) {

                        //store addresses in the new service holder

                        if (selected_type == NEW_SERVICE_PICKUP) {

                            // The holder takes the new pickup only together with its coordinates,
                            // once geocoding has found them.
                            final String from_address = destinationItems.get(0).etStreet.getText().toString();
                            final String from_house_no = destinationItems.get(0).etHouseNo.getText().toString();
                            final String from_city = destinationItems.get(0).city;

                            // Created on first need and reused across later pickup confirms.
                            if(dialogLoading == null){
                                dialogLoading = new DialogLoading();
                            }
                            dialogLoading.ShowDialog(ActivityAutocomplete.this);

                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the values captured before the call, so edits to the
                                    // row made afterwards do not change what is stored.
                                    geoCodeResponse = globalApplicationClass.api.GeoCode(
                                            from_address,
                                            from_house_no,
                                            from_city
                                    );
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    // The screen finishes with RESULT_OK only when geocoding
                                    // succeeds; otherwise it stays open with the pickup unchanged.
                                    dialogLoading.CloseDialog();

                                    // A connection failure or any answer other than "ok" only
                                    // shows a toast, and the holder keeps its old pickup.
                                    if(geoCodeResponse.response.equals("connection-error")){
                                        new Toast(ActivityAutocomplete.this, R.string.toast_connection_error, true);
                                    }
                                    else if(!geoCodeResponse.response.equals("ok")){
                                        new Toast(ActivityAutocomplete.this, R.string.toast_location_not_found, true);
                                    }
                                    else{
                                        globalApplicationClass.newServiceHolder.from_address = from_address;
                                        globalApplicationClass.newServiceHolder.from_house_no = from_house_no;
                                        globalApplicationClass.newServiceHolder.from_city = from_city;
                                        globalApplicationClass.newServiceHolder.from_lat = geoCodeResponse.lat;
                                        globalApplicationClass.newServiceHolder.from_lng = geoCodeResponse.lng;
                                        try{
                                            // Appends the picked place's display name to the
                                            // holder details when the holder has exactly one
                                            // destination and the pickup row's pick was a "poi".
                                            // If the row has no pick the check throws, the catch
                                            // skips the note and the pickup is still saved.
                                            if(globalApplicationClass.newServiceHolder.destinations.size() == 1 && destinationItems.get(0).selected_autocomplete_item.type.equals("poi")) {
                                                globalApplicationClass.newServiceHolder.details = globalApplicationClass.newServiceHolder.details + "\r\n" + getString(R.string.poi_pickup) + destinationItems.get(0).selected_autocomplete_item.display_name;
                                            }
                                        }
                                        catch(Exception e){
                                        }

                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }, ActivityAutocomplete.this);

                        } else {

                            // Replaces the whole list instead of merging, so removed rows
                            // disappear and the order follows the rows. Coordinates are stored as
                            // 0.0, and this mode does no geocoding.
                            globalApplicationClass.newServiceHolder.destinations.clear();
                            for(AutoCompleteDestinationItem row : destinationItems){
                                globalApplicationClass.newServiceHolder.destinations.add(new DestinationAddress().Create(row.etStreet.getText().toString(), row.etHouseNo.getText().toString(), row.city, 0.0, 0.0));
                            }
                            try{
                                // The same poi note as for pickup, but with the destination label
                                // and a space before the line break. It is added only when there
                                // is a single destination.
                                if(globalApplicationClass.newServiceHolder.destinations.size() == 1 && destinationItems.get(0).selected_autocomplete_item.type.equals("poi")) {
                                    globalApplicationClass.newServiceHolder.details = globalApplicationClass.newServiceHolder.details + " \r\n" + getString(R.string.poi_destination) + destinationItems.get(0).selected_autocomplete_item.display_name;
                                }
                            }
                            catch (Exception ex){}

                            setResult(RESULT_OK);
                            finish();

                        }

                    }
                    else {
                        //update destinations of the active service via api
                        DialogLoading dialogLoading = new DialogLoading();
                        dialogLoading.ShowDialog(ActivityAutocomplete.this);
                        // Disabled while the request is pending so a second tap cannot send a
                        // second update. The follow-up step turns it back on whatever the answer.
                        btnConfirm.setEnabled(false);

                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {
                                // Built inside the first step from the rows' current text, so it
                                // reflects the fields at the moment the call runs.
                                List<DestinationAddress> listDest = new ArrayList<>();
                                for(AutoCompleteDestinationItem row : destinationItems){
                                    listDest.add(new DestinationAddress().Create(
                                            row.etStreet.getText().toString(),
                                            row.etHouseNo.getText().toString(),
                                            row.city,
                                            0.0,
                                            0.0
                                    ));
                                }
                                responseUpdateDestinations = globalApplicationClass.api.UpdateDestinations(
                                        globalApplicationClass.userResponse.user.id,
                                        countries_groups_id,
                                        services_id,
                                        listDest);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.CloseDialog();
                                btnConfirm.setEnabled(true);
                                // Answers other than these four leave the screen open and show no
                                // message.
                                if(responseUpdateDestinations.response.equals("connection-error")){
                                    new Toast(ActivityAutocomplete.this, R.string.toast_connection_error, true);
                                }
                                else if(responseUpdateDestinations.response.equals("invalid-services_id")){
                                    new Toast(ActivityAutocomplete.this, R.string.toast_service_not_active, true);
                                }
                                else if(responseUpdateDestinations.response.equals("ok")){
                                    setResult(RESULT_OK);
                                    finish();
                                }
                                else if(responseUpdateDestinations.response.equals("approval-needed")){
                                    // Created once and reused. It is shown with the service id and
                                    // uses the two Runnables below as its accept and decline
                                    // actions.
                                    if(dialogApproval == null){
                                        dialogApproval = new DialogApproval(ActivityAutocomplete.this, globalApplicationClass.api, "", globalApplicationClass.userResponse.user.id);
                                    }
                                    dialogApproval.ShowDialog(getString(R.string.dialog_title_waiting_driver_approval),
                                            services_id,
                                            acceptUpdateApproval,
                                            declineUpdateApproval,
                                            true);
                                }
                            }
                        }, ActivityAutocomplete.this);
                    }
                }
            }
        });
    }

    /**
     * On approval the whole confirm runs again through performClick, which checks the rows again
     * and resends the update.
     */
    private Runnable acceptUpdateApproval = new Runnable() {
        @Override
        public void run() {
            dialogApproval.CloseDialog();
            btnConfirm.performClick();
        }
    };

    /**
     * Tells the api that the user declines the pending update.
     */
    private Runnable declineUpdateApproval = new Runnable() {
        @Override
        public void run() {
            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {
                    approvalResponse = globalApplicationClass.api.DeclineUpdateApproval(
                            globalApplicationClass.userResponse.user.id,
                            services_id
                    );
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if(approvalResponse.response.equals("connection-error")){
                        new Toast(ActivityAutocomplete.this, R.string.toast_connection_error, true);
                    }
                    else if(approvalResponse.response.equals("invalid-update-approval")){
                        new Toast(ActivityAutocomplete.this, R.string.toast_service_update_approval_declined_timeout, true);
                        // A timed-out approval closes the dialog but keeps the screen open, so the
                        // user can confirm again.
                        dialogApproval.CloseDialog();
                    }
                    else if(approvalResponse.response.equals("ok")){
                        dialogApproval.CloseDialog();
                        // Finishes without setResult, so the caller gets the default
                        // RESULT_CANCELED.
                        finish();
                    }
                }
            }, ActivityAutocomplete.this);
        }
    };

    public void addDestinationView() {
        // Allows at most five rows. The new row is drawn first, and then its street field takes
        // focus from the row that drawDestinationsViews focused.
        if(destinationItems.size() < 5) {
            destinationItems.add(new AutoCompleteDestinationItem(this));
            drawDestinationsViews();
            destinationItems.get(destinationItems.size() - 1).etStreet.requestFocus();
            destinationItems.get(destinationItems.size() - 1).etStreet.selectAll();
        }
        else{
            new Toast(this, R.string.toast_max_destinations_reached, true);
        }
    }

    public void drawDestinationsViews(){
        // Rebuilds all row views from destinationItems every time, so the layout order matches the
        // list.
        layoutDestinations.removeAllViews();
        for(AutoCompleteDestinationItem adi : destinationItems){
            layoutDestinations.addView(adi.getView());
        }
        if(selected_input_row != null) {
            if (selected_input_row.etStreet != null) {
                selected_input_row.etStreet.requestFocus();
                selected_input_row.etStreet.selectAll();
            }
        }
    }

    public void showFavorites(){
        if(globalApplicationClass.userResponse.favorites.size() == 0){
            autoCompleteAdapter.refill(new ArrayList<>());
        }
        else{
            //pass fav array to response
            autoCompleteResponse.response = "ok";
            // Favorites are turned into autocomplete items and stored as an "ok" response, so a
            // tap on a favorite is handled like a tap on a search result.
            autoCompleteResponse.items = globalApplicationClass.getFavoritesAsAutocomplete();

            autoCompleteAdapter.refill(autoCompleteResponse.items);
        }
    }

    public void showSearch(final Editable address){
        // Fewer than two characters, for example "M", shows favorites instead of searching.
        if(address.toString().length() < 2){
            showFavorites();
        }
        else{
            // Example: "Ma" sends request 1 and then "Mai" sends request 2. When the reply to
            // request 1 arrives, autoCompleteRequest is 2, so that reply is dropped and only
            // request 2's items reach the list.
            final int request = ++autoCompleteRequest;
            // A one-element array lets the first step hand its response to the second through a
            // final local, so overlapping searches do not share a field.
            final AutoCompleteResponse[] result = new AutoCompleteResponse[1];
            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The change-destination mode searches in the group from the intent; the
                        // other modes search in the new service's group.
                        result[0] = globalApplicationClass.api.AutoComplete(
                                (selected_type == ACTIVE_SERVICE_CHANGE_DESTINATION) ? countries_groups_id : globalApplicationClass.newServiceHolder.countries_groups_id,
                                address.toString());
                    }
                    catch (Exception e){
                        // A new response starts as "connection-error", so the list on screen
                        // stays as it was.
                        result[0] = new AutoCompleteResponse();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Results are shown only on "ok" for the latest query. Any other answer keeps
                    // the current list.
                    if (request == autoCompleteRequest && result[0].response.equals("ok")) {
                        autoCompleteResponse = result[0];
                        autoCompleteAdapter.refill(autoCompleteResponse.items);
                    }
                }
            }, ActivityAutocomplete.this);
        }
    }

    @Override
    public void onBackPressed() {
        // System back cancels like the back arrow, but without the custom transition.
        setResult(RESULT_CANCELED);
        finish();
    }

}
