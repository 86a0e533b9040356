/*
 * Runs a cascading course, stream, subject and topic picker whose choices come from an HTTP
 * gateway, then requests the concept videos for the final choice. Each level is fetched by a small
 * AsyncTask that calls makeRequest off the UI thread. The task hands the response body to a
 * matching decode method, which parses XML elements into the list behind that level's adapter.
 * Opening or choosing at a level clears the lists it replaces and starts the next fetch. Course
 * and stream names and ids are kept in shared preferences, restored when the view is built and
 * read again by the stream, topic and video requests. The decoded video list is stored as JSON in
 * preferences before ConceptVideoListActivity is opened.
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConceptVideosFragment extends Fragment {
    TextView concept_sel_course;
    TextView concept_sel_stream;
    AppCompatButton concept_change_course;
    AppCompatButton concept_change_stream;
    Button help_conceptvideos;

    AppCompatButton btn_submit;

    Spinner spinner_subject;
    Spinner spinner_topic;

    private static final String TAG = "ADTM";
    /**
     * Read from a string resource in onCreateView. Every request URL appends "gateway?..."
     * directly to it, so the resource value has to end where that path can follow.
     */
    String GATEWAY_ROOT;
    private static final String APP_ID = "com.tortenex.app";

    /**
     * Names chosen at each level, empty until a choice is made. Course and stream can also be
     * filled by restoreSaved. All four go into the video request and are written to the r*
     * preference keys on submit.
     */
    String course_selected = "";
    String stream_selected = "";
    String subject_selected = "";
    String topic_selected = "";

    /**
     * Replaced with a fresh list each time a video response is decoded, then serialized to
     * preferences.
     */
    private ArrayList<ConceptVideoItem> concept_list;

    /**
     * The course and stream adapters stay null until their dialog is first opened, which is why
     * the reset methods null-check them.
     */
    ArrayAdapter<CourseListItem> courseAdapter;
    ArrayAdapter<StreamListItem> streamAdapter;
    ArrayAdapter<SubjectListItem> subjectAdapter;
    ArrayAdapter<TopicListItem> topicAdapter;

    /**
     * These are the live backing lists of the adapters. Decoders append to them and resets clear
     * them, each followed by notifyDataSetChanged. Both happen on the UI thread, because decoding
     * runs from onPostExecute.
     */
    private ArrayList<CourseListItem> course_list;
    private ArrayList<StreamListItem> stream_list;
    private ArrayList<SubjectListItem> subject_list;
    private ArrayList<TopicListItem> topic_list;

    /**
     * Takes no arguments; all remembered state comes from shared preferences instead of fragment
     * arguments.
     */
    public static ConceptVideosFragment newInstance() {
        ConceptVideosFragment fragment = new ConceptVideosFragment();
        return fragment;
    }

    public ConceptVideosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_concept_videos, container, false);

        btn_submit = (AppCompatButton) view.findViewById(R.id.concept_submit_btn);

        help_conceptvideos = (Button) view.findViewById(R.id.help_conceptvideos);

        concept_change_stream = (AppCompatButton) view.findViewById(R.id.concept_change_stream);
        concept_change_course = (AppCompatButton) view.findViewById(R.id.concept_change_course);
        concept_sel_course = (TextView) view.findViewById(R.id.concept_sel_course);
        concept_sel_stream = (TextView) view.findViewById(R.id.concept_sel_stream);

        spinner_subject = (Spinner) view.findViewById(R.id.spinner_subject_concept);
        spinner_topic = (Spinner) view.findViewById(R.id.spinner_topic_concept);

		/* Create ArrayLists for Course and Stream (their adapters are built when the dialogs open) */
        course_list = new ArrayList<>();
        // Only the lists exist here, so the dialogs can wrap the same instances each time they
        // open.
        stream_list = new ArrayList<>();

        /* Create ArrayList and ArrayAdapter for Subject */
        subject_list = new ArrayList<>();
        // Bound to the spinner once; the same subject_list instance is reused, which is why it is
        // cleared in place and never replaced.
        subjectAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subject_list);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_subject.setAdapter(subjectAdapter);

        /* Create ArrayList and ArrayAdapter for Topic */
        topic_list = new ArrayList<>();
        topicAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, topic_list);
        topicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_topic.setAdapter(topicAdapter);

        // Must be set before restoreSaved, which can start a subject request built from it.
        GATEWAY_ROOT = getString(R.string.application_gateway);
        //Restore the Preferences
        restoreSaved();

        spinner_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-reads the position from the spinner itself; it equals the parameter it
                // overwrites.
                position = parent.getSelectedItemPosition();
                SubjectListItem item = subject_list.get(position);
                subject_selected = item.getSubjectName();
                // Clears topics before any new fetch so topics of the previous subject are not
                // shown. The check targets the placeholder row that decodeSubjectInfo inserts with
                // ID "0", which should not start a topic request.
                resetTopicList();
                if (subject_list.get(position).getSubjectID() != "0")
                    getTopicList(subject_list.get(position).getSubjectName(), subject_list.get(position).getSubjectID());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner_topic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                position = parent.getSelectedItemPosition();
                // Position 0 is the placeholder, so topic_selected can hold the text "Please
                // Select a Topic".
                TopicListItem item = topic_list.get(position);
                topic_selected = item.getTopicName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner_subject.setSelected(false);
        spinner_topic.setSelected(false);

        // Selects the first row without animation; the lists may still be empty at this point.
        spinner_subject.setSelection(0, false);
        spinner_topic.setSelection(0, false);


        btn_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sp;
                sp = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                // Written on every tap before validation, so these four values are saved even when
                // the toast below rejects the submit.
                editor.putString("rcourse", course_selected);
                editor.putString("rstream", stream_selected);
                editor.putString("rsubject", subject_selected);
                editor.putString("rtopic", topic_selected);
                editor.commit();

                // Validation matches the spinner items' text against the placeholder names that
                // decodeSubjectInfo and decodeTopicInfo insert, so those strings must stay
                // identical. getSelectedItem is null while a list is still empty, for example
                // before its fetch returns.
                if (spinner_subject.getSelectedItem() == null ||
                        spinner_subject.getSelectedItem().toString().equals("Please Select a Subject") ||
                        spinner_topic.getSelectedItem() == null ||
                        spinner_topic.getSelectedItem().toString().equals("Please Select a Topic")) {
                    Toast nosubmit = Toast.makeText(getActivity(), "Please Select Course, Stream, Subject & Topic", Toast.LENGTH_LONG);
                    nosubmit.setGravity(Gravity.CENTER, 0, 0);
                    nosubmit.show();
                    return;
                }
                else {
                    // The request is built from the selection fields plus the stream and medium
                    // stored in preferences.
                    getConceptVideos();
                }
            }
        });

        help_conceptvideos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // HelpContextActivity receives the key "conceptvideos" under the extra
                // "help_topic".
                Intent intent = new Intent(getActivity(), HelpContextActivity.class);
                Bundle b = new Bundle();
                b.putString("help_topic", "conceptvideos");
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        concept_change_course.setOnClickListener(new View.OnClickListener() {
            // These anonymous-class fields are initialized once, when the listener is created in
            // onCreateView. The same editor is then reused for every click.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            public void onClick(View v) {
                // Picking a new course empties all four levels, including the shown course and
                // stream names, before fresh courses are fetched.
                resetCourseList();
                resetStreamList();
                resetSubjectList();
                resetTopicList();
                // The fetch starts before the dialog exists. Its onPostExecute runs on the UI
                // thread only after this onClick returns. By then courseAdapter has been assigned
                // below, so decodeCourseInfo can notify it and the open dialog fills in.
                getCourseList();
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());

                alt_bld.setTitle("Please Choose a Course");
                // A new adapter is made per click over the same course_list, using the application
                // context and a custom single-choice row layout.
                courseAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, course_list);
                // -1 means no row is preselected.
                alt_bld.setSingleChoiceItems(courseAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The dialog index maps straight into course_list because the adapter
                        // wraps that list. The saved name is what the stream request later reads.
                        CourseListItem ci = course_list.get(item);
                        editor.putString("concept_course_name", ci.getCourseName());
                        editor.putString("concept_course_id", ci.getCourseID());
                        editor.commit();
                        course_selected = ci.getCourseName();
                        concept_sel_course.setText(ci.getCourseName());
                        concept_change_course.setText("CHANGE");
                    }
                });
                // OK only dismisses the dialog; the choice was already saved when the row was
                // tapped.
                alt_bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing more to be done.
                    }
                });
                AlertDialog alert_course = alt_bld.create();
                alert_course.show();
            }
        });

        concept_change_stream.setOnClickListener(new View.OnClickListener() {
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            public void onClick(View v) {
                resetStreamList();

                // Streams are requested for the course name saved in preferences, not for
                // course_selected. If no course was ever chosen, that value is null.
                getStreamList(sharedpreferences.getString("concept_course_name", null));

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
                alt_bld.setTitle("Please Choose a stream");
                streamAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, stream_list);
                alt_bld.setSingleChoiceItems(streamAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice is saved and shown. Then subjects are reloaded for the chosen
                        // stream, replacing any shown before.
                        StreamListItem sl = stream_list.get(item);
                        editor.putString("concept_stream_name", sl.getStreamName());
                        editor.putString("concept_stream_id", sl.getStreamID());
                        editor.commit();
                        concept_sel_stream.setText(sl.getStreamName());
                        concept_change_stream.setText("CHANGE");
                        stream_selected = sl.getStreamName();
                        resetSubjectList();
                        getSubjectList(sl.getStreamName());
                    }
                });
                alt_bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert_stream = alt_bld.create();
                alert_stream.show();
            }
        });

        return view;
    }


    /**
     * Restores only the course and stream names; subject and topic are not restored. A saved
     * stream also starts a subject fetch, so the subject spinner fills without user action.
     */
    private void restoreSaved() {
        SharedPreferences sharedpref = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        //Get course preference
        String saved_course_name = sharedpref.getString("concept_course_name", null);
        //Set course preference
        if (saved_course_name != null) {
            course_selected = saved_course_name;
            concept_sel_course.setText(saved_course_name);
            concept_change_course.setText("CHANGE");
        } else {
            concept_change_course.setText("SELECT");
        }
        //Get stream preference
        String saved_stream_name = sharedpref.getString("concept_stream_name", null);
        //Set stream preference
        if (saved_stream_name != null) {
            stream_selected = saved_stream_name;
            concept_sel_stream.setText(saved_stream_name);
            concept_change_stream.setText("CHANGE");
            //Invoke subject selection
            getSubjectList(saved_stream_name);
        } else {
            concept_change_stream.setText("SELECT");
        }
    }

    /* Start of Course List Retrieval */
    private TaskGetCourseList task_course_list;


    /**
     * Performs a blocking GET and must only be called from a background thread, as the tasks'
     * doInBackground methods do. It returns the body with "\n" after each line; for example, a
     * body "<a/>" becomes "<a/>\n". A non-200 status or any exception yields an empty string,
     * never null, so the callers' null checks always pass. The empty text then fails XML parsing
     * inside the decoders.
     */
    public String makeRequest(String args) {
        /** Create a URL Connection and read bytes from it and return as a String **/

        StringBuilder retval = new StringBuilder();
        String line;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(args);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection != null) {
                // Connection attempts give up after 10 seconds; that case is caught below and
                // returns an empty string.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int responcecode = urlConnection.getResponseCode();
                // Any other status leaves retval empty.
                if (responcecode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        retval.append(line + "\n");
                    }
                    reader.close();
                    urlConnection.disconnect();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return retval.toString();
    }

    /**
     * Fetches the course list in the background and decodes it on the UI thread.
     */
    private class TaskGetCourseList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, where the adapter may be touched.
            if (result != null) decodeCourseInfo(result);
        }
    }
