/*
 * Shows four consent switches (newsletter, ride info, push and driver contact) and saves them for
 * the current user through ApplyGDPR. The "disable_back_button" extra picks one of two modes. When
 * it is false, the back arrow works and the stored settings are loaded into the switches first.
 * When it is true, the arrow is hidden, the system back press does nothing and the switches keep
 * their layout defaults. After an "ok" save the screen finishes, and it opens ActivityMap first
 * unless the "finish" extra is true.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GDPRResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityPrivacyPolicy extends AppCompatActivity {
    private Switch swNewsLetter, swRideInfo, swPush, swDriverContact;
    private Button btnContinue;

    /**
     * Set once from the Intent and read again by onBackPressed.
     */
    private boolean disable_back = false;
    private SimpleResponse gdprResponse;
    private GlobalApplicationClass globalApplicationClass;
    private GDPRResponse getGDPRResponse;
    private DialogLoading dialogLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        btnContinue = findViewById(R.id.btnContinue);
        disable_back = getIntent().getBooleanExtra("disable_back_button", false);
        swNewsLetter = findViewById(R.id.swNewsletter);
        swRideInfo = findViewById(R.id.swRideInfo);
        swPush = findViewById(R.id.swPush);
        swDriverContact = findViewById(R.id.swDriverContact);
        if(!disable_back){
            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
        });
            // Created only in this branch, which is the only place in this class that shows the
            // dialog.
            if(dialogLoading == null){
                dialogLoading = new DialogLoading();
            }
            dialogLoading.ShowDialog(this);
            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {
                    getGDPRResponse = globalApplicationClass.api.GetGDPR(globalApplicationClass.userResponse.user.id);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dialogLoading.CloseDialog();
                    // Any reply other than "ok", including a connection error, shows a toast and
                    // closes the screen, so the switches are never edited without loaded values.
                    if(getGDPRResponse.response.equals("ok")){

                        swDriverContact.setChecked(getGDPRResponse.can_be_contacted_by_driver);
                        swNewsLetter.setChecked(getGDPRResponse.can_send_newsletter);
                        swPush.setChecked(getGDPRResponse.can_send_push);
                        swRideInfo.setChecked(getGDPRResponse.can_send_service_end);

                    } else{
                        new Toast(ActivityPrivacyPolicy.this, R.string.toast_connection_error, true);
                        finish();
                    }
                }
            }, this);
        } else{
            findViewById(R.id.imgBack).setVisibility(View.INVISIBLE);
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No loading dialog is shown for the save, so the disabled button is the only sign
                // that a request is running.
                btnContinue.setEnabled(false);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // The switches are passed in the order newsletter, ride info, push, driver
                        // contact, which must match ApplyGDPR's parameter order.
                        gdprResponse = globalApplicationClass.api.ApplyGDPR(globalApplicationClass.userResponse.user.id, swNewsLetter.isChecked(), swRideInfo.isChecked(), swPush.isChecked(), swDriverContact.isChecked());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        btnContinue.setEnabled(true);
                        if(gdprResponse.response.equals("connection-error")){
                            new Toast(ActivityPrivacyPolicy.this, R.string.toast_connection_error, true);
                        } else if(gdprResponse.response.equals("ok")){
                            // When "finish" is absent or false, ActivityMap starts before this
                            // screen finishes; when it is true, the screen just closes back to
                            // whatever opened it.
                            if(!getIntent().getBooleanExtra("finish", false)){
                                startActivity(new Intent(ActivityPrivacyPolicy.this, ActivityMap.class));
                            }
                            finish();

                        }
                    }
                }, ActivityPrivacyPolicy.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In the mode without back, the system back press is ignored, so Continue is the only way
        // to leave.
        if(!disable_back){
            close();
        }
    }

    /**
     * Only calls finish; the arrow's handler adds the enter/exit transition after calling it.
     */
    private void close(){
        finish();
    }
}
