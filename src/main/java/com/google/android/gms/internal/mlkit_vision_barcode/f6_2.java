package com.google.android.gms.internal.mlkit_vision_barcode;

/** What a video transcode reports: cancelled (a), failed (b), started (c), done (d), progress (e). */
public abstract class f6_2 {
    public abstract void a();

    public abstract void b(String message);

    public abstract void c();

    public abstract void d(String videoPath);

    public abstract void e(int progressPercentage);
}
