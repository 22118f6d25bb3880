/*
 * End-to-end map-screen scenarios, run under a custom runner against the Backend class: each test
 * registers a new user over the API, stores it, places the device at a coordinate and opens the
 * real map activity. It then drives taps, list picks, screen results and pushes while asserting on
 * views, toasts, map markers and the Backend's record of each ride. Asynchrony is handled by
 * polling: until and settle advance the main looper in 20 ms steps while sleeping the same real
 * time, so network threads progress alongside. Backend.setClockSpeed speeds ride progress (queued,
 * accepted, finished) and must be put back to 1, which stop also does after every test.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.onesignal.OSNotification;
import com.welnovo.cammeo.API.API;
import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.AvailableCar;
import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.StoriesActivity;
import com.welnovo.cammeo.AppClasses.AutoCompleteDestinationItem;
import com.welnovo.cammeo.AppClasses.LocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.backend.Backend;

/**
 * Ride jobs on the map screen: a registered user at a location orders, tracks, changes,
 * cancels and rates rides, views stories and gets pushes, through the real screens against the backend stand-in.
 */
@RunWith(BackendRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RideJobsTest {
    /**
     * Latitude at index 0 and longitude at index 1, as openMap reads them; the tests use these as
     * the device's position.
     */
    private static final double[] CENTRE = {43.8563, 18.4131}, AIRPORT = {43.8282, 18.3332};
    /**
     * Base that the expected page and media addresses are built from, so assertions on loaded URLs
     * follow one value.
     */
    private static final String SITE = "https://cammeo.backend.example";

    /**
     * Set by register, which each test reaches through openMap; read by push and for swapping the
     * app's API client.
     */
    private GlobalApplicationClass app;
    /**
     * A separate client the tests use to act on the backend directly, as another device would.
     */
    private API api;
    /**
     * Overwritten by every register call, so a test that registers a second user must save and
     * restore its own.
     */
    private GetUserResponse user;
    /**
     * Kept so stop can pause the map activity; stays null if a test fails before openMap builds
     * it.
     */
    private ActivityController<ActivityMap> controller;

    @After
    public void stop() {
        // Put back here as well as in the tests, so a test that fails while the clock runs fast
        // cannot speed up the next one.
        Backend.setClockSpeed(1);
        if (controller != null) controller.pause();
    }

    @Test
    public void mapShowsTheCarsNearByAndItsBanners() throws Exception {
        // No cards and no favourite; only the cars, service types and banner are checked.
        ActivityMap map = openMap(CENTRE, 0, false);
        GetAvailableCarsResponse around = map.getAvailableCarsResponse;
        // The group id and the four service types are what the Backend returns for the centre
        // position.
        assertEquals(1, around.currentGroup.countries_groups_id);
        assertEquals(4, around.serviceTypes.size());
        assertFalse(around.availableCars.isEmpty());
        // Markers are drawn after the response arrives, so this polls until the counts match
        // before checking each one.
        until("a marker on every car", () -> map.googleMap.getMarkers().size() == map.getAvailableCarsResponse.availableCars.size());
        // Each car must have a marker within 5e-4 degrees of its coordinate on both axes (see
        // markerNear).
        for (AvailableCar car : map.getAvailableCarsResponse.availableCars)
            assertNotNull("marker of car " + car.cars_id, markerNear(map, new LatLng(car.lat, car.lng)));

        ImageView banner = map.findViewById(R.id.imgPickupBanner);
        // The view is logged under a key of user id and banner id 1; both the visibility and the
        // log entry must hold in the same poll.
        until("a banner shown and its view logged", () -> banner.getVisibility() == View.VISIBLE
                && Backend.logged("logBannerView:" + user.user.id + ":1") > 0);
        // A tap opens a web page screen, found by next, and logs one click under the same key.
        banner.performClick();
        ActivityWebView page = next(map, ActivityWebView.class);
        assertEquals("Ride home safely", text(page, R.id.tvTitle1));
        assertEquals(SITE + "/pages/night-rides", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(1, Backend.logged("logBannerClick:" + user.user.id + ":1"));
    }

    @Test
    public void rideIsOrderedTrackedAndRated() throws Exception {
        // Two cards so the card dialog has a second row to pick, and a favourite so Ferhadija
        // appears in the last-destinations list.
        ActivityMap map = openMap(CENTRE, 2, true);
        LinearLayout types = map.findViewById(R.id.serviceTypeLayout);

        // Destination from the favourites list; the pickup is where the device is.
        clickItem(map.findViewById(R.id.lvLastDestinations), street("Ferhadija"));
        // A null previous price means any ok price response counts as new.
        priced(map, null);
        assertEquals("Ferhadija 5", text(map, R.id.tvToAddress));
        // One row per service type; row 1 is used below as Premium.
        assertEquals(4, types.getChildCount());
        assertFalse(map.googleMap.getPolylines().isEmpty());

        // Another pickup (ActivityAutocomplete type 1, geoCode).
        map.findViewById(R.id.layoutFrom).performClick();
        // The pickup field opens the autocomplete screen; its first destination item holds the
        // pickup street and house number.
        ActivityAutocomplete pickup = next(map, ActivityAutocomplete.class);
        AutoCompleteDestinationItem from = pickup.destinationItems.get(0);
        from.etStreet.setText("Kosevo");
        clickItem(pickup.findViewById(R.id.lvItems), street("Kosevo"));
        from.etHouseNo.setText("30");
        // The working client is kept so it can be put back once the failure has been seen.
        API online = app.api;
        // A client whose server can't be reached, with a 5000 ms timeout, makes the confirm fail
        // with the connection-error toast.
        app.api = new API(app, "https://cammeo.backend.example:1", 5000);
        pickup.findViewById(R.id.btnConfirm).performClick();
        until("a connection error while the server is out of reach", () -> "Connection error, please try again".equals(lastToast()));
        app.api = online;
        // Back online, house 99 is one the street lacks, so confirm shows a not-found toast and
        // the screen stays open.
        from.etHouseNo.setText("99");
        pickup.findViewById(R.id.btnConfirm).performClick();
        until("a house the street does not have", () -> "Location not found".equals(lastToast()));
        assertFalse(pickup.isFinishing());
        from.etHouseNo.setText("30");
        // Confirming house 30 finishes the screen; returned hands its result to the map and waits
        // for the re-priced route.
        returned(map, pickup, R.id.btnConfirm);
        assertEquals("Kosevo 30", text(map, R.id.tvFromAddress));

        // A second destination, a place found by name (ActivityAutocomplete type 2).
        map.findViewById(R.id.layoutTo).performClick();
        ActivityAutocomplete destinations = next(map, ActivityAutocomplete.class);
        // The screen opens prefilled with the current destination; imgAddRemove on row 0 adds row
        // 1 for a second stop.
        assertEquals("Ferhadija", destinations.destinationItems.get(0).etStreet.getText().toString());
        destinations.destinationItems.get(0).imgAddRemove.performClick();
        destinations.destinationItems.get(1).etStreet.setText("Grand");
        // Unlike street, this predicate accepts a named place, so the hotel row can be picked.
        clickItem(destinations.findViewById(R.id.lvItems), item -> "Grand Hotel".equals(((AutoCompleteItem) item).display_name));
        returned(map, destinations, R.id.btnConfirm);
        // Both stops' streets are shown joined by a comma.
        assertEquals("Ferhadija, Marsala Tita", text(map, R.id.tvToAddress));

        // A voucher from the drawer's promotions: the prices drop and the chosen pickup stays.
        map.findViewById(R.id.drawerBtnMPromotions).performClick();
        ActivityPromotions promotions = next(map, ActivityPromotions.class);
        ((EditText) promotions.findViewById(R.id.etPromoCode)).setText("WELCOME10");
        // The promo screen returns a result like the others, so the map re-prices; the pickup
        // chosen above must survive.
        returned(map, promotions, R.id.btnAddCode);
        assertEquals("Kosevo 30", text(map, R.id.tvFromAddress));
        // Index 1 is the same service type as row 1 of the layout, so the price line can be
        // compared with that row's text.
        CalculatePriceServiceType premium = map.mapEndLayout.calculatePriceServiceType.serviceTypes.get(1);
        assertTrue(premium.discount_applied);
        // A discounted price shows the discounted minimum and maximum joined by " - " and followed
        // by the currency.
        assertEquals(premium.price_w_discount + " - " + premium.price_w_discount_max + " BAM", text(types.getChildAt(1), R.id.tvServiceTypePrice));

        // Paid with the second of two cards (ActivityPaymentMethod type 1, DialogCardSelect).
        map.findViewById(R.id.layoutPaymentType).performClick();
        ActivityPaymentMethod payment = next(map, ActivityPaymentMethod.class);
        // Choosing the bank card option opens a card dialog; n = 1 with an always-true predicate
        // taps the second card row.
        payment.findViewById(R.id.rbPaymentBankCard).performClick();
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.lvCards), item -> true, 1);
        returned(map, payment, R.id.btnConfirm);
        assertEquals(map.getString(R.string.payment_type_cards), text(map, R.id.tvServicePaymentType));
        // Confirmed again with no card picked, the chosen card stays.
        map.findViewById(R.id.layoutPaymentType).performClick();
        // Reopened and confirmed without touching the card; the order assertion below still
        // expects card index 1.
        returned(map, next(map, ActivityPaymentMethod.class), R.id.btnConfirm);

        // Three passengers, a comment, the Premium car; then the order.
        View passengers = map.findViewById(R.id.servicePassengerCountLayout);
        // Two taps give three passengers, as the order record below expects.
        passengers.performClick();
        passengers.performClick();
        map.findViewById(R.id.tvServiceDetails).performClick();
        ((EditText) map.findViewById(R.id.etServiceDetails)).setText("Ring twice");
        map.findViewById(R.id.tvServiceDetailsSave).performClick();
        // The saved comment is shortened on the panel to its first characters followed by an
        // ellipsis.
        assertEquals("Ring ...", text(map, R.id.tvServiceDetails));
        // Row 1 is ordered as service type 2 in the Backend's record.
        types.getChildAt(1).performClick();
        // Speeds ride progress tenfold so acceptance comes within the polling limit; slowed again
        // once it arrives.
        Backend.setClockSpeed(10);
        int id = order(map);
        // The Backend describes a ride as one line: addresses, type, passengers, details, payment
        // with card id, voucher and status.
        assertEquals("from Kosevo 30, to Ferhadija 5; Marsala Tita 12, type 2, passengers 3, details Ring twice, payment K card "
                + user.cards.get(1).id + ", voucher WELCOME10, QUEUE", Backend.ride(id));

        // Tracked: queued, then accepted with driver, car, route and ETA; the driver can be called, the ride shared.
        until("the car accepted", () -> map.mapActiveServiceHolder.serviceAccepted.isVisible());
        Backend.setClockSpeed(1);
        assertEquals("Selma K.", text(map, R.id.tvAcceptedWorker));
        assertEquals("102 Renault Talisman", text(map, R.id.tvAcceptedCarNumber));
        // The message names the text seen, so a mismatch shows the actual ETA line.
        assertTrue(text(map, R.id.tvAcceptedETA), text(map, R.id.tvAcceptedETA).matches("Your driver arrives in \\d+ min"));
        // The accepted car's position from the last status response must have a marker near it.
        assertNotNull(markerNear(map, map.mapActiveServiceHolder.serviceStatusResponse.carPosition.car_position));
        assertFalse(map.googleMap.getPolylines().isEmpty());
        map.findViewById(R.id.btnAcceptedCallDriver).performClick();
        // CALL_PHONE is granted in openMap, so the tap starts an ACTION_CALL intent with the
        // driver's number.
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+38761100102", call.getDataString());
        map.findViewById(R.id.btnShareRideAccepted).performClick();
        // The share text ends with a tracking path made of the ride id and 1.
        assertTrue(shadowOf(map).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/track/" + id + "/1"));

        // Finished: the route and the ride's markers go, the driver is rated.
        Backend.setClockSpeed(300);
        // At 300 times speed the ride finishes quickly; the rating panel is the sign it is over.
        until("the rating panel", () -> map.findViewById(R.id.layoutRateDriverRoot).getVisibility() == View.VISIBLE);
        Backend.setClockSpeed(1);
        assertEquals("Selma K.", text(map, R.id.tvRateDriverName));
        // Markers tagged start belong to the ride, so none of them may remain once the route is
        // gone.
        until("the ride's markers removed", () -> map.googleMap.getPolylines().isEmpty()
                && map.googleMap.getMarkers().stream().noneMatch(m -> "start".equals(m.getTag())));
        // The fourth star gives a rating of four.
        map.findViewById(R.id.imgRateDriver4).performClick();
        ((EditText) map.findViewById(R.id.etDriverRatingComment)).setText("Friendly");
        map.findViewById(R.id.btnRate).performClick();
        until("thanks", () -> "Thank you for rating".equals(lastToast()));
        // After rating, the map is back to the start panel with the rating panel hidden.
        assertTrue(map.mapStartDestination.isVisible());
        assertEquals(View.GONE, map.findViewById(R.id.layoutRateDriverRoot).getVisibility());
    }

    @Test
    public void rideIsCancelledChangedAndTooLateToCancel() throws Exception {
        // One card, so the later card payment uses card index 0; no favourite, so the destination
        // comes from the search.
        ActivityMap map = openMap(AIRPORT, 1, false);

        // Cancelled while queued: one toast, then a reason (ActivityCancelReason).
        int first = orderTo(map, "Bulevar Mese Selimovica", "10");
        // The count is taken first so the cancel can be shown to add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        map.findViewById(R.id.btnAcceptingServiceCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        ActivityCancelReason reasons = next(map, ActivityCancelReason.class);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Ride cancelled", lastToast());
        // The second reason row; the record's status ends with that reason's text.
        clickItem(reasons.findViewById(R.id.lvReasons), item -> true, 1);
        until("the reason sent", reasons::isFinishing);
        assertTrue(Backend.ride(first), Backend.ride(first).endsWith("UNKNOWN (I changed my plans)"));
        until("the start panel back", () -> map.mapStartDestination.isVisible());

        // Cancelled once accepted, in time.
        Backend.setClockSpeed(20);
        // Twice the earlier speed, so the car is accepted soon after this second order.
        int second = orderTo(map, "Bulevar Mese Selimovica", "10");
        until("the car accepted", () -> map.mapActiveServiceHolder.serviceAccepted.isVisible());
        Backend.setClockSpeed(1);
        map.findViewById(R.id.btnCancelRideAccepted).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        next(map, ActivityCancelReason.class);
        // A cancel with no reason chosen leaves the status ending without a reason.
        assertTrue(Backend.ride(second).endsWith("UNKNOWN"));
        until("the start panel back", () -> map.mapStartDestination.isVisible());

        // The next accepted ride: its panel opens with the arrow like the first one did.
        Backend.setClockSpeed(40);
        // Left fast through the panel checks, so the free cancelling time runs out sooner.
        int id = orderTo(map, "Bulevar Mese Selimovica", "10");
        until("the car accepted", () -> map.mapActiveServiceHolder.serviceAccepted.isVisible());
        View panel = map.findViewById(R.id.layoutRootServiceAccepted);
        // A negative bottom margin is the half-down position; the arrow brings it to zero, fully
        // up.
        until("the panel half down", () -> ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin < 0);
        map.findViewById(R.id.imgServiceAcceptedClose).performClick();
        until("the panel up", () -> ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin == 0);

        // Too late to cancel once the free cancelling time is over.
        until("the cancelling time over", () -> map.mapActiveServiceHolder.serviceStatusResponse != null
                && map.mapActiveServiceHolder.serviceStatusResponse.service.time_left_cancel == 0);
        // Back to normal speed before cancelling, so the ride is still accepted when the refusal
        // is checked.
        Backend.setClockSpeed(1);
        map.findViewById(R.id.btnCancelRideAccepted).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        until("refused", () -> "The ride can no longer be cancelled".equals(lastToast()));
        // The refused cancel leaves the ride accepted at the Backend.
        assertTrue(Backend.ride(id).endsWith("ACCEPTED"));

        // Paid by card instead of cash (ActivityPaymentMethod type 2).
        map.findViewById(R.id.btnAcceptedChangePaymentMethod).performClick();
        // Opened from the accepted panel, the payment screen changes the running ride's payment
        // and reports with a toast.
        ActivityPaymentMethod payment = next(map, ActivityPaymentMethod.class);
        payment.findViewById(R.id.rbPaymentBankCard).performClick();
        payment.findViewById(R.id.btnConfirm).performClick();
        until("changed", payment::isFinishing);
        assertEquals("Payment method changed", lastToast());
        // The user has one card, so the change must name card 0.
        assertTrue(Backend.ride(id).contains("payment K card " + user.cards.get(0).id));

        // Another destination (ActivityAutocomplete type 3): the driver has to approve it, and does.
        map.findViewById(R.id.btnChangeDestination).performClick();
        // Opened from a running ride, the autocomplete screen sends a change the driver must
        // approve; the waiting dialog shows meanwhile.
        ActivityAutocomplete change = next(map, ActivityAutocomplete.class);
        change.destinationItems.get(0).etHouseNo.setText("40");
        change.findViewById(R.id.btnConfirm).performClick();
        until("waiting for the driver", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle)).equals(map.getString(R.string.dialog_title_waiting_driver_approval)));
        // The driver approves on the Backend side, after which the screen finishes and the record
        // shows house 40.
        until("approved", change::isFinishing);
        assertTrue(Backend.ride(id).contains("to Bulevar Mese Selimovica 40,"));

        // And one the passenger withdraws while waiting.
        until("the new destination tracked", () -> map.mapActiveServiceHolder.serviceStatusResponse != null
                && map.mapActiveServiceHolder.serviceStatusResponse.service.destinationAddresses.get(0).house_no.equals("40"));
        // The screen opens with the approved destination, house 40.
        map.findViewById(R.id.btnChangeDestination).performClick();
        change = next(map, ActivityAutocomplete.class);
        assertEquals("40", change.destinationItems.get(0).etHouseNo.getText().toString());
        change.destinationItems.get(0).etHouseNo.setText("60");
        change.findViewById(R.id.btnConfirm).performClick();
        // Polls until a dialog with a No button is showing, since the waiting dialog appears only
        // after the request is sent.
        until("waiting for the driver", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btnNo) != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Withdrawing closes the dialog and the screen, and the destination stays at house 40.
        waiting.findViewById(R.id.btnNo).performClick();
        until("withdrawn", change::isFinishing);
        assertFalse(waiting.isShowing());
        assertTrue(Backend.ride(id).contains("to Bulevar Mese Selimovica 40,"));

        // Rated elsewhere first: the second rating is refused.
        Backend.setClockSpeed(300);
        // Finishes the ride at 300 times speed so the rating panel opens.
        until("the rating panel", () -> map.findViewById(R.id.layoutRateDriverRoot).getVisibility() == View.VISIBLE);
        Backend.setClockSpeed(1);
        // Rating first through the separate client makes the panel's own rating the second one,
        // which the backend refuses.
        assertEquals("ok", api.RateDriver(user.user.id, id, 5, "").response);
        map.findViewById(R.id.imgRateDriver2).performClick();
        map.findViewById(R.id.btnRate).performClick();
        until("refused", () -> "This ride has already been rated".equals(lastToast()));
        // The refusal hides the panel as a rating would.
        assertEquals(View.GONE, map.findViewById(R.id.layoutRateDriverRoot).getVisibility());
    }

    @Test
    public void pushesAndStoriesReachTheMap() throws Exception {
        // A plain user with no cards, so a shared card becomes the first in the list.
        ActivityMap map = openMap(CENTRE, 0, false);

        // A plain push, then web content.
        push("Your receipt is in your mail", null);
        // A push without data is shown as a dialog with its body as the message.
        assertEquals("Your receipt is in your mail", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)));
        ShadowDialog.getLatestDialog().dismiss();
        // Data with action web-content opens the web page screen with the given titles and
        // address.
        push("News", "{\"action\":\"web-content\",\"title1\":\"Cammeo\",\"title2\":\"News\",\"url\":\"" + SITE + "/pages/news\"}");
        ActivityWebView page = next(map, ActivityWebView.class);
        assertEquals("Cammeo", text(page, R.id.tvTitle1));
        assertEquals(SITE + "/pages/news", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // A friend shares a card; a card-share push without the card is a connection error.
        GetUserResponse me = user;
        // One card, the one the friend will share.
        GetUserResponse friend = register(1, false);
        // No card has been shared yet, so accepting this push ends in the connection-error toast.
        push("Amir shares a card with you", "{\"action\":\"card-share\",\"from_user_id\":\"" + friend.user.id + "\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        until("a connection error", () -> "Connection error, please try again".equals(lastToast()));
        // The real share goes through the API; the Backend then holds the matching push payload
        // for this user.
        assertEquals("ok", api.CardShare(friend.user.id, me.user.phone_number, friend.cards.get(0).id).response);
        push("Amir shares a card with you", Backend.lastPush(me.user.id));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        until("accepted", () -> "Shared card accepted".equals(lastToast()));
        // The app's stored user now lists the shared card first.
        assertEquals(friend.cards.get(0).id, app.userResponse.cards.get(0).id);

        // During a ride: its stories, viewed and opened (logStoryView, logStoryClick, StoriesActivity, ActivityWebView).
        user = me;
        // Story 11 may already have counts from earlier tests in the same run, so both are taken
        // as a baseline.
        int views = Backend.logged("logStoryView:11"), clicks = Backend.logged("logStoryClick:11");
        Backend.setClockSpeed(20);
        int id = orderTo(map, "Ferhadija", "30");
        // The map's thread busy as the car is accepted: several status answers meet the panel before it is drawn.
        for (int i = 0; !Backend.ride(id).endsWith("ACCEPTED"); i++) {
            // The wait is bounded at 1000 sleeps of 20 ms, about twenty seconds.
            assertTrue("the car accepted at the backend in time", i < 1000);
            Thread.sleep(20);
        }
        // Real time passes while the main looper is not run, so status answers pile up and are
        // handled together once polling resumes.
        Backend.setClockSpeed(1);
        Thread.sleep(1500);
        until("the car accepted", () -> map.mapActiveServiceHolder.serviceAccepted.isVisible());
        LinearLayout stories = map.findViewById(R.id.layoutAcceptedStories);
        // Two stories must be laid out, the second clickable, and views logged for stories 11 and
        // 12.
        until("two stories loaded and viewed", () -> stories.getChildCount() == 2 && stories.getChildAt(1).hasOnClickListeners()
                && Backend.logged("logStoryView:11") > views && Backend.logged("logStoryView:12") > 0);
        // A tap logs one click for story 11 and opens the stories screen at segment 0.
        stories.getChildAt(0).performClick();
        StoriesActivity story = next(map, StoriesActivity.class);
        assertEquals(clicks + 1, Backend.logged("logStoryClick:11"));
        LinearLayout bar = story.findViewById(R.id.progressBarRoot);
        // shown reports the lit segment: next moves from 0 to 1, next at the last story stays at
        // 1, previous goes back to 0.
        assertEquals(0, shown(story, bar));
        story.findViewById(R.id.layoutNext).performClick();
        assertEquals(1, shown(story, bar));
        story.findViewById(R.id.layoutNext).performClick();
        assertEquals(1, shown(story, bar));
        story.findViewById(R.id.layoutPrevious).performClick();
        assertEquals(0, shown(story, bar));
        View image = story.findViewById(R.id.imageView);
        // The picture is shown only once loaded, so the swipe waits for it.
        until("the story's picture", () -> image.getVisibility() == View.VISIBLE);
        // An upward swipe on the picture opens the story's link in the web page screen.
        swipeUp(image);
        ActivityWebView link = next(story, ActivityWebView.class);
        assertEquals("City guide", text(link, R.id.tvTitle2));
        assertEquals(SITE + "/pages/city-guide", shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl());
        // Left alone, a picture gives way to the next story after ten seconds, and a video plays on.
        StoriesActivity reel = Robolectric.buildActivity(StoriesActivity.class, new Intent(map, StoriesActivity.class).putExtra("stories",
                "[{\"media_type\":\"image\",\"media_url\":\"" + SITE + "/media/story-city.png\"},{\"media_type\":\"video\",\"media_url\":\"" + SITE + "/media/ride.mp4\"}]")).setup().get();
        // Built directly with two stories: a picture, then a video.
        LinearLayout reelBar = reel.findViewById(R.id.progressBarRoot);
        View video = reel.findViewById(R.id.videoView);
        // Ten seconds of looper time pass on the picture before the reel moves to the video.
        until("the video after the picture", () -> shown(reel, reelBar) == 1 && video.getVisibility() == View.VISIBLE);
        // Two more seconds on the video keep it at segment 1, still visible.
        settle(2000);
        assertEquals(1, shown(reel, reelBar));
        assertEquals(View.VISIBLE, video.getVisibility());

        // The driver asks to change the destination: accepted, then another change declined (DialogApproval).
        assertTrue(Backend.driverProposesDestinations(id, "Kosevo", "10"));
        // The Backend's last push for this user carries the driver's proposal; it opens the
        // approval dialog.
        push("Your driver asks to change the destination", Backend.lastPush(me.user.id));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.dialog_title_driver_wants_your_approval), text(ask.findViewById(R.id.tvDialogTitle)));
        // The dialog shows a new price, which arrives after it opens.
        until("the new price", () -> text(ask.findViewById(R.id.tvDialogPrice)).endsWith("BAM"));
        // Until approved, the ride keeps its first destination.
        assertTrue(Backend.ride(id).contains("to Ferhadija 30,"));
        // As in the pickup step, a client that can't reach the server makes the approval fail.
        API online = app.api;
        app.api = new API(app, "https://cammeo.backend.example:1", 5000);
        // The same connection-error toast was shown earlier in this test, so toasts are reset for
        // the wait to mean a new one.
        ShadowToast.reset();
        ask.findViewById(R.id.btnYes).performClick();
        until("a connection error while the server is out of reach", () -> "Connection error, please try again".equals(lastToast()));
        app.api = online;
        // Back online, approving again closes the dialog and the record changes to house 10 on the
        // new street.
        ask.findViewById(R.id.btnYes).performClick();
        until("accepted", () -> !ask.isShowing());
        assertTrue(Backend.ride(id).contains("to Kosevo 10,"));
        // A second proposal is declined with No, so the destination stays as approved.
        assertTrue(Backend.driverProposesDestinations(id, "Alipasina", "5"));
        push("Your driver asks to change the destination", Backend.lastPush(me.user.id));
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btnNo).performClick();
        until("declined", () -> !again.isShowing());
        assertTrue(Backend.ride(id).contains("to Kosevo 10,"));

        // Speeds the ride to its end so no ride is left running; stop puts the clock back.
        Backend.setClockSpeed(300);
        until("the ride over", () -> map.findViewById(R.id.layoutRateDriverRoot).getVisibility() == View.VISIBLE);
    }

    // ---- the user, the device, the screens ----

    /** Registers a user as the register screens do (registerUser, the SMS PIN, the consents), with cards and a favourite. */
    private GetUserResponse register(int cards, boolean favourite) {
        // The application comes from Robolectric's environment; api is a separate client against
        // the configured server address.
        app = (GlobalApplicationClass) RuntimeEnvironment.getApplication();
        api = new API(app, app.getString(R.string.server_url), 5000);
        // The random part lies between 1000000 and 9999998, so the number always has seven digits
        // after the prefix.
        String phone = "+3876" + (1000000 + (int) (Math.random() * 8999999));
        // The mail address is made from the phone number without its plus sign, so each user gets
        // a distinct one.
        user = api.RegisterUser(phone, "Ana", "Kovac", "a" + phone.substring(1) + "@mail.example", "");
        // The Backend keeps the PIN it issued, so the SMS step can be completed without a phone.
        user = api.AuthenticateSMS(user.user.id, Backend.lastPin(user.user.id));
        // All four consents are given.
        api.ApplyGDPR(user.user.id, true, true, true, true);
        // The first card is VISA, the rest MASTERCARD; each masked number contains the card's
        // index.
        for (int i = 0; i < cards; i++)
            api.VaultCard(user.user.id, "order-" + i, "1.00", "BAM", i == 0 ? "VISA" : "MASTERCARD", "4111 **** **** 11" + i + "1", "Ana Kovac", "tok" + i);
        // The favourite is the Ferhadija 5 address the order test expects in the last-destinations
        // list.
        if (favourite) api.AddFavorite(user.user.id, "HOME", "Ferhadija", "5", "Sarajevo");
        // Fetched again so the cards and favourite just added are part of the returned and stored
        // user.
        return user = api.GetUser(user.user.id);
    }

    /** The device at a place, a new registered user stored as the app stores it, and the map screen opened. */
    private ActivityMap openMap(double[] at, int cards, boolean favourite) throws Exception {
        // Normal speed while registering and loading, whatever a previous test left.
        Backend.setClockSpeed(1);
        register(cards, favourite);
        // Stored as JSON in LocalStorage before the activity is built, so the map starts with this
        // user.
        new LocalStorage(app).setUser(user.ToJSON().toString());
        // CALL_PHONE is granted on its own so the call-driver tap can start a call intent.
        shadowOf(app).grantPermissions(GlobalApplicationClass.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(at[0]);
        here.setLongitude(at[1]);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        // The location is simulated before the activity is built, so it is available when the map
        // starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        controller = Robolectric.buildActivity(ActivityMap.class).setup();
        ActivityMap map = controller.get();
        // The map is ready once the Google map exists and the available-cars response came back
        // ok.
        until("the cars around", () -> map.googleMap != null && map.getAvailableCarsResponse != null && "ok".equals(map.getAvailableCarsResponse.response));
        return map;
    }

    /** Orders a Standard car to a street found by the map's search, paid in cash; returns the ride's id. */
    private int orderTo(ActivityMap map, String street, String houseNo) throws Exception {
        EditText where = map.findViewById(R.id.etDestinationStreet);
        // The destination search field is disabled until the map is ready for it.
        until("the search open", where::isEnabled);
        where.requestFocus();
        where.setText(street);
        ((EditText) map.findViewById(R.id.etDestinationHouseNo)).setText(houseNo);
        // street excludes places, so the row picked is the street itself.
        clickItem(map.findViewById(R.id.lvLastDestinations), street(street));
        priced(map, null);
        return order(map);
    }

    /**
     * Waits for the accepting panel and a first status response, then returns the id the
     * register-service response gave.
     */
    private static int order(ActivityMap map) throws Exception {
        map.findViewById(R.id.btnFinishOrder).performClick();
        until("the ride queued", () -> map.mapActiveServiceHolder.serviceAccepting.isVisible()
                && map.mapActiveServiceHolder.serviceStatusResponse != null);
        assertEquals("ok", map.mapEndLayout.registerServiceResponse.response);
        return map.mapEndLayout.registerServiceResponse.id;
    }

    /** Waits for a new price on the order panel, with its route drawn. */
    private static void priced(ActivityMap map, CalculatePriceResponse before) throws Exception {
        // Compares by reference, so any newly assigned response counts, even one equal to the old.
        until("the prices", () -> map.mapEndLayout.calculatePriceServiceType != before && map.mapEndLayout.calculatePriceServiceType != null
                && "ok".equals(map.mapEndLayout.calculatePriceServiceType.response));
        // 700 ms (35 steps) lets the route and price rows be drawn before they are checked.
        settle(700);
    }

    /** Taps the button that ends a screen opened for a result, hands the result to the map and waits for the new price. */
    private static void returned(ActivityMap map, Activity screen, int button) throws Exception {
        // Taken before the tap, so priced waits for the price the result brings rather than the
        // old one.
        CalculatePriceResponse before = map.mapEndLayout.calculatePriceServiceType;
        screen.findViewById(button).performClick();
        until(screen.getClass().getSimpleName() + " done", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is passed to the map by hand with the screen's own intent, code and data.
        shadowOf(map).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // A payment-method result is not waited on for a new price.
        if (!(screen instanceof ActivityPaymentMethod)) priced(map, before);
    }

    /** Hands the app a OneSignal notification built from a push payload, as the handlers the app registers do. */
    private void push(String body, String data) throws Exception {
        // The id is unique per push, so repeated pushes with the same text are separate
        // notifications.
        JSONObject custom = new JSONObject().put("i", "n-" + System.nanoTime());
        // Extra data goes under "a" as an object, while the whole custom part is passed as a
        // string.
        if (data != null) custom.put("a", new JSONObject(data));
        // The constructor taking the payload JSON isn't public, so it is reached by reflection.
        Constructor<OSNotification> payload = OSNotification.class.getDeclaredConstructor(JSONObject.class);
        payload.setAccessible(true);
        app.PushReceived(payload.newInstance(new JSONObject().put("alert", body).put("custom", custom.toString())));
        // Gives the app 100 ms to show its dialog or open a screen before the caller checks.
        settle(100);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Waits up to 15 seconds for the screen started from this one, then checks its class.
        Activity screen = Screens.next(from, 15000);
        assertEquals(type, screen.getClass());
        return (T) screen;
    }

    /** A street or a favourite (not a place) in the street named. */
    private static Predicate<Object> street(String name) {
        // Matches an item whose street equals the name, unless its type is poi.
        return item -> name.equals(((AutoCompleteItem) item).street) && !"poi".equals(((AutoCompleteItem) item).type);
    }

    private static void clickItem(ListView list, Predicate<Object> wanted) throws Exception {
        // Taps the first matching row.
        clickItem(list, wanted, 0);
    }

    /** Taps the n-th row that matches, once the list has shown it for a moment. */
    private static void clickItem(ListView list, Predicate<Object> wanted, int n) throws Exception {
        // Polls until the list has a matching row, since rows come from network results.
        until("row " + n + " in the list", () -> index(list, wanted, n) >= 0);
        settle(300);
        // The index is looked up again after settling, as the list may have been refreshed
        // meanwhile.
        int i = index(list, wanted, n);
        // A row view from the adapter stands for the tapped view; the adapter's item id is passed
        // as well.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        settle(100);
    }

    private static int index(ListView list, Predicate<Object> wanted, int n) {
        // Returns -1 when there is no adapter yet or fewer than n + 1 rows match.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (wanted.test(list.getAdapter().getItem(i)) && n-- == 0) return i;
        return -1;
    }

    private static Marker markerNear(ActivityMap map, LatLng at) {
        // Returns the first marker within 5e-4 degrees on both axes, or null.
        for (Marker m : map.googleMap.getMarkers())
            if (Math.abs(m.getPosition().latitude - at.latitude) < 5e-4 && Math.abs(m.getPosition().longitude - at.longitude) < 5e-4) return m;
        return null;
    }

    /** The story whose segment of the progress bar is lit. */
    private static int shown(Activity story, ViewGroup bar) {
        // Each segment's background is taken as a ColorDrawable; the lit one has the white text
        // colour, and -1 means none is lit.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((ColorDrawable) bar.getChildAt(i).getBackground()).getColor() == story.getColor(R.color.text_color_white)) return i;
        return -1;
    }

    private static void swipeUp(View view) {
        // All three events share one down time: the touch goes from y 400 to 250 after 50 ms and
        // lifts at 100 after 100 ms, x staying at 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View view) {
        // A missing view reads as an empty string, so polling conditions can run before the view
        // exists.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static String lastToast() {
        return Screens.toast();
    }

    /** Runs the main looper and its clock for a while, background work going on in real time. */
    private static void settle(int ms) throws InterruptedException {
        // ms / 20 steps of 20 ms each, so settle(700) runs 35 steps; less than 20 ms runs none.
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; background work runs in real time meanwhile. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each step's looper run; 1000 steps make about twenty
        // seconds of real and looper time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // The message names what was awaited, so a timeout shows which step hung.
        throw new AssertionError("timed out waiting for " + what);
    }
}
