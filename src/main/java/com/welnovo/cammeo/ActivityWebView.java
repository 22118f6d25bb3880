/*
 * Shows web content inside the app, choosing what to load from the integer "type" extra. The
 * story-action, push and plain web types take titles and a URL from the intent extras and finish
 * when there are no extras. The FAQ type loads a URL from resources. The terms type fetches an
 * HTML page from the API through a worker, behind a loading dialog. Link navigation stays inside
 * the WebView, and the back key walks its history before closing.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Responses.SimpleContentResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;

public class ActivityWebView extends AppCompatActivity {

    /**
     * Values of the "type" extra; any other value, including the default 0, matches no branch and
     * leaves the page empty.
     */
    public static final int TYPE_STORY_ACTION_CLICK = 1;
    public static final int TYPE_FAQ = 2;
    public static final int TYPE_TERMS_AND_CONDITIONS = 3;
    public static final int TYPE_PUSH = 4;
    public static final int TYPE_WEB = 5;

    private int selected_type = 0;
    private GlobalApplicationClass globalApplicationClass;
    private SimpleContentResponse contentResponse;
    private DialogLoading dialogLoading;
    private WebView webView;

    /**
     * Activity
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        selected_type = getIntent().getIntExtra("type", 0);

        webView = (WebView) findViewById(R.id.webView);

        // JavaScript runs, but scripts cannot open popups or extra windows.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);

        webView.getSettings().setSupportZoom(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Loading the clicked URL in this same view and returning false keeps links inside the app
        // instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        // The header back icon closes the screen with the enter/exit animation regardless of
        // WebView history, unlike the system back key.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        if (selected_type == TYPE_STORY_ACTION_CLICK) {

            // The title goes to the second text view; the first is replaced only when titleMain is
            // non-empty, otherwise it keeps its layout text.
            if (getIntent() != null && getIntent().getExtras() != null) {
                ((TextView) findViewById(R.id.tvTitle2)).setText(getIntent().getExtras().getString("title", ""));

                if (!getIntent().getExtras().getString("titleMain", "").equals("")) {
                    ((TextView) findViewById(R.id.tvTitle1)).setText(getIntent().getExtras().getString("titleMain", ""));
                }

                webView.loadUrl(getIntent().getExtras().getString("url"));
            } else {
                finish();
            }

        } else if (selected_type == TYPE_FAQ) {
            ((TextView) findViewById(R.id.tvTitle1)).setText(getString(R.string.frequently_asked_questions));
            ((TextView) findViewById(R.id.tvTitle2)).setText("");
            webView.loadUrl(getString(R.string.faq_url));
        } else if (selected_type == TYPE_TERMS_AND_CONDITIONS) {
            ((TextView) findViewById(R.id.tvTitle1)).setText(R.string.title_terms_and_conditions);
            ((TextView) findViewById(R.id.tvTitle2)).setText("");

            // The dialog is shown before the request and closed in the second runnable, which
            // reads contentResponse as filled by the first.
            dialogLoading = new DialogLoading();
            dialogLoading.ShowDialog(this);

            new BackgroundWorker(new Runnable() {
                @Override
                public void run() {

                    // countries_groups_id defaults to 0 when the caller did not pass it.
                    contentResponse = globalApplicationClass.api.GetTermsAndConditions(getIntent().getIntExtra("countries_groups_id", 0));

                }
            }, new Runnable() {
                @Override
                public void run() {
                    dialogLoading.CloseDialog();

                    // Any response other than these two leaves the page blank once the dialog has
                    // closed.
                    if(contentResponse.response.equals("connection-error")){
                        new Toast(ActivityWebView.this, R.string.toast_connection_error, true);

                    }else if (contentResponse.response.equals("ok")) {
                        // The API returns raw HTML, loaded as a UTF-8 string with no base URL.
                        webView.loadDataWithBaseURL(null, contentResponse.page,
                                "text/html", "UTF-8", null);

                        dialogLoading.CloseDialog();
                    }

                }
            }, this);
        }else if (selected_type == TYPE_PUSH){

            // Same layout as the story type, but the optional first title comes from the title2
            // extra.
            if (getIntent() != null && getIntent().getExtras() != null) {
                ((TextView) findViewById(R.id.tvTitle2)).setText(getIntent().getExtras().getString("title", ""));

                if (!getIntent().getExtras().getString("title2", "").equals("")) {
                    ((TextView) findViewById(R.id.tvTitle1)).setText(getIntent().getExtras().getString("title2", ""));
                }

                webView.loadUrl(getIntent().getExtras().getString("url"));
            } else {
                finish();
            }
        }else if (selected_type == TYPE_WEB){

            // Both titles are set unconditionally and are blank when their extras are missing.
            if (getIntent() != null && getIntent().getExtras() != null) {
                ((TextView) findViewById(R.id.tvTitle1)).setText(getIntent().getExtras().getString("title1", ""));
                ((TextView) findViewById(R.id.tvTitle2)).setText(getIntent().getExtras().getString("title2", ""));

                webView.loadUrl(getIntent().getExtras().getString("url"));
            } else {
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited in the WebView and only closes the screen from the
        // first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
