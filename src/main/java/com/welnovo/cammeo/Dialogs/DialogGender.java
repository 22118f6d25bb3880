/*
 * Shows a two-option gender picker and marks the current choice by text colour. ShowDialog stores
 * the context and the two option views, then calls setSelection, which can be called again later
 * to move the mark while the dialog is open. The option views are public fields so outside code
 * can reach them, and this class attaches no click handling to them. CloseDialog dismisses and
 * drops the dialog so the next ShowDialog rebuilds it.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.R;

public class DialogGender {

    private AlertDialog dialog;
    private LayoutInflater inflater;
    public TextView tvMale,tvFemale;
    private Context context;
    public void ShowDialog(final Context con, String Gender) {
        Activity a = (Activity) con;
        if (!a.isFinishing())
        {
            //show dialog
            if (dialog != null && dialog.isShowing()) { return; }

            context =con;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            inflater = a.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_layout_genders,null);


            builder.setView(view);

            tvMale=view.findViewById(R.id.tvGenderMale);
            tvFemale=view.findViewById(R.id.tvGenderFeMale);
            dialog = builder.create();

            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.dialog_background));
            dialog.show();
            // Runs after show, once the views and context are set, because setSelection does
            // nothing while either view is null.
            setSelection(Gender);
        }
    }
    public void setSelection(String Gender)
    {
        if (tvMale!=null && tvFemale!=null)
        {
            // The match ignores case: "m" makes the male option black and the female one gray,
            // while any value other than "M" or "F" leaves both gray.
            tvMale.setTextColor(Gender.toUpperCase().equals("M")? context.getResources().getColor(R.color.black):context.getResources().getColor(R.color.gray));
            tvFemale.setTextColor(Gender.toUpperCase().equals("F")? context.getResources().getColor(R.color.black):context.getResources().getColor(R.color.gray));
        }
    }
    public void CloseDialog(){
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = null;
            inflater = null;
        }
    }
}
