/*
 * Robolectric tests of the multiple-choice flow: the MCQ tab on the home screen, the test screen,
 * the results screen, the review screen and the purchase screen. Each test signs in and opens the
 * MCQ tab with a course, stream and subject chosen. It then picks the Motion topic, submits, and
 * follows the intents the app starts, reading the saved "MCQTest" JSON from preferences and the
 * gateway's wallet and result records. Every flow depends on the questions the app saves in that
 * preferences entry when a test is requested; the test, results and review screens are built from
 * the intents the app started.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import android.support.v7.widget.CardView;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class MCQTest extends GatewayTestBase {

    /** The MCQ tab with course Grade10, stream CBSE, subject Physics chosen. */
    private View mcqTab() throws Exception {
        signedIn();
        // Uses the first course row on a home screen created by setupActivity, which cannot be
        // paused on purpose later.
        return mcqTab(Robolectric.setupActivity(Home2Activity.class), 0);
    }

    /** The MCQ tab of that home screen with the course at that row, its first stream and subject chosen. */
    private View mcqTab(Home2Activity home, int course) throws Exception {
        // The MCQ tab is the home screen's tab at index 0. The course has to be chosen before the
        // stream, and the stream before the subject.
        View tab = tab(home, 0, MCQFragment.class).getView();
        choose(tab, R.id.mcq_change_course, course);
        choose(tab, R.id.mcq_change_stream, 0);
        // Index 1 of the subject spinner is used, which suggests row 0 is a placeholder rather
        // than a subject.
        pick(tab, R.id.spinner_subject_mcq, 1);
        return tab;
    }

    @Test
    public void chosenTopicOpensTestWithThatManyQuestionsAndRecordsTheView() throws Exception {
        View tab = mcqTab();
        // The 100 is credited before submitting so the check at the end can watch the wallet go
        // down.
        gateway.creditWallet("asha@example.com", 100);
        pick(tab, R.id.spinner_topic_mcq, 1);
        ((EditText) tab.findViewById(R.id.max_mcq)).setText("3");
        tab.findViewById(R.id.mcq_submit_btn).performClick();

        Intent test = nextStarted();
        assertEquals(MCQTestActivity.class.getName(), test.getComponent().getClassName());
        MCQItem[] items = new Gson().fromJson(prefs().getString("MCQTest", null), MCQItem[].class);
        assertEquals(3, items.length);
        assertEquals("q1", items[0].getQuestionid());
        assertEquals("3", prefs().getString("rtotal", null));
        assertEquals("Motion", prefs().getString("rtopic", null));
        // Three questions at 2 each take 6 off the wallet: 100 - 6 = 94. The charge lands after
        // the questions arrive, so the test waits for it.
        await(() -> gateway.account("asha@example.com").wallet == 100 - 3 * 2);
    }

    @Test
    public void leavingBeforeTheQuestionsArriveOpensNothing() throws Exception {
        signedIn();
        // The home screen is kept as a controller so leaveBeforeReplies can drive its lifecycle
        // around the submit tap.
        ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
        View tab = mcqTab(home.get(), 0);
        pick(tab, R.id.spinner_topic_mcq, 1);
        leaveBeforeReplies(home, tab.findViewById(R.id.mcq_submit_btn));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void namesWithSpacesReachTheGatewayAndAMissingAnswerVideoOpensNothing() throws Exception {
        signedIn();
        // Course row 1 has names with spaces and an answer that has no video; these drive both
        // checks in this test.
        View tab = mcqTab(Robolectric.setupActivity(Home2Activity.class), 1);
        pick(tab, R.id.spinner_topic_mcq, 1);
        tab.findViewById(R.id.mcq_submit_btn).performClick();
        MCQTestActivity test = Robolectric.buildActivity(MCQTestActivity.class, nextStarted()).setup().get();
        // Answering only the first of the questions is enough to reach the results screen, which
        // records the test with the gateway.
        TestResultActivity results = Robolectric.buildActivity(TestResultActivity.class, answer(test, 3)).setup().get();
        await(() -> gateway.results().size() == 1);
        Gateway.Result recorded = gateway.results().get(0);
        // The names come back exactly as chosen, so the spaces survived the request to the
        // gateway.
        assertEquals("Pure Science", recorded.stream);
        assertEquals("Applied Maths", recorded.subject);
        assertEquals("Limits and Derivatives", recorded.topic);

        results.findViewById(R.id.results_start_review).performClick();
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, nextStarted()).setup().get();
        review.findViewById(R.id.mcq_answer_btn).performClick();
        // Lets the gateway's reply arrive, so the null check below is not passing only because the
        // reply was still pending.
        repliesHandled();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void submitWithoutTopicAsksForOne() throws Exception {
        View tab = mcqTab();
        tab.findViewById(R.id.mcq_submit_btn).performClick();
        assertEquals("Please Select Course, Stream, Subject & Topic", ShadowToast.getTextOfLatestToast());
        // No questions are requested without a topic, so the preferences entry is never written.
        assertNull(prefs().getString("MCQTest", null));
    }

    /** Asks the MCQ tab for the first three Motion questions and returns the test screen's intent. */
    private Intent threeQuestions() throws Exception {
        // Every caller gets the same three Motion questions, q1 to q3, in the same order.
        View tab = mcqTab();
        pick(tab, R.id.spinner_topic_mcq, 1);
        ((EditText) tab.findViewById(R.id.max_mcq)).setText("3");
        tab.findViewById(R.id.mcq_submit_btn).performClick();
        return nextStarted();
    }

    /**
     * Position 0 is never used to find a view; an option of 0 in answer means no choice is made.
     */
    private static final int[] OPTIONS = {0, R.id.op1, R.id.op2, R.id.op3, R.id.op4};

    /** Answers each question with the option given (0 skips it) and returns the results intent. */
    private Intent answer(MCQTestActivity test, int... options) throws Exception {
        for (int option : options) {
            if (option != 0) {
                // Options are clicked before Next, so the choice is stored for the question that
                // is showing.
                test.findViewById(OPTIONS[option]).performClick();
            }
            // Next is tapped once per given option, and the last tap on Finish opens the results
            // screen.
            test.findViewById(R.id.btn_next_mcq).performClick();
        }
        return nextStarted();
    }

    @Test
    public void testRecordsChosenOptionsAndFinishesToResults() throws Exception {
        MCQTestActivity test = Robolectric.buildActivity(MCQTestActivity.class, threeQuestions()).setup().get();
        assertEquals("1/3", ((TextView) test.findViewById(R.id.mcq_question_counter)).getText().toString());
        test.findViewById(R.id.op1).performClick();
        // Clicking a second option replaces the first, so only one choice per question is stored.
        test.findViewById(R.id.op3).performClick();
        assertTrue(((RadioButton) test.findViewById(R.id.op3)).isChecked());
        assertEquals(false, ((RadioButton) test.findViewById(R.id.op1)).isChecked());
        test.findViewById(R.id.btn_next_mcq).performClick();
        assertEquals("2/3", ((TextView) test.findViewById(R.id.mcq_question_counter)).getText().toString());
        test.findViewById(R.id.btn_next_mcq).performClick();
        // The next-button label turns to Finish on the last question (3 of 3).
        assertEquals("Finish", ((TextView) test.findViewById(R.id.btn_next_mcq)).getText().toString());
        test.findViewById(R.id.op4).performClick();
        test.findViewById(R.id.btn_next_mcq).performClick();

        assertEquals(TestResultActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(test.isFinishing());
        MCQItem[] items = new Gson().fromJson(prefs().getString("MCQTest", null), MCQItem[].class);
        // Choices are saved as the option number in text form; the unanswered second question
        // stays null.
        assertEquals("3", items[0].getUserinput());
        assertNull(items[1].getUserinput());
        assertEquals("4", items[2].getUserinput());
    }

    @Test
    public void resultsCountScoreChartAndRecordTheTest() throws Exception {
        MCQTestActivity test = Robolectric.buildActivity(MCQTestActivity.class, threeQuestions()).setup().get();
        // Options 2, 1 and 0 make the first two questions right and skip the third (its answer is
        // option 4).
        TestResultActivity results = Robolectric.buildActivity(TestResultActivity.class, answer(test, 2, 1, 0))
                .setup().get();

        assertEquals("Correct Answers:   2", ((TextView) results.findViewById(R.id.results_correct_answers)).getText().toString());
        // The skipped question is counted here, so this label shows the total minus the correct
        // answers: 3 - 2 = 1.
        assertEquals("Wrong Answers:   1", ((TextView) results.findViewById(R.id.results_wrong_answers)).getText().toString());
        // The score is 2 of 3, that is 66.7, shown rounded as 67.0%.
        assertEquals("Score:   67.0%", ((TextView) results.findViewById(R.id.results_score)).getText().toString());
        PieChart chart = results.findViewById(R.id.chart1);
        PieDataSet slices = chart.getData().getDataSet();
        // The chart slices are in the order correct (2), wrong (0) and skipped (1), so a skip
        // stays apart from a wrong answer in the chart.
        assertEquals(2f, slices.getEntries().get(0).getVal(), 0);
        assertEquals(0f, slices.getEntries().get(1).getVal(), 0);
        assertEquals(1f, slices.getEntries().get(2).getVal(), 0);
        // The correct slice's color is the same one the review screen uses for a right option; the
        // skipped slice's color matches the review's skipped card.
        assertEquals(0xFF4CAF50, slices.getColor(0));
        assertEquals(0xFFF44336, slices.getColor(2));
        await(() -> gateway.results().size() == 1);
        Gateway.Result recorded = gateway.results().get(0);
        assertEquals(3, recorded.total);
        assertEquals(2, recorded.right);
        assertEquals("Motion", recorded.topic);

        results.findViewById(R.id.results_start_review).performClick();
        assertEquals(ReviewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static int cardColor(ReviewActivity review, int id) {
        // Reads the card's default background color; the review screen marks each option by card
        // color.
        return ((CardView) review.findViewById(id)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void reviewMarksRightWrongAndSkippedAndOpensVideoAndErrorReport() throws Exception {
        MCQTestActivity test = Robolectric.buildActivity(MCQTestActivity.class, threeQuestions()).setup().get();
        // Options 2, 3 and 0 give one right, one wrong and one skipped question, matching the
        // three review stages below.
        TestResultActivity results = Robolectric.buildActivity(TestResultActivity.class, answer(test, 2, 3, 0))
                .setup().get();
        results.findViewById(R.id.results_start_review).performClick();
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, nextStarted()).setup().get();
        View next = review.findViewById(R.id.btn_next_rmcq);
        View video = review.findViewById(R.id.mcq_answer_btn);

        // 1: right (option 2)
        assertEquals(0xFF4CAF50, cardColor(review, R.id.rmcq_option2_cv));
        assertEquals(0xFF4CAF50, ((TextView) review.findViewById(R.id.tip_selected)).getCurrentTextColor());
        assertEquals(View.VISIBLE, video.getVisibility());
        // 2: wrong (chose 3, answer 1), no answer video
        next.performClick();
        // A chosen wrong option gets a color of its own, and the correct option 1 still gets the
        // right-answer color.
        assertEquals(0xFF3F51B5, cardColor(review, R.id.rmcq_option3_cv));
        assertEquals(0xFF4CAF50, cardColor(review, R.id.rmcq_option1_cv));
        assertTrue(((RadioButton) review.findViewById(R.id.rop3)).isChecked());
        // The answer button hides for the second question because it has no answer video.
        assertEquals(View.INVISIBLE, video.getVisibility());
        // 3: skipped (answer 4)
        next.performClick();
        // When nothing was chosen, option 1's card takes the skipped color and the right answer is
        // still marked.
        assertEquals(0xFFF44336, cardColor(review, R.id.rmcq_option1_cv));
        assertEquals(0xFF4CAF50, cardColor(review, R.id.rmcq_option4_cv));
        assertEquals("Finish", ((TextView) next).getText().toString());

        video.performClick();
        Intent player = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The video URL is built from the gateway's media path and the current question's video
        // id, v202.
        assertEquals("http://127.0.0.1:8765/media/v202.mp4", player.getStringExtra("cURI"));

        review.findViewById(R.id.reportError).performClick();
        Intent report = nextStarted();
        ReportErrorActivity page = Robolectric.buildActivity(ReportErrorActivity.class, report).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webViewReportError)).getLastLoadedUrl();
        // The report page's URL carries the current question (q3), the user ID and then the token,
        // so only its prefix is checked.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/pages/report-error?questionid=q3&user_id=asha@example.com&authToken="));
    }

    @Test
    public void purchaseScreenChargesTheWalletBeforeTheTest() throws Exception {
        // Requesting the questions saves them and the count that the purchase screen shows.
        threeQuestions();
        MCQAcceptActivity accept = Robolectric.setupActivity(MCQAcceptActivity.class);
        TextView price = accept.findViewById(R.id.mcq_tot_price);
        await(() -> price.getText().length() > 0);
        assertEquals("Total Questions: 3", ((TextView) accept.findViewById(R.id.mcq_total)).getText().toString());
        // Three questions at 2 each cost 6; the price is filled in after a gateway reply, so the
        // test waits for it.
        assertEquals("Total Amount : Rs. 6", price.getText().toString());

        TextView msg = accept.findViewById(R.id.mcq_msg);
        accept.findViewById(R.id.button_mcq_accept).performClick();
        await(() -> msg.getText().length() > 0);
        // The wallet has not been credited in this test, so the first purchase fails with the
        // gateway's message.
        assertEquals("Transaction Failed.failed", msg.getText().toString());

        gateway.creditWallet("asha@example.com", 10);
        accept.findViewById(R.id.button_mcq_accept).performClick();
        assertEquals(MCQTestActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the 10 credited above, the 6 charge leaves 4: 10 - 6 = 4.
        assertEquals(4, gateway.account("asha@example.com").wallet);
    }
}
