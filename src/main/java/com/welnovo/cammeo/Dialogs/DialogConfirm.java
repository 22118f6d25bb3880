/*
 * Shows a non-cancelable yes/no dialog with a message. Each button runs its optional action and
 * then dismisses the dialog.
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

public class DialogConfirm {
    private AlertDialog dialog;
    private LayoutInflater inflater;
    private Button btnYes;
    private Button btnNo;

    /**
     * The context must be an Activity. A finishing activity gets no dialog, and a call while the
     * dialog is still showing returns without change.
     */
    public void ShowDialog(Context context, String title, String message, final Runnable yesAction, final Runnable noAction) {

        if (!((Activity)context).isFinishing()) {

            if (dialog != null) {
                if (dialog.isShowing())
                    return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            inflater = ((Activity) context).getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_layout_confirm, null);
            builder.setView(convertView);

            TextView tvDialogMessage = (TextView) convertView.findViewById(R.id.tvDialogMessage);
            tvDialogMessage.setText(message);

            btnYes = convertView.findViewById(R.id.btnYes);
            btnNo = convertView.findViewById(R.id.btnNo);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action runs first and the dialog closes afterwards; a null action only
                    // closes it.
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


            // Back presses and outside touches are ignored, so the two buttons are the only way to
            // close the dialog.
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_background));
            dialog.show();
        }
    }

    /**
     * Dismisses the dialog if it is showing and clears the reference, so the next ShowDialog
     * builds a fresh one.
     */
    private void CloseDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
}
