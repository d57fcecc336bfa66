package seesaw.shadowpuppet.co.seesaw.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

/**
 * Opened by a tap on a messaging push: hands the push's data to the messaging screen and closes.
 */
public class ReloadedFCMNotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FCMNotification notification = (FCMNotification) getIntent().getSerializableExtra("FCM_NOTIFICATION_KEY");
        if (notification != null) {
            Intent intent = new Intent(this, MessagingWebViewActivity.class);
            intent.putExtra(MessagingWebViewActivity.PUSH_NOTIFICATION_PAYLOAD_KEY, notification.getSourceMap());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
