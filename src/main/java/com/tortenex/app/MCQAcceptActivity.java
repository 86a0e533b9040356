/*
 * Shows the total and price of a batch of multiple-choice questions and lets the user buy them. On
 * creation it reads the question count from the app's private preferences and asks the gateway for
 * the unit price. Premium accounts see the price times the count, and all others see zero. The
 * accept button sends a purchase request built from the saved course details, id and token. A
 * success status in the reply closes this screen and opens the test screen, while any other status
 * is shown in the message view. Each request runs on its own background task and parses an XML
 * reply.
 */
package com.tortenex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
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

public class MCQAcceptActivity extends AppCompatActivity {
    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";
    private TaskGetSupportPrice task_get_support_price;
    private TaskUpdatePurchase task_update_purchase;
    Button accept_btn;
    TextView mcq_total;
    TextView mcq_tot_price;
    TextView mcq_msg;
    /**
     * Filled from the rtotal preference in onCreate; available_questions is also the quantity sent
     * with the purchase, and no_of_questions is its parsed form used in the price.
     */
    String support_item_price = "";
    String available_questions = "";
    int no_of_questions = 0;
    String GATEWAY_ROOT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcqaccept);
        accept_btn = (Button) findViewById(R.id.button_mcq_accept);
        mcq_total = (TextView) findViewById(R.id.mcq_total);
        mcq_tot_price = (TextView) findViewById(R.id.mcq_tot_price);
        mcq_msg = (TextView) findViewById(R.id.mcq_msg);
        GATEWAY_ROOT = getString(R.string.application_gateway);
        // The price request starts before the count is read below, but its reply is handled later
        // on the UI thread, after onCreate has returned and set no_of_questions.
        getSupportPrice("mcq");
        accept_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updatePurchase(available_questions);

            }
        });

        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String str_rrequested = prefs.getString("rrequested", null);
        available_questions = prefs.getString("rtotal", null);
        // parseInt throws if rtotal is absent or not a whole number, so an earlier screen must
        // have stored it.
        no_of_questions = Integer.parseInt(available_questions);
        mcq_total.setText("Total Questions: " + available_questions);
    }

    //Sends a GET request to the server and returns the response body (empty on failure)
    public String makeRequest(String stringUrl) {
        URL url;
        String response = "";
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            url = new URL(stringUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // Replies with a status other than 200 are not read, so the result is empty, as it
                // is after an exception.
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line=br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (conn != null) {
                conn.disconnect();
            }
        }
        response = sb.toString();
        return response;
    }
    /**
     * Reads the amount attribute of the first price element as a whole number. If the saved
     * premium flag is the string true, it shows amount times question count; for example, amount 5
     * with 20 questions shows Rs. 100. Any other premium value shows zero.
     */
    private void decodeSupportPriceInfo(String xml) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("price");
            Node node = nodeList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String supportPriceStr = elem.getAttribute("amount");
                support_item_price = supportPriceStr;
                int sprice = Integer.parseInt(supportPriceStr);
                SharedPreferences sp = getSharedPreferences(APP_ID, MODE_PRIVATE);
                String str_premium = sp.getString("premium", null);
                if (str_premium.equals("true")) {
                    mcq_tot_price.setText("Total Amount : Rs. " + sprice * no_of_questions);
                } else {
                    mcq_tot_price.setText("Total Amount : Re. "+0);
                }
            }
            int count = nodeList.getLength();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException e) {
        }
    }
    /**
     * Builds the price query from the stype argument and the saved medium, course, stream and
     * subject, appended as stored without URL encoding, and runs it as a GET on a new task.
     */
    private void getSupportPrice(String stype) {

        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String medium = prefs.getString("medium", null);
        String course = prefs.getString("rcourse", null);
        String str_stream = prefs.getString("rstream", null);
        String str_subject = prefs.getString("rsubject", null);
        String str_topic = prefs.getString("rtopic", null);
        String url = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + stype + "&medium=" + medium + "&course=" + course + "&stream=" + str_stream + "&subject=" + str_subject;
        task_get_support_price = new TaskGetSupportPrice();
        task_get_support_price.execute(url);
    }
    /**
     * Fetches the price off the main thread; the reply is decoded in onPostExecute on the UI
     * thread, where the price view can be updated.
     */
    private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
            String networkData = null;
            networkData = makeRequest(url);
            return networkData;
        }
        @Override
        protected void onPostExecute(String result) {
            // makeRequest never returns null; an empty reply fails to parse and is dropped in the
            // decoder's catch.
            if (result != null) {
                decodeSupportPriceInfo(result);
            }
        }
    }
    /**
     * Reads the status attribute of the first price element in the purchase reply. Only success
     * moves on, closing this screen and opening the test screen. Any other value, including the
     * empty string for a missing attribute, is appended to the failure message.
     */
    private void decodeUpdatePurchaseInfo(String xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("price");
            Node node = nodeList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String statusStr = elem.getAttribute("status");
                if (statusStr.equals("success")) {
                    mcq_msg.setText("Transaction Completed.");
                    finish();
                    Intent intent = new Intent(getBaseContext(), MCQTestActivity.class);
                    startActivity(intent);
                } else {
                    mcq_msg.setText("Transaction Failed." + statusStr);
                }
            }
            int count = nodeList.getLength();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException e) {
        }
    }
    /**
     * Builds the purchase query from the saved course details, the available_questions field as
     * quantity, and the saved id and token, then runs it on a new task.
     */
    private void updatePurchase(String num_of_items) {

        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String str_medium = prefs.getString("medium", null);
        String str_course = prefs.getString("rcourse", null);
        String str_stream = prefs.getString("rstream", null);
        String str_subject = prefs.getString("rsubject", null);
        String str_uid = prefs.getString("userID", null);
        String authToken = prefs.getString("authToken", null);

        String url = GATEWAY_ROOT + "gateway?stype=update_support_view&type=mcq&medium=" + str_medium + "&course=" + str_course + "&stream=" + str_stream + "&subject=" + str_subject +
                "&quantity=" + available_questions + "&user_id=" + str_uid + "&authToken=" + authToken;

        task_update_purchase = new TaskUpdatePurchase();
        task_update_purchase.execute(url);
    }
    /**
     * Sends the purchase request off the main thread; its reply is decoded on the UI thread, where
     * the message view and the navigation are updated.
     */
    private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
            String networkData = null;
            networkData = makeRequest(url);
            return networkData;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                decodeUpdatePurchaseInfo(result);
            }
        }
    }
}
