/*
 * Shows the help screen: support contacts fetched from the server, entries that open FAQ,
 * legal-information and feedback screens, and the app version. onCreate first makes sure the
 * shared application state is set up, loading the user from local storage when userResponse is
 * empty, because the contacts request needs the user id. The contacts response is kept in a field.
 * The phone, feedback and legal click handlers read it later for the phone number and
 * countries_groups_id.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetCityContactsResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityHELP extends AppCompatActivity {
    private GlobalApplicationClass globalApplicationClass;
    private TextView tvPhoneNumber, tvEmail;
    private RelativeLayout layoutFAQ, layoutLegalInformation, layoutPraiseAndComplaints;
    private DialogLoading dialogLoading;
    private GetCityContactsResponse cityContactsResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        globalApplicationClass = (GlobalApplicationClass)getApplication();
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        layoutFAQ = (RelativeLayout) findViewById(R.id.btnFAQ);
        layoutLegalInformation = (RelativeLayout) findViewById(R.id.btnLegalInformation);
        layoutPraiseAndComplaints = (RelativeLayout) findViewById(R.id.btnPraiseAndComplaints);
        dialogLoading = new DialogLoading();
        // Init receives this activity as its Context and runs only when localStorage is not yet
        // set.
        if(globalApplicationClass.localStorage == null) {
            globalApplicationClass.Init(this);
        }
        // Loads the stored user only if none is in memory; a failure in the load is swallowed.
        if(globalApplicationClass.userResponse == null) {
            try {
                globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();
            } catch(Exception ex) {}
        }
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mailto address is whatever the email view currently shows, so it is the
                // server's address only after a successful fetch.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", tvEmail.getText().toString(), null));
                startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
            }
        });
        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the number from the stored response rather than from the view's text.
                globalApplicationClass.dialNumber(ActivityHELP.this, cityContactsResponse.phone_number);
            }
        });
        // Shown before the worker starts; the completion Runnable closes it in both branches.
        dialogLoading.ShowDialog(this);
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                cityContactsResponse = globalApplicationClass.api.GetCityContacts(globalApplicationClass.userResponse.user.id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                dialogLoading.CloseDialog();
                // On any response other than "ok", both contact fields are blanked.
                if(cityContactsResponse.response.equals("ok")) {
                    tvEmail.setText(cityContactsResponse.email);
                    tvPhoneNumber.setText(cityContactsResponse.phone_number);
                } else {
                    tvEmail.setText("");
                    tvPhoneNumber.setText("");
                }
            }
        }, ActivityHELP.this);
        layoutFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The FAQ entry passes type 2 to ActivityWebView; the legal entry below passes
                // type 3 plus countries_groups_id.
                startActivity(new Intent(ActivityHELP.this, ActivityWebView.class).putExtra("type", 2));
            }
        });
        layoutPraiseAndComplaints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // countries_groups_id comes from the fetched contacts response, not from an intent
                // extra.
                startActivity(new Intent(ActivityHELP.this, ActivityPraiseAndComplaints.class)
                        .putExtra("countries_groups_id", cityContactsResponse.countries_groups_id));
            }
        });
        layoutLegalInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityHELP.this, ActivityWebView.class).putExtra("type", 3)
                .putExtra("countries_groups_id", cityContactsResponse.countries_groups_id));
            }
        });
        // Looks up this app's own package, then replaces "[version]" in the app_name_version
        // string with versionName.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView)findViewById(R.id.tvVersion)).setText(getString(R.string.app_name_version).replace("[version]", pinfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version view keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
