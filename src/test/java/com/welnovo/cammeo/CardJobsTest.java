/*
 * Exercises the credit card screens under Robolectric, reusing the sign-in, waiting and
 * result-passing helpers of ProfileJobsTest. Screens started for a result are built by hand from
 * the intent their parent started. back then hands each child's result to its parent, so a chain
 * of cards, edit and Monri screens unwinds one level at a time. Backend settings a test changes
 * are restored in finally, because the Backend keeps one state for the whole JVM.
 */
package com.welnovo.cammeo;

import static com.welnovo.cammeo.ProfileJobsTest.await;
import static com.welnovo.cammeo.ProfileJobsTest.back;
import static com.welnovo.cammeo.ProfileJobsTest.open;
import static com.welnovo.cammeo.ProfileJobsTest.row;
import static com.welnovo.cammeo.ProfileJobsTest.signedIn;
import static com.welnovo.cammeo.ProfileJobsTest.started;
import static com.welnovo.cammeo.ProfileJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.monri.android.Monri;
import com.monri.android.PaymentActivity;
import com.welnovo.cammeo.API.Responses.GetUserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** The card jobs from their screens, against the backend and Monri stand-ins. */
@RunWith(BackendRunner.class)
public class CardJobsTest {

    /** Adding a card through Monri: a declined payment adds nothing and says so; an approved one stores the card. */
    @Test
    public void monriAddsTheCardOnlyWhenThePaymentIsApproved() throws Exception {
        // A new signed-in user, so the card list starts empty.
        GlobalApplicationClass app = signedIn();
        String user = app.userResponse.user.id;
        // Switches the Backend's card processor for this test only; finally sets it back.
        Backend.setCardProcessor("monri");
        try {
            // the drawer hands on the card processor of the group getAvailableCars names
            String processor = app.api.GetAvailableCars(user, 43.8563, 18.4131).currentGroup.card_processor;
            Activity cards = Robolectric.buildActivity(ActivityCreditCards.class,
                    new Intent(app, ActivityCreditCards.class).putExtra("processor", processor)).setup().get();
            cards.findViewById(R.id.btnAddCard).performClick();
            // Add card starts the edit screen for a result; the intent is kept so its result can
            // be returned later.
            ShadowActivity.IntentForResult toEdit = started(cards);
            Activity edit = open(toEdit);
            ((EditText) edit.findViewById(R.id.etFullName)).setText("Ana Kovac");
            ((EditText) edit.findViewById(R.id.etStreet)).setText("Ferhadija 5");
            ((EditText) edit.findViewById(R.id.etPostalCode)).setText("71000");
            ((EditText) edit.findViewById(R.id.etCity)).setText("Sarajevo");
            // With the billing fields filled, Add card moves on to the Monri screen, again for a
            // result.
            edit.findViewById(R.id.btnAddCard).performClick();
            ShadowActivity.IntentForResult toMonri = started(edit);
            Activity monri = open(toMonri);
            // The widget's first three children are taken as the number, expiry and CVV fields, in
            // that order.
            ViewGroup card = monri.findViewById(R.id.monri_card_widget);
            ((EditText) card.getChildAt(0)).setText("4111111111111111");
            ((EditText) card.getChildAt(1)).setText("12/35");
            ((EditText) card.getChildAt(2)).setText("123");

            // No approval has been set up yet, so this payment is declined.
            monri.findViewById(R.id.btnSaveCard).performClick();
            pay(monri);
            assertEquals(monri.getString(R.string.monri_payment_card_storage_failed), toast());
            // A declined payment leaves the Monri screen open for another try, and the backend
            // holds no card.
            assertFalse(monri.isFinishing());
            assertEquals(0, app.api.GetUser(user).cards.size());

            // Approves the next payment, so the second save goes through.
            Monri.approveNextPayment(100, "BAM");
            monri.findViewById(R.id.btnSaveCard).performClick();
            pay(monri);
            // Results go back one level at a time: Monri to edit, then edit to cards.
            back(edit, toMonri, monri);
            assertEquals(monri.getString(R.string.monri_payment_card_storage_ok), toast());
            back(cards, toEdit, edit);
            ListView list = cards.findViewById(R.id.lvCards);
            await(() -> list.getAdapter().getCount() == 1);
            assertEquals("visa", row(list, 0, R.id.tvCardBrand));
            // The PAN is masked down to its first six and last four digits.
            assertEquals("411111******1111", row(list, 0, R.id.tvCardPAN));
        } finally {
            // Runs even if an assertion failed, since later tests share this Backend.
            Backend.setCardProcessor("torbeRo");
        }
    }

