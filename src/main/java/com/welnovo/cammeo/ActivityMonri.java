/*
 * Collects card details in the Monri card widget, authorizes them through the Monri SDK and then
 * stores the resulting card token with the app's own api. The authenticity token, merchant key and
 * currency come from the launching intent, and without all three the screen closes at once. Saving
 * a card first asks the app backend to prepare a transaction for a client secret, then confirms
 * payment with the SDK using the card and customer data taken from intent extras. The SDK's result
 * comes back through onActivityResult to onSuccess or onError; an approved payment is vaulted, and
 * a successful vault returns RESULT_OK to the caller.
 */
package com.welnovo.cammeo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.MonriPaymentNewResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.monri.android.Monri;
import com.monri.android.ResultCallback;
import com.monri.android.model.Card;
import com.monri.android.model.ConfirmPaymentParams;
import com.monri.android.model.CustomerParams;
import com.monri.android.model.MonriApiOptions;
import com.monri.android.model.PaymentMethodParams;
import com.monri.android.model.PaymentResult;
import com.monri.android.model.SavedCardPaymentMethod;
import com.monri.android.model.TransactionParams;
import com.monri.android.view.CardMultilineWidget;

import io.reactivex.disposables.CompositeDisposable;

public class ActivityMonri extends AppCompatActivity implements ResultCallback<PaymentResult> {

    /**
     * Passed to MonriApiOptions.create as the development-mode flag when the SDK client is built.
     */
    private static final boolean isDevelopmentMode = false;

    /**
     * Makes the card request a PAN token, which onSuccess later passes to VaultCard through
     * getPanToken.
     */
    private static final boolean tokenize_pan = true;

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private GlobalApplicationClass globalApplicationClass;
    private Monri monri;
    private String authenticityToken, merchantKey, currency;

    /**
     * Written by the prepare-transaction background task and read by its follow-up runnable; its
     * client_secret is what confirmPayment needs.
     */
    private MonriPaymentNewResponse monriPaymentNewResponse;

    private Button btnSaveCard;
    private CardMultilineWidget monriCardWidget;
    /**
     * Written by the VaultCard background task and read once it completes to choose between the
     * success and failure messages.
     */
    private SimpleResponse cardSaveResponse;
    /**
     * Created on the first onSuccess and reused for later ones.
     */
    private DialogLoading dialogLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monri);

        globalApplicationClass = ((GlobalApplicationClass) getApplication());

        btnSaveCard = (Button)findViewById(R.id.btnSaveCard);
        monriCardWidget = (CardMultilineWidget)findViewById(R.id.monri_card_widget);

        authenticityToken = getIntent().getStringExtra("authenticity_token");
        merchantKey = getIntent().getStringExtra("merchant_key");
        currency = getIntent().getStringExtra("currency");

        // Each of the three extras must be non-null and non-empty; if any check fails, the
        // activity finishes before the SDK client or the click listeners are set up.
        if (authenticityToken == null || authenticityToken.equals("") || merchantKey == null || merchantKey.equals("") || currency == null || currency.equals("")) {
            finish();
        } else {
            monri = new Monri(getApplicationContext(), MonriApiOptions.create(authenticityToken, isDevelopmentMode));

            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });


            btnSaveCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Card card = monriCardWidget.getCard();

                    // A missing or invalid card does nothing here: no transaction is prepared and
                    // no message is shown.
                    if (card != null && card.validateCard()) {
                        // Declared final because the anonymous result runnable below captures it.
                        final PaymentMethodParams paymentMethodParams = card.setTokenizePan(tokenize_pan)
                                .toPaymentMethodParams();

                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {
                                // The backend call runs in the worker's first runnable; the second
                                // runnable reads the stored response.
                                monriPaymentNewResponse = globalApplicationClass.api.MonriPrepareTransaction(merchantKey, authenticityToken, currency);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Both the "ok" response code and data.success must hold;
                                // otherwise nothing further happens and no message is shown.
                                if (monriPaymentNewResponse.response.equals("ok")) {
                                    if (monriPaymentNewResponse.data.success) {
                                        // Customer fields are read from the launching intent's
                                        // extras at this point, so any extra that is absent is
                                        // passed on as null.
                                        CustomerParams customerParams = new CustomerParams()
                                                .setAddress(getIntent().getStringExtra("address"))
                                                .setFullName(getIntent().getStringExtra("full_name"))
                                                .setCity(getIntent().getStringExtra("city"))
                                                .setZip(getIntent().getStringExtra("zip_code"))
                                                .setPhone(getIntent().getStringExtra("phone_number"))
                                                .setCountry(getIntent().getStringExtra("country"))
                                                .setEmail(getIntent().getStringExtra("email"));

                                        // The payment result does not come back to this call; it
                                        // arrives later through onActivityResult.
                                        monri.confirmPayment(ActivityMonri.this,
                                                ConfirmPaymentParams.create(monriPaymentNewResponse.data.client_secret,
                                                        paymentMethodParams, TransactionParams.create()
                                                                .set("order_info", "Android SDK payment session")
                                                                .set(customerParams)));
                                    }
                                }
                            }
                        }, ActivityMonri.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the SDK with this activity as the callback, so the
        // outcome reaches onSuccess or onError below.
        monri.onPaymentResult(requestCode, data, this);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy so anything held in it ends with the activity.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onSuccess(final PaymentResult paymentResult) {
        if (dialogLoading == null) {
            dialogLoading = new DialogLoading();
        }

        // Only the status "approved" leads to vaulting; any other status shows the failure message
        // and keeps the screen open.
        if (paymentResult.getStatus().equals("approved")) {
            dialogLoading.ShowDialog(ActivityMonri.this);

            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {
                    // Vaults the card under the logged-in user's id with the order number, the
                    // amount as a string, the currency, card brand and masked number, the
                    // cardholder name from the intent and the PAN token; the payment method data
                    // is cast to SavedCardPaymentMethod.Data to read brand and mask.
                    cardSaveResponse = globalApplicationClass.api.VaultCard(
                        globalApplicationClass.userResponse.user.id,
                            paymentResult.getOrderNumber(),
                            String.valueOf(paymentResult.getAmount()),
                        paymentResult.getCurrency(),
                        ((SavedCardPaymentMethod.Data) paymentResult.getPaymentMethod().getData()).getBrand(),
                            ((SavedCardPaymentMethod.Data) paymentResult.getPaymentMethod().getData()).getMasked(),
                            getIntent().getStringExtra("full_name"),
                        paymentResult.getPanToken()
                    );
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The dialog closes before the response is checked, so it is dismissed on
                    // failure as well as on success.
                    dialogLoading.CloseDialog();

                    if (cardSaveResponse.response.equals("ok")) {
                        // An empty intent with RESULT_OK reports the stored card to the calling
                        // activity, and finish then returns to it.
                        setResult(Activity.RESULT_OK, new Intent());
                        Toast.makeText(ActivityMonri.this, getString(R.string.monri_payment_card_storage_ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // On a failed vault the screen stays open with the card widget still
                        // filled.
                        Toast.makeText(ActivityMonri.this, getString(R.string.monri_payment_card_storage_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }, ActivityMonri.this);
        } else {
            Toast.makeText(this, getString(R.string.monri_payment_card_storage_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(Throwable error) {
        // Any SDK error shows the same storage-failed message as a payment that was not approved.
        Toast.makeText(this, getString(R.string.monri_payment_card_storage_failed), Toast.LENGTH_LONG).show();
    }
}
