package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands content to another app. (Picking files is FilePickerUtils.startFilePicker.)
 */
public class ChooserUtils {

    /**
     * Opens the link in a browser or the app that handles it; with showChooser the user picks the
     * app each time.
     */
    public static void openLinkAtUri(Activity activity, Uri linkUri, boolean showChooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
        activity.startActivity(showChooser ? Intent.createChooser(intent, null) : intent);
    }
}
