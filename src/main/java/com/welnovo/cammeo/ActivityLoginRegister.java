/*
 * Lets the user enter a phone number with a country dial prefix and then either start registration
 * or log in. The prefix spinner is filled from the app api's country codes and preselected at a
 * position the api supplies. Wherever a full number is needed, formatPhoneNumber joins the chosen
 * prefix with the typed text. Register passes that number straight to the personal-information
 * screen. Login first asks the api in the background whether the number exists, and on "ok" opens
 * SMS verification with the returned user id and closes this screen.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.PhoneNumberValidationResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;

public class ActivityLoginRegister extends AppCompatActivity {

    /**
     * Application object holding the shared api used for country codes, number formatting and the
     * phone lookup.
     */
    private GlobalApplicationClass globalApplicationClass;

    private Spinner spinnerPhonePrefix;
    private EditText etPhoneNumber;
    private Button btnLogin, btnRegister;

    /**
     * Set by the login background task and read by its follow-up runnable; it carries the response
     * code and, on success, the user id.
     */
    private PhoneNumberValidationResponse phoneNumberCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        globalApplicationClass = ((GlobalApplicationClass)getApplication());

        spinnerPhonePrefix = (Spinner)findViewById(R.id.spinnerPhonePrefix);
        etPhoneNumber = (EditText)findViewById(R.id.etPhoneNumber);

        btnRegister = (Button)findViewById(R.id.btnRegister);
        btnLogin = (Button)findViewById(R.id.btnLogin);

        // Init is called before any api call in this method, so the country-code list and
        // dial-code position are read only after it.
        globalApplicationClass.Init(ActivityLoginRegister.this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityLoginRegister.this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountryCodes(ActivityLoginRegister.this));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPhonePrefix.setAdapter(adapter);
        // The returned position indexes the same list handed to the adapter, so it has to fall
        // within that list's size.
        spinnerPhonePrefix.setSelection(globalApplicationClass.api.getCountryDialCodePosition());

        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Both buttons are enabled only for more than five characters, so "12345" disables
            // them and "123456" enables them; the click handlers repeat the same length check.
            @Override public void afterTextChanged(Editable editable) { btnLogin.setEnabled(editable.toString().length() > 5); btnRegister.setEnabled(editable.toString().length() > 5); }
        });


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etPhoneNumber.getText().toString().length() > 5) {
                    // The full number is built from the adapter item at the selected spinner
                    // position plus the typed text, so it reflects the values at the moment of the
                    // click.
                    startActivity(new Intent(ActivityLoginRegister.this, ActivityRegisterPersonalInformation.class).putExtra("phone_number", globalApplicationClass.api.formatPhoneNumber(adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString())));
                } else {
                    new com.welnovo.cammeo.AppClasses.Toast(ActivityLoginRegister.this, R.string.toast_invalid_phone_number, true);
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etPhoneNumber.getText().toString().length() > 5) {
                    // Disabling the button stops repeat taps from starting a second lookup while
                    // one runs; the result runnable enables it again in every case.
                    btnLogin.setEnabled(false);

                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Runs as the worker's first runnable and stores its result in the
                            // field, which the second runnable then reads.
                            phoneNumberCheck = globalApplicationClass.api.CheckIfPhoneNumberExists(globalApplicationClass.api.formatPhoneNumber(adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString()));
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            btnLogin.setEnabled(true);

                            // Only four response codes are handled; any other code leaves the
                            // screen as it is with the login button re-enabled.
                            if (phoneNumberCheck.response.equals("connection-error")) {
                                new com.welnovo.cammeo.AppClasses.Toast(ActivityLoginRegister.this, R.string.toast_connection_error, true);
                            } else if (phoneNumberCheck.response.equals("invalid-phone_number")) {
                                new com.welnovo.cammeo.AppClasses.Toast(ActivityLoginRegister.this, R.string.toast_invalid_phone_number, true);
                            } else if (phoneNumberCheck.response.equals("phone-number-not-valid")) {
                                new com.welnovo.cammeo.AppClasses.Toast(ActivityLoginRegister.this, R.string.toast_phone_number_not_valid, true);
                            } else if (phoneNumberCheck.response.equals("ok")) {
                                // The number is formatted again from the current spinner and text
                                // values, and "login" is passed as the action extra alongside the
                                // user id.
                                startActivity(new Intent(ActivityLoginRegister.this, ActivitySMSVerification.class).putExtra("action", "login").putExtra("user_id", phoneNumberCheck.user_id).putExtra("phone_number", globalApplicationClass.api.formatPhoneNumber(adapter.getItem(spinnerPhonePrefix.getSelectedItemPosition()).toString(), etPhoneNumber.getText().toString())));
                                etPhoneNumber.setText("");
                                close();
                            }
                        }
                    }, ActivityLoginRegister.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen through close.
        close();
    }

    private void close() {
        finish();
    }
}
