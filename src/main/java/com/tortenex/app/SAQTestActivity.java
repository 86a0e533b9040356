/*
 * Steps through a stored list of questions one at a time and lets the user open an answer video
 * for any question that has one. onCreate deserializes the SAQItem list from the "SAQTest"
 * preference with Gson. loadQuestion renders the item at current_q into a WebView and updates the
 * counter, the answer button and the last-question flag. The answer button passes the item's video
 * id to getMediaURL and TaskGetMediaURL; decodeMediaURL then starts VideoPlayerActivity with the
 * returned URL and reports one answer-video view through updatePurchase. makeRequest does the
 * blocking HTTP work in each task's background step, and parsing and view changes happen in
 * onPostExecute.
 */
package com.tortenex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAQTestActivity extends AppCompatActivity {
    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Set in getMediaURL and getSupportPrice, not in onCreate. updatePurchase reads it without
     * setting it, and it is only reached from decodeMediaURL, after getMediaURL has assigned it.
     */
    String GATEWAY_ROOT;

    WebView wv_saq_question;

    TextView saq_question_title;
    TextView saq_question_counter;

    AppCompatButton next_btn;
    AppCompatButton saq_answer_btn;

    private ArrayList<SAQItem> saqitems_list;

    /**
     * Becomes true when the last question is shown and is never reset, so from then on the next
     * button closes the screen.
     */
    Boolean test_last_question = false;

    /**
     * Zero-based index into saqitems_list of the question on screen.
     */
    int current_q;
    /**
     * Question count taken from the "rtotal" preference, used for the counter text and the
     * last-question check.
     */
    int total_q;

    String media_url = "";
    String video_id = "";
    String support_item_price= "";

    private TaskGetMediaURL task_get_media_url;
    private TaskGetSupportPrice task_get_support_price;
    private TaskUpdatePurchase task_update_purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saqtest);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);
        // total_q comes from the preference, not from the list's size. The counter and navigation
        // assume the two agree.
        total_q = Integer.parseInt(settings.getString("rtotal", null));

        next_btn = (AppCompatButton) findViewById(R.id.btn_next_saq);
        saq_answer_btn = (AppCompatButton) findViewById(R.id.saq_answer_btn);

        wv_saq_question = (WebView) findViewById(R.id.saq_question);
        saq_question_counter = (TextView) findViewById(R.id.saq_question_counter);
        saq_question_title = (TextView) findViewById(R.id.saq_question_title);

        Gson gson = new Gson();
        String json = settings.getString("SAQTest", null);

        saqitems_list = new ArrayList<SAQItem>();
        Type type = new TypeToken<ArrayList<SAQItem>>() {}.getType();
        // The TypeToken carries the generic element type, so Gson builds SAQItem objects rather
        // than plain maps. The result replaces the empty list created just above.
        saqitems_list = gson.fromJson(json, type);

        next_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // On the last question this button closes the activity instead of advancing.
                if(test_last_question) {
                    finish();
                }else{
                    // Keeps the next index below total_q. For example, with total_q 5, valid
                    // indexes are 0 to 4.
                    if(current_q < (total_q-1)) {
                        loadQuestion(current_q + 1);
                    }
                }

            }
        });

        // Shows the first question, which requires the list to hold at least one item.
        loadQuestion(0);

        saq_answer_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Reads the video id of the question on screen at the time of the click.
                String videoid = saqitems_list.get(current_q).getVideoid();
                video_id = videoid;

                getMediaURL(video_id);

            }
        });

    }

    /**
     * Records q as current_q, then refreshes the views from that item. For example, q 2 with
     * total_q 5 shows "3/5" and "Question:3".
     */
    private void loadQuestion(int q){
        current_q = q;

        String question = saqitems_list.get(current_q).getQuestion();

        saq_question_counter.setText("" + (current_q+1) + "/" + total_q);
        saq_question_title.setText("Question:" + (current_q + 1));

        // A video id of "0" marks a question with no answer video. INVISIBLE hides the button but
        // keeps its space in the layout.
        if(saqitems_list.get(current_q).getVideoid().equals("0")){
            saq_answer_btn.setVisibility(View.INVISIBLE);
        }else{
            saq_answer_btn.setVisibility(View.VISIBLE);
        }

        // The question is HTML passed in as a string. With a null base URL, relative references in
        // it have no site to resolve against.
        wv_saq_question.loadDataWithBaseURL(null, question, "text/html", "UTF-8", null);

        // For example, with total_q 5, showing index 4 sets the flag and relabels the button
        // "Finish".
        if((current_q+1) == total_q){
            test_last_question = true;
            next_btn.setText("Finish");
        }


    }

    /**
     * Builds the media-info query from the video id, user id and auth token, then fetches it on a
     * new TaskGetMediaURL, whose result goes to decodeMediaURL.
     */
    private void getMediaURL(String videoid) {

        GATEWAY_ROOT = this.getString(R.string.application_gateway);

        SharedPreferences settings = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String user_id = settings.getString("userID", null);
        String authToken = settings.getString("authToken", null);

        String url = GATEWAY_ROOT + "gateway?stype=get_media_info&video_id=" + videoid + "&user_id=" + user_id + "&authToken=" + authToken;

        task_get_media_url = new TaskGetMediaURL();
        task_get_media_url.execute(url);


    }

    /**
     * Expects the first <media> element to have a "url" attribute. If no such element exists,
     * nothing happens.
     */
    private void decodeMediaURL(String xml){

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("media");

            Node nNode = nList.item(0);
            if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                media_url = eElement.getAttribute("url");

                // The media URL is passed to the player in the extras bundle under the key "cURI".
                Intent myIntent = new Intent(this, VideoPlayerActivity.class);
                Bundle b = new Bundle();
                b.putString("cURI", media_url);
                myIntent.putExtras(b);
                this.startActivity(myIntent);

                // The view is reported only after a <media> element arrived and the player was
                // started.
                updatePurchase();
            }



        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * Blocking GET that returns the body with "\n" after each line, or an empty string on a
     * non-200 status or any exception. It is only called from the tasks' doInBackground methods,
     * which keeps network I/O off the UI thread.
     */
    public String makeRequest(String url) {
        StringBuilder builder = new StringBuilder();

        HttpURLConnection urlConn = null;
        try {
            URL mURL = new URL(url);
            urlConn = (HttpURLConnection) mURL.openConnection();

            if (urlConn != null) {
                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(false);

                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(
                            urlConn.getInputStream()));
                    String inputLine;

                    while ((inputLine = inputStream.readLine()) != null) {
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
     * Runs the media-info request in the background and passes the reply to decodeMediaURL on the
     * UI thread.
     */
    private class TaskGetMediaURL extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            return makeRequest(data[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeMediaURL(result);
            }
        }
    }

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
     * Builds the same price query as the accept screen from the stored selections and assigns
     * GATEWAY_ROOT first, because onCreate does not set it.
     */
    private void getSupportPrice(String support_type){

        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String topic = settings.getString("rtopic", null);

        GATEWAY_ROOT = this.getString(R.string.application_gateway);

        String url;
        url = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + support_type + "&medium=" + medium + "&course=" + course +
                "&stream=" + stream + "&subject=" + subject;


        task_get_support_price = new TaskGetSupportPrice();
        task_get_support_price.execute(url);
    }

    /**
     * Stores the first <price> element's "amount" attribute in support_item_price, which
     * showPayDialog uses in its message.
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
            }

            int nLength = nList.getLength();


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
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
     * Parses the reply to the view report and reads the first <price> element's "status"
     * attribute. Nothing on screen changes either way.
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
            if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                String transaction_failed = eElement.getAttribute("status");
                transaction_failed.equals("success");

            }

            int nLength = nList.getLength();


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * Reports a single answer-video view: the type is fixed to answer_video and the quantity to 1,
     * and the user id and auth token are appended.
     */
    private void updatePurchase(){

        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String user_id= settings.getString("userID", null);
        String authToken= settings.getString("authToken", null);

        String url;
        url = GATEWAY_ROOT + "gateway?stype=update_support_view&type=answer_video&medium=" + medium + "&course=" + course +
                "&stream=" + stream + "&subject=" + subject + "&quantity=" + 1;
        url +="&user_id=" + user_id + "&authToken=" + authToken;

        task_update_purchase = new TaskUpdatePurchase();
        task_update_purchase.execute(url);


    }

    /**
     * Builds a cost dialog from support_item_price when the "premium" preference is exactly
     * "true", and shows Re. 0 otherwise. Both buttons close the dialog, since AlertDialog buttons
     * dismiss it by default, and Continue runs no further code.
     */
    public void showPayDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("View Answer Video");

        SharedPreferences settings = getSharedPreferences(APP_ID, 0);
        String premium = settings.getString("premium", null);
        if(premium.equals("true")){
            alert.setMessage("Cost per view is Rs." + support_item_price);
        }else{
            alert.setMessage("Cost per view is Re. 0");
        }

        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alert.show();
    }
}
