/*
 * Lets the user pick a course, stream, subject and topic, then fetches one audio lesson for that
 * choice and opens AudioLessonActivity to play it. Course and stream are picked in dialogs, while
 * subject and topic are picked in spinners. Each list is loaded by an AsyncTask that sends an HTTP
 * GET through makeRequest and hands the XML reply to a decode method on the main thread, which
 * fills the list behind the matching adapter. The steps run in order: the stream request reads the
 * saved course name, and the topic request reads the saved stream name, both from one private
 * preferences file. On submit, the lesson list is fetched, the first lesson's pages are fetched,
 * and those pages are stored as JSON in the same preferences file before the activity starts.
 */
package com.tortenex.app;

import android.app.Activity;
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

/**
 * Gets available audio lessons from the server.
 *
 * <p>Then starts {@link AudioLessonActivity AudioLessonActivity}
 * to display the lesson.</p>
 */
public class AudioLessonFragment extends Fragment {

    private static final String TAG = "ADTM";
    /**
     * Name of the private preferences file used by every read and write in this class, holding
     * keys such as al_course_name, al_stream_name, medium, the r-prefixed selections and
     * AudioLesson.
     */
    private static final String APP_ID = "com.tortenex.app";
    AppCompatButton btn_submit;
    Button help_audio;
    Button audio_change_stream;
    Button audio_change_course;
    TextView al_sel_course;
    TextView al_sel_stream;

    /**
     * Set from a string resource in onCreateView; every request URL starts with it, so no request
     * method may run before onCreateView.
     */
    String GATEWAY_ROOT;
    /**
     * Each field holds the latest task of its kind; a new call replaces the reference, and nothing
     * here cancels an earlier task that is still running.
     */
    private TaskGetCourseList task_course_list;
    private TaskGetStreamList task_stream_list;
    private TaskGetSubjectList task_subject_list;
    private TaskGetTopicList task_topic_list;
    private TaskGetAudioLessons task_audio_lessons;
    private TaskGetAudioLesson task_audio_lesson;

    // Lists backing the selectors and the fetched lessons
    private ArrayList<CourseListItem> course_list;
    private ArrayList<StreamListItem> stream_list;
    private ArrayList<SubjectListItem> subject_list;
    private ArrayList<TopicListItem> topic_list;
    /**
     * Rebuilt by each decodeAudioLessons call; only its first entry is followed up.
     */
    private ArrayList<AudioLessonsItem> audio_lessons_list;
    /**
     * Pages of the fetched lesson, rebuilt by each decodeAudioLesson call and serialized with Gson
     * into the preferences file.
     */
    private ArrayList<AudioLessonItem> audio_lesson_list;

    /**
     * The course and stream adapters stay null until their dialog is first opened; both are
     * recreated each time the dialog opens, over the same list objects.
     */
    ArrayAdapter<CourseListItem> courseAdapter;
    ArrayAdapter<StreamListItem> streamAdapter;
    Spinner spinner_subject;
    Spinner spinner_topic;
    ArrayAdapter<SubjectListItem> subjectAdapter;
    ArrayAdapter<TopicListItem> topicAdapter;

    /**
     * Display names of the current choices, empty until chosen or restored; submit saves them and
     * getAudioLessons sends them as query parameters.
     */
    String course_selected="";
    String stream_selected="";
    String subject_selected="";
    String topic_selected="";

    /**
     * Creates a new instance of this fragment.
     */
    public static AudioLessonFragment newInstance() {
        AudioLessonFragment fragment = new AudioLessonFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_audio_lesson, container, false);
        btn_submit= (AppCompatButton)rootView.findViewById(R.id.audio_submit_btn);
        help_audio = (Button)rootView.findViewById(R.id.help_audio);
        audio_change_stream = (Button)rootView.findViewById(R.id.audio_change_stream);
        audio_change_course = (Button)rootView.findViewById(R.id.audio_change_course);
        al_sel_course = (TextView) rootView.findViewById(R.id.al_sel_course);
        al_sel_stream = (TextView) rootView.findViewById(R.id.al_sel_stream);

        // These lists must exist before the reset methods clear them and before the dialogs wrap
        // them in adapters.
        course_list = new ArrayList<CourseListItem>();
        stream_list = new ArrayList<StreamListItem>();

        // get subject spinner from the xml.
        spinner_subject = (Spinner) rootView.findViewById(R.id.spinner_subject_audio);
        spinner_topic = (Spinner) rootView.findViewById(R.id.spinner_topic_audio);

