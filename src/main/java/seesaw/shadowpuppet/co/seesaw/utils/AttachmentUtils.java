package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;

/**
 * Items made to be attached to something else (an announcement, an activity's template, a
 * message) rather than posted to a journal.
 */
public class AttachmentUtils {

    public enum AttachmentType {
        @SerializedName("announcement")
        ANNOUNCEMENT,
        @SerializedName("prompt")
        PROMPT,
        @SerializedName("reloaded_message")
        RELOADED_MESSAGE
    }

    /**
     * The add menu, set to make an announcement's attachment.
     */
    public static Intent getIntentForCreatingAnnouncementAttachmentItem(Context context) {
        Intent intent = new Intent(context, AddItemsActivity.class);
        intent.putExtra("attachment_type_key", AttachmentType.ANNOUNCEMENT);
        return intent;
    }

    /**
     * Asks before an attachment is removed; onDelete runs on "Delete".
     */
    public static void showDeleteAttachmentDialog(Context context, View.OnClickListener onDelete) {
        DialogUtils.showAlert(context, context.getString(R.string.delete_attachment_title), context.getString(R.string.delete_attachment_message),
                context.getString(R.string.delete), onDelete, context.getString(R.string.cancel), null);
    }
}
