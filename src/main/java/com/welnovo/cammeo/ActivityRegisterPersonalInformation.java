/*
 * Collects a new user's first name, last name and email, checks them locally and sends them with
 * the phone number from the starting intent to the registration API. The confirm handler checks
 * the fields in order and stops at the first failure. When all pass, it disables the button, shows
 * a loading dialog and hands two runnables to BackgroundWorker: the first stores the API reply in
 * userResponse and the second reads it back. An "ok" reply saves the user globally and locally,
 * then opens SMS verification in register mode and closes this screen.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityRegisterPersonalInformation extends AppCompatActivity {

    //region VARIABLES
    private GlobalApplicationClass globalApplicationClass;

    private Button btnConfirm;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private CheckBox chTermsAndConditions;

    /**
     * Read once from the "phone_number" intent extra and passed unchanged to RegisterUser, so this
     * screen never edits the number.
     */
    private String phoneNumber;
    private DialogLoading dialogLoading;
    /**
     * Shared between the two BackgroundWorker runnables: the work step assigns it and the result
     * step reads response, user.id and user.phone_number from it.
     */
    private GetUserResponse userResponse;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_personal_information);

        //Declare global class
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        //Find layout view
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        chTermsAndConditions = findViewById(R.id.chTermsAndConditions);
        btnConfirm = findViewById(R.id.btnConfirm);

        //Get parameters from intent
        phoneNumber = getIntent().getStringExtra("phone_number");

        //Add click listener
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, which shows its toast and
                // focuses that field. For example, first name "A" (length 1) fails here, while
                // "Al" passes on to the last-name check.
                if(etFirstName.getText().toString().length() < 2){
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_first_name_not_entered, true);
                    etFirstName.requestFocus();
                }else if(etLastName.getText().toString().length() < 2){
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_last_name_not_entered, true);
                    etLastName.requestFocus();
                }else if(!(etEmail.getText().toString().contains("@") && etEmail.getText().toString().contains(".")) || etEmail.getText().toString().length() < 5){
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_email_not_entered, true);
                    etEmail.requestFocus();
                }else if(!chTermsAndConditions.isChecked()){
                    new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_accept_terms_and_conditions, true);
                }else{
                    // Disabling the button blocks a second registration request while one is in
                    // flight; the result step enables it again.
                    btnConfirm.setEnabled(false);
                    // The loading dialog is built on first use and reused on later attempts.
                    if(dialogLoading == null){
                        dialogLoading = new DialogLoading();
                    }
                    dialogLoading.ShowDialog(ActivityRegisterPersonalInformation.this);
                    //Call API to register new user account
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // Runs in the work step, reading the field texts at that moment and
                            // storing the reply for the result step.
                            userResponse = globalApplicationClass.api.RegisterUser(phoneNumber, etFirstName.getText().toString(), etLastName.getText().toString(), etEmail.getText().toString(), "");
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is closed and the button re-enabled before the reply is
                            // checked. Any response string not matched below gives no message, and
                            // the user stays on this screen.
                            dialogLoading.CloseDialog();
                            btnConfirm.setEnabled(true);
                            if(userResponse.response.equals("connection-error")){
                            	new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_connection_error, true);
                            }else if(userResponse.response.equals("password-under_6_chars")){
                            	new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_password_under_6_chars, true);
                            }else if(userResponse.response.equals("user-exists")){
                            	new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_user_exists, true);
                            }else if(userResponse.response.equals("invalid-referral")){
                            	new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_invalid_referral, true);
                            }else if(userResponse.response.equals("phone-number-not-valid")){
                            	new Toast(ActivityRegisterPersonalInformation.this, R.string.toast_phone_number_not_valid, true);
                            }else if(userResponse.response.equals("ok")){
                                // On success the user is kept in the application object and saved
                                // as JSON in local storage, and oneSignalInitiated is reset to
                                // false. The verification screen gets its id and phone number from
                                // the server reply, not from this screen's fields.
                                globalApplicationClass.userResponse = userResponse;
                                globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());
                                globalApplicationClass.oneSignalInitiated = false;
                                //Move to SMS Verification activity
                                startActivity(new Intent(ActivityRegisterPersonalInformation.this, ActivitySMSVerification.class)
                                        .putExtra("action", ActivitySMSVerification.ACTION_REGISTER)
                                        .putExtra("user_id", userResponse.user.id)
                                        .putExtra("phone_number", userResponse.user.phone_number));
                                // Finishing after startActivity removes this form from the back
                                // stack, so back from verification cannot return to it.
                                finish();
                            }
                        }
                    }, ActivityRegisterPersonalInformation.this);
                }
            }
        });

        //Add click listener for Terms and conditions
        findViewById(R.id.tvTermsAndConditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in ActivityWebView, selected by the "type" and
                // "countries_groups_id" extras.
                startActivity(new Intent(ActivityRegisterPersonalInformation.this, ActivityWebView.class).putExtra("type", 3).putExtra("countries_groups_id", -1));
            }
        });

        //Add click listener for back button
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Close activity
                finish();
                // The custom enter/exit animation is applied only for the on-screen back arrow.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
    }

    /**
     * System back also finishes, but without the custom transition used by the back arrow.
     */
    @Override
    public void onBackPressed(){
        //Close activity
        finish();
    }
}
