/*
 * Decides whether a path may be transcoded and converts it on a new background thread by running
 * the jump3r encoder's command-line entry point. The outcome is judged from the exit code and the
 * size of the output file, and logged with the elapsed time. The result is then delivered to the
 * callback through a main-looper handler.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.os.Handler;
import android.os.Looper;

import de.sciss.jump3r.Main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Turns recorded or picked WAV audio into MP3 (with jump3r, a Java LAME) before it is uploaded,
 * while "android-client-audio-transcoder" is on. The callback runs on the main thread.
 */
public class AudioTranscoderManager {

    public interface AudioTranscoderCallback {
        void onSuccess(String transcodedPath);

        void onFailure();
    }

    /**
     * The flag and the extension must both hold; the extension test ignores case, so "clip.WAV"
     * qualifies.
     */
    public static boolean canTranscodePath(String audioFilePath) {
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(FeatureFlagConstants.ENABLE_AUDIO_TRANSCODING)
                && "wav".equalsIgnoreCase(FileUtils.getFileExtensionFromPath(audioFilePath));
    }

    /**
     * The MP3 goes next to the WAV. analyticsMeta is logged with the outcome.
     */
    public static void transcodeAudio(String audioFilePath, Map<String, Object> analyticsMeta, AudioTranscoderCallback callback) {
        // Drops the last four characters and appends .mp3, so /cache/a.wav becomes /cache/a.mp3;
        // this relies on the four-character .wav suffix that canTranscodePath checks.
        String mp3Path = audioFilePath.substring(0, audioFilePath.length() - ".wav".length()) + ".mp3";
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            long start = System.currentTimeMillis();
            int result;
            try {
                // The options come before the input and output paths; a thrown exception is
                // treated like a nonzero exit code.
                result = new Main().run(new String[]{"--quiet", "--noreplaygain", audioFilePath, mp3Path});
            } catch (Exception e) {
                result = 1;
            }
            // A zero exit code is not enough on its own: a missing or empty MP3 (length 0) also
            // counts as failure.
            boolean succeeded = result == 0 && new File(mp3Path).length() > 0;
            // Copying into a new HashMap keeps the added timing entry out of the caller's map.
            Map<String, Object> payload = new HashMap<>(analyticsMeta);
            payload.put("milliseconds", System.currentTimeMillis() - start);
            if (!succeeded) {
                NetworkAdaptor.logDebugInfoWithPayload("androidAudioTranscodingException", "androidAudioTranscodingException", payload);
            } else if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(FeatureFlagConstants.AUDIO_TRANSCODING_SUCCESS_LOGGING)) {
                NetworkAdaptor.logDebugInfoWithPayload("androidAudioTranscodingSuccess", "androidAudioTranscodingSuccess", payload);
            }
            // The callback runs on the main thread, so it can touch views.
            mainHandler.post(() -> {
                if (succeeded) {
                    callback.onSuccess(mp3Path);
                } else {
                    callback.onFailure();
                }
            });
        }).start();
    }
}
