/*
 * Builds the home screen from three parallel tables. TAB_TITLES sets the pager's page count and
 * page titles, while TabsAdapter.getItem maps each position to a fragment. MENU_TITLES and
 * MENU_SCREENS are indexed together: each menu item's id is its index, and onOptionsItemSelected
 * uses that id to look up the screen to start. The subtitle reads the user name and the wallet
 * amount from the shared preferences file.
 */
package com.tortenex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The home screen that LoginActivity opens: the six content tabs as titled pages, and an options
 * menu that opens the account and information screens. The subtitle shows the logged-in user's
 * name and wallet.
 */
public class Home2Activity extends AppCompatActivity {

    private static final String APP_ID = "com.tortenex.app";

    /**
     * The length of this array is the page count. getItem maps positions 0 to 4 to fragments in
     * this order and every later position to the e-tuition fragment, so adding a title also needs
     * a matching case there.
     */
    static final String[] TAB_TITLES = {"MCQ", "SAQ", "Audio Lessons", "Concept Videos",
            "Answer Videos", "E-Tuition"};
    /**
     * Entry i here and entry i of MENU_SCREENS describe the same menu item, so the two arrays must
     * stay aligned.
     */
    static final String[] MENU_TITLES = {"About", "Add Fund", "Settings", "Feedback", "Score",
            "E-Tuition"};
    static final Class<?>[] MENU_SCREENS = {AboutActivity.class, AddFundActivity.class,
            SettingsActivity.class, FeedbackActivity.class, ScoreActivity.class, EtuitionActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
        // Missing values fall back to an empty name and "0", which gives " | Wallet: Rs. 0".
        getSupportActionBar().setSubtitle(prefs.getString("userName", "") + " | Wallet: Rs. "
                + prefs.getString("walletFund", "0"));

        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            // Both the item id and the item order are the index i; onOptionsItemSelected turns the
            // id back into an index into MENU_SCREENS.
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids outside the table belong to other items and are passed to the superclass.
        if (id >= 0 && id < MENU_SCREENS.length) {
            startActivity(new Intent(this, MENU_SCREENS[id]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
     * only when a page's fragment does not exist yet.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return MCQFragment.newInstance();
                case 1: return SAQFragment.newInstance();
                case 2: return AudioLessonFragment.newInstance();
                case 3: return ConceptVideosFragment.newInstance();
                case 4: return AnswerVideosFragment.newInstance();
                default: return EtuitionFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }
    }
}
