/*
 * Runs a timed multiple-choice test over a question list that is read as JSON from shared
 * preferences, showing one question at a time with four HTML options. onCreate loads the list and
 * the question count, wires the Next button and shows question 0. loadQuestion fills the views and
 * restarts the per-question countdown. A radio tap records the chosen option on the current item
 * in memory, and updateAnswer writes the whole list back under the same preference key before each
 * move. On the last question the button finishes the test and opens the result screen.
 */
package com.tortenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MCQTestActivity extends AppCompatActivity {

    //Views
    TextView time_counter,mcq_question_counter,mcq_question_title;
    /**
     * The question and option strings are HTML, so each one is rendered in its own WebView.
     */
    WebView wv_mcq_question,wv_mcq_option1,wv_mcq_option2,wv_mcq_option3,wv_mcq_option4;
    RadioButton rb_1,rb_2,rb_3,rb_4;
    AppCompatButton next_btn;

    // data
    int current_q;
    /**
     * Question count parsed from the "rtotal" preference string; the counter label and the
     * last-question check use this, not the list size.
     */
    int total_q;
    private ArrayList<MCQItem> mcqitems_list;
    private long totalTimeCountInMilliseconds;
    private CountDownTimer countDownTimer;
    /**
     * test_last_question becomes true once loadQuestion reaches the final index, which turns the
     * Next button into the finish action.
     */
    Boolean test_last_question=false,review_last_question=false;

    /* Advert */
    public LinearLayout adlayout;

    /* app data  */
    private static final String APP_ID = "com.tortenex.app";
    private static final String TAG = "ADTM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcqtest);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        total_q = Integer.parseInt(sharedPreferences.getString("rtotal", null));

        //Views
        next_btn=(AppCompatButton)findViewById(R.id.btn_next_mcq);
        time_counter=(TextView)findViewById(R.id.mcq_time_counter);
        mcq_question_counter=(TextView)findViewById(R.id.mcq_question_counter);
        mcq_question_title=(TextView)findViewById(R.id.mcq_question_title);
        wv_mcq_question = (WebView)findViewById(R.id.mcq_question);
        wv_mcq_option1 = (WebView)findViewById(R.id.mcq_option1);
        wv_mcq_option2 = (WebView)findViewById(R.id.mcq_option2);
        wv_mcq_option3 = (WebView)findViewById(R.id.mcq_option3);
        wv_mcq_option4 = (WebView)findViewById(R.id.mcq_option4);
        rb_1 = (RadioButton) findViewById(R.id.op1);
        rb_2 = (RadioButton) findViewById(R.id.op2);
        rb_3 = (RadioButton) findViewById(R.id.op3);
        rb_4 = (RadioButton) findViewById(R.id.op4);

        //get gson
        Gson gson = new Gson();
        // The "MCQTest" key holds the question list as a JSON array; Gson rebuilds it as MCQItem
        // objects through the TypeToken and replaces the empty list made just before.
        String json = sharedPreferences.getString("MCQTest", null);
        mcqitems_list=new ArrayList<MCQItem>();

        /* parse gson */
        mcqitems_list= gson.fromJson(json, new TypeToken<ArrayList<MCQItem>>(){}.getType());

        /* click listeners */
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On the last question the answers are saved first. The timer is then stopped so
                // onFinish cannot fire after the screen closes, and the result screen opens.
                if(test_last_question){
                    updateAnswer();
                    countDownTimer.cancel();
                    MCQTestActivity.this.finish();
                    Intent answerIntent=new Intent(getBaseContext(),TestResultActivity.class);
                    startActivity(answerIntent);
                    return;
                }
                // Advances only while a later question exists; with total_q 5 and current_q 3 it
                // loads index 4, and loadQuestion then sets the Finish state.
                if(current_q < total_q-1) {
                    updateAnswer();
                    loadQuestion(current_q+1);
                }
            }
        });

        loadQuestion(0);
    }

    /**
     * The parameter shadows the field, so the field is assigned explicitly through this before
     * anything reads it.
     */
    private void loadQuestion(int current_q){

        //clear option text
        wv_mcq_option1.loadUrl("file:///android_asset/empty.html");
        wv_mcq_option2.loadUrl("file:///android_asset/empty.html");
        wv_mcq_option3.loadUrl("file:///android_asset/empty.html");
        wv_mcq_option4.loadUrl("file:///android_asset/empty.html");

        //set current q
        this.current_q=current_q;

        //setup timer
        totalTimeCountInMilliseconds = 60 *Integer.parseInt(mcqitems_list.get(current_q).getTime())* 1000;
        // Without this cancel the old timer would keep writing to the same label, and its onFinish
        // would disable the new question's options early.
        if (countDownTimer != null)
            countDownTimer.cancel();
        time_counter.setText("");
        startTimer();

        //set current q counter
        mcq_question_counter.setText( (this.current_q+1)+ "/"+total_q);

        //set the question number
        mcq_question_title.setText("Question:"+(this.current_q+1));

        //get question and its options
        String question = mcqitems_list.get(current_q).getQuestion();
        String op1 = mcqitems_list.get(current_q).getOption1();
        String op2 = mcqitems_list.get(current_q).getOption2();
        String op3 = mcqitems_list.get(current_q).getOption3();
        String op4 = mcqitems_list.get(current_q).getOption4();

        //clear radio buttons
        rb_1.setEnabled(true);rb_2.setEnabled(true);rb_3.setEnabled(true);rb_4.setEnabled(true);
        rb_1.setChecked(false);
        rb_2.setChecked(false);
        rb_3.setChecked(false);
        rb_4.setChecked(false);

        //set question and options to web views
        wv_mcq_question.loadDataWithBaseURL(null, question, "text/html", "UTF-8", null);

        wv_mcq_option1.loadDataWithBaseURL(null, op1, "text/html", "UTF-8", null);
        wv_mcq_option2.loadDataWithBaseURL(null, op2, "text/html", "UTF-8", null);
        wv_mcq_option3.loadDataWithBaseURL(null, op3, "text/html", "UTF-8", null);
        wv_mcq_option4.loadDataWithBaseURL(null, op4, "text/html", "UTF-8", null);



        //update the info of the last question on button
        if(this.current_q+1==total_q)
        {
            test_last_question=Boolean.TRUE;
            next_btn.setText("Finish");

        }


    }

    /**
     * Serialises the whole list, including any userinput set by option taps, and commits it
     * synchronously under "MCQTest", so the stored copy holds the latest answers before the screen
     * changes.
     */
    private void updateAnswer(){
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        Gson gson = new Gson();
        String mcq_json = gson.toJson(mcqitems_list);
        ed.putString("MCQTest", mcq_json);
        ed.commit();
    }

    /**
     * Counts down totalTimeCountInMilliseconds in one-second ticks and keeps the timer in a field
     * so loadQuestion and the finish path can cancel it.
     */
    private void startTimer() {
        countDownTimer = new CountDownTimer(totalTimeCountInMilliseconds, 1000) {

            public void onTick(long leftTimeInMilliseconds) {
                // Example: 125000 ms left gives 125 seconds, shown as "02:05".
                long seconds = leftTimeInMilliseconds / 1000;
                time_counter.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60));
            }

            // When time runs out the options are disabled so no answer can be chosen or changed,
            // but the Next button still works.
            public void onFinish() {
                rb_1.setEnabled(false);rb_2.setEnabled(false);rb_3.setEnabled(false);rb_4.setEnabled(false);
            }

        }.start();
    }


    /**
     * Handles a tap on any of the four option buttons: it clears the other buttons and stores the
     * option number, "1" to "4", as the current item's userinput.
     */
    public void onMCQOptionClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.op1:
                if (checked)
                    rb_2.setChecked(false);
                rb_3.setChecked(false);
                rb_4.setChecked(false);
                mcqitems_list.get(current_q).setUserinput("1");
                break;
            case R.id.op2:
                if (checked)
                    rb_1.setChecked(false);
                rb_3.setChecked(false);
                rb_4.setChecked(false);
                mcqitems_list.get(current_q).setUserinput("2");
                break;
            case R.id.op3:
                if (checked)
                    rb_1.setChecked(false);
                rb_2.setChecked(false);
                rb_4.setChecked(false);
                mcqitems_list.get(current_q).setUserinput("3");
                break;
            case R.id.op4:
                if (checked)
                    rb_1.setChecked(false);
                rb_2.setChecked(false);
                rb_3.setChecked(false);
                mcqitems_list.get(current_q).setUserinput("4");
                break;
        }
    }



}
