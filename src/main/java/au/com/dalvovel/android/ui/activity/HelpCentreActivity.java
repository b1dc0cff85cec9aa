/*
 * Shows the help centre pages in an embedded WebView with JavaScript enabled, while an inner
 * WebViewClient shows and hides the layout's progress bar as each page starts and finishes
 * loading.
 */
package au.com.dalvovel.android.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import au.com.dalvovel.android.R;

public class HelpCentreActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_centre);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Setting a WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser, and routes the page callbacks to the client below.
        webView.setWebViewClient(new HelpCentreWebViewClient());

        String url;
        if ("production".equals("production"))
            url = "https://help.helpdesk.example";
        else
            url = "https://sandbox.helpdesk.example/hc";
        webView.loadUrl(url);
    }

    /**
     * A non-static inner class, so it can look up the activity's progress bar. The start and
     * finish callbacks fire for every page navigated to, so the bar reappears on each link
     * followed.
     */
    private class HelpCentreWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);
        }
    }
}
