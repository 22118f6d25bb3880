/*
 * Drives the account screens end to end under Robolectric. Each test seeds users through the app's
 * own API, clicks through real activities, then checks the views, the app's local storage and what
 * the Backend class holds. The private helpers set up the starting points: a fresh number, a user
 * in a chosen state, and that user put into local storage before a screen is built. Screens.next
 * and Screens.until keep the main looper running while background calls finish, so each assertion
 * comes after a wait, not straight after a click.
 */
package com.welnovo.cammeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.welnovo.cammeo.API.Responses.GetUserResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/** The account jobs from the app's screens against the backend stand-in. */
@RunWith(BackendRunner.class)
public class AccountJobsTest {
    /**
     * One generator for the whole class, so phone() keeps drawing new numbers across tests that
     * share the JVM-wide Backend state.
     */
    private static final Random RANDOM = new Random();
    /**
     * The Robolectric application, set up again before each test; the helpers read its api,
     * localStorage and userResponse.
     */
    private GlobalApplicationClass app;

    @Before
    public void setUp() {
        app = (GlobalApplicationClass) RuntimeEnvironment.getApplication();
        // Grants the app's declared permission list up front, so permission checks pass in every
        // screen these tests open.
        shadowOf(app).grantPermissions(GlobalApplicationClass.PERMISSIONS);
        app.Init(app);
    }

    @Test
    public void startRoutesTheStoredUserByItsStateOnTheBackend() throws Exception {
        // Verified and with consents applied, so the splash sends it straight on to the map.
        GetUserResponse active = user(phone("+3876"), true, true);
        reachesMap(boot(active));
        // Neither verified nor with consents: the splash sends it to SMS verification to finish
        // registering.
        Activity sms = Screens.next(boot(user(phone("+3876"), false, false)), 10000);
        assertEquals(ActivitySMSVerification.class, sms.getClass());
        assertEquals("register", sms.getIntent().getStringExtra("action"));
        // Verified but without consents: the privacy policy screen comes next.
        assertEquals(ActivityPrivacyPolicy.class, Screens.next(boot(user(phone("+3876"), true, false)), 10000).getClass());

        // The same object gets an id the backend does not know; boot serializes it afresh, so the
        // app now stores that unknown id.
        active.user.id = "no-such-user";
        assertEquals(ActivityLoginRegister.class, Screens.next(boot(active), 10000).getClass());
        // An unknown user is dropped from local storage as well as sent back to the login screen.
        assertNull(app.localStorage.getUser());
    }

    @Test
    public void registerWithPhoneNumberAndSmsPin() throws Exception {
        Activity login = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        // A number this short keeps Register disabled.
        type(login, R.id.etPhoneNumber, "12345");
        assertFalse(login.findViewById(R.id.btnRegister).isEnabled());
        String phone = phone("+3876");
        // Typed in local form: substring(4) drops the leading "+387" and a "0" goes in front.
        // lastPin(phone) below only matches if the app rebuilt the full international number.
        type(login, R.id.etPhoneNumber, "0" + phone.substring(4));
        login.findViewById(R.id.btnRegister).performClick();

        Activity form = Screens.next(login, 10000);
        type(form, R.id.etFirstName, "Lejla");
        type(form, R.id.etLastName, "Hodzic");
        // No @ in the address, so Confirm is refused with the e-mail toast.
        type(form, R.id.etEmail, "lejla.hodzic");
        form.findViewById(R.id.btnConfirm).performClick();
        assertEquals(form.getString(R.string.toast_email_not_entered), Screens.toast());
        // substring(1) drops the +, so each random number gives a distinct, valid address.
        type(form, R.id.etEmail, phone.substring(1) + "@example.com");
        form.findViewById(R.id.btnConfirm).performClick();
        // With a valid e-mail, the next check to fail is the unticked terms box.
        assertEquals(form.getString(R.string.toast_accept_terms_and_conditions), Screens.toast());
        ((CompoundButton) form.findViewById(R.id.chTermsAndConditions)).setChecked(true);
        form.findViewById(R.id.btnConfirm).performClick();

        Activity sms = Screens.next(form, 10000);
        // The new user's id reaches the SMS screen as an extra; the PIN is looked up both by it
        // and by the phone number to show that both keys name the same user.
        String id = sms.getIntent().getStringExtra("user_id");
        String first = Backend.lastPin(id);
        assertEquals(first, Backend.lastPin(phone));
        sms.findViewById(R.id.tvResendSMS).performClick();   // without waiting out its 30 s countdown
        // a fresh SMS is a new String object, even should its digits repeat
        Screens.until("the SMS sent again", () -> Backend.lastPin(id) != first);

        sms.findViewById(R.id.btnChangePhoneNumber).performClick();
        // The change-number dialog is the newest dialog, so its fields can be reached directly.
        Dialog change = ShadowDialog.getLatestDialog();
        String newPhone = phone("+3876");
        ((TextView) change.findViewById(R.id.etPhoneNumber)).setText("0" + newPhone.substring(4));
        change.findViewById(R.id.btnYes).performClick();
        // The label shows the full international form of the new number once the change went
        // through.
        Screens.until("the number changed", () -> newPhone.equals(text(sms, R.id.tvChangePhoneNumber)));
        assertEquals(sms.getString(R.string.toast_phone_number_reset_ok), Screens.toast());

        // The PIN typed is the one sent to the new number, not the first one.
        typePin(sms, Backend.lastPin(newPhone));
        Activity privacy = Screens.next(sms, 10000);
        assertEquals(ActivityPrivacyPolicy.class, privacy.getClass());
        ((CompoundButton) privacy.findViewById(R.id.swPush)).setChecked(true);
        // The push switch turned on above is what GetGDPR checks at the end.
        privacy.findViewById(R.id.btnContinue).performClick();
        reachesMap(privacy);
        // The stored user is active and carries the changed number, not the one it registered
        // with.
        assertTrue(app.localStorage.getUser().user.active);
        assertEquals(newPhone, app.localStorage.getUser().user.phone_number);
        assertTrue(app.api.GetGDPR(id).can_send_push);
    }

