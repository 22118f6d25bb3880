/*
 * Holds the process-wide state and helpers shared by the activities: the API client, local
 * storage, GPS listener, current user, push state and a service holder. Init must be called with a
 * context before use. It creates the API, storage and GPS objects once, keeps that context for the
 * Sound helper, and clears the service holder on every call. Permission, distance, animation,
 * dialling, keyboard and unit helpers work from their arguments. Foreground push notifications
 * arrive through PushReceived and go to the single registered OnPushReceived listener.
 */
package com.welnovo.cammeo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.AppClasses.GPSListener;
import com.welnovo.cammeo.AppClasses.LocalStorage;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;

import java.util.ArrayList;
import java.util.List;

public class GlobalApplicationClass extends Application {

    /**
     * Constants
     **/

    public static final int ANIM_LENGTH_BOTTOM_UP = 250;


    /**
     * Direction codes accepted by AnimateLayoutEntry; any other value makes it do nothing.
     */
    public static final int DIRECTION_BOTTOM_UP = 1;
    public static final int DIRECTION_UP_BOTTOM = 2;
    public static final int DIRECTION_LEFT_RIGHT = 3;
    public static final int DIRECTION_RIGHT_LEFT = 4;

    /**
     * The set HasPermissions checks and RequestPermissions asks for; all four must be granted for
     * HasPermissions to return true.
     */
    public static String[] PERMISSIONS = { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Location-only subset of PERMISSIONS.
     */
    public static String[] GPS_PERMISSION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Globals
     **/

    public API api;
    public GPSListener gpsListener;

    /**
     * Set by Init to whatever context it was given, which Sound later uses to fetch the ringtone;
     * null until Init runs.
     */
    private Context context;

    public LocalStorage localStorage;

    /**
     * Current user from the boot call or local storage; getFavoritesAsAutocomplete reads its
     * favorites, so it must be set first.
     */
    public GetUserResponse userResponse;

    public NewServiceHolder newServiceHolder = new NewServiceHolder();

    public Sound sound = new Sound();

    /**
     * Last notification the user tapped, stored by the handler set up on the splash screen.
     */
    public OSNotificationOpenedResult pushNotification;

    public boolean oneSignalInitiated = false;

    /**
     * Single listener slot; setting a new one replaces the old.
     */
    private OnPushReceived mOnPushReceived;

    public void Init(Context context) {
        this.context = context;

        // Cookie acceptance is turned on for WebViews, and any failure getting the manager is
        // ignored so Init still completes.
        try {
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);
        } catch (Exception e) {
        }

        // Each object is created only on the first Init, so repeated calls keep the same instances
        // and their state.
        if (localStorage == null)
            localStorage = new LocalStorage(context);
        // The server address comes from a string resource.
        if (api == null)
            api = new API(context, context.getString(R.string.server_url), 5000);
        if (gpsListener == null)
            gpsListener = new GPSListener(context);

        // Unlike the objects above, the service holder is emptied on every Init call.
        newServiceHolder.Clear();
    }

