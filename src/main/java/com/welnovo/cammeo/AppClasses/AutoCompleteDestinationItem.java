/*
 * Builds one destination entry row (street field, house number field and an add/remove icon) for
 * ActivityAutocomplete and wires its events back to that activity. Focusing either field makes
 * this row the activity's selected_input_row and selects the field's text. Every change to the
 * street text is passed to activity.showSearch. The icon adds a destination on tap and, on long
 * press, removes this row from activity.destinationItems and asks the activity to redraw; getView
 * returns the inflated row.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.ActivityAutocomplete;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

public class AutoCompleteDestinationItem {

    public EditText etStreet;
    public EditText etHouseNo;
    public String city;

    public ImageView imgAddRemove;

    public AutoCompleteItem selected_autocomplete_item;
    private ActivityAutocomplete activity;
    private LayoutInflater inflater;
    private View view;

    public AutoCompleteDestinationItem(final ActivityAutocomplete activity) {

        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null root drops the layout params from the XML root, so RelativeLayout params with a
        // top margin are built by hand.
        view = inflater.inflate(R.layout.layout_destination_entry, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is GlobalApplicationClass.PxToDp(activity, 42); the other margins are
        // zero.
        params.setMargins(0, GlobalApplicationClass.PxToDp(activity, 42), 0, 0);
        view.setLayoutParams(params);

        etStreet = view.findViewById(R.id.etStreet);
        etHouseNo = view.findViewById(R.id.etHouseNumber);
        imgAddRemove = view.findViewById(R.id.imgAddRemove);

        // The keyboard shows Next on the street field and Done on the house number field.
        etStreet.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etHouseNo.setImeOptions(EditorInfo.IME_ACTION_DONE);

        etStreet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Selecting all on focus means new typing replaces the old value instead of
                // appending to it.
                if (b) {
                    activity.selected_input_row = AutoCompleteDestinationItem.this;
                    etStreet.selectAll();
                }
            }
        });

        etHouseNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    activity.selected_input_row = AutoCompleteDestinationItem.this;
                    etHouseNo.selectAll();
                }
            }
        });

        etStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including text set from code, so filling etStreet
                // programmatically also triggers showSearch.
                activity.showSearch(editable);
            }
        });

        etStreet.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Next both move focus to the house number field. Returning false lets the
                // system also run its default action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    etHouseNo.requestFocus();
                    etHouseNo.selectAll();
                }
                return false;
            }
        });

        if (activity.destinationItems.indexOf(this) != 0) {
            imgAddRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap asks the activity to add another destination row.
                    activity.addDestinationView();
                }
            });

            imgAddRemove.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Never removes the entry at index 0. Returning true consumes the long press
                    // so no ordinary click follows it.
                    if (activity.destinationItems.indexOf(AutoCompleteDestinationItem.this) != 0) {
                        activity.destinationItems.remove(AutoCompleteDestinationItem.this);
                        activity.drawDestinationsViews();
                    }
                    return true;
                }
            });
        } else {
            imgAddRemove.setVisibility(View.INVISIBLE);
            imgAddRemove.setEnabled(false);
        }
    }

    public View getView() {
        return view;
    }
}
