/*
 * Shows the signed-in user's e-tuition web page inside a WebView. On creation it reads the login
 * session and the page address from the app's private preferences and loads that address with the
 * user id and auth token attached. Pages loaded here can call Java through the bridge registered
 * as "IAndroid". The WebView is shown once a page finishes loading, and a load error replaces the
 * page with a short message.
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

public class EtuitionActivity extends AppCompatActivity {
    WebView webview_etuition;

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    public EtuitionActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etuition);

        //Get data from the login session
        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);

        webview_etuition = (WebView) findViewById(R.id.webViewEtuition);

        webview_etuition.getSettings().setJavaScriptEnabled(true);
        webview_etuition.getSettings().setSaveFormData(false);
        webview_etuition.setWebViewClient(new MyWebViewClient());
        webview_etuition.setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach the bridge as window.IAndroid and can call only its
        // @JavascriptInterface methods.
        webview_etuition.addJavascriptInterface(new JavaScriptInterface(this), "IAndroid");
        // This replaces the whole default user-agent string, so requests carry only this value.
        webview_etuition.getSettings().setUserAgentString("PrasriaAndroidAgent");

        //construct url
        String user_id = settings.getString("userID", null);
        String auth_token = settings.getString("authToken", null);
        String etuition_url = settings.getString("etuition_url", null);
        // A missing preference comes back as null, and concatenation writes the text "null", e.g.
        // "null?user_id=null&authToken=null"; the values are inserted as they are, without URL
        // encoding.
        String etuition_with_params_url = etuition_url + "?user_id=" + user_id + "&authToken=" + auth_token;
        webview_etuition.loadUrl(etuition_with_params_url);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // This runs after every finished load, including the error page, so the view is made
            // visible whether or not the load succeeded.
            super.onPageFinished(view, url);

            //show the web view
            webview_etuition.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            // The message is itself a new load, which in turn reaches onPageFinished.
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
