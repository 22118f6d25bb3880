/*
 * Shows and edits the signed-in user's profile, using the user object kept on the
 * GlobalApplicationClass instance that other screens share. onCreate leaves at once when no user
 * is held. Otherwise it fills the phone-prefix spinner, fetches a fresh user record in a
 * BackgroundWorker and, on an "ok" reply, copies it into the shared state and the form. Click
 * handlers open the gender and date dialogs and other screens, and run logout or account deletion
 * behind a confirm dialog; both of those end the session by clearing the shared user and local
 * storage. Saving validates the form, asks for confirmation when the phone number changed, then
 * sends the update through saveUserData.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogDatePicker;
import com.welnovo.cammeo.Dialogs.DialogGender;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityMyProfile extends AppCompatActivity {

    /**
     * Application-wide object holding the api client, local storage and the current user; this
     * screen reads and writes its userResponse directly, so changes made here are seen by every
     * other screen that uses it.
     */
    private GlobalApplicationClass globalApplicationClass;

    private TextView tvUser;
    private TextView tvUserRating;
    private TextView tvSaldoAmount;
    private TextView tvReferralAmount;
    private TextView tvReferralCode;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPhoneNumber;
    private TextView tvDateOfBirth;
    private TextView tvGender;
    private LinearLayout btnPaymentMethods;
    private LinearLayout btnFavorites;
    private LinearLayout btnPrivacyPolicy;
    private LinearLayout btnLogOut;
    private LinearLayout btnDeleteAccount;
    private Button btnSaveSettings;
    private Spinner spinnerPhonePrefix;

    /**
     * Dialogs are created on first use and then kept, so reopening one reuses the same instance
     * and its click handlers are set again on each opening.
     */
    private DialogGender dialogGender;
    private DialogDatePicker dialogDatePicker;
    private DialogLoading dialogLoading;

    /**
     * Result slot written by the background step of each BackgroundWorker and read by its
     * follow-up step; it first holds the GetUser reply and is overwritten by the UpdateUser reply
     * in saveUserData.
     */
    private GetUserResponse userResponse;
    /**
     * Holds the DeleteAccount reply between the background call and the step that reacts to it.
     */
    private SimpleResponse deleteAccountResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        globalApplicationClass = (GlobalApplicationClass)getApplication();

        tvUser = (TextView)findViewById(R.id.tvUserFullName);
        tvUserRating = (TextView)findViewById(R.id.tvUserRating);
        tvSaldoAmount = (TextView)findViewById(R.id.tvSaldo);
        tvReferralAmount = (TextView)findViewById(R.id.tvReferral);
        tvReferralCode = (TextView)findViewById(R.id.tvReferralCode);
        etFirstName = (EditText)findViewById(R.id.etFirstName);
        etLastName = (EditText)findViewById(R.id.etLastName);
        tvDateOfBirth = (TextView)findViewById(R.id.tvDateOfBirth);
        tvGender = (TextView)findViewById(R.id.tvGender);
        etPhoneNumber = (EditText)findViewById(R.id.etPhoneNumber);
        etEmail = (EditText)findViewById(R.id.etEmail);
        btnPaymentMethods = (LinearLayout)findViewById(R.id.btnPaymentMethods);
        btnFavorites = (LinearLayout)findViewById(R.id.btnFavorites);
        btnPrivacyPolicy = (LinearLayout)findViewById(R.id.btnPrivacyPolicy);
        btnLogOut = (LinearLayout)findViewById(R.id.btnLogOut);
        btnDeleteAccount = (LinearLayout)findViewById(R.id.btnDeleteAccount);
        btnSaveSettings = (Button)findViewById(R.id.btnSaveSettings);
        spinnerPhonePrefix = (Spinner)findViewById(R.id.spinnerPhonePrefix);

        // finish() does not stop onCreate, so the method returns right after it; the background
        // fetch below dereferences userResponse.user and would fail when either is null.
        if(globalApplicationClass.userResponse == null || globalApplicationClass.userResponse.user == null)
        {
            finish();
            return;
        }

        // Items are the strings returned by getCountryCodes; the same adapter is searched later to
        // pick the prefix that matches the stored phone number.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, globalApplicationClass.api.getCountryCodes(this));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPhonePrefix.setAdapter(dataAdapter);

        if(dialogLoading == null) { dialogLoading = new DialogLoading(); }
        // The loading dialog stays up until the follow-up step closes it, whatever the reply.
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // Falls back to the user saved in local storage if the shared user has been
                // cleared by the time this step runs; the id sent to GetUser comes from that
                // record.
                if(globalApplicationClass.userResponse == null) { globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser(); }
                userResponse = globalApplicationClass.api.GetUser(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // Only "ok" refreshes the shared user and the form; any other reply, including a
                // connection error, shows a toast and closes the screen instead of showing old
                // data.
                if(userResponse.response.equals("ok"))
                {
                    globalApplicationClass.userResponse = userResponse;
                    // The full name is first name, one space, last name; balance and referral
                    // amount are each followed by one space and the currency, so 12.5 with EUR
                    // gives "12.5 EUR".
                    tvUser.setText(globalApplicationClass.userResponse.user.first_name + " " + globalApplicationClass.userResponse.user.last_name);
                    tvUserRating.setText(String.valueOf(globalApplicationClass.userResponse.user.rating));
                    tvSaldoAmount.setText(String.valueOf(globalApplicationClass.userResponse.user.prepaid_account_saldo) + " " + globalApplicationClass.userResponse.user.currency);
                    tvReferralAmount.setText(String.valueOf(globalApplicationClass.userResponse.user.referral_amount) + " " + globalApplicationClass.userResponse.user.currency);
                    tvReferralCode.setText(globalApplicationClass.userResponse.user.referal_code);
                    etFirstName.setText(globalApplicationClass.userResponse.user.first_name);
                    etLastName.setText(globalApplicationClass.userResponse.user.last_name);
                    // The prefix the stored number starts with (else the SIM's) must be selected
                    // before the phone line below, because that line strips whatever item is selected.
                    spinnerPhonePrefix.setSelection(globalApplicationClass.api.getCountryDialCodePosition());
                    // Each matching item overwrites the selection, so when several items are
                    // prefixes of the number, the one latest in the adapter wins; when none
                    // matches, the selection made on the previous line stays.
                    for (int i = 0; i < dataAdapter.getCount(); i++) if (globalApplicationClass.userResponse.user.phone_number.startsWith(dataAdapter.getItem(i))) spinnerPhonePrefix.setSelection(i);
                    // A missing birth date leaves the field empty with a hint; the field's text is
                    // what saveUserData sends, so an empty string goes out until a date is picked.
                    if(globalApplicationClass.userResponse.user.date_of_birth == null)
                    {
                        tvDateOfBirth.setText("");
                        tvDateOfBirth.setHint(R.string.hint_enter_birth_date);
                    }
                    else
                    {
                        tvDateOfBirth.setText(globalApplicationClass.userResponse.user.date_of_birth);
                    }
                    // Gender is held as a one-letter code ("F" or "M" as set by the gender dialog)
                    // and shown as the label charGenderToString returns.
                    tvGender.setText(globalApplicationClass.api.charGenderToString(ActivityMyProfile.this, globalApplicationClass.userResponse.user.gender));
                    // Removes the selected prefix text from the stored number so the field holds
                    // only the local part; saving joins the two again through formatPhoneNumber.
                    etPhoneNumber.setText(globalApplicationClass.userResponse.user.phone_number.replace(spinnerPhonePrefix.getSelectedItem().toString(), ""));
                    etEmail.setText(globalApplicationClass.userResponse.user.email);
                }
                else
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_connection_error, true);
                    finish();
                }
            }
        }, this);

        tvGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialogGender == null) { dialogGender = new DialogGender(); }
                // The dialog opens with the current code so it can mark it; picking an option
                // writes the code straight into the shared user object, which saveUserData later
                // sends, so the choice is already in memory before any save.
                dialogGender.ShowDialog(ActivityMyProfile.this, globalApplicationClass.userResponse.user.gender);
                // These handlers are set after ShowDialog on every opening and replace those from
                // the previous opening.
                dialogGender.tvFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        globalApplicationClass.userResponse.user.gender = "F";
                        tvGender.setText(globalApplicationClass.api.charGenderToString(ActivityMyProfile.this, globalApplicationClass.userResponse.user.gender));
                        dialogGender.setSelection(globalApplicationClass.userResponse.user.gender);
                        dialogGender.CloseDialog();
                    }
                });
                dialogGender.tvMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        globalApplicationClass.userResponse.user.gender = "M";
                        tvGender.setText(globalApplicationClass.api.charGenderToString(ActivityMyProfile.this, globalApplicationClass.userResponse.user.gender));
                        dialogGender.setSelection(globalApplicationClass.userResponse.user.gender);
                        dialogGender.CloseDialog();
                    }
                });
            }
        });

        btnPaymentMethods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes on the processor extra this screen was started with; getStringExtra
                // yields null if the caller gave none.
                startActivity(new Intent(ActivityMyProfile.this, ActivityCreditCards.class).putExtra("processor", getIntent().getStringExtra("processor")));
            }
        });

        btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the caller's countries_groups_id, or 0 when that extra is absent.
                startActivity(new Intent(ActivityMyProfile.this, ActivityFavorites.class).putExtra("countries_groups_id", getIntent().getIntExtra("countries_groups_id", 0)));
            }
        });

        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMyProfile.this, ActivityPrivacyPolicy.class).putExtra("finish", true));
            }
        });

        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs only after confirmation; no action is given for the dialog's other
                // callback.
                new DialogConfirm().ShowDialog(ActivityMyProfile.this, getString(R.string.dialog_logout_title), getString(R.string.dialog_logout_message), new Runnable() {
                    @Override
                    public void run() {
                        // The session is cleared both in memory and in local storage before the
                        // login screen opens, so neither source still holds the user.
                        globalApplicationClass.userResponse = null;
                        globalApplicationClass.localStorage.setUser(null);
                        startActivity(new Intent(ActivityMyProfile.this, ActivityLoginRegister.class));
                        finish();
                    }
                }, null);
            }
        });

        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogConfirm().ShowDialog(ActivityMyProfile.this, getString(R.string.dialog_delete_account_title), getString(R.string.dialog_delete_account_message), new Runnable() {
                    @Override
                    public void run() {
                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {
                                deleteAccountResponse = globalApplicationClass.api.DeleteAccount(globalApplicationClass.userResponse.user.id);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // A connection error only shows a toast and keeps the user signed
                                // in; a reply other than the three checked here does nothing.
                                if(deleteAccountResponse.response.equals("connection-error"))
                                {
                                    new Toast(ActivityMyProfile.this, R.string.toast_connection_error, true);
                                }
                                else if(deleteAccountResponse.response.equals("invalid-user_id") || deleteAccountResponse.response.equals("ok"))
                                {
                                    new Toast(ActivityMyProfile.this, R.string.toast_account_deleted_ok, false);
                                    globalApplicationClass.userResponse = null;
                                    globalApplicationClass.localStorage.setUser(null);
                                    startActivity(new Intent(ActivityMyProfile.this, ActivityLoginRegister.class));
                                    finish();
                                }
                            }
                        }, ActivityMyProfile.this);
                    }
                }, null);
            }
        });

        tvDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialogDatePicker == null) { dialogDatePicker = new DialogDatePicker(); }
                dialogDatePicker.ShowDialog(ActivityMyProfile.this);
                // The picker is preset with the stored birth date, which is null when none was
                // set.
                dialogDatePicker.setDate(globalApplicationClass.userResponse.user.date_of_birth);
                dialogDatePicker.btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK copies the picked date into the text view only; the shared user keeps
                        // its old date until saveUserData sends this text and stores the reply.
                        tvDateOfBirth.setText(dialogDatePicker.getDate());
                        dialogDatePicker.CloseDialog();
                    }
                });
            }
        });

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // overridePendingTransition after finish applies the enter and exit animations to
                // this close; onBackPressed finishes without them.
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, which gets a toast and input
                // focus; each name needs at least 2 characters.
                if(etFirstName.getText().toString().length() < 2)
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_first_name_not_entered, true);
                    etFirstName.requestFocus();
                }
                else if(etLastName.getText().toString().length() < 2)
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_last_name_not_entered, true);
                    etLastName.requestFocus();
                }
                else if(!(etEmail.getText().toString().contains("@") && etEmail.getText().toString().contains(".")) || etEmail.getText().toString().length() < 5)
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_email_not_entered, true);
                    etEmail.requestFocus();
                }
                else if(etPhoneNumber.getText().toString().length() < 5)
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_invalid_phone_number, true);
                    etPhoneNumber.requestFocus();
                }
                else
                {
                    // The prefix and local part are joined the same way saveUserData sends them,
                    // so any difference from the stored number means the phone number is being
                    // changed and the user must confirm first.
                    if(!globalApplicationClass.api.formatPhoneNumber(spinnerPhonePrefix.getSelectedItem().toString(), etPhoneNumber.getText().toString()).equals(globalApplicationClass.userResponse.user.phone_number))
                    {
                        new DialogConfirm().ShowDialog(ActivityMyProfile.this, getString(R.string.dialog_change_phone_number_title), getString(R.string.dialog_change_phone_number_message), new Runnable() {
                            @Override
                            public void run() {
                                saveUserData();
                            }
                        }, null);
                    }
                    else
                    {
                        saveUserData();
                    }
                }
            }
        });
    }

    /**
     * Sends the form to UpdateUser with the shared user's id and gender and the date text, then
     * reacts to the reply code. The save button is disabled while the request runs so a second tap
     * cannot start another update; the button and the loading dialog are restored whatever the
     * reply.
     */
    private void saveUserData()
    {
        btnSaveSettings.setEnabled(false);
        if(dialogLoading == null) { dialogLoading = new DialogLoading(); }
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // The form fields are read in the background step; the prefix is the spinner's
                // current item, joined with the typed number through formatPhoneNumber.
                userResponse = globalApplicationClass.api.UpdateUser(globalApplicationClass.userResponse.user.id, etFirstName.getText().toString(), etLastName.getText().toString(), etEmail.getText().toString(), globalApplicationClass.api.formatPhoneNumber(spinnerPhonePrefix.getSelectedItem().toString(), etPhoneNumber.getText().toString()), globalApplicationClass.userResponse.user.gender, tvDateOfBirth.getText().toString());
            }
        }, new Runnable() {
            @Override
            public void run() {
                btnSaveSettings.setEnabled(true);
                dialogLoading.CloseDialog();
                // Each known error code has its own toast and leaves the screen open for
                // correction; an unlisted code only closes the dialog.
                if(userResponse.response.equals("connection-error"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_connection_error, true);
                }
                else if(userResponse.response.equals("password-under_6_chars"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_password_under_6_chars, true);
                }
                else if(userResponse.response.equals("user-exists"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_user_exists, true);
                }
                else if(userResponse.response.equals("invalid-referral"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_invalid_referral, true);
                }
                else if(userResponse.response.equals("user-with-same-phone_number-exists"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_number_user_exists, true);
                }
                else if(userResponse.response.equals("phone-number-not-valid"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_phone_number_not_valid, true);
                }
                else if(userResponse.response.equals("ok"))
                {
                    new Toast(ActivityMyProfile.this, R.string.toast_user_update_ok, false);
                    // Only the user part of the shared response is replaced, while local storage
                    // gets the whole UpdateUser reply as JSON for later getUser calls.
                    globalApplicationClass.userResponse.user = userResponse.user;
                    globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());
                    // A user returned as not active is sent to SMS verification with the register
                    // action, the new phone number and the id; in both branches the profile screen
                    // closes.
                    if(!globalApplicationClass.userResponse.user.active)
                    {
                        startActivity(new Intent(ActivityMyProfile.this, ActivitySMSVerification.class).putExtra("action", "register").putExtra("phone_number", globalApplicationClass.userResponse.user.phone_number).putExtra("user_id", globalApplicationClass.userResponse.user.id));
                        finish();
                    }
                    else
                    {
                        finish();
                    }
                }
            }
        }, ActivityMyProfile.this);
    }

    @Override
    public void onBackPressed() { finish(); }
}