    public boolean HasPermissions(Context context) {
        // Before Android M permissions are granted at install, and a null context also counts as
        // permitted; otherwise the first missing permission returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String p : PERMISSIONS) {
                if (!CheckPermission(context, p))
                    return false;
            }
        }

        return true;
    }
    /**
     * Copies each LatLng into a Location and uses distanceTo, which gives the distance in meters
     * as a float.
     */
    public float DistanceBetween(LatLng a, LatLng b){
        Location locationA = new Location("point A");

        locationA.setLatitude(a.latitude);
        locationA.setLongitude(a.longitude);

        Location locationB = new Location("point B");

        locationB.setLatitude(b.latitude);
        locationB.setLongitude(b.longitude);

        return locationA.distanceTo(locationB);
    }

    public boolean CheckPermission(Context context, String permission) {
        // Always true below Android M, where runtime checks do not apply.
        return (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static String GetFavoriteType(Context context, String type) {
        // Matching ignores case, so "home" and "Home" both map to the home label, and unknown
        // types get the generic other label; type must not be null.
        if (type.toUpperCase().equals("HOME")) {
            return context.getString(R.string.favorite_type_home);
        } else if (type.toUpperCase().equals("WORK")) {
            return context.getString(R.string.favorite_type_work);
        } else if (type.toUpperCase().equals("ADD")) {
            return context.getString(R.string.add_new_favorite);
        } else {

            return context.getString(R.string.favorite_type_other);
        }
    }

    public void RequestPermissions(Activity activity) {
        // The request code comes from an integer resource, and the result arrives in the
        // activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, PERMISSIONS,
                activity.getResources().getInteger(R.integer.INTENT_REQUEST_PERMISSIONS));
    }

    /**
     * context must be an Activity because of the cast when starting the send intent.
     */
    public void Share(Context context, String title, String text) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        ((Activity) context).startActivity(shareIntent);
    }

    public class Sound {

        public void PlayNotificationSound() {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Uses the context saved by Init, so it only works after Init; any exception, such
                // as from a null ringtone, is printed and swallowed.
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void AnimateLayoutEntry(int direction, final int duration, final View view, final Runnable animationEndRunnable) {
        TranslateAnimation translate = null;

        if (direction == DIRECTION_BOTTOM_UP) {
            // Fractions are of the view's own size: this starts one full height below its place (y
            // 1.0) and slides up to 0.
            translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else if (direction == DIRECTION_UP_BOTTOM) {
            // Moves from its place (y 0) down by its full height.
            translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        } else if (direction == DIRECTION_LEFT_RIGHT) {
            // Starts one full width to the right of its place (x 1.0) and slides left into it.
            translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else if (direction == DIRECTION_RIGHT_LEFT) {
            // Starts one full width to the left (x -1.0) and slides right into it.
            translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }

        if (translate != null) {
            // Hidden until the animation ends, when it is made visible and the end callback runs;
            // an unknown direction skips all of this, so the callback never fires.
            view.setVisibility(View.INVISIBLE);
            translate.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation arg0) {
                    view.setVisibility(View.VISIBLE);

                    if (animationEndRunnable != null)
                        animationEndRunnable.run();
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }
            });

            translate.setDuration(duration);
            view.startAnimation(translate);
        }
    }

    public void dialNumber(Context context, String number) {
        // Without CALL_PHONE only the request is made and nothing is dialled, so the caller must
        // call again after a grant; context must be an Activity.
        if (!CheckPermission(context, Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CALL_PHONE},
                    ((Activity) context).getResources().getInteger(R.integer.INTENT_REQUEST_PERMISSIONS));
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // setFlags replaces any existing flags with CLEAR_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(Uri.parse("tel:" + number));


            try {
                // A SecurityException from the call is only logged, and no call is placed.
                context.startActivity(intent);
            } catch (SecurityException e) {
                Log.e("Cammeo", "Dial security exception: " + e.getMessage());
            }

        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window's keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public int pxToDp(int px) {
        // Treats the argument as a dip value and returns pixels, truncated: at density 2.0, 10
        // gives 20, and at 1.5, 7 gives 10 (10.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }

    /**
     * Static form of pxToDp for callers without the application instance, using the given
     * context's display metrics.
     */
    public static int PxToDp(Context context, int px) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics());
    }

    public List<AutoCompleteItem> getFavoritesAsAutocomplete(){
        List<AutoCompleteItem> list = new ArrayList<>();

        // Each favorite becomes an autocomplete entry typed "favorite" with poi_type 0 and its
        // favorite_type as the display name; an empty favorites list yields an empty list.
        for(FavoriteItem favoriteItem : userResponse.favorites){
            AutoCompleteItem autoCompleteItem = new AutoCompleteItem();
            autoCompleteItem.city = favoriteItem.city;
            autoCompleteItem.display_name = favoriteItem.favorite_type;
            autoCompleteItem.house_no = favoriteItem.house_no;
            autoCompleteItem.lat = favoriteItem.lat;
            autoCompleteItem.lng = favoriteItem.lng;
            autoCompleteItem.poi_type = 0;
            autoCompleteItem.street = favoriteItem.street;
            autoCompleteItem.type = "favorite";
            autoCompleteItem.id = favoriteItem.id;
            list.add(autoCompleteItem);
        }

        return list;
    }

    /** Events **/

    public void setOnPushReceived(OnPushReceived mPushReceived) {
        this.mOnPushReceived = mPushReceived;
    }

    public void PushReceived(OSNotification notofocation){
        // With no listener registered, the notification is dropped here.
        if(mOnPushReceived!=null){
            mOnPushReceived.onPushReceived(notofocation);
        }
    }

    /**
     * Implemented by the screen that wants foreground notifications and registered through
     * setOnPushReceived.
     */
    public interface OnPushReceived{
        void onPushReceived(OSNotification notification);
    }
}
