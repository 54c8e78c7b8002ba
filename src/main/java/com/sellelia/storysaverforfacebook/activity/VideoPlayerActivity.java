/*
 * Builds a full-screen VideoView in code, with no layout file, attaches playback controls and
 * starts streaming at once.
 */
package com.sellelia.storysaverforfacebook.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the remote video URL given as the extra "PathVideo".
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("PathVideo")));
        // Calling start before the stream is prepared is allowed: VideoView remembers the request
        // and begins playing once preparation finishes.
        videoView.start();
    }
}
