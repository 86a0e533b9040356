/*
 * Shows the feedback web page for the signed-in user inside a WebView under an action bar that
 * carries the app logo. On creation it reads the user id, auth token and feedback address from the
 * app's private preferences and loads the address with the id and token as query parameters. The
 * page can reach Java through the bridge named "IAndroid". A finished load makes the WebView
 * visible, and a load error swaps the page for a short connection message.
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

public class FeedbackActivity extends AppCompatActivity {
    WebView webview_feedback;

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        //set the logo
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The logo appears only because the home area is shown just before and logo use is
        // switched on just after.
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        //Get data from the login session
        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);

        webview_feedback = (WebView) findViewById(R.id.webViewFeedback);

        webview_feedback.getSettings().setJavaScriptEnabled(true);
        webview_feedback.getSettings().setSaveFormData(false);
        webview_feedback.setWebViewClient(new MyWebViewClient());
        webview_feedback.setWebChromeClient(new MyWebChromeClient());
        // Scripts call the bridge as window.IAndroid, limited to its @JavascriptInterface methods.
        webview_feedback.addJavascriptInterface(new JavaScriptInterface(this), "IAndroid");
        // The default user agent is replaced entirely by this string.
        webview_feedback.getSettings().setUserAgentString("PrasriaAndroidAgent");

        //construct url
        String user_id = settings.getString("userID", null);
        String auth_token = settings.getString("authToken", null);
        String feedback_url = settings.getString("feedback_url", null);
        // Missing preferences turn into the text "null" in the address, e.g.
        // "null?user_id=null&authToken=null"; the id and token are appended without encoding.
        String feedback_with_params_url = feedback_url +
                "?user_id=" + user_id + "&authToken=" + auth_token;
        webview_feedback.loadUrl(feedback_with_params_url);
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Runs for every finished load, the error message included, so the WebView becomes visible
         * in both cases.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //show the web view
            webview_feedback.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            // Replacing the failed page with the message starts a new load that also ends in
            // onPageFinished.
            view.loadData(page_error, "text/html", "UTF-8");
        }

    }


    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onCompleteForgotPassword(String toast) {

        }




    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

}