    @Test
    public void logInWithPhoneNumberAndSmsPin() throws Exception {
        GetUserResponse u = user(phone("+3876"), true, true);
        Activity login = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        // Login accepts the local 0 form too.
        type(login, R.id.etPhoneNumber, "0" + u.user.phone_number.substring(4));
        // The PIN from registration is kept so the wait below can tell the login SMS apart by
        // object identity.
        String registered = Backend.lastPin(u.user.id);
        login.findViewById(R.id.btnLogin).performClick();

        Activity sms = Screens.next(login, 10000);
        assertEquals("login", sms.getIntent().getStringExtra("action"));
        Screens.until("the login SMS", () -> Backend.lastPin(u.user.id) != registered);
        String pin = Backend.lastPin(u.user.id);
        // A PIN that differs from the real one: if the real PIN is "0000" this types "1111",
        // otherwise "0000".
        typePin(sms, pin.equals("0000") ? "1111" : "0000");
        Screens.until("the wrong PIN refused", () -> sms.getString(R.string.toast_invalid_auth_pin).equals(Screens.toast()));
        // A refused PIN leaves the first field empty again.
        assertEquals("", text(sms, R.id.etPIN1));

        typePin(sms, pin);
        reachesMap(sms);
        assertEquals(u.user.id, app.localStorage.getUser().user.id);

        // The same number typed in its international 00 form finds the same user.
        Activity again = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        // "00" + substring(1) turns the leading + into 00 and keeps the other digits.
        type(again, R.id.etPhoneNumber, "00" + u.user.phone_number.substring(1));
        again.findViewById(R.id.btnLogin).performClick();
        // The user id passed on to the next screen shows the lookup found the same account.
        assertEquals(u.user.id, Screens.next(again, 10000).getIntent().getStringExtra("user_id"));
    }

    /** The SMS screen: its resend countdown goes on after the screen was left, and Backspace steps back one field. */
    @Test
    public void smsScreenCountsDownAfterAPauseAndStepsBackOneFieldPerBackspace() throws Exception {
        GetUserResponse u = user(phone("+3876"), false, false);
        // Opened directly with the extras a registration sends, so no login flow is needed first.
        ActivityController<ActivitySMSVerification> screen = Robolectric.buildActivity(ActivitySMSVerification.class,
                new Intent(app, ActivitySMSVerification.class).putExtra("action", "register")
                        .putExtra("user_id", u.user.id).putExtra("phone_number", u.user.phone_number)).setup();
        ActivitySMSVerification sms = screen.get();
        // The countdown thread fills in the counter text; waiting for it means the thread is
        // running before the pause.
        Screens.until("the countdown", () -> text(sms, R.id.tvResendCounter).length() > 0);
        // Pause and stop keep the activity object alive while it is off screen, which is the case
        // the countdown has to outlast.
        screen.pause().stop();
        Thread.sleep(1500);   // the countdown thread sees the screen gone
        // Runs whatever the countdown thread posted to the main looper while the screen was
        // stopped, so the counter text is settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String left = text(sms, R.id.tvResendCounter);
        // Back on screen, the counter has to move on from the value read while it was away.
        screen.start().resume();
        Screens.until("the countdown going on", () -> !left.equals(text(sms, R.id.tvResendCounter)));

        // Fails early if the field cannot take focus, so a Backspace failure below is not mistaken
        // for a focus problem.
        assertTrue("pin3 focus", sms.findViewById(R.id.etPIN3).requestFocus());
        // A full down-and-up pair is sent; with focus on the third PIN field, one Backspace has to
        // move it to the second.
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(sms.findViewById(R.id.etPIN2).isFocused());
    }

