/*
 * Helpers for the prompt library screens. They build a prompt's options menu from its permissions,
 * show the collection picker dialog, place popups over a view, keep a promo visibility flag in
 * shared preferences, and start PromptLibraryActivity or SharePromptActivity with extras that
 * choose what opens. All library launches use request code 157 and the share flow uses 155, so a
 * caller's onActivityResult can tell the share flow apart from the library but cannot tell which
 * library variant was opened. WebViewOverrideUrl is the Serializable extra that carries an id
 * together with how to read it.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.Spannable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.SharePromptActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptPermissions;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CollectionsCheckableDialog;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

public class PromptLibraryUtils {
    /**
     * One boolean in a private preferences file: persistPromptPromoVisibleStateToPrefs writes it,
     * shouldShowPromptPromo reads it and clearPromptPromoValueInPrefs removes it. All three must
     * name the same file.
     */
    private static final String PROMPT_PROMO_VISIBLE_KEY = "PROMPT_PROMO_VISIBLE_KEY";
    /**
     * A count at or above this value hides the promo by default while no flag is stored.
     */
    private static final int MIN_SAVED_PROMPTS_TO_COLLAPSE_PROMO = 5;

    public static void clearPromptPromoValueInPrefs(Context context) {
        // Removing the key, rather than writing false, returns shouldShowPromptPromo to its
        // count-based default.
        final SharedPreferences.Editor editor = context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE).edit();
        editor.remove(PROMPT_PROMO_VISIBLE_KEY);
        editor.apply();
    }

    public static String getAuthorProfileLinkFromPublicProfileId(String publicProfileId) {
        // Appends the id to the API endpoint as it is; for example, id "abc" gives endpoint +
        // "/class_app_redirect/activities/library?profile=abc".
        return  NetworkAdaptor.getInstance().getApiEndPoint() + "/class_app_redirect/activities/library?profile=" + publicProfileId;
    }

    /**
     * printMode is a boxed Boolean and is unboxed, so it must be non-null. In print mode the menu
     * holds at most the print entry and can be empty. Otherwise delete and add-to-collection are
     * always added, then copy-edit, edit and print as permissions allow. Every item has order 0,
     * so they appear in the order added.
     */
    public static PopupMenu getMoreOptionsMenuForPrompt(Context context, View view, Prompt prompt, Boolean printMode) {
        final PopupMenu popupMenu = new PopupMenu(context, view);
        final Menu optionsMenu = popupMenu.getMenu();
        final PromptPermissions promptPermissions = prompt.permissions;
        if (printMode) {
            if (promptPermissions.canPrint) {
                optionsMenu.add(Menu.NONE, R.id.action_prompt_library_print, 0, R.string.prompts_options_print);
            }
        } else {
            final int promptDeleteMessageId = prompt.isOriginalPrompt() ? R.string.prompt_library_delete_original : R.string.prompt_library_delete_from_my_library;
            optionsMenu.add(Menu.NONE, R.id.action_prompt_library_delete, 0, promptDeleteMessageId);
            // The entry was added by resource id, so it is looked up again by id to replace its
            // title with a coloured spannable built from the resolved text.
            final MenuItem deleteMenuItem = optionsMenu.findItem(R.id.action_prompt_library_delete);
            final int deleteMenuItemColor = -65536;
            final Spannable deleteMenuItemTitleSpannable = StringUtils.getColoredSpannableString(deleteMenuItem.getTitle().toString(), deleteMenuItemColor);
            deleteMenuItem.setTitle(deleteMenuItemTitleSpannable);
            optionsMenu.add(Menu.NONE, R.id.action_prompt_library_add_to_collection, 0, context.getString(R.string.prompt_library_add_to_collection));
            if (promptPermissions.canCopyEdit) {
                optionsMenu.add(Menu.NONE, R.id.action_prompt_library_copy_edit, 0, R.string.prompt_library_copy_edit);
            }
            if (promptPermissions.canEdit) {
                optionsMenu.add(Menu.NONE, R.id.action_prompt_library_edit, 0, R.string.prompts_options_edit);
            }
            if (promptPermissions.canPrint) {
                optionsMenu.add(Menu.NONE, R.id.action_prompt_library_print, 0, R.string.prompts_options_print);
            }
        }
        return popupMenu;
    }

    public static void handleBookmarkChangeError(Activity activity, NetworkAdaptor.Error error) {
        // A parsed API error supplies its own title and message; any other failure, such as no
        // response body, gets the generic bookmark-failure text.
        if (error.apiError != null) {
            DialogUtils.showAlert(activity, error.getErrorTitle(), error.getErrorMessage());
        } else {
            DialogUtils.showErrorMessage(activity, activity.getString(R.string.prompt_library_failed_bookmark_request));
        }
    }

    public static void persistPromptPromoVisibleStateToPrefs(Context context, boolean promoVisible) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE).edit();
        editor.putBoolean(PROMPT_PROMO_VISIBLE_KEY, promoVisible);
        editor.apply();
    }
    public static void setupColorThemePicker(Context context, RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // The span count comes from an integer resource, so the column count can vary by
        // configuration. setHasFixedSize tells the RecyclerView that adapter changes do not change
        // its own size.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, context.getResources().getInteger(R.integer.picker_grid_span_count));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * A stored flag always wins. When none is stored or it was cleared, the default is true below
     * 5 saved prompts: 4 gives true and 5 gives false.
     */
    public static boolean shouldShowPromptPromo(Context context, int savedPromptsCount) {
        return context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE)
                .getBoolean(PROMPT_PROMO_VISIBLE_KEY, savedPromptsCount < MIN_SAVED_PROMPTS_TO_COLLAPSE_PROMO);
    }

    /**
     * Each collection starts checked if its promptIds contain promptToCheck, compared with equals.
     * The dialog is shown before its header is styled; the header then gets a title, no left
     * button and an add image on the right button.
     */
    public static CollectionsCheckableDialog showCollectionsCheckableDialogList(List<PromptCollection> collectionList, String promptToCheck, Context context, CheckableListDialog.CheckableDialogCallback callback) {
        final List<CheckableRowObject> collectionCheckObjects = new ArrayList<>();
        for (PromptCollection collection : collectionList) {
            final PromptCollectionCheckableObject promptCollectionCheckableObject = new PromptCollectionCheckableObject(collection, collection.promptIds.objects.contains(promptToCheck));
            collectionCheckObjects.add(promptCollectionCheckableObject);
        }
        final CollectionsCheckableDialog collectionsCheckableDialog = new CollectionsCheckableDialog(context, callback, collectionCheckObjects, promptToCheck);
        collectionsCheckableDialog.show();
        final DialogHeaderLayout collectionsDialogHeaderLayout = collectionsCheckableDialog.getDialogHeader();
        collectionsDialogHeaderLayout.setTitleText(context.getString(R.string.prompt_library_save_to_collection));
        collectionsDialogHeaderLayout.setLeftButtonHidden(true);
        collectionsDialogHeaderLayout.setRightButtonImage(R.drawable.add_button_background, R.color.blue_button_color);
        return collectionsCheckableDialog;
    }

    public static void showPopupOverParentViewLocation(Activity activity, PopupWindow popupWindow, View parentView, Point popupPointOffset) {
        // getLocationInWindow gives window coordinates, which match what showAtLocation expects
        // with TOP|START on the decor view. The offset is added to them; for example, a parent at
        // (40, 300) with offset (0, -50) places the popup at (40, 250).
        final int[] location = new int[2];
        parentView.getLocationInWindow(location);
        final int parentViewXPos = location[0];
        final int parentViewYPos = location[1];
        // The position is read on the calling thread at call time, while showing is posted to the
        // UI thread, so later moves of the parent are not followed.
        activity.runOnUiThread(() -> {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START,
                    parentViewXPos + popupPointOffset.x,
                    parentViewYPos + popupPointOffset.y);
        });
    }

    public static void showUpdatePublishedSeesawPromptDialog(Context context, View.OnClickListener alertPositiveCallback, View.OnClickListener alertNegativeCallback) {
        DialogUtils.showDialog(context,
                context.getString(R.string.publish_prompt_contribute_org_seesaw_update_warning_title),
                context.getString(R.string.publish_prompt_contribute_org_seesaw_update_warning_message),
                alertPositiveCallback,
                alertNegativeCallback);
    }

    public static void startPromptLibraryActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PromptLibraryActivity.class), 157);
    }

    public static void startPromptLibraryActivityShowingCollection(Activity activity, String collectionID) {
        final Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // PUBLIC_COLLECTION marks the parameter as a collection id; the public-profile launcher
        // uses the same extra key with SHARE_LINK_AUTHOR_PROFILE.
        intent.putExtra(WebViewOverrideUrl.WEBVIEW_URL_OVERRIDE_KEY, new WebViewOverrideUrl(collectionID, WebViewOverrideUrl.UrlType.PUBLIC_COLLECTION));
        activity.startActivityForResult(intent, 157);
    }

    public static void startPromptLibraryActivityShowingMyLibraryTab(Activity activity) {
        final Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // Literal extra keys like this one and REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN
        // must match what the receiving activity reads.
        intent.putExtra("REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB", true);
        activity.startActivityForResult(intent, 157);
    }

    public static void startPromptLibraryActivityShowingPromptPreview(Activity activity, PromptShareToken promptShareToken) {
        final Intent intent = new Intent(activity, PromptLibraryActivity.class);
        intent.putExtra("REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN", promptShareToken);
        activity.startActivityForResult(intent, 157);
    }

    public static void startPromptLibraryActivityShowingPublicProfile(Activity activity, String publicProfileId) {
        final Intent intent = new Intent(activity, PromptLibraryActivity.class);
        intent.putExtra(WebViewOverrideUrl.WEBVIEW_URL_OVERRIDE_KEY, new WebViewOverrideUrl(publicProfileId, WebViewOverrideUrl.UrlType.SHARE_LINK_AUTHOR_PROFILE));
        activity.startActivityForResult(intent, 157);
    }

    public enum PromptDetailsAction {
        PREVIEW,
        SHARE
    }

    public static void startPromptShareFlow(Activity activity, Prompt prompt, PromptLibraryInfoResponse promptLibraryInfo) {
        // Both the prompt and the library info go as extras, so both types must be storable in an
        // Intent.
        final Intent intent = new Intent(activity, SharePromptActivity.class);
        intent.putExtra("REQUEST_KEY_PROMPT_TO_SHARE", prompt);
        intent.putExtra("REQUEST_KEY_PROMPT_LIBRARY_INFO", promptLibraryInfo);
        activity.startActivityForResult(intent, 155);
    }

    /**
     * Pairs a URL parameter, such as a collection id or a public profile id, with a UrlType that
     * says how to read it. Being Serializable lets it pass through Intent.putExtra, and enum
     * fields serialize by name.
     */
    public static class WebViewOverrideUrl implements Serializable {
        public final static String WEBVIEW_URL_OVERRIDE_KEY = "WEBVIEW_URL_OVERRIDE_KEY";
        private String mUrlParam;
        private UrlType mUrlType;

        public enum UrlType {
            COLLECTION,
            PUBLIC_COLLECTION,
            AUTHOR_PROFILE,
            SHARE_LINK_AUTHOR_PROFILE
        }

        public WebViewOverrideUrl(String urlParam, UrlType urlType) {
            mUrlParam = urlParam;
            mUrlType = urlType;
        }

        public String getUrlParam() {
            return mUrlParam;
        }

        public UrlType getUrlType() {
            return mUrlType;
        }
    }
}
