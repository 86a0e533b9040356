/*
 * Loads the concept video list saved as JSON under "ConceptTest" in the app's private preferences
 * and shows it in a vertical RecyclerView through ConceptListAdapter. This screen only builds the
 * list once in onCreate; all network work starts in the adapter when a row is tapped.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConceptVideoListActivity extends AppCompatActivity {
	
	private static final String TAG = "ADTM";
	private static final String APP_ID = "com.tortenex.app";

	private RecyclerView recyclerView;
    private ConceptListAdapter mAdapter;
    private ArrayList<ConceptVideoItem> concept_list;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept_video_list);

        // Display app logo and title
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Get the video list & populate the view
		SharedPreferences common_settings = getSharedPreferences(APP_ID, MODE_PRIVATE);
        Gson gson = new Gson();
        String json = common_settings.getString("ConceptTest", null);
        concept_list = new ArrayList<>();

        // The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
        // builds ConceptVideoItem objects rather than generic maps.
        Type type = new TypeToken<ArrayList<ConceptVideoItem>>(){}.getType();
        // The list is read from the "ConceptTest" JSON. If that key is missing, fromJson returns
        // null, and the screen shows an empty list instead.
        concept_list = gson.fromJson(json, type);
        if (concept_list == null) {
            concept_list = new ArrayList<>();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_concept_list);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter keeps this same list, so its rows and tap lookups follow concept_list.
        mAdapter = new ConceptListAdapter(concept_list);
        recyclerView.setAdapter(mAdapter);

        // setAdapter already triggers the first layout, so this call only asks for one more full
        // refresh.
        mAdapter.notifyDataSetChanged();
    }
}
