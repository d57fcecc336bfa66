package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.google.common.net.MediaType;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;

public class FilePickerUtils {
    /**
     * @param mimeTypes - MIME types passed to the document/gallery pickers
     * @param multi - whether or not multi-select is allowed
     */
    public static void startFilePicker(Activity activity, String[] mimeTypes, int requestCode, boolean multi) {
        // Builds one GET_CONTENT intent per app that handles GET_CONTENT and shows them together in a chooser.
        // Known document/gallery pickers get the requested MIME types; all other apps get a fixed type.
        Intent intent = new Intent();
        // This intent is only used to ask which apps handle GET_CONTENT. It is never started
        // itself.
        intent.setType(MediaType.ANY_TYPE.toString());
        intent.setAction(Intent.ACTION_GET_CONTENT);

        final PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // List of GET_CONTENT intents, one per package
        List<Intent> openDocIntents = new ArrayList<>();
        for (ResolveInfo info : list) {
            String packageName = info.activityInfo.packageName;

            Intent newIntent = new Intent();
            // Giving each intent an explicit package makes the chooser list each app as its own
            // entry.
            newIntent.setPackage(packageName);
            newIntent.setAction(Intent.ACTION_GET_CONTENT);
            newIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);

            // contains() matches substrings, so any package name holding one of these strings gets
            // the MIME-type list.
            if (packageName.contains("com.android.documentsui")     // system document picker
                    || packageName.contains("com.google.android.apps.photos") // Google Photos
                    || packageName.contains("com.google.android.apps.docs") // Google Drive
                    || packageName.contains("com.sec.android.gallery3d") // Samsung Gallery
                    ) {
                newIntent.setType(MediaType.ANY_TYPE.toString());
                newIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                newIntent.setType(MediaType.ANY_IMAGE_TYPE.toString());
            }

            openDocIntents.add(newIntent);
        }

        // Compares array references: only the SUPPORTED_IMAGE_TYPES array itself, not an equal
        // copy, gets the photos title.
        String title = (mimeTypes == Constants.SUPPORTED_IMAGE_TYPES)
                ? activity.getString(R.string.add_item_asset_picker_title_photos)
                : activity.getString(R.string.add_item_asset_picker_title_all_types);

        // The first handler becomes the chooser's main target and the rest are added as extra
        // entries. With no handler at all, remove(0) throws IndexOutOfBoundsException.
        Intent chooserIntent = Intent.createChooser(openDocIntents.remove(0), title);
        Parcelable[] extraParcell = openDocIntents.toArray(new Parcelable[openDocIntents.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraParcell);
        activity.startActivityForResult(chooserIntent, requestCode);
    }
}
