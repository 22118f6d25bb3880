/*
 * Shows a non-cancelable approval dialog with a price and a destination list, and polls the API
 * once a second for one service's approval status while it is open. ShowDialog builds the view and
 * wires both buttons to the caller's actions, then starts a background thread that calls
 * GetUpdateApprovalStatus. On the UI thread, that thread updates the price and list and runs the
 * accept action once the driver has accepted. Polling stops when the dialog is no longer showing,
 * when CloseDialog clears it, or when the server answers "invalid-update-approval", which also
 * closes the dialog.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.AppClasses.UpdateApprovalAdapter;
import com.welnovo.cammeo.R;

public class DialogApproval {
    private Context context;
    private AlertDialog dialog;
    private LayoutInflater inflater;
    private Button btnAccept;
    private Button btnCancel;
    private ListView lvDialogDestinations;
    private TextView tvPrice;
    /**
     * Appended to the price text on every successful poll; it is public, so callers can change it
     * while the dialog is open.
     */
    public String currency;
    private API api;
    private GetUpdateApprovalResponse updateApprovalResponse;
    /**
     * Keeps the polling loop going; it is set to false once the server reports the approval as
     * invalid.
     */
    private boolean approvalActive = true;
    /**
     * Non-null while a poller runs, so ShowDialog starts at most one thread at a time; the thread
     * clears it when it exits.
     */
    private Thread checkApprovalThread;
    private String user_id;

    public DialogApproval(Context context, API api, String currency, String user_id){
        this.context = context;
        this.api = api;
        this.currency = currency;
        this.user_id = user_id;
    }

    public void ShowDialog(String title, final int services_id, final Runnable okAction, final Runnable noAction, boolean declineOnly) {

        // The context must be an Activity. A finishing activity gets no dialog, and a dialog
        // already showing is left as it is.
        if (!((Activity)context).isFinishing()) {

            if (dialog != null) {
                if (dialog.isShowing())
                    return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            inflater = ((Activity) context).getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_layout_approval, null);
            builder.setView(convertView);

            TextView tvDialogTitle = (TextView) convertView.findViewById(R.id.tvDialogTitle);
            tvDialogTitle.setText(title);

            tvPrice = (TextView) convertView.findViewById(R.id.tvDialogPrice);

            lvDialogDestinations = (ListView) convertView.findViewById(R.id.lvDialogDestinations);

            btnAccept = convertView.findViewById(R.id.btnYes);
            btnCancel = convertView.findViewById(R.id.btnNo);

            // The buttons only run the caller's actions and never dismiss the dialog themselves;
            // callers close it through CloseDialog.
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    okAction.run();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noAction.run();
                }
            });

            // In decline-only mode the accept button is removed and the cancel button relabelled,
            // leaving it as the only button.
            if (declineOnly){
                btnAccept.setVisibility(View.GONE);
                btnCancel.setText(context.getString(R.string.btn_cancel));
            }

            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // The custom background is applied only on API 26 and later; older versions keep the
            // default dialog frame.
            if (Build.VERSION.SDK_INT >= 26) {
                dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_background));
            }

            dialog.show();

            // Poll the approval status once a second while the dialog is visible
            if (checkApprovalThread == null){
                checkApprovalThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        approvalActive = true;

                        // The condition reads dialog, which CloseDialog sets to null, so closing
                        // the dialog from anywhere ends polling on the next pass.
                        while (dialog != null && dialog.isShowing() && approvalActive){
                            try {
                                updateApprovalResponse = api.GetUpdateApprovalStatus(user_id, services_id);

                                if (updateApprovalResponse.response.equals("invalid-update-approval")){
                                    approvalActive = false;
                                    CloseDialog();
                                } else if (updateApprovalResponse.response.equals("ok")){
                                    approvalActive = true;

                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (updateApprovalResponse.updateApproval.driver_accepted){
                                                okAction.run();
                                            }

                                            // Equal bounds show one amount, so min 12 and max 12
                                            // give "12 " followed by the currency. Otherwise min
                                            // 10 and max 15 give "10 - 15" followed directly by
                                            // the currency.
                                            tvPrice.setText(updateApprovalResponse.updateApproval.price_min == updateApprovalResponse.updateApproval.price_max ? String.valueOf(updateApprovalResponse.updateApproval.price_min) + " "+currency : String.valueOf(updateApprovalResponse.updateApproval.price_min) + " - " + String.valueOf(updateApprovalResponse.updateApproval.price_max) + currency);
                                            // Each successful poll sets a new adapter, rebuilding
                                            // the destination list from the latest response.
                                            lvDialogDestinations.setAdapter(new UpdateApprovalAdapter(context, R.layout.item_lv_update_destination, updateApprovalResponse.updateApproval.destinations));
                                        }
                                    });
                                }

                                Thread.sleep(1000);
                            } catch (Exception err3){

                            }
                        }

                        checkApprovalThread = null;
                    }
                });
                checkApprovalThread.start();
            }
        }
    }

    /**
     * The null check lets callers use this before ShowDialog has created the button.
     */
    public void setButtonAcceptEnabled(boolean enabled) {
        if (btnAccept != null) {
            btnAccept.setEnabled(enabled);
        }
    }

    public void setButtonDeclineEnabled(boolean enabled) {
        if (btnCancel != null) btnCancel.setEnabled(enabled);
    }

    /**
     * Dismisses the dialog if it is showing and drops the reference, which also ends the poller's
     * loop on its next check.
     */
    public void CloseDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
}
