/*
 * Checks a billing address form, then passes it to one of two card-entry flows, chosen by the
 * "processor" extra, together with the cached user's email, phone and id. Both flows first fetch
 * processor credentials for the user through BackgroundWorker into processorCredentialsResponse.
 * For "torbeRo" the credentials initialize PaymentsSdk, whose vault intent is then launched. For
 * "monri" ActivityMonri is started with the credentials and address as extras. When either
 * launched screen returns, onActivityResult reports RESULT_OK to the caller and closes this
 * screen.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.torbero.sdk.Customer;
import com.torbero.sdk.PaymentsSdk;
import com.welnovo.cammeo.API.Responses.GetCardProcessorCredentials;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

/**
 * Collects the billing address and hands it to the card processor named in the "processor" extra,
 * either the TorbeRo vault or the Monri screen.
 */
public class ActivityCreditCardEdit extends AppCompatActivity {

    // global application class reference
    private GlobalApplicationClass globalApplicationClass;

    // credit card processor
    private String cardProcessor = "unknown";

    // response from server
    private GetCardProcessorCredentials processorCredentialsResponse;

    // elements
    private EditText etFullName, etStreet, etPostalCode, etCity;
    private Spinner spinnerCountry;
    private Button btnAddCard;
    /**
     * Created on the first valid tap and reused by both processor branches.
     */
    private DialogLoading dialogLoading;

