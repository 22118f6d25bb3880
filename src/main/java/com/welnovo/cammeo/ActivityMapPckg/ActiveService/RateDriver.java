/*
 * Runs a five-star driver rating panel that lives inside the map screen held by the wrapper. The
 * constructor looks up the views, hides the panel and wires the star and submit clicks. Show opens
 * the panel for one service id and driver name, and each star tap stores selected_rating. The
 * submit button sends the user id, service id, rating and comment through the API on a
 * BackgroundWorker. A completion runnable then reads the response string, shows a toast and, on
 * "ok" or "service-rated", hides the panel; Hide and Show both reset the stars to zero.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.R;

public class RateDriver {
    private MapActiveServiceHolder wrapper;

    /**
     * Written by the background runnable and read afterwards by the completion runnable, so the
     * two runnables share the result through this field.
     */
    private SimpleResponse rateDriverResponse;

    /**
     * Zero means no star is chosen; it is still sent as-is if the user submits without tapping a
     * star.
     */
    private int selected_rating = 0;
    /**
     * Stays 0 until Show is called, and each Show call overwrites it with the service the next
     * submit will rate.
     */
    private int services_id = 0;

    private LinearLayout layoutRateDriverRoot;
    private EditText etDriverRatingComment;
    private TextView tvRateDriverName;

    private ImageView imgRateDriver1;
    private ImageView imgRateDriver2;
    private ImageView imgRateDriver3;
    private ImageView imgRateDriver4;
    private ImageView imgRateDriver5;

    private Button btnRateDriver;

    public RateDriver(MapActiveServiceHolder wrapper) {
        this.wrapper = wrapper;

        layoutRateDriverRoot = wrapper.map.findViewById(R.id.layoutRateDriverRoot);
        etDriverRatingComment = wrapper.map.findViewById(R.id.etDriverRatingComment);
        tvRateDriverName = wrapper.map.findViewById(R.id.tvRateDriverName);

        imgRateDriver1 = wrapper.map.findViewById(R.id.imgRateDriver1);
        imgRateDriver2 = wrapper.map.findViewById(R.id.imgRateDriver2);
        imgRateDriver3 = wrapper.map.findViewById(R.id.imgRateDriver3);
        imgRateDriver4 = wrapper.map.findViewById(R.id.imgRateDriver4);
        imgRateDriver5 = wrapper.map.findViewById(R.id.imgRateDriver5);

        btnRateDriver = wrapper.map.findViewById(R.id.btnRate);

        // The panel starts hidden; within this class only Show makes it visible.
        layoutRateDriverRoot.setVisibility(View.GONE);

        imgRateDriver1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDriverRating(1);
            }
        });
        imgRateDriver2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDriverRating(2);
            }
        });
        imgRateDriver3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDriverRating(3);
            }
        });
        imgRateDriver4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDriverRating(4);
            }
        });
        imgRateDriver5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDriverRating(5);
            }
        });

        // Draws all five stars empty and sets selected_rating to 0 before any tap happens.
        setDriverRating(0);

        btnRateDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled while the request runs, so a second tap cannot send a
                // second request; the completion runnable re-enables it whatever the outcome.
                btnRateDriver.setEnabled(false);
                wrapper.map.dialogLoading.ShowDialog(wrapper.map);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // The comment text is read from the EditText at send time, inside the
                        // background runnable, together with the rating stored at that moment.
                        rateDriverResponse = wrapper.map.globalApplicationClass.api.RateDriver(
                                wrapper.map.globalApplicationClass.userResponse.user.id,
                                services_id, selected_rating,
                                etDriverRatingComment.getText().toString()
                        );
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        btnRateDriver.setEnabled(true);
                        wrapper.map.dialogLoading.CloseDialog();

                        // A response string other than these three only closes the dialog and
                        // re-enables the button, and the panel stays open with its input kept.
                        if (rateDriverResponse.response.equals("connection-error")) {
                            new Toast(wrapper.map, R.string.toast_connection_error, true);
                        }
                        else if (rateDriverResponse.response.equals("service-rated")) {
                            // When the service was already rated, the panel is hidden but the
                            // comment text is kept; only the "ok" branch clears it.
                            new Toast(wrapper.map, R.string.toast_service_already_rated, true);
                            Hide();
                        }
                        else if (rateDriverResponse.response.equals("ok")) {
                            // On success the start-destination view is shown and the comment is
                            // cleared before Hide resets the name and stars.
                            wrapper.map.mapStartDestination.Show();
                            etDriverRatingComment.setText("");
                            new Toast(wrapper.map, R.string.toast_service_rating_ok, false);
                            Hide();
                        }
                    }
                }, wrapper.map);
            }
        });
    }

    public void Hide() {
        layoutRateDriverRoot.setVisibility(View.GONE);
        tvRateDriverName.setText("");
        setDriverRating(0);
    }

    public boolean isVisible() {
        // Returns false when the root view was not found, as well as when the panel is hidden or
        // gone.
        return (layoutRateDriverRoot != null && layoutRateDriverRoot.getVisibility() == View.VISIBLE);
    }

    /**
     * Resets the stars to zero but keeps any comment left from an earlier panel that was not rated
     * successfully.
     */
    public void Show(int services_id, String name) {
        this.services_id = services_id;
        layoutRateDriverRoot.setVisibility(View.VISIBLE);
        tvRateDriverName.setText(name);
        setDriverRating(0);
    }

    /**
     * Every star is first set to empty gray and then the first n are filled dark, so 3 fills stars
     * 1 to 3 and leaves 4 and 5 gray. A value outside 1 to 5, such as 0, leaves all five empty but
     * is still stored in selected_rating.
     */
    private void setDriverRating(int selected_rating) {
        this.selected_rating = selected_rating;

        imgRateDriver1.setImageResource(R.drawable.ic_star_empty_gray);
        imgRateDriver2.setImageResource(R.drawable.ic_star_empty_gray);
        imgRateDriver3.setImageResource(R.drawable.ic_star_empty_gray);
        imgRateDriver4.setImageResource(R.drawable.ic_star_empty_gray);
        imgRateDriver5.setImageResource(R.drawable.ic_star_empty_gray);

        if (selected_rating == 1)
            imgRateDriver1.setImageResource(R.drawable.ic_star_dark);
        else if (selected_rating == 2) {
            imgRateDriver1.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver2.setImageResource(R.drawable.ic_star_dark);
        }
        else if (selected_rating == 3) {
            imgRateDriver1.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver2.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver3.setImageResource(R.drawable.ic_star_dark);
        }
        else if (selected_rating == 4) {
            imgRateDriver1.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver2.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver3.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver4.setImageResource(R.drawable.ic_star_dark);
        }
        else if (selected_rating == 5) {
            imgRateDriver1.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver2.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver3.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver4.setImageResource(R.drawable.ic_star_dark);
            imgRateDriver5.setImageResource(R.drawable.ic_star_dark);
        }
    }
}
