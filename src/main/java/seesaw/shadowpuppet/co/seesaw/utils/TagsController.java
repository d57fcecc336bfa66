/*
 * Removes a tag, which the user sees as a folder, from a class in two stages. deleteTag asks for
 * confirmation in a dialog, and only its confirm button leads to performDeleteTag.
 * performDeleteTag shows a non-cancellable loading dialog while NetworkAdaptor.removeTag runs. On
 * success the caller's callback is told which tag went; on failure an API error dialog is shown
 * and the callback is not called. getTagDrawable separately picks the icon for a tag from its
 * type.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Toast;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class TagsController
{
    /**
     * Implemented by the caller to react once the server confirms a deletion; the shown code never
     * calls it on cancel or on a network failure.
     */
    public interface TagsControllerCallback
    {
        void onTagsControllerDidDeleteTag(Tag tag);
    }

    /// Static Methods
    public static void deleteTag(final Context context, final MCClass classObject, final Tag tag, final TagsControllerCallback callback)
    {
        final BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitle(R.string.dialog_remove_folder_title);
        dialog.setMessage(context.getString(R.string.dialog_remove_folder_body, tag.tagName));

        dialog.setPositiveButton(R.string.dialog_remove_folder_confirm, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The confirmation is dismissed before the request starts so it does not stay on
                // screen under the loading dialog.
                dialog.dismiss();
                TagsController.performDeleteTag(context, classObject, tag, callback);
            }
        });

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static Drawable getTagDrawable(Context context, Tag.TagType tagType, int color)
    {
        // Flag and Blog use bundled images, and only User uses the color, as a rounded rectangle
        // filled with it; any type not matched here falls through to null.
        switch (tagType)
        {
            case Flag:
            {
                return context.getResources().getDrawable(R.drawable.flag_large);
            }
            case User:
            {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(4);
                drawable.setColor(color);
                return drawable;
            }
            case Blog:
            {
                return context.getResources().getDrawable(R.drawable.blog_icon);
            }
        }

        return null;
    }

    private static void performDeleteTag(final Context context, final MCClass classObject, final Tag tag, final TagsControllerCallback callback)
    {
        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Removing Folder...", null);
        // The user cannot dismiss it while the request is pending, so each of the two outcomes
        // below must dismiss it itself.
        loadingDialog.setCancellable(false);

        NetworkAdaptor.removeTag(classObject.classId, tag.tagId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error)
            {
                loadingDialog.dismiss();
                DialogUtils.showApiError(context,error);
            }

            @Override
            public void success(EmptyResponse response)
            {
                loadingDialog.dismiss();
                Toast.makeText(context, tag.tagName + " has been removed from the class.", Toast.LENGTH_SHORT).show();
                // The callback is called without a null check, so callers of deleteTag must pass
                // one.
                callback.onTagsControllerDidDeleteTag(tag);
            }
        });
    }
}
