package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;

import androidx.core.app.o;

import com.google.common.base.Joiner;

import java.util.LinkedList;
import java.util.List;

public class EmailUtils {
    /**
     * A null address leaves the recipient list empty.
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

    /**
     * The body is the message, a blank gap, a dashed separator, then the debug lines. The
     * separator appears even when showDeviceInfo is false. For example, "Hi" with info ["a","b"]
     * gives "Hi\n\n\n\n-------\na\nb". A null message prints as the text "null".
     */
    public static void sendEmail(Activity activity, String title, List<String> emailAddresses, String subject, String message, boolean isHTML, boolean showDeviceInfo) {
        o sendEmailIntentBuilder = o.a(activity);
        sendEmailIntentBuilder.d("message/rfc822");

        for (String s : emailAddresses) {
            sendEmailIntentBuilder.a(s);
        }


        List<String> debugInfos = new LinkedList<>();
        if (showDeviceInfo) {
            debugInfos = Utils.getDebugInfo(activity);
        }

        if (isHTML) {
            // Newlines are replaced after formatting, so line breaks in both the message and the
            // debug info become <br>.
            sendEmailIntentBuilder.b(String.format("%s<br><br><br><br>-------<br>%s", message, Joiner.c("<br>").join(debugInfos)).replaceAll("\n", "<br>"));
        } else {
            sendEmailIntentBuilder.b((CharSequence) String.format("%s\n\n\n\n-------\n%s", message, Joiner.c("\n").join(debugInfos)));
        }

        sendEmailIntentBuilder.c(subject);
        sendEmailIntentBuilder.a((CharSequence) title);
        sendEmailIntentBuilder.c();
    }


}
