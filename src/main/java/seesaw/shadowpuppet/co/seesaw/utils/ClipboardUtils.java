package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;

public class ClipboardUtils {

    /**
     * Puts the text on the clipboard under the label, and says so in a toast when asked.
     */
    public static void copyTextToClipboard(Context context, String label, String text, boolean showToast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        if (showToast) {
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }
}
