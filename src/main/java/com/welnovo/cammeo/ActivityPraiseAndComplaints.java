/*
 * Lets the user pick a praise-or-complaint type and send free text about a country group and,
 * optionally, a service, both read from Intent extras that default to 0. onCreate shows a loading
 * dialog and fetches the types in the background. The completion step either fills the spinner or
 * finishes the screen. Submit rejects empty text, disables itself and sends the selected type id
 * with the text, then closes the screen on an "ok" reply. Each background Runnable hands its reply
 * to its completion Runnable through a field.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.PraiseAndComplaintType;
import com.welnovo.cammeo.API.Responses.GetPraisEndComplaintsTypesResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.SpinnerPraiseAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import java.util.ArrayList;
import java.util.List;

public class ActivityPraiseAndComplaints extends AppCompatActivity {
    private Spinner spinnerType;
    private EditText etText;
    private Button btnSubmit;

    private GlobalApplicationClass globalApplicationClass;
    private DialogLoading dialogLoading;
    private int countries_groups_id = 0, services_id = 0;
    private GetPraisEndComplaintsTypesResponse praiseEndComplaintsTypesResponse;
    /**
     * Starts empty so the service filter can append to it; with no service it is replaced by the
     * response's own list.
     */
    private List<PraiseAndComplaintType> types = new ArrayList<>();
    private SimpleResponse statusResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise_and_complaints);
        dialogLoading = new DialogLoading();
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        spinnerType = findViewById(R.id.spinnerType);
        etText = findViewById(R.id.etText);
        btnSubmit = findViewById(R.id.btnSubmit);
        // 0 means no group was passed, since getIntExtra returns the default when the extra is
        // absent.
        countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
        // A non-zero value limits the spinner to service-related types further down.
        services_id = getIntent().getIntExtra("services_id", 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length text is rejected; text made only of spaces passes and is
                // sent.
                if(etText.getText().toString().length() == 0){
                    new Toast(ActivityPraiseAndComplaints.this, R.string.toast_no_text_entered, true);
                } else{
                    // Stays disabled until the reply arrives, so repeated taps cannot send the
                    // same message twice.
                    btnSubmit.setEnabled(false);
                    dialogLoading.ShowDialog(ActivityPraiseAndComplaints.this);
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {

                            // Read on the worker thread, so the spinner position must index the
                            // filtered list, not the full response; a tap before loading ends
                            // makes get() throw.
                            statusResponse = globalApplicationClass.api.LogPraiseAndComplaint(globalApplicationClass.userResponse.user.id, services_id, countries_groups_id, types.get(spinnerType.getSelectedItemPosition()).id, etText.getText().toString());
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.CloseDialog();
                            btnSubmit.setEnabled(true);
                            // Any reply other than "connection-error" or "ok" re-enables the
                            // button and leaves the screen open with no message.
                            if(statusResponse.response.equals("connection-error")){
                                new Toast(ActivityPraiseAndComplaints.this, R.string.toast_connection_error, true);
                            } else if(statusResponse.response.equals("ok")) {
                                new Toast(ActivityPraiseAndComplaints.this, R.string.toast_praise_log_ok, false);
                                finish();
                            }
                        }
                    }, ActivityPraiseAndComplaints.this);
                }
            }
        });

        // Shown before the request starts and closed first thing in the completion step, whatever
        // the reply.
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                praiseEndComplaintsTypesResponse = globalApplicationClass.api.GetPraiseAndComplaintsResponse(countries_groups_id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                if(praiseEndComplaintsTypesResponse.response.equals("connection-error")){
                    new Toast(ActivityPraiseAndComplaints.this, R.string.toast_connection_error, true);
                    finish();
                } else if(praiseEndComplaintsTypesResponse.response.equals("ok")){
                    // An "ok" reply with no types is handled like a connection error, because the
                    // spinner would have nothing to select.
                    if(praiseEndComplaintsTypesResponse.types.size() == 0){
                        new Toast(ActivityPraiseAndComplaints.this, R.string.toast_connection_error, true);
                        finish();
                    } else{
                        // Example: with services_id 5 and types A (service_related) and B (not),
                        // only A is offered; if no type qualifies, the screen closes.
                        if(services_id != 0){
                            for(PraiseAndComplaintType type: praiseEndComplaintsTypesResponse.types){
                                if(type.service_related){
                                    types.add(type);
                                }
                            }
                            if(types.size() == 0){
                                new Toast(ActivityPraiseAndComplaints.this, R.string.toast_connection_error, true);
                                finish();
                                // Returning here skips setAdapter, so the spinner is never given
                                // an empty list.
                                return;
                            }
                        } else {
                            // The field now refers to the response's list itself, so spinner
                            // positions index the same entries the response holds.
                            types = praiseEndComplaintsTypesResponse.types;
                        }
                        spinnerType.setAdapter(new SpinnerPraiseAdapter(ActivityPraiseAndComplaints.this, types));
                    }
                }
            }
        }, ActivityPraiseAndComplaints.this);

    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
