/*
 * Lets the user narrow a gateway query through course, stream, subject and topic, then fetches the
 * answer videos for that choice and opens a list screen for them. Each level is loaded by an
 * AsyncTask that runs makeRequest on a background thread and, back on the main thread, parses the
 * XML reply into the matching list and notifies that list's adapter. Course and stream choices are
 * kept in the app's private SharedPreferences under answer_* keys. restoreSaved reads these back
 * when the view is built, and getTopicList reads the stream name from them. Subject and topic are
 * picked in spinners whose lists start with a placeholder row. Submit checks that no placeholder
 * is chosen before requesting the videos, whose parsed list is saved as JSON before the list
 * activity starts.
 */
package com.tortenex.app;

import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AnswerVideosFragment extends Fragment {

    Button answer_change_course, answer_change_stream, help_answervideo;
    TextView answer_sel_course, answer_sel_stream;
    private ProgressDialog dialog_async;
    /**
     * Rebuilt from scratch by each decodeAnswerVideosList call, then written to preferences as
     * JSON.
     */
    private ArrayList<AnswerVideoItem> answer_videos_list;
    private TaskGetAnswerVideos task_answer_videos;
    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";
    /**
     * Names of the current choices, empty until set by the dialogs, the spinners or restoreSaved.
     * getAnswerVideos sends them, and submit stores them under the r* keys.
     */
    String course_selected = "", stream_selected = "", subject_selected = "", topic_selected = "";
    AppCompatButton btn_submit;
    private TaskGetCourseList task_course_list;
    private TaskGetStreamList task_stream_list;
    private TaskGetSubjectList task_subject_list;
    private TaskGetTopicList task_topic_list;
    /**
     * Each list below backs an adapter directly. The decode methods only append, so a list must be
     * cleared by its reset method before it is reloaded or old and new rows mix.
     */
    private ArrayList<CourseListItem> course_list;
    ArrayAdapter<CourseListItem> courseAdapter;
    private ArrayList<StreamListItem> stream_list;
    ArrayAdapter<StreamListItem> streamAdapter;
    ArrayAdapter<SubjectListItem> subjectAdapter;
    ArrayAdapter<TopicListItem> topicAdapter;
    private ArrayList<SubjectListItem> subject_list;
    private ArrayList<TopicListItem> topic_list;
    Spinner spinner_subject,spinner_topic;

    /**
     * Set in onCreateView from a string resource. Every request URL is this value followed
     * directly by "gateway?stype=...", with nothing inserted between.
     */
    String GATEWAY_ROOT;

    // Resolves every external entity to empty content so gateway XML cannot pull in outside files or URLs
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Builds the fragment without an arguments bundle; all state comes from preferences and the
     * gateway.
     */
    public static AnswerVideosFragment newInstance() {
        AnswerVideosFragment fragment = new AnswerVideosFragment();
        return fragment;
    }

    public AnswerVideosFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_answer_videos, container, false);
        help_answervideo = (Button) view.findViewById(R.id.help_answervideo);

        answer_change_stream = (Button) view.findViewById(R.id.answer_change_stream);
        answer_change_course = (Button) view.findViewById(R.id.answer_change_course);
        answer_sel_course = (TextView) view.findViewById(R.id.answer_sel_course);
        answer_sel_stream = (TextView) view.findViewById(R.id.answer_sel_stream);
        // Created once and reused by every answer-video request for its loading message.
        dialog_async = new ProgressDialog(getActivity());
        btn_submit = (AppCompatButton) view.findViewById(R.id.answer_submit_btn);
        spinner_subject = (Spinner) view.findViewById(R.id.spinner_subject_answer);
        spinner_topic = (Spinner) view.findViewById(R.id.spinner_topic_answer);
        // The course and stream adapters are not built here but each time their dialog opens, over
        // these same lists.
        course_list = new ArrayList<CourseListItem>();
        stream_list = new ArrayList<StreamListItem>();

        subject_list = new ArrayList<SubjectListItem>();
        // The adapter wraps subject_list itself, so rows appended by decodeSubjectInfo appear once
        // notifyDataSetChanged is called.
        subjectAdapter = new ArrayAdapter<SubjectListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subject_list);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_subject.setAdapter(subjectAdapter);


        topic_list = new ArrayList<TopicListItem>();
        topicAdapter = new ArrayAdapter<TopicListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, topic_list);
        topicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_topic.setAdapter(topicAdapter);

        // Must be set before restoreSaved runs at the end of this method, since that can start a
        // subject request.
        GATEWAY_ROOT = getString(R.string.application_gateway);
        // Every selection clears the topics. The topic request is skipped for the placeholder row,
        // whose ID "0" is set in decodeSubjectInfo.
        spinner_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int i = parent.getSelectedItemPosition();
                subject_selected = subject_list.get(i).getSubjectName();
                // decodeTopicInfo appends, so the old subject's topics are cleared first.
                resetTopicList();

                if (subject_list.get(i).getSubjectID() != "0") {
                    getTopicList(subject_list.get(i).getSubjectName(), subject_list.get(i).getSubjectID());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_topic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int i = parent.getSelectedItemPosition();
                // When row 0 is chosen this holds the placeholder text; submit rejects that case
                // by comparing display text.
                topic_selected = topic_list.get(i).getTopicName();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts both spinners at row 0 without animation. Once a list is loaded, row 0 is its
        // placeholder.
        spinner_subject.setSelected(false);
        spinner_topic.setSelected(false);
        spinner_subject.setSelection(0, false);
        spinner_topic.setSelection(0, false);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The r* keys are written before validation, so they are saved even when the check
                // below fails and no request is made.
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                editor.putString("rcourse", course_selected);
                editor.putString("rstream", stream_selected);
                editor.putString("rsubject", subject_selected);
                editor.putString("rtopic", topic_selected);
                editor.commit();

                // An empty spinner gives a null selection. The other tests compare the row's
                // toString() with the placeholder names from decodeSubjectInfo and
                // decodeTopicInfo. Course and stream are not tested here: subjects load only for a
                // stream, so with no stream the subject spinner stays empty and fails the null
                // test.
                if (spinner_subject.getSelectedItem() == null || spinner_subject.getSelectedItem().toString().equals("Please Select a Subject") || (spinner_topic.getSelectedItem() == null || spinner_topic.getSelectedItem().toString().equals("Please Select a Topic"))) {
                    Toast toast = Toast.makeText(getActivity(), "Please Select Course, Stream, Subject & Topic", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    getAnswerVideos();
                }
            }
        });

        help_answervideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help screen receives the key "answervideo" as its topic.
                Intent i = new Intent(getActivity(), HelpContextActivity.class);
                Bundle extras = new Bundle();
                extras.putString("help_topic", "answervideo");
                i.putExtras(extras);
                startActivity(i);
            }
        });

        answer_change_course.setOnClickListener(new View.OnClickListener() {
            // These fields are built when the listener object is created in onCreateView, and the
            // same editor is reused on every click.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            @Override
            public void onClick(View v) {
                // A new course invalidates every lower level, so all four lists are cleared, and
                // the course and stream labels blanked, before the course fetch starts.
                resetCourseList();
                resetStreamList();
                resetSubjectList();
                resetTopicList();
                // The fetch starts before courseAdapter exists below. This works because
                // onPostExecute runs on the main thread, so it cannot run until this click handler
                // has returned.
                getCourseList();

                AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
                alertadd.setTitle("Please Choose a Course");
                // A fresh adapter over the same course_list on every click. decodeCourseInfo
                // notifies whichever adapter is current.
                courseAdapter = new ArrayAdapter<CourseListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, course_list);
                // -1 means no row is pre-checked. Tapping a row saves its name and ID with
                // commit(), which writes synchronously, and updates the label straight away.
                alertadd.setSingleChoiceItems(courseAdapter, -1, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CourseListItem courseListItem = course_list.get(which);
                        editor.putString("answer_course_name",courseListItem.getCourseName());
                        editor.putString("answer_course_id",courseListItem.getCourseID());
                        editor.commit();
                        course_selected = courseListItem.getCourseName();
                        answer_sel_course.setText(courseListItem.getCourseName());
                        answer_change_course.setText("Change");
                    }
                });


                // OK only closes the dialog; the choice was already applied when the row was
                // tapped.
                alertadd.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertadd.create();
                alertDialog.show();
            }
        });

        answer_change_stream.setOnClickListener(new View.OnClickListener() {

            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            @Override
            public void onClick(View v) {
                resetStreamList();
                // Streams are requested by the course name saved in preferences, not by
                // course_selected.
                String selected_course = sharedpreferences.getString("answer_course_name", null);
                getStreamList(selected_course);
                AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
                alertadd.setTitle("Please Choose a stream");
                streamAdapter = new ArrayAdapter<StreamListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, stream_list);

                alertadd.setSingleChoiceItems(streamAdapter,-1,new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a stream saves it and clears the subjects, then reloads them
                        // for the new stream name.
                        StreamListItem streamListItem = stream_list.get(which);
                        editor.putString("answer_stream_name", streamListItem.getStreamName());
                        editor.putString("answer_stream_id", streamListItem.getStreamID());
                        editor.commit();
                        answer_sel_stream.setText(streamListItem.getStreamName());
                        answer_change_stream.setText("Change");
                        stream_selected = streamListItem.getStreamName();
                        resetSubjectList();
                        getSubjectList(streamListItem.getStreamName());
                    }
                });

                alertadd.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = alertadd.create();
                alertDialog.show();

            }
        });

        // Runs last, after the adapters and listeners exist, because it may start a subject
        // request whose result notifies subjectAdapter.
        restoreSaved();
        return view;
    }

    /**
     * Restores course and stream labels from the answer_* keys and sets each button to "Change" or
     * "Select". Only the subject list is refetched, from the saved stream; subject and topic
     * choices are not restored.
     */
    private void restoreSaved() {
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);

        String saved_course_name = sharedpreferences.getString("answer_course_name", null);
        if (saved_course_name != null) {
            course_selected = saved_course_name;
            answer_sel_course.setText(saved_course_name);
            answer_change_course.setText("Change");
        } else {
            answer_change_course.setText("Select");
        }

        String saved_stream_name = sharedpreferences.getString("answer_stream_name", null);
        if (saved_stream_name != null) {
            stream_selected = saved_stream_name;
            answer_sel_stream.setText(saved_stream_name);
            answer_change_stream.setText("Change");
            getSubjectList(saved_stream_name);
        } else {
            answer_change_stream.setText("Select");
        }

    }


    /**
     * Blocking GET used only from the tasks' doInBackground. It returns the body with "\n" after
     * each line, so a two-line reply "a", "b" gives "a\nb\n". A non-200 status or any exception
     * gives "" rather than null. The decoders' parse of "" throws a SAXException, which they
     * catch, leaving their lists unchanged.
     */
    public String makeRequest(String uri) {

        URL url = null;
        StringBuilder output = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection != null) {
                // 10000 ms is a 10-second limit on connecting.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int httpStatusCode = urlConnection.getResponseCode();
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    br.close();
                    urlConnection.disconnect();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return output.toString();
    }






    /**
     * Courses are always requested with medium ENGLISH.
     */
    private void getCourseList() {
        String full_url = GATEWAY_ROOT + "gateway?stype=get_course_list&medium=ENGLISH";

        task_course_list = new TaskGetCourseList();
        task_course_list.execute(full_url);
    }


    private void getStreamList(String course_name) {
        // Uri.encode percent-escapes the name for the query string; for example, a space becomes
        // "%20".
        String full_url = GATEWAY_ROOT + "gateway?stype=get_streams_list&course=" + Uri.encode(course_name);
        task_stream_list = new TaskGetStreamList();
        task_stream_list.execute(full_url);
    }

       private void getSubjectList(String stream_name) {
        String full_url = GATEWAY_ROOT + "gateway?stype=get_subject_list&stream=" + Uri.encode(stream_name);
        task_subject_list = new TaskGetSubjectList();
        task_subject_list.execute(full_url);
    }

    /**
     * The topic request carries the subject name and ID plus the stream name saved in preferences.
     */
    private void getTopicList(String subject_name, String subject_id) {

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String stream = sharedpreferences.getString("answer_stream_name", null);
        String full_url = GATEWAY_ROOT + "gateway?stype=get_topic_list&subject=" + Uri.encode(subject_name) + "&subject_id=" + Uri.encode(subject_id) + "&stream=" + Uri.encode(stream);
        task_topic_list = new TaskGetTopicList();
        task_topic_list.execute(full_url);
    }

    /**
     * The four list tasks share one shape: fetch on a background thread, decode on the main
     * thread. A new task is created per call because an AsyncTask instance can be executed only
     * once.
     */
    private class TaskGetCourseList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        protected void onPostExecute(String result) {

            if (result != null) {
                decodeCourseInfo(result);
            }
        }
    }


    private class TaskGetStreamList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        protected void onPostExecute(String result) {

            if (result != null) {
                decodeStreamInfo(result);
            }
        }
    }

    private class TaskGetSubjectList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                decodeSubjectInfo(result);
            }
        }
    }

    private class TaskGetTopicList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                decodeTopicInfo(result);
            }
        }
    }
    /**
     * Takes every <course> element at any depth and appends one item per element from its id and
     * name attributes. An absent attribute gives "" under the DOM rules. It does not clear
     * course_list; the course button's reset does that before fetching.
     */
    private void decodeCourseInfo(String xmlString) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            db.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("course");

            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;
                    CourseListItem course = new CourseListItem();
                    course.setCourseID(element.getAttribute("id"));
                    course.setCourseName(element.getAttribute("name"));
                    course_list.add(course);
                }
            }
            // Reached only when parsing succeeds. On an IO or SAX error the adapter is not
            // notified.
            courseAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioe) {

        } catch (SAXException ca) {

        }

    }

    /**
     * Same parse as decodeCourseInfo, for <stream> elements into stream_list.
     */
    private void decodeStreamInfo(String xmlString) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            db.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("stream");

            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;
                    StreamListItem stream = new StreamListItem();
                    stream.setStreamID(element.getAttribute("id"));
                    stream.setStreamName(element.getAttribute("name"));
                    stream_list.add(stream);
                }
            }
            streamAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioe) {

        } catch (SAXException ca) {

        }

    }

    /**
     * Same parse for <subject> elements, but it puts a placeholder row first. For example, a reply
     * with two subjects gives a three-row list whose row 0 is the prompt with ID "0".
     */
    private void decodeSubjectInfo(String xmlString) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            db.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("subject");
            // The placeholder is added only after a successful parse, so a failed reply leaves the
            // spinner empty rather than prompting.
            SubjectListItem subject_dummy = new SubjectListItem();
            subject_dummy.setSubjectID("0");
            subject_dummy.setSubjectName("Please Select a Subject");
            subject_list.add(subject_dummy);
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;
                    SubjectListItem subject = new SubjectListItem();
                    subject.setSubjectID(element.getAttribute("id"));
                    subject.setSubjectName(element.getAttribute("name"));
                    subject_list.add(subject);
                }
            }
            subjectAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioe) {

        } catch (SAXException ca) {

        }

    }

    /**
     * Same as decodeSubjectInfo for <topic> elements, with its own placeholder at row 0.
     */
    private void decodeTopicInfo(String xmlString) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            db.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("topic");
            TopicListItem topic_dummy = new TopicListItem();
            topic_dummy.setTopicID("0");
            topic_dummy.setTopicName("Please Select a Topic");
            topic_list.add(topic_dummy);

            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;
                    TopicListItem topic = new TopicListItem();
                    topic.setTopicID(element.getAttribute("id"));
                    topic.setTopicName(element.getAttribute("name"));
                    topic_list.add(topic);
                }
            }
            topicAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioe) {

        } catch (SAXException ca) {

        }

    }

    /**
     * Builds the video request from the saved medium and the four chosen names, with the count
     * fixed at 100.
     */
    private void getAnswerVideos() {


        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String medium = sharedpreferences.getString("medium", null);
        String full_url = null;

        try {
            // The names are URL-encoded, as UTF-8.
            full_url = GATEWAY_ROOT + "gateway?stype=list_answer_videos&medium=" + medium + "&course=" + Uri.encode(course_selected) + "&stream=" + Uri.encode(stream_selected) + "&subject=" + Uri.encode(subject_selected) + "&topic=" + URLEncoder.encode(topic_selected,"UTF-8") + "&total=" + 100;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        task_answer_videos = new TaskGetAnswerVideos();
        task_answer_videos.execute(full_url);

    }

    private class TaskGetAnswerVideos extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return makeRequest(urls[0]);
        }

        /**
         * Runs on the main thread before the request and blocks dismissal by touches outside the
         * dialog.
         */
        @Override
        protected void onPreExecute() {
            dialog_async.setMessage("Loading, please wait.");
            dialog_async.setCanceledOnTouchOutside(false);
            dialog_async.show();
        }

        protected void onPostExecute(String result) {
            // The dialog is closed whatever the result, before any decoding.
            if (dialog_async.isShowing()) {
                dialog_async.dismiss();
            }
            // Nothing to show once the user has left this screen
            if (result != null && getActivity() != null) {
                decodeAnswerVideosList(result);
            }
        }
    }


    /**
     * total is the number of <video> elements, not the videos element's total attribute. For
     * example, three <video> elements give 3 and open the list screen, while none gives the "being
     * prepared" toast.
     */
    private void decodeAnswerVideosList(String xmlString) {
        answer_videos_list = new ArrayList<AnswerVideoItem>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            db.setEntityResolver(NO_EXTERNAL_ENTITIES);
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            Element element_videos = (Element) doc.getElementsByTagName("videos").item(0);
            String tempo = element_videos.getAttribute("total");
            NodeList nodeList = doc.getElementsByTagName("video");
            int total = nodeList.getLength();

            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node nNode = nodeList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;
                    AnswerVideoItem answervid = new AnswerVideoItem();
                    answervid.setTitle(element.getAttribute("title"));
                    answervid.setVideoID(element.getAttribute("videoid"));
                    answer_videos_list.add(answervid);
                }
            }
            // getActivity() is non-null here because onPostExecute checked it before calling.
            SharedPreferences prefs = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            Gson gsonx=new Gson();
            String testjson=gsonx.toJson(answer_videos_list);
            edit.putString("AnswerVideoTest", testjson);
            // commit() writes synchronously, so the JSON is stored before the list activity is
            // started below.
            edit.commit();
            if (total==0){
                Toast.makeText(getActivity(),"Answer Videos for this topic is being prepared. Please come back later.", Toast.LENGTH_LONG).show();
            }
            else {
                Intent i = new Intent(getActivity(), AnswerVideoListActivity.class);
                startActivity(i);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ioe) {

        } catch (SAXException ca) {

        }

    }


    /**
     * Clears the backing list and blanks the shown course name. Null checks let it run before the
     * adapter has been built.
     */
    private void resetCourseList() {
        answer_sel_course.setText("");
        if (course_list != null) {
            course_list.clear();
        }
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }
    }

    private void resetStreamList() {
        answer_sel_stream.setText("");
        if (stream_list != null) {
            stream_list.clear();
        }
        if (streamAdapter != null) {
            streamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Has no null checks; topic_list and topicAdapter are both created in onCreateView before any
     * caller can run.
     */
    private void resetTopicList() {
        topic_list.clear();
        topicAdapter.notifyDataSetChanged();
    }

    private void resetSubjectList() {
        if (subject_list != null) {
            subject_list.clear();
        }
        if (subjectAdapter != null) {
            subjectAdapter.notifyDataSetChanged();
        }

    }
}
