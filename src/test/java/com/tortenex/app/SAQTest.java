/*
 * Robolectric tests of the short-answer flow: the SAQ tab on the home screen, the test screen and
 * the purchase screen. Each test signs in and opens the SAQ tab with a course, stream and subject
 * chosen. It then asks for Motion questions, optionally only those with videos, and reads the
 * "SAQTest" JSON the app saves in preferences. Prices and video charges are checked against the
 * gateway's wallet.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SAQTest extends GatewayTestBase {

    /** The SAQ tab with course Grade10, stream CBSE, subject Physics chosen. */
    private View saqTab() throws Exception {
        signedIn();
        return saqTab(Robolectric.setupActivity(Home2Activity.class), 0);
    }

    /** The SAQ tab of that home screen with the course at that row, its first stream and subject chosen. */
    private View saqTab(Home2Activity home, int course) throws Exception {
        // The SAQ tab is the home screen's tab at index 1. The course is chosen before the stream,
        // and the stream before the subject.
        View tab = tab(home, 1, SAQFragment.class).getView();
        choose(tab, R.id.saq_change_course, course);
        choose(tab, R.id.saq_change_stream, 0);
        pick(tab, R.id.spinner_subject_saq, 1);
        return tab;
    }

    /** Asks for up to that many Motion questions and returns the test screen's intent. */
    private Intent ask(View tab, String count, boolean videoOnly) throws Exception {
        // The topic is picked again on each call, so ask can be reused on the same tab, and each
        // request overwrites the saved questions.
        pick(tab, R.id.spinner_topic_saq, 1);
        ((EditText) tab.findViewById(R.id.max_saq)).setText(count);
        ((CheckBox) tab.findViewById(R.id.saq_is_video)).setChecked(videoOnly);
        tab.findViewById(R.id.saq_submit_btn).performClick();
        return nextStarted();
    }

    private static SAQItem[] saved() {
        // Returns null if no questions have been saved yet.
        return new Gson().fromJson(prefs().getString("SAQTest", null), SAQItem[].class);
    }

    @Test
    public void chosenTopicOpensTestWithThoseQuestionsAndVideoOnlyFilters() throws Exception {
        View tab = saqTab();
        Intent test = ask(tab, "3", false);
        assertEquals(SAQTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals(3, saved().length);
        // A question with no answer video has the video id "0".
        assertEquals("0", saved()[1].getVideoid());
        assertEquals("3", prefs().getString("rtotal", null));

        ask(tab, "10", true);
        // With video-only set, a limit of 10 still returns just the two questions that have
        // videos, v201 and v202, in order.
        assertEquals(2, saved().length);
        assertEquals("v201", saved()[0].getVideoid());
        assertEquals("v202", saved()[1].getVideoid());
    }

    @Test
    public void leavingBeforeTheQuestionsArriveOpensNothing() throws Exception {
        signedIn();
        // The home screen is kept as a controller so leaveBeforeReplies can drive its lifecycle
        // around the submit tap.
        ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
        View tab = saqTab(home.get(), 0);
        pick(tab, R.id.spinner_topic_saq, 1);
        leaveBeforeReplies(home, tab.findViewById(R.id.saq_submit_btn));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void answerVideoWithoutMediaOpensNothing() throws Exception {
        signedIn();
        // Course row 1's first question has an answer video entry, but no media reaches the player
        // for it.
        View tab = saqTab(Robolectric.setupActivity(Home2Activity.class), 1);
        SAQTestActivity test = Robolectric.buildActivity(SAQTestActivity.class, ask(tab, "10", false)).setup().get();
        test.findViewById(R.id.saq_answer_btn).performClick();
        // Lets the gateway's reply arrive, so the null check is not passing only because the reply
        // was still pending.
        repliesHandled();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void submitWithoutTopicAsksForOne() throws Exception {
        View tab = saqTab();
        tab.findViewById(R.id.saq_submit_btn).performClick();
        assertEquals("Please Select Course, Stream, Subject & Topic", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("SAQTest", null));
    }

    @Test
    public void testShowsQuestionsInOrderAndOpensAnswerVideos() throws Exception {
        SAQTestActivity test = Robolectric.buildActivity(SAQTestActivity.class, ask(saqTab(), "3", false)).setup().get();
        // The credit is added after the test screen opens; only the answer video charges the
        // wallet here.
        gateway.creditWallet("asha@example.com", 20);
        View answer = test.findViewById(R.id.saq_answer_btn);
        View next = test.findViewById(R.id.btn_next_saq);
        assertEquals("1/3", ((TextView) test.findViewById(R.id.saq_question_counter)).getText().toString());
        assertEquals(View.VISIBLE, answer.getVisibility());

        // Opening the answer video starts the player with the media URL and charges 4: 20 - 4 =
        // 16, once the gateway records it.
        answer.performClick();
        Intent player = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/media/v201.mp4", player.getStringExtra("cURI"));
        await(() -> gateway.account("asha@example.com").wallet == 20 - 4);

        next.performClick();
        assertEquals("Question:2", ((TextView) test.findViewById(R.id.saq_question_title)).getText().toString());
        // The second question's video id is "0", so its answer button is hidden.
        assertEquals(View.INVISIBLE, answer.getVisibility());
        next.performClick();
        assertEquals("Finish", ((TextView) next).getText().toString());
        // Tapping Finish on the last question closes the test screen without opening another.
        next.performClick();
        assertTrue(test.isFinishing());
    }

    @Test
    public void purchaseScreenChargesTheWalletBeforeTheTest() throws Exception {
        ask(saqTab(), "3", false);
        SAQAcceptActivity accept = Robolectric.setupActivity(SAQAcceptActivity.class);
        TextView price = accept.findViewById(R.id.saq_tot_price);
        await(() -> price.getText().length() > 0);
        assertEquals("Total Questions: 3", ((TextView) accept.findViewById(R.id.saq_total)).getText().toString());
        // Three questions at 3 each come to 9, shown once the gateway replies.
        assertEquals("Total Amount : Rs. 9", price.getText().toString());

        TextView msg = accept.findViewById(R.id.saq_msg);
        accept.findViewById(R.id.button_saq_accept).performClick();
        await(() -> msg.getText().length() > 0);
        // With no credit yet, the first purchase fails with the gateway's message.
        assertEquals("Transaction Failed.failed", msg.getText().toString());

        gateway.creditWallet("asha@example.com", 9);
        accept.findViewById(R.id.button_saq_accept).performClick();
        assertEquals(SAQTestActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A credit of exactly 9 pays for the 9 charge and leaves the wallet at 0.
        assertEquals(0, gateway.account("asha@example.com").wallet);
    }
}
