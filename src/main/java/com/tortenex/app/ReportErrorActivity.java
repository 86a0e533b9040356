/*
 * Builds the report-error URL from the base stored in preferences, the question id from the intent
 * extras, and the session's user id and token. It loads that URL in a JavaScript-enabled WebView.
 * The view becomes visible when a page finishes loading, and a load error replaces the content
 * with a fixed message.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the report-error page saved as "report_error_url" for the question the review screen
 * passes as "questionid", with the session's user_id and authToken.
 */
public class ReportErrorActivity extends AppCompatActivity {
    WebView webview_report_error;

    private static final String APP_ID = "com.tortenex.app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_error);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);
        // getExtras() is used without a null check, so the starting intent must carry extras.
        String questionid = getIntent().getExtras().getString("questionid");

        webview_report_error = (WebView) findViewById(R.id.webViewReportError);
        webview_report_error.getSettings().setJavaScriptEnabled(true);
        webview_report_error.getSettings().setSaveFormData(false);
        webview_report_error.setWebViewClient(new MyWebViewClient());
        webview_report_error.getSettings().setUserAgentString("PrasriaAndroidAgent");

        //construct url
        String user_id = settings.getString("userID", null);
        String auth_token = settings.getString("authToken", null);
        String report_error_url = settings.getString("report_error_url", null);
        // With base R, question 12, user u and token t, this loads
        // R?questionid=12&user_id=u&authToken=t.
        webview_report_error.loadUrl(report_error_url + "?questionid=" + questionid +
                "&user_id=" + user_id + "&authToken=" + auth_token);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs on every finished load, including the error message page, so the view ends
            // up visible either way.
            webview_report_error.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            view.loadData(page_error, "text/html", "UTF-8");
        }
    }
}
