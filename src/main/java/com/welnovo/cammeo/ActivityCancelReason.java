/*
 * Shows the cancel reasons the api returns for a country group, and sends the reason the user taps
 * for the service id from the intent. The list loads as soon as the screen is created. A tap reads
 * its reason text from getCancelReasonsResponse by position, so taps depend on that load having
 * succeeded. The screen closes when the reasons fail to load, when there are none, or when the
 * chosen reason is accepted.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetCancelReasonsResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.CancelReasonAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityCancelReason extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private DialogLoading dialogLoading;

    private ListView lvReasons;

    private int countries_groups_id;
    private int services_id;

    private GetCancelReasonsResponse getCancelReasonsResponse;
    private SimpleResponse cancelServiceResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_reason);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // Created once and reused for each send.
        dialogLoading = new DialogLoading();

        lvReasons = (ListView) findViewById(R.id.lvReasons);

        // Both ids are 0 when the extra is missing.
        countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
        services_id = getIntent().getIntExtra("services_id", 0);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending any reason.
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        lvReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(position >= 0){

                    //send the selected reason to api
                    dialogLoading.ShowDialog(ActivityCancelReason.this);
                    // The tapped position indexes the same reasons list the adapter was built
                    // from, and only that reason's text is sent along with services_id.
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            //send reason to api
                            cancelServiceResponse = globalApplicationClass.api.SetCancelReason(
                                    services_id,
                                    getCancelReasonsResponse.reasons.get(position).reason
                            );
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.CloseDialog();
                            // A connection error keeps the list on screen so the user can tap
                            // again; any other answer except "ok" changes nothing.
                            if(cancelServiceResponse.response.equals("connection-error")){
                                new Toast(ActivityCancelReason.this, R.string.toast_connection_error, true);
                            }
                            else if(cancelServiceResponse.response.equals("ok")){
                                finish();
                            }
                        }
                    }, ActivityCancelReason.this);

                }

            }
        });

        //get reasons
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                getCancelReasonsResponse = globalApplicationClass.api.GetCancelReasons(countries_groups_id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A connection error or an empty "ok" list closes the screen at once. Any other
                // answer that is not "ok" leaves the list empty.
                if(getCancelReasonsResponse.response.equals("connection-error") || (getCancelReasonsResponse.response.equals("ok") && getCancelReasonsResponse.reasons.size() == 0)){
                    finish();
                }
                else if(getCancelReasonsResponse.response.equals("ok")){
                    CancelReasonAdapter cancelReasonAdapter = new CancelReasonAdapter(ActivityCancelReason.this, R.layout.lv_item_simple, getCancelReasonsResponse.reasons);
                    lvReasons.setAdapter(cancelReasonAdapter);
                }
            }
        }, ActivityCancelReason.this);

    }

    // back button is ignored on this screen
    @Override
    public void onBackPressed() {
    }
}