    @Test
    public void privacyConsentsFromTheProfileAreKeptByTheBackend() throws Exception {
        // user() gave consents through ApplyGDPR, which this screen shows as newsletter on and
        // driver contact off.
        GetUserResponse u = user(phone("+3876"), true, true);
        Activity privacy = consents(profile(u));
        assertTrue(((CompoundButton) privacy.findViewById(R.id.swNewsletter)).isChecked());
        assertFalse(((CompoundButton) privacy.findViewById(R.id.swDriverContact)).isChecked());
        ((CompoundButton) privacy.findViewById(R.id.swNewsletter)).setChecked(false);
        ((CompoundButton) privacy.findViewById(R.id.swDriverContact)).setChecked(true);
        // Saved through the backend; opened from the profile, the screen then just closes.
        privacy.findViewById(R.id.btnContinue).performClick();
        Screens.until("the consents saved", privacy::isFinishing);
        // Opened with finish set, so Continue starts no other screen.
        assertNull(shadowOf(privacy).getNextStartedActivity());

        // A fresh screen reads the consents back from the backend, so the flipped switches show
        // they were stored.
        Activity again = consents(profile(u));
        assertFalse(((CompoundButton) again.findViewById(R.id.swNewsletter)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.swDriverContact)).isChecked());
    }

    @Test
    public void editProfileWithGenderDateAndANewPhoneNumber() throws Exception {
        GetUserResponse u = user(phone("+3859"), true, true);   // not the SIM's country
        Activity profile = profile(u);
        // The spinner takes the prefix from the stored number, and the field shows what follows
        // the four-character prefix.
        assertEquals("+385", ((Spinner) profile.findViewById(R.id.spinnerPhonePrefix)).getSelectedItem());
        assertEquals(u.user.phone_number.substring(4), text(profile, R.id.etPhoneNumber));
        type(profile, R.id.etLastName, "Kovac");
        // Gender and date of birth are set through their dialogs, the way a user would set them.
        profile.findViewById(R.id.tvGender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGenderFeMale).performClick();
        profile.findViewById(R.id.tvDateOfBirth).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
        // DatePicker months count from zero, so month 4 is saved as 05 in the dd.MM.yyyy string
        // checked below.
        date.findViewById(R.id.tvDialogButtonOK).performClick();
        profile.findViewById(R.id.btnSaveSettings).performClick();
        Screens.until("the profile saved", profile::isFinishing);
        assertEquals(profile.getString(R.string.toast_user_update_ok), Screens.toast());
        // Read back from the backend, not from the screen, to show the save reached it.
        GetUserResponse saved = app.api.GetUser(u.user.id);
        assertEquals("Kovac", saved.user.last_name);
        // The female choice is stored as "F".
        assertEquals("F", saved.user.gender);
        assertEquals("17.05.1990", saved.user.date_of_birth);

        // The profile reopened from the saved user turns the stored gender code into its label.
        Activity again = profile(saved);
        assertEquals(again.getString(R.string.gender_F), text(again, R.id.tvGender));
        // Four digits are too few, so the save is refused with a toast.
        type(again, R.id.etPhoneNumber, "1234");
        again.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals(again.getString(R.string.toast_invalid_phone_number), Screens.toast());
        // A number under the same prefix: only the part after "+385" is typed, and the spinner
        // still holds "+385".
        String newPhone = phone("+3859");
        type(again, R.id.etPhoneNumber, newPhone.substring(4));
        again.findViewById(R.id.btnSaveSettings).performClick();
        // A number change asks for confirmation, then goes to SMS verification of the new number.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Activity sms = Screens.next(again, 10000);
        assertEquals(ActivitySMSVerification.class, sms.getClass());
        assertEquals(newPhone, text(sms, R.id.tvChangePhoneNumber));
        // The backend has sent a PIN to the new number.
        assertNotNull(Backend.lastPin(newPhone));
    }

    @Test
    public void logOutAndDeleteTheAccount() throws Exception {
        GetUserResponse u = user(phone("+3876"), true, true);
        Activity profile = profile(u);
        // Log out asks first; No keeps the stored user.
        profile.findViewById(R.id.btnLogOut).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertNotNull(app.localStorage.getUser());
        profile.findViewById(R.id.btnLogOut).performClick();
        // Yes clears the stored user and returns to login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(ActivityLoginRegister.class, Screens.next(profile, 10000).getClass());
        assertNull(app.localStorage.getUser());

        // profile() stores the user again, so the delete starts from a signed-in state.
        profile = profile(u);
        profile.findViewById(R.id.btnDeleteAccount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(ActivityLoginRegister.class, Screens.next(profile, 10000).getClass());
        assertEquals(profile.getString(R.string.toast_account_deleted_ok), Screens.toast());
        assertNull(app.localStorage.getUser());
        // The backend no longer knows the id and answers with this error code.
        assertEquals("invalid-user_id", app.api.GetUser(u.user.id).response);
    }

    /** A new phone number under this prefix, unknown to the backend. */
    private static String phone(String prefix) {
        // nextInt(9000000) gives 0 to 8999999, so the suffix is always seven digits, from 1000000
        // to 9999999; that the number is unused is likely, not checked.
        return prefix + (1000000 + RANDOM.nextInt(9000000));
    }

    /** A user registered on the backend through the app's API, verified by its SMS PIN and given consents as asked. */
    private GetUserResponse user(String phone, boolean verified, boolean complied) {
        // The e-mail is built from the number without its +, so each user gets its own.
        GetUserResponse u = app.api.RegisterUser(phone, "Amar", "Begic", phone.substring(1) + "@example.com", "");
        // AuthenticateSMS uses the PIN the Backend recorded for this id; an unverified user keeps
        // the bare registration.
        if (verified) u = app.api.AuthenticateSMS(u.user.id, Backend.lastPin(u.user.id));
        if (complied) app.api.ApplyGDPR(u.user.id, true, false, false, false);
        // The user is read back fresh, so its flags show exactly the steps taken.
        return app.api.GetUser(u.user.id);
    }

    /** Starts the app with this user stored as the app stores it; returns the splash once its video has played. */
    private Activity boot(GetUserResponse stored) {
        // Stored as JSON the way the app keeps its user, so the splash reads it as if from an
        // earlier session.
        app.localStorage.setUser(stored.ToJSON().toString());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash's routing waits on its video finishing, so the completion listener is called
        // directly, with no player.
        shadowOf((VideoView) splash.findViewById(R.id.splashVideoViewer)).getOnCompletionListener().onCompletion(null);
        return splash;
    }

    /** The profile screen of this (stored, signed-in) user, loaded. */
    private Activity profile(GetUserResponse u) throws Exception {
        // Both the stored copy and the in-memory userResponse are set, so the profile finds the
        // user whichever one it reads.
        app.localStorage.setUser(u.ToJSON().toString());
        app.userResponse = app.localStorage.getUser();
        Activity profile = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
        // The e-mail field filling in marks the end of the screen's loading.
        Screens.until("the profile loaded", () -> u.user.email.equals(text(profile, R.id.etEmail)));
        return profile;
    }

    /** The privacy screen opened from the profile, with the consents loaded. */
    private Activity consents(Activity profile) throws Exception {
        profile.findViewById(R.id.btnPrivacyPolicy).performClick();
        Activity privacy = Screens.next(profile, 10000);
        // The profile opens the privacy screen with finish set, which makes Continue close it
        // instead of going on.
        assertTrue(privacy.getIntent().getBooleanExtra("finish", false));
        // A dialog that was shown and then dismissed marks the consents as loaded; null means
        // loading has not started yet.
        Screens.until("the consents loaded", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return privacy;
    }

    /** Checks that the map opens next, then leaves it (its jobs are tested elsewhere): pausing it ends its polling. */
    private static void reachesMap(Activity from) throws Exception {
        // peek leaves the intent in place and get below takes it, so a later check sees only newer
        // starts.
        Screens.until("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent the app sent, then torn down at once.
        Robolectric.buildActivity(ActivityMap.class, intent).setup().pause().stop().destroy();
    }

    private static void typePin(Activity sms, String pin) {
        // One character per PIN field, so the pin needs at least four characters.
        int[] fields = {R.id.etPIN1, R.id.etPIN2, R.id.etPIN3, R.id.etPIN4};
        for (int i = 0; i < 4; i++) type(sms, fields[i], pin.substring(i, i + 1));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