        subject_list = new ArrayList<SubjectListItem>();
        // The adapter wraps subject_list itself, so the decode methods add rows to that list and
        // call notifyDataSetChanged rather than replacing it.
        subjectAdapter = new ArrayAdapter<SubjectListItem>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, subject_list );
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_subject.setAdapter(subjectAdapter);

        topic_list = new ArrayList<TopicListItem>();
        topicAdapter = new ArrayAdapter<TopicListItem>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, topic_list );
        topicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_topic.setAdapter(topicAdapter);

        // Must be set before restoreSaved below, which may start the subject request.
        GATEWAY_ROOT = getString(R.string.application_gateway);
        spinner_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Here you get the current selected item
                int selectedItemPosition = parent.getSelectedItemPosition();

                // After decodeSubjectInfo, position 0 is the "Please Select a Subject"
                // placeholder, so choosing it stores that text as the subject.
                subject_selected = subject_list.get(selectedItemPosition).getSubjectName();

                //get the topics for this subject
                resetTopicList();
                // The topic list is already cleared above for every selection; this test against
                // the placeholder's ID "0" decides whether a new topic request is sent.
                if (subject_list.get(selectedItemPosition).getSubjectID() != "0") {
                    getTopicList(subject_list.get(selectedItemPosition).getSubjectName(),subject_list.get(selectedItemPosition).getSubjectID());
                }

            };

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_topic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Here you get the current selected item
                int selectedItemPosition = parent.getSelectedItemPosition();

                // As with subjects, position 0 holds the "Please Select a Topic" placeholder that
                // decodeTopicInfo adds.
                topic_selected = topic_list.get(selectedItemPosition).getTopicName();

            };

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spinner_subject.setSelected(false); spinner_topic.setSelected(false);
        // The second argument turns off animation; both spinners are still empty here and are
        // filled later by the subject and topic requests.
        spinner_subject.setSelection(0,false); spinner_topic.setSelection(0,false);

        // Restores the saved course and stream labels and, when a stream was saved, starts the
        // subject request.
        restoreSaved();

        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The four selections are saved under r-prefixed keys before validation, so they
                // are written even when the toast below rejects the submit.
                SharedPreferences sh_pref = getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sh_pref.edit();
                editor.putString("rcourse",course_selected);
                editor.putString("rstream",stream_selected);
                editor.putString("rsubject",subject_selected);
                editor.putString("rtopic",topic_selected);
                editor.commit();

                // Only the subject and topic spinners are checked here, by their shown text
                // against the placeholders at position 0; getSelectedItem() returns null while a
                // spinner's list is empty.
                if (spinner_subject.getSelectedItem() == null
                        || spinner_subject.getSelectedItem().toString().equals("Please Select a Subject")
                        || spinner_topic.getSelectedItem() == null
                        || spinner_topic.getSelectedItem().toString().equals("Please Select a Topic")) {
                    Toast toast = Toast.makeText(getActivity(), "Please Select Course, Stream, Subject & Topic", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Starts the chain getAudioLessons, decodeAudioLessons, getAudioLessionInfo,
                    // decodeAudioLesson, which ends by starting AudioLessonActivity.
                    getAudioLessons();
                }
            }
        });

        help_audio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the help screen, passing "audiolesson" as the help_topic extra.
                Intent helpIntent = new Intent(getActivity(),HelpContextActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("help_topic", "audiolesson");
                helpIntent.putExtras(bundle);
                startActivity(helpIntent);
            }
        });

            // Display the popup for selecting a course
        audio_change_course.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Declared final so the item callback below can write the chosen course through
                // the same editor.
                final SharedPreferences sh_pref = getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sh_pref.edit();

                // A new course invalidates the stream, subject and topic, so all four lists are
                // cleared before the course request goes out.
                resetCourseList();
                resetStreamList();
                resetSubjectList();
                resetTopicList();
                // The reply is handled in onPostExecute on the main thread, which runs only after
                // this click handler returns, so courseAdapter below is already set when
                // decodeCourseInfo notifies it.
                getCourseList();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please Choose a Course");

                courseAdapter = new ArrayAdapter<CourseListItem>(getActivity().getApplicationContext(),
                        R.layout.custom_list_item_single_choice, course_list);

                // add a radio button list
                builder.setSingleChoiceItems(courseAdapter, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // user checked an item

                        CourseListItem item = course_list.get(which);

                        // getStreamList later reads the course name back from al_course_name
                        // rather than from course_selected.
                        editor.putString("al_course_name", item.getCourseName());

                        editor.putString("al_course_id", item.getCourseID());

                        editor.commit();
                        course_selected = item.getCourseName();
                        al_sel_course.setText(item.getCourseName());

                        audio_change_course.setText("Change");
                    }
                });

                // add OK button
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Dialog buttons dismiss the dialog by default, so an empty handler just
                    // closes it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK

                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        audio_change_stream.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final SharedPreferences sh_pref = getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sh_pref.edit();

                resetStreamList();
                // The course comes from the preferences file, so it reflects the last course
                // picked in the course dialog, even from an earlier session.
                String courseName = sh_pref.getString("al_course_name",null);
                getStreamList(courseName);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please Choose a stream");

                // As in the course dialog, the task's reply arrives after this handler returns, so
                // streamAdapter is set before decodeStreamInfo notifies it.
                streamAdapter = new ArrayAdapter<StreamListItem>(getActivity().getApplicationContext(),R.layout.custom_list_item_single_choice, stream_list);

                builder.setSingleChoiceItems(streamAdapter, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // user checked an item

                        StreamListItem item = stream_list.get(which);

                        // getTopicList and restoreSaved read the stream name back from
                        // al_stream_name.
                        editor.putString("al_stream_name", item.getStreamName());

                        editor.putString("al_stream_id", item.getStreamID());

                        editor.commit();

                        al_sel_stream.setText(item.getStreamName());
                        audio_change_stream.setText("Change");
                        stream_selected = item.getStreamName();

                        // Choosing a stream clears the old subjects and requests subjects for the
                        // new stream.
                        resetSubjectList();
                        getSubjectList(stream_list.get(which).getStreamName());
                    }
                });

                // add OK button
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked OK

                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        });

        return rootView;
    }

    /**
     * Refills the labels from the saved course and stream names, showing "Change" when a name was
     * saved and "Select" when it was not. A saved stream also starts a subject request, so the
     * subject spinner fills without picking the stream again.
     */
    private void restoreSaved(){
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE);
        String courseName = sp.getString("al_course_name",null);
        if(courseName!=null){
            course_selected = courseName;
            al_sel_course.setText(courseName);
            audio_change_course.setText("Change");
        }else {
            audio_change_course.setText("Select");
        }

        String streamName = sp.getString("al_stream_name",null);
        if(streamName!=null){
            stream_selected = streamName;
            al_sel_stream.setText(streamName);
            audio_change_stream.setText("Change");
            getSubjectList(streamName);
        }else {
            audio_change_stream.setText("Select");
        }

    }

    /**
     * Runs on the AsyncTask worker thread and sends a GET request. Each line of a 200 reply is
     * appended followed by "\n", so a body "a\r\nb" comes back as "a\nb\n". A non-200 status or
     * any exception yields an empty string, never null.
     */
    public String makeRequest(String reqUrl){

        StringBuilder response = new StringBuilder();

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(reqUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection != null){
                // 10000 ms, that is 10 s, for opening the connection.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                // Any other status leaves response empty; the decode method then fails to parse
                // it, and the exception is caught there.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while((line=in.readLine())!=null){
                        response.append(line+"\n");
                    }

                    in.close();
                    urlConnection.disconnect();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Also released after a failed status or read
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response.toString();
    }

    private void getCourseList(){
        // The course list is always requested for the ENGLISH medium, while getAudioLessons reads
        // the medium from preferences.
        String reqUrl = GATEWAY_ROOT + "gateway?stype=" + "get_al_course_list" + "&medium=" + "ENGLISH";
        task_course_list = new TaskGetCourseList();
        task_course_list.execute(reqUrl);
    }

    private void getStreamList(String courseName) {
        // Uri.encode escapes spaces as %20, so "Grade 10" is sent as "Grade%2010".
        String reqUrl = GATEWAY_ROOT + "gateway?stype=" + "get_al_streams_list" + "&course=" + Uri.encode(courseName);
        task_stream_list = new TaskGetStreamList();
        task_stream_list.execute(reqUrl);
    }

    private void getSubjectList(String streamName){
        String reqUrl = GATEWAY_ROOT + "gateway?stype=" + "get_al_subject_list" + "&stream=" + Uri.encode(streamName);
        task_subject_list = new TaskGetSubjectList();
        task_subject_list.execute(reqUrl);
    }

    private void getTopicList(String subjectName,String subjectId){
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID,Activity.MODE_PRIVATE);
        // The stream comes from preferences, written by the stream dialog, not from
        // stream_selected.
        String streamName = sp.getString("al_stream_name",null);
        // The subject name, ID and stream are URL-encoded here.
        String reqUrl = GATEWAY_ROOT + "gateway?stype=" + "get_al_topic_list" + "&subject=" + URLEncoder.encode(subjectName) + "&subject_id=" + Uri.encode(subjectId) + "&stream=" + Uri.encode(streamName);
        // URLEncoder writes a space as '+', so the subject "Combined Maths" goes out as
        // "Combined+Maths", while the ID and stream use Uri.encode's %20 form.
        task_topic_list = new TaskGetTopicList();
        task_topic_list.execute(reqUrl);
    }

    /**
     * Builds the lesson query from the four current selections plus the saved "medium" preference.
     * The names are URL-encoded because they may contain spaces.
     */
    private void getAudioLessons(){
        // The medium preference is appended below as read, without encoding.
        SharedPreferences sp = getActivity().getSharedPreferences(APP_ID,Activity.MODE_PRIVATE);
        String medium = sp.getString("medium",null);
        String reqUrl = GATEWAY_ROOT +"gateway?stype=list_audio_lessons&medium=" + medium + "&course=" + Uri.encode(course_selected) + "&stream=" + Uri.encode(stream_selected) + "&subject=" + URLEncoder.encode(subject_selected) + "&topic=" + URLEncoder.encode(topic_selected);
        task_audio_lessons = new TaskGetAudioLessons();
        task_audio_lessons.execute(reqUrl);
    }

    private void getAudioLessionInfo(String id){
        // This request uses the newgateway path, and the lesson id is appended as received from
        // the server.
        String reqUrl = GATEWAY_ROOT +"newgateway?stype=get_audio_lesson_info&id=" + id;
        task_audio_lesson = new TaskGetAudioLesson();
        task_audio_lesson.execute(reqUrl);
    }

    /**
     * Parses the reply with DOM and turns every course element into an item built from its id and
     * name attributes; getAttribute gives "" for a missing attribute. Items are appended to
     * course_list, which resetCourseList emptied before the request. An empty or malformed reply
     * throws SAXException, which is dropped silently and leaves the list unchanged.
     */
    private void decodeCourseInfo(String xmlText){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            // Matches course elements at any depth, in document order.
            NodeList nodeList = doc.getElementsByTagName("course");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    CourseListItem course = new CourseListItem();
                    course.setCourseID(element.getAttribute("id"));
                    course.setCourseName(element.getAttribute("name"));
                    course_list.add(course);
                }
            }
            // Redraws the rows in the open course dialog.
            courseAdapter.notifyDataSetChanged();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }
    }

    /**
     * Same parsing as decodeCourseInfo, for stream elements; rows appear in the open stream dialog
     * through streamAdapter.
     */
    private void decodeStreamInfo(String xmlText) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("stream");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    StreamListItem stream = new StreamListItem();
                    stream.setStreamID(element.getAttribute("id"));
                    stream.setStreamName(element.getAttribute("name"));
                    stream_list.add(stream);
                }
            }
            streamAdapter.notifyDataSetChanged();


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }

    }

    /**
     * Parses subject elements like decodeCourseInfo, but first adds a placeholder row. Two subject
     * elements therefore give a list of three, with the placeholder at position 0. A parse failure
     * adds nothing, not even the placeholder.
     */
    private void decodeSubjectInfo(String xmlText) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("subject");
            // ID "0" is what the subject listener tests, and the name is what the submit check
            // compares against.
            SubjectListItem nitem = new SubjectListItem();
            nitem.setSubjectID("0");
            nitem.setSubjectName("Please Select a Subject");
            subject_list.add(nitem);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    SubjectListItem subject = new SubjectListItem();
                    subject.setSubjectID(element.getAttribute("id"));
                    subject.setSubjectName(element.getAttribute("name"));
                    subject_list.add(subject);
                }
            }

            subjectAdapter.notifyDataSetChanged();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }

    }

    /**
     * Mirrors decodeSubjectInfo for topic elements, with the "Please Select a Topic" placeholder
     * at position 0.
     */
    private void decodeTopicInfo(String xmlText) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("topic");
            TopicListItem nitem = new TopicListItem();
            nitem.setTopicID("0");
            nitem.setTopicName("Please Select a Topic");
            topic_list.add(nitem);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    TopicListItem topic = new TopicListItem();
                    topic.setTopicID(element.getAttribute("id"));
                    topic.setTopicName(element.getAttribute("name"));
                    topic_list.add(topic);
                }
            }

            topicAdapter.notifyDataSetChanged();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }

    }

    /**
     * Collects every audiolesson element with its id, reader and voice attributes. Three elements
     * give a list of three, and only the id of the first is requested next.
     */
    private void decodeAudioLessons(String xmlText){
        audio_lessons_list = new ArrayList<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("audiolesson");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    AudioLessonsItem audiolesson = new AudioLessonsItem();
                    audiolesson.setID(element.getAttribute("id"));
                    audiolesson.setReader(element.getAttribute("reader"));
                    audiolesson.setVoice(element.getAttribute("voice"));
                    audio_lessons_list.add(audiolesson);
                }
            }

            // With no lessons, the user sees a toast and no further request is made.
            if(nodeList.getLength()==0){
                Toast toast = Toast.makeText(getActivity(), "Audio lessons for this topic is being prepared. Please come back later.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                toast.show();
            }else {
                String audioLessonId = audio_lessons_list.get(0).getID();
                getAudioLessionInfo(audioLessonId);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }

    }

    /**
     * Builds one item per page element from its no, pageURL and mediaURL attributes.
     * AudioLessonActivity receives these pages only through the preferences file, since the Intent
     * carries no extras. A parse failure skips the activity start.
     */
    private void decodeAudioLesson(String xmlText){
        audio_lesson_list = new ArrayList<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputSource is;
        try {
            builder = factory.newDocumentBuilder();
            is = new InputSource(new StringReader(xmlText));
            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("page");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node n = nodeList.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) n;
                    AudioLessonItem audiolesson = new AudioLessonItem();
                    audiolesson.setPageno(element.getAttribute("no"));
                    audiolesson.setPageurl(element.getAttribute("pageURL"));
                    audiolesson.setMediaurl(element.getAttribute("mediaURL"));
                    audio_lesson_list.add(audiolesson);
                }
            }
            // When no pages come back, an earlier "AudioLesson" value is dropped so that lesson
            // is not shown again.
            if(nodeList.getLength()!=0) {
                SharedPreferences sp = getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                // convert the list to a json string
                // from which to restore later
                String jsonStr = new Gson().toJson(audio_lesson_list);

                // Stores the pages under AudioLesson with rtype set to "audio", committed
                // synchronously before the activity starts.
                editor.putString("AudioLesson", jsonStr);
                editor.putString("rtype", "audio");
                editor.commit();
            } else {
                getActivity().getSharedPreferences(APP_ID, Activity.MODE_PRIVATE).edit().remove("AudioLesson").commit();
            }

            // Runs after either branch above, so the activity also starts when the reply had no
            // pages.
            Intent intent = new Intent(getActivity(), AudioLessonActivity.class);
            startActivity(intent);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException | IOException e) {
        }

    }

    /**
     * Clears the label and the list; the adapter check is needed because courseAdapter stays null
     * until the course dialog first opens.
     */
    private void resetCourseList(){
        al_sel_course.setText("");
        if(course_list !=null) {
            course_list.clear();
        }
        if(courseAdapter!=null)courseAdapter.notifyDataSetChanged();
    }

    /**
     * Same as resetCourseList for the stream label, list and adapter.
     */
    private void resetStreamList(){
        al_sel_stream.setText("");
        if(stream_list !=null) {
            stream_list.clear();
        }
        if(streamAdapter!=null)streamAdapter.notifyDataSetChanged();
    }

    /**
     * Has no null checks, so it relies on onCreateView having created topic_list and topicAdapter.
     */
    private void resetTopicList(){
        topic_list.clear();
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * subjectAdapter is created in onCreateView; the checks matter only if this runs earlier.
     */
    private void resetSubjectList(){
        if(subject_list !=null) {
            subject_list.clear();
        }
        if(subjectAdapter!=null)subjectAdapter.notifyDataSetChanged();
    }

    /**
     * Each task class follows the same pattern: doInBackground calls makeRequest off the main
     * thread, and onPostExecute passes the reply to a decode method on the main thread. As inner
     * classes, they hold a reference to this fragment.
     */
    private class TaskGetCourseList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // makeRequest returns an empty string rather than null on failure, so a failed request
            // reaches the decoder and is dropped there as a parse error.
            if(result!=null) {
                decodeCourseInfo(result);
            }

        }
    }

    private class TaskGetStreamList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                decodeStreamInfo(result);
            }

        }
    }

    private class TaskGetSubjectList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                decodeSubjectInfo(result);
            }

        }
    }

    private class TaskGetTopicList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                decodeTopicInfo(result);
            }

        }
    }

    private class TaskGetAudioLessons extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing to show once the user has left this screen
            if(result!=null && getActivity()!=null) {
                // Besides its toast, decodeAudioLessons goes on to start another request whose
                // reply, through decodeAudioLesson, starts an activity.
                decodeAudioLessons(result);
            }

        }
    }

    private class TaskGetAudioLesson extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            return makeRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing to show once the user has left this screen
            if(result!=null && getActivity()!=null) {
                // Writes the pages to preferences and starts AudioLessonActivity; both steps use
                // getActivity().
                decodeAudioLesson(result);
            }

        }
    }

}
