/*
 * Lists the user's past services: onCreate shows a loading dialog, fetches the services by user id
 * in a BackgroundWorker and, on an "ok" reply, fills the list through MyServicesAdapter, whose
 * callback opens a details screen for the tapped service.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.ServiceArchive;
import com.welnovo.cammeo.API.Responses.GetMyServicesResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.MyServicesAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityMyServices extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;
    private DialogLoading dialogLoading;
    /**
     * Written by the background step and read by the follow-up step that fills the list.
     */
    private GetMyServicesResponse myServicesResponse;

    private ListView lvServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_services);

        globalApplicationClass = (GlobalApplicationClass)getApplication();

        lvServices = (ListView)findViewById(R.id.lvServices);

        dialogLoading = new DialogLoading();

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        dialogLoading.ShowDialog(ActivityMyServices.this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // If no user is held in memory, the one saved in local storage is loaded into the
                // shared state before its id is used.
                if(globalApplicationClass.userResponse == null || globalApplicationClass.userResponse.user == null) { globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser(); }
                myServicesResponse = globalApplicationClass.api.GetMyServices(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // A connection error closes the screen after the toast; a reply that is neither
                // this nor "ok" only closes the loading dialog, so the list stays empty.
                if(myServicesResponse.response.equals("connection-error"))
                {
                    new Toast(ActivityMyServices.this, R.string.toast_connection_error, true);
                    finish();
                }
                else if(myServicesResponse.response.equals("ok"))
                {
                    lvServices.setAdapter(new MyServicesAdapter(ActivityMyServices.this, R.layout.lv_item_my_service, myServicesResponse.services, new MyServicesAdapter.OnButtonClicked() {
                        @Override
                        public void onFavoriteIconClicked(int type, ServiceArchive serviceArchive) {
                            // Only callback type 1 opens the details screen, passing the service
                            // as a JSON string; other types are ignored here.
                            if (type == 1) {
                                startActivity(new Intent(ActivityMyServices.this, ActivityMyServicesDetails.class).putExtra("service", serviceArchive.ToJSON().toString()));
                            }
                        }
                    }));
                }
            }
        }, this);
    }

    @Override
    public void onBackPressed() { finish(); }
}
