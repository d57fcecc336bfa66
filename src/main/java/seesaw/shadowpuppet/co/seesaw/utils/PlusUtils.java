/*
 * Checks whether Google Play services can be used on the device and, when the platform reports the
 * problem as user-fixable, shows the platform's own resolution dialog. When services are missing,
 * a separate dialog offers a help page or closes the screen. Both methods need an Activity,
 * because they show dialogs, start activities and may finish the caller.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class PlusUtils {
    private static final String PLUS_FAQ_URL = "https://help.vendor.example/hc/en-us/articles/211211203";

    /**
     * Request code under which the Play services resolution flow reports back to the activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICE_RESOLUTION_REQUEST_CODE = 9000;

    private static boolean isAmazonDevice() {
        final String AMAZON_MANUFACTURER = "amazon";
        return Build.MANUFACTURER.equalsIgnoreCase(AMAZON_MANUFACTURER);
    }

    public static boolean isGooglePlayAvailableForCurrDevice(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // 0 means Google Play services are available
        boolean isGooglePlayServiceAvaliableForDevice = statusCode == 0;
        if (!isGooglePlayServiceAvaliableForDevice) {
            // The error dialog is shown only for user-resolvable codes. The method still returns
            // false in that case, so callers have to check again after the resolution flow
            // returns.
            if (googleApiAvailability.isUserResolvableError(statusCode)) {
                final Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, statusCode, PLAY_SERVICE_RESOLUTION_REQUEST_CODE);
                errorDialog.show();
            }
        }
        return isGooglePlayServiceAvaliableForDevice;
    }

    /**
     * The dialog is already shown when returned. The positive button opens the help page with
     * ACTION_VIEW and dismisses the dialog. The negative button dismisses it and finishes the
     * activity, so declining closes the calling screen.
     */
    public static MaterialDialog showNoGoogleServiceDialog(Activity activity) {
        final BaseMaterialDialog dialog = new BaseMaterialDialog(activity);
        dialog.setTitle(R.string.dialog_purchase_plus_no_google_service_title);
        dialog.setMessage(R.string.dialog_purchase_plus_no_google_service_msg);

        dialog.setPositiveButton(R.string.dialog_purchase_plus_no_google_service_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLUS_FAQ_URL));
                activity.startActivity(faqIntent);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.dialog_purchase_plus_no_google_service_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.show();
        return dialog;
    }
}
