/*
 * Lets the user pick a course, stream, subject and topic, then fetches short-answer questions from
 * the gateway and opens a test screen with them. Each fetch is a one-shot AsyncTask: its
 * background step runs makeRequest, an HTTP GET that returns the body text, and its onPostExecute
 * parses that XML on the UI thread into list items and refreshes the matching adapter. Choices
 * cascade. A course picked in a dialog is saved, the stream dialog fetches streams for the saved
 * course, a picked stream loads subjects, and a picked subject loads topics. SharedPreferences
 * under APP_ID carry these choices between steps, into restoreSaved on the next view creation, and
 * into the question, price and purchase requests.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps one backing list and one adapter per selection level, so each decode method only has to
 * append to a list and notify its adapter.
 */
public class SAQFragment extends Fragment {
	
	EditText    max_questions;
	CheckBox    video_only_saq;
	Button      help_saq;
	Button      saq_change_stream;
	Button      saq_change_course;
	TextView    saq_sel_course;
	TextView    saq_sel_stream;
	/**
	 * Created only when the course dialog opens, so code that touches it outside that dialog
	 * checks for null first.
	 */
	ArrayAdapter<CourseListItem> courseAdapter;
	ArrayAdapter<StreamListItem> streamAdapter;
	/**
	 * Read from a string resource in onCreateView. Every URL is this value joined directly with
	 * "gateway?stype=...", so it needs its own trailing path separator.
	 */
	String GATEWAY_ROOT;
	AppCompatButton btn_submit;
	Spinner         spinner_subject;
	Spinner			spinner_topic;
	private static final String TAG = "ADTM";
	private static final String APP_ID = "com.tortenex.app";
    /**
     * Backing lists shared with the adapters. The decode methods append to them and the reset
     * methods clear them, so a list must be cleared before a new fetch or rows pile up.
     */
    private ArrayList<CourseListItem> course_list;
    private ArrayList<StreamListItem> stream_list;
    private ArrayList<SubjectListItem> subject_list;
    private ArrayList<TopicListItem> topic_list;
    private ArrayList<SAQItem> saqitems_list;
    
    /**
     * Holds the latest task of each kind. An AsyncTask instance can execute only once, so every
     * request builds a new one.
     */
    private TaskGetCourseList      task_course_list;
    private TaskGetStreamList      task_stream_list;
    private TaskGetSubjectList     task_subject_list;
    private TaskGetTopicList 	   task_topic_list;
    private TaskGetSAQuestions     task_get_saq;
    
    private TaskGetSupportPrice    task_get_support_price;
	private TaskUpdatePurchase     task_update_purchase;	
    
    ArrayAdapter<SubjectListItem>  subjectAdapter;
    ArrayAdapter<TopicListItem> topicAdapter;
    
    /**
     * These hold display names, not ids. The names are what the question, price and purchase URLs
     * send.
     */
    String course_selected = "";
    String stream_selected = "";	
    String subject_selected = "";
    String topic_selected = "";
    /**
     * The question count sent as "total" in the list_saq request and saved as "rrequested" when
     * questions arrive.
     */
    String max_q = "";
    /**
     * The number of saqitem elements in the last response, kept as text for the purchase request
     * and the pay dialog.
     */
    String available_questions = "";
    
	/**
	 * Price state for showPayDialog. For example, 10 questions at a unit_price of 5 give a
	 * total_price of 50.0.
	 */
	int no_of_questions = 0;
	String support_item_price = "";
	float total_price = 0;
	int unit_price = 0;
    
	/**
	 * Takes no arguments, so the fragment needs no Bundle and reads all its state from preferences
	 * and the gateway.
	 */
	public static SAQFragment newInstance () {
		
		SAQFragment fragment  = new SAQFragment();
		return fragment;
		
	}
	
