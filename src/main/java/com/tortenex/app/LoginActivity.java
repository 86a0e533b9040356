/*
 * Runs the sign-in screen: the sign-in button checks the typed id and password, then posts them to
 * the gateway on a background task, and the XML reply is read for a status element. On an accepted
 * status the id and auth token are saved to the app's private preferences. A second background
 * request then fetches the account, whose attributes go into the same preferences before the home
 * screen opens and this screen closes. The two tasks run strictly in order, since the account
 * request reads the id and token the first reply stored. Two other buttons open the reset and
 * sign-up screens.
 */
package com.tortenex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//********Login Activity
public class LoginActivity extends AppCompatActivity {
    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";
    private TaskSubmitLogin task_submit_login;
    private TaskGetUserInfo task_user_info;
    private Button sign_in_btn, reset_btn,reg_btn;
    /**
     * Base address read from a string resource; each request appends its gateway path directly to
     * it, with no separator added.
     */
    String GATEWAY_ROOT;
    //Variables to store user details
    String uid;
    String pword;
    private EditText username;
    private EditText password;
    /**
     * One progress dialog shared by both tasks; each shows it before its request and dismisses it
     * when the reply arrives.
     */
    private ProgressDialog dialog_async;

    //Sets up the login screen, prefills saved credentials and wires the buttons
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sign_in_btn = (Button) findViewById(R.id.sign_in_button);
        reg_btn = (Button)findViewById(R.id.signup_btn);
        reset_btn = (Button) findViewById(R.id.resetPassw);
        username = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        GATEWAY_ROOT = getString(R.string.application_gateway);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        dialog_async = new ProgressDialog(this);
        // A key that was never stored reads as null and leaves its field blank.
        SharedPreferences prefs = getSharedPreferences(APP_ID,MODE_PRIVATE);
        String str_uid = prefs.getString("userID",null);
        String str_pword = prefs.getString("password",null);
        if (str_uid!=null) {
            username.setText(str_uid);}
        if (str_pword!=null) {
            password.setText(str_pword);}


        sign_in_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uid = username.getText().toString();
                pword = password.getText().toString();

                Boolean valid_inputs = true;

