/*
 * Lists answer videos in a vertical RecyclerView. The videos come from a JSON array saved in the
 * app's private preferences under AnswerVideoTest. Gson turns that array back into AnswerVideoItem
 * objects, and the list is handed to AnswerVideoListAdapter.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AnswerVideoListActivity extends AppCompatActivity {

    private static final String TAG = "ADTM";
    private static final String APP_ID = "com.tortenex.app";

    private RecyclerView recyclerView;
    private AnswerVideoListAdapter mAdapter;
    private ArrayList<AnswerVideoItem> answer_videos_list;
    public LinearLayout adlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_video_list);

        SharedPreferences myPref = getSharedPreferences(APP_ID, MODE_PRIVATE);
        Gson gson = new Gson();
        // Null is the default, and Gson turns a null string into a null result rather than
        // throwing.
        String json = myPref.getString("AnswerVideoTest", null);
        answer_videos_list = new ArrayList<>();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // AnswerVideoItem objects rather than untyped maps.
        answer_videos_list = gson.fromJson(json, new TypeToken<ArrayList<AnswerVideoItem>>() {
        }.getType());
        // Nothing saved yet gives null; the screen then shows an empty list
        if (answer_videos_list == null) {
            answer_videos_list = new ArrayList<>();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_answer_video_list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new AnswerVideoListAdapter(answer_videos_list);
        recyclerView.setAdapter(mAdapter);
        // Asks the RecyclerView to redraw every row from the adapter's current data.
        mAdapter.notifyDataSetChanged();
    }
}
