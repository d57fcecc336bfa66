package seesaw.shadowpuppet.co.seesaw;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FcmIntentListenerService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The legacy app's Application: sets up the app-wide singletons before any screen starts. The
 * order matters: restoring the session logs to Crashlytics and reads feature flags, and a restored
 * session's first calls go through the NetworkAdaptor.
 */
public class SeesawApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase's start-up provider has usually done this already; then it hands back its app
        FirebaseApp.initializeApp(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Crashlytics.getInstance().start(this);
        AppConfig.getInstance().setup(this);
        FeatureFlagManager.getInstance().setup(this);
        NetworkAdaptor.getInstance().setup(this);
        Session.getInstance().setup(this);
        // Each push's counts reach the badges; each manager takes those of its kind of session
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FCMNotification notification = (FCMNotification) intent.getSerializableExtra("notification");
                FamilyNotificationCountManager.getInstance().mergeCountsWithNotification(notification);
                ClassNotificationCountManager.getInstance().mergeCountsWithNotification(notification);
            }
        }, new IntentFilter(FcmIntentListenerService.RECEIVED_SERVER_NOTIFICATION_EVENT));
        // saving posts to the device needs the download service and hears when each file is in
        ItemDownloadManager.getInstance().start(this);
    }

    /**
     * The version code of the installed build, e.g. for telling an autosave of another build apart.
     */
    public int getBuildNumber() {
        return Utils.getAppVersionCode(this);
    }

    public String getVersionName() {
        return Utils.getAppVersion(this);
    }

    public String getBundleId() {
        return getPackageName();
    }
}