                // Both fields are checked before anything is sent, so each invalid one shows its
                // own error at the same time.
                if (uid.isEmpty() || uid.length() < 3) {
                    username.setError("Please enter a valid login id");
                    valid_inputs = false;
                }
                if (pword.isEmpty() || pword.length() < 3) {
                    password.setError("Please check your password");
                    valid_inputs = false;
                }
               if (valid_inputs) {
                   String url = null;
                   String body = null;
                   // UTF-8 is a charset every Java platform must support, so this catch is not
                   // expected to run.
                   try {
                       // The password goes in the request body, so it stays out of logged URLs
                       url = GATEWAY_ROOT + "gateway?stype=validateLogin&userName=" + URLEncoder.encode(uid, "UTF-8");
                       body = "password=" + URLEncoder.encode(pword, "UTF-8");
                   } catch (UnsupportedEncodingException e) {
                       e.printStackTrace();
                   }
                   // A new task is made for each click because an AsyncTask instance can run only
                   // once; url and body arrive as urls[0] and urls[1] in doInBackground.
                   task_submit_login = new TaskSubmitLogin();
                   task_submit_login.execute(url, body);
               }



            }
        });
        reset_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                // NO_HISTORY keeps the reset screen off the back stack once the user leaves it,
                // while this login screen stays beneath it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        reg_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SignActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
    }

    //Sends a GET request, or a POST when there is a body, and returns the response body (empty on failure)
    public String makeRequest(String stringUrl, String body) {
        URL url;
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            url = new URL(stringUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                // Only the connect phase is bounded, to ten seconds; no read timeout is set here.
                conn.setConnectTimeout(10000);
                conn.setRequestMethod(body == null ? "GET" : "POST");
                conn.setDoInput(true);
                // Output must be enabled before getOutputStream is called, and it is enabled only
                // for a POST.
                conn.setDoOutput(body != null);
                if (body != null) {
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                // Any status other than 200 leaves the builder empty, so the caller gets an empty
                // string, just as after an exception.
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line=br.readLine()) != null) {
                        // Each line gets a newline appended, so a reply of two lines a and b comes
                        // back as a, newline, b, newline.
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
        return sb.toString();
    }

    /**
     * Parses the login reply as XML and reads the first status element; only the attribute value
     * accepted counts as success. On success it saves the id, removes any stored password, stores
     * the authToken attribute and starts the account request; any other value shows a failure
     * toast. An empty or malformed reply fails to parse and is dropped with no message.
     */
    private void decodeLoginInfo(String result) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc;
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(result)));
            doc.getDocumentElement().normalize();
            // Only the first status element is used; a reply without one leaves node null, so
            // nothing happens.
            NodeList nodeList = doc.getElementsByTagName("status");
            Node node = nodeList.item(0);
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                boolean isLoginValid = true;
                try {
                    // getAttribute returns an empty string for a missing attribute, so a reply
                    // with no status attribute takes the failure branch.
                    String status = elem.getAttribute("status");
                    String authToken = elem.getAttribute("authToken");
                    if (!status.equals("accepted")) {
                        Toast.makeText(getApplicationContext(), "Login Failed.Please check your userID or Password.", Toast.LENGTH_LONG).show();
                        isLoginValid = false;
                    } else {
                        try {
                            SharedPreferences sp = getSharedPreferences(APP_ID, MODE_PRIVATE);
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putString("userID", uid);
                            // The password is not kept on the device; drop one saved before
                            ed.remove("password");
                            ed.commit();
                        } catch (Exception e) {
                        }
                    }
                    // isLoginValid stays true only on the accepted branch, so the token is stored
                    // only after a successful login; a missing authToken attribute is stored as an
                    // empty string.
                    if (isLoginValid) {
                        try {
                            SharedPreferences sp = getSharedPreferences(APP_ID, MODE_PRIVATE);
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putString("authToken", authToken);
                            ed.commit();
                            // getUserInfo reads the token back from preferences, so it must run
                            // after the commit above, which writes synchronously.
                            getUserInfo();
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } catch (SAXException e) {
        }
    }

    /**
     * Builds the account request from the id and token saved by decodeLoginInfo, encoding both
     * with Uri.encode, and runs it as a GET on a new task.
     */
    private void getUserInfo() {
        SharedPreferences prefs = getSharedPreferences(APP_ID,MODE_PRIVATE);
        String authToken = prefs.getString("authToken",null);
        String str_uid = prefs.getString("userID",null);
        String url = GATEWAY_ROOT+"gateway?stype=get_account_info&user_id="+Uri.encode(str_uid)+"&authToken="+Uri.encode(authToken);
        task_user_info = new TaskGetUserInfo();
        task_user_info.execute(url);
    }

    /**
     * Reads the first account element of the reply and copies five attributes into the private
     * preferences, including premium and medium, which MCQAcceptActivity reads. It then opens the
     * home screen. A reply without an account element leaves the user on this screen with no
     * message.
     */
    private void decodeUserInfo(String result) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc;
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(result)));
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("account");
            Node node = nodeList.item(0);
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String name = elem.getAttribute("name");
                String walletFund = elem.getAttribute("walletFund");
                String bonusFund = elem.getAttribute("bonusFund");
                String premium = elem.getAttribute("premium");
                String medium = elem.getAttribute("medium");
                SharedPreferences sp = getSharedPreferences(APP_ID, MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("userName", name);
                ed.putString("walletFund", walletFund);
                ed.putString("bonusFund", bonusFund);
                ed.putString("premium", premium);
                ed.putString("medium", medium);
                // commit writes synchronously, so the values are in place before the home screen
                // starts.
                ed.commit();
                startHomeActivity();

            }
        } catch (ParserConfigurationException e) {

        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * finish only marks this activity to close, so the home screen still starts after it; because
     * login is finished, the back button will not return to it.
     */
    private void startHomeActivity() {

        finish();

        Intent intent = new Intent(getBaseContext(), Home2Activity.class);
        startActivity(intent);
    }

    /**
     * Runs the login POST off the main thread; onPreExecute and onPostExecute run on the UI
     * thread, so the dialog, the parsing and the toasts all happen there.
     */
    private class TaskSubmitLogin extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog_async.setMessage("Please wait.");
            dialog_async.setCanceledOnTouchOutside(false);
            dialog_async.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // urls[0] is the URL and urls[1] the form body, and a non-null body makes makeRequest
            // send a POST.
            return makeRequest(urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog_async.isShowing()) {
                dialog_async.dismiss();
            }
            // makeRequest never returns null, so a failed request reaches decodeLoginInfo as an
            // empty string and ends in a parse error there.
            if (result != null) {
                decodeLoginInfo(result);
            }
        }
    }

    /**
     * Follows the same pattern as the login task but passes no body, so makeRequest sends a GET.
     */
    private class TaskGetUserInfo extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            dialog_async.setMessage("Please wait.");
            dialog_async.setCanceledOnTouchOutside(false);
            dialog_async.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0], null);
        }
        @Override
        protected void onPostExecute(String result) {
            if (dialog_async.isShowing()) {
                dialog_async.dismiss();
            }
            // makeRequest returns an empty string when the request fails
            if (result != null && !result.isEmpty()) {
                decodeUserInfo(result);
            } else {
                Toast toast=Toast.makeText(getApplicationContext(), "Network error. Please try again..", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

        }

    }

}
