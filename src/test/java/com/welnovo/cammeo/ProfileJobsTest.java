/*
 * Exercises the profile, promotions, ride history, help and request screens under Robolectric
 * against the Backend class, and holds the static helpers that CardJobsTest imports. Each test
 * signs in a new random user through the app's API, builds a screen directly, then clicks and
 * waits. await polls through Screens.until; started and open build a child screen from the intent
 * its parent started for a result; back returns that child's result once it finishes. Assertions
 * read both the views and the backend, so each save is checked where it was kept.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/** The profile, help and history jobs from their screens, against the backend stand-in. */
@RunWith(BackendRunner.class)
public class ProfileJobsTest {
    /**
     * The countries_groups_id handed to the screens that load data per group.
     */
    static final int GROUP = 1;

    /** Favourites: add (a POI fills the house number; a missing one is refused), edit, delete. */
    @Test
    public void favouritesAreAddedEditedAndDeleted() throws Exception {
        GlobalApplicationClass app = signedIn();
        Activity favorites = Robolectric.buildActivity(ActivityFavorites.class,
                new Intent(app, ActivityFavorites.class).putExtra("countries_groups_id", GROUP)).setup().get();
        ListView list = favorites.findViewById(R.id.lvFavorites);
        list.performItemClick(null, 0, 0);                      // the "add new" row
        ShadowActivity.IntentForResult add = started(favorites);
        Activity edit = open(add);
        EditText street = edit.findViewById(R.id.etStreet), houseNo = edit.findViewById(R.id.etHouseNumber);
        // Typing a street starts a search whose hits fill this screen's list.
        street.setText("Old Town");
        ListView hits = edit.findViewById(R.id.lvFavorites);
        await(() -> hits.getAdapter().getCount() > 0);
        hits.performItemClick(null, 0, 0);                      // Old Town Restaurant, Ferhadija 5
        // Picking a hit splits it into street and house number.
        assertEquals("Ferhadija", street.getText().toString());
        assertEquals("5", houseNo.getText().toString());
        // An empty house number is refused before saving.
        houseNo.setText("");
        edit.findViewById(R.id.btnAddFavorite).performClick();
        assertEquals(edit.getString(R.string.toast_no_house_no_entered), toast());
        houseNo.setText("7");
        ((AdapterView<?>) edit.findViewById(R.id.spinnerFavoriteTypes)).setSelection(1);
        // Spinner position 1 is saved as the "WORK" type checked below.
        edit.findViewById(R.id.btnAddFavorite).performClick();
        back(favorites, add, edit);
        assertEquals("Ferhadija 7, Sarajevo", row(list, 0, R.id.tvCity));
        assertEquals("WORK", app.userResponse.favorites.get(0).favorite_type);

        // Once a favourite exists it sits at position 0, ahead of the add row, so the same click
        // now edits it.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult change = started(favorites);
        edit = open(change);
        ((EditText) edit.findViewById(R.id.etHouseNumber)).setText("9");
        edit.findViewById(R.id.btnAddFavorite).performClick();
        back(favorites, change, edit);
        assertEquals("Ferhadija 9, Sarajevo", row(list, 0, R.id.tvCity));

        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult delete = started(favorites);
        edit = open(delete);
        edit.findViewById(R.id.tvDeleteFavorite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        back(favorites, delete, edit);
        // Only the add row is left after the delete, and the backend holds no favourites.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, app.api.GetUser(app.userResponse.user.id).favorites.size());
    }

    /** Promotions: a promotion opens its page; a made-up voucher is refused, a real one is kept for the next ride. */
    @Test
    public void promotionOpensItsPageAndAVoucherIsValidated() throws Exception {
        GlobalApplicationClass app = signedIn();
        Activity promotions = Robolectric.buildActivity(ActivityPromotions.class,
                new Intent(app, ActivityPromotions.class).putExtra("countries_groups_id", GROUP)).setup().get();
        ViewGroup cards = promotions.findViewById(R.id.layoutPromotions);
        // Three promotion cards, the first one clickable, mark the list as loaded.
        await(() -> cards.getChildCount() == 3 && ((ViewGroup) cards.getChildAt(0)).getChildAt(0).hasOnClickListeners());
        ((ViewGroup) cards.getChildAt(0)).getChildAt(0).performClick();
        Activity page = Screens.next(promotions, 10000);
        assertEquals("https://cammeo.backend.example/pages/welcome", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // A made-up code is refused with a toast; a real one closes the screen with RESULT_OK and
        // keeps the code for the next ride.
        EditText code = promotions.findViewById(R.id.etPromoCode);
        code.setText("NOPE10");
        promotions.findViewById(R.id.btnAddCode).performClick();
        await(() -> promotions.getString(R.string.toast_invalid_voucher).equals(toast()));
        code.setText("WELCOME10");
        promotions.findViewById(R.id.btnAddCode).performClick();
        await(promotions::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(promotions).getResultCode());
        assertEquals("WELCOME10", app.newServiceHolder.voucher);
    }

    /** Ride history: a finished ride is listed, and its details show the route image. */
    @Test
    public void finishedRideIsListedWithItsRouteImage() throws Exception {
        GlobalApplicationClass app = signedIn();
        // The app's pending ride holder, filled with one pickup and one destination and ordered
        // through the API.
        NewServiceHolder ride = app.newServiceHolder;
        ride.from_address = "Marsala Tita";
        ride.from_house_no = "10";
        ride.from_city = "Sarajevo";
        ride.destinations.add(new DestinationAddress().Create("Ferhadija", "20", "Sarajevo", 0, 0));
        ride.countries_groups_id = GROUP;
        SimpleResponse order = app.api.RegisterService(app.userResponse.user.id, ride);
        assertEquals("ok", order.response);
        int id = order.id;
        // The Backend clock is sped up so the ride finishes quickly; the old speed goes back in
        // finally because the clock is shared.
        double speed = Backend.clockSpeed();
        Backend.setClockSpeed(500);
        try {
            await(() -> "FINISHED".equals(app.api.GetServiceStatus(app.userResponse.user.id, id).service.service_status));
        } finally {
            Backend.setClockSpeed(speed);
        }

        Activity history = Robolectric.buildActivity(ActivityMyServices.class).setup().get();
        ListView list = history.findViewById(R.id.lvServices);
        // A non-null adapter marks the history as loaded.
        await(() -> list.getAdapter() != null);
        // Row 0 shows the new ride's id with a # in front.
        assertEquals("#" + id, row(list, 0, R.id.tvServicesId));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnServiceDetails).performClick();
        Activity details = Screens.next(history, 10000);
        assertEquals("Ferhadija 20", ((TextView) details.findViewById(R.id.tvToAddress)).getText().toString());
        await(() -> details.findViewById(R.id.tvImageStatus).getVisibility() == View.GONE);
    }

    /** Help: city contacts to dial and mail, FAQ and terms pages, and praise (an empty one is refused). */
    @Test
    public void helpShowsContactsPagesAndTakesPraise() throws Exception {
        GlobalApplicationClass app = signedIn();
        // Granted so that tapping the number starts ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity help = Robolectric.buildActivity(ActivityHELP.class).setup().get();
        TextView phone = help.findViewById(R.id.tvPhoneNumber), mail = help.findViewById(R.id.tvEmail);
        // The contacts load in the background; a non-empty phone number means they have arrived.
        await(() -> phone.getText().length() > 0);
        phone.performClick();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone.getText(), call.getDataString());
        mail.performClick();
        // The e-mail tap starts a chooser; the intent it wraps in EXTRA_INTENT carries the address
        // as its scheme-specific part.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals("info@cammeo.backend.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        help.findViewById(R.id.btnFAQ).performClick();
        Activity faq = Screens.next(help, 10000);
        // FAQ loads a URL taken from resources.
        assertEquals(faq.getString(R.string.faq_url), shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        help.findViewById(R.id.btnLegalInformation).performClick();
        Activity terms = Screens.next(help, 10000);
        WebView termsView = terms.findViewById(R.id.webView);
        // Terms arrive as HTML data rather than a URL, so the test waits for loadDataWithBaseURL.
        await(() -> shadowOf(termsView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(termsView).getLastLoadDataWithBaseURL().data.contains("Terms and conditions"));

        help.findViewById(R.id.btnPraiseAndComplaints).performClick();
        Activity praise = Screens.next(help, 10000);
        AdapterView<?> types = praise.findViewById(R.id.spinnerType);
        // The type spinner has to be loaded before Submit is tried.
        await(() -> types.getAdapter() != null);
        // Without text, Submit is refused; with text, the screen closes and confirms.
        praise.findViewById(R.id.btnSubmit).performClick();
        assertEquals(praise.getString(R.string.toast_no_text_entered), toast());
        ((EditText) praise.findViewById(R.id.etText)).setText("The driver was very kind");
        praise.findViewById(R.id.btnSubmit).performClick();
        await(praise::isFinishing);
        assertEquals(praise.getString(R.string.toast_praise_log_ok), toast());
    }

    /** Requests: a corporate account (a second request is refused) and a driver's job (a bad e-mail is refused). */
    @Test
    public void corporateAccountAndDriverJobAreRequested() throws Exception {
        GlobalApplicationClass app = signedIn();
        Activity corporate = Robolectric.buildActivity(ActivityCorporateRequest.class).setup().get();
        // The first corporate request succeeds and closes the screen.
        corporate.findViewById(R.id.btnSendCorporateAccount).performClick();
        await(corporate::isFinishing);
        assertEquals(corporate.getString(R.string.toast_corporate_account_request_ok), toast());
        Activity again = Robolectric.buildActivity(ActivityCorporateRequest.class).setup().get();
        // A second request for the same user is refused, and the screen stays open.
        again.findViewById(R.id.btnSendCorporateAccount).performClick();
        await(() -> again.getString(R.string.toast_corporate_account_exists).equals(toast()));
        assertFalse(again.isFinishing());

        Activity driver = Robolectric.buildActivity(ActivityDriverRequest.class,
                new Intent(app, ActivityDriverRequest.class).putExtra("countries_groups_id", GROUP)).setup().get();
        AdapterView<?> city = driver.findViewById(R.id.spinnerCity);
        await(() -> city.getAdapter() != null);
        EditText email = driver.findViewById(R.id.etEmail);
        // The e-mail comes prefilled; swapping its @ for a dot makes it invalid, and putting the
        // original back lets the request through.
        String address = email.getText().toString();
        email.setText(address.replace("@", "."));
        driver.findViewById(R.id.btnSubmitRequest).performClick();
        assertEquals(driver.getString(R.string.toast_email_not_entered), toast());
        email.setText(address);
        driver.findViewById(R.id.btnSubmitRequest).performClick();
        await(driver::isFinishing);
        assertEquals(driver.getString(R.string.toast_driver_request_ok), toast());
    }

    // ---- the way the app signs a user in, and waiting for its screens ----

    /** A new user registered and verified by SMS PIN through the app's API class, kept as ActivitySMSVerification keeps it. */
    static GlobalApplicationClass signedIn() {
        // The Robolectric application of the running test, with Init called before the API is
        // used.
        GlobalApplicationClass app = (GlobalApplicationClass) RuntimeEnvironment.getApplication();
        app.Init(app);
        // userResponse and the stored JSON are both set, the way a finished SMS verification
        // leaves them.
        app.userResponse = register(app, "Ana");
        app.localStorage.setUser(app.userResponse.ToJSON().toString());
        return app;
    }

    static GetUserResponse register(GlobalApplicationClass app, String name) {
        // A random seven-digit suffix, 1000000 to 9999999, after the same prefix AccountJobsTest
        // uses.
        String phone = "+3876" + (1000000 + new Random().nextInt(9000000));
        // The lower-cased name plus the number without its + gives each user a distinct e-mail.
        GetUserResponse user = app.api.RegisterUser(phone, name, "Kovac", name.toLowerCase() + phone.substring(1) + "@example.com", "");
        // Verified with the PIN the Backend recorded for the new id; the assert stops any test
        // whose user did not get signed in.
        user = app.api.AuthenticateSMS(user.user.id, Backend.lastPin(user.user.id));
        assertEquals("ok", user.response);
        return user;
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        Screens.until("a condition", condition);
    }

    /** The next screen started for a result. */
    static ShadowActivity.IntentForResult started(Activity from) throws InterruptedException {
        // A one-element array holds the result, because the lambda cannot assign a local variable;
        // getNextStartedActivityForResult takes the intent off the queue, so each call returns the
        // next start.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    static Activity open(ShadowActivity.IntentForResult started) throws ClassNotFoundException {
        // The class is resolved from the intent's component, so any screen started for a result
        // can be opened this way.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Waits for the child screen to close and hands its result to the screen that started it. */
    static void back(Activity parent, ShadowActivity.IntentForResult started, Activity child) throws InterruptedException {
        await(child::isFinishing);
        // The child's result code and data go to the parent, and idling the main looper runs the
        // parent's handling of them before the test goes on.
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String row(ListView list, int position, int textId) {
        // Builds the row view through the adapter with no recycled view, then reads one TextView
        // from it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** The text of the last toast: the app's own Toast shows it in a view, android's plain one keeps it. */
    static String toast() {
        return Screens.toast();
    }
}
