/*
 * Loads the reset page URL stored in preferences, as is and with no session values, into a
 * JavaScript-enabled WebView. The view is made visible once a page finishes loading, and a load
 * error is replaced by a fixed connection message.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the password reset page that MainActivity saved from the configuration as "reset_url".
 */
public class ResetPasswordActivity extends AppCompatActivity {
    WebView webview_reset;

    private static final String APP_ID = "com.tortenex.app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);

        webview_reset = (WebView) findViewById(R.id.webViewReset);
        webview_reset.getSettings().setJavaScriptEnabled(true);
        webview_reset.getSettings().setSaveFormData(false);
        webview_reset.setWebViewClient(new MyWebViewClient());
        // Uses the same custom user-agent string as the app's other page screens.
        webview_reset.getSettings().setUserAgentString("PrasriaAndroidAgent");

        webview_reset.loadUrl(settings.getString("reset_url", null));
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs on every finished load, so the error message page also leaves the view
            // visible.
            webview_reset.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            view.loadData(page_error, "text/html", "UTF-8");
        }
    }
}