/* END of Course List Retrieval */

    /* Start of Stream List Retrieval */
    private TaskGetStreamList task_stream_list;

    private class TaskGetStreamList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) decodeStreamInfo(result);
        }
    }
/* END of Stream List Retrieval */

    /* Start of Subject List Retrieval */
    private TaskGetSubjectList task_subject_list;

    private class TaskGetSubjectList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) decodeSubjectInfo(result);
        }
    }
/* END of Subject List Retrieval */

    /* Start of Topic List Retrieval */
    private TaskGetTopicList task_topic_list;

    private class TaskGetTopicList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // decodeTopicInfo uses getActivity for its Toast, so decoding is skipped once the
            // fragment is detached.
            if (result != null && getActivity() != null) decodeTopicInfo(result);
        }
    }
/* END of Topic List Retrieval */

    private void getCourseList() {
        // The medium is fixed to ENGLISH here, while the video request reads medium from
        // preferences.
        String sUrl = GATEWAY_ROOT + "gateway?stype=get_course_list&medium=ENGLISH";
        task_course_list = new TaskGetCourseList();
        task_course_list.execute(sUrl);
    }

    private void getStreamList(String course) {
        // Uri.encode percent-encodes the name; for example "Class 10" becomes "Class%2010".
        String sUrl = GATEWAY_ROOT + "gateway?stype=get_streams_list&course=" + Uri.encode(course);
        task_stream_list = new TaskGetStreamList();
        task_stream_list.execute(sUrl);
    }

    private void getSubjectList(String stream) {
        String sUrl = GATEWAY_ROOT + "gateway?stype=get_subject_list&stream=" + Uri.encode(stream);
        task_subject_list = new TaskGetSubjectList();
        task_subject_list.execute(sUrl);
    }

    private void getTopicList(String subject, String subject_id) {
        SharedPreferences sharedpref = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        // The stream comes from preferences rather than stream_selected; both are set together
        // when a stream is chosen or restored.
        String stream = sharedpref.getString("concept_stream_name",null);
        String sUrl = GATEWAY_ROOT + "gateway?stype=get_concept_topic_list&subject=" + Uri.encode(subject) + "&subject_id=" + Uri.encode(subject_id)+"&stream="+Uri.encode(stream);
        task_topic_list = new TaskGetTopicList();
        task_topic_list.execute(sUrl);
    }

    /**
     * Expects elements <course id="..." name="..."> anywhere in the response and appends one item
     * per element. It does not clear course_list, so callers reset it first. Parse and read errors
     * are ignored and leave the list as it was; only a parser configuration error is printed.
     */
    private void decodeCourseInfo(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            Document doc;
            StringReader sr = new StringReader(result);
            is.setCharacterStream(sr);
            doc = db.parse(is);
            // Merges adjacent text nodes; the id and name attributes read below are not affected.
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("course");
            int nodetype;

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                nodetype = nNode.getNodeType();

                if (nodetype == Node.ELEMENT_NODE) {

                    CourseListItem cl = new CourseListItem();
                    Element eElement = (Element) nNode;

                    cl.setCourseID(eElement.getAttribute("id"));
                    cl.setCourseName(eElement.getAttribute("name"));
                    course_list.add(cl);

                }
            }
            courseAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException e) {

        }

    }

    /**
     * Same parsing as decodeCourseInfo, but for <stream id name> elements appended to stream_list.
     */
    private void decodeStreamInfo(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            Document doc;
            StringReader sr = new StringReader(result);
            is.setCharacterStream(sr);
            doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("stream");
            int nodetype;

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                nodetype = nNode.getNodeType();

                if (nodetype == Node.ELEMENT_NODE) {

                    StreamListItem sl = new StreamListItem();
                    Element eElement = (Element) nNode;
                    sl.setStreamID(eElement.getAttribute("id"));
                    sl.setStreamName(eElement.getAttribute("name"));
                    stream_list.add(sl);

                }
            }
            streamAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException e) {

        }

    }

    /**
     * Parses <subject id name> elements. Before them it inserts a placeholder row at index 0 with
     * ID "0", which the subject listener and submit validation depend on. With no subjects the
     * list holds only that placeholder.
     */
    private void decodeSubjectInfo(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            Document doc;
            StringReader sr = new StringReader(result);
            is.setCharacterStream(sr);
            doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("subject");
            int nodetype;

            // The placeholder is added only after parsing succeeds; a failed parse leaves the list
            // without it.
            SubjectListItem sl = new SubjectListItem();
            sl.setSubjectID("0");
            sl.setSubjectName("Please Select a Subject");
            subject_list.add(sl);

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                nodetype = nNode.getNodeType();

                if (nodetype == Node.ELEMENT_NODE) {

                    sl = new SubjectListItem();
                    Element eElement = (Element) nNode;
                    sl.setSubjectID(eElement.getAttribute("id"));
                    sl.setSubjectName(eElement.getAttribute("name"));
                    subject_list.add(sl);

                }
            }
            subjectAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException e) {

        }

    }

    /**
     * Parses <topic id name> elements behind a placeholder row with ID "0". When none are found,
     * it tells the user and still adds the placeholder.
     */
    private void decodeTopicInfo(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            Document doc;
            StringReader sr = new StringReader(result);
            is.setCharacterStream(sr);
            doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("topic");
            // Zero topics means nothing exists for this subject yet; for example an empty
            // <topics/> response shows this toast and leaves only the placeholder.
            if (nList.getLength() == 0) {
                Toast nosubmit = Toast.makeText(getActivity(), "Concept Videos for this topic is being prepared. Please come back later.", Toast.LENGTH_LONG);
                nosubmit.setGravity(Gravity.CENTER, 0, 0);
                nosubmit.show();
            }

            int nodetype;

            TopicListItem tl = new TopicListItem();
            tl.setTopicID("0");
            tl.setTopicName("Please Select a Topic");
            topic_list.add(tl);

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                nodetype = nNode.getNodeType();

                if (nodetype == Node.ELEMENT_NODE) {

                    tl = new TopicListItem();
                    Element eElement = (Element) nNode;
                    tl.setTopicID(eElement.getAttribute("id"));
                    tl.setTopicName(eElement.getAttribute("name"));
                    topic_list.add(tl);

                }
            }
            topicAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException e) {

        }

    }

    /* Start of Concept Videos List Retrieval */
    private TaskGetConceptVideos task_concept_videos;

    /**
     * Fetches the video list for the current selection in the background.
     */
    private class TaskGetConceptVideos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return makeRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing to show once the user has left this screen
            if (result != null && getActivity() != null) decodeConceptVideosList(result);
        }
    }
