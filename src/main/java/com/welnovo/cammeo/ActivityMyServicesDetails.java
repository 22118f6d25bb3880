/*
 * Shows the details of one archived service, passed in as a JSON string under the "service" intent
 * extra. onCreate parses that string into a ServiceArchive, fills the text views, darkens rating
 * stars through setRating and starts a ThumbnailLoader for the route map. The loader's callback
 * either shows the bitmap or leaves a failure message in the status text. The parsed service stays
 * in a field so the report button can later pass its country group and service ids to
 * ActivityPraiseAndComplaints. Any exception while parsing or filling the views closes the
 * activity.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.ServiceArchive;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.ThumbnailLoader;

import org.json.JSONObject;

public class ActivityMyServicesDetails extends AppCompatActivity {

    /**
     * Global Application class
     */
    private GlobalApplicationClass globalApplicationClass;

    private ImageView imgMapRoute;
    private TextView tvImageStatus;
    private Button btnReportService;
    /**
     * Parsed once in onCreate and read again by the report button's listener, which needs its
     * countries_groups_id and services_id.
     */
    private ServiceArchive service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_services_details);
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        imgMapRoute = (ImageView)findViewById(R.id.imgStaticMapRoute);
        tvImageStatus = (TextView)findViewById(R.id.tvImageStatus);
        btnReportService = (Button) findViewById(R.id.btnReportService);

        Intent intent = getIntent();

        try {
            // A missing extra or malformed JSON throws here and lands in the catch, which finishes
            // the activity before any view is filled.
            service = new ServiceArchive().ParseJSON(new JSONObject(intent.getStringExtra("service")));

            ((TextView)findViewById(R.id.tvTitleServiceNumber)).setText("#" + String.valueOf(service.services_id));
            ((TextView)findViewById(R.id.tvFromAddress)).setText(service.from_house_no.equals("") || service.from_house_no.equals("0") ?  service.from_address : service.from_address + " " + service.from_house_no);
            ((TextView)findViewById(R.id.tvFromCity)).setText(service.from_city);
            ((TextView)findViewById(R.id.tvToAddress)).setText(service.to_house_no.equals("") || service.to_house_no.equals("0") ? service.to_address : service.to_address + " " + service.to_house_no);
            ((TextView)findViewById(R.id.tvToCity)).setText(service.to_city);
            ((TextView)findViewById(R.id.tvPrice)).setText(service.alternativeCurrency == null ? String.valueOf(service.price) + " " + service.currency : String.valueOf(service.price) + " " + service.currency + " ( " + service.alternativeCurrency.price + " " + service.alternativeCurrency.currency + " )");
            ((TextView)findViewById(R.id.tvPaymentMethod)).setText(globalApplicationClass.api.PaymentToString(this,service.payment_method));
            ((TextView)findViewById(R.id.tvDistance)).setText(String.valueOf(service.distance) + " km");
            ((TextView)findViewById(R.id.tvDate)).setText(service.date_service_end);
            ((TextView)findViewById(R.id.tvServiceStartTime)).setText(service.time_service_start);
            ((TextView)findViewById(R.id.tvServiceEndTime)).setText(service.time_service_end);
            ((TextView)findViewById(R.id.tvDriver)).setText(service.worker);
            ((TextView)findViewById(R.id.tvCarNumber)).setText(String.valueOf(service.car_number));
            // Only ratings 1 to 5 change any star; any other value leaves all five at their layout
            // images.
            setRating(service.rating);

            // The status text is made visible before any loading and is hidden only once a bitmap
            // arrives, so it covers both the empty-url case and the failed-load case.
            tvImageStatus.setVisibility(View.VISIBLE);

            // An empty static_map_url skips the loader entirely, and the status then reads as no
            // route image.
            if (service.static_map_url.equals("")){
                //No Image url was provided
                tvImageStatus.setText(R.string.route_image_none);
            } else {
                // Load the image!
                new ThumbnailLoader(this, service.static_map_url).setOnLoadingFinished(new ThumbnailLoader.OnLoadingFinished() {
                    @Override
                    public void onLoadingFinished(Bitmap bitmap) {
                        // A null bitmap marks a failed load: the image view is left untouched and
                        // the status stays visible with the failure text.
                        if (bitmap == null) {
                            tvImageStatus.setText(R.string.route_image_failed);
                        } else {
                            imgMapRoute.setImageBitmap(bitmap);
                            tvImageStatus.setVisibility(View.GONE);
                        }
                    }
                });
            }

            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing first and then setting the transition plays the enter/exit
                    // animations for this close, unlike the system back handled in onBackPressed.
                    finish();
                    overridePendingTransition(R.anim.enter,R.anim.exit);
                }
            });

            btnReportService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both ids come from the service parsed above, so the complaints screen
                    // receives the same service this screen shows.
                    startActivity(new Intent(ActivityMyServicesDetails.this, ActivityPraiseAndComplaints.class)
                    .putExtra("countries_groups_id",service.countries_groups_id)
                    .putExtra("services_id",service.services_id));
                }
            });
        } catch (Exception e){
            // Closing on any failure means a bad or missing extra never leaves a half-filled
            // screen.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without the custom transition used by the back image.
        finish();
    }

    // ## ╒════════════════════════════════════════════════════════════════════════════════════════╕
    // ## │                                     HELPER METHODS                                     │
    // ## └────────────────────────────────────────────────────────────────────────────────────────┘

    private void setRating(int rating) {
        // Each branch darkens stars 1 through rating. For example, rating 3 sets stars 1 to 3 to
        // ic_star_dark and leaves 4 and 5 as they were, while 0, negative or above-5 values match
        // no branch.
        if (rating == 1){
            ((ImageView)findViewById(R.id.imgRatingStar1)).setImageResource(R.drawable.ic_star_dark);
        } else if (rating == 2){
            ((ImageView)findViewById(R.id.imgRatingStar1)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar2)).setImageResource(R.drawable.ic_star_dark);
        } else if (rating == 3){
            ((ImageView)findViewById(R.id.imgRatingStar1)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar2)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar3)).setImageResource(R.drawable.ic_star_dark);
        } else if (rating == 4){
            ((ImageView)findViewById(R.id.imgRatingStar1)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar2)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar3)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar4)).setImageResource(R.drawable.ic_star_dark);
        } else if (rating == 5){
            ((ImageView)findViewById(R.id.imgRatingStar1)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar2)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar3)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar4)).setImageResource(R.drawable.ic_star_dark);
            ((ImageView)findViewById(R.id.imgRatingStar5)).setImageResource(R.drawable.ic_star_dark);
        }
    }
}
