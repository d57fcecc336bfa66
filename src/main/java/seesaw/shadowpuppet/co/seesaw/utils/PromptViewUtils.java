/*
 * Builds the prompt screen's UI pieces: the "more options" popup menu, confirmation and loading
 * dialogs, failure toasts, and the intents that open the prompt details, editing, item and
 * response screens. Which menu entries appear and which response path is taken depend on the role
 * held by the shared Session singleton: teacher, signed-in specific student, or neither (a shared
 * device). Each confirmation dialog runs the caller's optional listener and then dismisses itself.
 * The share dialog hands the chosen text to PromptsUtils for copying. Responding to a prompt that
 * has a template item goes through ItemController.duplicateItem, either directly or after a
 * student is picked from a list.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CreateOrEditPromptActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptPermissions;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Misc. utilities related to the `Prompt` view.
 */
public class PromptViewUtils {

    /**
     * Extra key under which the response flow stores the whole Prompt object in the
     * AddItemsActivity intent.
     */
    public static final String PROMPT_ID_KEY = "PROMPT_ID_KEY";
    public static final String SHARED_DEVICE_USER_ID_KEY = "SHARED_DEVICE_USER_ID_KEY";

    /**
     * Menu item with a label and an icon.
     */
    public static class Item {
        /**
         * Label returned by toString, so list widgets that render items through toString show this
         * text.
         */
        public final String  text;
        public final int     icon;

        /**
         * The icon is passed as an Integer and unboxed into the int field.
         */
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Hides the button for non-teachers who cannot print, because the menu below then has no
     * entries for them. Teachers always keep it, since they always get at least the edit entries.
     */
    public static boolean defaultShouldHideMoreOptionsButtonForPrompt(final Prompt prompt) {
        if(Session.getInstance().isTeacherSession()) {
            return false;
        }

        return !prompt.permissions.canPrint;
    }

    /**
     * Entries are added with Menu.NONE as their order, so they appear in insertion order. Every
     * entry except print is teacher-only.
     */
    public static PopupMenu getMoreOptionsMenuForPrompt(Context context,
            View buttonView,
            Prompt prompt) {

        PopupMenu moreOptionsMenu = new PopupMenu(context, buttonView);
        Menu menu = moreOptionsMenu.getMenu();

        FeatureFlagManager featureFlags = FeatureFlagManager.getInstance();
        Session session = Session.getInstance();

        if (session.isTeacherSession()) {

            // DELETE adds a red delete entry and ARCHIVE adds a red archive entry; any other
            // removal behavior adds neither.
            switch (prompt.getRemovalBehavior()) {
                case DELETE:
                    menu.add(Menu.NONE, R.id.action_prompt_delete, Menu.NONE, StringUtils
                            .getColoredSpannableString(context.getString(R.string.prompts_options_delete), Color.RED));
                    break;
                case ARCHIVE:
                    menu.add(Menu.NONE, R.id.action_prompt_archive, Menu.NONE, StringUtils
                            .getColoredSpannableString(context.getString(R.string.prompts_options_archive), Color.RED));
                    break;
                default:
                    break;
            }

            // Unarchive is offered only while the prompt is in the ARCHIVED state, alongside the
            // archive or delete entry chosen above.
            if (prompt.getState() == Prompt.State.ARCHIVED) {
                menu.add(Menu.NONE, R.id.action_prompt_unarchive, Menu.NONE, context.getString(R.string.prompts_options_unarchive));
            }

            menu.add(Menu.NONE, R.id.action_prompt_edit, Menu.NONE, context.getString(R.string.prompts_options_edit));
            menu.add(Menu.NONE, R.id.action_prompt_edit_folders, Menu.NONE, context.getString(R.string.prompts_options_edit_folders));

            // A shareable prompt gets exactly one share entry: the student-link entry when the
            // "student-activity-link" flag is on, otherwise the legacy share entry.
            if (prompt.canShare) {
                if(featureFlags.evaluateFlagForBooleanFeature("student-activity-link")) {
                    menu.add(Menu.NONE, R.id.action_prompt_student_link, Menu.NONE, context.getString(R.string.prompts_options_student_link));
                } else {
                    menu.add(Menu.NONE, R.id.action_prompt_legacy_share, Menu.NONE, context.getString(R.string.prompts_options_share));
                }
            }

            PromptPermissions permissions = prompt.permissions;
            // canUnpin is checked first, so the menu never shows both pin and unpin, even if both
            // permissions are set.
            if (permissions.canUnpin) {
                menu.add(Menu.NONE, R.id.action_prompt_unpin, Menu.NONE, context.getString(R.string.prompts_options_unpin));
            } else if (permissions.canPin) {
                menu.add(Menu.NONE, R.id.action_prompt_pin, Menu.NONE, context.getString(R.string.prompts_options_pin_to_top));
            }
        }

        // This is the only entry non-teachers can get. For example, a student whose prompt has
        // canPrint false gets an empty menu.
        if (prompt.permissions.canPrint) {
            menu.add(Menu.NONE, R.id.action_prompt_print, Menu.NONE, context.getString(R.string.prompts_options_print));
        }

        // The menu is returned without being shown; the caller attaches click handling and calls
        // show.
        return moreOptionsMenu;
    }

