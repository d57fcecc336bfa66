package com.google.android.gms.internal.mlkit_vision_barcode;

/** What a video transcode reports: cancelled, failed, started, done and its progress. */
public abstract class VideoTranscodeEvents {
    public abstract void onCancelled();

    public abstract void onFailed(String message);

    public abstract void onStarted();

    public abstract void onDone(String videoPath);

    public abstract void onProgress(int progressPercentage);
}
