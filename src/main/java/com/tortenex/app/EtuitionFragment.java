package com.tortenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EtuitionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EtuitionFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    WebView webview_etuition;
    String etuition_new_url;

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EtuitionFragment.
     */
    public static EtuitionFragment newInstance() {
        EtuitionFragment fragment = new EtuitionFragment();

        return fragment;
    }

    /**
     * The two strings reach mParam1 and mParam2 in onCreate; the no-argument factory leaves both
     * null.
     */
    public static EtuitionFragment newInstance(String param1, String param2) {
        EtuitionFragment fragment = new EtuitionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public EtuitionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Reads "etuition_new_url", a different preference key from the one EtuitionActivity uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Get data from the login session
        SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_etuition, container, false);

        webview_etuition = (WebView) view.findViewById(R.id.webViewEtuition);

        webview_etuition.getSettings().setJavaScriptEnabled(true);
        webview_etuition.getSettings().setSaveFormData(false);
        webview_etuition.setWebViewClient(new MyWebViewClient());
        webview_etuition.setWebChromeClient(new MyWebChromeClient());
        webview_etuition.addJavascriptInterface(new JavaScriptInterface(getActivity()), "IAndroid");
        webview_etuition.getSettings().setUserAgentString("PrasriaAndroidAgent");

        //construct url
        String user_id = settings.getString("userID", null);
        String auth_token = settings.getString("authToken", null);
        // Kept in a field because shouldOverrideUrlLoading compares every navigation against it.
        etuition_new_url = settings.getString("etuition_new_url", null);
        // A missing value becomes the text "null". Example: base "B", id "42" and token "t" give
        // "B?user_id=42&authToken=t".
        String etuition_with_params_url = etuition_new_url +
                "?user_id=" + user_id + "&authToken=" + auth_token;
        webview_etuition.loadUrl(etuition_with_params_url);

        return view;
    }

    private class MyWebViewClient extends WebViewClient {

        // Only the e-tuition site's own pages load here, where the IAndroid bridge is exposed;
        // a link to any other site opens in the browser instead
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String.valueOf turns a null base into "null", which has no host, so every link then
            // opens in the browser.
            Uri site = Uri.parse(String.valueOf(etuition_new_url));
            Uri page = Uri.parse(url);
            if (site.getHost() != null && site.getHost().equals(page.getHost()) && site.getPort() == page.getPort()) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, page));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //show the web view
            webview_etuition.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            view.loadData(page_error, "text/html", "UTF-8");
        }

    }


    /**
     * Page scripts call these methods through IAndroid, and they run on a WebView background
     * thread, not the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onClickHelp() {
            Intent i = new Intent(EtuitionFragment.this.getActivity(), HelpContextActivity.class);
            //pass the context help identifier
            Bundle extras = new Bundle();
            // HelpContextActivity sends this value as "topic=" in its request, so the spelling
            // here is exactly what the request carries.
            extras.putString("help_topic", "etution");
            i.putExtras(extras);
            EtuitionFragment.this.startActivity(i);
        }

        /**
         * This method and the three below all open TutorProfileActivity under the same
         * "profile_url" extra. Only the URL chosen by the page differs.
         */
        @JavascriptInterface
        public void onLoadTutorProfile(String profile_url) {
            Intent i = new Intent(EtuitionFragment.this.getActivity(), TutorProfileActivity.class);
            Bundle extras = new Bundle();
            //pass the profile_url
            extras.putString("profile_url", profile_url);
            //start the profile activity
            i.putExtras(extras);
            EtuitionFragment.this.startActivity(i);
        }

        //Load the tuition timetable page
        @JavascriptInterface
        public void onLoadTuitionTimetable(String profile_url) {
            Intent i = new Intent(EtuitionFragment.this.getActivity(), TutorProfileActivity.class);
            Bundle extras = new Bundle();
            //pass the profile_url which actually the tuition timetable url
            extras.putString("profile_url", profile_url);
            //start the profile activity
            i.putExtras(extras);
            EtuitionFragment.this.startActivity(i);
        }

        //Request enquiry
        @JavascriptInterface
        public void onLoadRequestEnquiry(String profile_url) {
            Intent i = new Intent(EtuitionFragment.this.getActivity(), TutorProfileActivity.class);
            Bundle extras = new Bundle();
            //pass the url as profile_url
            extras.putString("profile_url", profile_url);
            //start the profile activity
            i.putExtras(extras);
            EtuitionFragment.this.startActivity(i);

        }

        //Book tuition
        @JavascriptInterface
        public void onLoadBookTuition(String profile_url) {
            Intent i = new Intent(EtuitionFragment.this.getActivity(), TutorProfileActivity.class);
            Bundle extras = new Bundle();
            //pass the url as profile_url
            extras.putString("profile_url", profile_url);
            //start the profile activity
            i.putExtras(extras);
            EtuitionFragment.this.startActivity(i);
        }


    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

}
