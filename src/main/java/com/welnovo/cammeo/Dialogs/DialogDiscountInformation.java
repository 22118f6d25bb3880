/*
 * Shows a modal dialog that tells the user a discount amount, built from a custom layout each time
 * ShowDialog runs. The current AlertDialog is kept in a field, so a second ShowDialog call while
 * it is visible does nothing. Pressing OK runs the optional callback first, then dismisses the
 * dialog and clears the field so the next call builds a fresh one.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.R;

public class DialogDiscountInformation {

    private AlertDialog dialog;
    private LayoutInflater inflater;
    private Button btnOk;
    public void ShowDialog(final Context context,final double Amount,final String Unit,final Runnable yesAction,final boolean outsideCancel){
        // The context must be an Activity, since the cast throws otherwise, and a finishing
        // Activity gets no dialog.
        Activity a = (Activity) context;
        if (!a.isFinishing())
        {
            //show dialog
            if (dialog != null && dialog.isShowing()) { return; }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            inflater = a.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_layout_discount_applied,null);

            builder.setView(view);

            TextView tvDialogPrice = view.findViewById(R.id.tvDialogPrice);
            // Example: Amount 12.5 with Unit "pts" shows "12.5 pts", and a whole amount such as 10
            // shows as "10.0".
            tvDialogPrice.setText(String.valueOf(Amount) + " " + Unit);

            btnOk = view.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (yesAction != null) {
                        yesAction.run();
                    }
                    CloseDialog();
                }
            });

            // outsideCancel governs both the back key and touches outside the window, and is
            // applied to the builder and again to the built dialog.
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
