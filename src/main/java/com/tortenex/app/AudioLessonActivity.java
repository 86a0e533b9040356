/*
 * Plays a lesson page by page from a JSON list kept in the shared preferences file. For each page,
 * showPage loads the page's URL into the WebView and starts preparing its audio in the background;
 * onPrepared starts playback, and onCompletion calls showPage for the next index. current_page is
 * the only state linking these callbacks, and one MediaPlayer is reused for every page until
 * onDestroy releases it.
 */
package com.tortenex.app;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the lesson AudioLessonFragment saved as "AudioLesson" page by page: each page's pageurl
 * in the WebView while its mediaurl plays. When a page's audio ends the next page follows. The
 * player is released when the screen closes.
 */
public class AudioLessonActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * The name of the preferences file all screens share, which is where the lesson list is read
     * from.
     */
    private static final String APP_ID = "com.tortenex.app";

    WebView webview_lesson;
    private ArrayList<AudioLessonItem> audio_lesson_list;
    MediaPlayer media_player;
    private int current_page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_lesson);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        webview_lesson = (WebView) findViewById(R.id.webViewAudioLesson);
        webview_lesson.getSettings().setJavaScriptEnabled(true);
        webview_lesson.getSettings().setSaveFormData(false);
        webview_lesson.setWebViewClient(new WebViewClient());
        webview_lesson.getSettings().setUserAgentString("PrasriaAndroidAgent");

        SharedPreferences pref = getSharedPreferences(APP_ID, MODE_PRIVATE);
        // A missing key yields "[]", so the list is empty and showPage(0) returns at once, loading
        // no page and no audio.
        String json = pref.getString("AudioLesson", "[]");
        audio_lesson_list = new Gson().fromJson(json, new TypeToken<ArrayList<AudioLessonItem>>() {
        }.getType());

        // A single player is reused for every page; showPage resets it before it takes a new
        // source.
        media_player = new MediaPlayer();
        media_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        media_player.setOnPreparedListener(this);
        media_player.setOnCompletionListener(this);
        showPage(0);
    }

    private void showPage(int page) {
        // Past the last page, or on an empty list, nothing changes and the last page stays shown.
        // Example: with 3 pages, the end of page 2's audio calls showPage(3), which returns here.
        if (page >= audio_lesson_list.size()) {
            return;
        }
        // This is set before playback starts so that onCompletion knows which page has just
        // finished.
        current_page = page;
        AudioLessonItem item = audio_lesson_list.get(page);
        webview_lesson.loadUrl(item.getPageurl());
        try {
            // MediaPlayer only accepts setDataSource in its idle state, and reset returns it there
            // after an earlier page has played.
            media_player.reset();
            media_player.setDataSource(item.getMediaurl());
            // Playback begins in onPrepared. If setDataSource throws an IOException, the error is
            // only logged and the page stays shown without audio.
            media_player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Chains the pages, so the whole lesson plays through without any user input.
        showPage(current_page + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        media_player.release();
    }
}
