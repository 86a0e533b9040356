/*
 * Lets the learner review a finished multiple-choice test one question at a time, with the option
 * cards coloured to show the learner's pick, the correct option, or a skip. The question list and
 * total come from JSON and strings saved in shared preferences by an earlier screen. onCreate
 * reads them, wires the buttons and calls loadQuestion(0). loadQuestion resets the shared widgets
 * and then calls markResults. The answer button calls getMediaURL, which runs makeRequest in a
 * TaskGetMediaURL; decodeMediaURL then handles the reply on the main thread, calls updatePurchase
 * and opens the video player. updatePurchase depends on getMediaURL having already set
 * GATEWAY_ROOT.
 */
package com.tortenex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class ReviewActivity extends AppCompatActivity {
	private static final String TAG = "ADTM";
	private static final String APP_ID = "com.tortenex.app";
	/**
	 * Painted on all four option cards when the question was skipped, before the correct card is
	 * repainted.
	 */
	private static final String COLOR_SKIP_ANS = "#f44336";
	/**
	 * Painted on the correct option's card in every case, and used for the tip text when the
	 * learner answered correctly.
	 */
	private static final String COLOR_RIGHT_ANS = "#4caf50";
	/**
	 * Painted on the learner's chosen card when it is wrong; loadQuestion also sets it as the
	 * default tip text colour.
	 */
	private static final String COLOR_WRONG_ANS = "#3f51b5";
	String video_id = "";
	String media_url = "";
	/**
	 * Set by getMediaURL and getSupportPrice. updatePurchase reads it without setting it, so it
	 * relies on getMediaURL having run first. That holds because updatePurchase is only called
	 * from decodeMediaURL.
	 */
	String GATEWAY_ROOT;
	String support_item_price = "";

	AppCompatButton next_btn;
	Button reportError;
	AppCompatButton mcq_answer_btn;
	TextView time_counter;
	TextView mcq_question_counter;
	TextView mcq_question_title;
	TextView tip_selected;

	WebView wv_mcq_question;
	private CardView rmcq_question_cv;
	private CardView rmcq_option1_cv;
	private CardView rmcq_option2_cv;
	private CardView rmcq_option3_cv;
	private CardView rmcq_option4_cv;
	WebView wv_mcq_option1;
	WebView wv_mcq_option2;
	WebView wv_mcq_option3;
	WebView wv_mcq_option4;


	RadioButton rb_1;
	RadioButton rb_2;
	RadioButton rb_3;
	RadioButton rb_4;

    /**
     * Both are captured in onCreate before any question is marked, so loadQuestion can restore the
     * unmarked look on every widget it reuses.
     */
    ColorStateList cardOldColors;
    ColorStateList oldColors;

	/**
	 * Zero-based index into mcqitems_list. total_q is the count read from the "rtotal" preference.
	 */
	int current_q;
	int total_q;

	/**
	 * Becomes true once the last question is shown, and nothing in this class sets it back to
	 * false. From then on the next button finishes the activity.
	 */
	Boolean test_last_question = false;
	Boolean review_last_question = false;

	private ArrayList<MCQItem> mcqitems_list;
	private TaskGetMediaURL task_get_media_url;
	private TaskGetSupportPrice task_get_support_price;
	private TaskUpdatePurchase task_update_purchase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		SharedPreferences pref = getSharedPreferences(APP_ID, MODE_PRIVATE);
		// "rtotal" must hold integer text. If it is missing, getString returns null and parseInt
		// throws.
		total_q = Integer.parseInt(pref.getString("rtotal", null));

		next_btn = (AppCompatButton) findViewById(R.id.btn_next_rmcq);
		reportError = (Button) findViewById(R.id.reportError);
		time_counter = (TextView) findViewById(R.id.rmcq_time_counter);
		mcq_question_counter = (TextView) findViewById(R.id.rmcq_question_counter);
		mcq_question_title = (TextView) findViewById(R.id.rmcq_question_title);
		wv_mcq_question = (WebView) findViewById(R.id.rmcq_question);
		mcq_answer_btn = (AppCompatButton) findViewById(R.id.mcq_answer_btn);


		rmcq_question_cv = (CardView) findViewById(R.id.rmcq_question_cv);
		rmcq_option1_cv = (CardView) findViewById(R.id.rmcq_option1_cv);
		rmcq_option2_cv = (CardView) findViewById(R.id.rmcq_option2_cv);
		rmcq_option3_cv = (CardView) findViewById(R.id.rmcq_option3_cv);
		rmcq_option4_cv = (CardView) findViewById(R.id.rmcq_option4_cv);

		// The fourth card's colour stands for all four cards, so every card must share the same
		// default background in the layout.
		cardOldColors=rmcq_option4_cv.getCardBackgroundColor();

		wv_mcq_option1 = (WebView) findViewById(R.id.rmcq_option1);
		wv_mcq_option2 = (WebView) findViewById(R.id.rmcq_option2);
		wv_mcq_option3 = (WebView) findViewById(R.id.rmcq_option3);
		wv_mcq_option4 = (WebView) findViewById(R.id.rmcq_option4);

		rb_1 = (RadioButton) findViewById(R.id.rop1);
		rb_2 = (RadioButton) findViewById(R.id.rop2);
		rb_3 = (RadioButton) findViewById(R.id.rop3);
		rb_4 = (RadioButton) findViewById(R.id.rop4);

		oldColors =  rb_1.getTextColors();

		tip_selected = (TextView) findViewById(R.id.tip_selected);



		Gson gson = new Gson();
		String json = pref.getString("MCQTest", null);
		mcqitems_list = new ArrayList<>();
		// Replaces the empty list just created. With no "MCQTest" entry, Gson returns null for
		// null input. The list needs at least total_q items, because loadQuestion indexes up to
		// total_q - 1.
		mcqitems_list = gson.fromJson(json, new TypeToken<ArrayList<MCQItem>>(){}.getType());


		next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard stops the index from running past the end. For example, with total_q 5
				// and current_q 3, a tap loads index 4, which sets test_last_question, and the
				// following tap calls finish.
				if (test_last_question){
					finish();
				}
				else if (current_q < total_q -1){
					loadQuestion(current_q + 1);
				}
			}
		});

		mcq_answer_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is only visible when the video id is not "0" (see loadQuestion), so
				// the id used here refers to a video.
				String videoid = mcqitems_list.get(current_q).getVideoid();
				video_id = videoid;
				getMediaURL(video_id);
			}
		});

		reportError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report screen receives only the question id, under the extra key
				// "questionid".
				String questionid = mcqitems_list.get(current_q).getQuestionid();
				Intent i = new Intent(getApplicationContext(), ReportErrorActivity.class);
				Bundle extras = new Bundle();
				extras.putString("questionid", questionid);
				i.putExtras(extras);
				startActivity(i);

			}
		});


		// Runs after the list is loaded and the listeners are set, since loadQuestion reads both.
		loadQuestion(0);

	}

	/**
	 * The same radio buttons, cards and tip label are reused for every question, and markResults
	 * only touches the options it marks. So every widget is first reset to its captured default,
	 * otherwise marks from the previous question would stay visible. The radio buttons are
	 * disabled, which leaves the review read-only.
	 */
	private void loadQuestion(int q_num){
		current_q = q_num;
		mcq_question_counter.setText((current_q + 1) + "/" + total_q);
		mcq_question_title.setText("Question:" + (current_q + 1));

		String question = mcqitems_list.get(q_num).getQuestion();
		String op1 = mcqitems_list.get(q_num).getOption1();
		String op2 = mcqitems_list.get(q_num).getOption2();
		String op3 = mcqitems_list.get(q_num).getOption3();
		String op4 = mcqitems_list.get(q_num).getOption4();

		rb_1.setEnabled(false);
		rb_2.setEnabled(false);
		rb_3.setEnabled(false);
		rb_4.setEnabled(false);

		rb_1.setChecked(false);
		rb_2.setChecked(false);
		rb_3.setChecked(false);
		rb_4.setChecked(false);

		rb_1.setTextColor(oldColors);
		rb_2.setTextColor(oldColors);
		rb_3.setTextColor(oldColors);
		rb_4.setTextColor(oldColors);

		rb_1.setTypeface(Typeface.DEFAULT);
		rb_2.setTypeface(Typeface.DEFAULT);
		rb_3.setTypeface(Typeface.DEFAULT);
		rb_4.setTypeface(Typeface.DEFAULT);

		rmcq_option1_cv.setCardBackgroundColor(cardOldColors);
		rmcq_option2_cv.setCardBackgroundColor(cardOldColors);
		rmcq_option3_cv.setCardBackgroundColor(cardOldColors);
		rmcq_option4_cv.setCardBackgroundColor(cardOldColors);

		tip_selected.setTextColor(Color.parseColor(COLOR_WRONG_ANS));

		// A video id of "0" means the question has no answer video, so the button is hidden.
		// getVideoid must not return null, or equals throws.
		if (mcqitems_list.get(q_num).getVideoid().equals("0"))
			mcq_answer_btn.setVisibility(View.INVISIBLE);
		else
			mcq_answer_btn.setVisibility(View.VISIBLE);

		// Question and option text are HTML fragments, rendered with no base URL as UTF-8
		// text/html.
		wv_mcq_question.loadDataWithBaseURL(null, question, "text/html", "UTF-8", null);
		wv_mcq_option1.loadDataWithBaseURL(null, op1, "text/html", "UTF-8", null);
		wv_mcq_option2.loadDataWithBaseURL(null, op2, "text/html", "UTF-8", null);
		wv_mcq_option3.loadDataWithBaseURL(null, op3, "text/html", "UTF-8", null);
		wv_mcq_option4.loadDataWithBaseURL(null, op4, "text/html", "UTF-8", null);

		// Must come after the reset above, because marking only overwrites the styles it needs.
		markResults(current_q);


		// The displayed number is current_q + 1. With total_q 10, index 9 gives 10 == 10, so the
		// label changes to Finish.
		if (current_q+1 == total_q) {
			test_last_question = true;
			next_btn.setText("Finish");
		}
	}

	/**
	 * Answers are compared as strings "1" to "4"; any other value leaves every option unmarked.
	 * There are three cases: skipped, correct, or wrong. In each case the correct option ends up
	 * bold, checked and in the right-answer colour.
	 */
	private void markResults(int q_num){
		String correct_answer = mcqitems_list.get(q_num).getAnswer();
		String user_answer = mcqitems_list.get(q_num).getUserinput();

		// For a skipped question all four cards are painted the skip colour, then the correct card
		// is repainted. The tip text keeps the wrong-answer colour set by loadQuestion, and the
		// early return keeps the later branches, which would call equals on null, from running.
		if (user_answer == null) { // Skipped the question
			rmcq_option1_cv.setCardBackgroundColor(Color.parseColor(COLOR_SKIP_ANS));
			rmcq_option2_cv.setCardBackgroundColor(Color.parseColor(COLOR_SKIP_ANS));
			rmcq_option3_cv.setCardBackgroundColor(Color.parseColor(COLOR_SKIP_ANS));
			rmcq_option4_cv.setCardBackgroundColor(Color.parseColor(COLOR_SKIP_ANS));

			if (correct_answer.equals("1")) {
				rb_1.setChecked(true);
				rb_1.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option1_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			}
			else if (correct_answer.equals("2")){
				rb_2.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option2_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_2.setChecked(true);
			}
			else if (correct_answer.equals("3")){
				rb_3.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option3_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_3.setChecked(true);
			}
			else if (correct_answer.equals("4")){
				rb_4.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option4_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_4.setChecked(true);
			}
			return;
		}

		// Only in this case does the tip text switch to the right-answer colour.
		if (correct_answer.equals(user_answer)) { // correct answer
			tip_selected.setTextColor(Color.parseColor(COLOR_RIGHT_ANS));

			if (user_answer.equals("1")) {
				rb_1.setChecked(true);
				rb_1.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option1_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			} else if (user_answer.equals("2")) {
				rb_2.setChecked(true);
				rb_2.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option2_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			} else if (user_answer.equals("3")) {
				rb_3.setChecked(true);
				rb_3.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option3_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			} else if (user_answer.equals("4")) {
				rb_4.setChecked(true);
				rb_4.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option4_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			}
		}
		else { // wrong answer

			// The learner's pick is painted first and the correct option second. Because the two
			// differ here, the learner sees both cards, each in its own colour.
			if (user_answer.equals("1")) {
				rb_1.setChecked(true);
				rb_1.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option1_cv.setCardBackgroundColor(Color.parseColor(COLOR_WRONG_ANS));
			} else if (user_answer.equals("2")) {
				rb_2.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option2_cv.setCardBackgroundColor(Color.parseColor(COLOR_WRONG_ANS));
				rb_2.setChecked(true);
			} else if (user_answer.equals("3")) {
				rb_3.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option3_cv.setCardBackgroundColor(Color.parseColor(COLOR_WRONG_ANS));
				rb_3.setChecked(true);
			} else if (user_answer.equals("4")) {
				rb_4.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option4_cv.setCardBackgroundColor(Color.parseColor(COLOR_WRONG_ANS));
				rb_4.setChecked(true);
			}

			if (correct_answer.equals("1")) {
				rb_1.setChecked(true);
				rb_1.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option1_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
			}
			else if (correct_answer.equals("2")){
				rb_2.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option2_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_2.setChecked(true);
			}
			else if (correct_answer.equals("3")){
				rb_3.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option3_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_3.setChecked(true);
			}
			else if (correct_answer.equals("4")){
				rb_4.setTypeface(Typeface.DEFAULT_BOLD);
				rmcq_option4_cv.setCardBackgroundColor(Color.parseColor(COLOR_RIGHT_ANS));
				rb_4.setChecked(true);
			}
		}

	}

	/**
	 * Builds a get_media_info query from the video id plus the stored user id and auth token. The
	 * request runs off the main thread, and a new task is created for each call because an
	 * AsyncTask instance can run only once.
	 */
	private void getMediaURL(String videoid){

		GATEWAY_ROOT = getString(R.string.application_gateway);
		SharedPreferences pref = getSharedPreferences(APP_ID, MODE_PRIVATE); // accessing stored data
		String userid = pref.getString("userID", null);
		String authToken = pref.getString("authToken",null);
		String gatewaySuffix = GATEWAY_ROOT +"gateway?stype=get_media_info&video_id=" + videoid + "&user_id=" + userid + "&authToken=" + authToken;
		task_get_media_url = new TaskGetMediaURL();
		task_get_media_url.execute(new String[]{gatewaySuffix});

	}

	/**
	 * Runs on the main thread from onPostExecute. It takes the url attribute of the first media
	 * element. If no media element is present, nothing happens. A failed request returns an empty
	 * body, which fails to parse and is dropped silently in the SAX/IO catch.
	 */
	private void decodeMediaURL(String response){
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Entity references are kept as reference nodes in the tree rather than replaced by their
		// text.
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {

			docBuilder = docFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = docBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("media");


			Node nNode = nList.item(0);
			if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				media_url = eElement.getAttribute("url");
				// Records the view before opening the player, which receives the URL under the
				// extra key "cURI".
				updatePurchase();
                Intent i = new Intent(this, VideoPlayerActivity.class);
                Bundle extras = new Bundle();
				extras.putString("cURI", media_url);
                i.putExtras(extras);
                startActivity(i);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}

	/**
	 * Performs a blocking GET and is only called from the tasks' doInBackground. It returns the
	 * body with each line ended by "\n". A non-200 status or any exception gives an empty string,
	 * never null.
	 */
	public String makeRequest(String url) {

		StringBuilder builder = new StringBuilder();
		HttpURLConnection client = null;
		try {

			URL obj = new URL(url);
			client = (HttpURLConnection) obj.openConnection();

			if(client != null) // Connect if able
			{
				// Server configuration
				client.setConnectTimeout(10000);  // wait for 10 seconds for connection
				client.setRequestMethod("GET");
				client.setDoInput(true);
				client.setDoOutput(false);

				// Connect to server
				if(client.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream content = client.getInputStream();
					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while((s = buffer.readLine()) != null)
					{
						// readLine strips line terminators, so one newline is added back per line.
						builder.append(s + "\n");
					}
					buffer.close();
					client.disconnect();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also released after a failed status or read
			if (client != null) {
				client.disconnect();
			}
		}
		return builder.toString();
	}

	/**
	 * Builds a get_support_price query from the item type and the stored medium, course, stream
	 * and subject. The reply flows through TaskGetSupportPrice into decodeSupportPriceInfo and
	 * then showPayDialog.
	 */
	private void getSupportPrice(String item_type){
		SharedPreferences pref = getSharedPreferences(APP_ID, 0); // accessing stored data

		String medium = pref.getString("medium", null);
		String course = pref.getString("rcourse",null);
		String stream = pref.getString("rstream", null);
		String subject = pref.getString("rsubject", null);
		String topic = pref.getString("rtopic", null);

		GATEWAY_ROOT = getString(R.string.application_gateway);
		String gatewaySuffix = GATEWAY_ROOT + "gateway?stype=get_support_price&type=" + item_type + "&medium=" + medium
				+ "&course=" + course + "&stream=" + stream + "&subject=" + subject;
		task_get_support_price = new TaskGetSupportPrice();
		task_get_support_price.execute(new String[]{gatewaySuffix});

	}

	/**
	 * Stores the amount attribute of the first price element in support_item_price before showing
	 * the dialog, which reads that field. The amount must be integer text for parseInt to succeed.
	 */
	private void decodeSupportPriceInfo(String response){
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {

			docBuilder = docFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = docBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("price");


			Node nNode = nList.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				support_item_price = eElement.getAttribute("amount");
				int price = Integer.parseInt(support_item_price);
				showPayDialog();
			}



			int count = nList.getLength();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}

	/**
	 * The "premium" preference must be present. When it equals "true", the message shows
	 * support_item_price; otherwise it shows a cost of zero. Cancel closes the dialog.
	 */
	public void showPayDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("View Answer Video");


		SharedPreferences pref = getSharedPreferences(APP_ID, 0);
		String ispremium = pref.getString("premium", null);

		if (ispremium.equals("true"))
			dialog.setMessage("Cost per view is Rs." + support_item_price);
		else
			dialog.setMessage("Cost per view is Re. 0");

		dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});


		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Reports one view of an answer video (quantity=1) for the stored course selection and user.
	 * It reuses the GATEWAY_ROOT that getMediaURL set just before.
	 */
	private void updatePurchase(){
		SharedPreferences pref = getSharedPreferences(APP_ID, 0); // accessing stored data

		String medium = pref.getString("medium", null);
		String course = pref.getString("rcourse",null);
		String stream = pref.getString("rstream", null);
		String subject = pref.getString("rsubject", null);
		String userid = pref.getString("userID", null);
		String authToken = pref.getString("authToken",null);


		String gatewaySuffix = GATEWAY_ROOT + "gateway?stype=update_support_view&type=answer_video&medium=" + medium + "&course=" + course + "&stream=" + stream
				+ "&subject=" + subject + "&quantity=1&user_id=" + userid + "&authToken=" + authToken;
		task_update_purchase = new TaskUpdatePurchase();
		task_update_purchase.execute(new String[]{gatewaySuffix});

	}

	/**
	 * Reads the status attribute of the first price element in the reply and compares it with
	 * "success". Parse failures are dropped like the other decoders.
	 */
	private void decodeUpdatePurchaseInfo(String response){
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {

			docBuilder = docFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(response));
			Document doc = docBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("price");


			Node nNode = nList.item(0);
			if (nNode != null && nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				String status = eElement.getAttribute("status");

				if (status.equals("success")) {
					SharedPreferences pref = getSharedPreferences(APP_ID, 0);
					String ispremium = pref.getString("premium", null);
					ispremium.equals("true");
				}


			}



			int count = nList.getLength();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException | SAXException e) {
		}
	}

	/**
	 * doInBackground runs makeRequest on a worker thread. onPostExecute runs on the main thread,
	 * which lets decodeMediaURL start an activity.
	 */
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
	 * Same thread split as TaskGetMediaURL; the reply goes to decodeSupportPriceInfo, which can
	 * show a dialog from the main thread.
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
	 * Same thread split as TaskGetMediaURL. Its reply only reaches decodeUpdatePurchaseInfo and
	 * does not hold up the video player, which decodeMediaURL has already started.
	 */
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
}
