/*
 * Shows the outcome of a finished multiple-choice test that was saved in preferences. onCreate
 * binds the views and calls getResults. getResults parses the saved question list, tallies
 * correct, wrong and skipped answers into the counter fields and writes the summary text. It then
 * starts the score upload and draws the pie chart, both from those same counters. The upload
 * builds a gateway query from the saved course, topic and user preferences and runs makeRequest on
 * an AsyncTask thread, and the review button closes this screen and opens ReviewActivity.
 */
package com.tortenex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class TestResultActivity extends AppCompatActivity {

    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";

    public LinearLayout adlayout;

    private ArrayList<MCQItem> mcqitems_list;
    String GATEWAY_ROOT;

    TextView results_title, results_total_questions, results_correct_answers, results_wrong_answers,results_score;
    Button go_premium;
    AppCompatButton results_start_review;

    /**
     * Tallies filled by getResults and read by drawChart, AddValuesToPIEENTRY and updateMCQResult,
     * so counting has to happen before any of those run.
     */
    int total_questions  = 0;
    int correct_answers = 0;
    int wrong_answers = 0;
    int skipped_answer = 0;



    PieChart pieChart ;

    ArrayList<Entry> entries ;

    ArrayList<String> PieEntryLabels ;

    PieDataSet pieDataSet ;

    PieData pieData ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        GATEWAY_ROOT = getString(R.string.application_gateway);
        results_title = (TextView)findViewById(R.id.results_title);
        results_total_questions = (TextView)findViewById(R.id.results_total_questions);
        results_correct_answers = (TextView)findViewById(R.id.results_correct_answers);
        results_wrong_answers = (TextView)findViewById(R.id.results_wrong_answers);
        results_score = (TextView)findViewById(R.id.results_score);
        results_start_review = (AppCompatButton) findViewById(R.id.results_start_review);
        // Called only after every view is bound, because getResults writes into those views and
        // drawChart looks up the chart.
        getResults();

        results_start_review.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // Finishing first removes this screen from the back stack, so pressing back in the
                // review does not return to these results.
                finish();

                Intent revise = new Intent(getBaseContext(), ReviewActivity.class);

                        startActivity(revise);

            }
        });

    }

    /**
     * Reads the JSON list saved under MCQTest, counts each item and fills in the texts; the upload
     * and the chart come after the loop because both read the finished tallies.
     */
    private void getResults()
    {
        SharedPreferences pref = getSharedPreferences(APP_ID, MODE_PRIVATE);
        Gson gson = new Gson();

        String json = pref.getString("MCQTest", null);

        mcqitems_list = new ArrayList<MCQItem>();

        // The TypeToken keeps the generic element type, so Gson builds MCQItem objects instead of
        // untyped maps.
        Type type = new TypeToken<ArrayList<MCQItem>>(){}.getType();
        mcqitems_list = gson.fromJson(json, type);


        total_questions = mcqitems_list.size();

        for(int i=0; i<mcqitems_list.size(); i++)
        {
            String answer = mcqitems_list.get(i).getAnswer();
            String userinput = mcqitems_list.get(i).getUserinput();

            // equals is tried first: a null userinput makes it false, so the next branch counts
            // that item as skipped rather than wrong.
            if(answer.equals(userinput))
                correct_answers++;
            else if(userinput == null)
                skipped_answer++;
            else
                wrong_answers++;

        }

        results_title.setText("Results");
        results_total_questions.setText("Total NO. of Questions:    " + total_questions);
        results_correct_answers.setText("Correct Answers:   " + correct_answers);

        // The text merges skipped answers into wrong ones, while the chart keeps them apart; with
        // 6 correct, 3 wrong and 1 skipped this shows 4, and the slices are 6, 3 and 1.
        results_wrong_answers.setText("Wrong Answers:   " + (wrong_answers+skipped_answer));

        // Casting before dividing avoids integer division: 2 correct of 3 gives 66.67, Math.round
        // turns that into 67, and storing it back into a float makes the text read 67.0%.
        float score_val = ((float)correct_answers / total_questions) * 100;
        score_val = Math.round(score_val);
        results_score.setText("Score:   " + score_val + "%");

        updateMCQResult();
        drawChart();

    }

    /**
     * Builds the pie from the counters, using entries, labels and colors as parallel lists: index
     * 0 is correct, 1 is wrong and 2 is skipped.
     */
    private void drawChart()
    {
        // Find PieChart instance using it`s id that given inside layout XML file.
        pieChart = (PieChart) findViewById(R.id.chart1);

        // Uses the same rounding as getResults, so the chart description matches the score text.
        float score_val = ((float)correct_answers / total_questions) * 100;
        score_val = Math.round(score_val);

        pieChart.setDescription("Score:   " + score_val + "%");

        entries = new ArrayList<>();

        PieEntryLabels = new ArrayList<String>();

        AddValuesToPIEENTRY();

        AddValuesToPieEntryLabels();

        pieDataSet = new PieDataSet(entries, "");

        pieData = new PieData(PieEntryLabels, pieDataSet);

        // Setting colors for each entry in the chart
        pieDataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        // This call replaces the colors set just above; the array holds color resource ids that
        // the Context overload resolves, in the same order as the labels.
        pieDataSet.setColors(new int[] { R.color.color_answer_correct, R.color.color_answer_wrong,
                R.color.color_answer_skip }, TestResultActivity.this);

        pieChart.setData(pieData);

        pieChart.animateY(2000);
    }

    public void AddValuesToPIEENTRY(){

        float correct_float_val = correct_answers;
        float wrong_float_val = wrong_answers;
        float skipped_val = skipped_answer;

        // The second argument is the x index, which ties each value to the label at the same
        // position in PieEntryLabels.
        entries.add(new BarEntry(correct_float_val, 0));
        entries.add(new BarEntry(wrong_float_val, 1));
        entries.add(new BarEntry(skipped_val, 2));

    }

    public void AddValuesToPieEntryLabels(){

        PieEntryLabels.add("Correct");
        PieEntryLabels.add("Wrong");
        PieEntryLabels.add("Skip");

    }

    /**
     * Performs a blocking GET and returns the body with a newline after each line. A non-200
     * status or any exception leaves the builder empty, so the caller gets an empty string; the
     * method must run off the main thread.
     */
    public String makeRequest(String stringURL)
    {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection httpUrlConnection = null;
        try
        {
            URL url = new URL(stringURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();

            if (httpUrlConnection != null)
            {
                // Only the connect phase is limited to 10 seconds; no read timeout is set here.
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(false);

                int HttpResult =httpUrlConnection.getResponseCode();

                if(HttpResult ==HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                    String inputLine;
                    while ((inputLine = br.readLine()) != null)
                    {
                        sb.append(inputLine + "\n");
                    }

                    br.close();  // ensure we close the connection
                    httpUrlConnection.disconnect();  // disconnect
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // Also released after a failed status or read
            if (httpUrlConnection != null)
            {
                httpUrlConnection.disconnect();
            }
        }
        return sb.toString();

    }

    private TaskUpdateMCQResult task_update_mcq_result;
    /**
     * Sends the total and correct counts together with the saved test parameters and credentials;
     * getResults calls it after counting.
     */
    private void updateMCQResult()
    {
        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        String medium = prefs.getString("medium", null); //test_params
        String course = prefs.getString("rcourse", null); //test_params
        String stream = prefs.getString("rstream", null); //test_params
        String subject = prefs.getString("rsubject", null); //test_params
        String topic = prefs.getString("rtopic", null); //test_params
        String user_id = prefs.getString("userID", null); //user id
        String authtoken = prefs.getString("authToken", null); //auth token

        // Values are URL-encoded. A missing preference appears as the literal "null".
        String url = GATEWAY_ROOT + "gateway?stype=update_mcq_test&medium="+Uri.encode(medium)+"&course="+Uri.encode(course)+"&stream="+Uri.encode(stream)+"&subject="+Uri.encode(subject)+
                "&topic="+Uri.encode(topic)+"&total_questions="+total_questions+"&right_answers="+correct_answers+"&user_id="+Uri.encode(user_id)+"&authToken="+Uri.encode(authtoken);

        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        task_update_mcq_result = new TaskUpdateMCQResult();
        task_update_mcq_result.execute(url);
    }
    private class TaskUpdateMCQResult extends AsyncTask<String,Void, String >
    {
        /**
         * Runs on a background thread, which Android requires for network access; only the first
         * URL passed in is used.
         */
        @Override
        protected String doInBackground(String... url)
        {
            return makeRequest(url[0]);
        }

        @Override
        protected void onPostExecute(String s)
        {
        }
    }
}
