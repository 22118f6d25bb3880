/*
 * Shows a loading dialog that the user cannot dismiss and only code can remove. Both ShowDialog
 * overloads go through _showDialog, which does nothing if this instance already shows a dialog. It
 * also leaves the layout's own title or message text in place when that argument is null.
 * CloseDialog dismisses and forgets the dialog, so a later show builds a new one.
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

public class DialogLoading {

    private AlertDialog dialog;
    private LayoutInflater inflater;

    public void ShowDialog(final Context context){
        _showDialog(context,null,null);
    }

    public void ShowDialog(final Context context, String title, String Message){
        _showDialog(context,title,Message);
    }

    private void _showDialog(final Context context, String title, String Message ){

        //show dialog
        if (dialog != null && dialog.isShowing()) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The context must be an Activity, since the cast throws otherwise.
        inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_layout_loading,null);

        builder.setView(view);

        // Set the custom title
        if (title!=null)
        {
            TextView tvTitle =  view.findViewById(R.id.tvDialogTitle);
            tvTitle.setText(title);
        }

        if (Message!=null)
        {
            TextView tvMsg = view.findViewById(R.id.tvDialogMessage);
            tvMsg.setText(Message);
        }

        // Back key and outside touches are both disabled, so CloseDialog is the only way the
        // dialog goes away.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.dialog_background));
        dialog.show();

    }

    public void CloseDialog(){
        // Exceptions from dismissing are caught and ignored, and if dismiss throws, the fields
        // keep their values.
        try{
            if (dialog != null)
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
                dialog = null;
                inflater = null;
            }
        }catch (Exception ex){

        }
    }
}
