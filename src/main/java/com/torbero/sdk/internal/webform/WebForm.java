/*
 * Shows a web page in a WebView. Navigation to the checkout origin stays inside the view, and any
 * other link is handed to an external app. Subclasses supply the page URL and the JavaScript
 * bridge object. The constructor builds the base URI and the bridge; callers then set intent data
 * and a listener, and run() installs the navigation client and loads the page. Page script reaches
 * the bridge under JS_INTERFACE_NAME, and the base bridge's close() reports success to the
 * listener.
 */
package com.torbero.sdk.internal.webform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class WebForm {
  private static final String JS_INTERFACE_NAME = "TorbeRoApp";

  protected Uri checkoutBaseUri;
  protected WebView webView;
  protected WebFormAppJsInterface appJsInterface;
  protected WebFormListener formListener;

  public WebForm(Context context, WebView webView) {
    this.webView = webView;
    checkoutBaseUri = buildCheckoutBaseUri();
    // This calls a subclass override from the constructor, so it runs before the subclass's own
    // field initializers and constructor body.
    appJsInterface = createAppJsInterface();
  }

  public void setWebFormListener(WebFormListener webFormListener) {
    this.formListener = webFormListener;
  }

  public abstract void setDataFromIntent(Intent i);

  public void run() {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isCheckoutUrl(url)) {
          view.loadUrl(url);
        } else {
          openExternally(view.getContext(), url);
        }
        // Returning true stops the WebView from navigating by itself: checkout-origin URLs are
        // loaded explicitly, and all others leave the app.
        return true;
      }
    });
      loadWebFormPage();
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
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // no application can handle this link
    }
  }

  protected void loadWebFormPage() {
    // The bridge is registered before loadUrl so that it is already in place for this page load.
    webView.addJavascriptInterface(appJsInterface, JS_INTERFACE_NAME);
    webView.loadUrl(getWebFormPageUrl());
  }

  protected abstract String getWebFormPageUrl();
  protected abstract WebFormAppJsInterface createAppJsInterface();

	private Uri buildCheckoutBaseUri() {
	  Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.encodedAuthority("www.checkout-host.example");

		return builder.build();
	}

	public class WebFormAppJsInterface {

    @JavascriptInterface
    public void close() {
      // JavaScript bridge methods run on a WebView background thread, not the main thread, and
      // formListener must be set before the page calls this.
      formListener.onFormClosed(true);
    }

	}

  //Callback to notify the caller
  public interface WebFormListener {
    void onFormClosed(boolean success);
  }
}
