/*
 * Collects sign-up details on a form, checks them when the button is pressed, and sends them to
 * the application gateway over HTTP. onCreate wires the views, fills the country, country-code and
 * state spinners with starter entries, and starts a background fetch of the country list. Choosing
 * a country fetches that country's states. Each fetch runs makeRequest on an AsyncTask and passes
 * the XML reply to a decode method on the UI thread, which refills the shared lists in place and
 * notifies their adapters. A valid form leads to register(); decodeRegisterInfo then either saves
 * the email and opens MainActivity, or marks the conflicting field.
 */
package com.tortenex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class SignActivity extends AppCompatActivity {

    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";
    /**
     * Base URL read from resources in onCreate. Every request link is built by plain concatenation
     * of this value and "gateway?stype=...", so any path separator must already be part of it.
     */
    String GATEWAY_ROOT;
    /**
     * One ProgressDialog reused by TaskRegister: onPreExecute shows it before the request and
     * onPostExecute dismisses it.
     */
    private ProgressDialog dialog_async;
    /**
     * Each get/register call replaces its field with a new task, so the field refers only to the
     * most recent task of that kind.
     */
    private TaskGetCountryList task_country_list;
    private TaskGetStateList task_state_list;
    private TaskRegister task_register;

    /**
     * The list behind countryAdapter. The decode methods change this same object, so the spinner
     * sees new entries after notifyDataSetChanged. Index 0 is the "Country" placeholder, which the
     * click handler rejects by name.
     */
    private ArrayList<CountryListItem> country_list;
    /**
     * Holds no placeholder, so the phone-prefix spinner always has a real entry selected. Index i
     * here is not the same country as index i in country_list.
     */
    private ArrayList<CountryCodeItem> country_code_list;
    /**
     * Starts with a "State" placeholder. When a reply lists at least one state, decodeStateInfo
     * replaces every entry, the placeholder included.
     */
    private ArrayList<String> state_list;
    ArrayAdapter<CountryListItem> countryAdapter;
    ArrayAdapter<CountryCodeItem> countryCodeAdapter;
    ArrayAdapter<String> stateAdapter;

    Spinner spinner_month, spinner_gender, spinner_country, spinner_state,spinner_country_code;
    EditText username, email, phone, day, year, password_create, password_confirm;

    /**
     * Form values captured by the click handler. register() and decodeRegisterInfo read them
     * later, so they always hold the values of the last submit press.
     */
    String in_name, in_email, in_mobile, in_mobile_code, in_mobile_full, in_gender, in_dob, in_country, in_state, in_password, in_password_confirm, in_birthday_date, in_birthday_month, in_birthday_year;
    /**
     * Index 0 is a prompt, so a selected position equals the month number that the click handler
     * turns into two digits.
     */
    static final String[] Months = new String[]{"Month", "January", "February", "March", "April",
            "May", "June", "July", "August", "September", "October", "November", "December"};
    static final String[] Gender = new String[]{"I am", "Female", "Male"};

    Button signup_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        GATEWAY_ROOT = getString(R.string.application_gateway);
        dialog_async = new ProgressDialog(this);
        username = (EditText) findViewById(R.id.username);
        email = (EditText) findViewById(R.id.email);
        phone = (EditText) findViewById(R.id.phone);
        day = (EditText) findViewById(R.id.day);
        // setFilters replaces any filters set on the field, leaving only the filter built from the
        // bounds 1 and 31.
        day.setFilters(new InputFilter[]{new MinMaxFilter("1", "31")});
        year = (EditText) findViewById(R.id.year);
        year.setFilters(new InputFilter[]{new MinMaxFilter("1", "9999")});
        password_create = (EditText) findViewById(R.id.password_create);
        password_confirm = (EditText) findViewById(R.id.password_confirm);
        spinner_month = (Spinner) findViewById(R.id.spinner_month);
        spinner_gender = (Spinner) findViewById(R.id.spinner_gender);
        spinner_country = (Spinner) findViewById(R.id.spinner_country);
        spinner_state = (Spinner) findViewById(R.id.spinner_state);
        spinner_country_code = (Spinner) findViewById(R.id.spinner_country_code);
        signup_btn = (Button) findViewById(R.id.signup_btn);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, Months);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_month.setAdapter(adapter);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, Gender);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_gender.setAdapter(adapter1);
        spinner_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The value read here is discarded; the click handler reads the spinner position
                // itself at submit time.
                parent.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                parent.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //country list spinner
        country_list = new ArrayList<CountryListItem>();
        // Seeds a placeholder plus one entry so the spinner is usable before the gateway replies.
        // decodeCountryInfo rebuilds the list if the reply contains countries.
        CountryListItem item_country = new CountryListItem();
        item_country.setName("Country");
        item_country.setMcode("00");
        item_country.setCcode("00");
        country_list.add(item_country);
        CountryListItem item_country1 = new CountryListItem();
        item_country1.setName("India");
        item_country1.setMcode("91");
        item_country1.setCcode("IN");
        country_list.add(item_country1);
        countryAdapter = new ArrayAdapter<CountryListItem>(this, android.R.layout.simple_spinner_dropdown_item, country_list);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_country.setAdapter(countryAdapter);
        spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The spinner shows country_list itself, so the position indexes straight into it.
                // Any selection, the placeholder at index 0 included, sends a state request with
                // that entry's ccode.
                Integer selection = parent.getSelectedItemPosition();
                CountryListItem selectedItem = country_list.get(selection);
                String country_code = selectedItem.getCcode();
                getStateList(country_code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The prefix list starts with one real entry and is rebuilt together with country_list.
        country_code_list = new ArrayList<CountryCodeItem>();
        CountryCodeItem item_country_code1 = new CountryCodeItem();
        item_country_code1.setName("India");
        item_country_code1.setMcode("91");
        item_country_code1.setCcode("IN");
        country_code_list.add(item_country_code1);
        countryCodeAdapter = new ArrayAdapter<CountryCodeItem>(this, android.R.layout.simple_spinner_dropdown_item, country_code_list);
        countryCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_country_code.setAdapter(countryCodeAdapter);
        //State list spinner
        state_list = new ArrayList<String>();
        state_list.add("State");
        state_list.add("Delhi");
        stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, state_list);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_state.setAdapter(stateAdapter);
        // Every field is checked even after one fails, so all invalid fields show their errors at
        // once. register() runs only if no check cleared isok.
        signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isok = true;
                in_name = username.getText().toString();
                // Names shorter than two characters are rejected.
                if (in_name.isEmpty() || in_name.length() < 2) {
                    isok = false;
                    username.setError("Please enter a valid name.");
                }
                in_email = email.getText().toString();
                if (TextUtils.isEmpty(in_email) || !Patterns.EMAIL_ADDRESS.matcher(in_email).matches()) {
                    isok = false;
                    email.setError("Please enter a valid email.");
                }
                // The position indexes country_code_list directly, and the chosen entry's mcode
                // becomes the prefix of the submitted phone number.
                Integer country_code_index=spinner_country_code.getSelectedItemPosition();
                CountryCodeItem obj_country_code_item=country_code_list.get(country_code_index);
                in_mobile_code=obj_country_code_item.getMcode();
                in_mobile = phone.getText().toString();
                if (in_mobile.isEmpty() || in_mobile.length() < 5) {
                    isok = false;
                    phone.setError("Please enter a valid mobile no.");
                }
                //set on birthday month date and year
                in_birthday_month = String.valueOf(spinner_month.getSelectedItemPosition());
                if (in_birthday_month.length() < 2) {
                    in_birthday_month = "0" + in_birthday_month;
                }
                if (in_birthday_month.equals("00")) {
                    isok = false;
                    // A spinner error is shown on its selected TextView. getSelectedView can
                    // return null, which the check guards against.
                    TextView spinnerText = (TextView) spinner_month.getSelectedView();
                    if (spinnerText != null) {
                        spinnerText.setError("Please enter a valid month.");
                    }
                }
                in_birthday_year = year.getText().toString();
                // Exactly four characters are needed in practice, because the field's filter caps
                // the value at 9999.
                if (in_birthday_year.isEmpty() || in_birthday_year.length() < 4) {
                    isok = false;
                    year.setError("Please enter a valid year.");
                }
                in_birthday_date = day.getText().toString();
                if (in_birthday_date.isEmpty()) {
                    isok = false;
                    day.setError("Please enter a valid date.");
                }
                // Pads "7" to "07". This also runs on empty input and gives "0", but isok is
                // already false then, so nothing is sent.
                if (in_birthday_date.length() < 2) {
                    in_birthday_date = "0" + in_birthday_date;
                }

                in_password = password_create.getText().toString();
                if (in_password.isEmpty() || in_password.length() < 2) {
                    isok = false;
                    password_create.setError("Please enter a valid password.");
                }
                in_password_confirm = password_confirm.getText().toString();
                if (in_password_confirm.isEmpty() || in_password_confirm.length() < 2) {
                    isok = false;
                    password_confirm.setError("Please enter a valid password.");
                }
                // Equality is tested only when both passwords pass the length check, so a
                // too-short field shows only its own error.
                if (in_password.length() >= 2 && in_password_confirm.length() >= 2) {
                    if (!in_password_confirm.equals(in_password)) {
                        isok = false;
                        password_confirm.setError("Password does not match.");
                    }
                }
                in_gender = spinner_gender.getSelectedItem().toString();
                if (in_gender.equals("I am")) {
                    isok = false;
                    TextView spinnerText = (TextView) spinner_gender.getSelectedView();
                    if (spinnerText != null) {
                        spinnerText.setError("Please select a gender.");
                    }
                }
                // The value is the selected item's toString(), the same text ArrayAdapter
                // displays. It is compared with the placeholder's name.
                in_country = spinner_country.getSelectedItem().toString();
                if (in_country.equals("Country")) {
                    isok = false;
                    TextView spinnerText = (TextView) spinner_country.getSelectedView();
                    if (spinnerText != null) {
                        spinnerText.setError("Please select a country.");
                    }
                }
                in_state = spinner_state.getSelectedItem().toString();
                if (in_state.equals("State")) {
                    isok = false;
                    TextView spinnerText = (TextView) spinner_state.getSelectedView();
                    if (spinnerText != null) {
                        spinnerText.setError("Please select a state.");
                    }
                }
                // Example: year "1990", month "03" and day "07" give "1990-03-07".
                in_dob = in_birthday_year + "-" + in_birthday_month + "-" + in_birthday_date;
                // The prefix is joined with no separator: "91" and "12345" give "9112345".
                in_mobile_full=in_mobile_code+in_mobile;
                if (isok) {
                    //execute create account task
                    register();
                }
            }
        });
        // Starts after the adapters and listeners are in place, so the reply can refill lists the
        // spinners already show.
        getCountryList();
    }

    /**
     * Sends a GET when body is null, otherwise a POST of body as UTF-8. Returns the response with
     * each line followed by "\n". A non-200 status or any exception gives an empty string, never
     * null, so callers detect failure by emptiness.
     */
    public String makeRequest(String uri, String body) {
        StringBuilder builder = new StringBuilder();
        HttpURLConnection con = null;
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            if (con != null) {
                // Only the connection phase has a limit of 10000 ms; reading the response has no
                // timeout set here.
                con.setConnectTimeout(10000);
                con.setRequestMethod(body == null ? "GET" : "POST");
                con.setDoInput(true);
                // Output is enabled only for POST, and the body must be fully written before
                // getResponseCode sends the request and reads the status.
                con.setDoOutput(body != null);
                if (body != null) {
                    OutputStream out = con.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                int status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        builder.append(inputLine + "\n");
                    }
                    in.close();
                    con.disconnect();
                }//if http status 200 ends
            }//con not null ends
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (con != null) {
                con.disconnect();
            }
        }//catch ends
        return builder.toString();
    }

    //country list gateway update
    private void getCountryList() {
        // Fetches the country list on a background thread; the reply is decoded in
        // TaskGetCountryList.onPostExecute.
        String link = GATEWAY_ROOT + "gateway?stype=list_country";
        task_country_list = new TaskGetCountryList();
        task_country_list.execute(link);
    }

    private class TaskGetCountryList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... uri) {
            // Runs off the UI thread; the returned string reaches onPostExecute on the UI thread.
            return makeRequest(uri[0], null);
        }

        @Override
        protected void onPostExecute(String result) {
            // Download completed.
            if (result != null) {
                // makeRequest never returns null, so a failed fetch arrives here as an empty
                // string. Parsing it throws SAXException, which is caught, and the lists stay
                // unchanged.
                decodeCountryInfo(result);
            }
        }
    }

    /**
     * Reads each <country> element's name, ccode and mcode attributes into both lists. Parsing
     * finishes before any list is touched, so a malformed reply changes nothing. A reply with zero
     * countries also leaves the lists as they were.
     */
    private void decodeCountryInfo(String xmlstr) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlstr));
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList countryNodeList = doc.getElementsByTagName("country");
            int total_countries = countryNodeList.getLength();
            if (total_countries != 0) {
                // Clearing and re-adding the built-in entries first means server countries are
                // appended after them, with no check for ones the defaults already contain.
                country_list.clear();
                country_code_list.clear();
                populateDefaultCountries();
            }
            for (int i = 0; i < countryNodeList.getLength(); i++) {
                Node nNode = countryNodeList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element country_element = (Element) nNode;
                    //decode
                    //countries
                    CountryListItem item = new CountryListItem();
                    item.setName(country_element.getAttribute("name"));
                    item.setCcode(country_element.getAttribute("ccode"));
                    item.setMcode(country_element.getAttribute("mcode"));
                    country_list.add(item);
                    //country_code
                    CountryCodeItem obj_country_code = new CountryCodeItem();
                    obj_country_code.setName(country_element.getAttribute("name"));
                    obj_country_code.setCcode(country_element.getAttribute("ccode"));
                    obj_country_code.setMcode(country_element.getAttribute("mcode"));
                    country_code_list.add(obj_country_code);
                }
            }
            // Runs on the UI thread because the method is called from onPostExecute, so the
            // adapters can be notified directly.
            countryAdapter.notifyDataSetChanged();
            countryCodeAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    //state list gateway update
    private void getStateList(String country_code) {
        // Called for every country selection, so each one starts a new request. Replies are
        // applied in the order they finish.
        String link = GATEWAY_ROOT + "gateway?stype=list_state&ccode=" + country_code;
        task_state_list = new TaskGetStateList();
        task_state_list.execute(link);
    }

    private class TaskGetStateList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0], null);
        }

        @Override
        protected void onPostExecute(String result) {
            // Download completed.
            if (result != null) {
                // As with countries, a failed fetch gives an empty string that fails to parse and
                // leaves state_list unchanged.
                decodeStateInfo(result);
            }
        }
    }

    /**
     * Reads the name attribute of each <state> element. Only a reply with at least one state
     * clears the list, and no "State" placeholder is added back, so after a refill the first real
     * state is what the spinner shows.
     */
    private void decodeStateInfo(String xmlstr) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlstr));
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList stateNodeList = doc.getElementsByTagName("state");
            int total_states = stateNodeList.getLength();
            if (total_states != 0) {
                state_list.clear();
            }
            for (int i = 0; i < stateNodeList.getLength(); i++) {
                Node nNode = stateNodeList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element state_element = (Element) nNode;
                    //decode
                    //states
                    state_list.add(state_element.getAttribute("name"));
                }
            }
            stateAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }

    /**
     * Reads msg and rcode from the first <status> element. DOM getAttribute returns an empty
     * string for a missing attribute, so the equals calls never see null. "success" saves the
     * email, shows a toast and opens MainActivity. "failure" with rcode "1" marks the email field,
     * "2" marks the phone field, and "5" shows a network toast. Any other combination produces no
     * feedback.
     */
    private void decodeRegisterInfo(String xmlstr) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlstr));
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList statusNodeList = doc.getElementsByTagName("status");
            // only the first status element is evaluated
            Node nNode = statusNodeList.item(0);
            if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element status_element = (Element) nNode;
                String msg=status_element.getAttribute("msg");
                String rcode=status_element.getAttribute("rcode");
                if(msg.equals("success")){
                    // Uses the in_email and in_password values from the submit that started this
                    // request.
                    updateSessionCookie(in_email, in_password);
                    Toast toast=Toast.makeText(getApplicationContext(), "Registration Successful. Please login", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    startFirstRunActivity();
                }else if(msg.equals("failure")){
                    if(rcode.equals("1")){
                        email.setError("Email already used for registration. Please choose another email");
                        Toast toast=Toast.makeText(getApplicationContext(), "Email already used for registration. Please choose another email", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }else if(rcode.equals("2")){
                        phone.setError("Mobile Number already used for registration. Please choose another number");
                        Toast toast=Toast.makeText(getApplicationContext(), "Mobile Number already used for registration. Please choose another number", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }else if(rcode.equals("5")){
                        Toast toast=Toast.makeText(getApplicationContext(), "Network error. Please try again..", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } catch (SAXException e) {

        }
    }
    /**
     * Builds the query from the in_* fields, each URL-encoded as UTF-8, and passes link and body
     * to TaskRegister as two arguments.
     */
    private void register() {
        String link;
        String body;
        try {
            // The password goes in the request body, so it stays out of logged URLs
            link = GATEWAY_ROOT + "gateway?stype=register_account&email=" + URLEncoder.encode(in_email, "UTF-8") + "&fullname=" + URLEncoder.encode(in_name, "UTF-8") + "&gender=" + URLEncoder.encode(in_gender, "UTF-8") + "&dob=" + URLEncoder.encode(in_dob, "UTF-8") + "&phone=" + URLEncoder.encode(in_mobile_full, "UTF-8") + "&country=" + URLEncoder.encode(in_country, "UTF-8") + "&state=" + URLEncoder.encode(in_state, "UTF-8");
            body = "password=" + URLEncoder.encode(in_password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            link = null;
            body = null;
        }
        task_register = new TaskRegister();
        // The order matters: doInBackground reads uri[0] as the URL and uri[1] as the POST body.
        task_register.execute(link, body);
    }

    /**
     * Shows the dialog before the request, and afterwards dismisses it and decodes the reply or
     * shows a network toast.
     */
    private class TaskRegister extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... uri) {
            // A non-null body makes makeRequest use POST.
            return makeRequest(uri[0], uri[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog_async.isShowing()) {
                dialog_async.dismiss();
            }
            // Download completed. makeRequest returns an empty string when the request fails
            if (result != null && !result.isEmpty()) {
                decodeRegisterInfo(result);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Network error. Please try again..", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        @Override
        protected void onPreExecute() {
            dialog_async.setMessage("Please wait. Creating your account");
            dialog_async.setCanceledOnTouchOutside(false);
            dialog_async.show();
        }
    }
    /**
     * Stores the email under "userID" in the private preferences file named APP_ID. commit()
     * writes synchronously before startFirstRunActivity runs, so the next screen can read the
     * value.
     */
    private void updateSessionCookie(String email, String password) {
        SharedPreferences prefs = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("userID", email);
        // The password is not kept on the device; drop one saved before
        ed.remove("password");
        ed.commit();
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started with the application context.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in its task.
     */
    private void startFirstRunActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Appends the "Country" placeholder plus seven countries to country_list, and the same seven
     * without a placeholder to country_code_list. Index i in country_list therefore matches index
     * i-1 in country_code_list. Callers clear both lists first, otherwise the entries repeat.
     */
    private void populateDefaultCountries(){
        CountryListItem item = new CountryListItem();
        item.setName("Country");
        item.setMcode("00");
        item.setCcode("00");
        country_list.add(item);
        CountryListItem item1 = new CountryListItem();
        item1.setName("India");
        item1.setMcode("91");
        item1.setCcode("IN");
        country_list.add(item1);
        CountryListItem item2 = new CountryListItem();
        item2.setName("United Arab Emirates");
        item2.setMcode("971");
        item2.setCcode("AE");
        country_list.add(item2);
        CountryListItem item3 = new CountryListItem();
        item3.setName("Saudi Arabia");
        item3.setMcode("966");
        item3.setCcode("SA");
        country_list.add(item3);
        CountryListItem item4 = new CountryListItem();
        item4.setName("Kuwait");
        item4.setMcode("965");
        item4.setCcode("KW");
        country_list.add(item4);
        CountryListItem item5 = new CountryListItem();
        item5.setName("Oman");
        item5.setMcode("968");
        item5.setCcode("OM");
        country_list.add(item5);
        CountryListItem item6 = new CountryListItem();
        item6.setName("Bahrain");
        item6.setMcode("973");
        item6.setCcode("BH");
        country_list.add(item6);
        CountryListItem item7 = new CountryListItem();
        item7.setName("Qatar");
        item7.setMcode("974");
        item7.setCcode("QA");
        country_list.add(item7);

        CountryCodeItem item_code = new CountryCodeItem();
        item_code.setName("India");
        item_code.setMcode("91");
        item_code.setCcode("IN");
        country_code_list.add(item_code);
        CountryCodeItem item_code1 = new CountryCodeItem();
        item_code1.setName("United Arab Emirates");
        item_code1.setMcode("971");
        item_code1.setCcode("AE");
        country_code_list.add(item_code1);
        CountryCodeItem item_code2 = new CountryCodeItem();
        item_code2.setName("Saudi Arabia");
        item_code2.setMcode("966");
        item_code2.setCcode("SA");
        country_code_list.add(item_code2);
        CountryCodeItem item_code3 = new CountryCodeItem();
        item_code3.setName("Kuwait");
        item_code3.setMcode("965");
        item_code3.setCcode("KW");
        country_code_list.add(item_code3);
        CountryCodeItem item_code4 = new CountryCodeItem();
        item_code4.setName("Oman");
        item_code4.setMcode("968");
        item_code4.setCcode("OM");
        country_code_list.add(item_code4);
        CountryCodeItem item_code5 = new CountryCodeItem();
        item_code5.setName("Bahrain");
        item_code5.setMcode("973");
        item_code5.setCcode("BH");
        country_code_list.add(item_code5);
        CountryCodeItem item_code6 = new CountryCodeItem();
        item_code6.setName("Qatar");
        item_code6.setMcode("974");
        item_code6.setCcode("QA");
        country_code_list.add(item_code6);
    }
}
