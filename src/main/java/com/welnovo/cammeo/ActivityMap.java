/*
 * Runs the main map screen. It builds a set of helper controllers that each receive this activity,
 * sets up the Google map once it loads, and keeps the map and the destination form in step with
 * the server. A polling thread started from onResume asks for available cars near the last known
 * GPS fix once per REFRESH_INTERVAL while RUNNING is true, and hands each result to the UI thread.
 * The UI thread then enables or disables destination input and draws car markers. Push setup
 * through OneSignal routes notifications into processPush, which shows dialogs and runs API calls
 * on BackgroundWorker threads. Location-permission handling restarts bootLocation, which centers
 * the camera once a non-zero fix appears.
 */
package com.welnovo.cammeo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welnovo.cammeo.API.GcmKeepAlive;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.GetUpdateApprovalResponse;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.MapActiveServiceHolder;
import com.welnovo.cammeo.ActivityMapPckg.DrawerController;
import com.welnovo.cammeo.ActivityMapPckg.MapBottomBanner;
import com.welnovo.cammeo.ActivityMapPckg.MapEndLayout;
import com.welnovo.cammeo.ActivityMapPckg.MapObjects;
import com.welnovo.cammeo.ActivityMapPckg.MapServiceDetails;
import com.welnovo.cammeo.ActivityMapPckg.MapStartDestination;
import com.welnovo.cammeo.ActivityMapPckg.MarkerStartAddress;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogApproval;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.Dialogs.DialogOK;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class ActivityMap extends AppCompatActivity {
    /**
     * Application object, assigned once in initGlobalApplicationClass. It supplies api,
     * gpsListener, userResponse, localStorage and the push state that this activity reads and
     * writes.
     */
    public GlobalApplicationClass globalApplicationClass;
    public DrawerController drawerController;
    public MapStartDestination mapStartDestination;
    public MapBottomBanner mapBottomBanner;
    public MapActiveServiceHolder mapActiveServiceHolder;
    public MapServiceDetails mapServiceDetails;
    public MapObjects mapObjects;
    public MapEndLayout mapEndLayout;
    public MarkerStartAddress markerStartAddress;
    public GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    public ImageView imgMyLocation;
    public GcmKeepAlive gcmKeepAlive;
    /**
     * Loop flag for the polling thread. onResume and the thread itself set it to true, and onPause
     * and onDestroy clear it. The loop checks it once per pass, so polling stops within about one
     * REFRESH_INTERVAL plus one request after it is cleared.
     */
    public boolean RUNNING = false;
    /**
     * Non-null while a polling thread exists. startBackgroundThread creates a thread only when
     * this is null, and the thread sets it back to null when its loop ends normally.
     */
    private Thread backgroundThread;
    /**
     * Shared loading dialog. Each push action re-creates it if it is null before showing it.
     */
    public DialogLoading dialogLoading = new DialogLoading();
    public DialogApproval dialogApproval;
    /**
     * Written by a BackgroundWorker task and read by that worker's completion runnable.
     */
    private GetCardsResponse shareCardAcceptResponse;
    private GetUpdateApprovalResponse approvalResponse;
    /**
     * Last poll result that was not a connection error. tempAvailableCarsResponse takes every raw
     * result first, so a failed request leaves this field and the UI state from the previous good
     * poll.
     */
    public GetAvailableCarsResponse getAvailableCarsResponse;
    public GetAvailableCarsResponse tempAvailableCarsResponse;

    /**
     * Milliseconds between polls. The same value is the pause taken after an exception in the
     * polling thread.
     */
    private static final int REFRESH_INTERVAL = 1000;
    /**
     * Zoom level used whenever the camera is centered on the GPS fix.
     */
    private static final float DEFAULT_MAP_ZOOM = 13;

    /**
     * Stays false until the first camera-idle event. Because of this, the idle event caused by the
     * initial camera placement never writes into gpsListener.
     */
    private boolean gps_boot = false;
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on the UI thread.
     */
    private Handler markerAnimationHandler = new Handler();
    /**
     * Keeps the bootLocation loop alive. It starts true, is cleared after the first centering, and
     * is set again when location permissions are granted.
     */
    private boolean boot_location = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Pan mode shifts the window to keep a focused input visible instead of resizing the
        // layout. It is set before the content view is inflated.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Must run first. drawerController.SetUser and setUpOneSignal below rely on
        // globalApplicationClass, and setUpOneSignal reads userResponse.user.id directly.
        initGlobalApplicationClass();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mainMap);

        gcmKeepAlive = new GcmKeepAlive(this);

        imgMyLocation = findViewById(R.id.imgMyLocation);

        mapServiceDetails = new MapServiceDetails(this);
        mapObjects = new MapObjects(this);
        mapEndLayout = new MapEndLayout(this);
        mapBottomBanner = new MapBottomBanner(this);
        mapStartDestination = new MapStartDestination(this);
        drawerController = new DrawerController(this);
        mapActiveServiceHolder = new MapActiveServiceHolder(this);
        markerStartAddress = new MarkerStartAddress(this);
        drawerController.SetUser();

        // The map loads asynchronously, so googleMap stays null until this callback runs. That is
        // why ClearMapPadding, setMyLocationCircle, bootLocation and SetMyLocation all check it
        // for null.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap gMap) {
                googleMap = gMap;
                googleMap.setBuildingsEnabled(true);
                googleMap.setIndoorEnabled(true);

                // Rotation, tilt, the compass and the built-in buttons are turned off, and
                // scrolling is explicitly allowed. The camera therefore stays north-up and flat,
                // and only this screen's own views offer location and zoom actions.
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                // Throws SecurityException if location permission is not yet granted.
                // setMyLocationCircle ignores that, and onRequestPermissionsResult calls it again
                // once permission arrives.
                setMyLocationCircle(true);

                ClearMapPadding();

                // Each camera move while the start-address marker is visible queues a reposition
                // 500 ms later. A continuous drag queues many callbacks, and each one reads the
                // marker's current screen point when it runs, so the marker trails the map.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (markerStartAddress != null && markerStartAddress.isVisible()) {
                            markerAnimationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Point pt = mapObjects.GetFromAddressMarker();
                                    // Moves the marker only while its screen y is below the layout
                                    // height minus 96. For example, with getLayoutHeight() at 1200
                                    // the marker follows only while pt.y < 1104, so it is not
                                    // placed over the lowest band of that layout.
                                    if (pt != null && pt.y < mapEndLayout.getLayoutHeight() - 96 && markerStartAddress.getView() != null) {
                                        markerStartAddress.setPosition(pt);
                                    }
                                }
                            }, 500);
                        }
                    }
                });

                // When the camera settles with the destination form visible, the map center is
                // written into gpsListener. Dragging the map therefore changes the location that
                // the polling thread later reads through getLastKnownLocation.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {

                        if (mapStartDestination.isVisible() && gps_boot) {
                            globalApplicationClass.gpsListener.setLocation(gMap.getCameraPosition().target);
                        }

                        // Set after the check, so only the very first idle event is skipped.
                        gps_boot = true;
                    }
                });
            }
        });

        // Starts immediately even though the map may not be ready yet. Its loop keeps waiting
        // until googleMap is non-null.
        bootLocation();
        // Needs userResponse.user to be present, because it reads user.id when first initializing
        // push.
        setUpOneSignal();

    }


    // Polls the available cars around the last known location while the activity is running
    private void startBackgroundThread() {
        // onResume calls this on every resume. The null check keeps a second polling thread from
        // starting while one still exists.
        if (backgroundThread == null) {
            backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RUNNING = true;

                        // The loop also ends when the stored user disappears or is marked
                        // inactive. That case is caught after the loop and closes the activity.
                        while (RUNNING && globalApplicationClass.userResponse.user != null && globalApplicationClass.userResponse.user.active) {

                            // Polls only with a known location and no active service
                            // (serviceStatusResponse null). Otherwise the else branch greys out
                            // the destination inputs each pass.
                            if (globalApplicationClass.gpsListener != null && globalApplicationClass.gpsListener.getLastKnownLocation() != null && mapActiveServiceHolder.serviceStatusResponse == null) {
                                // Blocking network call on this thread. The result is parked in a
                                // field, and the UI runnable reads that field when it runs.
                                tempAvailableCarsResponse = globalApplicationClass.api.GetAvailableCars(globalApplicationClass.userResponse.user.id, globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Connection errors are dropped entirely. The hint,
                                        // enabled states and markers stay as the previous good
                                        // response left them.
                                        if (!tempAvailableCarsResponse.response.equals("connection-error")) {
                                            getAvailableCarsResponse = tempAvailableCarsResponse;
                                            mapStartDestination.HideNoGPSWarning();
                                            // The recent-destinations list is shown only while the
                                            // start form is visible and the user has at least one
                                            // favorite.
                                            if (mapStartDestination.isVisible() && globalApplicationClass.userResponse.favorites.size() != 0) {
                                                mapStartDestination.layoutLastDestinations.setVisibility(View.VISIBLE);
                                            }
                                            // No service group covers this location. The hint says
                                            // the service is unavailable and all destination
                                            // inputs are disabled. The isEnabled checks mean
                                            // setEnabled is called only when the state actually
                                            // changes.
                                            if (getAvailableCarsResponse.response.equals("group-not-found")) {
                                                mapStartDestination.etDestinationStreet.setHint(R.string.hint_service_not_available);
                                                mapStartDestination.etDestinationHouseNo.setEnabled(false);
                                                if (mapStartDestination.etDestinationStreet.isEnabled()) {
                                                    mapStartDestination.etDestinationStreet.setEnabled(false);
                                                }
                                                if (mapStartDestination.lvLastDestinations.isEnabled()) {
                                                    mapStartDestination.lvLastDestinations.setEnabled(false);
                                                }
                                            } else if (getAvailableCarsResponse.response.equals("ok")) {
                                                // Banners are loaded for the group returned by this
                                                // poll, so they follow the user when the group
                                                // changes.
                                                mapBottomBanner.LoadBanners(getAvailableCarsResponse.currentGroup.countries_groups_id);
                                                mapStartDestination.etDestinationStreet.setHint(R.string.where_you_wanna_go);
                                                if (!mapStartDestination.etDestinationStreet.isEnabled()) {
                                                    mapStartDestination.etDestinationStreet.setEnabled(true);
                                                }
                                                if (!mapStartDestination.lvLastDestinations.isEnabled()) {
                                                    mapStartDestination.lvLastDestinations.setEnabled(true);
                                                }
                                                if (!mapStartDestination.etDestinationHouseNo.isEnabled()) {
                                                    mapStartDestination.etDestinationHouseNo.setEnabled(true);
                                                }
                                                // Checked again on the UI thread because a service
                                                // may have started between the request and this
                                                // runnable. In that case car markers are removed
                                                // instead of drawn.
                                                if (mapActiveServiceHolder.serviceStatusResponse == null) {
                                                    mapObjects.showAvailableCars(getAvailableCarsResponse.availableCars);
                                                } else {
                                                    mapObjects.ClearAvailableCars();
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Runs when there is no fix or a service is active. The no-GPS
                                // warning appears only when both the fix and the active service
                                // are missing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapStartDestination.layoutLastDestinations.setVisibility(View.GONE);
                                        if (globalApplicationClass.gpsListener.getLastKnownLocation() == null && mapActiveServiceHolder.serviceStatusResponse == null) {
                                            mapStartDestination.ShowNoGPSWarning();
                                        } else {
                                            mapStartDestination.HideNoGPSWarning();
                                        }
                                        mapStartDestination.etDestinationHouseNo.setEnabled(false);
                                        mapStartDestination.etDestinationStreet.setEnabled(false);
                                    }
                                });
                            }
                            // One request per pass, so requests are spaced by REFRESH_INTERVAL
                            // plus the request time.
                            sleep(REFRESH_INTERVAL);
                        }
                        // Cleared so a later onResume can start a fresh thread.
                        backgroundThread = null;
                        // Distinguishes the user check ending the loop from RUNNING being cleared.
                        // Only a missing or inactive user closes the activity.
                        if (globalApplicationClass.userResponse.user == null || !globalApplicationClass.userResponse.user.active) {
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception ends the polling thread after a single pause. Nothing in
                        // this handler restarts the loop.
                        sleep(REFRESH_INTERVAL);
                    }
                }
            });
            backgroundThread.start();
        }

    }


    private void setUpOneSignal() {

        // Initialization and the two notification handlers are skipped when
        // globalApplicationClass.oneSignalInitiated is already true.
        if (!globalApplicationClass.oneSignalInitiated) {
            // OneSignal Initialization
            OneSignal.initWithContext(this);
            OneSignal.userProvidedPrivacyConsent();
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

            // Ties the device's push subscription to this app user's id.
            OneSignal.setExternalUserId(globalApplicationClass.userResponse.user.id);

            OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
                @Override
                public void notificationOpened(final OSNotificationOpenedResult pushNotification) {
                    // Opened notifications are only stored here. The check below, in this or a
                    // later setUpOneSignal call, handles them.
                    globalApplicationClass.pushNotification = pushNotification;
                }
            });

            OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
                @Override
                public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
                    // Foreground notifications are passed to the application object rather than
                    // handled here directly.
                    globalApplicationClass.PushReceived(osNotificationReceivedEvent.getNotification());
                }
            });
        }

        // Registered on every call, outside the once-only block. When the device becomes
        // subscribed, a new thread broadcasts the keep-alive intents and sends the subscription's
        // user id to the server as the push id.
        OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(final OSSubscriptionStateChanges stateChanges) {
                if (stateChanges.getTo().isSubscribed()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            gcmKeepAlive.broadcastIntents();
                            globalApplicationClass.api.UpdatePushID(globalApplicationClass.userResponse.user.id, stateChanges.getTo().getUserId());
                        }
                    }).start();
                }
            }
        });

        if (globalApplicationClass.pushNotification != null) {
            // A stored opened notification is handled once, with fromOpenedNotification true so no
            // sound plays, and then cleared so it is not handled again.
            processPush(globalApplicationClass.pushNotification.getNotification(), true);
            globalApplicationClass.pushNotification = null;
        }


        // The callback may arrive off the UI thread, so processPush is posted with runOnUiThread
        // because it shows dialogs.
        globalApplicationClass.setOnPushReceived(new GlobalApplicationClass.OnPushReceived() {
            @Override
            public void onPushReceived(final OSNotification pushNotification) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processPush(pushNotification, false);
                    }
                });
            }
        });
    }


    private void processPush(final OSNotification pushNotification, boolean fromOpenedNotification) {

        // Sound plays only for notifications that arrive live, not for ones the user tapped to
        // open the app.
        if (!fromOpenedNotification) {
            globalApplicationClass.sound.PlayNotificationSound();
        }
        // With no additional data, or no "action" key, the body is shown in a plain OK dialog.
        if (pushNotification.getAdditionalData() == null || pushNotification.getAdditionalData().isNull("action")) {
            new DialogOK().ShowDialog(this, "", pushNotification.getBody(), null, true);
        } else {
            try {
                // Card share: after the user confirms, CardShareAccept runs in the first
                // BackgroundWorker runnable. The second runnable reads shareCardAcceptResponse,
                // closes the loading dialog and maps the response code to a toast.
                if (pushNotification.getAdditionalData().getString("action").equals("card-share")) {
                    new DialogConfirm().ShowDialog(this, getString(R.string.dialog_card_share_confirm_title), pushNotification.getBody(), new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null)
                                dialogLoading = new DialogLoading();
                            dialogLoading.ShowDialog(ActivityMap.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        shareCardAcceptResponse = globalApplicationClass.api.CardShareAccept(pushNotification.getAdditionalData().getString("from_user_id"), globalApplicationClass.userResponse.user.id, pushNotification.getAdditionalData().getInt("cards_id"));
                                    } catch (Exception e) {
                                        // Any failure, including a missing key or a network
                                        // exception, falls back to a new empty GetCardsResponse.
                                        // That object's response value then decides which toast,
                                        // if any, appears.
                                        shareCardAcceptResponse = new GetCardsResponse();
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.CloseDialog();
                                    if (shareCardAcceptResponse.response.equals("connection-error")) {
                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);
                                    } else if (shareCardAcceptResponse.response.equals("invalid-phone_number")) {
                                        new Toast(ActivityMap.this, R.string.toast_card_share_invalid_phone_number, true);
                                    } else if (shareCardAcceptResponse.response.equals("location-not-found")) {
                                        new Toast(ActivityMap.this, R.string.toast_location_not_found, true);
                                    } else if (shareCardAcceptResponse.response.equals("users-same")) {
                                        new Toast(ActivityMap.this, R.string.toast_card_share_same_users, true);
                                    } else if (shareCardAcceptResponse.response.equals("ok")) {
                                        new Toast(ActivityMap.this, R.string.toast_card_share_accepted, false);
                                        // On success the returned cards replace the user's cards,
                                        // and the whole user is written back to local storage so
                                        // the change outlives the process.
                                        globalApplicationClass.userResponse.cards = shareCardAcceptResponse.cards;
                                        globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());
                                    }
                                }
                            }, ActivityMap.this);
                        }
                    }, null);
                } else if (pushNotification.getAdditionalData().getString("action").equals("web-content")) {
                    // Opens the web view with title1, title2 and url copied from the push data.
                    // The type extra is a fixed 5.
                    startActivity(new Intent(this, ActivityWebView.class)
                            .putExtra("title1", pushNotification.getAdditionalData().getString("title1"))
                            .putExtra("title2", pushNotification.getAdditionalData().getString("title2"))
                            .putExtra("type", 5)
                            .putExtra("url", pushNotification.getAdditionalData().getString("url")));

                } else if (pushNotification.getAdditionalData().getString("action").equals("service-update-approval")) {
                    // The approval dialog is built once and reused for later approval pushes. Only
                    // the currency is refreshed from each push.
                    if (dialogApproval == null)
                        dialogApproval = new DialogApproval(this, globalApplicationClass.api, "", globalApplicationClass.userResponse.user.id);
                    dialogApproval.currency = pushNotification.getAdditionalData().getString("currency");
                    // The first runnable handles accepting and the second handles declining. Both
                    // call the API with the services_id from the push and share approvalResponse.
                    dialogApproval.ShowDialog(getString(R.string.dialog_title_driver_wants_your_approval), pushNotification.getAdditionalData().getInt("services_id"), new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null)
                                dialogLoading = new DialogLoading();
                            dialogLoading.ShowDialog(ActivityMap.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        approvalResponse = globalApplicationClass.api.AcceptUpdateApproval(globalApplicationClass.userResponse.user.id, pushNotification.getAdditionalData().getInt("services_id"));
                                    } catch (Exception e) {
                                        approvalResponse = new GetUpdateApprovalResponse();
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.CloseDialog();
                                    if (approvalResponse.response.equals("connection-error")) {
                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);
                                    } else if (approvalResponse.response.equals("invalid-update-approval")) {
                                        // "invalid-update-approval" shows the approval-timeout
                                        // toast and closes the dialog. Other codes besides "ok"
                                        // and "connection-error" leave the dialog open.
                                        new Toast(ActivityMap.this, R.string.toast_service_update_approval_declined_timeout, true);
                                        dialogApproval.CloseDialog();
                                    } else if (approvalResponse.response.equals("ok")) {
                                        // The accept button is disabled before closing, so the
                                        // reused dialog does not keep it enabled from this
                                        // approval.
                                        dialogApproval.setButtonAcceptEnabled(false);
                                        dialogApproval.CloseDialog();
                                    }
                                }
                            }, ActivityMap.this);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null)
                                dialogLoading = new DialogLoading();
                            dialogLoading.ShowDialog(ActivityMap.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        approvalResponse = globalApplicationClass.api.DeclineUpdateApproval(globalApplicationClass.userResponse.user.id, pushNotification.getAdditionalData().getInt("services_id"));
                                    } catch (Exception e) {
                                        approvalResponse = new GetUpdateApprovalResponse();
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.CloseDialog();
                                    if (approvalResponse.response.equals("connection-error")) {
                                        new Toast(ActivityMap.this, R.string.toast_connection_error, true);
                                    } else if (approvalResponse.response.equals("invalid-update-approval")) {
                                        new Toast(ActivityMap.this, R.string.toast_service_update_approval_declined_timeout, true);
                                        dialogApproval.CloseDialog();
                                    } else if (approvalResponse.response.equals("ok")) {
                                        dialogApproval.CloseDialog();
                                    }
                                }
                            }, ActivityMap.this);
                        }
                    }, false);
                }

            } catch (JSONException e) {
                // A missing key or a wrongly typed value in the push data abandons the
                // notification silently, with no dialog shown.
                return;
            }
        }
    }

    public void ClearMapPadding() {
        if (googleMap != null) {
            // Resets the insets the map uses for its controls and camera centering. It does
            // nothing before the map is ready.
            googleMap.setPadding(0, 0, 0, 0);
        }
    }

    public void setMyLocationCircle(boolean show) {
        if (googleMap != null) {
            try {
                // Without location permission this throws SecurityException, which is ignored.
                // Callers can therefore invoke it before permission is granted.
                googleMap.setMyLocationEnabled(show);
            } catch (SecurityException se) {
            }
        }
    }

    private void bootLocation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms until a fix with non-zero latitude exists and the map is
                // ready, then centers once. A latitude of exactly 0 is treated as no fix.
                while (boot_location) {
                    try {
                        if (globalApplicationClass.gpsListener != null && globalApplicationClass.gpsListener.getLastKnownLocation() != null && globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude() != 0 && googleMap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()), DEFAULT_MAP_ZOOM));
                                    // Cleared on the UI thread after the move, so the loop can
                                    // post another move or two before it sees the flag.
                                    boot_location = false;
                                }
                            });
                        }
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();


        // The my-location button asks for a fresh GPS reading and then animates to the current
        // last known location. This listener is set on each bootLocation call.
        imgMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalApplicationClass.gpsListener.refreshGPSLocation();
                SetMyLocation(true);
            }
        });
    }

    public void SetMyLocation(final boolean animate) {
        if (googleMap != null && globalApplicationClass.gpsListener != null && globalApplicationClass.gpsListener.getLastKnownLocation() != null && globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude() != 0) {
            // The 100 ms delay lets gpsListener update first, and the location is read when the
            // runnable fires. new Handler() binds to the calling thread's looper, so callers must
            // run on a looper thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!animate)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()), DEFAULT_MAP_ZOOM));
                    else
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(), globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()), DEFAULT_MAP_ZOOM));
                }
            }, 100);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer in a fixed priority order: drawer, service type details,
        // full-height accepted-service panel, service details, then the end layout. Only when none
        // is open does it ask to exit.
        if (drawerController.isDrawerOpened()) {
            drawerController.closeDrawer();
        } else if (mapEndLayout.mapServiceTypeDetails.isVisible()) {
            mapEndLayout.mapServiceTypeDetails.Close();
        } else if (mapActiveServiceHolder.serviceAccepted.isVisible() && mapActiveServiceHolder.serviceAccepted.isFullHeight()) {
            // A full-height accepted-service panel is re-shown with LAYOUT_MARGIN_FULL instead of
            // the activity leaving.
            mapActiveServiceHolder.serviceAccepted.Show(mapActiveServiceHolder.serviceAccepted.LAYOUT_MARGIN_FULL, true);
        } else if (mapServiceDetails.isVisible()) {
            mapServiceDetails.Close(false);
        } else if (mapEndLayout.isVisible()) {
            // Leaving the end layout hides the banner and returns to the start-destination form.
            mapEndLayout.Hide();
            mapBottomBanner.setBannerVisibility(View.GONE);
            mapStartDestination.Show();
        } else {
            new DialogConfirm().ShowDialog(this, getString(R.string.dialog_exit_app_title), getString(R.string.dialog_exit_app_message), new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initGlobalApplicationClass();
        // Set before starting the thread so the new loop's first check passes.
        RUNNING = true;
        startBackgroundThread();
        // Rebuilt only if it was lost. onCreate normally creates it.
        if (drawerController == null) {
            drawerController = new DrawerController(this);
            drawerController.SetUser();
        }
        // Favorites are refreshed on each return to a visible start form.
        if (mapStartDestination != null && mapStartDestination.isVisible()) {
            mapStartDestination.showFavorites();
        }
    }

    private void initGlobalApplicationClass() {
        // Runs once per activity instance. onCreate and onResume both call it, but only the first
        // call does any work.
        if (globalApplicationClass == null) {
            globalApplicationClass = (GlobalApplicationClass) getApplication();
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // On API 23 and above, permission is requested if either the coarse or the fine
                // location permission is missing. The outcome arrives in
                // onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, GlobalApplicationClass.GPS_PERMISSION, getResources().getInteger(R.integer.INTENT_REQUEST_PERMISSIONS));
                }
            }
            globalApplicationClass.Init(this);

            // If the user is not already held in memory, it is restored from local storage, for
            // example after the process was recreated.
            if (globalApplicationClass.userResponse == null) {
                globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The polling loop sees this at its next check and exits, so no requests run while paused.
        RUNNING = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RUNNING = false;
    }


    // region BACKGROUND
    private void sleep(int ms) {
        // Interruptions are swallowed, so a sleep may end early without signalling it.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on. Cancelled pickers and screens leave the map
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Both address pickers clear the address markers and show the end layout, but only
            // when no service is active.
            if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP)) {
                if (mapActiveServiceHolder.serviceStatusResponse == null) {
                    mapObjects.ClearAddressMarkers();
                    mapEndLayout.Show(true);
                }
            } else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION)) {
                if (mapActiveServiceHolder.serviceStatusResponse == null) {
                    mapObjects.ClearAddressMarkers();
                    mapEndLayout.Show(true);
                }
            } else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_PAYMENT_METHOD)) {
                mapEndLayout.SetPaymentMethod();
            } else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_PROMOTIONS)) {
                // After promotions, the end layout is shown again only if it is already visible,
                // so its contents refresh without opening it from another state.
                if (mapEndLayout != null && mapEndLayout.isVisible())
                    mapEndLayout.Show(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The requestCode is not checked. Both location permissions are re-checked directly, and
        // only when both are granted do location updates start, the location dot appear and
        // bootLocation restart to center the map.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                globalApplicationClass.gpsListener.requestLocationUpdates();
                setMyLocationCircle(true);
                boot_location = true;
                bootLocation();
            }
        }
    }


}
