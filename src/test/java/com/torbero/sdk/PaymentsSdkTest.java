/*
 * Exercises PaymentsSdk initialization, the web checkout forms, payment fetching, transaction log
 * sync and shut-down against the Platform backend from stubs.platform. Most tests get a ready
 * PaymentsApi through initialized(), which signs in with the merchant password and waits for
 * success. The Init, fetch and Tx helpers turn listener callbacks into strings, which are polled
 * with await through Screens.until. The form tests open VaultActivity from an intent and read the
 * payment id from the last URL its WebView loaded. They complete checkout on the Platform side and
 * finish the form through its JavaScript bridge, called by reflection.
 */
package com.torbero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.sync.SyncAdapter;
import com.torbero.sdk.vault.VaultActivity;
import com.welnovo.cammeo.BackendRunner;
import com.welnovo.cammeo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.platform.Platform;

/** The payments SDK's jobs against the payments platform stand-in (stubs.platform.Platform), through its public calls. */
@RunWith(BackendRunner.class)
public class PaymentsSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initializesWithPasswordAccessTokenOrApiKey() throws Exception {
        PaymentsSdk sdk = new PaymentsSdk(context);
        Init first = new Init(), second = new Init();
        sdk.initialize(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD, first);
        sdk.initialize(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD, second);
        // The second initialize on the same sdk comes before the first has finished and is refused
        // at once, which is why second.result is read without waiting.
        assertEquals("ALREADY_INITIALIZING API is already being initialized.", second.result);
        assertEquals("ok", first.await());
        assertEquals("Cammeo d.o.o.", sdk.getMerchant().getName());
        assertEquals("BAM", sdk.getMerchant().getCurrencyCode());

