/*
 * Lets the user pick a saved credit card for the payment screen; creating the object shows the
 * dialog straight away. The list is filled from the user's cards in the global application state.
 * Tapping a card writes its id and payment method "K" into the new-service holder, shows the
 * card's brand and masked number on the card radio button and checks it. Cancelling selects cash
 * instead.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.ActivityPaymentMethod;
import com.welnovo.cammeo.AppClasses.CreditCardAdapter;
import com.welnovo.cammeo.R;

public class DialogCardSelect {

    private AlertDialog dialog;
    private LayoutInflater inflater;
    private ListView lvCards;
    /**
     * The activity whose radio buttons and global state the dialog reads and writes; it is set
     * before anything uses it.
     */
    private ActivityPaymentMethod main;

    public DialogCardSelect(ActivityPaymentMethod context){

        if (!context.isFinishing()) {

            if (dialog != null) {
                if (dialog.isShowing())
                    return;
            }

            this.main = context;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            inflater = main.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_card_select, null);
            builder.setView(convertView);

            lvCards = (ListView)convertView.findViewById(R.id.lvCards);
            // The rows come from the same cards list that item clicks index into, so position i
            // maps straight to cards.get(i).
            lvCards.setAdapter(new CreditCardAdapter(main, R.layout.lv_item_credit_card, main.globalApplicationClass.userResponse.cards, null, false));
            lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if(i >= 0){
                        main.globalApplicationClass.newServiceHolder.cards_id = main.globalApplicationClass.userResponse.cards.get(i).id;
                        // For example, brand "Visa" and masked pan "****1234" show as "Visa
                        // ****1234".
                        main.rbCard.setText(main.globalApplicationClass.userResponse.cards.get(i).card_brand+" "+main.globalApplicationClass.userResponse.cards.get(i).card_masked_pan);
                        main.globalApplicationClass.newServiceHolder.payment_method = "K";
                        // The chosen id is also kept on the activity as dialogSelectedCardId,
                        // alongside the holder's cards_id.
                        main.dialogSelectedCardId = main.globalApplicationClass.userResponse.cards.get(i).id;
                        main.rbCard.setChecked(true);
                        CloseDialog();
                    }
                }
            });

            // Cancelling falls back to cash payment
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    main.rbCash.setChecked(true);
                    main.globalApplicationClass.newServiceHolder.payment_method = "G";
                    main.globalApplicationClass.newServiceHolder.cards_id = 0;
                    CloseDialog();
                }
            });

            // Unlike the confirm dialogs, this one can be dismissed with back or an outside touch,
            // which fires the cancel listener above.
            builder.setCancelable(true);
            dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_background));
            dialog.show();
        }
    }

    /**
     * Dismisses the dialog if it is showing and drops its references; it runs after a pick or a
     * cancel.
     */
    private void CloseDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
}
