/*
 * Shows a modal message dialog with a title, a message and a single OK control. The built
 * AlertDialog is kept in a field, so a repeated ShowDialog while it is visible is ignored. Tapping
 * OK runs the optional callback and then dismisses and clears the dialog. The callback therefore
 * runs while the dialog is still on screen, and a later ShowDialog builds a new one.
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

public class DialogOK {
    private AlertDialog dialog;
    private LayoutInflater inflater;
    public void ShowDialog(final Context context,String title,String Message,final Runnable OKAction,final boolean outsideCancel){
        // Requires an Activity context, and nothing is shown if that Activity is finishing.
        Activity a = (Activity) context;
        if (!a.isFinishing())
        {
            //show dialog
           if (dialog != null && dialog.isShowing()) { return; }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            inflater = a.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_layout_ok,null);

            builder.setView(view);

            // Set the custom title
            TextView tvTitle = view.findViewById(R.id.tvDialogTitle);
            tvTitle.setText(title);

            TextView tvMsg = view.findViewById(R.id.tvDialogMessage);
            tvMsg.setText(Message);

            // The OK control is a TextView with a click listener rather than a Button.
            TextView btnOk = view.findViewById(R.id.tvDialogButtonOK);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OKAction != null) {
                        OKAction.run();
                    }
                    CloseDialog();
                }
            });
            // outsideCancel sets both back-key cancelling and dismissal on an outside touch, and
            // cancelling that way closes the dialog without running OKAction.
            builder.setCancelable(outsideCancel);
            dialog = builder.create();
            dialog.setCancelable(outsideCancel);
            dialog.setCanceledOnTouchOutside(outsideCancel);

            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.dialog_background));
            dialog.show();
        }
    }

    private void CloseDialog(){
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
