/*
 * Fetches at most one notification per start. onStartCommand reads the gateway base and the
 * session from preferences and hands the request URL to TaskGetNotification. Its background step
 * runs makeRequest; on the main thread the reply is parsed as XML, and the first notification
 * element, if any, is posted. The service stops itself at once when no gateway or token is stored,
 * and otherwise after the reply is handled.
 */
package com.tortenex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Started by AlarmReceiver. Asks the gateway MainActivity saved as "notification-gateway" for the
 * logged-in user's notification, posts it as a system notification that opens MainActivity, and
 * stops itself.
 */
public class NotifictionService extends Service {

    private static final String APP_ID = "com.tortenex.app";
    /**
     * A fixed id, so each new notification replaces the one shown before instead of adding
     * another.
     */
    static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because this service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String gateway = prefs.getString("notification-gateway", null);
        String user_id = prefs.getString("userID", null);
        String authToken = prefs.getString("authToken", null);
        // Without a stored gateway or token no request is possible, so the service ends before
        // starting any task.
        if (gateway == null || authToken == null) {
            stopSelf();
            // With START_NOT_STICKY the system does not recreate the service after its process is
            // killed; only the next start runs it again.
            return START_NOT_STICKY;
        }
        // "gateway" is appended directly, so the stored base must end with a slash. A base B/
        // gives B/gateway?stype=get_notification&user_id=...&authToken=....
        String url = gateway + "gateway?stype=get_notification&user_id=" + user_id + "&authToken=" + authToken;
        new TaskGetNotification().execute(url);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the task's worker thread. It returns the body with each line followed by "\n", or an
     * empty string when the status is not 200 or an exception occurs; onPostExecute treats the
     * empty string as "no notification".
     */
    public String makeRequest(String stringUrl) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(stringUrl).openConnection();
            // Only the connect phase is bounded, at 10 seconds; reading the body uses the default
            // timeout.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (conn != null) {
                conn.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * Only the first notification element counts. Its title and message attributes become the
     * notification, and DOM getAttribute returns "" for a missing attribute. A reply that does not
     * parse posts nothing.
     */
    private void decodeNotification(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(result)));
            NodeList nodeList = doc.getElementsByTagName("notification");
            if (nodeList.getLength() > 0) {
                Element elem = (Element) nodeList.item(0);
                showNotification(elem.getAttribute("title"), elem.getAttribute("message"));
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException e) {
        }
    }

    private void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK makes a tap
        // open MainActivity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its intent
        // on each post.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.tortenex_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * AsyncTask runs the HTTP call off the main thread, then delivers the result to onPostExecute
     * on the main thread, where parsing and posting take place.
     */
    private class TaskGetNotification extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty()) {
                decodeNotification(result);
            }
            // The service stops whether or not anything was posted, so each start makes exactly
            // one request.
            stopSelf();
        }
    }
}