    // agent cash payments sdk library
    private PaymentsSdk paymentsSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_edit);

        // get global application class
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        // get processor
        cardProcessor = getIntent().getStringExtra("processor");

        // references
        etFullName = (EditText) findViewById(R.id.etFullName);
        etStreet = (EditText) findViewById(R.id.etStreet);
        etPostalCode = (EditText) findViewById(R.id.etPostalCode);
        etCity = (EditText) findViewById(R.id.etCity);
        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        btnAddCard = (Button) findViewById(R.id.btnAddCard);

        // The country list comes from the api. The same adapter is read later with getItem at the
        // selected position, so the text shown in the spinner is exactly the country string sent
        // to either processor.
        final ArrayAdapter<String> adapterCountries = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountries(this));

        adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapterCountries);

        // set default country
        spinnerCountry.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

        // back button
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // add card button
        btnAddCard.setOnClickListener(new View.OnClickListener() {
            // Only the processor values "torbeRo" and "monri" lead anywhere. For any other value a
            // tap passes validation and then does nothing further.
            @Override
            public void onClick(View v) {

                // Fields are checked in the order full name, street, postal code, city. The first
                // empty one gets the toast and the focus, and the tap stops there. The test is an
                // exact comparison with the empty string, so a field holding only spaces passes.
                if (etFullName.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_full_name_not_entered, true);
                    etFullName.requestFocus();
                    return;
                }
                if (etStreet.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_street_not_entered, true);
                    etStreet.requestFocus();
                    return;
                }
                if (etPostalCode.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_postal_code_not_entered, true);
                    etPostalCode.requestFocus();
                    return;
                }
                if (etCity.getText().toString().equals("")) {
                    new Toast(ActivityCreditCardEdit.this, R.string.toast_city_not_entered, true);
                    etCity.requestFocus();
                    return;
                }

                // initialize loading dialog
                if (dialogLoading == null)
                    dialogLoading = new DialogLoading();

                // The SDK object is built on the first TorbeRo tap and kept, so later taps reuse
                // it and only initialize is called again.
                if (cardProcessor.equals("torbeRo")) {

                    // initialize agent cash payments sdk
                    if (paymentsSdk == null)
                        paymentsSdk = new PaymentsSdk(ActivityCreditCardEdit.this);

                    // show loading dialog
                    dialogLoading.ShowDialog(ActivityCreditCardEdit.this);

                    // disable button
                    btnAddCard.setEnabled(false);

                    // request for card processor credentials
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Requests the processor credentials for the cached user id. The
                            // TorbeRo branch uses the username and password fields from this
                            // reply.
                            processorCredentialsResponse = globalApplicationClass.api.GetCardProcessorCredentials(globalApplicationClass.userResponse.user.id);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            // enable button
                            btnAddCard.setEnabled(true);

                            // hide loading dialog
                            dialogLoading.CloseDialog();

                            // Only "connection-error" is handled as a failure here. Any other
                            // reply is treated as carrying credentials and goes on to initialize.
                            if (processorCredentialsResponse.response.equals("connection-error")) {
                                new Toast(ActivityCreditCardEdit.this, R.string.toast_connection_error, true);
                                return;
                            }

                            // initialize payments sdk
                            paymentsSdk.initialize(processorCredentialsResponse.username, processorCredentialsResponse.password, new PaymentsSdk.InitializationListener() {
                                // The form is read again inside this callback, not when the button
                                // was tapped. Edits made while the request and initialization were
                                // running are therefore included.
                                @Override
                                public void onInitializationSucceeded() {
                                    // set the customer details for the vault
                                    Customer customer = new Customer();
                                    customer.setAddress(etStreet.getText().toString());
                                    customer.setCity(etCity.getText().toString());
                                    // The country sent is the adapter's string at the spinner's
                                    // current position.
                                    customer.setCountry(adapterCountries.getItem(spinnerCountry.getSelectedItemPosition()));
                                    customer.setPostalCode(etPostalCode.getText().toString());
                                    customer.setEmail(globalApplicationClass.userResponse.user.email);
                                    customer.setFullName(etFullName.getText().toString());
                                    customer.setPhone(globalApplicationClass.userResponse.user.phone_number);

                                    try
                                    {
                                        // The vault intent is built from the customer, the
                                        // callback URL string resource and the user id.
                                        Intent intent = paymentsSdk.getPaymentsApi().getVaultIntent(getApplicationContext(), customer,  getString(R.string.torbeRo_callback_url), globalApplicationClass.userResponse.user.id);
                                        // This request code comes from an integer resource and is
                                        // the same value onActivityResult compares against.
                                        startActivityForResult(intent,getResources().getInteger(R.integer.INTENT_TORBERO_VAULT));
                                    }
                                    catch (Exception activityNotFoundException)
                                    {
                                        // An exception while building or starting the vault intent
                                        // is only logged. The dialog is already closed and the
                                        // button enabled, so the user sees nothing and can tap
                                        // again.
                                        Log.e("Cammeo", "Agent Cash start activity error: " + activityNotFoundException.getMessage());
                                    }
                                }

                                @Override
                                public void onInitializationFailed(PaymentsSdk.InitializationError initializationError, String failureDetail) {
                                    // initialization failure is logged and the user is told
                                    Log.e("Cammeo", "Agent Cash initialization error: " + initializationError + " " + failureDetail);
                                    // A failed SDK initialization is shown to the user with the
                                    // same toast as a connection error.
                                    new Toast(ActivityCreditCardEdit.this, R.string.toast_connection_error, true);
                                }
                            });
                        }
                    }, ActivityCreditCardEdit.this);

                } else if (cardProcessor.equals("monri")) {

                    // show loading dialog
                    dialogLoading.ShowDialog(ActivityCreditCardEdit.this);

                    // disable button
                    btnAddCard.setEnabled(false);

                    // request for card processor credentials
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            processorCredentialsResponse = globalApplicationClass.api.GetCardProcessorCredentials(globalApplicationClass.userResponse.user.id);
                        }
                    }, new Runnable() {
                        // For Monri the credentials are mapped crosswise: password becomes the
                        // authenticity_token extra and username becomes merchant_key. The currency
                        // from the reply and all form fields go along as extras.
                        @Override
                        public void run() {

                            // enable button
                            btnAddCard.setEnabled(true);

                            // hide loading dialog
                            dialogLoading.CloseDialog();

                            // Same check as the TorbeRo branch: only a connection error stops the
                            // flow.
                            if (processorCredentialsResponse.response.equals("connection-error")) {
                                new Toast(ActivityCreditCardEdit.this, R.string.toast_connection_error, true);
                                return;
                            }

                            // open activity for monri
                            startActivityForResult(new Intent(ActivityCreditCardEdit.this, ActivityMonri.class)
                                .putExtra("authenticity_token", processorCredentialsResponse.password)
                                .putExtra("merchant_key", processorCredentialsResponse.username)
                                .putExtra("currency", processorCredentialsResponse.currency)
                                .putExtra("address", etStreet.getText().toString())
                                .putExtra("full_name", etFullName.getText().toString())
                                .putExtra("city", etCity.getText().toString())
                                .putExtra("zip_code", etPostalCode.getText().toString())
                                .putExtra("phone_number", globalApplicationClass.userResponse.user.phone_number)
                                .putExtra("country", adapterCountries.getItem(spinnerCountry.getSelectedItemPosition()))
                                .putExtra("email", globalApplicationClass.userResponse.user.email)
                            , getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD_MONRI));

                        }
                    }, ActivityCreditCardEdit.this);

                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The system back key closes without the animation override used by the imgBack button.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either launched flow counts as finished when it returns, whatever its resultCode, and
        // the caller always gets RESULT_OK. For example, a Monri screen that returns without a
        // card still makes ActivityCreditCards reload the user and redraw the cards.
        if (requestCode == getResources().getInteger(R.integer.INTENT_TORBERO_VAULT) ||
            requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD_MONRI)) {
            setResult(RESULT_OK);
            finish();
        }

    }
}
