/*
 * Runs a rotating banner at the bottom of the map and keeps the my-location button placed around
 * it. LoadBanners starts one background thread that fetches the banners for a country group and
 * preloads their bitmaps. The thread then shows the view and cycles images until the view stops
 * being VISIBLE or the activity stops RUNNING. setBannerVisibility shows or hides the view and
 * moves the my-location button to match, and hiding with GONE also drops the fetched list. A click
 * on the banner logs it and opens its click_action_url in ActivityWebView.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Classes.Banner;
import com.welnovo.cammeo.API.Responses.GetBannersResponse;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityWebView;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.R;

// Bottom banner image controller
public class MapBottomBanner
{
    private ImageView imgBanner;
    private ActivityMap map;

    // Currently showed active banner
    private int current_banner_index = 0;

    // Requests
    private GetBannersResponse getBannerResponse;
    /**
     * Banner now on screen. It is read by the click handler and by the UI runnable that sets the
     * bitmap.
     */
    private Banner current_banner;

    // Banner thread
    private Thread bannerThread = null;

    public  MapBottomBanner (ActivityMap activityMap)
    {
        map = activityMap;
        imgBanner =  map.findViewById(R.id.imgPickupBanner);

        // Starts hidden through setBannerVisibility so the my-location button gets the matching
        // position.
        setBannerVisibility(View.GONE);

        // On Click banner image
        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the first banner is shown do nothing. The logging call and the
                // activity start are handed to BackgroundWorker as two runnables together with the
                // activity.
                if (current_banner != null)
                {
                    new BackgroundWorker(new Runnable() {
                        @Override
                        public void run() {
                            map.globalApplicationClass.api.LogBannerClick(map.globalApplicationClass.userResponse.user.id, current_banner.id, map.getAvailableCarsResponse.currentGroup.countries_groups_id);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            map.startActivity(new Intent(map, ActivityWebView.class)
                                    .putExtra("title1", current_banner.title1)
                                    .putExtra("title2", current_banner.title2)
                                    .putExtra("type", 5)
                                    .putExtra("url", current_banner.click_action_url)
                            );
                        }
                    }, map);
                }
            }
        });
    }

    public boolean isVisible()
    {
        return imgBanner != null && imgBanner.getVisibility() == View.VISIBLE;
    }

    public void setMyLocationMargins()
    {
        // A 48 by 48 box for the my-location button, sized through pxToDp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(map.globalApplicationClass.pxToDp(48), map.globalApplicationClass.pxToDp(48));
        // VISIBLE places the button above the banner and GONE places it at the bottom end corner
        // with 32 px margins. INVISIBLE adds no rules, so the button only gets its size.
        if (imgBanner.getVisibility() == View.VISIBLE)
        {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.imgPickupBanner);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMargins(0,0,32, 0);
        }
        else if (imgBanner.getVisibility() == View.GONE)
        {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMargins(0, 0,32, 32);
        }
        map.imgMyLocation.setLayoutParams(layoutParams);
    }

    // Slide show banner images
    public void LoadBanners(int countries_groups_id)
    {
        // While a thread is running, a second call starts nothing. The thread clears bannerThread
        // when it finishes, so a later call can start again.
        if (bannerThread == null)
        {
            bannerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // Banners are fetched only while map.mapStartDestination is visible;
                        // otherwise the thread ends at once.
                        if (map.mapStartDestination.isVisible())
                        {
                            getBannerResponse = map.globalApplicationClass.api.GetBanners(map.globalApplicationClass.userResponse.user.id, countries_groups_id);
                            if (getBannerResponse != null && getBannerResponse.response != null && getBannerResponse.response.equals("ok") && !getBannerResponse.banners.isEmpty())
                            {
                                // Preload all banner bitmaps
                                for (int i=0; i<=getBannerResponse.banners.size()-1; i++) { getBannerResponse.banners.get(i).bmp = API.loadImageFromWebOperations(getBannerResponse.banners.get(i).banner_url); }
                                // The index survives between runs so the slideshow resumes where
                                // it stopped. If the new list is shorter it restarts at 0: index 4
                                // with 3 banners becomes 0.
                                if (current_banner_index >= getBannerResponse.banners.size()) current_banner_index = 0;
                                // The loop below tests imgBanner's visibility, so the thread waits
                                // until the UI thread has applied the change. Without the wait the
                                // first test could still see GONE and end the slideshow at once.
                                // If mapEndLayout is visible the view stays GONE and the loop
                                // never runs.
                                final CountDownLatch shown = new CountDownLatch(1);
                                map.runOnUiThread(() -> { setBannerVisibility(View.VISIBLE); shown.countDown(); });
                                shown.await();
                                while (imgBanner.getVisibility() == View.VISIBLE && map.RUNNING)
                                {
                                    // An error in one pass is swallowed and the loop tests its
                                    // condition again.
                                    try
                                    {
                                        // Swap to next image
                                        current_banner = getBannerResponse.banners.get(current_banner_index);
                                        // Each pass posts the current bitmap to the UI thread,
                                        // logs a view from this background thread and advances the
                                        // index with wrap-around (with 3 banners: 0, 1, 2, 0)
                                        // before waiting.
                                        map.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgBanner.setImageBitmap(current_banner.bmp);
                                            }
                                        });

                                        // Log banner view
                                        map.globalApplicationClass.api.LogBannerView(current_banner.id, map.globalApplicationClass.userResponse.user.id);
                                        // Continue iteration
                                        if (current_banner_index < getBannerResponse.banners.size()-1)
                                            current_banner_index++;
                                        else
                                            current_banner_index = 0;

                                        // The wait is the banner's duration_sec value passed
                                        // unchanged to Thread.sleep.
                                        Thread.sleep(current_banner.duration_sec);
                                        // A single banner is shown and logged once, then the loop
                                        // ends and the image stays on screen.
                                        if (getBannerResponse.banners.size() == 1) break;
                                    }
                                    catch (Exception ignore) { }
                                }
                            }
                        }

                        // Cleared only on this normal path, so the next LoadBanners call can start
                        // a new thread.
                        bannerThread = null;
                    }
                    catch (Exception ignore) {}
                }
            });
            bannerThread.start();
        }
    }

    public void setBannerVisibility(int visibility)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(map.globalApplicationClass.pxToDp(48), map.globalApplicationClass.pxToDp(48));
        // Looks the view up again if it is not set yet.
        if (imgBanner == null)
            imgBanner = map.findViewById(R.id.imgPickupBanner);

        // While map.mapEndLayout is visible the banner is hidden whatever visibility was asked
        // for, and the button sits above layoutMapDestinationRoot.
        if (map.mapEndLayout.isVisible())
        {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutMapDestinationRoot);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMargins(0,0,32, 16);
            imgBanner.setVisibility(View.GONE);
        }
        else
        {
            if (visibility == View.VISIBLE)
            {
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.imgPickupBanner);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMargins(0, 0,32, 0);
            }
            else if (visibility == View.GONE)
            {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.setMargins(0, 0,32, 32);
                // Hiding also clears getBannerResponse. The slideshow loop then ends because the
                // view is no longer VISIBLE.
                getBannerResponse = null;
            }
            imgBanner.setVisibility(visibility);
        }

        // The button position is applied in every branch, so it always matches the banner's state.
        map.imgMyLocation.setLayoutParams(layoutParams);
    }
}
