/*
 * Builds and shows the app's dialogs: alerts, API and server errors, loading and success notices,
 * list and photo pickers, device info and app-update prompts. It also has helpers that size a
 * dialog or an activity window relative to the screen. The showAlert overloads and the update,
 * auto-save, server-warning, learn-more and billing helpers all chain down to the nine-argument
 * showAlert. That method returns null without showing anything when the context is null or a
 * finishing Activity, fills in default button labels, and wraps each button so the dialog is
 * dismissed before the caller's listener runs. Caller callbacks are held in lambdas and run only
 * when the user taps the matching button.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Function;

import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.ServerAlert;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

public class DialogUtils {
    public static final String WEBVIEW_DIALOG_CONFIRMED = "confirmed";
    public static final String WEBVIEW_DIALOG_DENIED = "denied";

    /**
     * A button listener told only of the positive (OK) button's tap.
     */
    public abstract static class AlertDialogListener implements View.OnClickListener {
        public abstract void onPositiveButtonClicked(View source);

        @Override
        public void onClick(View view) {
            onPositiveButtonClicked(view);
        }
    }

    /**
     * Scales the display's real height (getRealMetrics, which does not subtract system bar areas)
     * by the float in R.dimen.full_screen_dialog_size. For example, a 2000 px display and a factor
     * of 0.9 give (int) 1800.0 = 1800; the cast truncates any fraction.
     */
    public static int getFullscreenDialogHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        TypedValue factorInfo = new TypedValue();
        // resolveRefs is true so a reference is followed to its value; the dimen must hold a
        // float, because getFloat reinterprets the stored data as a float.
        context.getResources().getValue(R.dimen.full_screen_dialog_size, factorInfo, true);
        float factor = factorInfo.getFloat();
        return (int) (factor * height);
    }

    /**
     * Uses the same factor as the height, but the base comes from getMetrics, the application
     * display area, so it can be smaller than the physical width. For example, 1080 px × 0.9 =
     * 972.
     */
    public static int getFullscreenDialogWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        TypedValue factorInfo = new TypedValue();
        context.getResources().getValue(R.dimen.full_screen_dialog_size, factorInfo, true);
        float factor = factorInfo.getFloat();
        return (int) (factor * width);
    }

    /**
     * Takes the full size from Resources.getSystem() rather than the dialog's own context, and
     * applies no scaling factor, unlike the two size helpers above. A dialog without a window is
     * left unchanged.
     */
    public static void setToFullScreenMode(Dialog dialog) {
        final Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            window.setLayout(width, height);
        }
    }

    /**
     * Makes an activity's window a centred, dimmed panel sized by getFullscreenDialogWidth and
     * getFullscreenDialogHeight. requestWindowFeature only works before the activity's content is
     * added, so this must be called early in onCreate, before setContentView.
     */
    public static void showActivityAsDialog(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        params.alpha = 1.0f;
        // The 0.7 dim level only has an effect because FLAG_DIM_BEHIND is set above.
        params.dimAmount = 0.7f;
        params.gravity = Gravity.CENTER;

        params.width = DialogUtils.getFullscreenDialogWidth(activity);
        params.height = DialogUtils.getFullscreenDialogHeight(activity);
        // Changes made to the attributes object take effect only when it is written back here.
        window.setAttributes(params);
    }

    /**
     * The alert's button title becomes the OK text, and there is no listener, so a tap only
     * dismisses the dialog. A null buttonTitle falls back to R.string.ok in the full showAlert.
     */
    public static MaterialDialog showAlert(Context activity, ServerAlert alert) {
        return showAlert(activity, alert.title, alert.message, alert.buttonTitle, null);
    }

    /**
     * No OK callback is passed, so tapping OK only dismisses the dialog.
     */
    public static MaterialDialog showApiError(final Context context, NetworkAdaptor.Error error) {
        return showApiError(context, error, null);
    }

    /**
     * isAlreadyFailed is false, which selects the first-attempt title and message.
     */
    public static MaterialDialog showAutoSaveAlert(Context context, FunctionUtils.SimpleCallback okCallback, FunctionUtils.SimpleCallback cancelCallback) {
        return showAutoSaveAlert(context, okCallback, cancelCallback, false);
    }

    public static MaterialDialog showBillingPendingDialog(Context context, View.OnClickListener onClickListener) {
        String message = context.getString(R.string.message_dialog_payment_pending);
        String title = context.getString(R.string.title_dialog_payment_pending);
        // The four-argument showAlert gives a literal "OK" button that dismisses the dialog and
        // then runs onClickListener.
        return DialogUtils.showAlert(context, title, message, onClickListener);
    }


    /**
     * The button handler casts the context to Activity, so a non-Activity context throws
     * ClassCastException when the button is tapped. The same text is passed twice to
     * ClipboardUtils.
     */
    public static void showCopyTextDialog(final Context context, final String text) {
        final AlertDialogWithButtonsBuilder builder = new AlertDialogWithButtonsBuilder(context);
        builder.setTitle(context.getString(R.string.messages_long_click_dialog_title));
        builder.addButton(context.getString(R.string.messages_long_click_copy_message),
                view -> ClipboardUtils.copyTextToClipboard((Activity) context, text, text, true));
        builder.show();
    }

    /**
     * A button is added only when its wrapper is non-null, and its function runs with the
     * wrapper's stored input only when that function is set. A null wrapper means no button at
     * all. These handlers do not call dismiss themselves.
     */
    public static MaterialDialog showDialog(Context context, int title, int message,
                               final FunctionWrapper posFunctionWrapper,
                               final FunctionWrapper negFunctionWrapper) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (posFunctionWrapper != null) {
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (posFunctionWrapper.function != null) {
                        posFunctionWrapper.function.apply(posFunctionWrapper.input);
                    }
                }
            });
        }
        if (negFunctionWrapper != null) {
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negFunctionWrapper.function != null) {
                        negFunctionWrapper.function.apply(negFunctionWrapper.input);
                    }
                }
            });
        }
        dialog.show();
        return dialog;
    }

    public static MaterialDialog showErrorMessage(Context context, String errorMessage) {
        // The title is the literal "Error". The button says "OK" and has no listener.
        return DialogUtils.showAlert(context, "Error", errorMessage);
    }

    /**
     * The positive button opens url with ACTION_VIEW after the dialog is dismissed. Because a
     * dismiss text is supplied, a negative button appears even though its listener is null.
     */
    public static MaterialDialog showLearnMoreAlert(Context activity, String title, String message, final String url) {
        return showAlert(activity, title, message, activity.getString(R.string.learn_more), view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }, activity.getString(R.string.dismiss), null);
    }

    /**
     * The list view is styled between create() and show(), after the adapter has been set on the
     * builder. The custom header replaces the standard title: its left button dismisses the
     * dialog, and its right button and border are hidden.
     */
    public static void showListAdapterDialog(Context context, String title, ListAdapter adapter, DialogInterface.OnClickListener onClickListener) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setAdapter(adapter, onClickListener);
        final AlertDialog dialog = builder.create();
        dialog.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        dialog.getListView().setBackgroundResource(R.drawable.grey_border_background);

        DialogHeaderLayout headerLayout = new DialogHeaderLayout(context);
        headerLayout.setRightButtonHidden(true);
        headerLayout.setLeftButtonClickListener(view -> dialog.dismiss());
        headerLayout.setTitleText(title);
        headerLayout.setBorderHidden(true);
        // These are raw pixels, not dp, so the top gap looks different on screens of different
        // density.
        headerLayout.setPadding(0, 15, 0, 0);

        // Window features must be requested before the dialog's content is installed, which
        // happens when show() runs, so this call has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCustomTitle(headerLayout);
        dialog.show();
    }

    public static BaseMaterialDialog showLoadingDialog(Context context) {
        // The cancel function is null, so the loading dialog cannot be cancelled by touching
        // outside it.
        return showLoadingDialog(context, context.getString(R.string.dialog_loading), null);
    }

    public static MaterialDialog showSavingDialog(Context context) {
        return showLoadingDialog(context, context.getString(R.string.generic_msg_saving_with_ellipses), null);
    }

    public static MaterialDialog showServerWarningAlert(Context activity, NetworkAdaptor.Error error, FunctionUtils.SimpleCallback callback) {
        // The secondary callback is null, so the Cancel button only dismisses the dialog.
        return showServerWarningAlert(activity, error, callback, null);
    }

    /**
     * The message is looked up from the string resource messageId and placed in success_label of
     * dialog_success. A tap outside the dialog cancels it, and OK dismisses it.
     */
    public static MaterialDialog showSuccess(Context context, int messageId) {
        final View successDialog;
        final BaseMaterialDialog alertDialog = new BaseMaterialDialog(context);
        successDialog = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
        TextView successMessage = successDialog.findViewById(R.id.success_label);
        successMessage.setText(context.getString(messageId));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setContentView(successDialog);
        alertDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        return alertDialog;
    }

    public static MaterialDialog showUpdateAppAlert(final Activity context, int reasonId, View.OnClickListener cancelListener, final Integer openActivityFlags, final Integer requestCode) {
        final String reason = context.getString(reasonId);
        final String title = context.getString(R.string.update_seesaw_dialog_title);
        return showAlert(context, title, reason, context.getString(R.string.cancel), cancelListener,
                context.getString(R.string.update), view -> {
                    String packageName = context.getPackageName();
                    try {
                        startAppUpdateActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), openActivityFlags, requestCode);
                    } catch (ActivityNotFoundException anfe) {
                        Intent appUpdateIntent;
                        if (Utils.isKindleFire()) {
                            String asin = AppConfig.getInstance().isFamilyApp() ? "YOUR_FAMILY_APP_ASIN" : "YOUR_APP_ASIN";
                            appUpdateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=" + asin));
                        } else {
                            appUpdateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        }
                        startAppUpdateActivity(context, appUpdateIntent, openActivityFlags, requestCode);
                    }
                });
    }

    /**
     * Flags are added only when non-null. A non-null requestCode uses startActivityForResult, so
     * the result comes back to this activity's onActivityResult under that code; null uses a plain
     * startActivity.
     */
    private static void startAppUpdateActivity(Activity activity, Intent appUpdateIntent,
                                               final Integer openActivityFlags, final Integer requestCode) {
        if (openActivityFlags != null) {
            appUpdateIntent.addFlags(openActivityFlags);
        }

        if (requestCode != null) {
            activity.startActivityForResult(appUpdateIntent, requestCode);
        } else {
            activity.startActivity(appUpdateIntent);
        }
    }

    public static void showUploadPhotoDialog(final Activity activity, int title, final String tempIntentKey) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(activity.getString(title));
        CharSequence[] options = {activity.getString(R.string.gallery),
                activity.getString(R.string.camera)};
        // The case values are positions in options, so reordering that array means changing the
        // cases to match.
        builder.setItems(options, (dialogInterface, which) -> {
            switch (which) {
                case 0:
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_picture)), 162);
                    break;
                case 1:
                    AppPermissionsUtils.requestCameraPermission(activity, () -> CameraUtils.startCameraActivityForResult(activity, tempIntentKey));
                    break;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the debug lines joined by newlines. Copy to Clipboard dismisses the dialog, adds a
     * header and footer to the same list, and copies the result as plain text. The list returned
     * by Utils.getDebugInfo must therefore be mutable.
     */
    public static void showVersionDeviceDialog(final Activity activity) {
        final List<String> debugInfos = Utils.getDebugInfo(activity);
        final String deviceInfo = Joiner.on("\n").join(debugInfos);
        final BaseMaterialDialog materialDialog = new BaseMaterialDialog(activity);
        materialDialog.setTitle("Device Information");
        materialDialog.setMessage(deviceInfo);
        materialDialog.setPositiveButton("Copy to Clipboard", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();

                // Index 0 puts the header before the first debug line; the footer is appended at
                // the end. The on-screen text never shows either one.
                debugInfos.add(0, "==============Brightboard Debug Info==============");
                debugInfos.add("==================================================");
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Brightboard Debug Info", Joiner.on("\n").join(debugInfos));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Your device information has been copied to the clipboard.", Toast.LENGTH_SHORT).show();
            }
        });
        materialDialog.setNegativeButton("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    public static MaterialDialog showAlert(final Context context, String title, String message) {
        return showAlert(context, title, message, null);
    }

    /**
     * Returns null without showing anything when the context is null or a finishing Activity, so
     * callers must handle null. OK is set as the negative button: it dismisses the dialog, then
     * calls didTapOKFunction with null.
     */
    public static MaterialDialog showApiError(final Context context, NetworkAdaptor.Error error, final Function<Void, Void> didTapOKFunction) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return null;
            }
        }

        BaseMaterialDialog baseMaterialDialog = new BaseMaterialDialog(context);
        final MaterialDialog dialog = baseMaterialDialog;
        baseMaterialDialog.setTitle(error.getErrorTitle());
        baseMaterialDialog.setMessage(error.getErrorMessage());
        baseMaterialDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (didTapOKFunction != null) {
                    didTapOKFunction.apply(null);
                }
            }
        });

        // Only network errors get the Learn more button. It opens the help page and does not call
        // dismiss itself.
        if (error.isNetworkError()) {
            baseMaterialDialog.setPositiveButton(R.string.learn_more, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openURL(context, "http://help.example/hc/en-us/articles/network-blocking-help");
                }
            });
        }
        baseMaterialDialog.show();
        return dialog;
    }

    /**
     * isAlreadyFailed chooses the after-failure title and message. OK logs a recovery attempt
     * before okCallback runs. Cancel clears the saved auto-save data with reason USER_DISCARDED
     * before cancelCallback, so the data is discarded even when cancelCallback is null. The
     * seven-argument showAlert passes cancellable as false.
     */
    public static MaterialDialog showAutoSaveAlert(Context context, final FunctionUtils.SimpleCallback okCallback, final FunctionUtils.SimpleCallback cancelCallback, boolean isAlreadyFailed) {
        return DialogUtils.showAlert(context,
                context.getString(isAlreadyFailed ? R.string.dialog_auto_save_alert_title_after_failure : R.string.dialog_autosave_alert_title),
                context.getString(isAlreadyFailed ? R.string.dialog_auto_save_alert_message_after_failure : R.string.dialog_auto_save_alert_message),
                context.getString(R.string.dialog_auto_save_alert_ok_button),
                view -> {
                    Session.getInstance().logAttemptToRecoverAutoSave();
                    if (okCallback != null) {
                        okCallback.apply();
                    }
                }, context.getString(R.string.dialog_auto_save_alert_cancel_button),
                view -> {
                    Session.getInstance().clearAutoSaveDataAndLog(CanvasAutoSave.DiscardReason.USER_DISCARDED);
                    if (cancelCallback != null) {
                        cancelCallback.apply();
                    }
                });
    }

    /**
     * The button text and destructive styling come from the error, so a destructive error gets a
     * red OK button. primaryCallback is called without a null check and must be non-null;
     * secondaryCallback is optional. cancellable is passed as false.
     */
    public static MaterialDialog showServerWarningAlert(Context activity, NetworkAdaptor.Error error, final FunctionUtils.SimpleCallback primaryCallback, final FunctionUtils.SimpleCallback secondaryCallback) {
        return showAlert(activity, error.getErrorTitle(), error.getErrorMessage(), error.getAlertButtonText(),
                view -> primaryCallback.apply(), activity.getString(R.string.cancel),
                view -> {
                    if (secondaryCallback != null) {
                        secondaryCallback.apply();
                    }
                }, false, error.isDestructive());
    }

    public static BaseMaterialDialog showAlert(final Context context, String title, String message, View.OnClickListener onOkClickListener) {
        // Uses the literal "OK" rather than R.string.ok. Both cancel arguments end up null, so no
        // negative button is shown.
        return showAlert(context, title, message, "OK", onOkClickListener);
    }

    /**
     * Returns null when the context is null or a finishing Activity. The message is set as the
     * title, and the content is the progress layout. Touching outside the dialog cancels it only
     * when a cancel function is supplied.
     */
    public static BaseMaterialDialog showLoadingDialog(Context context, String message, final Function<Void, Void> didTapCancelFunction) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return null;
            }
        }
        BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitle(message);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCanceledOnTouchOutside(didTapCancelFunction != null);
        dialog.show();
        // Only the user's cancel runs the function, not the caller dismissing the dialog after
        // loading ends. The platform dialog that takes the listener is built on the first show().
        if (didTapCancelFunction != null) {
            dialog.getDialog().setOnCancelListener(cancelled -> didTapCancelFunction.apply(null));
        }

        return dialog;
    }

    public static BaseMaterialDialog showAlert(final Context context, String title, String message, String okText, View.OnClickListener onOkClickListener) {
        // No cancel button is shown, and the dialog is neither cancellable nor destructive.
        return showAlert(context, title, message, okText, onOkClickListener, null, null);
    }

    public static BaseMaterialDialog showAlert(final Context context, String title, String message,
                              final String okTextStr, final View.OnClickListener onOkClickListener,
                              final String cancelTextStr, final View.OnClickListener onCancelClickListener,
                              final boolean cancellable) {

        // The destructive flag defaults to false, so the OK button keeps its normal colour.
        return showAlert(context, title, message, okTextStr, onOkClickListener, cancelTextStr,
                onCancelClickListener, cancellable, false);
    }

    /**
     * Both buttons call dismiss before the caller's listener, so a listener can open another
     * dialog without this one staying on top. The dialog is returned after show().
     */
    public static BaseMaterialDialog showAlert(final Context context, String title, String message,
                              final String okTextStr, final View.OnClickListener onOkClickListener,
                              final String cancelTextStr, final View.OnClickListener onCancelClickListener,
                              final boolean cancellable,
                              boolean destructive) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return null;
            }
        }

        BaseMaterialDialog baseMaterialDialog = new BaseMaterialDialog(context);
        final MaterialDialog dialog = baseMaterialDialog;
        baseMaterialDialog.setTitle(title);
        baseMaterialDialog.setMessage(message);
        baseMaterialDialog.setCancellable(cancellable);

        String okText = okTextStr;
        // A null OK text falls back to R.string.ok, so there is always a positive button.
        if (okText == null) {
            okText = context.getString(R.string.ok);
        }
        if (destructive) {
            baseMaterialDialog.setPositiveButton(okText, Color.RED, view -> {
                dialog.dismiss();
                if (onOkClickListener != null) {
                    onOkClickListener.onClick(view);
                }
            });
        } else {
            baseMaterialDialog.setPositiveButton(okText, view -> {
                dialog.dismiss();
                if (onOkClickListener != null) {
                    onOkClickListener.onClick(view);
                }
            });
        }

        // The negative button appears when either its text or its listener is given. For example,
        // a null text with a listener gives an R.string.dismiss button; both null gives no
        // negative button.
        if (cancelTextStr != null || onCancelClickListener != null) {
            String cancelText = cancelTextStr;
            if (cancelText == null) {
                cancelText = context.getString(R.string.dismiss);
            }
            baseMaterialDialog.setNegativeButton(cancelText, view -> {
                dialog.dismiss();
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick(view);
                }
            });
        }

        baseMaterialDialog.show();
        return baseMaterialDialog;
    }

    public static MaterialDialog showUpdateAppAlert(Activity activity, int reasonId) {
        // With no flags and no request code, the store page opens through a plain startActivity.
        return showUpdateAppAlert(activity, reasonId, null, null, null);
    }

    /**
     * Button labels are fixed to R.string.ok and R.string.cancel, and a null listener means no
     * button. The caller's listener runs before dismiss, the reverse of the order in showAlert.
     */
    public static MaterialDialog showDialog(Context context, String title, String message,
                               final View.OnClickListener posOnClickListener,
                               final View.OnClickListener negOnClickListener,
                               boolean cancellable) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        final MaterialDialog alertDialog = dialog;
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancellable(cancellable);

        if (posOnClickListener != null) {
            dialog.setPositiveButton(R.string.ok, view -> {
                posOnClickListener.onClick(view);
                alertDialog.dismiss();
            });
        }
        if (negOnClickListener != null) {
            dialog.setNegativeButton(R.string.cancel, view -> {
                negOnClickListener.onClick(view);
                alertDialog.dismiss();
            });
        }
        dialog.show();
        return alertDialog;
    }

    public static void showUploadPhotoDialog(Activity activity, int title) {
        // A null tempIntentKey is passed through to the camera path.
        showUploadPhotoDialog(activity, title, null);
    }

    public static MaterialDialog showDialog(Context context, String title, String message,
                               final View.OnClickListener posOnClickListener,
                               final View.OnClickListener negOnClickListener) {
        // cancellable defaults to true here, whereas the seven-argument showAlert defaults it to
        // false.
        return showDialog(context, title, message, posOnClickListener, negOnClickListener, true);
    }

    public static BaseMaterialDialog showAlert(final Context context, String title, String message,
                              final String okTextStr, final View.OnClickListener onOkClickListener,
                              final String cancelTextStr, final View.OnClickListener onCancelClickListener) {
        // The dialog is not cancellable, so it closes only through one of its buttons.
        return showAlert(context, title, message, okTextStr, onOkClickListener, cancelTextStr, onCancelClickListener, false);
    }
}
