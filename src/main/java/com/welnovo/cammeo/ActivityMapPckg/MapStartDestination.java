/*
 * Runs the destination-entry step of the map screen. A street field and a house-number field feed
 * one list: it shows the user's favorites for short input and server autocomplete suggestions for
 * two or more characters. Tapping a row, or pressing Enter in the house-number field, goes through
 * selectLV, which writes one destination into the shared newServiceHolder on the application
 * object, hands over to mapEndLayout and hides this step. Each row's favorite button adds or
 * deletes a favorite through the API and replaces the global favorites list. Item clicks rely on
 * autoCompleteResponse holding the same items the adapter last showed.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Responses.AutoCompleteResponse;
import com.welnovo.cammeo.API.Responses.GetFavoritesResponse;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.AppClasses.AutoCompleteAdapter;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogInputBox;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

import java.util.ArrayList;

/**
 * Beyond view references it keeps only the current list contents, an autocomplete request counter
 * and the last picked row; everything it decides is written to
 * map.globalApplicationClass.newServiceHolder.
 */
public class MapStartDestination {

    public RelativeLayout layoutDestinationLocationWrapper;
    public EditText etDestinationStreet;
    public EditText etDestinationHouseNo;
    public RelativeLayout layoutNoGPSWarning;
    private AutoCompleteAdapter autoCompleteAdapter;
    private ActivityMap map;
    /**
     * Shown and hidden together with the list in Show and Hide; isVisible reads
     * layoutPickupLocation alone as the state of this whole step.
     */
    private RelativeLayout layoutFixMarker, layoutPickupLocation;
    public ListView lvLastDestinations;
    public RelativeLayout layoutLastDestinations;
    /**
     * Created on first need and reused for every later pickup house-number prompt.
     */
    private DialogInputBox dialogStartHouseNumber;

