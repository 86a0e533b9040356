/*
 * Shows a help text for one topic in a WebView, with the action bar's up arrow acting as back. On
 * creation the topic is read from the intent extras under "help_topic", and a gateway URL is built
 * from it. An AsyncTask then fetches that URL with a GET request off the main thread. Back on the
 * main thread, the XML reply is parsed, and the text of its first help element is loaded into the
 * WebView as HTML. A failed request or a parse error leaves the WebView unchanged.
 */
package com.tortenex.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HelpContextActivity extends AppCompatActivity {
    WebView webview_help_content;

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";
    String help_topic;
    String GATEWAY_ROOT;
    private TaskGetHelpContent task_get_help_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The topic is put into the request URL exactly as it arrives, without encoding.
        help_topic = extras.getString("help_topic");

        setContentView(R.layout.activity_help_context);

        //set the logo
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        //Enable the up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webview_help_content = (WebView) findViewById(R.id.webViewHelp);

        webview_help_content.getSettings().setJavaScriptEnabled(true);
        webview_help_content.getSettings().setSaveFormData(false);
        webview_help_content.setWebViewClient(new MyWebViewClient());
        webview_help_content.setWebChromeClient(new MyWebChromeClient());
        webview_help_content.getSettings().setUserAgentString("PrasriaAndroidAgent");

        //get the help content
        getHelpContent(help_topic);

    }

    //Enable the activity up navigation
    public boolean onSupportNavigateUp(){
        // The up arrow goes back to whichever screen opened this one, not to a fixed parent.
        onBackPressed();
        return true;
    }

    //Get help content
    private void getHelpContent(String help_topic) {
        // "gateway" is appended directly to this value, so the resource string needs its own
        // trailing separator.
        GATEWAY_ROOT = getString(R.string.application_gateway);

        // For the topic "etution" the URL ends in "gateway?stype=get_help_content&topic=etution".
        String help_url = GATEWAY_ROOT + "gateway?stype=get_help_content&" + "topic=" + help_topic;

        task_get_help_content = new TaskGetHelpContent();
        // execute returns at once, so onCreate finishes before any content arrives.
        task_get_help_content.execute(help_url);

    }

    //Async Task to get the help content from API
    private class TaskGetHelpContent extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Runs on a worker thread, which is why the network call is made here and not in
            // onCreate.
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String help_conent_response) {
            // Runs on the main thread, so the WebView may be touched. makeRequest returns an empty
            // string rather than null on failure, and parsing that throws a SAXException, which is
            // caught below, so nothing is shown.
            if (help_conent_response != null) {
                decodeHelpContent(help_conent_response);
            }

        }
    }

    //Decode help content
    private void decodeHelpContent(String help_content) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references stay as nodes instead of being replaced by their text.
        dbf.setExpandEntityReferences(false);

        try {
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(help_content)));
            doc.getDocumentElement().normalize();

            // Only the first help element counts, wherever it sits in the document.
            NodeList nList = doc.getElementsByTagName("help");
            Node nNode = nList.item(0);

            // the response may not contain a help element
            if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                eElement.getAttribute("topic_id");
                // getTextContent joins the text of all descendants, so the HTML has to arrive as
                // escaped text or CDATA; tags sent as real XML child elements would lose their
                // markup.
                String help_html = eElement.getTextContent();
                // With a null base URL, relative links and images in the help HTML have no server
                // to resolve against.
                webview_help_content.loadDataWithBaseURL(null, help_html, "text/html", "UTF-8", null);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }




    }

    //Helper to make the server request
    public String makeRequest(String url) {
        StringBuilder sb = new StringBuilder();

        HttpURLConnection urlConnection = null;
        try {
            URL urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();

            if (urlConnection != null) {
                // This limits only the wait to connect, 10000 ms = 10 s.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                // Any status other than 200 skips the read, so the result is an empty string.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so a newline is added back after each
                        // line.
                        sb.append(line + "\n");
                    }
                    br.close();
                    urlConnection.disconnect();
                }
            }
        } catch (Exception ex) {
            // If reading fails partway, the lines already read stay in the builder and are
            // returned.
            ex.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return sb.toString();
    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String page_error = "There seems to be a problem with your " +
                    "Internet connection. Please try later";
            // This message replaces the help page whenever a load inside the WebView fails.
            view.loadData(page_error, "text/html", "UTF-8");
        }

    }


}