    /**
     * Packs the prompt, view mode and response flag under string keys, which PromptDetailsActivity
     * must read with the same keys.
     */
    public static Intent getPromptDetailsIntentForActivity(
            Activity activity,
            Prompt prompt,
            PromptViewLayout.ViewMode viewMode,
            boolean shouldShowResponses) {
        Intent intent = new Intent(activity, PromptDetailsActivity.class);
        intent.putExtra("RESULT_KEY_PROMPT", prompt);
        intent.putExtra("PROMPT_VIEW_MODE_KEY", viewMode);
        intent.putExtra("PROMPT_SHOW_RESPONSES_KEY", shouldShowResponses);
        return intent;
    }

    /**
     * Unlike the archive and delete dialogs, this one has no title and colors its approve button
     * with the default text color instead of red.
     */
    public static void showApproveAllPromptResponsesDialog(
            Activity activity,
            final int confirmationMessageResId,
            final View.OnClickListener onApproveListener) {
        BaseMaterialDialog approveDialog = new BaseMaterialDialog(activity);
        final MaterialDialog alertDialog = approveDialog;
        // The caller's resource id is passed to StringUtils.getString together with two
        // approve-all message strings.
        approveDialog.setMessage(StringUtils.getString(confirmationMessageResId,
                activity.getString(R.string.dialog_approve_all_prompt_response_message),
                activity.getString(R.string.dialog_approve_all_prompt_responses_message)));

        approveDialog.setPositiveButton(
                activity.getString(R.string.feed_notifications_footer_approve_posts_action),
                androidx.core.content.ContextCompat.getColor(activity, R.color.default_text_color),
                (View v) -> {
                    // A null listener is allowed; the dialog still closes.
                    if (onApproveListener != null) {
                        onApproveListener.onClick(v);
                    }

                    alertDialog.dismiss();
                }
        );

        // Cancel only dismisses and never calls the approve listener.
        approveDialog.setNegativeButton(
                activity.getString(R.string.cancel),
                (View v) -> {
                    alertDialog.dismiss();
                }
        );

        approveDialog.show();
    }

    /**
     * Nothing is returned, so the caller cannot dismiss this dialog itself; it closes through its
     * own buttons.
     */
    public static void showArchivePromptDialog(Activity activity, final View.OnClickListener onArchiveListener) {
        BaseMaterialDialog archiveDialog = new BaseMaterialDialog(activity);
        final MaterialDialog alertDialog = archiveDialog;
        archiveDialog.setTitle(activity.getString(R.string.dialog_archive_prompt_title));
        archiveDialog.setMessage(activity.getString(R.string.dialog_archive_prompt_message));

        archiveDialog.setPositiveButton(activity.getString(R.string.archive), Color.RED, (View v) -> {
            if (onArchiveListener != null) {
                onArchiveListener.onClick(v);
            }

            alertDialog.dismiss();
        });
        archiveDialog.setNegativeButton(activity.getString(R.string.cancel), (View v) -> {
            alertDialog.dismiss();
        });

        archiveDialog.show();
    }

