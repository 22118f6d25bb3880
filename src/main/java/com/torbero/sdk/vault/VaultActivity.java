/*
 * Shows a SecureForm and, when the form closes, finishes with RESULT_OK and an extra set to
 * "SUCCESS" or "FAILURE". Back presses are ignored, so Back does not end this activity.
 */
package com.torbero.sdk.vault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.torbero.sdk.internal.webform.WebForm;
import com.torbero.sdk.internal.webform.WebFormActivity;

public class VaultActivity extends WebFormActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected WebForm createWebForm(Context context, WebView webView) {
    return new SecureForm(context, webView);
  }

  @Override
  protected WebForm.WebFormListener createWebFormListner() {
    return new WebForm.WebFormListener() {
      @Override
      public void onFormClosed(boolean success) {
        Intent intent = new Intent();
        intent.putExtra("com.torbero.sdk.extra.EXTRA_OPERATION_RESULT",
            success? "SUCCESS" : "FAILURE");

        // RESULT_OK is returned for both outcomes, so callers must read the extra to tell success
        // from failure.
        setResult(RESULT_OK, intent);
        VaultActivity.this.finish();
      }
    };
  }


  /**
   * Replaces the base behavior, which would finish with RESULT_CANCELED.
   */
  @Override
  public void onBackPressed() {
    // back button disabled
  }

}
