/*
 * Opens the system chooser to compose an email through ShareCompat, with optional device debug
 * lines appended under a separator. The single-address overloads wrap one address in a list, or
 * pass an empty list when it is null, and delegate to the list version.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;

import androidx.core.app.ShareCompat;

import com.google.common.base.Joiner;

import java.util.LinkedList;
import java.util.List;

public class EmailUtils {
    /**
     * showDeviceInfo is false, so only the separator follows the message.
     */
    public static void sendEmail(Activity activity, String title, String emailAddress, String subject, String message, boolean isHTML) {
        List<String> emailAddresses = new LinkedList<>();
        if (emailAddress != null) {
            emailAddresses.add(emailAddress);
        }
        sendEmail(activity, title, emailAddresses, subject, message, isHTML, false);
    }

    public static void sendEmail(Activity activity, String title, String emailAddress, String subject, String message, boolean isHTML, boolean showDeviceInfo) {
        List<String> emailAddresses = new LinkedList<>();
        if (emailAddress != null) {
            emailAddresses.add(emailAddress);
        }
        sendEmail(activity, title, emailAddresses, subject, message, isHTML, showDeviceInfo);
    }

    public static void sendEmail(Activity activity, String title, List<String> emailAddresses, String subject, String message, boolean isHTML, boolean showDeviceInfo) {
        ShareCompat.IntentBuilder sendEmailIntentBuilder = ShareCompat.IntentBuilder.from(activity);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        sendEmailIntentBuilder.setType("message/rfc822");

        for (String s : emailAddresses) {
            sendEmailIntentBuilder.addEmailTo(s);
        }


        // When device info is off, the list stays empty, so the body still ends with the separator
        // and nothing after it; for example, "Hi" becomes "Hi\n\n\n\n-------\n".
        List<String> debugInfos = new LinkedList<>();
        if (showDeviceInfo) {
            debugInfos = Utils.getDebugInfo(activity);
        }

        if (isHTML) {
            // replaceAll runs after formatting, so newlines inside the message and the debug lines
            // also become <br>.
            sendEmailIntentBuilder.setHtmlText(String.format("%s<br><br><br><br>-------<br>%s", message, Joiner.on("<br>").join(debugInfos)).replaceAll("\n", "<br>"));
        } else {
            sendEmailIntentBuilder.setText((CharSequence) String.format("%s\n\n\n\n-------\n%s", message, Joiner.on("\n").join(debugInfos)));
        }

        sendEmailIntentBuilder.setSubject(subject);
        sendEmailIntentBuilder.setChooserTitle((CharSequence) title);
        sendEmailIntentBuilder.startChooser();
    }


}