/* END of Concept Videos List Retrieval */

    private void getConceptVideos() {
        // The medium key is written by code outside this file and is appended as-is, unlike the
        // other values.
        SharedPreferences spref = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String medium = spref.getString("medium", null);
        String stream = spref.getString("concept_stream_name", null);
        String sUrl = null;
        try {
            // The topic goes through URLEncoder, which turns spaces into "+", while the others use
            // Uri.encode, which gives "%20". For example "Cell Division" becomes "Cell+Division"
            // here but "Cell%20Division" as a subject. At most 10 results are asked for.
            sUrl = GATEWAY_ROOT + "gateway?stype=list_concept_videos&medium=" + medium + "&course=" + Uri.encode(course_selected) + "&stream=" + Uri.encode(stream) + "&subject=" + Uri.encode(subject_selected) + "&topic=" + URLEncoder.encode(topic_selected, "UTF-8") + "&total=10";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        task_concept_videos = new TaskGetConceptVideos();
        task_concept_videos.execute(sUrl);
    }


    /**
     * Expects a <topics total="..."> element and <topic title videoid> children, one
     * ConceptVideoItem per child. The list is serialized with Gson and stored under the
     * "ConceptTest" key before ConceptVideoListActivity starts. A parse failure skips both the
     * save and the navigation.
     */
    private void decodeConceptVideosList(String result) {
        concept_list = new ArrayList<>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            Document doc;
            StringReader sr = new StringReader(result);
            is.setCharacterStream(sr);
            doc = db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList cNode = doc.getElementsByTagName("topics");
            Element eElement = (Element) cNode.item(0);
            String total = eElement.getAttribute("total");

            NodeList nList = doc.getElementsByTagName("topic");
            int nodetype;

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                nodetype = nNode.getNodeType();

                if (nodetype == Node.ELEMENT_NODE) {

                    ConceptVideoItem cv = new ConceptVideoItem();
                    eElement = (Element) nNode;
                    cv.setTitle(eElement.getAttribute("title"));
                    cv.setVideoID(eElement.getAttribute("videoid"));
                    concept_list.add(cv);

                }
            }
            SharedPreferences spref = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spref.edit();
            Gson gson = new Gson();
            // The commit finishes before the activity below is started.
            String jsonCV = gson.toJson(concept_list);
            editor.putString("ConceptTest", jsonCV);
            editor.commit();
            Intent i = new Intent(getActivity(), ConceptVideoListActivity.class);
            startActivity(i);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException | SAXException e) {

        }

    }


    /**
     * Clears the shown course name and the course list; null checks cover a dialog that was never
     * opened.
     */
    private void resetCourseList() {
        concept_sel_course.setText("");
        if (course_list != null)
            course_list.clear();
        if (courseAdapter != null)
            courseAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the shown stream name and the stream list; streamAdapter is null until the stream
     * dialog first opens.
     */
    private void resetStreamList() {
        concept_sel_stream.setText("");
        if (stream_list != null)
            stream_list.clear();
        if (streamAdapter != null)
            streamAdapter.notifyDataSetChanged();
    }

    /**
     * No null checks here: topic_list and topicAdapter are created in onCreateView before any
     * caller can run.
     */
    private void resetTopicList() {
        topic_list.clear();
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Empties subjects in place so the spinner's adapter keeps the same list instance.
     */
    private void resetSubjectList() {
        if (subject_list != null)
            subject_list.clear();
        if (subjectAdapter != null)
            subjectAdapter.notifyDataSetChanged();
    }

}