	/**
	 * Views and adapters are bound before any fetch or listener can touch them. restoreSaved runs
	 * last because it writes to the views and may start a subject fetch that fills subjectAdapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_saq, container, false);
		btn_submit = (AppCompatButton)view.findViewById(R.id.saq_submit_btn);
		help_saq = (Button)view.findViewById(R.id.help_saq);
		saq_change_stream = (Button)view.findViewById(R.id.saq_change_stream);
		saq_change_course = (Button)view.findViewById(R.id.saq_change_course);
		saq_sel_course = (TextView)view.findViewById(R.id.saq_sel_course);
		saq_sel_stream = (TextView)view.findViewById(R.id.saq_sel_stream);
		
		max_questions = (EditText)view.findViewById(R.id.max_saq);	
		max_questions.setSelected(false);
		// The count field is filtered through MinMaxFilter with bounds "1" and "10". An empty
		// field is later sent as 10 by getSAQuestions.
		max_questions.setFilters(new InputFilter[]{new MinMaxFilter("1", "10")});
		
		video_only_saq = (CheckBox)view.findViewById(R.id.saq_is_video);
				
		spinner_subject = (Spinner)view.findViewById(R.id.spinner_subject_saq);
		spinner_topic = (Spinner)view.findViewById(R.id.spinner_topic_saq);

        // The course and stream lists get adapters only when their dialogs open. Until then a
        // fetch just fills the list.
        course_list = new ArrayList<CourseListItem>();
		stream_list = new ArrayList<StreamListItem>();
		
        subject_list = new ArrayList<SubjectListItem>();
        // The adapter wraps subject_list itself rather than a copy, so appending to the list and
        // calling notifyDataSetChanged is enough to show new rows.
        subjectAdapter = new ArrayAdapter<SubjectListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subject_list);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_subject.setAdapter(subjectAdapter);   
        
        topic_list = new ArrayList<TopicListItem>();
        topicAdapter = new ArrayAdapter<TopicListItem>(getActivity(), android.R.layout.simple_spinner_dropdown_item, topic_list);
        topicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_topic.setAdapter(topicAdapter);   	
	
        // Must be set before getCourseList below, because the request URL is built from it.
        GATEWAY_ROOT = getString(R.string.application_gateway);
	        
        // Preloads courses in the background. The course dialog still clears and refetches them
        // each time it opens.
        getCourseList();
		
        // Every subject pick clears the topic list first, so topics from the previous subject
        // never stay on screen. The topic fetch then uses both the subject's name and its id.
        spinner_subject.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	int sel_pos = parent.getSelectedItemPosition();
                subject_selected = subject_list.get(sel_pos).getSubjectName();
                resetTopicList();
                if (subject_list.get(sel_pos).getSubjectID() != "0") {
                    getTopicList(subject_list.get(sel_pos).getSubjectName(), subject_list.get(sel_pos).getSubjectID());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
  
        // Only the topic name is kept. If the placeholder row is chosen, its text is stored too,
        // and the submit check rejects it.
        spinner_topic.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                int sel_pos = parent.getSelectedItemPosition();            	
                topic_selected = topic_list.get(sel_pos).getTopicName();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Both lists are still empty here. This only positions the spinners on their first row,
        // without animation, before data arrives.
        spinner_subject.setSelected(false);
        spinner_topic.setSelected(false);
        spinner_subject.setSelection(0, false);    
        spinner_topic.setSelection(0, false);
        
		// The current names are saved under the r* keys before validation runs. getSupportPrice
		// and updatePurchase read them from there later.
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
	            editor.putString("rcourse", course_selected);
	            editor.putString("rstream", stream_selected);
	            editor.putString("rsubject", subject_selected);
	            editor.putString("rtopic", topic_selected);
	            editor.commit();
				
				// Compares each spinner item's string form with the placeholder text that
				// decodeSubjectInfo and decodeTopicInfo put first. A null item means no stream has
				// loaded subjects yet, which leads to the toast.
				if ((spinner_subject.getSelectedItem() != null) && (!spinner_subject.getSelectedItem().toString().equals("Please Select a Subject")) && (spinner_topic.getSelectedItem() != null) && (!spinner_topic.getSelectedItem().toString().equals("Please Select a Topic"))) {
					getSAQuestions();
				} else {
					Toast toast = Toast.makeText(getActivity(), "Please Select Course, Stream, Subject & Topic", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			}
		});
	
		help_saq.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Opens the help screen with help_topic set to "saq".
				Intent intent = new Intent(getActivity(), HelpContextActivity.class);
				Bundle b = new Bundle();
				b.putString("help_topic", "saq");
				intent.putExtras(b); 
				SAQFragment.this.startActivity(intent);				
			}
		});
		
		// The editor is created together with this listener inside onCreateView and reused on
		// every click. Each commit writes whatever it has gathered so far.
		saq_change_course.setOnClickListener(new OnClickListener() {
			SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			
			@Override
			public void onClick(View v) {
				// Clears all four levels so no stream, subject or topic from the old course
				// survives. It then starts a fresh course fetch and shows the dialog straight
				// away.
				resetCourseList();
				resetStreamList();
				resetSubjectList();
				resetTopicList();
				getCourseList();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Please Choose a Course");				
				// Made after the fetch is started but before its onPostExecute can run on this
				// same UI thread. So decodeCourseInfo finds this adapter and the rows appear
				// inside the open dialog.
				courseAdapter = new ArrayAdapter<CourseListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, course_list);			       
				// Passing -1 leaves no row checked. Each tap saves the course name and id at once,
				// and the dialog stays open until OK is pressed.
				builder.setSingleChoiceItems(courseAdapter, -1, new DialogInterface.OnClickListener() {
					@Override
			           public void onClick(DialogInterface dialog, int which) {
						String selected_course = course_list.get(which).getCourseName();
						editor.putString("saq_course_name", course_list.get(which).getCourseName());						
						editor.putString("saq_course_id", course_list.get(which).getCourseID());
						editor.commit();
						course_selected = selected_course;
						saq_sel_course.setText(course_list.get(which).getCourseName());
						saq_change_course.setText("Change");
					}
				});
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
			           public void onClick(DialogInterface dialog, int which) {

					}
				});
				AlertDialog alert = builder.create();
				alert.show();			
			}
		});
		
		// The stream fetch uses the course name saved in preferences, not course_selected. Both
		// are set together by the course dialog and by restoreSaved.
		saq_change_stream.setOnClickListener(new OnClickListener() {
			SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			
			@Override
			public void onClick(View v) {		
				resetStreamList();
				getStreamList(sharedpreferences.getString("saq_course_name", null));
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Please Choose a stream");				
				// As with courses, the adapter exists before the response is decoded. That lets
				// decodeStreamInfo call notifyDataSetChanged on it without a null check.
				streamAdapter = new ArrayAdapter<StreamListItem>(getActivity().getApplicationContext(), R.layout.custom_list_item_single_choice, stream_list);			       
				// Picking a stream clears the subjects and fetches new ones by stream name. Topics
				// are cleared later, when the subject spinner reports a selection.
				builder.setSingleChoiceItems(streamAdapter, -1, new DialogInterface.OnClickListener() {
					@Override
			           public void onClick(DialogInterface dialog, int which) {
						String selected_stream = stream_list.get(which).getStreamName();
						editor.putString("saq_stream_name", stream_list.get(which).getStreamName());						
						editor.putString("saq_stream_id", stream_list.get(which).getStreamID());
						editor.commit();
						
						saq_sel_stream.setText(stream_list.get(which).getStreamName());
						saq_change_stream.setText("Change");
						stream_selected = selected_stream;
						resetSubjectList();						
						getSubjectList(stream_list.get(which).getStreamName());
					}
				});
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
			           public void onClick(DialogInterface dialog, int which) {

					}
				});
				
				// create alert dialog
				AlertDialog alert = builder.create();
				alert.show();			
			}
		});
		
		restoreSaved();
		
		return view;
		
	}

	/**
	 * Restores the names saved by the two dialogs. When a stream is saved, it refetches that
	 * stream's subjects so the subject spinner is filled without reopening any dialog.
	 */
	private void restoreSaved() {
		SharedPreferences sharedpreferences = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);			
		