    public static void showArchivePromptFailedToast(final Context context) {
        Toast.makeText(context, R.string.toast_archive_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the loading dialog so the caller can dismiss it when archiving finishes. It passes
     * null as the last argument to DialogUtils.
     */
    public static BaseMaterialDialog showArchivePromptLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(activity, activity.getString(R.string.dialog_archiving_prompt_loading_message), null);
    }

    /**
     * Returns the dialog so the caller can keep a handle to it after it is shown.
     */
    public static MaterialDialog showDeletePromptDialog(Activity activity, View.OnClickListener onDeleteListener) {
        BaseMaterialDialog deleteDialog = new BaseMaterialDialog(activity);
        final MaterialDialog alertDialog = deleteDialog;
        // Tapping outside closes the dialog without calling the delete listener.
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(activity.getString(R.string.dialog_delete_prompt_title));
        deleteDialog.setMessage(activity.getString(R.string.dialog_delete_prompt_message));
        deleteDialog.setPositiveButton(activity.getString(R.string.delete), Color.RED, (View v) -> {
            if (onDeleteListener != null) {
                onDeleteListener.onClick(v);
            }

            alertDialog.dismiss();
        });
        deleteDialog.setNegativeButton(
                activity.getString(R.string.cancel),
                (View v) -> {
                    alertDialog.dismiss();
                }
        );

        deleteDialog.show();
        return deleteDialog;
    }

    public static void showDeletePromptFailedToast(final Context context) {
        Toast.makeText(context, R.string.toast_delete_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    public static BaseMaterialDialog showDeletePromptLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(activity, activity.getString(R.string.dialog_deleting_prompt_loading_message), null);
    }

    public static BaseMaterialDialog showDeletePromptResponseLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(activity, activity.getString(R.string.dialog_deleting_prompt_response_loading_message), null);
    }

    public static void showRejectPromptResponseFailedToast(final Context context) {
        Toast.makeText(context, R.string.toast_delete_activity_response_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers two choices whose positions map to the link and embed code in shareInfo.
     */
    public static void showSharePromptAlertDialog(
            final Context context,
            final PromptSharePayload.PromptShareInfo shareInfo) {
        CharSequence[] items = {
                context.getString(R.string.share_copy_link),
                context.getString(R.string.share_embed_code)
        };

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        // Cancelling closes the list without copying anything.
        builder.setCancelable(true);
        builder.setTitle(R.string.prompt_share_title);
        builder.setItems(items, (dialogInterface, which) -> {
            // Indices match the order of the items array above
            if (which == 0) {
                PromptsUtils.copyLink(context, shareInfo.link);
            } else if (which == 1) {
                PromptsUtils.copyEmbedCode(context, shareInfo.embedIFrame);
            }
        });

        builder.show();
    }

    public static void showUnarchivePromptFailedToast(final Context context) {
        Toast.makeText(context, R.string.toast_unarchive_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Request code 149 lets the caller's result callback tell a copied-prompt edit apart from a
     * plain edit, which uses 148.
     */
    public static void startEditCopiedPromptActivityForResult(final Activity activity, final Prompt prompt) {
        Intent intent = CreateOrEditPromptActivity.getIntentForEditingPrompt(activity, prompt);
        activity.startActivityForResult(intent, 149);
    }

    /**
     * Precondition: the prompt must have a preview item; otherwise an AssertionError is thrown
     * before any screen opens.
     */
    public static void startEditPreviewItemActivity(final Activity activity, final Prompt prompt) {
        seesaw.shadowpuppet.co.seesaw.model.Item previewItem = prompt.getPreviewItem();

        if (previewItem == null) {
            throw new AssertionError("No preview item for prompt");
        }

        startItemActivity(activity, previewItem);
    }

    /**
     * Same intent as the copied-prompt edit but with request code 148.
     */
    public static void startEditPromptActivityForResult(final Activity activity, final Prompt prompt) {
        Intent intent = CreateOrEditPromptActivity.getIntentForEditingPrompt(activity, prompt);
        activity.startActivityForResult(intent, 148);
    }

    /**
     * Precondition: templateItem must be non-null, or an AssertionError is thrown.
     */
    public static void startEditTemplateItemActivity(final Activity activity, final Prompt prompt) {
        seesaw.shadowpuppet.co.seesaw.model.Item templateItem = prompt.templateItem;

        if (templateItem == null) {
            throw new AssertionError("No template item for prompt");
        }
        
        startItemActivity(activity, templateItem);
    }

    public static void startInResponseToPromptAddItemsActivityForResult(final Activity activity,
                                                                        Prompt prompt) {
        // Without a template item, start Add Items. With one, duplicate it for the current person,
        // or on a shared device let the user pick which student to tag
        if (prompt.templateItem == null) {
            Intent intent = new Intent(activity, AddItemsActivity.class);
            intent.putExtra(PROMPT_ID_KEY, prompt);
            Session session = Session.getInstance();
            if (session.isTeacherSession() || session.isLoggedInAsSpecificStudent()) {
                activity.startActivityForResult(intent, 150);
            } else {
                activity.startActivityForResult(intent, 150);
            }
        } else {
            // A teacher or a signed-in specific student gets the template duplicated for the
            // session's own person right away, with no picker.
            Session session = Session.getInstance();

            if (session.isTeacherSession() || session.isLoggedInAsSpecificStudent()) {
                seesaw.shadowpuppet.co.seesaw.model.Item item = prompt.templateItem;
                ItemController.duplicateItem(item, session.getPerson(), activity, null, prompt);
            } else {
                startInResponseToPromptWithTemplateForSharedDevice(activity, prompt);
            }
        }
    }

    /**
     * Used on a shared device, where there is no single current person, so a student must be
     * picked before the template item is duplicated for them.
     */
    private static void startInResponseToPromptWithTemplateForSharedDevice(Activity activity, final Prompt prompt) {
        Session session = Session.getInstance();
        MCClass classObject = session.getClassObject();

        List<Person> assignees = null;

        // Ids that match no student in the class are dropped. If every id is unknown, the result
        // is an empty list rather than the full roster.
        final List<String> assigneeIds = prompt.getAssigneeIds();

        /* Only students assigned to the prompt should be tagged. If no students are specified we
         * assume that it's meant for the entire class */
        if (assigneeIds != null && !prompt.assignedToEntireClass) {
            assignees = new ArrayList<>();

            for (String studentId : assigneeIds) {
                Person student = classObject.students.findObjectById(studentId);
                if (student != null) {
                    assignees.add(student);
                }
            }
        }

        // A null list means the prompt has no assignee ids or is assigned to the whole class, so
        // every student in the class is offered.
        if (assignees == null) {
            assignees = classObject.getStudents();
        }

        // The same list backs both the adapter and the click handler, so the tapped index `which`
        // maps to the person shown in that row.
        final List<Person> listForClick = assignees;
        ListAdapter listAdapter = ItemUtils.getAdapterForTaggingPersonDialog(activity, listForClick);

        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            // The picker is dismissed before duplication begins.
            dialog.dismiss();
            Person person = listForClick.get(which);
            seesaw.shadowpuppet.co.seesaw.model.Item item = prompt.templateItem;
            ItemController.duplicateItem(item, person, activity, null, prompt);
        };

        DialogUtils.showListAdapterDialog(activity, activity.getString(R.string.prompt_tag_student_title),
                listAdapter, onClickListener);
    }

    /**
     * Opens the item screen with a plain startActivity, so no result comes back; IN_BLOG_MODE is
     * always false here.
     */
    private static void startItemActivity(final Activity activity, final seesaw.shadowpuppet.co.seesaw.model.Item item) {
        Intent intent = new Intent(activity, ItemActivity.class);
        intent.putExtra("ITEM_JSON_KEY", item);
        intent.putExtra("IN_BLOG_MODE", false);
        activity.startActivity(intent);
    }
}
