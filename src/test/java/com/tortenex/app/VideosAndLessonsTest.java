/*
 * Exercises the home screen's audio lesson, concept video and answer video tabs against the
 * gateway. It covers listing, playback, paying per view from the wallet, topics with nothing to
 * show, and leaving a tab before its replies return. Each tab is reached through tabWithSubject,
 * which chooses a course row, the first stream and subject position 1 on the tab's fragment; the
 * test then picks a topic and taps submit. List and player screens are built from the intent that
 * nextStarted returns, and their rows are tapped through tapRow. Wallets receive money only from
 * the tests' creditWallet calls, and each charge is checked by reading the account back from the
 * gateway.
 */
package com.tortenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideosAndLessonsTest extends GatewayTestBase {

    /** The home tab at that position with its first course, stream and subject chosen. */
    private View tabWithSubject(int position, Class<? extends android.support.v4.app.Fragment> type,
                                int courseButton, int streamButton, int subjectSpinner) throws Exception {
        signedIn();
        return tabWithSubject(Robolectric.setupActivity(Home2Activity.class), 0, position, type, courseButton,
                streamButton, subjectSpinner);
    }

    /** The tab of that home screen with the course at that row, its first stream and subject chosen. */
    private View tabWithSubject(Home2Activity home, int course, int position,
                                Class<? extends android.support.v4.app.Fragment> type,
                                int courseButton, int streamButton, int subjectSpinner) throws Exception {
        // The choices are made in this order because each list on the tab is filled from the
        // choice above it: streams from the course, subjects from the stream.
        View tab = tab(home, position, type).getView();
        choose(tab, courseButton, course);
        choose(tab, streamButton, 0);
        pick(tab, subjectSpinner, 1);
        return tab;
    }

    /**
     * RecyclerView creates no row views until it is measured and laid out, and Robolectric runs no
     * layout pass on its own. Without these steps findViewHolderForAdapterPosition returns null
     * and the click throws.
     */
    private static void tapRow(RecyclerView list, int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void audioLessonShowsPagesWhileTheirAudioPlays() throws Exception {
        String root = "http://127.0.0.1:8765/";
        // ShadowMediaPlayer needs MediaInfo registered for a data source before it can prepare it;
        // each page's clip gets a 3000 ms length and no preparation delay, so the timing below is
        // known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(root + "media/al1-1.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(root + "media/al1-2.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View tab = tabWithSubject(2, AudioLessonFragment.class, R.id.audio_change_course, R.id.audio_change_stream,
                R.id.spinner_subject_audio);
        pick(tab, R.id.spinner_topic_audio, 1);
        tab.findViewById(R.id.audio_submit_btn).performClick();

        Intent lesson = nextStarted();
        // Submitting saves the lesson's pages as JSON under AudioLesson, which the lesson screen
        // reads; this topic has 2 pages.
        AudioLessonItem[] pages = new Gson().fromJson(prefs().getString("AudioLesson", null), AudioLessonItem[].class);
        assertEquals(2, pages.length);
        AudioLessonActivity screen = Robolectric.buildActivity(AudioLessonActivity.class, lesson).setup().get();
        WebView page = screen.findViewById(R.id.webViewAudioLesson);
        // Idling the main looper lets the WebView load the first page and the player prepare and
        // start that page's clip.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root + "pages/lesson-al1-1", shadowOf(page).getLastLoadedUrl());
        assertTrue(screen.media_player.isPlaying());
        assertEquals(DataSource.toDataSource(root + "media/al1-1.mp3"), shadowOf(screen.media_player).getDataSource());

        // Four seconds of looper time pass the first clip's 3000 ms, so its completion moves the
        // screen to page 2 with the second clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(root + "pages/lesson-al1-2", shadowOf(page).getLastLoadedUrl());
        assertEquals(DataSource.toDataSource(root + "media/al1-2.mp3"), shadowOf(screen.media_player).getDataSource());
    }

    @Test
    public void topicWithoutAudioLessonSaysItIsBeingPrepared() throws Exception {
        View tab = tabWithSubject(2, AudioLessonFragment.class, R.id.audio_change_course, R.id.audio_change_stream,
                R.id.spinner_subject_audio);
        // Topic position 2 has no audio lessons, so the submit ends in a toast rather than the
        // lesson screen.
        pick(tab, R.id.spinner_topic_audio, 2);
        tab.findViewById(R.id.audio_submit_btn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Audio lessons for this topic is being prepared. Please come back later.",
                ShadowToast.getTextOfLatestToast());
    }

    /** Opens the concept videos of Physics / Forces and taps the first one up to its price dialog. */
    private ConceptVideoListActivity tapFirstConceptVideo() throws Exception {
        View tab = tabWithSubject(3, ConceptVideosFragment.class, R.id.concept_change_course,
                R.id.concept_change_stream, R.id.spinner_subject_concept);
        pick(tab, R.id.spinner_topic_concept, 1);
        tab.findViewById(R.id.concept_submit_btn).performClick();
        ConceptVideoListActivity list = Robolectric.buildActivity(ConceptVideoListActivity.class, nextStarted()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view_concept_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Tapping a row asks the gateway for the price before showing anything, so the wait checks
        // both that a dialog exists and that it is the view dialog.
        tapRow(rows, 0);
        assertEquals("What is a force",
                ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.concept_title)).getText().toString());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "View Concept Video".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Cost per view is Rs.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return list;
    }

    @Test
    public void conceptVideoPlaysOnceTheWalletPaysForIt() throws Exception {
        tapFirstConceptVideo();
        // 5 is exactly the Rs.5 price the dialog showed, so paying should leave the wallet at 5 -
        // 5 = 0.
        gateway.creditWallet("asha@example.com", 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent player = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/media/v101.mp4", player.getStringExtra("cURI"));
        assertEquals(0, gateway.account("asha@example.com").wallet);
    }

    @Test
    public void conceptVideoWithUnfundedWalletShowsTheGatewayMessage() throws Exception {
        tapFirstConceptVideo();
        // Without credit the wallet holds 0 against a cost of 5, so the gateway refuses and no
        // player is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Insufficient wallet balance"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void answerVideoOpensThePlayerAndRecordsTheView() throws Exception {
        View tab = tabWithSubject(4, AnswerVideosFragment.class, R.id.answer_change_course,
                R.id.answer_change_stream, R.id.spinner_subject_answer);
        // Credits 10, enough for one answer view; the wait below shows the price is 4.
        gateway.creditWallet("asha@example.com", 10);
        pick(tab, R.id.spinner_topic_answer, 1);
        tab.findViewById(R.id.answer_submit_btn).performClick();
        AnswerVideoListActivity list = Robolectric.buildActivity(AnswerVideoListActivity.class, nextStarted()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view_answer_video_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        tapRow(rows, 1);

        Intent player = nextStarted();
        assertEquals("http://127.0.0.1:8765/media/v202.mp4", player.getStringExtra("cURI"));
        // The charge reaches the gateway after the player intent is sent, so the wallet is polled
        // until it drops from 10 to 6.
        await(() -> gateway.account("asha@example.com").wallet == 10 - 4);

        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        assertEquals("http://127.0.0.1:8765/media/v202.mp4", video.getVideoURIString());
        // The player takes its URI from the cURI extra and starts playback without any further
        // call.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void answerTopicWithoutVideosSaysTheyAreBeingPrepared() throws Exception {
        View tab = tabWithSubject(4, AnswerVideosFragment.class, R.id.answer_change_course,
                R.id.answer_change_stream, R.id.spinner_subject_answer);
        // Topic position 2 has no answer videos, so the submit shows a toast rather than a list.
        pick(tab, R.id.spinner_topic_answer, 2);
        tab.findViewById(R.id.answer_submit_btn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Answer Videos for this topic is being prepared. Please come back later.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerTabTopicsFollowTheChosenSubject() throws Exception {
        View tab = tabWithSubject(4, AnswerVideosFragment.class, R.id.answer_change_course,
                R.id.answer_change_stream, R.id.spinner_subject_answer);
        android.widget.Spinner topics = tab.findViewById(R.id.spinner_topic_answer);
        // The first subject's three topics must arrive before the subject is changed, or the later
        // wait could see the old list.
        await(() -> topics.getCount() == 3);
        pick(tab, R.id.spinner_subject_answer, 2);
        // Waiting for the last row to read Acids, not just for a count, keeps the old list from
        // being taken for the new one.
        await(() -> topics.getCount() > 0 && topics.getItemAtPosition(topics.getCount() - 1).toString().equals("Acids"));
        assertEquals(2, topics.getCount());
    }

    @Test
    public void namesWithSpacesListAnswerVideosAndAudioLessons() throws Exception {
        signedIn();
        // Course row 1 is the course with spaced names; the answer tab is at pager position 4.
        View answers = tabWithSubject(Robolectric.setupActivity(Home2Activity.class), 1, 4, AnswerVideosFragment.class,
                R.id.answer_change_course, R.id.answer_change_stream, R.id.spinner_subject_answer);
        pick(answers, R.id.spinner_topic_answer, 1);
        answers.findViewById(R.id.answer_submit_btn).performClick();
        AnswerVideoListActivity list = Robolectric.buildActivity(AnswerVideoListActivity.class, nextStarted()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view_answer_video_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Its video v299 has no media yet, so the tap opens nothing.
        tapRow(rows, 0);
        // The null check comes after repliesHandled(), so a screen opened by a late reply would
        // still be caught.
        repliesHandled();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A fresh home screen opens the audio tab, position 2, on the same course row 1.
        View lessons = tabWithSubject(Robolectric.setupActivity(Home2Activity.class), 1, 2, AudioLessonFragment.class,
                R.id.audio_change_course, R.id.audio_change_stream, R.id.spinner_subject_audio);
        pick(lessons, R.id.spinner_topic_audio, 1);
        lessons.findViewById(R.id.audio_submit_btn).performClick();
        assertEquals(AudioLessonActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs().getString("AudioLesson", null).contains("lesson-al2-1"));
    }

    @Test
    public void videoListsWithNothingSavedAreEmpty() {
        // Started without an intent, both list screens find no saved videos and show no rows.
        AnswerVideoListActivity answers = Robolectric.setupActivity(AnswerVideoListActivity.class);
        assertEquals(0, ((RecyclerView) answers.findViewById(R.id.recycler_view_answer_video_list)).getAdapter().getItemCount());
        ConceptVideoListActivity concepts = Robolectric.setupActivity(ConceptVideoListActivity.class);
        assertEquals(0, ((RecyclerView) concepts.findViewById(R.id.recycler_view_concept_list)).getAdapter().getItemCount());
    }

    @Test
    public void leavingATabBeforeItsReplyOpensAndShowsNothing() throws Exception {
        signedIn();
        // position, tab, course, stream, subject and topic views, topic row, submit button
        Object[][] tabs = {
                {2, AudioLessonFragment.class, R.id.audio_change_course, R.id.audio_change_stream,
                        R.id.spinner_subject_audio, R.id.spinner_topic_audio, 2, R.id.audio_submit_btn},
                {3, ConceptVideosFragment.class, R.id.concept_change_course, R.id.concept_change_stream,
                        R.id.spinner_subject_concept, R.id.spinner_topic_concept, 1, R.id.concept_submit_btn},
                {4, AnswerVideosFragment.class, R.id.answer_change_course, R.id.answer_change_stream,
                        R.id.spinner_subject_answer, R.id.spinner_topic_answer, 1, R.id.answer_submit_btn},
        };
        for (Object[] t : tabs) {
            // Each tab gets a fresh home screen, kept as its controller because leaveBeforeReplies
            // takes the controller together with the submit button.
            ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
            // The table holds plain Objects, so the ids are cast back to Integer and the class to
            // Class<Fragment>, an unchecked cast.
            @SuppressWarnings("unchecked")
            View tab = tabWithSubject(home.get(), 0, (Integer) t[0], (Class<android.support.v4.app.Fragment>) t[1],
                    (Integer) t[2], (Integer) t[3], (Integer) t[4]);
            // The audio tab uses topic row 2, whose reply would be a being-prepared toast; the
            // other two use row 1, whose reply would open a list screen. The two assertions below
            // cover both outcomes.
            pick(tab, (Integer) t[5], (Integer) t[6]);
            leaveBeforeReplies(home, tab.findViewById((Integer) t[7]));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