    /**
     * Looks up every view from the hosting activity, so that activity's layout must already be
     * set. The GPS warning and the list start hidden, and the list is filled with favorites only
     * at the end, once all listeners are attached.
     */
    public MapStartDestination(ActivityMap startPickupLocation) {
        this.map = startPickupLocation;
        layoutDestinationLocationWrapper = (RelativeLayout) this.map.findViewById(R.id.layoutStartDestinationWrapper);
        etDestinationStreet = (EditText) this.map.findViewById(R.id.etDestinationStreet);
        etDestinationHouseNo = (EditText) this.map.findViewById(R.id.etDestinationHouseNo);
        layoutNoGPSWarning = (RelativeLayout) this.map.findViewById(R.id.layoutNoGPSSignal);
        layoutFixMarker = (RelativeLayout) this.map.findViewById(R.id.layoutFixMarkerStart);
        layoutPickupLocation = (RelativeLayout) this.map.findViewById(R.id.layoutPickupLocation);
        layoutLastDestinations = (RelativeLayout) this.map.findViewById(R.id.layoutLastDestinations);
        lvLastDestinations = (ListView) this.map.findViewById(R.id.lvLastDestinations);

        layoutNoGPSWarning.setVisibility(View.GONE);
        layoutLastDestinations.setVisibility(View.GONE);

        // The adapter starts empty; refill replaces its rows with whatever list showFavorites or
        // an autocomplete reply supplies.
        autoCompleteAdapter = new AutoCompleteAdapter(this.map, R.layout.lv_item_autocomplete, new ArrayList<AutoCompleteItem>());
        lvLastDestinations.setAdapter(autoCompleteAdapter);
        autoCompleteAdapter.showFavoriteButton(true);

        //favorite button in autocomplete results
        autoCompleteAdapter.setOnButtonClicked(new AutoCompleteAdapter.OnButtonClicked() {
            @Override
            public void onButtonClicked(int buttonId, final AutoCompleteItem item) {
                if (buttonId == R.id.lvItemPOIFavorite) {
                    // Rows that are not yet favorites are added here; favorite rows go to the
                    // delete branch below after confirmation.
                    if (!item.type.equals("favorite")) {
                        // A favorite needs a house number, and it is taken from the house-number
                        // field rather than from the row, so an empty field stops here and moves
                        // focus to that field.
                        if (etDestinationHouseNo.getText().toString().equals("")) {
                            new Toast(MapStartDestination.this.map , R.string.toast_no_house_no_entered, true);
                            etDestinationHouseNo.requestFocus();
                        } else {

                            // The loading dialog lives on the activity and is created only once.
                            if (MapStartDestination.this.map.dialogLoading == null) {
                                MapStartDestination.this.map.dialogLoading = new DialogLoading();
                            }
                            MapStartDestination.this.map.dialogLoading.ShowDialog(MapStartDestination.this.map);

                            // The first runnable calls the API and stores the reply in
                            // getUserResponse, and the second reads that same field; the delete
                            // branch uses the same field.
                            new BackgroundWorker(new Runnable() {
                                public void run() {
                                    getUserResponse = MapStartDestination.this.map.globalApplicationClass.api.AddFavorite(MapStartDestination.this.map.globalApplicationClass.userResponse.user.id, "OTHER", item.street, etDestinationHouseNo.getText().toString(), item.city);
                                }
                            }, new Runnable() {
                                public void run() {

                                    MapStartDestination.this.map.dialogLoading.CloseDialog();

                                    // Replies other than connection-error and ok leave the row and
                                    // the favorites unchanged, with no message.
                                    if (getUserResponse.response.equals("connection-error")) {
                                        new Toast(MapStartDestination.this.map , R.string.toast_connection_error, true);
                                    } else if (getUserResponse.response.equals("ok")) {
                                        // The returned list replaces the global favorites, and the
                                        // row takes the id of that list's last entry, so a later
                                        // delete of this row sends that id.
                                        MapStartDestination.this.map.globalApplicationClass.userResponse.favorites = getUserResponse.favorites;
                                        item.type = "favorite";
                                        item.id = getUserResponse.favorites.get(getUserResponse.favorites.size() - 1).id;
                                        autoCompleteAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, MapStartDestination.this.map);
                        }
                    }
                    //if favorite item, delete
                    else {
                        // The API call for the delete runs only from the confirm runnable passed
                        // here.
                        DialogConfirm dialogConfirm = new DialogConfirm();
                        dialogConfirm.ShowDialog(MapStartDestination.this.map, MapStartDestination.this.map.getString(R.string.dialog_delete_favorite_title), MapStartDestination.this.map.getString(R.string.dialog_delete_favorite_message),
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        MapStartDestination.this.map.dialogLoading.ShowDialog(MapStartDestination.this.map);

                                        new BackgroundWorker(new Runnable() {
                                            public void run() {
                                                getUserResponse = MapStartDestination.this.map.globalApplicationClass.api.DeleteFavorite(MapStartDestination.this.map.globalApplicationClass.userResponse.user.id, item.id);
                                            }
                                        }, new Runnable() {
                                            public void run() {

                                                MapStartDestination.this.map.dialogLoading.CloseDialog();

                                                if (getUserResponse.response.equals("connection-error")) {
                                                    new Toast(MapStartDestination.this.map , R.string.toast_connection_error, true);
                                                } else if (getUserResponse.response.equals("ok")) {
                                                    MapStartDestination.this.map.globalApplicationClass.userResponse.favorites = getUserResponse.favorites;
                                                    autoCompleteAdapter.notifyDataSetChanged();

                                                    //if still in edittext: force onTextChange update to refresh lv
                                                    etDestinationStreet.setText(etDestinationStreet.getText().toString());
                                                }
                                            }
                                        }, MapStartDestination.this.map);
                                    }
                                }, null);
                    }
                }
            }
        });

        // Rebuilds the list after each edit of the street field.
        etDestinationStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {

                // Text set from code while focus is elsewhere, such as the clearing in selectLV,
                // starts no lookup.
                if (!etDestinationStreet.hasFocus()) {
                    return;
                }

                // One character or none shows favorites; for example "M" lists favorites while
                // "Ma" queries the server.
                if (s.toString().length() < 2) {
                    showFavorites();
                } else {

                    // The query is scoped by the current country group of the available-cars
                    // response, so without that group nothing is sent and the list stays as it is.
                    if (MapStartDestination.this.map.getAvailableCarsResponse == null || MapStartDestination.this.map.getAvailableCarsResponse.currentGroup == null) {
                        return;
                    }

                    if (layoutLastDestinations.getVisibility() == View.GONE) {
                        layoutLastDestinations.setVisibility(View.VISIBLE);
                    }
                    if (lvLastDestinations.getVisibility() == View.GONE) {
                        lvLastDestinations.setVisibility(View.VISIBLE);
                    }

                    // Each query takes the next number, and the reply is applied only if its
                    // number is still the latest: type "Ma" (1) then "Mai" (2), and a late reply
                    // for 1 is ignored.
                    final int request = ++autoCompleteRequest;
                    // A one-element array lets both anonymous runnables share the reply, because
                    // captured locals must be effectively final.
                    final AutoCompleteResponse[] result = new AutoCompleteResponse[1];
                    new BackgroundWorker(new Runnable() {
                        public void run() {
                            // Any exception in the call is turned into a "connection-error"
                            // response, so the result callback always finds a non-null response.
                            // Failures and answers to an older query leave the list as it was.
                            try {
                                result[0] = MapStartDestination.this.map.globalApplicationClass.api.AutoComplete(MapStartDestination.this.map.getAvailableCarsResponse.currentGroup.countries_groups_id, s.toString());
                            } catch (Exception e) {
                                result[0] = new AutoCompleteResponse();
                            }
                        }
                    }, new Runnable() {
                        public void run() {
                            if (request == autoCompleteRequest && result[0].response.equals("ok")) {
                                autoCompleteResponse = result[0];
                                autoCompleteAdapter.refill(autoCompleteResponse.items);
                                // Up to three rows the list wraps its content; from four rows it
                                // gets a fixed height of 200 converted through PxToDp, so it
                                // scrolls instead of growing.
                                if (autoCompleteResponse.items.size() <= 3) {
                                    lvLastDestinations.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                } else {
                                    lvLastDestinations.getLayoutParams().height = GlobalApplicationClass.PxToDp(MapStartDestination.this.map, 200);
                                }
                            }
                        }
                    }, MapStartDestination.this.map);
                }
            }
        });

