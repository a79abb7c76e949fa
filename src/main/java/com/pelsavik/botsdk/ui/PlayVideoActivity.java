/*
 * Full-screen activity that plays the video whose address arrives in the "url" intent extra. A
 * spinner stays visible until the player reports that it is prepared, and then playback starts.
 * The toolbar's up arrow behaves like the back button.
 */
package com.pelsavik.botsdk.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.botsdk.R;

public class PlayVideoActivity extends AppCompatActivity {

    private VideoView videoView = null;
    private ProgressBar progressBar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pelsavik_play_video_activity);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.videoview_toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar on the line above installs the toolbar
        // as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        videoView = (VideoView) findViewById(R.id.videoview);
        String videoUrl = getIntent().getStringExtra("url");
        Log.d("TAG ", "videoUrl " + videoUrl);
        MediaController mediaController = new MediaController(this);
        // If parsing or setting the video fails, the exception is only printed and the activity
        // stays open without a source.
        try {
            mediaController.setAnchorView(videoView);
            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoView.requestFocus();
        // Shown before preparation finishes; only onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner and starts playback once the media is prepared, so playback
                // never starts before the media can be played.
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            }

        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up action as handled after the back behaviour has closed the
        // activity.
        onBackPressed();
        return true;
    }
}
