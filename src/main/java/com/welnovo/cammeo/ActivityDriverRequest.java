/*
 * Lets the logged-in user request a driver position for a chosen city group. On start it prefills
 * name, email and phone from the cached user. It then loads the groups in the background behind a
 * loading dialog, fills the city spinner and preselects the group whose id matches the
 * "countries_groups_id" extra. The submit button checks the fields in order, stopping at the first
 * failure with a toast and focus on that field. When every check passes, it sends the request in
 * the background and reports the server's answer. groupsResponse is shared by both steps: submit
 * looks up the group id by spinner position, which lines up because the spinner adapter is built
 * from that same list.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetGroupsResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.SpinnerSimpleObjectAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityDriverRequest extends AppCompatActivity {

    private EditText etFirstName, etLastName, etEmail, etPhoneNumber;
    private Spinner spinnerCity;
    private GlobalApplicationClass globalApplicationClass;
    /**
     * Filled by the groups load; its groups list is the spinner's data, so a spinner position is
     * also an index into it.
     */
    private GetGroupsResponse groupsResponse;
    /**
     * Written by the submit worker's first runnable and read by its completion runnable.
     */
    private SimpleResponse driverResponse;
    private DialogLoading dialogLoading;
    private Button btnSendRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_driver_request);
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        spinnerCity = findViewById(R.id.spinnerCity);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        btnSendRequest = findViewById(R.id.btnSubmitRequest);

        etFirstName.setText(globalApplicationClass.userResponse.user.first_name);
        etLastName.setText(globalApplicationClass.userResponse.user.last_name);
        etEmail.setText(globalApplicationClass.userResponse.user.email);
        etPhoneNumber.setText(globalApplicationClass.userResponse.user.phone_number);

        // Created once here and reused for the submit's loading dialog.
        dialogLoading = new DialogLoading();
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                groupsResponse = globalApplicationClass.api.GetGroups(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // Without the city list the form cannot be sent, so a connection error closes the
                // screen.
                if(groupsResponse.response.equals("connection-error")){
                    new Toast(ActivityDriverRequest.this, R.string.toast_connection_error, true);
                    finish();
                }else if(groupsResponse.response.equals("ok")){
                    spinnerCity.setAdapter(new SpinnerSimpleObjectAdapter(ActivityDriverRequest.this, groupsResponse.groups));
                    // Linear search for the matching id, e.g. group ids 4, 7, 9 with extra 7
                    // selects position 1. A missing extra reads as 0, and with no match the
                    // spinner keeps its default first item.
                    for(int i = 0; i <= groupsResponse.groups.size()-1; i++)
                        if(groupsResponse.groups.get(i).id == getIntent().getIntExtra("countries_groups_id", 0))
                        {
                            spinnerCity.setSelection(i);
                            break;
                        }
                }
            }
        }, this);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        btnSendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run top to bottom and only the first failing field is reported. Names
                // need at least two characters, so "Al" passes and "A" fails.
                if(etFirstName.getText().toString().length() < 2){
                    new Toast(ActivityDriverRequest.this, R.string.toast_first_name_not_entered, true);
                    etFirstName.requestFocus();
                    etFirstName.selectAll();
                }else if(etLastName.getText().length() < 2){
                    new Toast(ActivityDriverRequest.this, R.string.toast_last_name_not_entered, true);
                    etLastName.requestFocus();
                    etLastName.selectAll();
                }else if(etEmail.getText().toString().equals("") || !etEmail.getText().toString().contains(".") || !etEmail.getText().toString().contains("@")){
                    new Toast(ActivityDriverRequest.this, R.string.toast_email_not_entered, true);
                    etEmail.requestFocus();
                    etEmail.selectAll();
                }else if(etPhoneNumber.getText().toString().equals("") || etPhoneNumber.getText().toString().length() < 5){
                    new Toast(ActivityDriverRequest.this, R.string.toast_invalid_phone_number, true);
                    etPhoneNumber.requestFocus();
                    etPhoneNumber.selectAll();
                }else if(spinnerCity.getSelectedItemPosition() < 0){
                    // The spinner is filled from the groups only on an "ok" load, so with no
                    // groups it has no selection.
                    new Toast(ActivityDriverRequest.this, R.string.toast_connection_error, true);
                }else{
                    // The button stays disabled while the request is in flight so repeated taps
                    // cannot send it twice; the completion runnable enables it again.
                    btnSendRequest.setEnabled(false);
                    dialogLoading.ShowDialog(ActivityDriverRequest.this);
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            // The group id is read from groupsResponse at the spinner's position,
                            // which matches because the adapter was built from that list.
                            driverResponse = globalApplicationClass.api.RequestDriverPosition(globalApplicationClass.userResponse.user.id,
                                    groupsResponse.groups.get(spinnerCity.getSelectedItemPosition()).id,
                                    etFirstName.getText().toString(),
                                    etLastName.getText().toString(),
                                    etPhoneNumber.getText().toString(),
                                    etEmail.getText().toString());
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            btnSendRequest.setEnabled(true);
                            dialogLoading.CloseDialog();
                            // Connection errors and "request-exists" each show a toast and keep
                            // the form open with its input, so the user can retry or leave.
                            if(driverResponse.response.equals("connection-error")){
                                new Toast(ActivityDriverRequest.this, R.string.toast_connection_error, true);
                            }else if(driverResponse.response.equals("request-exists")){
                                new Toast(ActivityDriverRequest.this, R.string.toast_driver_request_exists, true);
                            }else if(driverResponse.response.equals("ok")){
                                new Toast(ActivityDriverRequest.this, R.string.toast_driver_request_ok, false);
                                // Only an "ok" answer closes the screen.
                                finish();
                            }
                        }
                    }, ActivityDriverRequest.this);
                }
            }
        });
    }
    /**
     * Back finishes without the enter/exit animation that the back image applies.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
