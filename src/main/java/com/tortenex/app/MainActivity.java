/*
 * Startup screen that checks for a network, asks the application gateway for app configuration and
 * then routes the user onward. When a network is connected, onCreate starts TaskGetAppInfo, which
 * fetches the gateway reply off the main thread through makeRequest; otherwise it shows a
 * connectivity warning. Back on the main thread, decodeAppInfo parses the XML reply and saves page
 * URLs, ad ids and the gateway root into shared preferences. It then shows a forced or optional
 * update dialog or opens the login screen. onCreate also schedules a repeating broadcast to
 * AlarmReceiver if one is not already pending.
 */
package com.tortenex.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends AppCompatActivity {

    /**
     * Store link taken from the appUrl attribute; decodeAppInfo sets it before either update
     * dialog can open it.
     */
    String aurl;
    /**
     * Text of the forced-update dialog; decodeAppInfo replaces this default with the updateMessage
     * attribute.
     */
    String umes = "Please Update to the latest version";
    /**
     * Base address from a string resource; getAppInfo appends the query path directly, with no
     * separator, so the resource must supply any trailing slash.
     */
    String GATEWAY_ROOT;
    private TaskGetAppInfo task_get_appinfo;
    TextView no_conn_warn;
    TextView err_server_warn;

    private static final String APP_ID="com.tortenex.app";
    private static final String TAG = "ADTM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //get gateway
        GATEWAY_ROOT = getString(R.string.application_gateway);

        /*if internet check for updates */
        if (isInternetAvailable())
        {
            /* hit gateway for app info */
            getAppInfo();
        }
        else
        {
            no_conn_warn = (TextView) findViewById(R.id.warn_text);
            no_conn_warn.setVisibility(View.VISIBLE);
            no_conn_warn.setText("Please Check Your Connectivity!");
        }

        // Runs whether or not a network is available, so the alarm is scheduled even when the
        // gateway cannot be reached.
        registerNotification();
    }


    /**
     * Performs a blocking GET and returns the body with each line ending in "\n". A non-200 status
     * or any exception yields an empty string instead, so callers must run it off the main thread,
     * as TaskGetAppInfo does.
     */
    public String makeRequest(String url1)
    {

        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(url1);
            // Create the urlConnection
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection!=null)
            {
                // The 10 second limit applies only to establishing the connection; no read timeout
                // is set.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int status = urlConnection.getResponseCode();

                if(status == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line=br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();

                    // disconnect
                    urlConnection.disconnect();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return sb.toString();
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the service or its
     * network list is unavailable.
     */
    private boolean isInternetAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

                }
            }
        }


        return false;
    }

    /**
     * Builds the gateway query from the installed versionCode; versionCode 12 gives GATEWAY_ROOT +
     * "gateway?stype=get_app_info&app_version=12&app_client=android", which the AsyncTask then
     * fetches.
     */
    private void getAppInfo() {
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String avc = String.valueOf(pinfo.versionCode);

        //make http call
        String g_url = GATEWAY_ROOT + "gateway?stype=get_app_info&app_version=" + avc + "&app_client=android";
        task_get_appinfo = new TaskGetAppInfo();
        task_get_appinfo.execute(g_url);

    }

    /**
     * Expects a reply with a "configuration" element whose attributes carry the settings; only the
     * first such element is used. DOM getAttribute returns "" for an absent attribute, so missing
     * entries are stored as empty strings.
     */
    private void decodeAppInfo(String webResponse) {

        Document doc;
        DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
        // do not expand entity references from the server response
        builder.setExpandEntityReferences(false);
        try {
            DocumentBuilder decBuilder = builder.newDocumentBuilder();
            doc = decBuilder.parse(new InputSource(new StringReader(webResponse)));

            doc.getDocumentElement().normalize();
            NodeList conf = doc.getElementsByTagName("configuration");
            Node config_item = conf.item(0);

            NodeList ms = doc.getElementsByTagName("message");
            String ao_mesg = ((Element) ms.item(0)).getTextContent();
            if (config_item.getNodeType() == Node.ELEMENT_NODE) {
                Element ao_element = (Element) config_item;


                String ao_available = ao_element.getAttribute("updateAvailable");
                String ao_forced = ao_element.getAttribute("forceUpdate");
                umes = ao_element.getAttribute("updateMessage");
                aurl = ao_element.getAttribute("appUrl");
                String signup_url = ao_element.getAttribute("signupPage");
                String reset_url = ao_element.getAttribute("resetPage");
                String score_url = ao_element.getAttribute("examPage");
                String referral_url = ao_element.getAttribute("referalPage");
                String preferences_url = ao_element.getAttribute("settingsPage");
                String feedback_url = ao_element.getAttribute("feedbackPage");
                String about_url = ao_element.getAttribute("aboutPage");
                String etuition_url = ao_element.getAttribute("etuitionPage");
                String etuition_new_url = ao_element.getAttribute("etuitionPageNew");
                String addfund_url = ao_element.getAttribute("paymentPage");
                String report_error_url = ao_element.getAttribute("reporterrorPage");
                String admob_id_one = ao_element.getAttribute("BannerAdId1");
                String admob_id_two = ao_element.getAttribute("BannerAdId2");
                String videoAdId = ao_element.getAttribute("videoAdId");
                String home_banner_url = ao_element.getAttribute("homeBannerUrl");

                // Every value is written in a single commit before any navigation, so screens
                // opened afterwards find them in preferences.
                SharedPreferences sharedPreferences =getSharedPreferences(APP_ID,MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPreferences.edit();

                ed.putString("admob_id_one",admob_id_one);
                ed.putString("admob_id_two",admob_id_two);
                ed.putString("videoAdId",videoAdId);

                ed.putString("signup_url", signup_url);
                ed.putString("reset_url", reset_url);
                ed.putString("score_url", score_url);
                ed.putString("referral_url", referral_url);
                ed.putString("preferences_url",preferences_url);
                ed.putString("addfund_url",addfund_url);
                ed.putString("feedback_url", feedback_url);
                ed.putString("etuition_url", etuition_url);
                ed.putString("etuition_new_url", etuition_new_url);
                ed.putString("about_url", about_url);
                ed.putString("report_error_url",report_error_url);
                ed.putString("notification-gateway", GATEWAY_ROOT);
                ed.putString("home-banner-url", home_banner_url);
                ed.commit();
                // A forced update takes precedence: if both flags are "true", only the forced
                // dialog shows. Any value other than the literal "true", including an empty one,
                // falls through to login.
                if (ao_forced.equals("true")) {
                    showForceupdateMessage();
                } else if (ao_available.equals("true")) {
                    showUpdateMessage();

                } else {
                    processRememberLogin();
                }

            }
        } catch (ParserConfigurationException e1) {

        } catch (IOException e) {

            // Read and parse failures, such as an empty body from makeRequest, show the error text
            // instead of moving on.
            showServerError();

        } catch (SAXException e) {

            showServerError();

        }

    }

    /**
     * The dialog cannot be dismissed without a choice: Update opens aurl in a viewer, and No
     * continues to the login screen.
     */
    private void showUpdateMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Update Available");
        builder.setMessage("A newer version of this app is available. Please update.")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes button clicked
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aurl));
                        startActivity(i);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No button clicked
                        dialog.cancel();
                        processRememberLogin();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike the optional dialog, neither button leads to login; Later closes this activity.
     */
    private void showForceupdateMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Update Required");
        builder.setMessage(umes)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes button clicked
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aurl));
                        startActivity(i);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No button clicked
                        dialog.cancel();
                        MainActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Always goes to the login screen.
     */
    private void processRememberLogin() {

        startLoginActivity();

    }

    private void startHomeActivity(){
        Intent homeIntent=new Intent(getApplicationContext(),Home2Activity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the current task, so pressing back on the login
     * screen does not return here.
     */
    private void startLoginActivity(){
        Intent loginIntent=new Intent(getApplicationContext(),LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    private void startSignActivity(){
        Intent signIntent=new Intent(getApplicationContext(),SignActivity.class);
        signIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(signIntent);
    }

    /**
     * Reveals the hidden error label with the failure message from resources.
     */
    private void showServerError(){
        err_server_warn = (TextView) findViewById(R.id.err_text);
        err_server_warn.setVisibility(View.VISIBLE);
        String mesg  = getResources().getString(R.string.message_failure_home);
        err_server_warn.setText(mesg);

    }

    /* http call helper */
    private class TaskGetAppInfo extends AsyncTask<String, Void, String> {

        /**
         * Runs on a worker thread and uses only the first URL passed to execute.
         */
        @Override
        protected String doInBackground(String... g_url) {
            return makeRequest(g_url[0]);
        }

        /**
         * Runs on the main thread, so decodeAppInfo can update views and show dialogs from here.
         */
        @Override
        protected void onPostExecute(String result) {

            if(result!=null) {

                //decode app info
                decodeAppInfo(result);

            }
            else
            {
                showServerError();
            }
        }

    }


    /**
     * The FLAG_NO_CREATE lookup returns null when no broadcast PendingIntent matching request code
     * 0 and this intent exists, so the alarm is registered only when none is pending.
     */
    private void registerNotification() {
        boolean alarmUp = false;
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmUp = (PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager  alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Fires first right away, then roughly every 5 * 60 * 60 * 1000 = 18000000 ms (five
            // hours); RTC_WAKEUP wakes the device, and inexact repetition lets the system batch
            // deliveries.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
                            .currentTimeMillis(),
                    5 * 60 * 60 * 1000, pendingIntent);

        }
    }



}
