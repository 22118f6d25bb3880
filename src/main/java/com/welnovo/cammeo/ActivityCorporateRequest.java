/*
 * Lets the signed-in user ask the server for a corporate account with one button. A tap shows the
 * loading dialog, disables the button and hands BackgroundWorker two Runnables. The first stores
 * the server reply in responseRequest and the second reads that field, closes the dialog and
 * re-enables the button. Of the replies, only "ok" closes the screen.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityCorporateRequest extends AppCompatActivity {

    // global application class reference
    private GlobalApplicationClass globalApplicationClass;
    // dialog loading reference
    private DialogLoading dialogLoading;
    // response for corporate request
    private SimpleResponse responseRequest;

    // button for request sending
    private Button btnSendRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_request);

        // get global application class
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        btnSendRequest = (Button) findViewById(R.id.btnSendCorporateAccount);

        // send request button
        btnSendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // initialize and show loading dialog
                if (dialogLoading == null)
                    dialogLoading = new DialogLoading();
                dialogLoading.ShowDialog(ActivityCorporateRequest.this);

                // disable button
                btnSendRequest.setEnabled(false);

                // send corporate account request to API
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Takes the id from the user response cached on the application object, so
                        // that user must already be loaded there.
                        responseRequest = globalApplicationClass.api.RequestCorporateAccount(globalApplicationClass.userResponse.user.id);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        // hide loading dialog
                        dialogLoading.CloseDialog();

                        // enable button
                        btnSendRequest.setEnabled(true);

                        // Replies are matched as exact strings. A reply other than the three
                        // checked here closes the dialog and leaves the screen open with no
                        // message.
                        if (responseRequest.response.equals("connection-error")) {
                            new Toast(ActivityCorporateRequest.this, R.string.toast_connection_error, true);
                            return;
                        }

                        if (responseRequest.response.equals("request-exists")) {
                            new Toast(ActivityCorporateRequest.this, R.string.toast_corporate_account_exists, true);
                            return;
                        }

                        // On success a toast is shown and the screen closes, so no second request
                        // can be sent from it.
                        if (responseRequest.response.equals("ok")) {
                            new Toast(ActivityCorporateRequest.this, R.string.toast_corporate_account_request_ok, false);
                            finish();
                            return;
                        }

                    }
                }, ActivityCorporateRequest.this);


            }
        });

        // back button
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Applies the enter/exit animations to this close. The system back key handled
                // below finishes without them.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