    /** Monri's payment screen, opened by confirmPayment, decides and its result goes back to ActivityMonri. */
    private static void pay(Activity monri) throws InterruptedException {
        // The payment screen only needs create() for its result code and intent to be read and
        // handed to the Monri screen.
        ShadowActivity.IntentForResult payment = started(monri);
        Activity screen = Robolectric.buildActivity(PaymentActivity.class, payment.intent).create().get();
        shadowOf(monri).receiveResult(payment.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A stored card: shared with a phone number (an unknown one is refused), its sharer removed, then deleted. */
    @Test
    public void cardIsSharedUnsharedAndDeleted() throws Exception {
        GlobalApplicationClass app = signedIn();
        String owner = app.userResponse.user.id;
        // A second user to share the card with.
        GetUserResponse friend = ProfileJobsTest.register(app, "Mirza");
        // A card vaulted straight through the API; the user is then stored with it, as the app
        // keeps it.
        assertEquals("ok", app.api.VaultCard(owner, "pt-1", "100", "BAM", "master", "555555******4444", "Ana Kovac", "t1").response);
        app.localStorage.setUser(app.api.GetUser(owner).ToJSON().toString());
        app.userResponse = null;                                 // as after a restart: the stored user is read back
        Activity stored = Robolectric.buildActivity(ActivityCreditCards.class).setup().get();
        ListView storedList = stored.findViewById(R.id.lvCards);
        View share = storedList.getAdapter().getView(0, null, storedList).findViewById(R.id.imgShareCard);
        assertEquals(View.VISIBLE, share.getVisibility());      // the owner flag survived the stored copy

        // An unknown number is refused first; then the friend's number sends the invite.
        share.performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        EditText phone = box.findViewById(R.id.etInput);
        phone.setText("+38760000000");
        box.findViewById(R.id.btnDialogInput).performClick();
        await(() -> stored.getString(R.string.toast_card_share_invalid_phone_number).equals(toast()));
        phone.setText(friend.user.phone_number);
        box.findViewById(R.id.btnDialogInput).performClick();
        await(() -> stored.getString(R.string.toast_card_share_invite_sent).equals(toast()));
        // The card's id is needed for the accept and for the long-click delete.
        int card = app.userResponse.cards.get(0).id;
        assertEquals("ok", app.api.CardShareAccept(owner, friend.user.id, card).response);   // the friend takes the push's offer

        // Reloaded from the backend, so the list shows the accepted sharer.
        app.userResponse = app.api.GetUser(owner);
        Activity cards = Robolectric.buildActivity(ActivityCreditCards.class).setup().get();
        ListView list = cards.findViewById(R.id.lvCards);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvSharedUserCount).performClick();
        ShadowActivity.IntentForResult toUsers = started(cards);
        Activity users = open(toUsers);
        ListView sharers = users.findViewById(R.id.lvUsers);
        assertEquals("Mirza Kovac", row(sharers, 0, R.id.tvCardBrand));
        // The row's share icon removes this sharer once Yes is pressed.
        sharers.getAdapter().getView(0, null, sharers).findViewById(R.id.imgShareCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        back(cards, toUsers, users);
        // With no sharers left the count is hidden, and the friend no longer sees the card.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tvSharedUserCount).getVisibility());
        assertEquals(0, app.api.GetUser(friend.user.id).cards.size());

        // The long-click listener is called directly, with the card id as the row id; Yes confirms
        // the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, card);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(cards.getString(R.string.toast_card_delete_ok), toast());
        // The stored user loses the card too, not only the list.
        assertEquals(0, app.localStorage.getUser().cards.size());
    }

    /** The payment screen with no cards left: a card choice falls back to cash, and adding one goes to the group's processor. */
    @Test
    public void paymentScreenWithoutCardsFallsBackToCashAndAddsThroughTheGroupsProcessor() throws Exception {
        GlobalApplicationClass app = signedIn();
        app.newServiceHolder.payment_method = "K";              // a card chosen before it was deleted
        Activity payment = Robolectric.buildActivity(ActivityPaymentMethod.class,
                new Intent(app, ActivityPaymentMethod.class).putExtra("type", 1).putExtra("processor", "monri")).setup().get();
        RadioButton card = payment.findViewById(R.id.rbPaymentBankCard);
        assertTrue(card.isChecked());
        // With no card to pay by, Confirm falls back to "G".
        payment.findViewById(R.id.btnConfirm).performClick();
        assertEquals("G", app.newServiceHolder.payment_method);

        // Choosing card with none stored sends the user to add one and passes on the group's
        // processor.
        card.performClick();
        Intent add = shadowOf(payment).getNextStartedActivity();
        assertEquals(ActivityCreditCards.class.getName(), add.getComponent().getClassName());
        assertEquals("monri", add.getStringExtra("processor"));
    }
}
