/*
 * Drives the bottom panel shown while a service is accepted. The constructor looks up the views on
 * the holder's map activity, hides the panel and wires the buttons for calling, changing
 * destination or payment, cancelling and sharing. SetServiceData fills the ETA, car and driver
 * text and stores the service and car position, which the call, destination, payment and
 * cancel-success handlers read, so it has to run before those are tapped. Show slides the panel
 * between a fully shown and a partly hidden position by changing its bottom margin, keeping the
 * map padding and the my-location button in step, and Hide resets it. ShowStories builds a row of
 * story rings, logs each view on a new thread, and opens the stories screen once a click has been
 * logged.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.Service;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.ActivityAutocomplete;
import com.welnovo.cammeo.ActivityCancelReason;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.OnSwipeTouchListener;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.StoriesActivity;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.ThumbnailLoader;
import com.welnovo.cammeo.ActivityPaymentMethod;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;
import com.google.android.gms.maps.model.LatLng;
import com.qintong.library.InsLoadingView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAccepted {
    /**
     * Gives access to the map activity (map) and the latest status response; every view lookup,
     * dialog and activity start in this class goes through it.
     */
    private MapActiveServiceHolder wrapper;

    private LinearLayout layoutRootServiceAccepted;
    private ImageView imgServiceAcceptedClose;
    private TextView tvETA;
    private TextView tvCarNumber;
    private TextView tvCarMake;
    private TextView tvWorker;
    private RelativeLayout btnCallDriver;
    private LinearLayout layoutAcceptedStories;
    private HorizontalScrollView layoutScrollViewRoot;

    private LinearLayout btnChangeDestination;
    private LinearLayout btnAcceptedChangePaymentMethod;
    private RelativeLayout btnCancelRideAccepted;
    private RelativeLayout btnShareRideAccepted;

    /**
     * Set only by SetServiceData and null until then, so the handlers that read it rely on that
     * call having happened first.
     */
    private Service service;

    public ServiceAccepted(MapActiveServiceHolder mapWrapper){
        wrapper = mapWrapper;

        layoutRootServiceAccepted = wrapper.map.findViewById(R.id.layoutRootServiceAccepted);
        imgServiceAcceptedClose = wrapper.map.findViewById(R.id.imgServiceAcceptedClose);
        tvETA = wrapper.map.findViewById(R.id.tvAcceptedETA);
        tvCarNumber = wrapper.map.findViewById(R.id.tvAcceptedCarNumber);
        tvCarMake = wrapper.map.findViewById(R.id.tvAcceptedCarMake);
        tvWorker = wrapper.map.findViewById(R.id.tvAcceptedWorker);
        btnCallDriver = wrapper.map.findViewById(R.id.btnAcceptedCallDriver);
        layoutAcceptedStories = wrapper.map.findViewById(R.id.layoutAcceptedStories);
        btnChangeDestination = wrapper.map.findViewById(R.id.btnChangeDestination);
        btnAcceptedChangePaymentMethod = wrapper.map.findViewById(R.id.btnAcceptedChangePaymentMethod);
        btnCancelRideAccepted = wrapper.map.findViewById(R.id.btnCancelRideAccepted);
        btnShareRideAccepted = wrapper.map.findViewById(R.id.btnShareRideAccepted);
        layoutScrollViewRoot = wrapper.map.findViewById(R.id.layoutScrollViewRoot);


        // Starts hidden; the only place that makes the panel visible again is Show.
        layoutRootServiceAccepted.setVisibility(View.GONE);

        imgServiceAcceptedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the panel: if the last request was LAYOUT_MARGIN_SMALL it goes to
                // LAYOUT_MARGIN_FULL, otherwise to LAYOUT_MARGIN_SMALL.
                Show(LAYOUT_MARGIN == LAYOUT_MARGIN_SMALL ? LAYOUT_MARGIN_FULL:LAYOUT_MARGIN_SMALL, true);
            }
        });
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Calling is refused with a toast once the service has started. Before that, the
                // number comes from the car position given to SetServiceData, and nothing happens
                // if there is none.
                if(service.service_started){
                    new Toast(wrapper.map, R.string.toast_call_driver_disabled_in_active_service, true);
                } else {
                    if(carPosition != null)
                        wrapper.map.globalApplicationClass.dialNumber(wrapper.map, carPosition.car_phone_number);
                }
            }
        });
        btnChangeDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 3 and the destination list as JSON text ask the autocomplete screen to
                    // edit this service's destinations. The service is identified by the countries
                    // group and service id pair used throughout this class.
                    wrapper.map.startActivity(new Intent(wrapper.map, ActivityAutocomplete.class)
                            .putExtra("type", 3)
                            .putExtra("destinations", service.GetDestinationJSONArray().toString())
                            .putExtra("countries_groups_id", service.countries_groups_id)
                            .putExtra("services_id", service.services_id)
                    );
                }
        });
        btnAcceptedChangePaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the whole service as JSON with type 2, plus the card processor of the
                // current group, or an empty string when there is no current group.
                wrapper.map.startActivity(new Intent(wrapper.map, ActivityPaymentMethod.class)
                        .putExtra("service", service.GetJSON().toString())
                        .putExtra("type", 2)
                        .putExtra("processor", wrapper.map.getAvailableCarsResponse.currentGroup == null ? "" : wrapper.map.getAvailableCarsResponse.currentGroup.card_processor)
                );
            }
        });
        btnCancelRideAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogConfirm().ShowDialog(wrapper.map, wrapper.map.getString(R.string.dialog_cancel_service_title), wrapper.map.getString(R.string.dialog_cancel_service_message), new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the user confirms. Without a status response there is no
                        // service id to cancel, so it returns without doing anything.
                        if(wrapper.serviceStatusResponse == null)
                            return;

                        // The button stays disabled and the loading dialog stays open until the
                        // second runnable below runs; that runnable undoes both whatever the
                        // result.
                        btnCancelRideAccepted.setEnabled(false);
                        if(wrapper.map.dialogLoading == null)
                            wrapper.map.dialogLoading = new DialogLoading();

                        wrapper.map.dialogLoading.ShowDialog(wrapper.map);

                        // The first runnable makes the request and stores the result in
                        // cancelServiceResponse. The second runnable reads that field, so the two
                        // share it.
                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {

                                try{
                                    cancelServiceResponse = wrapper.map.globalApplicationClass.api.CancelService(
                                            wrapper.map.globalApplicationClass.userResponse.user.id,
                                            wrapper.serviceStatusResponse.service.countries_groups_id,
                                            wrapper.serviceStatusResponse.service.services_id);
                                } catch (Exception ex){
                                    // Any exception is turned into the invalid-services_id code,
                                    // so the user sees the canceled-or-finished toast.
                                    cancelServiceResponse = new SimpleResponse();
                                    cancelServiceResponse.response = "invalid-services_id";
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                wrapper.map.dialogLoading.CloseDialog();
                                btnCancelRideAccepted.setEnabled(true);

                                // Both connection-error and invalid-user_id show the
                                // connection-error toast. A response not listed here just closes
                                // the dialog, with no message.
                                if(cancelServiceResponse.response.equals("connection-error")){
                                    new Toast(wrapper.map, R.string.toast_connection_error, true);
                                } else if(cancelServiceResponse.response.equals("invalid-user_id")){
                                    new Toast(wrapper.map, R.string.toast_connection_error, true);
                                } else if(cancelServiceResponse.response.equals("invalid-services_id")){
                                    new Toast(wrapper.map, R.string.toast_service_canceled_or_finished, true);
                                } else if(cancelServiceResponse.response.equals("cannot_cancel_after_timeout")){
                                    new Toast(wrapper.map, R.string.toast_service_cancel_timeout, true);
                                } else if(cancelServiceResponse.response.equals("ok")){
                                    new Toast(wrapper.map, R.string.toast_service_cancel_ok, true);

                                    // After a successful cancel, the reason screen opens for the
                                    // same service. Its ids come from the service set by
                                    // SetServiceData, not from the status response used for the
                                    // request.
                                    wrapper.map.startActivity(new Intent(wrapper.map, ActivityCancelReason.class)
                                            .putExtra("countries_groups_id", service.countries_groups_id)
                                            .putExtra("services_id", service.services_id)

                                    );
                                }

                            }
                        }, wrapper.map);
                    }
                }, null);
            }
        });
        btnShareRideAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the status response's service. The tracking-link template gets its
                // two placeholders filled with that service's ids, and the result replaces the
                // link placeholder in the share message.
                if(wrapper.serviceStatusResponse != null && wrapper.serviceStatusResponse.service != null)
                    wrapper.map.globalApplicationClass.Share(wrapper.map,
                        wrapper.map.getString(R.string.share_ride_title),
                        wrapper.map.getString(R.string.share_ride_message)
                            .replace("[mobile-tracking-link]", wrapper.map.getString(R.string.mobile_sharing_url)
                                    .replace("[services_id]", String.valueOf(wrapper.serviceStatusResponse.service.services_id))
                                    .replace("[countries_groups_id]", String.valueOf(wrapper.serviceStatusResponse.service.countries_groups_id))
                            )

                    );
            }
        });

        // An empty listener still makes the panel clickable, so taps on it are consumed by the
        // panel.
        layoutRootServiceAccepted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Swipe up requests LAYOUT_MARGIN_SMALL, which Show animates to a bottom margin of 0, and
        // swipe down requests LAYOUT_MARGIN_FULL. Sideways swipes are consumed and do nothing.
        layoutRootServiceAccepted.setOnTouchListener(new OnSwipeTouchListener()
        {
            @Override
            public boolean onSwipeTop() {
                Show(LAYOUT_MARGIN_SMALL, true);
                return true;
            }

            @Override
            public boolean onSwipeBottom() {
                Show(LAYOUT_MARGIN_FULL, true);
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                return true;
            }
        });
    }

    /**
     * Written by the background cancel request and read by its completion runnable.
     */
    private SimpleResponse cancelServiceResponse;

    public void ShowServiceRoute(List<LatLng> route){
        // Any earlier route is cleared in both branches; a null or empty list leaves the map with
        // no route at all.
        if(route == null || route.size() == 0){
            wrapper.map.mapObjects.ClearRoutes();
            return;
        }

        wrapper.map.mapObjects.ClearRoutes();
        wrapper.map.mapObjects.AddRoute(route);
    }



    /**
     * Clicks send this whole list to the stories screen, not only the tapped story.
     */
    private List<ServiceStatusResponse.Story> lastStories;
    private boolean stories_shown = false;
    private SimpleResponse storyClickLogResponse;

    /**
     * The first non-null list passed in is kept in lastStories until Hide clears it. Later lists
     * are ignored, and the thumbnails are built only once per Hide cycle. A repeat call leaves the
     * row as it is.
     */
    public void ShowStories(List<ServiceStatusResponse.Story> stories){
        if(lastStories == null)
            lastStories = stories;

        if(stories_shown)
            return;

        layoutAcceptedStories.removeAllViews();

        stories_shown = true;

        // One ring view per story, in list order; the index is captured so a click can open the
        // stories screen at that story.
        for (int i = 0; i <= lastStories.size() - 1; i++){
            final InsLoadingView imgStory = new InsLoadingView(wrapper.map);
            final int position = i;
            imgStory.setScaleType(ImageView.ScaleType.FIT_XY);

            // Each ring is a square of 108 converted through PxToDp, with 8 px margins on each
            // side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    GlobalApplicationClass.PxToDp(wrapper.map, 108),
                    GlobalApplicationClass.PxToDp(wrapper.map, 108));
            params.setMargins(8, 0, 8, 0);

            imgStory.setLayoutParams(params);
            imgStory.setStartColor(wrapper.map.getResources().getColor(R.color.green));
            imgStory.setEndColor(wrapper.map.getResources().getColor(R.color.green));
            imgStory.setCircleDuration(4000);
            imgStory.setRotateDuration(20000);

            layoutAcceptedStories.setGravity(Gravity.CENTER);
            layoutAcceptedStories.addView(imgStory);

            // The thumbnail loads asynchronously, but the view is logged at once for every story,
            // even before its image arrives.
            addStoryThumbnail(position, imgStory, lastStories.get(position));
            logStoryView(lastStories.get(position));
        }


        // If no stories, hide the entire layout
        if(lastStories.size() == 0){
            // An empty list hides both the row and its scroll view. A non-empty list shows them
            // again if they are gone, for example after an earlier empty list.
            layoutAcceptedStories.setVisibility(View.GONE);
            layoutScrollViewRoot.setVisibility(View.GONE);
        }else{
            if(layoutAcceptedStories.getVisibility() == View.GONE){
                layoutAcceptedStories.setVisibility(View.VISIBLE);
                layoutScrollViewRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fires one request per story on a new thread and does not read the result. It uses the
     * service field, so SetServiceData must already have run.
     */
    private void logStoryView(final ServiceStatusResponse.Story story){
        new Thread(new Runnable() {
            @Override
            public void run() {
                wrapper.map.globalApplicationClass.api.LogStoryView(
                        wrapper.map.globalApplicationClass.userResponse.user.id,
                        story,
                        service.services_id);
            }
        }).start();
    }
    private void addStoryThumbnail(final int position, final InsLoadingView img, final ServiceStatusResponse.Story story){

        // A failed load (null bitmap) leaves the ring in its default state with no click listener,
        // so that story cannot be opened from the row.
        new ThumbnailLoader(wrapper.map, story.thumbnail_url).setOnLoadingFinished(new ThumbnailLoader.OnLoadingFinished() {
            @Override
            public void onLoadingFinished(Bitmap thumb) {
                if(thumb != null){
                    img.setStatus(InsLoadingView.Status.UNCLICKED);
                    img.setImageBitmap(thumb);
                    setImgListener(img, position, story);
                }
            }
        });
    }

    private void setImgListener(final InsLoadingView storyImg, final int position, final ServiceStatusResponse.Story story){
        storyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ring is marked clicked at once. The stories screen opens only if the click
                // log returns ok; otherwise the tap has no further effect.
                storyImg.setStatus(InsLoadingView.Status.CLICKED);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        storyClickLogResponse = wrapper.map.globalApplicationClass.api.LogStoryClick(
                                wrapper.map.globalApplicationClass.userResponse.user.id,
                                story,
                                service.services_id);

                        if(storyClickLogResponse.response.equals("ok")){
                            // The log request runs off the UI thread, so starting the activity is
                            // posted back to it.
                            wrapper.map.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The full story list goes over as JSON with the tapped index,
                                    // so the screen can start at that story.
                                    wrapper.map.startActivity(new Intent(wrapper.map, StoriesActivity.class)
                                        .putExtra("stories", ListToJSONArray(lastStories).toString())
                                        .putExtra("position", position));
                                }
                            });
                        }

                    }
                }).start();
            }
        });

    }
    /**
     * Builds one JSON object with seven fields per story, in list order. If a put throws, the loop
     * stops and the objects already added are returned.
     */
    private JSONArray ListToJSONArray(List<ServiceStatusResponse.Story> list){
        JSONArray jsonArray = new JSONArray();
        try {
            for (ServiceStatusResponse.Story item:list){
                jsonArray.put(new JSONObject()
                        .put("id", item.id)
                        .put("thumbnail_url", item.thumbnail_url)
                        .put("media_url", item.media_url)
                        .put("media_type", item.media_type)
                        .put("click_action_url", item.click_action_url)
                        .put("media_id", item.media_id)
                        .put("media_title", item.media_title)

                );
            }
        }catch (Exception ex){
        }
        return jsonArray;
    }


    public boolean isVisible(){
        // False before the panel is found, and while it is gone or invisible, including the short
        // invisible phase of a Show without animation.
        return layoutRootServiceAccepted != null && layoutRootServiceAccepted.getVisibility() == View.VISIBLE;
    }

    private ServiceStatusResponse.ActiveCarPosition carPosition;

    /**
     * The ETA line is chosen in this order. A started service shows the started text. Otherwise
     * on_address overrides any ETA text. Otherwise an eta of 0 shows the arriving-soon text, and
     * an eta of, for example, 5 is put into the [eta] placeholder.
     */
    public void SetServiceData(Service service, ServiceStatusResponse.ActiveCarPosition carPosition){
        this.service = service;
        this.carPosition = carPosition;

        if(!service.service_started){
            if(service.eta == 0){
                tvETA.setText(wrapper.map.getString(R.string.accepted_service_vehicle_arriving_soon));
            }
            else {
                tvETA.setText(wrapper.map.getString(R.string.accepted_eta_time).replace("[eta]", String.valueOf(service.eta)));
            }

            if(service.on_address){
                tvETA.setText(wrapper.map.getString(R.string.vehicle_on_address));
            }
        }
        else {
            tvETA.setText(wrapper.map.getString(R.string.service_started));
        }


        tvCarNumber.setText(carPosition.car_display);
        tvCarMake.setText(carPosition.car_make);

        // An empty worker string hides the worker line completely.
        if(carPosition.worker.equals("")){
            tvWorker.setVisibility(View.GONE);
        }else{
            tvWorker.setVisibility(View.VISIBLE);
            tvWorker.setText(carPosition.worker);
        }

        // The start marker is rebuilt from street, house number and the ETA.
        wrapper.map.mapObjects.ClearAddressMarkers();
        wrapper.map.markerStartAddress.setData(service.from_address + " " + service.from_house_no, String.valueOf(service.eta));

        btnCallDriver.setVisibility(service.call_car_enabled ? View.VISIBLE : View.GONE);

        // Cancelling is offered only before the service starts, just as calling the driver is
        // refused once it has started.
        if(!service.service_started)
            btnCancelRideAccepted.setVisibility(View.VISIBLE);
        else
            btnCancelRideAccepted.setVisibility(View.GONE);
    }

    /**
     * Bottom margins for the panel's two positions. LAYOUT_MARGIN_FULL stays 0 unless set from
     * outside. LAYOUT_MARGIN_SMALL is filled by the first Show that sees a laid-out panel: a
     * height of 400 px gives -180, pushing 45% of the panel below the bottom edge.
     */
    public int LAYOUT_MARGIN_SMALL = 0;
    public int LAYOUT_MARGIN_FULL = 0;
    /**
     * The position last requested from Show; the close arrow's toggle and isFullHeight compare it
     * with the two fields above.
     */
    private int LAYOUT_MARGIN = 0;

    public boolean isFullHeight(){
        // True whenever the last request was not LAYOUT_MARGIN_FULL. Before any Show both values
        // are 0, so this returns false.
        return LAYOUT_MARGIN != LAYOUT_MARGIN_FULL;
    }

    /**
     * window is only compared with LAYOUT_MARGIN_SMALL to pick an animation; it is never applied
     * as a margin itself.
     */
    public void Show(final int window, boolean animate){
        // If the panel has not been laid out yet, getHeight is 0 and the value stays 0, so it is
        // computed again on a later call.
        if(LAYOUT_MARGIN_SMALL == 0)
            LAYOUT_MARGIN_SMALL = (int)(layoutRootServiceAccepted.getHeight() * 0.45) * -1;

        LAYOUT_MARGIN = window;

        layoutRootServiceAccepted.setVisibility(View.VISIBLE);

        if(animate) {
            // Requesting LAYOUT_MARGIN_SMALL animates the margin to 0, which shows the whole
            // panel. The map is then padded by the full height and the arrow points down.
            if (window == LAYOUT_MARGIN_SMALL) {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRootServiceAccepted.getLayoutParams();

                ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.bottomMargin = (Integer) animation.getAnimatedValue();
                        layoutRootServiceAccepted.requestLayout();

                        setMyLocationMargin();
                        SetMapPadding(layoutRootServiceAccepted.getHeight());

                        imgServiceAcceptedClose.setImageResource(R.drawable.ic_arrow_bottom_dark);
                    }
                });
                // Padding and the my-location button are updated on every frame of the 300 ms
                // animation, so they follow the panel as it moves.
                animator.setDuration(300);
                animator.start();
            } else {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRootServiceAccepted.getLayoutParams();

                // Any other value animates to LAYOUT_MARGIN_SMALL, leaving 55% showing. The
                // padding is height plus the negative margin, for example 400 + -180 = 220, the
                // visible part.
                ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, LAYOUT_MARGIN_SMALL);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.bottomMargin = (Integer) animation.getAnimatedValue();
                        layoutRootServiceAccepted.requestLayout();

                        imgServiceAcceptedClose.setImageResource(R.drawable.ic_arrow_top_dark);
                        SetMapPadding(layoutRootServiceAccepted.getHeight() + LAYOUT_MARGIN_SMALL);
                        setMyLocationMargin();
                    }
                });
                animator.setDuration(300);
                animator.start();
            }
        } else {
            // Without animation the panel is first made invisible; unlike GONE, an invisible view
            // still takes part in layout, so its height can be measured. After 100 ms it is moved
            // to the partly hidden position and shown, whatever window was passed.
            layoutRootServiceAccepted.setVisibility(View.INVISIBLE);

            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {

                        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRootServiceAccepted.getLayoutParams();
                        // Computed from the height directly, because LAYOUT_MARGIN_SMALL may still
                        // be 0 at this point.
                        params.bottomMargin = (int)(layoutRootServiceAccepted.getHeight() * 0.45) * -1;
                        layoutRootServiceAccepted.requestLayout();
                        imgServiceAcceptedClose.setImageResource(R.drawable.ic_arrow_top_dark);

                        layoutRootServiceAccepted.setVisibility(View.VISIBLE);

                        if(LAYOUT_MARGIN_SMALL == 0)
                            LAYOUT_MARGIN_SMALL = (int)(layoutRootServiceAccepted.getHeight() * 0.45) * -1;

                        SetMapPadding(layoutRootServiceAccepted.getHeight() + LAYOUT_MARGIN_SMALL);
                        setMyLocationMargin();
                    }
                },
            100);
        }
    }

    /**
     * Only the bottom edge is padded; nothing is done while googleMap is null.
     */
    public void SetMapPadding(int padding){
        if(wrapper.map.googleMap != null)
            wrapper.map.googleMap.setPadding(0, 0,0, padding);
    }

    /**
     * Puts the 48-square my-location button above the panel at the parent's end edge, but only
     * while the panel is visible.
     */
    private void setMyLocationMargin(){
        if(wrapper != null && wrapper.map != null){
            if(layoutRootServiceAccepted != null && layoutRootServiceAccepted.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        wrapper.map.globalApplicationClass.pxToDp(48),
                        wrapper.map.globalApplicationClass.pxToDp(48));
                params.addRule(RelativeLayout.ABOVE, R.id.layoutRootServiceAccepted);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMargins(0, 0, 32, 16);

                wrapper.map.imgMyLocation.setLayoutParams(params);
            }
        }
    }

    /**
     * Clears the story state so the next ShowStories keeps a new list and rebuilds the row. The
     * panel's margin and LAYOUT_MARGIN are left unchanged.
     */
    public void Hide(){
        stories_shown = false;
        layoutRootServiceAccepted.setVisibility(View.GONE);
        layoutAcceptedStories.removeAllViews();
        lastStories = null;
        wrapper.map.markerStartAddress.clearView();
    }
}
