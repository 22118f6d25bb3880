/*
 * Verifies a four-digit SMS PIN entered in four single-character fields, for either login or
 * registration, chosen by the "action" intent extra. Each text change calls setNextFocus, which
 * moves focus forward or, once all four fields hold a digit, joins them and sends the PIN to
 * LoginWithPin or AuthenticateSMS. In login mode an SMS is requested at once; in register mode the
 * user can change the phone number through a dialog. A background countdown thread shares
 * sms_resend_counter and activity_running with the UI and shows the resend link when the count
 * reaches zero. Every method that reads "action" calls equals on it directly, so the intent must
 * carry that extra.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogChangePhoneNumber;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivitySMSVerification extends AppCompatActivity implements TextWatcher, View.OnKeyListener {

    //region VARIABLES
    private GlobalApplicationClass globalApplicationClass;

    /**
     * Expected values of the "action" extra. With any other value, neither branch of onCreate
     * runs, sendSMS uses ResendAuthSMS, verification uses AuthenticateSMS, and back goes through
     * close without opening the login screen.
     */
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_REGISTER = "register";

    private EditText etPin1;
    private EditText etPin2;
    private EditText etPin3;
    private EditText etPin4;
    private Button btnChangePhoneNumber;
    private TextView tvChangePhoneNumber;
    private TextView tvResendCounter;
    private TextView tvResendSMS;
    private DialogChangePhoneNumber dialogChangePhoneNumber;
    private DialogLoading dialogLoading;

    /**
     * Seconds left before resend is offered. The countdown shows it down to 0 and then decrements
     * it to -1, and a negative value means the countdown has finished.
     */
    private int sms_resend_counter = 0;
    private String user_id;
    private GetUserResponse userResponse;
    private SimpleResponse sendSMSResponse;
    private SimpleResponse updateNumberResponse;
    /**
     * Non-null while a countdown thread is alive. startTimer checks this so only one thread counts
     * at a time, and the thread sets it back to null when it exits.
     */
    private Thread resendTimer;
    /**
     * Loop condition of the countdown thread. onPause and onStop clear it, so the thread leaves
     * after its current sleep.
     */
    private boolean activity_running = true;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsverification);

        //Declare global variables
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // Reset here because a fresh countdown starts later in onCreate and would exit at once if
        // the flag were false.
        activity_running = true;

        //Find layout view
        etPin1 = findViewById(R.id.etPIN1);
        etPin2 = findViewById(R.id.etPIN2);
        etPin3 = findViewById(R.id.etPIN3);
        etPin4 = findViewById(R.id.etPIN4);
        tvChangePhoneNumber = findViewById(R.id.tvChangePhoneNumber);
        tvResendCounter = findViewById(R.id.tvResendCounter);
        tvResendSMS = findViewById(R.id.tvResendSMS);
        btnChangePhoneNumber = findViewById(R.id.btnChangePhoneNumber);

        //Get parameters from intent
        user_id = getIntent().getStringExtra("user_id");

        //Set layout view
        tvChangePhoneNumber.setText(getIntent().getStringExtra("phone_number"));

        //Add listener on auth_pin EditText
        etPin1.addTextChangedListener(this);
        etPin2.addTextChangedListener(this);
        etPin3.addTextChangedListener(this);
        etPin4.addTextChangedListener(this);

        // etPin1 gets no key listener because there is no earlier field for backspace to move to.
        etPin2.setOnKeyListener(this);
        etPin3.setOnKeyListener(this);
        etPin4.setOnKeyListener(this);

        //Add click listener for back button
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Close activity
                close();
                // The arrow listener is attached in every mode, but in register mode the arrow is
                // hidden and disabled just below.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // In register mode the back arrow is hidden and disabled, and only this mode wires the
        // change-phone-number button. No SMS request is made at start here; a new SMS is sent only
        // from the resend link.
        if(getIntent().getStringExtra("action").equals(ACTION_REGISTER)){
            findViewById(R.id.imgBack).setVisibility(View.INVISIBLE);
            findViewById(R.id.imgBack).setEnabled(false);

            //Add click listener for change phone number
            btnChangePhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Created on first tap and reused. Its phone number is read later by the
                    // update call and the text-view refresh.
                    if(dialogChangePhoneNumber == null){
                        dialogChangePhoneNumber = new DialogChangePhoneNumber();
                    }
                    //Show change phone number dialog
                    dialogChangePhoneNumber.ShowDialog(ActivitySMSVerification.this, globalApplicationClass, getIntent().getStringExtra("phone_number"),
                            //On phone number confirmed
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The loading dialog is created on first use and shared with
                                    // later update attempts.
                                    if(dialogLoading == null){
                                        dialogLoading = new DialogLoading();
                                    }
                                    dialogLoading.ShowDialog(ActivitySMSVerification.this);
                                    //Call API to update user phone number
                                    new BackgroundWorker(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sends the number currently entered in the dialog for
                                            // this user_id; the result step reads the reply from
                                            // updateNumberResponse.
                                            updateNumberResponse = globalApplicationClass.api.UpdatePhoneNumber(user_id, dialogChangePhoneNumber.getPhoneNumber());
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogLoading.CloseDialog();
                                            // Only the listed response strings show a message. On
                                            // "ok" the shown number changes to the new one and the
                                            // dialog closes; on any error the dialog stays open so
                                            // the number can be corrected.
                                            if(updateNumberResponse.response.equals("connection-error")){
                                            	new Toast(ActivitySMSVerification.this, R.string.toast_connection_error, true);
                                            }else if(updateNumberResponse.response.equals("invalid-user_id")){
                                            	new Toast(ActivitySMSVerification.this, R.string.toast_invalid_user_id, true);
                                            }else if(updateNumberResponse.response.equals("user-with-same-phone_number-exists")){
                                            	new Toast(ActivitySMSVerification.this, R.string.toast_number_user_exists, true);
                                            }else if(updateNumberResponse.response.equals("phone-number-not-valid")){
                                            	new Toast(ActivitySMSVerification.this, R.string.toast_phone_number_not_valid, true);
                                            }else if(updateNumberResponse.response.equals("ok")){
                                                //Show info message
                                                new Toast(ActivitySMSVerification.this, R.string.toast_phone_number_reset_ok, false);
                                                //Update TextView with new phone number
                                                if(dialogChangePhoneNumber != null){
                                                    tvChangePhoneNumber.setText(dialogChangePhoneNumber.getPhoneNumber());
                                                    dialogChangePhoneNumber.CloseDialog();
                                                }
                                            }
                                        }
                                    }, ActivitySMSVerification.this);
                                }
                            },
                            //On close
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(dialogChangePhoneNumber != null) {
                                        dialogChangePhoneNumber.CloseDialog();
                                    }
                                }
                            });
                }
            });
        }
        // Login mode hides the step indicator and the change-number button, then asks the server
        // for a login SMS right away.
        if(getIntent().getStringExtra("action").equals(ACTION_LOGIN)){
            findViewById(R.id.tvStep).setVisibility(View.INVISIBLE);
            btnChangePhoneNumber.setVisibility(View.INVISIBLE);
            //Send SMS with AuthPIN
            sendSMS();
        }
        //Start resend timer
        startTimer();

        //Add click listener for resend SMS
        tvResendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Request to send new SMS request
                sendSMS();
                //Start resend timer
                startTimer();
            }
        });
    }

    /**
     * Chooses the login SMS call or the registration resend call from the "action" extra.
     * BackgroundWorker gets null as the follow-up step.
     */
    private void sendSMS(){
        //Request new SMS to be sent to user
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                if(getIntent().getStringExtra("action").equals(ACTION_LOGIN)) {
                    sendSMSResponse = globalApplicationClass.api.SendLoginSMS(user_id);
                }else{
                    sendSMSResponse = globalApplicationClass.api.ResendAuthSMS(user_id);
                }
            }
        }, null, this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Setting the flag back to true does not restart a timer that has already exited, so an
        // unfinished countdown is started again here from the seconds it had left.
        activity_running = true;
        // On the first resume after onCreate, resendTimer is already set, so nothing restarts.
        // startTimer resets the counter to the full resource value, which is why the saved
        // remaining seconds are written back after it.
        if(resendTimer == null && sms_resend_counter >= 0){
            int remaining = sms_resend_counter;
            startTimer();
            sms_resend_counter = remaining;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        activity_running = false;
    }

    @Override
    public void onStop(){
        super.onStop();
        activity_running = false;
    }

    //region Methods
    private void startTimer(){
        //Check if timer is already running
        if(resendTimer == null) {
            // Every new countdown starts from the configured seconds, overwriting whatever count
            // was left.
            sms_resend_counter = getResources().getInteger(R.integer.sms_resend_seconds);
            resendTimer = new Thread(new Runnable() {
                @Override
                public void run() {
                    //Count down while the activity is running
                    while (activity_running) {
                        try {
                            //Check if the countdown is still running
                            if (sms_resend_counter >= 0) {
                                // The views and the decrement are updated on the UI thread, and
                                // the worker thread only sleeps one second between posts. For a
                                // start value of 3: the screen shows 3, 2, 1 with resend hidden,
                                // then at 0 the counter hides and resend shows, and the next check
                                // sees -1 and ends the loop.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Hide counter if 0 seconds
                                        tvResendCounter.setVisibility((sms_resend_counter == 0) ? View.INVISIBLE : View.VISIBLE);
                                        //Show counter countdown
                                        tvResendCounter.setText(getString(R.string.sms_resend_counter_in).replace("[counter]", String.valueOf(sms_resend_counter)));
                                        //Enable resend if we have reached 0 seconds
                                        tvResendSMS.setVisibility((sms_resend_counter == 0) ? View.VISIBLE : View.INVISIBLE);
                                        //Decrease number of seconds
                                        sms_resend_counter--;
                                    }
                                });
                                //Sleep 1 second
                                Thread.sleep(1000);
                            } else {
                                //Disable timer
                                resendTimer = null;
                                // The field is cleared before leaving, so a later startTimer call,
                                // from the resend link or onResume, can create a new thread.
                                break;
                            }
                        } catch (Exception ex) {
                            //Ignore and keep counting
                        }
                    }
                    //Disable timer
                    resendTimer = null;
                }
            });
            //Start countdown timer
            resendTimer.start();
        }
    }

    /**
     * Called after every text change in any PIN field. When each field holds exactly one
     * character, it disables all four fields so they cannot change during the request, then sends
     * them joined in order; for example "4", "0", "7", "2" become "4072".
     */
    private void setNextFocus(){
        //If all fields have one character, attempt to request Sign In with Auth PIN
        if(etPin1.getText().toString().length() == 1 && etPin2.getText().toString().length() == 1 && etPin3.getText().toString().length() == 1 && etPin4.getText().toString().length() == 1){
            etPin1.setEnabled(false);
            etPin2.setEnabled(false);
            etPin3.setEnabled(false);
            etPin4.setEnabled(false);
            //Call API to verify Auth PIN
            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {
                    if(getIntent().getStringExtra("action").equals(ACTION_LOGIN)) {
                        userResponse = globalApplicationClass.api.LoginWithPin(user_id, etPin1.getText().toString() + etPin2.getText().toString() + etPin3.getText().toString() + etPin4.getText().toString());
                    }else{
                        userResponse = globalApplicationClass.api.AuthenticateSMS(user_id, etPin1.getText().toString() + etPin2.getText().toString() + etPin3.getText().toString() + etPin4.getText().toString());
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    etPin1.setEnabled(true);
                    etPin2.setEnabled(true);
                    etPin3.setEnabled(true);
                    etPin4.setEnabled(true);
                    // Fields are enabled again before the reply is checked. A reply string not
                    // listed below leaves the entered digits in place with no message.
                    if(userResponse.response.equals("connection-error")){
                        //Show toast
                        new Toast(ActivitySMSVerification.this, R.string.toast_connection_error, true);
                    }else if(userResponse.response.equals("invalid-auth_pin")){
                        //Clear field text
                        etPin1.setText("");
                        // Clearing the fields fires afterTextChanged again, but with empty fields
                        // no branch of setNextFocus matches, so no request is sent.
                        etPin2.setText("");
                        etPin3.setText("");
                        etPin4.setText("");
                        //Request focus on first PIN field
                        etPin1.requestFocus();
                        //Show toast
                        new Toast(ActivitySMSVerification.this, R.string.toast_invalid_auth_pin, true);
                    }else if(userResponse.response.equals("ok")){
                        //Save user in local device
                        globalApplicationClass.userResponse = userResponse;
                        globalApplicationClass.localStorage.setUser(userResponse.ToJSON().toString());
                        // After saving the user, a user with gpdr_complied set goes to the map;
                        // otherwise the privacy policy screen opens with its back button disabled.
                        if(userResponse.user.gpdr_complied){
                            //Close activity and move to main activity
                            startActivity(new Intent(ActivitySMSVerification.this, ActivityMap.class));
                        }else{
                            //Move to privacy policy activity
                            startActivity(new Intent(ActivitySMSVerification.this, ActivityPrivacyPolicy.class).putExtra("disable_back_button", true));
                        }
                        // Verification is finished in either case, so back cannot return to the
                        // PIN entry.
                        finish();
                    }
                }
            }, ActivitySMSVerification.this);
        }else if(etPin1.getText().toString().length() == 1 && etPin1.isFocused()){
            //Request focus on etPin2
            etPin2.requestFocus();
        }else if(etPin2.getText().toString().length() == 1 && etPin2.isFocused()){
            //Request focus on etPin3
            etPin3.requestFocus();
        }else if(etPin3.getText().toString().length() == 1 && etPin3.isFocused()) {
            //Request focus on etPin4
            etPin4.requestFocus();
        }
    }

    /**
     * In login or other modes, back goes through close. In register mode, a confirmation dialog
     * must be accepted before the screen finishes, and declining leaves it open.
     */
    @Override
    public void onBackPressed() {
        if(!getIntent().getStringExtra("action").equals(ACTION_REGISTER)) {
            close();
        }else{
            //Show confirmation dialog
            new DialogConfirm().ShowDialog(this, getString(R.string.dialog_exit_app_title), getString(R.string.dialog_exit_app_message), new Runnable() {
                @Override
                public void run() {
                    //Close activity
                    finish();
                }
            }, null);
        }
    }

    /**
     * Only login mode reopens ActivityLoginRegister before finishing; other modes just finish.
     */
    private void close(){
        if(getIntent().getStringExtra("action").equals(ACTION_LOGIN)) {
            //Move to LoginActivity
            startActivity(new Intent(this, ActivityLoginRegister.class));
        }
        //Close activity
        finish();
    }
    //endregion

    //region TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        // Every edit in any of the four fields goes through setNextFocus, including programmatic
        // setText calls.
        setNextFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    //endregion

    //region OnKey
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        //Check if key is Backspace
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            //Move focus to previous EditText
            if(v.getId() == R.id.etPIN4){
                // Backspace on ACTION_DOWN moves focus to the previous field and selects its
                // digit, so the next digit typed replaces it. Returning false leaves the key event
                // unconsumed, so normal handling still runs.
                etPin3.requestFocus();
                etPin3.selectAll();
            }else if(v.getId() == R.id.etPIN3){
                etPin2.requestFocus();
                etPin2.selectAll();
            }else if(v.getId() == R.id.etPIN2){
                etPin1.requestFocus();
                etPin1.selectAll();
            }
        }
        return false;
    }
    //endregion
}
