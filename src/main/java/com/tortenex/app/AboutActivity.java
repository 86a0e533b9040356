/*
 * Shows a web page inside the app. The page address and the user's id and auth token are read from
 * the app's private preferences and joined into one query string. The result is loaded into a
 * WebView with JavaScript on and form-data saving off.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    WebView webview_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.tortenex_logo);

        SharedPreferences myPref = getSharedPreferences(APP_ID, MODE_PRIVATE);
        webview_about = (WebView) findViewById(R.id.webViewAbout);
        webview_about.getSettings().setJavaScriptEnabled(true);
        webview_about.getSettings().setSaveFormData(false);
        webview_about.getSettings().setUserAgentString("PrasriaAndroidAgent");

        String user_id = null, authToken = null, about_url = null;

        user_id = myPref.getString("userID", user_id);
        authToken = myPref.getString("authToken", authToken);
        about_url = myPref.getString("about_url", about_url);

        // For example, about_url "base", userID "7" and authToken "k1" give
        // "base?user_id=7&authToken=k1". Values are joined as they are, without URL encoding, and
        // a key missing from preferences adds the text null.
        about_url = about_url + "?user_id=" + user_id + "&authToken=" + authToken;

        webview_about.loadUrl(about_url);
    }


}