        // Enter in the house-number field completes the last tapped street suggestion; with no
        // earlier pick, selectLV only resets the destination entry and returns.
        etDestinationHouseNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            selectLV(selected_autocomplete, null);
                            return true;
                    }
                }

                return false;
            }
        });

        // The position indexes autoCompleteResponse.items, which is the list the adapter was last
        // filled from by showFavorites or an autocomplete reply.
        lvLastDestinations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (MapStartDestination.this.map.getAvailableCarsResponse == null) {
                    return;
                }

                if (position < 0) {
                    return;
                }

                // The only values ever assigned to autoCompleteResponse are its field initializer,
                // which runs before this constructor body, and autocomplete replies that are never
                // null, so it is not null here.
                if (autoCompleteResponse.response.equals("ok")) {

                    if (autoCompleteResponse.items.size() == 0) {
                        return;
                    }

                    // Kept in a field so that the Enter key and the house-number dialog can finish
                    // the same pick later.
                    selected_autocomplete = autoCompleteResponse.items.get(position);

                    if (MapStartDestination.this.map.getAvailableCarsResponse.response.equals("ok")) {
                        // When the available-cars response has an empty house_no, the user must
                        // first fill the destination house number and then give a pickup house
                        // number in a dialog.
                        if (MapStartDestination.this.map.getAvailableCarsResponse.house_no.equals("")) {
                            if (etDestinationHouseNo.getText().toString().equals("")) {
                                new Toast(MapStartDestination.this.map , R.string.toast_no_house_no_entered, true);
                                etDestinationHouseNo.requestFocus();
                                return;
                            } else {

                                if (dialogStartHouseNumber == null) {
                                    dialogStartHouseNumber = new DialogInputBox();
                                }

                                dialogStartHouseNumber.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

                                // The prompt text has its [street] and [city] placeholders filled
                                // from the available-cars response.
                                dialogStartHouseNumber.ShowDialog(MapStartDestination.this.map, MapStartDestination.this.map.getString(R.string.dialog_input_house_no_title),
                                        MapStartDestination.this.map.getString(R.string.dialog_input_house_no_from_message).replace("[street]", MapStartDestination.this.map.getAvailableCarsResponse.street).replace("[city]", MapStartDestination.this.map.getAvailableCarsResponse.city),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty entry shows a toast and leaves the dialog
                                                // open. Otherwise the value is stored as
                                                // from_house_no and passed to selectLV, which sets
                                                // it again after its own reset.
                                                if (dialogStartHouseNumber.getText().equals("")) {
                                                    new Toast(MapStartDestination.this.map, R.string.toast_no_house_no_entered, true);
                                                } else {
                                                    MapStartDestination.this.map.globalApplicationClass.newServiceHolder.from_house_no = dialogStartHouseNumber.getText();
                                                    dialogStartHouseNumber.closeKeyboard();
                                                    dialogStartHouseNumber.CloseDialog();
                                                    selectLV(selected_autocomplete, MapStartDestination.this.map.globalApplicationClass.newServiceHolder.from_house_no);
                                                }
                                            }
                                        }, true);
                            }
                        } else {
                            // The pickup already has a house number, so the pick goes ahead
                            // directly.
                            selectLV(selected_autocomplete, null);
                        }
                    } else {
                        // When the available-cars response is not ok, the pickup house-number
                        // check is skipped.
                        selectLV(selected_autocomplete, null);
                    }
                }
            }
        });

        //there is no GPS signal, open the location settings
        layoutNoGPSWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapStartDestination.this.map.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        showFavorites();
    }

    /**
     * Field initializers run before the constructor body, so the listeners above start with this
     * non-null default; it holds whatever the list currently shows.
     */
    private AutoCompleteResponse autoCompleteResponse = new AutoCompleteResponse();
    /**
     * Counts the autocomplete queries sent; each reply compares its captured number with this
     * count to drop replies that are no longer the latest.
     */
    private int autoCompleteRequest = 0;
    private AutoCompleteItem selected_autocomplete;
    /**
     * Shared reply slot for the favorite add and delete calls.
     */
    private GetFavoritesResponse getUserResponse;

    /**
     * Finishes a pick. The destination part of newServiceHolder is reset even when nothing is
     * selected, and then the row type decides whether more input is needed.
     */
    private void selectLV(AutoCompleteItem selected_autocomplete, String from_house_no) {
        //reset destination entry
        map.globalApplicationClass.newServiceHolder.ClearWithOutPickup();

        if (selected_autocomplete == null) {
            return;
        }

        //set house_no
        if (from_house_no != null) {
            map.globalApplicationClass.newServiceHolder.from_house_no = from_house_no;
        }

        // Street suggestions carry no house number, so the street goes into the field and focus
        // moves to an empty house-number field; pressing Enter there comes back here with the same
        // row.
        if (selected_autocomplete.type.equals("street")) {
            etDestinationStreet.setText(selected_autocomplete.street);

            if (etDestinationHouseNo.getText().toString().equals("")) {
                etDestinationHouseNo.requestFocus();
            } else {
                GlobalApplicationClass.hideKeyboard(map);
                // newServiceHolder holds one destination at a time: the list is emptied and one
                // address is added, with coordinates 0.0, 0.0 because a street row supplies none.
                map.globalApplicationClass.newServiceHolder.destinations.clear();
                map.globalApplicationClass.newServiceHolder.destinations.add(new DestinationAddress().Create(selected_autocomplete.street, etDestinationHouseNo.getText().toString(), selected_autocomplete.city, 0.0, 0.0));
                map.mapEndLayout.Show(map.getAvailableCarsResponse.showPickupEntry);
                // The fields are cleared before Hide, so any favorites list that the text watcher
                // shows on clearing ends up hidden again.
                etDestinationHouseNo.setText("");
                etDestinationStreet.setText("");
                Hide();
            }
        } else {
            // Rows of any other type, such as favorites and POIs, are complete, so their own house
            // number and coordinates are used.
            GlobalApplicationClass.hideKeyboard(map);
            map.globalApplicationClass.newServiceHolder.destinations.clear();
            map.globalApplicationClass.newServiceHolder.destinations.add(new DestinationAddress().Create(selected_autocomplete.street, selected_autocomplete.house_no, selected_autocomplete.city, selected_autocomplete.lat, selected_autocomplete.lng));

            // A POI also stores its display name, after the poi_destination text, in details.
            if (selected_autocomplete.type.equals("poi")) {
                map.globalApplicationClass.newServiceHolder.details = map.getString(R.string.poi_destination) + selected_autocomplete.display_name;
            }

            map.mapEndLayout.Show(map.getAvailableCarsResponse.showPickupEntry);
            etDestinationHouseNo.setText("");
            etDestinationStreet.setText("");
            Hide();
        }
    }

    /**
     * Enters this step. The whole newServiceHolder is cleared, unlike the ClearWithOutPickup in
     * selectLV, and the step's layouts and the location circle are shown.
     */
    public void Show() {
        map.globalApplicationClass.newServiceHolder.Clear();
        layoutPickupLocation.setVisibility(View.VISIBLE);
        layoutLastDestinations.setVisibility(View.VISIBLE);
        lvLastDestinations.setVisibility(View.VISIBLE);

        layoutFixMarker.setVisibility(View.VISIBLE);

        map.setMyLocationCircle(true);

        // Map padding, address markers and routes are cleared, and the map is moved to the user's
        // location, 100 ms later on a Handler rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                map.ClearMapPadding();
                map.mapObjects.ClearAddressMarkers();
                map.mapObjects.ClearRoutes();
                map.SetMyLocation(true);
            }
        }, 100);

        showFavorites();
    }

    /**
     * Hides the same views that Show displays and closes the soft keyboard; any entered text is
     * left in the fields.
     */
    public void Hide() {
        layoutPickupLocation.setVisibility(View.GONE);
        layoutLastDestinations.setVisibility(View.GONE);
        lvLastDestinations.setVisibility(View.GONE);

        layoutFixMarker.setVisibility(View.GONE);

        GlobalApplicationClass.hideKeyboard(map);
    }

    public boolean isVisible() {
        return layoutPickupLocation.getVisibility() == View.VISIBLE;
    }

    /**
     * Any null link in the chain to the favorites list, or an empty list, leaves the adapter empty
     * and the list hidden.
     */
    public void showFavorites() {
        //show favorites
        if (map != null && map.globalApplicationClass != null && map.globalApplicationClass.userResponse != null && map.globalApplicationClass.userResponse.favorites != null) {
            if (map.globalApplicationClass.userResponse.favorites.size() == 0) {
                layoutLastDestinations.setVisibility(View.GONE);
                autoCompleteAdapter.refill(new ArrayList<AutoCompleteItem>());
                lvLastDestinations.setVisibility(View.GONE);
            } else {
                // Pointing autoCompleteResponse at the favorites keeps item clicks in step with
                // the rows shown.
                autoCompleteResponse.response = "ok";
                autoCompleteResponse.items = map.globalApplicationClass.getFavoritesAsAutocomplete();
                layoutLastDestinations.setVisibility(View.VISIBLE);
                lvLastDestinations.setVisibility(View.VISIBLE);
                autoCompleteAdapter.refill(autoCompleteResponse.items);

                // Same height rule as for autocomplete replies: up to three rows wrap their
                // content, and more rows get the fixed 200 height.
                if (autoCompleteResponse.items.size() <= 3) {
                    lvLastDestinations.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    lvLastDestinations.getLayoutParams().height = GlobalApplicationClass.PxToDp(map, 200);
                }
            }
        } else {
            layoutLastDestinations.setVisibility(View.GONE);
            autoCompleteAdapter.refill(new ArrayList<AutoCompleteItem>());
            lvLastDestinations.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the warning whose tap opens the system location settings.
     */
    public void ShowNoGPSWarning() {
        layoutNoGPSWarning.setVisibility(View.VISIBLE);
    }

    public void HideNoGPSWarning() {
        layoutNoGPSWarning.setVisibility(View.GONE);
    }

}
