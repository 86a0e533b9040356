/*
 * Shows concept video titles in a RecyclerView and, when a row is tapped, runs a chain of three
 * gateway requests that can end by opening the video player. A tap sends get_media_info for that
 * row's video id. The media url in the reply is saved, and then get_support_price is sent. The
 * price fills a confirmation dialog, and its Continue button sends update_support_view. A
 * "success" status then starts VideoPlayerActivity with the saved url. Each request is a GET run
 * by its own AsyncTask through makeRequest, and each reply is parsed as XML on the UI thread. The
 * steps pass data through shared fields (context, GATEWAY_ROOT, media_url, support_item_price), so
 * they depend on running in this order.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

public class ConceptListAdapter extends RecyclerView.Adapter<ConceptListAdapter.MyViewHolder> {

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Held by reference, not copied: the activity's list backs both row binding and tap lookup, so
     * changes made to it only show after a notify call.
     */
    private List<ConceptVideoItem> conceptList;

    // AsyncTasks
    private ConceptListAdapter.TaskGetMediaURL task_get_media_url;
    /**
     * Each task field keeps only the latest task of its kind; starting a new request replaces the
     * reference without cancelling an earlier task.
     */
    private ConceptListAdapter.TaskGetSupportPrice task_get_support_price;
    private ConceptListAdapter.TaskUpdatePurchase task_update_purchase;

    // Context
    private Context context;

    // Gateway
    String GATEWAY_ROOT;

    // Support item price
    String support_item_price = "";

    // Video URI & ID
    String media_url = "";
    /**
     * The tap and decode steps write media_url and this id, and later steps read them. A second
     * tap before a chain finishes overwrites them, so each later step uses whatever values are
     * current when it runs.
     */
    String video_id = "";

    /**
     * Inner (non-static) class so its click listener can reach the adapter's list and its request
     * methods.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView title;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.concept_title);

            // The listener is set once per holder, and the position is read at tap time because
            // the holder is reused for other rows as the list scrolls.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return NO_POSITION (-1) during a layout change, and
                    // get(-1) would throw, so such a tap is ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ConceptVideoItem video_item = conceptList.get(pos);

                    // Pack the video data
                    Bundle bundle = new Bundle();
                    bundle.putString("language", video_item.getTitle());
                    bundle.putString("langid", video_item.getVideoID());

                    // Get video ID
                    video_id = video_item.getVideoID();

                    // Process Video URL
                    getMediaURL(video_id);
                }
            });
        }
    }

    public ConceptListAdapter(List<ConceptVideoItem> conceptList) {
        this.conceptList = conceptList;
    }

    @Override
    public ConceptListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.concept_list_row, parent, false);
        // Captured on each holder creation. Every later step uses it for preferences, strings, the
        // dialog, the toast and startActivity, and a tap can only come from a created holder, so
        // it is set before any request starts.
        context = parent.getContext();

        return new ConceptListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ConceptListAdapter.MyViewHolder holder, int position) {
        ConceptVideoItem conceptItem = conceptList.get(position);

        holder.title.setText(conceptItem.getTitle());
    }

    @Override
    public int getItemCount() {
        // The activity replaces a null parse result with an empty list, so this size call is never
        // made on null.
        return conceptList.size();
    }

    /**
     * First step of the chain. It loads the gateway root into GATEWAY_ROOT, which updatePurchase
     * later reuses without reloading it, and adds the stored user id and auth token to the query.
     */
    private void getMediaURL(String videoID) {
        // Get Gateway
        GATEWAY_ROOT = context.getString(R.string.application_gateway);

        // Get user information
        SharedPreferences settings = context.getSharedPreferences(APP_ID, 0);
        // A missing key gives null, which string concatenation writes as the text "null", e.g.
        // "&user_id=null".
        String userID = settings.getString("userID", null);
        String authToken = settings.getString("authToken", null);

        // Build URL
        String url = GATEWAY_ROOT + "gateway?stype=get_media_info&video_id=" + videoID +
                "&user_id=" + userID + "&authToken=" + authToken;

        // Run the AsynTask
        task_get_media_url = new ConceptListAdapter.TaskGetMediaURL();
        // execute runs doInBackground on a background thread and hands its result to onPostExecute
        // on the UI thread.
        task_get_media_url.execute(url);
    }

    /**
     * Second step, called from decodeMediaURL with "concept_video". The price query is keyed by
     * the stored medium, course, stream and subject, and carries no user id or token.
     */
    private void getSupportPrice(String type) {
        // Get course information
        SharedPreferences settings = context.getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String topic = settings.getString("rtopic", null);

        // Get Gateway
        GATEWAY_ROOT = context.getString(R.string.application_gateway);

        // Build URL
        String url = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + type +
                "&medium=" + medium + "&course=" + course + "&stream=" + stream + "&subject=" + subject;

        // Run the AsynTask
        task_get_support_price = new ConceptListAdapter.TaskGetSupportPrice();
        task_get_support_price.execute(url);
    }

    /**
     * Third step, run from the dialog's Continue button. It asks the gateway to record one
     * concept-video view (quantity=1) for the stored user. It builds on GATEWAY_ROOT set by the
     * earlier steps, so it relies on getMediaURL or getSupportPrice having run first.
     */
    private void updatePurchase(String cost) {
        // Get user information
        SharedPreferences settings = context.getSharedPreferences(APP_ID, 0);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String userID = settings.getString("userID", null);
        String authToken = settings.getString("authToken", null);

        // Build URL
        String url = GATEWAY_ROOT + "gateway?stype=update_support_view&type=concept_video" +
                "&medium=" + medium + "&course=" + course + "&stream=" + stream + "&subject=" + subject +
                "&quantity=1&user_id=" + userID + "&authToken=" + authToken;

        // Run the AsynTask
        task_update_purchase = new ConceptListAdapter.TaskUpdatePurchase();
        task_update_purchase.execute(url);
    }

    /**
     * Reads the amount attribute of the first <price> element into support_item_price, then opens
     * the pay dialog with the stored premium flag tested against "true". An empty or malformed
     * reply makes parse throw SAXException, which is caught, so no dialog appears.
     */
    private void decodeSupportPriceInfo(String response) {
        DocumentBuilderFactory builderFactory;
        DocumentBuilder builder;
        builderFactory = DocumentBuilderFactory.newInstance();

        Document document;
        try {
            builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader(response)));
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("price");

            Node node = nodeList.item(0);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                // Under the DOM rules, getAttribute gives an empty string when the attribute is
                // absent, so the dialog would then show "Rs." with no amount.
                support_item_price = element.getAttribute("amount");
                int int_support_item_price = Integer.parseInt(support_item_price);

                // Get premium status
                SharedPreferences settings = context.getSharedPreferences(APP_ID, 0);
                String premium = settings.getString("premium", null);

                // Check and show the pay for view dialog
                if(premium.equals("true")) {
                    showPayDialog(true);
                } else {
                    showPayDialog(false);
                }
            }

            int len = nodeList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException  e) {

        }
    }

    /**
     * Final step. This reply also carries its result on the first <price> element. Status
     * "success" starts the player, "failed" shows the gateway's message, and any other status or
     * an unparsable reply does nothing.
     */
    private void decodeUpdatePurchaseInfo(String response) {
        DocumentBuilderFactory builderFactory;
        DocumentBuilder builder;
        builderFactory = DocumentBuilderFactory.newInstance();

        Document document;
        try {
            builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader(response)));
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("price");

            Node node = nodeList.item(0);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String paymentStatus = element.getAttribute("status");

                if (paymentStatus.equals("success")) {
                    // Open the video player
                    Intent videoPlayerIntent = new Intent(context, VideoPlayerActivity.class);

                    // Pack and send the media URL to the video player
                    Bundle bundle = new Bundle();
                    // media_url was saved by decodeMediaURL earlier in this chain, so it is the
                    // url of the most recently tapped video.
                    bundle.putString("cURI", media_url);

                    videoPlayerIntent.putExtras(bundle);
                    context.startActivity(videoPlayerIntent);
                } else if (paymentStatus.equals("failed")) {
                    String message = element.getAttribute("message");

                    Toast insufficient_balance= Toast.makeText(context , message, Toast.LENGTH_LONG);
                    // Centered, long-duration toast; the text is whatever the gateway put in the
                    // message attribute.
                    insufficient_balance.setGravity(Gravity.CENTER, 0, 0);
                    insufficient_balance.show();
                }
            }

            int len = nodeList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException  e) {

        }
    }

    /**
     * Takes the url attribute of the first <media> element and then starts the price step. item(0)
     * returns null when no <media> element exists, so the null check stops the chain quietly for
     * such a reply.
     */
    private void decodeMediaURL(String response) {
        DocumentBuilderFactory builderFactory;
        DocumentBuilder builder;
        builderFactory = DocumentBuilderFactory.newInstance();

        Document document;
        try {
            builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader(response)));
            document.getDocumentElement().normalize();
            NodeList nodeList = document.getElementsByTagName("media");

            Node node = nodeList.item(0);
            if(node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                media_url = element.getAttribute("url");

                // Get support price & display pay dialog
                getSupportPrice("concept_video");
            }

            int len = nodeList.getLength();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException  e) {

        }
    }

    /**
     * Blocking GET that all three tasks call from their background threads. It returns the body
     * with every line ending in "\n", because readLine strips line ends. On a non-200 status it
     * returns an empty string, and after an exception it returns whatever was read so far; it
     * never returns null.
     */
    public String makeRequest(String urlRequest) {
        StringBuilder buffer = new StringBuilder();
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlRequest);
            con = (HttpURLConnection) url.openConnection();

            if (con != null) {
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 10000;
                con.setConnectTimeout(timeoutConnection);

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.setDoOutput(false);
                // getResponseCode sends the request and waits for the status line, so the call
                // blocks here.
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    br.close();
                    con.disconnect();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (con != null) {
                con.disconnect();
            }
        }

        return buffer.toString();
    }

    /**
     * The three tasks differ only in which decode method receives the reply. makeRequest never
     * returns null, so their null checks always pass, and failures reach the decoders as empty
     * text.
     */
    private class TaskGetMediaURL extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String response = makeRequest(strings[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                // Decode Media URL
                decodeMediaURL(s);
            }
        }
    }

    private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String response = makeRequest(strings[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                // Decode Support Price
                decodeSupportPriceInfo(s);
            }
        }
    }

    private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String response = makeRequest(strings[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                // Decode Update Purchase Info
                decodeUpdatePurchaseInfo(s);
            }
        }
    }

    // Show pay dialog
    public void showPayDialog(final Boolean is_premium) {
        // Reached from onPostExecute, so the dialog is built on the UI thread with the context
        // captured in onCreateViewHolder. For example, amount "20" shows "Cost per view is Rs.20".
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle("View Concept Video");

        // set dialog message
        alertDialogBuilder
                .setMessage("Cost per view is Rs." + support_item_price)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the purchase request; AlertDialog closes itself after either
                        // button is pressed.
                        updatePurchase(support_item_price);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling ends the chain without sending the purchase, so the saved
                        // media_url is not used.
                        dialog.cancel();
                    }
                });

        // show alert
        alertDialogBuilder.show();
    }
}
