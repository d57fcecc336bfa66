package seesaw.shadowpuppet.co.seesaw.utils.AudioRecording;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AAC (.m4a) file until it is finished or cancelled, telling its
 * handler on the main thread how long it has run and how loud it is. A recording under a second
 * is too short and its file is dropped; at two minutes the handler is told the maximum is reached.
 */
public class AudioRecordingThread extends Thread {

    public interface AudioRecordingHandler {
        void onFinishedRecording(double duration, File recording);

        void onProgressUpdate(double elapsed, double amplitude);

        void onRecordingTooShort();

        void onRecordingMaxDurationExceeded();

        void onRecordingError(Exception exception);
    }

    private static final double MIN_DURATION_SECONDS = 1;
    private static final double MAX_DURATION_SECONDS = 120;
    private static final long UPDATE_INTERVAL_MS = 100;
    private static final double MAX_AMPLITUDE = 32767;

    private final File mFile;
    private final AudioRecordingHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mIsRecording = true;
    private volatile boolean mIsCancelled;

    public AudioRecordingThread(File file, AudioRecordingHandler handler) {
        super("AudioRecordingThread");
        mFile = file;
        mHandler = handler;
    }

    /** Runs on the main thread, unless the recording was cancelled meanwhile. */
    private void tell(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mIsCancelled) {
                runnable.run();
            }
        });
    }

    @Override
    public void run() {
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(mFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            tell(() -> mHandler.onRecordingError(e));
            return;
        }

        long start = SystemClock.elapsedRealtime();
        boolean didReachMax = false;
        while (mIsRecording) {
            final double elapsed = (SystemClock.elapsedRealtime() - start) / 1000.0;
            final double amplitude = recorder.getMaxAmplitude() / MAX_AMPLITUDE;
            tell(() -> mHandler.onProgressUpdate(elapsed, amplitude));
            if (elapsed >= MAX_DURATION_SECONDS && !didReachMax) {
                didReachMax = true;
                tell(mHandler::onRecordingMaxDurationExceeded);
            }
            try {
                Thread.sleep(UPDATE_INTERVAL_MS);
            } catch (InterruptedException e) {
                // finished or cancelled: the loop ends
            }
        }
        final double duration = (SystemClock.elapsedRealtime() - start) / 1000.0;

        boolean hasRecording = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was written
            hasRecording = false;
        }
        recorder.release();

        if (mIsCancelled || !hasRecording || duration < MIN_DURATION_SECONDS) {
            mFile.delete();
            tell(mHandler::onRecordingTooShort);
        } else {
            tell(() -> mHandler.onFinishedRecording(duration, mFile));
        }
    }

    public void finishRecording() {
        mIsRecording = false;
        interrupt();
    }

    /** Ends the recording, drops its file and tells the handler nothing more. */
    public void cancelRecording() {
        mIsCancelled = true;
        finishRecording();
    }
}
