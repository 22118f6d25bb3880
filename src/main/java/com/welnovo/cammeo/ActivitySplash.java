/*
 * Plays a bundled splash clip, then, when it ends, asks for the required permissions if needed and
 * boots the session. Continue initialises the shared application object. With no stored user it
 * opens login/registration. Otherwise it sends AppBoot with the last known position, stores the
 * returned user, sets up OneSignal push handlers and routes to SMS verification, the privacy
 * policy or the map. Continue is reached either from the clip's completion listener or from the
 * permission result callback, so permissions are settled before any setup runs.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Application-wide state holding the API client, local storage, GPS listener and current user
     * that other activities share.
     */
    private GlobalApplicationClass globalApplicationClass;
    /**
     * Set to null by disposeVideo, so onPause and onResume skip playback calls once the activity
     * is leaving.
     */
    private VideoView videoView;
    /**
     * Written by the worker's first runnable and read by the second, so it only has a value after
     * the boot request returns.
     */
    private GetUserResponse getUserResponse;

    /**
     * Activity
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        videoView = (VideoView) findViewById(R.id.splashVideoViewer);

        // Resource URI of the raw splash clip inside this app's own package.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);

        videoView.setVideoURI(uri);
        videoView.start();

        // Navigation waits for the end of the clip; if permissions are missing the request is made
        // here and Continue runs later from onRequestPermissionsResult.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                if (!globalApplicationClass.HasPermissions(ActivitySplash.this)) {
                    globalApplicationClass.RequestPermissions(ActivitySplash.this);
                } else {
                    Continue();
                }

            }
        });

    }

    /**
     * Clearing the URI and dropping the reference is done before every finish that follows a boot
     * reply.
     */
    private void disposeVideo(){
        if(videoView!=null){
            videoView.setVideoURI(null);
            videoView=null;
        }
    }

    private void Continue() {
        // Must run before localStorage, api or gpsListener are touched, since Init creates them
        // when they are null.
        globalApplicationClass.Init(this);

        // No stored user means nobody has logged in on this device, so the boot call is skipped
        // entirely.
        if (globalApplicationClass.localStorage.getUser() == null) {
            startActivity(new Intent(this, ActivityLoginRegister.class));
            finish();
        } else {
            globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();

            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {

                    // Latitude and longitude each fall back to 0 when there is no GPS listener or
                    // no last known fix, so a first launch with no fix sends (0, 0) and the
                    // request still goes out.
                    getUserResponse = globalApplicationClass.api.AppBoot(globalApplicationClass.userResponse.user.id,
                            (globalApplicationClass.gpsListener == null || globalApplicationClass.gpsListener.getLastKnownLocation() == null)?
                                    0 : globalApplicationClass.gpsListener.getLastKnownLocation().getLatitude(),
                            (globalApplicationClass.gpsListener == null || globalApplicationClass.gpsListener.getLastKnownLocation() == null)?
                                    0 : globalApplicationClass.gpsListener.getLastKnownLocation().getLongitude()
                    );

                }
            }, new Runnable() {
                @Override
                public void run() {

                    // Only these three response strings are handled; on a connection error a toast
                    // is shown and the splash stays open with no navigation.
                    if (getUserResponse.response.equals("connection-error")) {
                        new Toast(ActivitySplash.this, R.string.toast_connection_error, true);
                    } else if (getUserResponse.response.equals("invalid-user_id")) {
                        // The stored id was rejected, so the cached user is erased and the user
                        // must log in again.
                        globalApplicationClass.localStorage.setUser(null);
                        startActivity(new Intent(ActivitySplash.this, ActivityLoginRegister.class));


                        disposeVideo();
                        finish();
                    } else if (getUserResponse.response.equals("ok")) {

                        globalApplicationClass.userResponse = getUserResponse;
                        // The fresh reply replaces the cached user, so the next launch starts from
                        // this data.
                        globalApplicationClass.localStorage.setUser(getUserResponse.ToJSON().toString());

                        //Activate OneSignal service here
                        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
                        OneSignal.initWithContext(ActivitySplash.this);
                        OneSignal.setAppId(GlobalApplicationClass.ONESIGNAL_APP_ID);

                        OneSignal.userProvidedPrivacyConsent();

                        // Links this device's push subscription to the server user id so
                        // notifications can be addressed to that id.
                        OneSignal.setExternalUserId(globalApplicationClass.userResponse.user.id);

                        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
                            @Override
                            public void notificationOpened(OSNotificationOpenedResult notification) {
                                // The tapped notification is only stored; other screens read
                                // pushNotification to act on it.
                                globalApplicationClass.pushNotification = notification;
                            }
                        });

                        // Forward notifications received while the app is in the foreground
                        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
                            @Override
                            public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
                                // PushReceived hands it to whichever listener is registered, if
                                // any.
                                globalApplicationClass.PushReceived(event.getNotification());
                            }
                        });

                        // Tells other code that the push setup above has already run.
                        globalApplicationClass.oneSignalInitiated = true;


                        //If user is not verified
                        if (!globalApplicationClass.userResponse.user.active) {
                            // Unverified accounts go to SMS verification first, carrying the phone
                            // number, the id and a register action.
                            startActivity(
                                    new Intent(ActivitySplash.this, ActivitySMSVerification.class)
                                            .putExtra("phone_number", globalApplicationClass.userResponse.user.phone_number)
                                            .putExtra("user_id", globalApplicationClass.userResponse.user.id)
                                            .putExtra("action", "register"));

                            disposeVideo();
                            finish();
                        } else if (!globalApplicationClass.userResponse.user.gpdr_complied) {
                            // A verified user who has not accepted the privacy terms must accept
                            // them before reaching the map, with back disabled there.
                            startActivity(
                                    new Intent(ActivitySplash.this, ActivityPrivacyPolicy.class)
                                            .putExtra("disable_back_button", true)
                                            .putExtra("register", true)
                            );

                            disposeVideo();
                            finish();
                        } else {
                            //Go to map
                            startActivity(new Intent(ActivitySplash.this, ActivityMap.class));

                            // The fade animation applies only to the map transition.
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            disposeVideo();
                            finish();
                        }


                    }

                }
            }, this);

        }
    }

    /**
     * Events
     **/

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continue runs whatever the grant results are; the arrays are not examined.
        Continue();

    }

    @Override
    public void onPause() {
        super.onPause();

        // videoView is null after disposeVideo, hence the check.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts playback when returning to this screen while the clip is still attached.
        if (videoView != null) {
            videoView.start();
        }
    }
}
