/*
 * Drives a quiz-setup screen where the user picks a course, stream, subject and topic, then asks a
 * gateway server for multiple-choice questions. Each pick is fetched as XML by an AsyncTask built
 * on makeRequest, parsed by a matching decode method into the shared lists, and shown through the
 * adapters. Choosing a course or stream clears the lists below it before refilling them. Picks are
 * also written to the private SharedPreferences file named by APP_ID, so restoreSaved can bring
 * them back. A successful question fetch stores the questions as JSON, opens the test screen and
 * reports the view to the server.
 */
package com.tortenex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class MCQFragment extends Fragment {
	/**
	 * Set in onCreateView from the application_gateway string resource. Every request URL puts
	 * "gateway?" straight after it, so the resource value must carry any separator it needs.
	 */
	String GATEWAY_ROOT;

    // App specific constants
    private static final String TAG = "ADTM";
    /**
     * Also the name of the SharedPreferences file that every method here reads and writes.
     */
    private static final String APP_ID = "com.tortenex.app";
    private static final String COURSE_SELECT_MSG = "Please Select a Course";

    // Fragment UI elements
    EditText max_questions;
    Button mcq_change_stream, mcq_change_course, help_mcq;
    Spinner spinner_subject, spinner_topic;
    TextView mcq_sel_course, mcq_sel_stream;
    AppCompatButton btn_submit;
    /**
     * Price and count state shared by decodeMCQuestions, updatePurchase, decodeSupportPriceInfo
     * and showPayDialog. no_of_questions and available_questions hold the number of parsed
     * questions, one as an int and one as text. unit_price is parsed from the server's price
     * reply.
     */
    String support_item_price = "";
    int no_of_questions = 0;
    String available_questions = "";
    float total_price = 0f;
    int unit_price = 0;
    /**
     * Backing lists for the spinners and dialogs. Each decode method appends to its list without
     * clearing it, so callers run the matching reset method first to avoid duplicate rows.
     */
    private ArrayList<TopicListItem> topic_list;
    private ArrayList<MCQItem> mcqitems_list;
    ArrayAdapter<TopicListItem> topicAdapter;
    private ArrayList<SubjectListItem> subject_list;
    ArrayAdapter<SubjectListItem> subjectAdapter;
    private ArrayList<CourseListItem> course_list;
    ArrayAdapter<CourseListItem> courseAdapter;
    private ArrayList<StreamListItem> stream_list;
    ArrayAdapter<StreamListItem> streamAdapter;


    /**
     * Current picks by name. Only the name fields are read when building requests;
     * subject_selected_id is the only id field that gets set.
     */
    String course_selected = "";
    String stream_selected = "";
    String course_selected_id = "";
    String stream_selected_id = "";
    String subject_selected = "";
    String subject_selected_id = "";
    String topic_selected = "";
    String topic_selected_id = "";
    String max_q = "";

    /**
     * Each field holds the most recently started task of its kind. Starting a new one replaces the
     * reference but leaves the earlier task running.
     */
    private TaskGetCourseList task_course_list;
    private TaskGetStreamList task_stream_list;
    private TaskGetSubjectList task_subject_list;
    private TaskGetTopicList task_topic_list;

    private TaskGetMCQuestions task_get_mcq;
    private TaskGetSupportPrice task_get_support_price;
    private TaskUpdatePurchase task_update_purchase;


    public MCQFragment() {

    }

    /**
     * Takes no arguments and puts nothing in a Bundle; all state is loaded later, in onCreateView
     * and restoreSaved.
     */
    public static MCQFragment newInstance() {
        MCQFragment fragment = new MCQFragment();
        return fragment;
    }

    /**
     * Builds the views and adapters, wires the listeners, and then restores saved picks.
     * restoreSaved comes last because it writes to the views and adapters created above it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mcq, container, false);

        btn_submit = (AppCompatButton) v.findViewById(R.id.mcq_submit_btn);

        help_mcq = (Button) v.findViewById(R.id.help_mcq);

        max_questions = (EditText)v.findViewById(R.id.max_mcq);
        max_questions.setSelected(false);
        // The filter is given "1" and "10". An empty field is later replaced by "10" in
        // getMCQuestions.
        max_questions.setFilters(new InputFilter[]{new MinMaxFilter("1", "10")});

        spinner_subject = (Spinner) v.findViewById(R.id.spinner_subject_mcq);
        spinner_topic = (Spinner) v.findViewById(R.id.spinner_topic_mcq);
        mcq_change_stream = (Button)v.findViewById(R.id.mcq_change_stream);
        mcq_change_course = (Button)v.findViewById(R.id.mcq_change_course);
        mcq_sel_course = (TextView)v.findViewById(R.id.mcq_sel_course);
        mcq_sel_stream = (TextView)v.findViewById(R.id.mcq_sel_stream);


        // Course and stream lists are created here, but their adapters are only made when the
        // matching dialog opens.
        course_list = new ArrayList<CourseListItem>();
        stream_list = new ArrayList<StreamListItem>();

        // Subject list
        subject_list = new ArrayList<SubjectListItem>();

        // Adapter for populating subject spinner
        subjectAdapter = new ArrayAdapter<SubjectListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subject_list);

        // set adapter properties
        subjectAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attach adapter to spinner
        spinner_subject.setAdapter(subjectAdapter);

        // Topic list
        topic_list = new ArrayList<TopicListItem>();

        // Adapter for populating topic spinner
        topicAdapter = new ArrayAdapter<TopicListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, topic_list);

        // set adapter properties
        topicAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attach adapter to spinner
        spinner_topic.setAdapter(topicAdapter);

        // Gateway root
        GATEWAY_ROOT = getString(R.string.application_gateway);

        // Course picker: clears every dependent list, starts the course fetch, and shows a dialog
        // bound to course_list.
        mcq_change_course.setOnClickListener(new View.OnClickListener() {
            // Fields of the listener itself, created once when onCreateView runs. The same editor
            // is reused for every click, and each commit writes what was put since the last one.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            public void onClick(View V){
                // Resetting all four levels stops a stream, subject or topic from an earlier
                // course staying on screen.
                resetCourseList();
                resetStreamList();
                resetSubjectList();
                resetTopicList();

                // Runs asynchronously. The adapter is assigned a few lines below in this same
                // click, before onPostExecute can run on the main thread, so decodeCourseInfo
                // notifies this new adapter and the open dialog fills in once the reply is parsed.
                getCourseList();

                final AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
                b1.setTitle("Please Choose a Course");
                courseAdapter = new ArrayAdapter<CourseListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, course_list);
                b1.setSingleChoiceItems(courseAdapter, -1,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        //pos is selected position
                        CourseListItem item = course_list.get(pos);
                        // Saves the pick under mcq_course_name and mcq_course_id. The stream
                        // dialog later reads the course name from these preferences, not from
                        // course_selected.
                        editor.putString("mcq_course_name", item.getCourseName());
                        editor.putString("mcq_course_id", item.getCourseID());
                        editor.commit();
                        // The course pick does not reload streams or subjects. The user must open
                        // the stream dialog next.
                        course_selected = item.getCourseName();
                        mcq_sel_course.setText(item.getCourseName());
                        mcq_change_course.setText("Change");
                    }
                });
                // The handler is empty; pressing the button only closes the dialog, and the choice
                // was already saved on tap.
                b1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog a = b1.create();
                a.show();
            }

        });

        // Select stream
        mcq_change_stream.setOnClickListener(new View.OnClickListener() {
            // Same pattern as the course picker: preferences and editor are fields created with
            // this listener and reused on every click.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            public void onClick(View V){

                resetStreamList();
                // The stream query uses the last saved course name. If no course was ever chosen,
                // the value read here is null.
                getStreamList(sharedpreferences.getString("mcq_course_name", null));


                final AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
                b1.setTitle("Please Choose a stream");
                // Assigned before the task's onPostExecute can run, so decodeStreamInfo notifies
                // this adapter.
                streamAdapter = new ArrayAdapter<StreamListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, stream_list);
                b1.setSingleChoiceItems(streamAdapter, -1,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        //pos is selected position
                        StreamListItem item = stream_list.get(pos);
                        // Tapping a stream saves it, updates the label, and immediately reloads
                        // subjects for it, so the subject spinner follows the latest tap even
                        // before OK is pressed.
                        editor.putString("mcq_stream_name", item.getStreamName());
                        editor.putString("mcq_stream_id", item.getStreamID());
                        editor.commit();
                        mcq_sel_stream.setText(item.getStreamName());
                        mcq_change_stream.setText("Change");
                        stream_selected = item.getStreamName();
                        resetSubjectList();
                        getSubjectList(item.getStreamName());
                    }
                });
                b1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog a = b1.create();
                a.show();

            }

        });

        // Subject spinner event listener
        spinner_subject
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    // Runs when a subject row is selected, including a selection made by the
                    // framework after the adapter fills. The saved subject name later feeds
                    // getTopicList and the submit request.
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Position of the selected subject
                        int listpos = parent.getSelectedItemPosition();

                        SharedPreferences sharedpreferences1;
                        SharedPreferences.Editor editor1;
                        sharedpreferences1 = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
                        editor1 = sharedpreferences1.edit();

                        // A one-row list is the case when decodeSubjectInfo added only its
                        // placeholder because the reply had no subject elements. The pick is then
                        // neither stored nor saved; only the topic list is reset, or reloaded when
                        // the row's id test passes.
                        if (subject_list.size() == 1){
                            if (subject_list.get(listpos).getSubjectID() != "0") {

                                // Fill topic list
                                resetTopicList();
                                getTopicList(subject_list.get(listpos).getSubjectName(), subject_list.get(listpos).getSubjectID());
                            }
                            else {
                                resetTopicList();
                            }
                        }
                        else if (subject_list.size() > 1){
                            // With real rows present, a row whose id passes this test is stored in
                            // the fields and saved to preferences, and then its topics are
                            // fetched. A row that fails the test changes nothing.
                            if (subject_list.get(listpos).getSubjectID() != "0") {
                                subject_selected = subject_list.get(listpos).getSubjectName();
                                subject_selected_id = subject_list.get(listpos).getSubjectID();

                                // save in preferences
                                editor1.putString("mcq_subject_name", subject_selected);
                                // Saved alongside mcq_subject_name. restoreSaved does not read
                                // these two keys back.
                                editor1.putString("mcq_subject_id", subject_selected_id);
                                editor1.commit();

                                // Fill topic list
                                resetTopicList();
                                getTopicList(subject_list.get(listpos).getSubjectName(), subject_list.get(listpos).getSubjectID());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });

        // Topic spinner event listener
        spinner_topic
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        int listpos1 = parent.getSelectedItemPosition();
                        // Stores only the topic name, which includes the placeholder text when row
                        // 0 is chosen. The submit check below rejects that case.
                        topic_selected = topic_list.get(listpos1).getTopicName();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
        // Position 0 is set without animation while both adapters are still empty. The real rows
        // arrive later from the decode methods.
        spinner_subject.setSelected(false);
        spinner_topic.setSelected(false);
        spinner_subject.setSelection(0, false);
        spinner_topic.setSelection(0, false);

        // Saves the current picks under the r-prefixed keys, which getSupportPrice and
        // updatePurchase read back, and then fetches questions only when real rows are chosen in
        // both spinners.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE).edit();
                // These are written on every press, before the validity check, so they hold the
                // latest picks even when the request is refused.
                editor.putString("rcourse", course_selected);
                editor.putString("rstream", stream_selected);
                editor.putString("rsubject", subject_selected);
                editor.putString("rtopic", topic_selected);
                editor.commit();
                // Fetch questions
                if (spinner_subject.getSelectedItem() != null && !spinner_subject.getSelectedItem().toString().equals("Please Select a Subject") &&
                        spinner_topic.getSelectedItem() != null && !spinner_topic.getSelectedItem().toString().equals("Please Select a Topic")) {
                    // The placeholder rows added by decodeSubjectInfo and decodeTopicInfo carry
                    // exactly the two texts checked above. The check matches them through the
                    // selected item's toString, so it blocks only when toString returns that
                    // placeholder name.
                    getMCQuestions();
                }
                else{
                    // Covers a missing selection in either spinner, including empty spinners when
                    // no list has loaded.
                    Toast toast = Toast.makeText(getActivity(), "Please Select Course, Stream, Subject & Topic", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        // Opens HelpContextActivity with help_topic set to "mcq" in the extras.
        help_mcq.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), HelpContextActivity.class);
                Bundle bund = new Bundle();
                bund.putString("help_topic", "mcq");
                it.putExtras(bund);
                startActivity(it);
            }
        });
        // Runs after the listeners are attached. With a saved stream it starts a subject fetch,
        // whose reply fills the adapter created earlier in onCreateView.
        restoreSaved();
        return v;
    }


    // Restore last known values if any
    private void restoreSaved(){
        // Only course and stream names are restored. Subject and topic must be picked again after
        // the subject list reloads.
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String sp_course_name = sp.getString("mcq_course_name", null);
        String sp_stream_name = sp.getString("mcq_stream_name", null);
        // The course and stream buttons read "Change" when a saved value exists and "Select"
        // otherwise.
        if (sp_course_name != null){
            course_selected = sp_course_name;
            mcq_sel_course.setText(sp_course_name);
            mcq_change_course.setText("Change");
        }else {
            mcq_change_course.setText("Select");
        }
        if (sp_stream_name != null){
            stream_selected = sp_stream_name;
            mcq_sel_stream.setText(sp_stream_name);
            mcq_change_stream.setText("Change");
            // subject_list is still empty here, because onCreateView just created it, so no reset
            // is needed before this fetch.
            getSubjectList(sp_stream_name);
        }else {
            mcq_change_stream.setText("Select");
        }
    }


    /**
     * Performs a blocking GET and returns the body with "\n" after each line. It is called from
     * doInBackground, so it runs off the main thread. On any exception or non-200 status it
     * returns an empty string, never null, so the null checks in the onPostExecute methods always
     * pass. An empty body then fails in the XML parser, and each decode method catches that
     * SAXException, so a failed request leaves the lists unchanged.
     */
    public String makeRequest(String uri) {
        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection != null) {

                // Sets a 10000 ms limit for establishing the connection only.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int responseCode = urlConnection.getResponseCode();
                // Only a 200 response is read. Any other status falls through to return whatever
                // is in result, which is empty at that point.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result.append(line + "\n");
                    }
                    br.close();
                    urlConnection.disconnect();
                }

            }
        } catch (Exception e) {
            // Exceptions such as a malformed URI or a network failure are printed and swallowed,
            // leaving result empty or partly filled.
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        // Example: a body of two lines, "<a>" and "</a>", is returned as "<a>\n</a>\n".
        return result.toString();
    }

    /**
     * The medium is fixed to ENGLISH for course lists, while the question request reads the medium
     * from preferences.
     */
    private void getCourseList(){
        String uri = GATEWAY_ROOT+"gateway?stype=get_course_list&medium="+"ENGLISH";

        task_course_list = new TaskGetCourseList();
        task_course_list.execute(new String[] { uri });
    }

    /**
     * Expects the reply to hold stream elements with id and name attributes, which
     * decodeStreamInfo reads.
     */
    private void getStreamList(String course_name){
        String uri = GATEWAY_ROOT+"gateway?stype=get_streams_list"+"&course="+Uri.encode(course_name);

        task_stream_list = new TaskGetStreamList();
        task_stream_list.execute(new String[] { uri });
    }

    /**
     * Called from restoreSaved and from the stream dialog. Callers that might hold old rows reset
     * subject_list first, because decodeSubjectInfo appends.
     */
    private void getSubjectList(String stream_name){
        String uri = GATEWAY_ROOT+"gateway?stype=get_subject_list"+"&stream="+Uri.encode(stream_name);

        task_subject_list = new TaskGetSubjectList();
        task_subject_list.execute(new String[] { uri });
    }

    /**
     * Sends both subject name and id, plus qtype=mcq and the current stream_selected. All values
     * are encoded with Uri.encode.
     */
    private void getTopicList(String subject_name, String subject_id){
        String uri = GATEWAY_ROOT+"gateway?stype=get_topic_list"+"&subject="+Uri.encode(subject_name)+"&subject_id="+Uri.encode(subject_id)+"&qtype=mcq"+"&stream="+Uri.encode(stream_selected);

        task_topic_list = new TaskGetTopicList();
        task_topic_list.execute(new String[] { uri });
    }

    /**
     * Parses the reply and appends one CourseListItem for each course element, using its id and
     * name attributes. It requires courseAdapter to exist, which holds because only the course
     * dialog starts this fetch and it creates the adapter first. A parse failure adds nothing.
     */
    private void decodeCourseInfo(String response){
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            // normalize merges adjacent text nodes. The attribute reads below do not depend on it,
            // but getTextContent elsewhere does.
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("course");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                // getElementsByTagName returns only elements, so this test always passes for these
                // lists. It guards the cast.
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    CourseListItem item = new CourseListItem();
                    item.setCourseID(eElement.getAttribute("id"));
                    item.setCourseName(eElement.getAttribute("name"));
                    course_list.add(item);
                }
            }
            // Tells the open dialog to redraw with the new rows.
            courseAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Same parsing as decodeCourseInfo, applied to stream elements. It relies on streamAdapter set
     * by the stream dialog before the fetch started.
     */
    private void decodeStreamInfo(String response){
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("stream");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    StreamListItem item = new StreamListItem();
                    item.setStreamID(eElement.getAttribute("id"));
                    item.setStreamName(eElement.getAttribute("name"));
                    stream_list.add(item);
                }
            }
            streamAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Prepends a placeholder row with id "0" and the text the submit check looks for, then adds
     * one row for each subject element. Example: a reply with three subjects gives four rows, with
     * the placeholder at position 0. If parsing fails, no placeholder is added and the list stays
     * empty.
     */
    private void decodeSubjectInfo(String response) {


        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("subject");
            String default_str = "Please Select a Subject";
            SubjectListItem first_item = new SubjectListItem();
            first_item.setSubjectID("0");
            first_item.setSubjectName(default_str);
            // The placeholder goes in only after parsing succeeds, so an unreadable reply leaves
            // the spinner with no rows at all.
            subject_list.add(first_item);
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    SubjectListItem item = new SubjectListItem();
                    item.setSubjectID(eElement.getAttribute("id"));
                    item.setSubjectName(eElement.getAttribute("name"));
                    subject_list.add(item);
                }
            }
            // Filling the adapter can make the spinner report a selection, which runs the subject
            // listener and may start a topic fetch.
            subjectAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Mirrors decodeSubjectInfo for topics: a placeholder with id "0" and "Please Select a Topic",
     * then one row for each topic element. The reply is appended to topic_list, which callers
     * reset first.
     */
    private void decodeTopicInfo(String response) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("topic");
            String default_str = "Please Select a Topic";
            TopicListItem first_item = new TopicListItem();
            first_item.setTopicID("0");
            first_item.setTopicName(default_str);
            topic_list.add(first_item);
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    TopicListItem item = new TopicListItem();
                    item.setTopicID(eElement.getAttribute("id"));
                    item.setTopicName(eElement.getAttribute("name"));
                    topic_list.add(item);
                }
            }
            topicAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }

    }


    /**
     * Builds the list_mcq request from the on-screen count, the saved medium and stream, and the
     * current course, subject and topic, then fetches it in the background. max_q is kept in a
     * field because decodeMCQuestions later saves it as rrequested.
     */
    private void getMCQuestions(){
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String sp_medium = sp.getString("medium", null);
        String sp_stream = sp.getString("mcq_stream_name", null);
        max_q = max_questions.getText().toString();
        // Example: an empty field sends total=10. Any typed value is sent as it stands.
        if (max_q.equals("")){
            max_q = "10";
        }
        String uri = null;
        try {
            // The topic is form-encoded as UTF-8, so a space becomes '+', while the other parts
            // use Uri.encode, where a space becomes %20. The medium and count are added without
            // encoding.
            uri = GATEWAY_ROOT+"gateway?stype=list_mcq"
                    +"&total="+max_q
                    +"&medium="+ sp_medium
                    +"&course="+ Uri.encode(course_selected)
                    +"&stream="+ Uri.encode(sp_stream)
                    +"&subject="+ Uri.encode(subject_selected)
                    +"&topic="+ URLEncoder.encode(topic_selected, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // UTF-8 is always supported by Java, so the catch above does not fire and uri is set by
        // this point.
        task_get_mcq = new TaskGetMCQuestions();
        task_get_mcq.execute(new String[] { uri });
    }

    /**
     * Parses a questions reply into a fresh mcqitems_list. It reads the total attribute of the
     * first questions element, then one MCQItem for each mcqitem element. Only when items exist
     * and total is not "0" does it save the test and open the next screen.
     */
    private void decodeMCQuestions(String response){
        // Stays "0" when no questions element exists. A questions element without a total
        // attribute gives "", which does not equal "0" and so counts as nonzero below.
        String total_questions = "0";
        mcqitems_list = new ArrayList<MCQItem>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();

            // Get the root element <questions>
            Node qnode = doc.getElementsByTagName("questions").item(0);
            // Only the first questions element is used. Its total may differ from the number of
            // mcqitem elements actually sent.
            if (qnode != null && qnode.getNodeType() == Node.ELEMENT_NODE) {
                Element qelement = (Element) qnode;
                total_questions = qelement.getAttribute("total");
            }


            // Get all mcqitems
            NodeList nList = doc.getElementsByTagName("mcqitem");
            // This count, not the total attribute, becomes no_of_questions and
            // available_questions.
            int total_elements = nList.getLength();

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element mcqitem = (Element) nNode;
                    MCQItem item = new MCQItem();

                    // Read question and dependents
                    Element qe = (Element) mcqitem.getElementsByTagName("question").item(0);
                    // The question text comes from the element content. The answer, time, mark,
                    // video and question ids come from its attributes; getAttribute returns "" for
                    // any that are missing.
                    String question = qe.getTextContent();
                    String answer = qe.getAttribute("answer");
                    String time = qe.getAttribute("time");
                    String mark = qe.getAttribute("mark");
                    String video_id = qe.getAttribute("videoid");
                    String question_id = qe.getAttribute("questionid");
                    item.setQuestion(question);
                    item.setAnswer(answer);
                    item.setTime(time);
                    item.setMark(mark);
                    item.setVideoid(video_id);
                    item.setQuestionid(question_id);

                    // fetch options
                    NodeList oplist = mcqitem.getElementsByTagName("option");
                    // Each mcqitem is expected to hold at least four option elements, taken in
                    // document order. With fewer, item() returns null and the getTextContent call
                    // on it throws a NullPointerException, which none of the catch blocks here
                    // handle.
                    Element option1 = (Element) oplist.item(0);
                    Element option2 = (Element) oplist.item(1);
                    Element option3 = (Element) oplist.item(2);
                    Element option4 = (Element) oplist.item(3);

                    item.setOption1(option1.getTextContent());
                    item.setOption2(option2.getTextContent());
                    item.setOption3(option3.getTextContent());
                    item.setOption4(option4.getTextContent());

                    mcqitems_list.add(item);
                }
            }
            // Example: total="25" with 10 mcqitem elements saves rrequested as the requested
            // count, rtotal "25" and available_questions "10". With no items, or total "0",
            // nothing is saved or started.
            if (total_elements > 0 && !(total_questions.equals("0"))){
                // The questions are stored as Gson JSON under MCQTest, with rtype set to "mcq".
                // commit writes synchronously, so the values are stored before the activity below
                // starts.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE).edit();
                Gson gson = new Gson();
                String mcq_test_ser = gson.toJson(mcqitems_list);
                editor.putString("MCQTest", mcq_test_ser);
                editor.putString("rtype","mcq");
                editor.putString("rrequested",max_q);
                editor.putString("rtotal",total_questions);
                editor.commit();
                // Set before updatePurchase, which sends available_questions as the quantity.
                no_of_questions = total_elements;
                available_questions = String.valueOf(total_elements);

                // Requires an attached activity. The task that calls this checks getActivity
                // first.
                Intent intent = new Intent(getActivity(), MCQTestActivity.class);
                startActivity(intent);
                // Once activity started, update view purchase record
                updatePurchase();
            }
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }

    }


    /**
     * Runs makeRequest off the main thread and parses on the main thread. Unlike the other tasks,
     * it also checks that the fragment still has an activity.
     */
    private class TaskGetMCQuestions extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing to show once the user has left this screen
            if (result != null && getActivity() != null) {
                decodeMCQuestions(result);
            }
        }
    }

    /**
     * Fetches and parses the topic list. Callers clear topic_list before starting it.
     */
    private class TaskGetTopicList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeTopicInfo(result);
            }
        }
    }


    /**
     * Fetches and parses the subject list. decodeSubjectInfo adds the placeholder row at the
     * front.
     */
    private class TaskGetSubjectList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeSubjectInfo(result);
            }
        }
    }

    /**
     * Fetches and parses the stream list into the adapter of the open stream dialog.
     */
    private class TaskGetStreamList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeStreamInfo(result);
            }
        }
    }

    /**
     * Fetches and parses the course list into the adapter of the open course dialog.
     */
    private class TaskGetCourseList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeCourseInfo(result);
            }
        }
    }

    //Support Price

    private void decodeSupportPriceInfo(String response) {
        // Reads the amount attribute of the first price element into unit_price and opens the pay
        // dialog. The amount must be a decimal integer, so "5" gives unit_price 5. The price
        // element must exist, because nNode is used without a null check.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("price");
            int total_elements = nList.getLength();
            // A reply with no price element makes item(0) return null.
            Node nNode = nList.item(0);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                support_item_price = eElement.getAttribute("amount");
                // Parsed as an int; Integer.parseInt throws NumberFormatException on a non-numeric
                // amount, which these catches do not handle.
                unit_price = Integer.parseInt(support_item_price);
                SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
                String isPremium = sp.getString("premium", null);
                // showPayDialog computes total_price from this unit_price and the current
                // no_of_questions.
                showPayDialog();

            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Requests the price for the given content type from the r-prefixed picks saved by the submit
     * button. Those values go into the URL as stored, without encoding.
     */
    private void getSupportPrice(String content_type){
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String medium = sp.getString("medium", null);
        String course_name = sp.getString("rcourse", null);
        String stream_name = sp.getString("rstream", null);
        String subject_name = sp.getString("rsubject", null);
        String topic_name = sp.getString("rtopic", null);
        // The topic saved under rtopic is read but is not part of this query.
        String uri = GATEWAY_ROOT+"gateway?stype=get_support_price"+"&type="
                + content_type +"&medium="+medium+"&course="+ course_name+"&stream="+
                stream_name+"&subject="+subject_name;

        // The reply is handled by decodeSupportPriceInfo on the main thread.
        task_get_support_price = new TaskGetSupportPrice();
        task_get_support_price.execute(new String[] { uri });

    }



    /**
     * Same fetch-then-decode pattern as the list tasks, ending in the pay dialog.
     */
    private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = makeRequest(params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeSupportPriceInfo(result);
            }
        }
    }

    // Update Purchase

    private void decodeUpdatePurchaseInfo(String response) {
        // Looks for the first price element and checks whether its status attribute is "success".
        // The null check covers a reply with no price element, including the empty string from a
        // failed request after it fails to parse.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("price");
            int total_elements = nList.getLength();
            Node nNode = nList.item(0);
            if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                boolean status = false;
                String status_str = eElement.getAttribute("status");
                if (status_str.equals("success")) {
                    status = true;
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Reports the opened test to the server with the saved medium, course, stream and subject, the
     * user id and auth token from preferences, and available_questions as the quantity.
     * decodeMCQuestions calls it right after starting the test activity.
     */
    private void updatePurchase(){
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String medium = sp.getString("medium", null);
        String course_name = sp.getString("rcourse", null);
        String stream_name = sp.getString("rstream", null);
        String subject_name = sp.getString("rsubject", null);
        String user_id = sp.getString("userID",null);
        String auth_token = sp.getString("authToken",null);
        // Values go in as stored. A key missing from preferences becomes the text "null" in the
        // URL, because string concatenation turns a null into "null".
        String uri = GATEWAY_ROOT+"gateway?stype=update_support_view"+"&type=mcq"+"&medium="+medium+"&course="+ course_name+"&stream="+
                stream_name+"&subject="+subject_name+"&quantity="+available_questions+"&user_id="+user_id+"&authToken="+auth_token;

        // The reply is checked by decodeUpdatePurchaseInfo.
        task_update_purchase = new TaskUpdatePurchase();
        task_update_purchase.execute(new String[] { uri });

    }

    /**
     * Sends the view report in the background and passes the reply to decodeUpdatePurchaseInfo.
     */
    private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = makeRequest(params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                decodeUpdatePurchaseInfo(result);
            }
        }
    }



    /**
     * Shows the question count and price. It uses the framework android.app.AlertDialog rather
     * than the support-library dialog used by the pickers.
     */
    public void showPayDialog(){
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle("MCQ Test");
        // The multiplication is done in int and then widened to float. For example, 8 questions at
        // 5 gives 40.0, which is shown as "Rs. 40.0".
        total_price = no_of_questions * unit_price;
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String isPremium = sp.getString("premium", null);
        // Only when the saved premium value is exactly "true" are the computed unit price and
        // total shown. Otherwise both are shown as "0".
        if ("true".equals(isPremium)) {
            alertDialog.setMessage("Total No. of questions = "+ available_questions + "\n" +
                    "Cost per question = " + unit_price + "\n" +
                    "Total amount = " + "Rs. "+ total_price);
        }
        else{
            alertDialog.setMessage("Total No. of questions = "+ available_questions + "\n" +
                    "Cost per question = " + "0" + "\n" +
                    "Total amount = " + "Rs. "+ "0");
        }

        // Continue does nothing beyond closing the dialog.
        alertDialog.setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // Cancel closes the dialog through cancel, so any cancel listener set on the dialog would
        // run.
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Clears the course label and rows. The null checks matter because courseAdapter exists only
     * after the course dialog has been opened once.
     */
    private void resetCourseList(){
        mcq_sel_course.setText("");
        if (course_list != null){
            course_list.clear();
        }
        if (courseAdapter!= null){
            courseAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Clears the stream label and rows. streamAdapter may still be null if the stream dialog was
     * never opened.
     */
    private void resetStreamList(){
        mcq_sel_stream.setText("");
        if (stream_list != null){
            stream_list.clear();
        }
        if (streamAdapter!= null){
            streamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * No null checks: topic_list and topicAdapter are created in onCreateView before any listener
     * can call this.
     */
    private void resetTopicList(){
        topic_list.clear();
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Clears subject rows and refreshes the spinner. The subject selection fields and saved
     * preferences are left as they were.
     */
    private void resetSubjectList(){
        if (subject_list != null){
            subject_list.clear();
        }
        if (subjectAdapter!= null){
            subjectAdapter.notifyDataSetChanged();
        }
    }



}