        Init byToken = new Init(), byKey = new Init();
        // Sign-in by access token on a fresh sdk, with the token Platform issues for the merchant
        // credentials.
        new PaymentsSdk(context).initialize(Platform.accessToken(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD), byToken);
        assertEquals("ok", byToken.await());
        new PaymentsSdk(context).initializeWithApiKey(Platform.MERCHANT_API_KEY, "partner-1", byKey);
        assertEquals("ok", byKey.await());
    }

    @Test
    public void initializeReportsWhyItFailed() throws Exception {
        Init wrongPassword = new Init();
        new PaymentsSdk(context).initialize(Platform.MERCHANT_USER, "wrong", wrongPassword);
        assertEquals("UNAUTHORIZED Wrong e-mail or password.", wrongPassword.await());

        // A rejected token, and one whose merchant has no outlet, are asked about again on the next call.
        PaymentsSdk sdk = new PaymentsSdk(context);
        String noOutlet = Platform.accessToken(Platform.EMPTY_USER, Platform.EMPTY_PASSWORD);
        // The pair of failing calls runs twice on one sdk, and both rounds must give the same
        // messages.
        for (int i = 0; i < 2; i++) {
            Init expired = new Init(), empty = new Init();
            sdk.initialize("expired-token", expired);
            assertEquals("UNAUTHORIZED Not signed in.", expired.await());
            sdk.initialize(noOutlet, empty);
            assertEquals("ERROR No outlets found.", empty.await());
        }

        // Stopping Platform makes the backend unreachable. The finally block restarts it so later
        // tests still have a backend if the assertion fails.
        Platform.stop();
        try {
            Init unreachable = new Init();
            new PaymentsSdk(context).initialize(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD, unreachable);
            // The awaited result string doubles as the assertion message and shows what came back
            // instead.
            assertTrue(unreachable.await(), unreachable.result.startsWith("NETWORK_ERROR"));
        } finally {
            Platform.start();
        }
    }

    @Test
    public void chargeAndAuthorizationFormsTakeTheCardOnTheCheckoutPage() throws Exception {
        PaymentsApi api = initialized().getPaymentsApi();

        VaultActivity charge = form(api.getChargeIntent(context, new BigDecimal("12.50"), customer(), null, "order-7"));
        // The payment id is the last path segment of the checkout URL the form loaded.
        String paymentId = Uri.parse(shadowOf(webView(charge)).getLastLoadedUrl()).getLastPathSegment();
        // Until checkout completes, the payment is PROCESSING, and fetch prints only the status in
        // that state.
        assertEquals("PROCESSING", fetch(api, paymentId));
        assertEquals("approved", Platform.completeCheckout(paymentId, "4111 1111 1111 1111"));
        // A success message followed by a closed message ends the form with SUCCESS.
        js(charge, "postMessage", "{\"status\":\"success\"}");
        js(charge, "postMessage", "{\"status\":\"closed\"}");
        assertEquals("SUCCESS", result(charge));
        // The fetched line shows status, type, amount, currency, external id, card type and last
        // four digits.
        assertEquals("APPROVED PURCHASE 12.50 BAM order-7 visa 1111", fetch(api, paymentId));
        // An unknown id comes back as an API error with code 404.
        assertEquals("API_ERROR 404 Payment pay-0 not found.", fetch(api, "pay-0"));

        VaultActivity auth = form(api.getAuthorizationIntent(context, new BigDecimal("30.00"), customer(), null, "order-8"));
        paymentId = Uri.parse(shadowOf(webView(auth)).getLastLoadedUrl()).getLastPathSegment();
        assertEquals("declined", Platform.completeCheckout(paymentId, "4111 1111 1111 1112"));
        js(auth, "postMessage", "{\"status\":\"failure\"}");
        // close is called with no arguments, so js looks up the no-argument method. After a
        // failure message, the form ends with FAILURE.
        js(auth, "close");
        assertEquals("FAILURE", result(auth));
        // There is no card part in this line; fetch appends card type and digits only when the
        // payment has card digits.
        assertEquals("DECLINED AUTHORIZATION 30.00 BAM order-8", fetch(api, paymentId));

        Customer noPostalCode = customer();
        // A blank postal code must make getVaultIntent throw IllegalArgumentException with the
        // message checked below.
        noPostalCode.setPostalCode(" ");
        try {
            api.getVaultIntent(context, noPostalCode, null, "order-9");
            fail("a customer without a postal code was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("All fields for the customer must be set.", expected.getMessage());
        }
    }

    @Test
    public void aTransactionsLogIsUploadedBySyncAndThenDeleted() throws Exception {
        PaymentsApi.shutDown();
        PaymentsApi api = initialized().getPaymentsApi();
        Tx tx = charge(api);
        await(() -> tx.results.size() == 1);
        assertEquals("succeeded", tx.results.get(0));
        // The selection argument for the user_id filter. The stored row must carry this
        // transaction's payment id.
        String[] user = {"usr-1"};
        try (Cursor rows = context.getContentResolver().query(LogContract.LogEntry.getContentUri(), null, "user_id like ?", user, null)) {
            assertTrue(rows.moveToNext());
            assertEquals(tx.paymentId, rows.getString(rows.getColumnIndex("payment_id")));
        }

        // Runs the sync directly on the test thread, with the log content authority and an account
        // of the contract's service type.
        new SyncAdapter(context, true).onPerformSync(new Account("sync", LogContract.getServiceAccountType()), new Bundle(),
                LogContract.getContentAuthority(), null, new SyncResult());

        try (Cursor rows = context.getContentResolver().query(LogContract.LogEntry.getContentUri(), null, "user_id like ?", user, null)) {
            // Rows that were uploaded are deleted.
            assertEquals(0, rows.getCount());
        }
        List<Map<String, String>> logs = Platform.debugLogs();
        // The newest debug log on Platform must be this upload, carrying the payment id and the
        // application log text.
        Map<String, String> last = logs.get(logs.size() - 1);
        assertEquals(tx.paymentId, last.get("paymentId"));
        assertTrue(last.get("applicationLog").contains("creating AC payment..."));
    }

    @Test
    public void shutDownHandsTheNextTransactionToTheSdkThatStartsIt() throws Exception {
        PaymentsApi.shutDown();
        Tx first = charge(initialized().getPaymentsApi());
        await(() -> first.results.size() == 1);
        PaymentsApi.shutDown();
        Tx second = charge(initialized().getPaymentsApi());
        await(() -> second.results.size() == 1);
        assertEquals("succeeded", second.results.get(0));
        // After the second shut-down, the new transaction is reported only to its own listener, so
        // first still holds exactly one result.
        assertEquals(1, first.results.size());
    }

    // ---- helpers ----
    private PaymentsSdk initialized() throws Exception {
        PaymentsSdk sdk = new PaymentsSdk(context);
        Init init = new Init();
        sdk.initialize(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD, init);
        assertEquals("ok", init.await());
        return sdk;
    }

    private static Customer customer() {
        Customer c = new Customer();
        c.setFullName("Amra Hodžić");
        c.setEmail("amra@mail.example");
        c.setPhone("+38761111222");
        c.setAddress("Ferhadija 5");
        c.setCity("Sarajevo");
        c.setPostalCode("71000");
        c.setCountry("BA");
        return c;
    }

    /** Opens the web form an intent names and waits until it has loaded its checkout page. */
    private static VaultActivity form(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume before the test waits for
        // the page load.
        VaultActivity activity = Robolectric.buildActivity(VaultActivity.class, intent).setup().get();
        await(() -> shadowOf(webView(activity)).getLastLoadedUrl() != null);
        // The form must have loaded a checkout page whose last path segment is a payment id
        // starting with pay-.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("https://www.checkout-host.example/xx/checkout/credit_card_payment/pay-"));
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_form_webview);
    }

    /** The checkout page's call through the TorbeRoApp interface (Robolectric's WebView runs no script). */
    private static void js(Activity form, String method, String... args) throws Exception {
        // Fetches the object the form registered under TorbeRoApp. Its method is found by name,
        // taking one String when args are given and none otherwise.
        Object bridge = shadowOf(webView(form)).getJavascriptInterface("TorbeRoApp");
        Method m = args.length == 0 ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
        // Lets invoke reach the method even if the bridge's class is not public.
        m.setAccessible(true);
        // The cast passes the array as the argument list rather than as a single argument. With no
        // args, it is empty and matches the no-argument method.
        m.invoke(bridge, (Object[]) args);
    }

    private static String result(Activity form) {
        // The form must be finishing with RESULT_OK, and the outcome is the EXTRA_OPERATION_RESULT
        // string of its result intent.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return shadowOf(form).getResultIntent().getStringExtra(Constants.EXTRA_OPERATION_RESULT);
    }

    private static String fetch(PaymentsApi api, String paymentId) throws Exception {
        // A one-element array lets the anonymous listener hand back a value that await can poll
        // until it is set.
        final String[] out = {null};
        api.fetchPayment(paymentId, new PaymentsApi.PaymentFetchListener() {
            @Override
            public void onFetchFailed(PaymentsApi.FetchErrorType type, int code, String error) {
                // Joins type, code and message, for example API_ERROR 404 Payment pay-0 not found.
                out[0] = type + " " + code + " " + error;
            }

            @Override
            public void onFetchSucceeded(Payment p) {
                // A PROCESSING payment gives the status alone. Otherwise the line adds type,
                // amount, currency and external id, plus card type and digits when digits exist.
                out[0] = p.getStatus() + (p.getStatus() == Payment.Status.PROCESSING ? "" : " " + p.getType() + " " + p.getAmount() + " "
                        + p.getCurrency() + " " + p.getExternalId() + (p.getCardDigits() == null ? "" : " " + p.getCardType() + " " + p.getCardDigits()));
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    /** Starts a 10.00 BAM charge on the mock card reader. */
    private static Tx charge(final PaymentsApi api) throws Exception {
        Tx tx = new Tx(api);
        // The listener is registered before startTransaction so that no callback is missed.
        api.setTransactionListener(tx);
        api.startTransaction(TransactionParameters.Builder.charge(new BigDecimal("10.00"), "BAM").build(),
                CardReaderParameters.Builder.mockTerminal().build());
        return tx;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        Screens.until("a condition", done);
    }

    /**
     * result stays null until one of the two callbacks sets it, and await() polls for that.
     */
    static final class Init implements PaymentsSdk.InitializationListener {
        String result;

        String await() throws InterruptedException {
            PaymentsSdkTest.await(() -> result != null);
            return result;
        }

        @Override
        public void onInitializationSucceeded() {
            result = "ok";
        }

        @Override
        public void onInitializationFailed(PaymentsSdk.InitializationError error, String message) {
            // Joins the error constant and the message, for example UNAUTHORIZED Not signed in.
            result = error + " " + message;
        }
    }

    static final class Tx implements TransactionListener {
        final PaymentsApi api;
        final List<String> results = new ArrayList<>();
        String paymentId;

        Tx(PaymentsApi api) {
            this.api = api;
        }

        @Override
        public void onTransactionProgress(String ref, TransactionProgressStep step) {
        }

        @Override
        public void onTransactionSucceeded(String ref, boolean refreshed) {
            // Looks up the payment by its ref when the success callback fires, keeping its id for
            // the log-sync checks.
            paymentId = api.getPayment(ref).getId();
            results.add("succeeded");
        }

        @Override
        public void onTransactionFailed(String ref, TransactionError error) {
            // Prefixes "failed " so a failure can be told apart from "succeeded" in results.
            results.add("failed " + error.getError());
        }

        @Override
        public void onSignatureRequired(String ref) {
        }

        @Override
        public void onSignatureVerificationRequired(String ref, android.graphics.Bitmap signature, boolean onTerminal) {
        }
    }
}
