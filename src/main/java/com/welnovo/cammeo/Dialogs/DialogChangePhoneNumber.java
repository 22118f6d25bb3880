/*
 * Shows a non-cancelable dialog for editing a phone number, as a country dial-code spinner plus a
 * number field. ShowDialog fills in the current number, loads the country codes from the API and
 * preselects the position the API reports. The yes and no buttons each run their optional action
 * and then close the dialog. getPhoneNumber joins the selected prefix and the typed number through
 * the API's formatter, so it must be called after ShowDialog, for example from yesAction.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

public class DialogChangePhoneNumber {
    private AlertDialog dialog;
    private LayoutInflater inflater;
    /**
     * Public so callers can read or adjust the input directly.
     */
    public Spinner spinnerPhonePrefix;
    public EditText etPhoneNumber;
    private ArrayAdapter<String> adapter;
    private Button btnYes;
    private Button btnNo;
    /**
     * Set on each ShowDialog and kept after closing, because getPhoneNumber needs its api.
     */
    public GlobalApplicationClass globalApplicationClass;

    public void ShowDialog(Context context, GlobalApplicationClass globalApplicationClass, String phoneNumber, final Runnable yesAction, final Runnable noAction) {

        if (!((Activity)context).isFinishing()) {

            if (dialog != null) {
                if (dialog.isShowing())
                    return;
            }

            this.globalApplicationClass = globalApplicationClass;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            inflater = ((Activity) context).getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_layout_change_phone_number, null);
            builder.setView(convertView);

            spinnerPhonePrefix = (Spinner)convertView.findViewById(R.id.spinnerPhonePrefix);

            etPhoneNumber = (EditText)convertView.findViewById(R.id.etPhoneNumber);
            etPhoneNumber.setText(phoneNumber);

            // The spinner entries and the preselected index both come from the API, so that index
            // has to point into this same list.
            adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountryCodes(context));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPhonePrefix.setAdapter(adapter);
            spinnerPhonePrefix.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

            btnYes = convertView.findViewById(R.id.btnYes);
            btnNo = convertView.findViewById(R.id.btnNo);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action runs before the dialog closes, so it can still read the inputs; a
                    // null action only closes the dialog.
                    if (yesAction != null) yesAction.run();
                    CloseDialog();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (noAction != null) noAction.run();
                    CloseDialog();
                }
            });


            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_background));
            dialog.show();
        }
    }

    /**
     * Needs ShowDialog to have run, because the adapter, spinner and text field are created there.
     * CloseDialog leaves them in place, so the value can still be read after closing.
     */
    public String getPhoneNumber(){
        return this.globalApplicationClass.api.formatPhoneNumber(this.adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString());
    }

    /**
     * Clears only the dialog and inflater references; the views and adapter stay for
     * getPhoneNumber.
     */
    public void CloseDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
}
