/*
 * Shows a tutor profile page in a WebView, loading the address passed in the intent. JavaScript is
 * enabled, saving form data is turned off and a fixed user agent string is sent. The nested
 * WebViewClient makes the view visible when loading finishes and replaces the page with a plain
 * message on a load error.
 */
package com.tortenex.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TutorProfileActivity extends AppCompatActivity {

    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";
    WebView webview_tprofile;
    String l_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_profile);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry the page address in the profile_url extra.
        l_url = getIntent().getExtras().getString("profile_url");

        webview_tprofile = (WebView) findViewById(R.id.webViewTutorProfile);
        webview_tprofile.getSettings().setJavaScriptEnabled(true);
        webview_tprofile.getSettings().setSaveFormData(false);
        webview_tprofile.setWebViewClient(new MyWebViewClient());
        webview_tprofile.setWebChromeClient(new MyWebChromeClient());

        webview_tprofile.getSettings().setUserAgentString("SampleAndroidAgent");

        webview_tprofile.loadUrl(l_url);
    }

    /**
     * Makes the action bar up arrow behave like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Reveals the view after any page finishes, including the error text loaded by
            // onReceivedError.
            webview_tprofile.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Loads this text in place of the failing page, so the user sees a short message
            // instead of the WebView error page.
            String mydata = "There seems to be a problem with your Internet connection. Please try later";
            view.loadData(mydata, "text/html", "UTF-8");
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }


}