		String saq_course = sharedpreferences.getString("saq_course_name",null);
		if (saq_course != null) {
			course_selected = saq_course;
			saq_sel_course.setText(saq_course);
			saq_change_course.setText("Change");
		} else {
			saq_change_course.setText("Select");
		}    
		
		String saq_stream = sharedpreferences.getString("saq_stream_name", null);
		if (saq_stream != null) {
			stream_selected = saq_stream;
			saq_sel_stream.setText(saq_stream);
			saq_change_stream.setText("Change");
			getSubjectList(saq_stream);			
		} else {
			saq_change_stream.setText("Select");
		}    
	}

	/**
	 * Runs on a task's background thread. It returns the body with each line ending in "\n". For a
	 * status other than 200, or on any exception, it returns an empty string rather than null, and
	 * that empty text then fails to parse in the decode methods.
	 */
	public String makeRequest(String dest) {
		StringBuilder builder = new StringBuilder();
		HttpURLConnection httpClient = null;
		try {
			URL url = new URL(dest);
			httpClient = (HttpURLConnection) url.openConnection();
			if (httpClient != null) {                      				
				// Only the connect step is bounded, at 10000 ms. Reading the body uses the
				// connection's default timeout.
				httpClient.setConnectTimeout(10000);
				httpClient.setRequestMethod("GET");
				httpClient.setDoInput(true);
				httpClient.setDoOutput(false);
				if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader read = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));					
					String line;
					while ((line = read.readLine()) != null) {
						builder.append(line + "\n");
					}
					read.close();
					httpClient.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also released after a failed status or read
			if (httpClient != null) {
				httpClient.disconnect();
			}
		}
		return builder.toString();
	}

	/**
	 * Each decode method builds a fresh factory and builder through this helper, so every parse
	 * gets the empty-content entity resolver.
	 */
	private static DocumentBuilder newDocumentBuilder(DocumentBuilderFactory factory) throws ParserConfigurationException {
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		// External entities resolve to empty content so responses cannot pull in outside resources
		documentBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return documentBuilder;
	}
	
	/**
	 * The network call runs in doInBackground, off the UI thread. The decode runs in
	 * onPostExecute, on the UI thread, where the list and adapter may be changed. The stream,
	 * subject, topic, price and purchase tasks below follow the same pattern.
	 */
	private class TaskGetCourseList extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeCourseInfo(s);
			}
		}
	}
	
	private class TaskGetStreamList extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeStreamInfo(s);
			}
		}
	}
	
	private class TaskGetSubjectList extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeSubjectInfo(s);
			}
		}
	}
	
	private void getCourseList () {
    	// The medium is fixed to ENGLISH here, while getSAQuestions reads "medium" from
    	// preferences.
    	String dest = GATEWAY_ROOT + "gateway?stype=get_course_list&medium=ENGLISH";
    	task_course_list = new TaskGetCourseList();
    	task_course_list.execute(dest);	
	}
	
	private void getStreamList (String course) {		
    	// Uri.encode escapes the course name, so spaces or ampersands in it cannot split the
    	// query.
    	String dest = GATEWAY_ROOT + "gateway?stype=get_streams_list&course=" + Uri.encode(course);
    	task_stream_list = new TaskGetStreamList();
    	task_stream_list.execute(dest);	
	}
	
	private void getSubjectList (String stream) {	
    	String dest = GATEWAY_ROOT + "gateway?stype=get_subject_list&stream=" + Uri.encode(stream);
    	task_subject_list = new TaskGetSubjectList();
    	task_subject_list.execute(dest);	
	}

	/**
	 * The stream name comes from preferences, and qtype=saq is always sent with it.
	 */
	private void getTopicList (String subject, String sub_id) {		
		SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		String stream = settings.getString("saq_stream_name", null);
    	String dest = GATEWAY_ROOT + "gateway?stype=get_topic_list&subject=" + Uri.encode(subject) + "&subject_id=" + Uri.encode(sub_id) + "&qtype=saq" + "&stream=" + Uri.encode(stream);
    	task_topic_list = new TaskGetTopicList();
    	task_topic_list.execute(dest);	
	}
	
	/**
	 * Appends a CourseListItem for every course element at any depth. A missing attribute comes
	 * back from getAttribute as an empty string. For example, a response of <courses><course
	 * id="3" name="Science"/></courses> adds one item with id 3 and name Science. A parse or I/O
	 * failure leaves the list as it was and shows no message.
	 */
	private void decodeCourseInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("course");
			for (int i=0; i < list.getLength(); i++) {
				Node subnode = list.item(i);
				if(subnode.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element) subnode;
					CourseListItem sItem = new CourseListItem();
					sItem.setCourseID(element.getAttribute("id"));
					sItem.setCourseName(element.getAttribute("name"));
					course_list.add(sItem);
				}
			}
			if (courseAdapter != null) {
				courseAdapter.notifyDataSetChanged();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}
	
	/**
	 * Only the stream dialog starts a stream fetch, and it creates streamAdapter before this can
	 * run. So the adapter is present here.
	 */
	private void decodeStreamInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("stream");
			for (int i=0; i < list.getLength(); i++) {
				Node subnode = list.item(i);
				if(subnode.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element) subnode;
					StreamListItem sItem = new StreamListItem();
					sItem.setStreamID(element.getAttribute("id"));
					sItem.setStreamName(element.getAttribute("name"));
					stream_list.add(sItem);
				}
			}
			streamAdapter.notifyDataSetChanged();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}
	
	/**
	 * When parsing succeeds, a placeholder row with id "0" is inserted before the server rows. For
	 * example, three subject elements give four rows, and spinner position 1 is the first real
	 * subject. If parsing fails, no placeholder is added and the list stays as it was.
	 */
	private void decodeSubjectInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {	
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("subject");
			SubjectListItem sItem = new SubjectListItem();
			sItem.setSubjectID("0");
			sItem.setSubjectName("Please Select a Subject");
			subject_list.add(sItem);
			for (int i=0; i < list.getLength(); i++) {
				Node subnode = list.item(i);
				if(subnode.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element) subnode;
					sItem = new SubjectListItem();
					sItem.setSubjectID(element.getAttribute("id"));
					sItem.setSubjectName(element.getAttribute("name"));
					subject_list.add(sItem);
				}
			}
			subjectAdapter.notifyDataSetChanged();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}
	
	/**
	 * Mirrors decodeSubjectInfo: a "Please Select a Topic" row with id "0" goes first, then one
	 * row per topic element.
	 */
	private void decodeTopicInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("topic");
			TopicListItem sItem = new TopicListItem();
			sItem.setTopicID("0");
			sItem.setTopicName("Please Select a Topic");
			topic_list.add(sItem);
			for (int i=0; i < list.getLength(); i++) {
				Node subnode = list.item(i);
				if(subnode.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element) subnode;
					sItem = new TopicListItem();
					sItem.setTopicID(element.getAttribute("id"));
					sItem.setTopicName(element.getAttribute("name"));
					topic_list.add(sItem);
				}
			}
			topicAdapter.notifyDataSetChanged();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}
	
	private class TaskGetTopicList extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeTopicInfo(s);
			}
		}
	}
	
	/**
	 * Reads the medium from preferences and the question count from the text field. Course,
	 * stream, subject and topic come from the fields the dialogs and spinners have set.
	 */
	private void getSAQuestions() {
		SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		String med = settings.getString("medium", null);
		max_q = max_questions.getText().toString();
		// With an empty field, 10 questions are requested.
		if (max_q.equals("")) max_q = "10";
		String is_video_only = "false";
		if (video_only_saq.isChecked()) is_video_only = "true";
    	// The names are URL-encoded. The other values are appended as they are.
    	String dest = GATEWAY_ROOT + "gateway?stype=list_saq" + "&total=" + max_q + "&medium=" + med + "&course=" + Uri.encode(course_selected) + "&stream=" + Uri.encode(stream_selected) + "&subject=" + Uri.encode(subject_selected) + "&topic=" + URLEncoder.encode(topic_selected) + "&showvideoonly=" + is_video_only;
    	// Submitting builds a new task each time. An earlier request that is still running will
    	// also decode its own result when it finishes.
    	task_get_saq = new TaskGetSAQuestions();
    	task_get_saq.execute(dest);
	}
	
	/**
	 * Unlike the other tasks, this one checks that the fragment is attached. That check matters
	 * because decodeSAQuestions needs getActivity both for preferences and for starting the test
	 * activity.
	 */
	private class TaskGetSAQuestions extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			// Nothing to show once the user has left this screen
			if (s!= null && getActivity() != null) {
				decodeSAQuestions(s);
			}
		}
	}
	
	/**
	 * "total" comes from the first questions element and defaults to "0". retCount is the number
	 * of saqitem elements. Each saqitem supplies the text and videoid attribute of its first
	 * question element. For example, total="25" with 10 saqitems saves rtotal "25", sets
	 * available_questions to "10", and opens the test.
	 */
	private void decodeSAQuestions(String requestresult) {
		
		saqitems_list = new ArrayList<SAQItem>();
		String total = "0";
		int retCount = 0;
		
		SAQItem saqitem = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();

			Node node;
			Element element;
			
			node = document.getElementsByTagName("questions").item(0);
			if(node != null && node.getNodeType() == Node.ELEMENT_NODE){
				element = (Element) node;
				total= element.getAttribute("total");
			}
			
			NodeList items = document.getElementsByTagName("saqitem");
			retCount = items.getLength();
			
			for (int i=0; i < items.getLength(); i++) {
				Node subnode = items.item(i);
				if(subnode.getNodeType() == Node.ELEMENT_NODE){
					element = (Element) subnode;
					saqitem = new SAQItem();
					
					NodeList qlist = element.getElementsByTagName("question");
					Element qelement = (Element)qlist.item(0);
					String question = qelement.getTextContent();
					String vidid = qelement.getAttribute("videoid");
					saqitem.setQuestion(question);
					saqitem.setVideoid(vidid);					
					saqitems_list.add(saqitem);
				}
			}
			
			// With no returned items, or a total of "0", nothing is saved or opened and no message
			// is shown.
			if ((retCount > 0) && !total.equals("0")) {
				SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
	            Gson gson = new Gson();	  			
	            // The list is serialized to JSON and committed under "SAQTest" before
	            // startActivity, so SAQTestActivity can read it from the same preferences.
	            String saqJson = gson.toJson(saqitems_list);
	            editor.putString("SAQTest", saqJson);
	            editor.putString("rtype", "saq");
	            editor.putString("rrequested", max_q);
	            editor.putString("rtotal", total); 
	            editor.commit();
	            no_of_questions = retCount;
	            available_questions = String.valueOf(retCount);
	            Intent myIntent = new Intent(getActivity(), SAQTestActivity.class);    		
			    startActivity(myIntent);
   			    // Runs after available_questions is set above, so the purchase request reports the
   			    // number of questions actually returned.
   			    updatePurchase();
			}
			
		} catch (ParserConfigurationException | IOException | SAXException e) {
		}
	}

	/**
	 * Takes the "amount" attribute of the first price element as text in support_item_price and as
	 * an int in unit_price. unit_price is the per-question cost that showPayDialog multiplies.
	 */
	private void decodeSupportPriceInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("price");
			Node node = list.item(0);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element) node;
				support_item_price = element.getAttribute("amount");
				int val = Integer.parseInt(support_item_price);
				unit_price = Integer.parseInt(support_item_price);
				SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
				String premium = settings.getString("premium", null);
			}
			int retCount = list.getLength();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}
	
	/**
	 * Course, stream and subject come from the r* keys the submit button saves, and are appended
	 * as stored.
	 */
	private void getSupportPrice (String type) {
		SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);		
		String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String topic = settings.getString("rtopic", null);
    	String dest = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + type + "&medium=" + medium + "&course=" + course + "&stream=" + stream + "&subject=" + subject;
    	task_get_support_price = new TaskGetSupportPrice();
    	task_get_support_price.execute(dest);		
	}
	
	private class TaskGetSupportPrice extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeSupportPriceInfo(s);
			}
		}
	}
	
	
	/**
	 * Reads the "status" attribute of the first price element. If there is no price element,
	 * trans_status stays empty.
	 */
	private void decodeUpdatePurchaseInfo(String requestresult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			DocumentBuilder documentBuilder = newDocumentBuilder(factory);
			document = documentBuilder.parse(new InputSource(new StringReader(requestresult)));
			document.getDocumentElement().normalize();
			NodeList list = document.getElementsByTagName("price");
			Node node = list.item(0);
			String trans_status = "";
			if(node != null && node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)node;
				trans_status = element.getAttribute("status");
				if (trans_status.equals("success")){
				}
			}
			int retCount = list.getLength();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}	
	
	private class TaskUpdatePurchase extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return makeRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			if (s!= null) {
				decodeUpdatePurchaseInfo(s);
			}
		}
	}
	
	/**
	 * The product is computed in int and then stored as a float. For example, 10 × 5 gives 50.0.
	 * Figures are shown only when the "premium" preference is "true"; any other value shows zero
	 * cost.
	 */
	public void showPayDialog(){
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle("SAQ Test");		
		total_price = no_of_questions * unit_price;
		
		SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		String premium = settings.getString("premium", null);
		if (premium.equals("true")) {
			builder.setMessage("Total No. of questions = " + available_questions + "\nCost per question = " + unit_price + "\nTotal amount = Rs. " + total_price);
		} else {
			builder.setMessage("Total No. of questions = " + available_questions + "\nCost per question = 0" + "\nTotal amount = Rs. 0" );
		}		
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the dialog, and Continue only dismisses it.
				dialog.cancel();
			}
		});
		
		builder.show();		
	}
	
	/**
	 * Sends the returned question count together with the user id and auth token read from
	 * preferences. Course, stream and subject come from the r* keys.
	 */
	private void updatePurchase() {
		SharedPreferences settings = getActivity().getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        String medium = settings.getString("medium", null);
        String course = settings.getString("rcourse", null);
        String stream = settings.getString("rstream", null);
        String subject = settings.getString("rsubject", null);
        String user = settings.getString("userID", null);
        String authtoken = settings.getString("authToken", null);
        String total_q = available_questions; 

    	String dest = GATEWAY_ROOT + "gateway?stype=update_support_view&type=saq&medium=" + medium + "&course=" + course + "&stream=" + stream + "&subject=" + subject + "&quantity=" + total_q + "&user_id=" + user + "&authToken=" + authtoken;
    	task_update_purchase = new TaskUpdatePurchase();
    	task_update_purchase.execute(dest);	
	}
	
	/**
	 * Also blanks the displayed course name. The null check on the adapter is needed because
	 * courseAdapter exists only after the course dialog has opened once.
	 */
	private void resetCourseList() {
		saq_sel_course.setText("");
		if  (course_list != null) course_list.clear();
		if (courseAdapter != null) courseAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Blanks the displayed stream name. streamAdapter may still be null if the stream dialog has
	 * never opened.
	 */
	private void resetStreamList() {
		saq_sel_stream.setText("");
		if  (stream_list != null) stream_list.clear();
		if (streamAdapter != null) streamAdapter.notifyDataSetChanged();	
	}		
	
	/**
	 * No null checks are needed, because topic_list and topicAdapter are both created in
	 * onCreateView before any caller can run.
	 */
	private void resetTopicList() {
        topic_list.clear();
        topicAdapter.notifyDataSetChanged();  						
	}
	
	/**
	 * Clears the subjects, including the placeholder row, so the next decodeSubjectInfo starts
	 * again with exactly one placeholder.
	 */
	private void resetSubjectList() {
		if (subject_list != null) subject_list.clear();
		if (subjectAdapter != null) subjectAdapter.notifyDataSetChanged();
	}
}
