/*
 * Shows the user's score page in a WebView, loading the URL stored under "score_url" with the
 * encoded user id and auth token appended as query parameters. JavaScript is enabled, and a
 * JavaScriptInterface instance is exposed to page scripts as "IAndroid". MyWebViewClient makes the
 * view visible when a page finishes and replaces the content with a connection message when
 * loading fails.
 */
package com.tortenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ScoreActivity extends AppCompatActivity{
    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    WebView webview_score;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);

        webview_score = (WebView) findViewById(R.id.webViewScore);
        webview_score.getSettings().setJavaScriptEnabled(true); // enable javascript

        webview_score.getSettings().setSaveFormData(false);

        webview_score.setWebViewClient(new MyWebViewClient());
        webview_score.setWebChromeClient(new MyWebChromeClient());

        // Page scripts reach this object as window.IAndroid. Only its methods annotated with
        // @JavascriptInterface can be called from script.
        webview_score.addJavascriptInterface(new JavaScriptInterface(this), "IAndroid");

        webview_score.setVerticalScrollBarEnabled(true);

        // Replaces the default user agent sent with every request from this WebView.
        webview_score.getSettings().setUserAgentString("SampleAndroidAgent");

        String user_id = settings.getString("userID", null);
        String authToken = settings.getString("authToken", null);

        // Uri.encode escapes reserved characters in the id and token. "?" is appended directly, so
        // the stored base URL is expected to have no query string of its own.
        String url = settings.getString("score_url", null) + "?user_id=" + Uri.encode(user_id) + "&authToken=" + Uri.encode(authToken);

        webview_score.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after every completed page load, including the error text loaded below.
            webview_score.setVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces whatever failed with a plain text message loaded from a string.
            view.loadData("There seems to be a problem with your Internet connection. Please try later", "text/html", "UTF-8");
        }

    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }

    public class JavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onCompleteForgotPassword(String data){

        }
    }

}
