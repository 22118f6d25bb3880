/*
 * Shows a date picker dialog and converts between the picker's state and dd.MM.yyyy strings.
 * ShowDialog creates the picker and exposes it, together with the OK text view, so the caller can
 * attach its own listener and close the dialog. setDate and getDate only work after ShowDialog,
 * because the picker is created there.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.R;

public class DialogDatePicker {
    private AlertDialog dialog;
    private LayoutInflater inflater;
    public DatePicker datePicker;
    /**
     * No click listener is set here; the caller has to wire it up and close the dialog itself.
     */
    public TextView btnOK;

    public void ShowDialog(Context context) {

        if (!((Activity)context).isFinishing()) {

            if (dialog != null) {
                if (dialog.isShowing())
                    return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            inflater = ((Activity) context).getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_layout_datepicker, null);
            builder.setView(convertView);

            btnOK = (TextView)convertView.findViewById(R.id.tvDialogButtonOK);
            datePicker = (DatePicker)convertView.findViewById(R.id.datePicker);

            // The cancel flags are left at the builder defaults, so unlike the other dialogs this
            // one can be dismissed with back or an outside touch.
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_background));
            dialog.show();
        }
    }

    // Expects a date in dd.MM.yyyy format
    public void setDate(String date){
        // Input that is not exactly ten characters is ignored, and so is a day of "00". For
        // example, "05.03.2021" splits into 05, 03 and 2021 and sets 5 March 2021, month index 2.
        if(date != null && !date.equals("") && date.length() == 10){
            String[] _date = date.split("\\.");

            if(!_date[0].equals("00")) {
                if(_date.length == 3){
                    // DatePicker months are zero-based
                    datePicker.init(Integer.parseInt(_date[2]), Integer.parseInt(_date[1]) - 1, Integer.parseInt(_date[0]), null);
                }
            }
        }
    }

    public String getDate(){
        String date = "";

        // Day and month are padded to two digits, so day 5, month index 2 and year 2021 give
        // "05.03.2021", the same form setDate accepts.
        date += datePicker.getDayOfMonth() < 10 ? "0"+String.valueOf(datePicker.getDayOfMonth()) : String.valueOf(datePicker.getDayOfMonth());
        date += ".";
        date += datePicker.getMonth() + 1 < 10 ? "0"+String.valueOf(datePicker.getMonth()+1) : String.valueOf(datePicker.getMonth()+1);
        date += ".";
        date += String.valueOf(datePicker.getYear());

        return date;
    }

    /**
     * Dismisses the dialog if it is showing and clears the reference; the picker stays in place,
     * so getDate still works afterwards.
     */
    public void CloseDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
}
