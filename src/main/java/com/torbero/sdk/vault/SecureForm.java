/*
 * Runs a card-payment page. run() first creates a payment on the server from the amount, ids,
 * callback URL, transaction type and customer read from the launch intent. Only when that call
 * succeeds does it load the checkout page for the returned payment id; a failed call closes the
 * form with success false. The page reports back through the JavaScript bridge: postMessage
 * records a success or failure status, and a "closed" status or close() passes the last recorded
 * status to the listener. setDataFromIntent must be called before run(), because the request and
 * the API credentials come from it.
 */
package com.torbero.sdk.vault;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbero.sdk.Customer;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.model.Address;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.webform.WebForm;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Map;

class SecureForm extends WebForm {
  private static final String CHECKOUT_BASE = "xx/checkout/credit_card_payment";
  private String paymentTypeId;
  private String registerId;
  private String partnerId;
  private String externalId;
  private String serverCallbackUrl;
  private BigDecimal amount;
  private Customer customer;
  private Sale.TransactionType transactionType;

  private ACPrivateAPI api;
  /**
   * Null until createPayment succeeds; run() builds the page URL only after that.
   */
  private String paymentId;

  SecureForm(Context context, WebView webView) {
    super(context, webView);
    // Assigned after the super constructor has already created the bridge; the bridge reads api
    // only when postMessage is called later, so api is set by then.
    api = ACPrivateAPI.create(context);
  }

  @Override
  protected String getWebFormPageUrl() {
    return checkoutBaseUri.buildUpon()
        .appendEncodedPath(CHECKOUT_BASE)
        .appendEncodedPath(paymentId)
        .appendQueryParameter("iframe", "true")
        .build().toString();
  }

  @Override
  public void setDataFromIntent(Intent i) {
    // A missing amount extra throws NullPointerException, and a non-numeric one throws
    // NumberFormatException.
    amount = new BigDecimal(i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_AMOUNT"));
    registerId = i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_REGISTER_ID");
    paymentTypeId = i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_PAYMENT_TYPE_ID");
    partnerId = i.getStringExtra("com.torbero.sdk.extra.EXTRA_PARTNER_ID");
    serverCallbackUrl = i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_CALLBACK_URL");
    externalId = i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID");
    customer = i.getParcelableExtra("com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER");
    transactionType = Sale.TransactionType.fromString(i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_TRANSACTION_TYPE"));
    // Credentials are set on api here so they are in place when run() calls createPayment.
    api.setAccessToken(i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_ACCESS_TOKEN"));
    api.setApiKey(i.getStringExtra("com.torbero.sdk.extra.EXTRA_VAULT_API_KEY"));
  }

  @Override
  protected WebFormAppJsInterface createAppJsInterface() {
    return new SecureFormAppJsInterface();
  }

  @Override
  public void run() {
    // Unlike WebForm.run, this enables only JavaScript and leaves DOM storage at the WebView
    // default.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isCheckoutUrl(url)) {
          view.loadUrl(url);
        } else {
          openExternally(view.getContext(), url);
        }
        return true;
      }
    });

    Payment createRequest = new Payment();
    createRequest.setAmount(amount.toString());
    createRequest.setPaymentTypeId(paymentTypeId);
    createRequest.setRegisterId(registerId);
    createRequest.setPartnerId(partnerId);
    createRequest.setPaymentCallbackUrl(serverCallbackUrl);
    createRequest.setExternalId(externalId);
    createRequest.setTransactionType(transactionType);

    // The page is not loaded until the payment exists, because its URL needs the payment id.
    api.createPayment(createRequest , getInternalCustomer(customer), new ApiResponseListener<Payment>() {
      @Override
      public void onSuccess(Payment responseObject) {
        paymentId = responseObject.getId();
        loadWebFormPage();
      }

      @Override
      public void onFailure(APIError error) {
        // On failure the page is never loaded and the listener is told success is false.
        formListener.onFormClosed(false);
      }
    });
  }

  private boolean isCheckoutUrl(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    return checkoutBaseUri.getScheme().equalsIgnoreCase(uri.getScheme())
        && checkoutBaseUri.getHost().equalsIgnoreCase(uri.getHost())
        && checkoutBaseUri.getPort() == uri.getPort();
  }

  private static void openExternally(Context context, String url) {
    if (url == null) return;
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // no application can handle this link
    }
  }

  /**
   * Copies the contact fields and maps the single address line, city, postal code and country into
   * an Address; customer must be non-null.
   */
  private com.torbero.sdk.internal.model.Customer getInternalCustomer(Customer customer) {
    com.torbero.sdk.internal.model.Customer internalCustomer =
        com.torbero.sdk.internal.model.Customer.create();

    internalCustomer.setFullName(customer.getFullName());
    internalCustomer.setPhone(customer.getPhone());
    internalCustomer.setEmail(customer.getEmail());

    Address address = new Address();
    address.setAddress1(customer.getAddress());
    address.setCity(customer.getCity());
    address.setPostalCode(customer.getPostalCode());
    address.setCountry(customer.getCountry());

    internalCustomer.setPhysicalAddress(address);

    return internalCustomer;
  }

  class SecureFormAppJsInterface extends WebFormAppJsInterface {

    /**
     * Starts false, so closing before any "success" message reports failure, and a later "failure"
     * message resets it.
     */
    private boolean vaultActionSuccess = false;

    @Override
    @JavascriptInterface
    public void close() {
      formListener.onFormClosed(vaultActionSuccess);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void postMessage(String message) {
      Logger.e("Message from checkout: " + message);
      Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
      // Expects a JSON object of string values, such as {"status":"success"}; text that is not
      // JSON makes Gson throw.
      Map<String,String> messageDataMap = api.getGson().fromJson(message, stringStringMap);
      if (messageDataMap.containsKey("status")) {
        String status = messageDataMap.get("status");
        // Any status other than the three handled here is ignored.
        if (status.equals("success")) {
          vaultActionSuccess = true;
        } else if (status.equals("failure")) {
          vaultActionSuccess = false;
        } else if (status.equals("closed")) {
          formListener.onFormClosed(this.vaultActionSuccess);
        }
      }
    }
  }
}
