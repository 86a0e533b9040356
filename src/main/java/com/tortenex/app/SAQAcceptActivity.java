/*
 * Shows how many questions are available to buy and their total price, then confirms the purchase
 * with the gateway server before opening the question screen. onCreate reads the question count
 * from shared preferences and starts a price lookup. TaskGetSupportPrice runs makeRequest on a
 * worker thread, and decodeSupportPriceInfo fills the price view back on the UI thread. Pressing
 * accept sends the quantity through updatePurchase and TaskUpdatePurchase, and
 * decodeUpdatePurchaseInfo opens SAQTestActivity when the reply status is "success". The fields
 * available_questions and no_of_questions are set in onCreate and read later by the price decoder
 * and the click handler.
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

public class SAQAcceptActivity extends AppCompatActivity {
    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Base address from the application_gateway string resource. Each request URL is this text
     * followed directly by "gateway?...", so any separator has to be part of the resource value.
     */
    String GATEWAY_ROOT;

    Button accept_btn;

    TextView saq_total;
    TextView saq_tot_price;
    TextView saq_msg;

    private TaskGetSupportPrice task_get_support_price;
    private TaskUpdatePurchase task_update_purchase;

    /**
     * Raw "amount" attribute from the latest price reply. It stays empty until that reply has been
     * decoded.
     */
    String support_item_price= "";
    String available_questions = "";
    /**
     * Numeric form of available_questions, multiplied by the unit price to get the total shown.
     */
    int no_of_questions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saqaccept);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        accept_btn = (Button) findViewById(R.id.button_saq_accept);

        saq_total = (TextView) findViewById(R.id.saq_total);
        saq_tot_price = (TextView) findViewById(R.id.saq_tot_price);
        saq_msg = (TextView) findViewById(R.id.saq_msg);

        // Must be set before getSupportPrice on the next line, because that call builds its URL
        // from this value.
        GATEWAY_ROOT = this.getString(R.string.application_gateway);

        // The lookup is asynchronous, and its onPostExecute runs on the UI thread only after
        // onCreate returns. By then no_of_questions has been set a few lines below, even though
        // that assignment comes later in this method.
        getSupportPrice("saq");

        accept_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The quantity sent is the stored question count that onCreate read from
                // preferences.
                updatePurchase(available_questions);
            }
        });


        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String requested_questions = settings.getString("rrequested", null);
        available_questions = settings.getString("rtotal", null);

        // The "rtotal" preference must hold a decimal integer string, because parseInt throws
        // NumberFormatException for anything else.
        no_of_questions = Integer.parseInt(available_questions);
        saq_total.setText("Total Questions: " + available_questions);

    }

    /**
     * Blocking GET that returns the response body, or an empty string (never null) when the status
     * is not 200 or any exception occurs. Exceptions are printed and swallowed, and the builder
     * starts empty. The method blocks on network I/O, so it is only called from the doInBackground
     * methods of the tasks below.
     */
    public String makeRequest(String url) {
        StringBuilder builder = new StringBuilder();

        HttpURLConnection urlConn = null;
        try {
            URL mURL = new URL(url);
            urlConn = (HttpURLConnection) mURL.openConnection();

            if (urlConn != null) {
                // Connection timeout in milliseconds, so 10 seconds.
                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(false);

                // Only a 200 reply is read. The connection is disconnected below in any case.
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                            urlConn.getInputStream()));
                    String inputLine;

                    while ((inputLine = inputStream.readLine()) != null) {
                        // readLine strips line terminators, so "\n" is added back. For example,
                        // reply lines "a" and "b" become "a\nb\n".
                        builder.append(inputLine + "\n");
                    }
                    inputStream.close();
                    urlConn.disconnect();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return builder.toString();
    }

    /**
     * Fetches the price reply off the UI thread, then hands the text to decodeSupportPriceInfo in
     * onPostExecute, where views may be changed.
     */
    private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            String downData = makeRequest(data[0]);
            return downData;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeSupportPriceInfo(result);
            }
        }
    }

    /**
     * Parses the reply as a DOM and reads the integer "amount" attribute of the first <price>
     * element. For example, amount "5" with 12 questions and premium "true" shows "Total Amount :
     * Rs. 60"; any other premium value shows Re. 0. An empty reply makes parse throw SAXException,
     * which is caught silently and leaves the price view unchanged.
     */
    private void decodeSupportPriceInfo(String xml){

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("price");

            Node nNode = nList.item(0);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                support_item_price = eElement.getAttribute("amount");

                int price = Integer.parseInt(support_item_price);

                SharedPreferences settings = getSharedPreferences(APP_ID, 0);
                String premium = settings.getString("premium", null);
                // Only the exact string "true" counts as premium.
                if(premium.equals("true")){
                    saq_tot_price.setText("Total Amount : Rs. " + (no_of_questions * price));
                }else{
                    saq_tot_price.setText("Total Amount : Re. 0");
                }

            }

            int nLength = nList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * Builds the price query from the stored medium, course, stream and subject selections. Values
     * are concatenated without URL encoding, and a missing preference appears as the text "null".
     */
    private void getSupportPrice(String support_type){

        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String topic = settings.getString("rtopic", null);

        String url;
        url = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + support_type + "&medium=" + medium + "&course=" + course +
                "&stream=" + stream + "&subject=" + subject;


        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        task_get_support_price = new TaskGetSupportPrice();
        task_get_support_price.execute(url);
    }

    private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            String downData = makeRequest(data[0]);
            return downData;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeUpdatePurchaseInfo(result);
            }
        }
    }

    /**
     * Reads the "status" attribute of the first <price> element in the purchase reply. "success"
     * closes this screen and opens the question screen. Any other value is appended to the failure
     * message shown in saq_msg.
     */
    private void decodeUpdatePurchaseInfo(String xml){

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("price");

            Node nNode = nList.item(0);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                String transaction_failed = eElement.getAttribute("status");

                if(transaction_failed.equals("success")) {
                    saq_msg.setText("Transaction Completed Successfully");
                    // finish only marks this activity to close after the callback returns, so
                    // startActivity below still runs, and Back will not return to this screen.
                    finish();
                    Intent myIntent = new Intent(getBaseContext(), SAQTestActivity.class);
                    startActivity(myIntent);
                }else{
                    saq_msg.setText("Transaction Failed." + transaction_failed);
                }

            }

            int nLength = nList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * Builds the purchase update URL from the stored selections plus the user id and auth token.
     * The quantity comes from the available_questions field, then the request runs on a new
     * TaskUpdatePurchase.
     */
    private void updatePurchase(String quantity){

        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String user_id= settings.getString("userID", null);
        String authToken= settings.getString("authToken", null);

        String url;
        url = GATEWAY_ROOT + "gateway?stype=update_support_view&type=saq&medium=" + medium + "&course=" + course +
                "&stream=" + stream + "&subject=" + subject + "&quantity=" + available_questions;
        url +="&user_id=" + user_id + "&authToken=" + authToken;

        task_update_purchase = new TaskUpdatePurchase();
        task_update_purchase.execute(url);


    }

}
