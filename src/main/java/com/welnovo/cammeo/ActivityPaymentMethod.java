/*
 * Lets the user choose how a service is paid: cash, card, prepaid application balance or corporate
 * account. The "type" extra picks the mode. For a new service, the choice is written into the
 * shared globalApplicationClass.newServiceHolder and the activity returns RESULT_OK. For an active
 * service, the "service" JSON extra is parsed into the service field, the choice is stored on it
 * and it is sent with api.UpdatePayment on a BackgroundWorker. The card button's label and click
 * handling depend on how many saved cards userResponse holds, and the public dialogSelectedCardId
 * is read at confirm time when there are several.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.Service;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogCardSelect;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import org.json.JSONObject;

public class ActivityPaymentMethod extends AppCompatActivity {

    /**
     * Values expected in the "type" extra, which defaults to 0 when the extra is missing.
     */
    public static final int TYPE_NEW_SERVICE = 1;
    public static final int TYPE_ACTIVE_SERVICE = 2;

    /**
     * Global Application class
     */
    public GlobalApplicationClass globalApplicationClass;

    public RadioButton rbCash,rbCard;
    private RadioButton rbApplication, rbCorporateAccount;
    private Button btnConfirm;
    /**
     * Holds the "type" extra; the card click and confirm listeners use it to choose between
     * writing to newServiceHolder and writing to service.
     */
    private int selected_type = 0;
    /**
     * For an active service, parsed from the extra. For a new service, built from newServiceHolder
     * so loadSettings can preselect the current method.
     */
    private Service service;
    private DialogLoading dialogLoading;
    /**
     * Written on the worker thread and read in the completion runnable that follows it.
     */
    private SimpleResponse updatePaymentResponse;
    /**
     * Card id chosen when the user has several cards; 0 means none chosen yet, and confirm then
     * writes no card method.
     */
    public int dialogSelectedCardId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        /** Get global variables */
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        rbCash = (RadioButton) findViewById(R.id.rbPaymentCash);
        rbCard = (RadioButton) findViewById(R.id.rbPaymentBankCard);
        rbApplication = (RadioButton) findViewById(R.id.rbPaymentApp);
        rbCorporateAccount = (RadioButton) findViewById(R.id.rbPaymentVirman);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        selected_type = getIntent().getIntExtra("type", 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports RESULT_CANCELED so a caller waiting for RESULT_OK does not treat the
                // choice as confirmed.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        rbCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no saved cards, the selection is pushed back to cash and
                // ActivityCreditCards is opened for a result, passing on the "processor" extra.
                // onActivityResult then relabels the card button.
                if (globalApplicationClass.userResponse.cards.size() == 0){
                    rbCash.setChecked(true);
                    // Show add new card dialog!
                    startActivityForResult(new Intent(ActivityPaymentMethod.this, ActivityCreditCards.class).putExtra("processor", getIntent().getStringExtra("processor")), getResources().getInteger(R.integer.INTENT_REQUEST_CREDIT_CARD_EDIT));
                } else if (globalApplicationClass.userResponse.cards.size() > 1){
                    // Let user select card
                    new DialogCardSelect(ActivityPaymentMethod.this);
                } else if (selected_type == TYPE_ACTIVE_SERVICE){
                    // Only paying with this card!
                    service.cards_id = globalApplicationClass.userResponse.cards.get(0).id;
                } else {
                    // With exactly one card, its id is recorded right away: on service for an
                    // active service, otherwise on the shared holder. Confirm writes it again in
                    // either case.
                    globalApplicationClass.newServiceHolder.cards_id = globalApplicationClass.userResponse.cards.get(0).id;
                }
            }
        });

        rbCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Card deselected
                if (!b) {
                    // Unchecking restores the prompt label only when several cards exist; with
                    // zero or one card, the label set below stays.
                    if (globalApplicationClass.userResponse.cards.size() > 1) {
                        rbCard.setText(getString(R.string.select_card));
                    }
                }
            }
        });

        rbCorporateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user without an active corporate account cannot keep this option: the
                // selection falls back to cash and a confirm dialog offers to open
                // ActivityCorporateRequest.
                if (!globalApplicationClass.userResponse.user.corporate_account_active){
                    rbCash.setChecked(true);
                    new DialogConfirm().ShowDialog(
                            ActivityPaymentMethod.this,
                            getString(R.string.dialog_corporate_account_title),
                            getString(R.string.dialog_corporate_account_message),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Open corporate request dialog!
                                    startActivity(new Intent(ActivityPaymentMethod.this, ActivityCorporateRequest.class));
                                }
                            }, null);
                }
            }
        });

        // The card label reflects the saved cards: a no-cards text, the single card's brand and
        // masked number, or a prompt to select one. onActivityResult repeats this after the card
        // screen returns.
        if (globalApplicationClass.userResponse.cards.size() == 0){
            rbCard.setText(getString(R.string.payment_no_cards_added));
        } else if (globalApplicationClass.userResponse.cards.size() == 1){
            rbCard.setText(globalApplicationClass.userResponse.cards.get(0).card_brand + " " + globalApplicationClass.userResponse.cards.get(0).card_masked_pan );
        } else {
            rbCard.setText(getString(R.string.select_card));
        }

        /**
         * Properly adjust Payment based on type
         */
        try {
            // A missing or malformed "service" extra throws into the empty catch below, which
            // skips the preselection in loadSettings.
            if (selected_type == TYPE_ACTIVE_SERVICE) {
                service = new Service().ParseJSON(new JSONObject(getIntent().getStringExtra("service")));

                // Code "G" checks cash, "K" or "E" check card and copy the card id into the
                // new-service holder, and "S" checks the application balance. "C" is checked later
                // by loadSettings. setChecked fires the checked-change listener but not the click
                // listeners, so no dialog or card screen opens here.
                if (service.payment_method.equals("G")){
                    rbCash.setChecked(true);
                } else if (service.payment_method.equals("K") || service.payment_method.equals("E")){
                    rbCard.setChecked(true);
                    globalApplicationClass.newServiceHolder.cards_id = service.cards_id;
                } else if (service.payment_method.equals("S")){
                    rbApplication.setChecked(true);
                } else if (service.payment_method.equals("C")) {
                    service.payment_method = "C";
                }

                // Disable options if corporate change is not allowed!
                if (!service.corporate_change) {
                    // When corporate_change is false, the user cannot switch between corporate and
                    // personal methods. A corporate service hides the three personal options; any
                    // other method hides the corporate one.
                    if (service.payment_method.equals("C")){
                        rbCash.setEnabled(false);
                        rbCard.setEnabled(false);
                        rbApplication.setEnabled(false);
                        rbCash.setVisibility(View.GONE);
                        rbCard.setVisibility(View.GONE);
                        rbApplication.setVisibility(View.GONE);
                    } else {
                        rbCorporateAccount.setEnabled(false);
                        rbCorporateAccount.setVisibility(View.GONE);
                    }
                }

            } else if (selected_type == TYPE_NEW_SERVICE){
                // Init service switcher
                this.service = new Service();
                // The holder's current ids and method are copied only so loadSettings can
                // preselect from them; confirm still writes straight to the holder.
                this.service.cards_id = globalApplicationClass.newServiceHolder.cards_id;
                this.service.partners_id = globalApplicationClass.newServiceHolder.partners_id;
                this.service.payment_method = globalApplicationClass.newServiceHolder.payment_method;

                // Recall user interaction!
                onUserInteraction();
            }

            // Reached only if the branch above completed without throwing, so it reads the service
            // just built or parsed.
            loadSettings();

        } catch (Exception e){
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selected_type == TYPE_NEW_SERVICE && !(rbCard.isChecked() && globalApplicationClass.userResponse.cards.size() > 1 && dialogSelectedCardId == 0)) {
                    // For a new service, the card and partner ids are cleared first so only the
                    // confirmed method's ids remain, unless a card is still to be picked from
                    // several; the cash and app branches rely on this.
                    globalApplicationClass.newServiceHolder.cards_id = 0;
                    globalApplicationClass.newServiceHolder.partners_id = 0;
                }

                // The checked button decides the method. Each branch writes to the holder for a
                // new service, or to service for an active one, and zeroes the ids that method
                // does not use.
                if (rbCash.isChecked()){

                    if (selected_type == TYPE_NEW_SERVICE) {
                        globalApplicationClass.newServiceHolder.payment_method = "G";
                    } else {
                        service.payment_method = "G";
                        service.cards_id = 0;
                        service.partners_id = 0;
                    }

                } else if (rbCard.isChecked()){


                    // With no cards, this falls back to cash.
                    if (globalApplicationClass.userResponse.cards.size() == 0){
                        // With no cards, a card choice turns into cash. For example, a user who
                        // removed their only card and confirms with card checked ends up on "G".
                        rbCash.setChecked(true);
                        if (selected_type == TYPE_NEW_SERVICE) globalApplicationClass.newServiceHolder.payment_method = "G"; else service.payment_method = "G";
                    } else if (globalApplicationClass.userResponse.cards.size() == 1){

                        if (selected_type == TYPE_NEW_SERVICE) {
                            globalApplicationClass.newServiceHolder.payment_method = "K";
                            globalApplicationClass.newServiceHolder.partners_id = 0;
                            globalApplicationClass.newServiceHolder.cards_id = globalApplicationClass.userResponse.cards.get(0).id;
                        } else if (selected_type == TYPE_ACTIVE_SERVICE){
                            service.payment_method = "K";
                            service.cards_id = globalApplicationClass.userResponse.cards.get(0).id;
                            service.partners_id = 0;
                        }

                    } else {
                        // With several cards and none picked (id 0), nothing is written here. The
                        // new-service holder keeps its earlier ids, because the reset above was
                        // skipped, and an active service keeps its parsed method.
                        if (dialogSelectedCardId != 0){

                            if (selected_type == TYPE_NEW_SERVICE) {
                                globalApplicationClass.newServiceHolder.payment_method = "K";
                                globalApplicationClass.newServiceHolder.partners_id = 0;
                                globalApplicationClass.newServiceHolder.cards_id = dialogSelectedCardId;
                            } else {
                                service.payment_method = "K";
                                service.partners_id = 0;
                                service.cards_id = dialogSelectedCardId;
                            }

                        }
                    }

                } else if (rbApplication.isChecked()){

                    // An application balance of exactly 0 blocks the choice with a toast and
                    // returns before anything is saved or the activity closes.
                    if (globalApplicationClass.userResponse.user.prepaid_account_saldo == 0){
                        new Toast(ActivityPaymentMethod.this, R.string.toast_no_saldo_on_account, true);
                        return;
                    }

                    if (selected_type == TYPE_NEW_SERVICE) {
                        globalApplicationClass.newServiceHolder.payment_method = "S";
                    } else if (selected_type == TYPE_ACTIVE_SERVICE){
                        service.payment_method = "S";
                        service.cards_id = 0;
                        service.partners_id = 0;
                    }

                } else if (rbCorporateAccount.isChecked()){

                    // The user's corporate_account_id is stored as partners_id, so an account id
                    // of 42 becomes partners_id 42; for an active service, cards_id is cleared as
                    // well.
                    if (selected_type == TYPE_NEW_SERVICE) {
                        globalApplicationClass.newServiceHolder.payment_method = "C";
                        globalApplicationClass.newServiceHolder.partners_id = globalApplicationClass.userResponse.user.corporate_account_id;
                    } else if (selected_type == TYPE_ACTIVE_SERVICE){
                        service.cards_id = 0;
                        service.payment_method = "C";
                        service.partners_id = globalApplicationClass.userResponse.user.corporate_account_id;
                    }

                }

                // A new service only needs the holder updated, so it returns RESULT_OK at once; an
                // active service is saved on the server first.
                if (selected_type == TYPE_NEW_SERVICE){
                    setResult(RESULT_OK);
                    finish();
                } else if (selected_type == TYPE_ACTIVE_SERVICE){

                    // The button stays disabled and the loading dialog open until the completion
                    // runnable runs, which stops a second tap from sending another update.
                    btnConfirm.setEnabled(false);

                    // The loading dialog is created once and reused across later confirms.
                    if (dialogLoading == null){
                        dialogLoading = new DialogLoading();
                    }
                    dialogLoading.ShowDialog(ActivityPaymentMethod.this);

                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread; its result reaches the second runnable
                            // through the updatePaymentResponse field.
                            updatePaymentResponse = globalApplicationClass.api.UpdatePayment(globalApplicationClass.userResponse.user.id, service);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            btnConfirm.setEnabled(true);
                            dialogLoading.CloseDialog();

                            // A connection error keeps the screen open for another try, while
                            // "invalid-services_id" or "ok" closes it after a toast. Any other
                            // response shows nothing and leaves the screen open.
                            if (updatePaymentResponse.response.equals("connection-error")){
                                new Toast(ActivityPaymentMethod.this, R.string.toast_connection_error, true);
                            } else if (updatePaymentResponse.response.equals("invalid-services_id")){
                                new Toast(ActivityPaymentMethod.this, R.string.toast_service_not_active, true);
                                finish();
                            } else if (updatePaymentResponse.response.equals("ok")){
                                new Toast(ActivityPaymentMethod.this, R.string.toast_service_payment_method_changed, false);
                                finish();
                            }



                        }
                    },ActivityPaymentMethod.this);



                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the credit card screen's request code is handled, and resultCode is ignored: the
        // label is rebuilt from the current card count whatever happened there.
        if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CREDIT_CARD_EDIT)) {
            if (globalApplicationClass.userResponse.cards.size() == 0){
                rbCard.setText(getString(R.string.payment_no_cards_added));
            } else if (globalApplicationClass.userResponse.cards.size() == 1){
                rbCard.setText(globalApplicationClass.userResponse.cards.get(0).card_brand + " " + globalApplicationClass.userResponse.cards.get(0).card_masked_pan );
            } else {
                rbCard.setText(getString(R.string.select_card));
            }
        }
    }

    // ## ╒════════════════════════════════════════════════════════════════════════════════════════╕
    // ## │                                     HELPER METHODS                                     │
    // ## └────────────────────────────────────────────────────────────────────────────────────────┘

    private void loadSettings() {
        // Preselects from service.payment_method. "S", "E" and any other code check nothing here;
        // for an active service, onCreate handles "E" and "S" itself.
        if (service.payment_method.equals("G")){
            rbCash.setChecked(true);
        } else if (service.payment_method.equals("K")) {
            rbCard.setChecked(true);
        } else if (service.payment_method.equals("C")) {
            rbCorporateAccount.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Same cancel result as the back image, but without the custom transition.
        setResult(RESULT_CANCELED);
        finish();
    }
}
