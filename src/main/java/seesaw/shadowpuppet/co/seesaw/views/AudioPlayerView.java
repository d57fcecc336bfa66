/*
 * Binds one audio note to a row and plays it with a MediaPlayer created on the first tap. setup
 * records the URL and expected length. The first tap prepares the player asynchronously, and
 * onPrepared starts playback. While the note plays, a Runnable posted on this view refreshes the
 * seek bar and the time left every 250 ms. prepareForReuse tears all of this down and is used for
 * rebinding, errors and detaching.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Plays one recorded note from its URL: a play/pause button, a seek bar and the time left. The
 * recording is fetched on the first tap only.
 */
public class AudioPlayerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG = "AudioPlayerView";
    private static final long PROGRESS_INTERVAL_MS = 250;

    private Button mPlayButton;
    private SeekBar mSeekBar;
    private TextView mTimeTextView;

    private MediaPlayer mMediaPlayer;
    /**
     * It is true only between onPrepared and the next prepareForReuse, and taps and seeks before
     * that are ignored.
     */
    private boolean mIsPrepared;
    private String mAudioUrl;
    private String mPrivateNoteId;
    /**
     * The length in seconds from setup drives the time-left text, even after the player reports
     * its own length.
     */
    private double mDuration;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mIsPrepared) {
                showPosition(mMediaPlayer.getCurrentPosition());
                // Rescheduling stops once the note is paused or finished, and start() posts the
                // updater again.
                if (mMediaPlayer.isPlaying()) {
                    postDelayed(this, PROGRESS_INTERVAL_MS);
                }
            }
        }
    };

    public AudioPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_audio_player, this);
        mPlayButton = findViewById(R.id.audio_play_button);
        mSeekBar = findViewById(R.id.audio_seek_bar);
        mTimeTextView = findViewById(R.id.audio_time_text_view);
        mPlayButton.setOnClickListener(v -> togglePlayback());
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Shows the note's length in seconds. The same note bound again (a list refresh) keeps
     * playing; another note stops the one before.
     */
    public void setup(double duration, String audioUrl, String privateNoteId) {
        // A null id never matches, so such a note is always bound afresh.
        if (privateNoteId != null && privateNoteId.equals(mPrivateNoteId)) {
            return;
        }
        // This drops any playing note and pending update before the new note's values are stored.
        prepareForReuse();
        mDuration = duration;
        mAudioUrl = audioUrl;
        mPrivateNoteId = privateNoteId;
        // The seek bar counts milliseconds, so 12.5 s gives a maximum of 12500.
        mSeekBar.setMax((int) (duration * 1000));
        showPosition(0);
    }

    /**
     * Stops and releases the player before the row shows another note.
     */
    public void prepareForReuse() {
        // The pending update is removed first so that it cannot touch a released player.
        removeCallbacks(mProgressUpdater);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsPrepared = false;
        // The id is cleared so that a later setup with the same id binds again instead of
        // returning early.
        mPrivateNoteId = null;
        mPlayButton.setText(R.string.audio_player_play);
        mSeekBar.setProgress(0);
    }

    private void togglePlayback() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mp -> {
                mIsPrepared = true;
                // The player's own length in milliseconds replaces the estimate from setup.
                mSeekBar.setMax(mp.getDuration());
                start();
            });
            mMediaPlayer.setOnCompletionListener(mp -> {
                mPlayButton.setText(R.string.audio_player_play);
                showPosition(0);
                // Rewinding lets the next tap play from the start.
                mp.seekTo(0);
            });
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(LOG_TAG, "Cannot play " + mAudioUrl + " (" + what + ", " + extra + ")");
                prepareForReuse();
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                return true;
            });
            try {
                mMediaPlayer.setDataSource(mAudioUrl);
                mMediaPlayer.prepareAsync();
                // The label shows pause right away, while the recording is still being fetched.
                mPlayButton.setText(R.string.audio_player_pause);
            } catch (IOException | RuntimeException e) {
                Log.e(LOG_TAG, "Cannot play " + mAudioUrl, e);
                prepareForReuse();
            }
        } else if (mIsPrepared) {
            // While the recording is still being fetched a tap does nothing.
            if (mMediaPlayer.isPlaying()) {
                // Pausing leaves the updater to stop by itself on its next run.
                mMediaPlayer.pause();
                mPlayButton.setText(R.string.audio_player_play);
            } else {
                start();
            }
        }

    }

    private void start() {
        mMediaPlayer.start();
        mPlayButton.setText(R.string.audio_player_pause);
        post(mProgressUpdater);
    }

    private void showPosition(int positionMs) {
        mSeekBar.setProgress(positionMs);
        // The time left is rounded to whole seconds and never goes below 0. For example, 75.4 s at
        // 10,000 ms gives 65, shown as "1:05".
        int remainingSeconds = (int) Math.max(0, Math.round(mDuration - positionMs / 1000.0));
        mTimeTextView.setText(String.format(Locale.US, "%d:%02d", remainingSeconds / 60, remainingSeconds % 60));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out the setProgress calls made by showPosition, which would otherwise
        // seek to the spot already playing.
        if (fromUser && mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.seekTo(progress);
            showPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player is released when the row leaves the window, so playback ends with the view.
        prepareForReuse();
    }
}
