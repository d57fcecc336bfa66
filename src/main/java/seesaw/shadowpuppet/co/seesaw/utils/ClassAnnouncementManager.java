/*
 * Saves, per class, the name of the last announcement audience chosen, in the app's shared
 * preferences.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;

import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;

/**
 * Keeps, per class, the audience of the last announcement sent there, in the app's preferences.
 */
public class ClassAnnouncementManager {
    private static final String LAST_ANNOUNCEMENT_TYPE_KEY_PREFIX = "LAST_ANNOUNCEMENT_TYPE_";

    private final Context mContext;

    public ClassAnnouncementManager(Context context) {
        // The application context is kept, so holding this object does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    public void setAnnouncementType(CreateAnnouncementActivity.AnnouncementData announcementData) {
        String classId = Session.getInstance().getClassObject().classId;
        // The key is the prefix plus the current class id; for class "c1" it is
        // LAST_ANNOUNCEMENT_TYPE_c1. apply writes asynchronously.
        mContext.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(LAST_ANNOUNCEMENT_TYPE_KEY_PREFIX + classId, announcementData.name())
                .apply();
    }
}
