/*
 * Streams one video: the URL from the intent extra is parsed into a Uri for a VideoView, which is
 * given a MediaController anchored to it.
 */
package com.tortenex.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose URL the caller passes as "cURI", with the standard playback controls.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    VideoView video_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // getExtras() is used without a null check, so the caller must pass extras that include
        // "cURI".
        String media_url = getIntent().getExtras().getString("cURI");

        video_view = (VideoView) findViewById(R.id.videoView);
        MediaController media_controller = new MediaController(this);
        media_controller.setAnchorView(video_view);
        video_view.setMediaController(media_controller);
        video_view.setVideoURI(Uri.parse(media_url));
        video_view.requestFocus();
        // Calling start right after setVideoURI is allowed, because VideoView waits for
        // preparation to finish before it plays.
        video_view.start();
    }
}
