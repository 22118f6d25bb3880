/*
 * Base activity that inflates a layout holding a WebView, asks its subclass for a WebForm and a
 * close listener, gives the form the launch intent, and runs it. Pressing Back ends the activity
 * with RESULT_CANCELED.
 */
package com.torbero.sdk.internal.webform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.torbero.sdk.R;

public abstract class WebFormActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_form);
    showWebForm((WebView) this.findViewById(R.id.web_form_webview));
  }

  private void showWebForm(final WebView webView) {
    final WebForm webForm = createWebForm(getApplicationContext(), webView);
    // Intent data must reach the form before run(), because run() can depend on it; SecureForm
    // builds its payment request from these values.
    webForm.setDataFromIntent(getIntent());
    webForm.setWebFormListener(createWebFormListner());
    webForm.run();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  protected abstract WebForm createWebForm(Context context, WebView webView);
  protected abstract WebForm.WebFormListener createWebFormListner();
}
