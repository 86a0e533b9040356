/*
 * Robolectric tests that register and log in an account against the local test gateway, then drive
 * screens as a user would. They cover the home screen, the session URLs the page screens load,
 * error handling in those pages, the e-tuition JavaScript bridge and its link routing, per-tab
 * help, settings, and the notification alarm. Because the app's requests run on real threads, the
 * tests wait for them through the base class's await and nextStarted helpers instead of assuming
 * results are ready.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndPagesTest extends GatewayTestBase {

    /**
     * The base URL the test gateway serves pages from; every expected page URL starts with it.
     */
    private static final String ROOT = "http://127.0.0.1:8765/";

    /**
     * Builds the query suffix the page screens are expected to append. The token comes from the
     * gateway's own account record, so it matches the one issued at login.
     */
    private String session() {
        return "?user_id=asha@example.com&authToken=" + gateway.account("asha@example.com").token;
    }

    @Test
    public void homeShowsSixTabsMenuScreensAndTheUsersWallet() throws Exception {
        // The subtitle check expects the registered name and a wallet of 0.
        signedIn();
        Home2Activity home = Robolectric.setupActivity(Home2Activity.class);
        assertEquals("Asha | Wallet: Rs. 0", home.getSupportActionBar().getSubtitle().toString());
        ViewPager pager = home.findViewById(R.id.home_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Concept Videos", pager.getAdapter().getPageTitle(3).toString());

        // Menu item ids are indices into MENU_SCREENS, so clicking id i must start screen i.
        // clickMenuItem returns false when no handler takes the item.
        for (int i = 0; i < Home2Activity.MENU_SCREENS.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(i));
            assertEquals(Home2Activity.MENU_SCREENS[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void pageScreensLoadTheConfiguredPageForTheSession() throws Exception {
        signedIn();
        // Each row holds the screen class, its WebView id, and the page name under ROOT/pages/
        // that the screen must load.
        Object[][] screens = {
                {AboutActivity.class, R.id.webViewAbout, "about"},
                {AddFundActivity.class, R.id.webViewAddFund, "payment"},
                {FeedbackActivity.class, R.id.webViewFeedback, "feedback"},
                {ScoreActivity.class, R.id.webViewScore, "exam"},
                {EtuitionActivity.class, R.id.webViewEtuition, "etuition"},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.setupActivity((Class<? extends Activity>) screen[0]);
            WebView web = activity.findViewById((Integer) screen[1]);
            // The score page gets its user id URL-encoded.
            String query = screen[0] == ScoreActivity.class ? session().replace("@", "%40") : session();
            assertEquals(ROOT + "pages/" + screen[2] + query, shadowOf(web).getLastLoadedUrl());
        }
        Home2Activity home = Robolectric.setupActivity(Home2Activity.class);
        // Position 5 is the e-tuition tab, which loads a different page name (etuition-new) from
        // the one the e-tuition screen loads.
        WebView tab = tab(home, 5, EtuitionFragment.class).getView().findViewById(R.id.webViewEtuition);
        assertEquals(ROOT + "pages/etuition-new" + session(), shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void pageThatFailsToLoadShowsTheConnectionMessage() throws Exception {
        signedIn();
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        WebView web = feedback.findViewById(R.id.webViewFeedback);
        // Calls the client's callback directly, as a failed load would; the connection message
        // must replace the page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", ROOT + "pages/feedback");
        assertTrue(shadowOf(web).getLastLoadData().data.contains("problem with your Internet connection"));
        // A finished load, even of the error message, must leave the view visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, ROOT);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void etuitionPageOpensHelpAndTutorScreens() throws Exception {
        signedIn();
        Home2Activity home = Robolectric.setupActivity(Home2Activity.class);
        WebView web = tab(home, 5, EtuitionFragment.class).getView().findViewById(R.id.webViewEtuition);
        // Fetches the object registered on the WebView under the name IAndroid, which is the same
        // object page JavaScript would call.
        EtuitionFragment.JavaScriptInterface bridge =
                (EtuitionFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("IAndroid");

        bridge.onClickHelp();
        Intent help = nextStarted();
        assertEquals(HelpContextActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("etution", help.getStringExtra("help_topic"));

        // A tutor link starts a screen with the URL in the profile_url extra, and
        // TutorProfileActivity loads that URL unchanged.
        bridge.onLoadTutorProfile(ROOT + "pages/tutor-7");
        Intent profile = nextStarted();
        assertEquals(ROOT + "pages/tutor-7", profile.getStringExtra("profile_url"));
        TutorProfileActivity tutor = Robolectric.buildActivity(TutorProfileActivity.class, profile).setup().get();
        assertEquals(ROOT + "pages/tutor-7", shadowOf((WebView) tutor.findViewById(R.id.webViewTutorProfile)).getLastLoadedUrl());

        // The timetable, enquiry and booking links reuse the same extra; the booking check
        // confirms the target screen.
        bridge.onLoadTuitionTimetable(ROOT + "pages/timetable");
        assertEquals(ROOT + "pages/timetable", nextStarted().getStringExtra("profile_url"));
        bridge.onLoadRequestEnquiry(ROOT + "pages/enquiry");
        assertEquals(ROOT + "pages/enquiry", nextStarted().getStringExtra("profile_url"));
        bridge.onLoadBookTuition(ROOT + "pages/book");
        assertEquals(TutorProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Only the e-tuition site's own pages open where the bridge is; other sites go to the browser.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the URL itself; true means the client handled it by
        // starting a view intent, which is checked next.
        assertFalse(client.shouldOverrideUrlLoading(web, ROOT + "pages/tutors"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://tutors.example.com/pages/tutors"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://tutors.example.com/pages/tutors", outside.getDataString());
    }

    @Test
    public void eachTabsHelpButtonShowsItsHelp() throws Exception {
        signedIn();
        Home2Activity home = Robolectric.setupActivity(Home2Activity.class);
        // Each row holds the tab position, the fragment class, the help button id, and the heading
        // the help page must contain.
        Object[][] tabs = {
                {0, MCQFragment.class, R.id.help_mcq, "MCQ tests"},
                {1, SAQFragment.class, R.id.help_saq, "Short answer questions"},
                {2, AudioLessonFragment.class, R.id.help_audio, "Audio lessons"},
                {3, ConceptVideosFragment.class, R.id.help_conceptvideos, "Concept videos"},
                {4, AnswerVideosFragment.class, R.id.help_answervideo, "Answer videos"},
        };
        for (Object[] t : tabs) {
            @SuppressWarnings("unchecked")
            View tab = tab(home, (Integer) t[0], (Class<android.support.v4.app.Fragment>) t[1]).getView();
            tab.findViewById((Integer) t[2]).performClick();
            HelpContextActivity help = Robolectric.buildActivity(HelpContextActivity.class, nextStarted()).setup().get();
            WebView web = help.findViewById(R.id.webViewHelp);
            // The help text arrives asynchronously, so the test waits until the page content has
            // been loaded before looking for the heading.
            await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>" + t[3] + "</h3>"));
        }
    }

    @Test
    public void settingsShowTheVersionName() {
        // This test needs no session; the label must show the app's version name, "1.0".
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.TextAppVersion)).getText().toString());
    }

    @Test
    public void alarmPostsTheUsersNotificationOnce() throws Exception {
        signedIn();
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The alarm is already scheduled once the user is signed in. Its PendingIntent is fired by
        // hand twice to act as two alarm periods.
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        for (int run = 1; run <= 2; run++) {
            alarm.send();
            // Robolectric only records the service start requested through the alarm, so the test
            // builds the service from that intent and runs it itself.
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ServiceController<NotifictionService> service = Robolectric.buildService(NotifictionService.class, start)
                    .create().startCommand(0, run);
            // The service stops itself after handling the reply, which marks the end of one run.
            await(() -> shadowOf(service.get()).isStoppedBySelf());
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            if (run == 1) {
                assertEquals(1, posted.size());
                assertEquals("New questions", shadowOf(posted.get(0)).getContentTitle().toString());
                assertEquals(MainActivity.class.getName(),
                        shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
                // Cleared so that the second run sees only what it posts itself.
                notifications.cancelAll();
            } else {
                // The second fetch must post nothing, so the same notification is never shown
                // twice.
                assertEquals(0, posted.size());
            }
        }
    }
}
