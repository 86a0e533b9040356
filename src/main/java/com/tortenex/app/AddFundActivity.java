/*
 * Loads the add-funds page into a WebView, with its address built the same way from the stored
 * page address, user id and auth token. A WebViewClient makes the view visible once a page
 * finishes and swaps in a short HTML message when loading fails. A WebChromeClient only passes
 * titles on, and a JavaScript bridge named IAndroid lets page script call into the activity.
 */
package com.tortenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AddFundActivity extends AppCompatActivity {

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    WebView webview_addfund;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences myPref = getSharedPreferences(APP_ID, MODE_PRIVATE);
        webview_addfund = (WebView) findViewById(R.id.webViewAddFund);

        webview_addfund.getSettings().setJavaScriptEnabled(true);
        webview_addfund.getSettings().setSaveFormData(false);
        webview_addfund.setWebViewClient(new MyWebViewClient());
        webview_addfund.setWebChromeClient(new MyWebChromeClient());
        // Page script reaches the object below as the global IAndroid, and only its methods marked
        // @JavascriptInterface can be called from script.
        webview_addfund.addJavascriptInterface(new JavaScriptInterface(this), "IAndroid");

        webview_addfund.getSettings().setUserAgentString("PrasriaAndroidAgent");

        String user_id = null, authToken = null, addfund_url = null;

        user_id = myPref.getString("userID", user_id);
        authToken = myPref.getString("authToken", authToken);
        addfund_url = myPref.getString("addfund_url", addfund_url);

        // Query values are appended as they are, with no URL encoding, so a key missing from
        // preferences appears as the text null.
        addfund_url = addfund_url + "?user_id=" + user_id + "&authToken=" + authToken;

        webview_addfund.loadUrl(addfund_url);

    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = webview_addfund.getTitle();
            // Setting visibility here means the view is shown only after a page has finished
            // loading.
            webview_addfund.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with plain HTML text in the same view, so the user sees
            // this message instead of the WebView's own error page.
            String summary = "There seems to be a problem with your Internet connection. Please try later";
            view.loadData(summary, "text/html", "UTF-8");
        }

    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }
    }

    /**
     * Built with the activity itself as its context.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onCompleteForgotPassword(final String toast) {

        }
    }

}
