/*
 * Lets the user create, edit or delete one saved address favorite, and offers street autocomplete
 * while typing. onCreate fills the three-entry type spinner and reads the action and
 * countries_groups_id extras. When an existing item is passed as JSON, it prefills the form;
 * whether favoriteItem is non-null later decides between update and add, and whether delete is
 * offered. Each server call is given to BackgroundWorker as two Runnables: the first calls the API
 * and stores the response in a field, and the second reads that field to update the views. On an
 * ok result, the returned favorites replace the list on the shared userResponse and the activity
 * finishes with RESULT_OK.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Responses.AutoCompleteResponse;
import com.welnovo.cammeo.API.Responses.GetFavoritesResponse;
import com.welnovo.cammeo.AppClasses.AutoCompleteAdapter;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.SimpleObject;
import com.welnovo.cammeo.AppClasses.SpinnerSimpleObjectAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityEditFavorite extends AppCompatActivity {
    private GlobalApplicationClass globalApplicationClass;
    /**
     * Spinner entries. The list position equals the entry id (0 HOME, 1 WORK, 2 OTHER), and both
     * the setSelection calls in onCreate and idToName rely on that.
     */
    private List<SimpleObject> favoriteTypes = new ArrayList<>();
    private Spinner spinnerFavoriteTypes;
    private EditText etStreet, etHouseNo, etCity;
    private TextView tvDeleteFavorites;
    /**
     * Non-null only when an item was parsed from the intent; it decides update versus add and
     * whether the delete link is shown.
     */
    private FavoriteItem favoriteItem;
    private AutoCompleteAdapter autoCompleteAdapter;
    /**
     * Last accepted autocomplete result. List clicks index into its items, so it must match what
     * the adapter currently shows.
     */
    private AutoCompleteResponse autoCompleteResponse = new AutoCompleteResponse();
    /**
     * Sequence number of the newest autocomplete request; a reply is applied only if its number
     * still equals this value.
     */
    private int autoCompleteRequest = 0;
    private ListView lvFavorites;
    private Button btnAction;
    /**
     * Read from the "action" extra: 0 means new, and any other value means an item may be present
     * under "favorite_item".
     */
    private int action = 0;
    private DialogLoading dialogLoading = new DialogLoading();
    /**
     * Shared by the delete, add and update calls. The background Runnable writes it and the
     * completion Runnable reads it.
     */
    private GetFavoritesResponse favoritesResponse;
    /**
     * Passed to every autocomplete call; it is 0 when the extra is absent.
     */
    private int countries_groups_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_favorite);
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        spinnerFavoriteTypes = (Spinner) findViewById(R.id.spinnerFavoriteTypes);
        etStreet = (EditText) findViewById(R.id.etStreet);
        etHouseNo = (EditText) findViewById(R.id.etHouseNumber);
        etCity = (EditText) findViewById(R.id.etCity);
        tvDeleteFavorites = (TextView) findViewById(R.id.tvDeleteFavorite);
        btnAction = (Button) findViewById(R.id.btnAddFavorite);
        lvFavorites = (ListView) findViewById(R.id.lvFavorites);
        // types
        favoriteTypes.add(new SimpleObject().Create(0, getString(R.string.favorite_type_home)));
        favoriteTypes.add(new SimpleObject().Create(1, getString(R.string.favorite_type_work)));
        favoriteTypes.add(new SimpleObject().Create(2, getString(R.string.favorite_type_other)));
        spinnerFavoriteTypes.setAdapter(new SpinnerSimpleObjectAdapter(this, favoriteTypes));
        action = getIntent().getIntExtra("action", 0); // 0 new - 1 edit
        countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
        // Starts empty. The list shows autocomplete suggestions and is refilled by
        // afterTextChanged and showFavorites.
        autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.lv_item_autocomplete, new ArrayList<>());
        lvFavorites.setAdapter(autoCompleteAdapter);
        if (action != 0) {
            try {
                // If the extra is missing or not valid JSON, the exception is swallowed below and
                // favoriteItem stays null, so the screen behaves as an add form with the delete
                // link hidden.
                favoriteItem = new FavoriteItem().ParseJSON(new JSONObject(getIntent().getStringExtra("favorite_item")));
                etCity.setText(favoriteItem.city);
                etHouseNo.setText(favoriteItem.house_no);
                etStreet.setText(favoriteItem.street);
                // The match ignores case, so "home" or "Home" both select position 0; any
                // unrecognised type falls through to OTHER at position 2.
                if (favoriteItem.favorite_type.toUpperCase().equals("HOME")) {
                    spinnerFavoriteTypes.setSelection(0);
                } else if (favoriteItem.favorite_type.toUpperCase().equals("WORK")) {
                    spinnerFavoriteTypes.setSelection(1);
                } else {
                    spinnerFavoriteTypes.setSelection(2);
                }
            } catch (Exception ex) {
            }
        }
        // Evaluated once, after the optional prefill has run or failed.
        tvDeleteFavorites.setVisibility(favoriteItem == null ? View.GONE : View.VISIBLE);
        tvDeleteFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogConfirm dialogConfirm = new DialogConfirm();
                dialogConfirm.ShowDialog(ActivityEditFavorite.this, getString(R.string.dialog_delete_favorite_title), getString(R.string.dialog_delete_favorite_message), new Runnable() {
                    @Override
                    public void run() {
                        // Shown before the worker starts; the completion Runnable closes it first,
                        // whatever the outcome.
                        dialogLoading.ShowDialog(ActivityEditFavorite.this);
                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {
                                favoritesResponse = globalApplicationClass.api.DeleteFavorite(globalApplicationClass.userResponse.user.id, favoriteItem.id);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.CloseDialog();
                                // Only "connection-error" and "ok" are handled. Any other response
                                // closes the dialog and leaves the screen open with no message.
                                if (favoritesResponse.response.equals("connection-error")) {
                                    Toast toast = new Toast(ActivityEditFavorite.this, R.string.toast_connection_error, true);
                                } else if (favoritesResponse.response.equals("ok")) {
                                    // ActivityFavorites rebuilds its list from this shared list
                                    // after it receives RESULT_OK.
                                    globalApplicationClass.userResponse.favorites = favoritesResponse.favorites;
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }, ActivityEditFavorite.this);
                    }
                }, null);
            }
        });
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_CANCELED makes ActivityFavorites skip rebuilding its list.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are checked in the order street, house number, city; the first empty one
                // gets a toast and focus, and the save stops there. Whitespace-only text passes,
                // because only "" is rejected.
                if (etStreet.getText().toString().equals("")) {
                    Toast toast = new Toast(ActivityEditFavorite.this, R.string.toast_street_not_entered, true);
                    etStreet.requestFocus();
                    return;
                }
                if (etHouseNo.getText().toString().equals("")) {
                    Toast toast = new Toast(ActivityEditFavorite.this, R.string.toast_no_house_no_entered, true);
                    etHouseNo.requestFocus();
                    return;
                }
                if (etCity.getText().toString().equals("")) {
                    Toast toast = new Toast(ActivityEditFavorite.this, R.string.toast_city_not_entered, true);
                    etCity.requestFocus();
                    return;
                }
                dialogLoading.ShowDialog(ActivityEditFavorite.this);
                // Disabled so a second tap cannot start a duplicate add or update while one is
                // running; the completion Runnable enables it again.
                btnAction.setEnabled(false);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Add versus update depends only on whether an item was parsed, not on the
                        // action extra.
                        if (favoriteItem == null) {
                            // The type name comes from the selected entry's id through idToName;
                            // for example, position 1 gives id 1, which gives "WORK".
                            favoritesResponse = globalApplicationClass.api.AddFavorite(
                                    globalApplicationClass.userResponse.user.id,
                                    idToName(favoriteTypes.get(spinnerFavoriteTypes.getSelectedItemPosition()).id),
                                    etStreet.getText().toString(),
                                    etHouseNo.getText().toString(),
                                    etCity.getText().toString());
                        } else {
                            favoritesResponse = globalApplicationClass.api.UpdateFavorite(
                                    globalApplicationClass.userResponse.user.id,
                                    favoriteItem.id,
                                    idToName(favoriteTypes.get(spinnerFavoriteTypes.getSelectedItemPosition()).id),
                                    etStreet.getText().toString(),
                                    etHouseNo.getText().toString(),
                                    etCity.getText().toString());
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Enabled again before the response is checked, so a failed or
                        // unrecognised response leaves the form usable for another try.
                        btnAction.setEnabled(true);
                        dialogLoading.CloseDialog();
                        if (favoritesResponse.response.equals("connection-error")) {
                            Toast toast = new Toast(ActivityEditFavorite.this, R.string.toast_connection_error, true);
                        } else if (favoritesResponse.response.equals("ok")) {
                            globalApplicationClass.userResponse.favorites = favoritesResponse.favorites;
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, ActivityEditFavorite.this);
            }
        });
        etStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // With fewer than two characters no request is sent, and the list is refilled from
                // the last accepted result instead.
                if (editable.toString().length() < 2) {
                    showFavorites();
                } else {
                    // Each request captures its own number. For example, typing "ab" then "abc"
                    // issues requests 1 and 2; if the reply to 1 arrives last, it is dropped
                    // because 1 != 2.
                    final int request = ++autoCompleteRequest;
                    // A one-element array lets the background Runnable hand its result to the
                    // completion Runnable through a final reference.
                    final AutoCompleteResponse[] result = new AutoCompleteResponse[1];
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the Editable when this Runnable runs, not when the watcher
                            // fired, so the query may already include later keystrokes.
                            result[0] = globalApplicationClass.api.AutoComplete(countries_groups_id, editable.toString());
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // A non-ok or superseded result leaves the list as it was.
                            if (request == autoCompleteRequest && result[0].response.equals("ok")) {
                                autoCompleteResponse = result[0];
                                autoCompleteAdapter.refill(autoCompleteResponse.items);
                            }
                        }
                    }, ActivityEditFavorite.this);
                }
            }
        });
        lvFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is used directly as an index into
                // autoCompleteResponse.items, so the adapter must hold exactly that list.
                if (i >= 0) {
                    if (autoCompleteResponse.response.equals("ok")) {
                        if (autoCompleteResponse.items.size() != 0) {
                            // A "poi" item fills all three fields, and moves focus to the house
                            // number only when that value is empty. Any other item fills street
                            // and city only, then always focuses the house number with its text
                            // selected so it can be overwritten.
                            if (autoCompleteResponse.items.get(i).type.equals("poi")) {
                                etStreet.setText(autoCompleteResponse.items.get(i).street);
                                etHouseNo.setText(autoCompleteResponse.items.get(i).house_no);
                                if (autoCompleteResponse.items.get(i).house_no.equals("")) {
                                    etHouseNo.requestFocus();
                                    etHouseNo.selectAll();
                                }
                                etCity.setText(autoCompleteResponse.items.get(i).city);
                            } else {
                                etStreet.setText(autoCompleteResponse.items.get(i).street);
                                etCity.setText(autoCompleteResponse.items.get(i).city);
                                etHouseNo.requestFocus();
                                etHouseNo.selectAll();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Refills from the last accepted autocomplete result, not from the user's saved favorites.
     */
    public void showFavorites() {
        autoCompleteAdapter.refill(autoCompleteResponse.items);
    }

    /**
     * Inverse of the spinner order; any id other than 0 or 1 maps to "OTHER".
     */
    private String idToName(int id) {
        if (id == 0) return "HOME";
        else if (id == 1) return "WORK";
        else return "OTHER";
    }

    @Override
    public void onBackPressed() {
        // Unlike the back icon, sets no transition animation.
        setResult(RESULT_CANCELED);
        finish();
    }
}
