/*
 * Records a microphone clip into a temp file in the cache directory, lets the user play it back or
 * record again, and hands the file and its duration to an AudioInputDialogHandler when Done is
 * pressed. show() must run first: it inflates the layout, builds the MediaPlayer and wires the
 * buttons, and the other methods rely on those fields. Recording runs on an AudioRecordingThread
 * whose callbacks switch the buttons between the recording and review states. The mHasPrepared and
 * mIsPreparing flags track the player's asynchronous preparation.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AudioRecording.AudioRecordingThread;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AmplitudesView;
import seesaw.shadowpuppet.co.seesaw.views.WaveformView;

public class AudioInputDialog extends BaseMaterialDialog {
	Activity mActivity;
	/**
	 * True once onPrepared has fired for the current outputFile; startRecording clears it so the
	 * next play loads the new file.
	 */
	private boolean mHasPrepared = false;
	/**
	 * Set while prepareAsync is pending, so repeated play taps don't call setDataSource a second
	 * time.
	 */
	private boolean mIsPreparing = false;
	/**
	 * Records whether show() locked the orientation, so dismiss() only unlocks a lock this dialog
	 * made itself.
	 */
	private       boolean                mDidLockOrientation;
	private       AudioInputDialogHandler mHandler;
	Button startRecordingButton;
	Button finishRecordingButton;
	Button playButton;
	Button doneButton;
	Button recordAgainButton;
	WaveformView waveView;
	AmplitudesView chartView;
	File outputFile;
	long duration;
	TextView messageLabel;
	MediaPlayer mediaPlayer;
	static long MAX_RECORDING_DURATION = 120;
	private AudioRecordingThread mRecordingThread;

	public AudioInputDialog(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public interface AudioInputDialogHandler {
		void didFinishWithRecording(File recording, long duration);
	}

	/**
	 * Asks before discarding the current take; confirming calls startRecording, which creates a
	 * fresh temp file and stores it in outputFile.
	 */
	private void confirmRedoRecording() {
		BaseMaterialDialog materialDialog = new BaseMaterialDialog(getContext());
		MaterialDialog dialog = materialDialog;
		materialDialog.setTitle(R.string.dialog_audio_comment_rerecord_title);
		materialDialog.setMessage(R.string.dialog_audio_comment_rerecord_body);
		materialDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startRecording();
			}
		});
		materialDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		materialDialog.show();
	}

	/**
	 * Nulling the thread turns a second call into a no-op, for example when the max-duration
	 * callback follows a tap on finish.
	 */
	final void stopRecording() {
		if (mRecordingThread != null) {
			mRecordingThread.finishRecording();
			mRecordingThread = null;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mDidLockOrientation) {
			Utils.setActivityOrientationLocked(false, mActivity);
			mDidLockOrientation = false;
		}
	}

	public void setHandler(AudioInputDialogHandler handler) {
		mHandler = handler;
	}

	@Override
	public void show() {
		// The dialog is shown before setContentView, and a new MediaPlayer is built on every show
		// because the dismiss listener releases the previous one.
		super.show();
		if (Utils.isOrientationUnlocked(mActivity)) {
			Utils.setActivityOrientationLocked(true, mActivity);
			mDidLockOrientation = true;
		}
		setContentView(R.layout.dialog_audio_input);
		mediaPlayer = new MediaPlayer();
		// Playback starts only when preparation completes; the play handler triggers that
		// preparation with prepareAsync.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer.start();
				mHasPrepared = true;
				mIsPreparing = false;
			}
		});

		startRecordingButton = (Button) findViewById(R.id.start_recording_button);
		finishRecordingButton = (Button) findViewById(R.id.finish_recording_button);
		playButton = (Button) findViewById(R.id.play_button);
		recordAgainButton = (Button) findViewById(R.id.record_again_button);
		doneButton = (Button) findViewById(R.id.upload_recording_button);
		waveView = (WaveformView) findViewById(R.id.wave_view);
		messageLabel = (TextView) findViewById(R.id.recording_message);
		chartView = (AmplitudesView) findViewById(R.id.chart_view);

		startRecordingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecording();
			}
		});

		finishRecordingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
				finishRecordingButton.setVisibility(View.GONE);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Already prepared: rewind to the start and resume if the player is stopped, so
				// each tap replays from the beginning.
				if (mHasPrepared) {
					mediaPlayer.seekTo(0);
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				} else if (!mIsPreparing) {
					// First play of this recording loads the file and prepares it asynchronously;
					// onPrepared then starts playback.
					try {
						mediaPlayer.setDataSource(outputFile.getAbsolutePath());
					} catch (IOException e) {
						DialogUtils.showAlert(getContext(), "Playback Error",
								"Failed to play recording. " + e.getLocalizedMessage());
						return;
					}
					mIsPreparing = true;
					mediaPlayer.prepareAsync();
				}
			}
		});

		recordAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRedoRecording();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a handler the recording goes nowhere, but the dialog still closes.
				if (mHandler != null) {
					mHandler.didFinishWithRecording(outputFile, duration);
				}
				dismiss();
			}
		});

		// On any dismissal the player is released and an unfinished recording is cancelled rather
		// than finished.
		getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();

				if (mRecordingThread != null) {
					mRecordingThread.cancelRecording();
				}
			}
		});
	}


	public void startRecording() {
		// Stop and reset return the player to its idle state, so a later play can call
		// setDataSource on the new file.
		mediaPlayer.stop();
		mediaPlayer.reset();

		mIsPreparing = false;
		mHasPrepared = false;

		// The UI changes and the thread start happen only inside the permission callback.
		AppPermissionsUtils.requestMicrophonePermission(mActivity, () -> {
			startRecordingButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			finishRecordingButton.setVisibility(View.VISIBLE);
			// Stays disabled until onProgressUpdate reports an elapsed value of at least 2, so a
			// take can't be ended immediately.
			finishRecordingButton.setEnabled(false);

			waveView.setVisibility(View.VISIBLE);
			recordAgainButton.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.INVISIBLE);

			File outputDir = AudioInputDialog.this.getContext().getCacheDir();

			try {
				outputFile = File.createTempFile("temp", "m4a", outputDir);
			} catch (IOException e) {
				DialogUtils.showAlert(getContext(), "Recording Error",
						"Failed to start recording. " + e.getLocalizedMessage());
				return;
			}

			mRecordingThread = new AudioRecordingThread(outputFile, new AudioRecordingThread.AudioRecordingHandler() {
				@Override
				public void onFinishedRecording(final double duration, File recording) {
					waveView.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.VISIBLE);
					recordAgainButton.setVisibility(View.VISIBLE);
					doneButton.setVisibility(View.VISIBLE);
					finishRecordingButton.setVisibility(View.GONE);
					// The double duration is truncated, so 3.9 becomes 3.
					AudioInputDialog.this.duration = (long) duration;
				}

				@Override
				public void onProgressUpdate(double elapsed, double amplitude) {
					if (elapsed >= 2) {
						finishRecordingButton.setEnabled(true);
					}
					waveView.addAmplitude((float) amplitude);
				}

				@Override
				public void onRecordingTooShort() {
					// Returns to the initial state so the user can start another take.
					finishRecordingButton.setVisibility(View.GONE);
					startRecordingButton.setVisibility(View.VISIBLE);
					MaterialDialogUtils.showTransparentDialog(AudioInputDialog.this.getContext(),
							R.string.dialog_too_short_recording_title,
							R.string.dialog_too_short_recording_body, null);
				}

				@Override
				public void onRecordingMaxDurationExceeded() {
					stopRecording();
					finishRecordingButton.setVisibility(View.GONE);
				}

				@Override
				public void onRecordingError(Exception exception) {
					DialogUtils.showAlert(getContext(), "Recording Error", "Failed to record audio. " + exception.getLocalizedMessage());
				}
			});
			mRecordingThread.start();
		});
	}
}
