/*
 * Walks a card through the whole add flow: the card list opens the edit form, the filled form
 * opens the vault screen, and the payment is completed on the platform before the page's answer
 * reaches the WebView bridge. Each step's IntentForResult is kept so results can be handed back in
 * reverse order. The list is then polled until the one new card appears.
 */
package com.welnovo.cammeo;

import static com.welnovo.cammeo.ProfileJobsTest.await;
import static com.welnovo.cammeo.ProfileJobsTest.back;
import static com.welnovo.cammeo.ProfileJobsTest.open;
import static com.welnovo.cammeo.ProfileJobsTest.row;
import static com.welnovo.cammeo.ProfileJobsTest.signedIn;
import static com.welnovo.cammeo.ProfileJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import stubs.platform.Platform;

/** Adding a card through the TorbeRo vault, against the backend and payments platform stand-ins. */
@RunWith(BackendRunner.class)
public class TorbeRoVaultJobTest {

    /** The card entered on the vault's checkout page reaches the backend through the platform's callback and is listed. */
    @Test
    public void vaultedCardIsListedAfterThePlatformApprovesIt() throws Exception {
        GlobalApplicationClass app = signedIn();
        // The card processor comes from the current group the backend returns for this user at
        // these coordinates, and the card screen is given it as its processor extra.
        String processor = app.api.GetAvailableCars(app.userResponse.user.id, 43.8563, 18.4131).currentGroup.card_processor;
        Activity cards = Robolectric.buildActivity(ActivityCreditCards.class,
                new Intent(app, ActivityCreditCards.class).putExtra("processor", processor)).setup().get();
        cards.findViewById(R.id.btnAddCard).performClick();
        ShadowActivity.IntentForResult toEdit = started(cards);
        Activity edit = open(toEdit);
        ((EditText) edit.findViewById(R.id.etFullName)).setText("Ana Kovac");
        ((EditText) edit.findViewById(R.id.etStreet)).setText("Ferhadija 5");
        ((EditText) edit.findViewById(R.id.etPostalCode)).setText("71000");
        ((EditText) edit.findViewById(R.id.etCity)).setText("Sarajevo");
        edit.findViewById(R.id.btnAddCard).performClick();

        ShadowActivity.IntentForResult toVault = started(edit);
        Activity vault = open(toVault);
        WebView page = vault.findViewById(com.torbero.sdk.R.id.web_form_webview);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page URL ends in the payment id, so the wait above is needed before it can be read.
        String paymentId = Uri.parse(shadowOf(page).getLastLoadedUrl()).getLastPathSegment();
        assertEquals("approved", Platform.completeCheckout(paymentId, "4111 1111 1111 1111"));
        // the page's answer, through the WebView's TorbeRoApp interface (Robolectric's WebView runs no script)
        Object bridge = shadowOf(page).getJavascriptInterface("TorbeRoApp");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, "{\"status\":\"success\"}");
        // Closed follows success, and the result read next is still SUCCESS.
        post.invoke(bridge, "{\"status\":\"closed\"}");
        assertEquals("SUCCESS", shadowOf(vault).getResultIntent().getStringExtra(com.torbero.sdk.Constants.EXTRA_OPERATION_RESULT));

        // Results go back innermost first: the vault's to the edit form, then the form's to the
        // card list.
        back(edit, toVault, vault);
        back(cards, toEdit, edit);
        ListView list = cards.findViewById(R.id.lvCards);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("visa", row(list, 0, R.id.tvCardBrand));
        // Only the first six and last four digits of the entered number stay visible.
        assertEquals("411111******1111", row(list, 0, R.id.tvCardPAN));
    }
}
