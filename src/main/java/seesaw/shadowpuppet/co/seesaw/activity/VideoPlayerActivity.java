/*
 * Plays the video at the intent's URL in a VideoView with a MediaController for the controls. Any
 * playback error shows an alert, and dismissing it closes the screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * Plays the video at VIDEO_URL_KEY full screen, from the start, with playback controls.
 */
public class VideoPlayerActivity extends Activity {

    public static final String VIDEO_URL_KEY = "VIDEO_URL_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener((player, what, extra) -> {
            DialogUtils.showAlert(this, getString(R.string.video_player_error_title), getString(R.string.video_player_error_message),
                    v -> finish());
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and doesn't call a completion listener.
            return true;
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(VIDEO_URL_KEY)));
        // Calling start before the video is prepared is allowed; VideoView remembers the request
        // and begins playback once preparation finishes.
        videoView.start();
    }
}
