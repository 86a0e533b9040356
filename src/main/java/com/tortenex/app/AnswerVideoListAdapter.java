/*
 * Shows a list of answer-video titles in a RecyclerView and, when a row is tapped, asks an HTTP
 * gateway for that video's media URL, opens VideoPlayerActivity on it, and then reports one view
 * back to the gateway. Each network call builds a query URL from the gateway root string resource
 * plus values kept in the app's SharedPreferences. It runs makeRequest on an AsyncTask and hands
 * the XML text to a decode method on the main thread. A separate chain, getSupportPrice to
 * decodeSupportPriceInfo to showPayDialog, fetches a per-view price and shows it in a dialog.
 * These steps share context, GATEWAY_ROOT, video_id, media_url and support_item_price, so context
 * must come from onCreateViewHolder before any request, and GATEWAY_ROOT must be loaded before
 * updatePurchase runs.
 */
package com.tortenex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AnswerVideoListAdapter extends RecyclerView.Adapter<AnswerVideoListAdapter.MyViewHolder> {

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Backing list read by position when binding, counting and handling clicks; the constructor
     * stores the caller's list reference itself rather than a copy.
     */
    private List<AnswerVideoItem> answerVideoList;

    /**
     * Taken from the parent in onCreateViewHolder and then used for preferences, strings, dialogs
     * and starting the player, so each request method depends on a view holder having been created
     * first.
     */
    private Context context;

    /**
     * Gateway base URL, reloaded from R.string.application_gateway by getMediaURL and
     * getSupportPrice; updatePurchase reads it without reloading and relies on getMediaURL having
     * run earlier in the same chain.
     */
    String GATEWAY_ROOT;
    /**
     * Price text from the last support-price reply, written by decodeSupportPriceInfo before it
     * opens the dialog that displays it.
     */
    String support_item_price = "";
    String media_url = "";
    String video_id = "";

    private TaskGetSupportPrice task_get_support_price;
    private TaskUpdatePurchase task_update_purchase;
    private TaskGetMediaURL task_get_media_url;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.answervideo_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row that is being removed or is not yet laid out reports NO_POSITION;
                    // returning early keeps list.get away from an invalid index.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AnswerVideoItem answerVideo = answerVideoList.get(position);

                    Bundle fragArgs = new Bundle();
                    fragArgs.putString("language", answerVideo.getTitle());
                    fragArgs.putString("langid", answerVideo.getVideoID());

                    // Held on the adapter rather than the row, so a later tap overwrites it.
                    video_id = answerVideo.getVideoID();

                    // Only starts the asynchronous chain; the player opens later, when the gateway
                    // reply arrives, not within this click.
                    getMediaURL(video_id);

                }
            });
        }
    }

    public AnswerVideoListAdapter(List<AnswerVideoItem> answerVideolist) {
        this.answerVideoList = answerVideolist;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.answervideo_list_row, parent, false);

        context = parent.getContext();
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AnswerVideoItem answerVideo = answerVideoList.get(position);
        holder.title.setText(answerVideo.getTitle());
    }

    @Override
    public int getItemCount() {
        return answerVideoList.size();
    }

    private void getMediaURL(String videoID) {
        GATEWAY_ROOT = context.getString(R.string.application_gateway);

        SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);
        String user_id = redPref.getString("userID", null);
        String authtoken = redPref.getString("authToken", null);


        // Values are concatenated without URL encoding, and a missing preference becomes the text
        // null; for example, video 42 with nothing stored gives
        // gateway?stype=get_media_info&video_id=42&user_id=null&authToken=null after the root.
        final String urlString = this.GATEWAY_ROOT + "gateway?stype=get_media_info&video_id=" + videoID + "&user_id=" + user_id + "&authToken=" + authtoken;

        task_get_media_url = new TaskGetMediaURL();
        // execute runs makeRequest off the main thread and delivers the reply to onPostExecute on
        // the main thread, where decodeMediaURL may start an activity.
        task_get_media_url.execute(new String[] { urlString });

    }

    // calling the get_support_price gateway
    private void getSupportPrice(String mediaType) {

        SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);

        String medium = redPref.getString("medium", null);
        String course = redPref.getString("rcourse", null);
        String stream = redPref.getString("rstream", null);
        String subject = redPref.getString("rsubject", null);
        String topic = redPref.getString("rtopic", null);

        GATEWAY_ROOT = context.getString(R.string.application_gateway);

        // The mediaType argument fills the type parameter; medium, course, stream and subject come
        // from preferences, and an absent one is sent as null.
        final String urlString = this.GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + mediaType + "&medium=" + medium + "&course=" + course + "&stream=" + stream + "&subject=" + subject;

        this.task_get_support_price = new TaskGetSupportPrice();
        this.task_get_support_price.execute(new String[] { urlString });

    }

    private void updatePurchase() {
        String s_service_type = "update_support_view";

        SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);

        String medium = redPref.getString("medium", null);
        String course = redPref.getString("rcourse", null);
        String stream = redPref.getString("rstream", null);
        String subject = redPref.getString("rsubject", null);
        String quantity = "1";

        String user_id = redPref.getString("userID", null);
        String authtoken = redPref.getString("authToken", null);

        // Uses GATEWAY_ROOT as left by the last getMediaURL or getSupportPrice call; quantity is
        // fixed at 1, so each call reports a single view.
        final String urlString = this.GATEWAY_ROOT +
                "gateway?stype=" + s_service_type
                + "&type=answer_video" + "&medium=" + medium + "&course=" + course
                + "&stream=" + stream + "&subject=" + subject + "&quantity=" + quantity
                + "&user_id=" + user_id + "&authToken=" + authtoken;

        this.task_update_purchase = new TaskUpdatePurchase();
        this.task_update_purchase.execute(new String[] { urlString });

    }

    /**
     * Parses the reply as XML, takes the amount attribute of the first price element and opens the
     * pay dialog; parse and I/O failures end in the catch blocks with no dialog shown.
     */
    private void decodeSupportPriceInfo(String data) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(data));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("price");

            Node firstNode = nodeList.item(0);

            if (firstNode.getNodeType() == Node.ELEMENT_NODE) {
                Element firstElement = (Element) firstNode;

                support_item_price = firstElement.getAttribute("amount");
                // The amount attribute is expected as integer text, such as 25; support_item_price
                // keeps the original string for the dialog message.
                int item_price = Integer.parseInt(this.support_item_price);

                SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);
                String premium = redPref.getString("premium", null);

                if (premium.equals("true"))
                    showPayDialog(true);
                else
                    showPayDialog(true);
            }

            int total = nodeList.getLength();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException se) {
        }

    }

    /**
     * Fetches the price reply off the main thread; onPostExecute then decodes it on the main
     * thread, where showing a dialog is allowed.
     */
    private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeSupportPriceInfo(result);
            }
        }
    }

    /**
     * Reads the status attribute of the first price element in the purchase reply; only the exact
     * text success enters the inner branch.
     */
    private void decodeUpdatePurchaseInfo(String data) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(data));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("price");

            Node firstNode = nodeList.item(0);

            // The null check covers a reply with no price element, where item(0) returns null.
            if (firstNode != null && firstNode.getNodeType() == Node.ELEMENT_NODE) {
                Element firstElement = (Element) firstNode;

                String status = firstElement.getAttribute("status");
                if (status.equals("success")) {
                    SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);
                    String premium = redPref.getString("premium", null);
                    premium.equals("true");
                }
            }
            int total = nodeList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException se) {
        }
    }

    private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeUpdatePurchaseInfo(result);
            }
        }
    }

    /**
     * Takes the url attribute of the first media element and opens VideoPlayerActivity with it
     * under the extra key cURI, so a reply without a media element starts nothing.
     */
    private void decodeMediaURL(String data) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(data));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("media");

            Node firstNode = nodeList.item(0);

            if (firstNode != null && firstNode.getNodeType() == Node.ELEMENT_NODE) {
                Element firstElement = (Element) firstNode;

                media_url = firstElement.getAttribute("url");

                Intent objIntent = new Intent(context, VideoPlayerActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("cURI", media_url);
                objIntent.putExtras(bundle);

                context.startActivity(objIntent);

                // Called after startActivity, so a view is reported only once a media URL was
                // found.
                updatePurchase();

            }
            int total = nodeList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException se) {
        }
    }

    private class TaskGetMediaURL extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeMediaURL(result);
            }
        }
    }

    /**
     * Performs a blocking GET and returns the body with a newline after each line; on a non-200
     * status or any exception it returns the empty string, and because it blocks, callers run it
     * inside an AsyncTask.
     */
    public String makeRequest(String sUrl) {

        HttpURLConnection connection = null;

        StringBuilder builder = new StringBuilder();

        try {
            URL url = new URL(sUrl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                // The 10000 ms limit applies to connecting only.
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setDoOutput(false);

                // getResponseCode sends the request; a status such as 404 or 500 skips the read
                // and leaves builder empty.
                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }

                    reader.close();
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (connection != null) {
                connection.disconnect();
            }
        }

        return builder.toString();
    }


    /**
     * Builds and shows a dialog whose message depends on the stored premium flag: with premium set
     * to true and support_item_price 25 it reads Cost per view is Rs.25, otherwise Cost per view
     * is Re. 0.
     */
    public void showPayDialog(Boolean show) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("View Answer Video");

        SharedPreferences redPref = context.getSharedPreferences(APP_ID, 0);
        String premium = redPref.getString("premium", null);

        if (premium.equals("true"))
            builder.setMessage("Cost per view is Rs." + this.support_item_price);
        else
            builder.setMessage("Cost per view is Re. " + "0");

        builder.setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel dismisses the dialog and fires any cancel listener; none is set
                        // on this builder.
                        dialog.cancel();
                    }
                });

        AlertDialog diag = builder.show();
    }
}
