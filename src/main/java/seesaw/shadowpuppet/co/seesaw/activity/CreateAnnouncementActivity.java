/*
 * Lets the user write an announcement for the session's current class, optionally attach an item,
 * choose whether it goes to students, families or both, and send it after a confirmation dialog.
 * onCreate takes the starting audience from the intent, wires the header to an audience picker
 * dialog and the add button to an attachment flow whose result arrives in onActivityResult as the
 * draft item. A background reload refreshes the class counts used in the picker labels. The
 * toolbar check runs createAnnouncementConfirmation, which validates and then calls
 * sendCreateAnnouncementRequest. The draft item and the upgrade-alert flag are saved across
 * recreation, and onDestroy cancels pending calls and deletes an unsent draft when the screen is
 * closing.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.CreateAnnouncementResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassAnnouncementManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AttachmentThumbnailView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;

public class CreateAnnouncementActivity extends ToolbarBaseActivity {
  private static final String LOG_TAG = CreateAnnouncementActivity.class.getSimpleName();
  private static final String DID_SHOW_RELOADED_MESSAGING_UPGRADE_DIALOG_KEY = "DID_SHOW_RELOADED_MESSAGING_UPGRADE_DIALOG_KEY";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate, so both values outlive a
   * recreation such as a rotation.
   */
  private static final String DRAFT_ATTACHMENT_KEY = "DRAFT_ATTACHMENT_KEY";

  /**
   * Intent extra holding a Serializable AnnouncementData that preselects the audience; without it
   * the screen starts at NO_SELECTION.
   */
  public static final String INTENT_CREATE_ANNOUNCEMENT_TYPE = "INTENT_CREATE_ANNOUNCEMENT_TYPE";
  /**
   * Picker labels indexed like AnnouncementData: 0 is the choose-audience prompt, 1 students, 2
   * families, 3 both. Rebuilt when class info reloads.
   */
  private String[] mAnnouncements;
  private RelativeLayout mAnnouncementTypeContainer;
  private Button mAddAttachmentButton;
  private TextView mAnnouncementTypeTextView;
  private AlertDialogBuilder mAnnouncementPickerDialog;
  private NumberPicker mAnnouncementPicker;
  private EditText mAnnouncementTextBox;

  /**
   * Item returned by the attachment flow; non-null exactly while an attachment is shown. Its
   * itemId goes with the request, and the item is deleted if removed or left unsent when the
   * screen finishes.
   */
  private Item mDraftAttachment;
  private AnnouncementData mAnnouncementData;
  /**
   * Pending class-info reload, cancelled before a new one starts and in onDestroy.
   */
  private NetworkAdaptor.APICallback<MCClass> mReloadClassInfoCallback;
  /**
   * Send callback. While it is non-null and not cancelled, createAnnouncementConfirmation returns
   * at once, so repeated taps cannot send twice; the failure path cancels it to allow a retry.
   */
  private NetworkAdaptor.APICallback<CreateAnnouncementResponse> mCreateAnnouncementAPICallback;
  private AttachmentThumbnailView mAttachmentThumbnailView;

  /**
   * Set before the upgrade alert is shown and saved in the bundle, so a recreated screen does not
   * show it again.
   */
  private boolean mDidShowReloadedMessagingUpgradeDialogKey;

  /**
   * Audience choices. Each index is the position of its label in mAnnouncements and its case in
   * the picker's switch; the type string is sent as announcementType, e.g.
   * CLASS_AND_FAMILY_ANNOUNCEMENT sends "class::family".
   */
  public enum AnnouncementData {
    NO_SELECTION(0, ""),
    CLASS_ANNOUNCEMENT(1, "class"),
    FAMILY_ANNOUNCEMENT(2, "family"),
    CLASS_AND_FAMILY_ANNOUNCEMENT(3, "class::family");

    private int mIndex;
    private String mType;

    AnnouncementData(int index, String type) {
      mIndex = index;
      mType = type;
    }

    /**
     * Relies on the declaration order matching mIndex; an index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static AnnouncementData getAnnouncementDataByIndex(int index) {
      return AnnouncementData.values()[index];
    }

    public int getIndex() {
      return mIndex;
    }

    public String getType() {
      return mType;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_announcement);

    if (savedInstanceState != null) {
      mDidShowReloadedMessagingUpgradeDialogKey = savedInstanceState.getBoolean(DID_SHOW_RELOADED_MESSAGING_UPGRADE_DIALOG_KEY);
    }

    // Labels are first built from the cached session class; reloadClassInfo below replaces them
    // once fresh counts arrive.
    mAnnouncements = getPickerText();

    final Intent intent = getIntent();
    if (intent.hasExtra(INTENT_CREATE_ANNOUNCEMENT_TYPE)) {
      mAnnouncementData = (AnnouncementData) intent.getSerializableExtra(INTENT_CREATE_ANNOUNCEMENT_TYPE);
    } else {
      mAnnouncementData = AnnouncementData.NO_SELECTION;
    }

    mAnnouncementTypeTextView = (TextView) findViewById(R.id.create_announcement_type_textview);
    mAnnouncementTextBox = (EditText) findViewById(R.id.create_announcement_text_box);

    mAnnouncementTypeContainer = (RelativeLayout) findViewById(R.id.create_announcement_header_container);
    // The dialog is rebuilt on every tap so it opens at the current selection and uses the latest
    // labels.
    mAnnouncementTypeContainer.setOnClickListener(v -> {
      configureDialogWithAnnouncementPicker(mAnnouncementData.getIndex());
      mAnnouncementPickerDialog.show();
    });

    mAttachmentThumbnailView = (AttachmentThumbnailView) findViewById(R.id.attachment_thumbnail);
    // Must run before the saved attachment is replayed below, because onActivityResult hides
    // mAddAttachmentButton.
    setupAttachmentButton();
    // An attachment kept across a recreation, for example on rotation, is shown again as when it
    // was added.
    Item savedAttachment = savedInstanceState == null ? null : (Item) savedInstanceState.getSerializable(DRAFT_ATTACHMENT_KEY);
    if (savedAttachment != null) {
      // Request code 101 routes the restored item through the same handling as a freshly created
      // attachment.
      onActivityResult(101, RESULT_OK, new Intent().putExtra(Constants.UPDATED_ITEM_KEY, savedAttachment));
    }

    // With no intent extra this is index 0, so the header shows the choose-audience prompt until
    // the user picks.
    setAnnouncementTypeTextView(mAnnouncements[mAnnouncementData.getIndex()]);
    mAnnouncementPicker = new NumberPicker(this);

    // Caps typed length at the user's announcement limit, or 999 when no limits are set.
    mAnnouncementTextBox.setFilters(new InputFilter[]{
      new InputFilter.LengthFilter(getAnnouncementCharLimit())});

    reloadClassInfo();

    setGreenCheckToolbarRightButton(v -> {
      createAnnouncementConfirmation();
    });

    // The flag is checked first, so the alert appears at most once across this screen and its
    // recreations.
    if (!mDidShowReloadedMessagingUpgradeDialogKey && FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-reloaded-messaging-upgrade-ui")) {
      mDidShowReloadedMessagingUpgradeDialogKey = true;

      DialogUtils.showUpdateAppAlert(this, R.string.update_reloaded_messaging_dialog_message);
    }
  }

  // Adjust the visibility of the Add Attachment button and the Attachment
  // Thumbnail at the same time; they are mutually exclusive.
  private void setAttachmentThumbnailVisible(boolean isVisible) {
    int thumbnailVisibility = isVisible ? View.VISIBLE : View.GONE;
    int addAttachmentVisiblity = isVisible ? View.GONE : View.VISIBLE;
    mAttachmentThumbnailView.setVisibility(thumbnailVisibility);
    mAddAttachmentButton.setVisibility(addAttachmentVisiblity);
  }

  /**
   * Tints the plus icon and makes the button start the attachment-creating activity with request
   * code 101, which onActivityResult handles.
   */
  private void setupAttachmentButton() {
    mAddAttachmentButton = (Button) findViewById(R.id.announcement_add_attachment_btn);
    Drawable icon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_add_linear);
    icon = ImageUtils.tintDrawable(this, icon, R.color.blue_button_color);
    mAddAttachmentButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    mAddAttachmentButton.setOnClickListener(v -> {
      startActivityForResult(AttachmentUtils.getIntentForCreatingAnnouncementAttachmentItem(this),
        101);
    });
  }

  /**
   * Creates a fresh builder and NumberPicker each time. The range 0..length-1 (0..3) matches the
   * four labels, and wrapping is off, so scrolling past the last label does not return to the
   * first.
   */
  private void configureDialogWithAnnouncementPicker(int selectedIndex) {
    mAnnouncementPickerDialog = new AlertDialogBuilder(this);
    mAnnouncementPickerDialog.setTitle(getString(R.string.activity_create_announcement_dialog_title));
    mAnnouncementPicker = new NumberPicker(this);

    mAnnouncementPicker.setMinValue(0);
    mAnnouncementPicker.setMaxValue(mAnnouncements.length - 1);
    // disable keyboard focus
    mAnnouncementPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    mAnnouncementPicker.setDisplayedValues(mAnnouncements);
    mAnnouncementPicker.setFormatter(value -> mAnnouncements[value]);
    mAnnouncementPicker.setValue(selectedIndex);
    mAnnouncementPicker.setWrapSelectorWheel(false);
    mAnnouncementPickerDialog.setView(mAnnouncementPicker);
    mAnnouncementPickerDialog.setPositiveButton(getString(R.string.activity_create_announcement_dialog_confirm), (dialog, which) -> {
      // Maps the picker value to its audience; since the range is 0..3 the default branch is not
      // reached, and it would keep the previous choice.
      switch (mAnnouncementPicker.getValue()) {
        case 0:
          mAnnouncementData = AnnouncementData.NO_SELECTION;
          break;
        case 1:
          mAnnouncementData = AnnouncementData.CLASS_ANNOUNCEMENT;
          break;
        case 2:
          mAnnouncementData = AnnouncementData.FAMILY_ANNOUNCEMENT;
          break;
        case 3:
          mAnnouncementData = AnnouncementData.CLASS_AND_FAMILY_ANNOUNCEMENT;
          break;
        default:
          break;
      }

      // The header text changes only when the user confirms here, not on each scroll.
      setAnnouncementTypeTextView(mAnnouncements[mAnnouncementData.getIndex()]);
    });
  }

  /**
   * Checks run in order: a send already in flight, empty content, no audience, then eligibility of
   * the chosen audience. Each failure shows a dialog or opens another screen and returns; only
   * when all pass is the send confirmation shown.
   */
  public void createAnnouncementConfirmation() {
    if (mCreateAnnouncementAPICallback != null && !mCreateAnnouncementAPICallback.isCancelled()) {
      return;
    }

    String announcementType;
    String announcementConfirmationMessage;

    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);

    // Either text or an attachment is enough; an empty text box with an attachment goes on.
    if (StringUtils.isEmpty(mAnnouncementTextBox.getText()) && mDraftAttachment == null) {
      showDialogWithTextContent(dialogBuilder,
        R.string.activity_create_announcement_dialog_not_sent_title,
        R.string.activity_create_announcement_empty_message);
      return;
    }

    switch (mAnnouncementData) {
      case NO_SELECTION: {
        showDialogWithTextContent(dialogBuilder, R.string.create_announcement_no_announcement_selected_title,
          R.string.create_announcement_no_announcement_selected_message);

        return;
      }
      case CLASS_ANNOUNCEMENT: {
        if (!canSendAnnouncementToStudents(dialogBuilder)) {
          return;
        }
        break;
      }
      case FAMILY_ANNOUNCEMENT: {
        if (!canSendAnnouncementToFamilies(dialogBuilder)) {
          return;
        }
        break;
      }
      case CLASS_AND_FAMILY_ANNOUNCEMENT: {
        // Short-circuits: if the students check fails, the families check does not run, so only
        // one dialog or redirect appears.
        if (!canSendAnnouncementToStudents(dialogBuilder) || !canSendAnnouncementToFamilies(dialogBuilder)) {
          return;
        }
        break;
      }
    }

    announcementType = getAnnouncementType();
    announcementConfirmationMessage = getAnnouncementConfirmationMessage();
    dialogBuilder.setTitle(announcementConfirmationMessage);
    final String finalAnnouncementType = announcementType;
    // Sending happens only on the positive button; cancelling just dismisses and leaves the draft
    // as it is.
    dialogBuilder.setPositiveButton(R.string.create_announcement_confirmation_dialog_send, (dialog1, which)
      -> sendCreateAnnouncementRequest(finalAnnouncementType));
    dialogBuilder.setNegativeButton(R.string.create_announcement_confirmation_dialog_canel, (dialog1, which)
      -> dialog1.dismiss());
    dialogBuilder.show();
  }

  /**
   * Counts students with getNumStudents(true); a count of zero shows a not-sent dialog and returns
   * false.
   */
  private boolean canSendAnnouncementToStudents(AlertDialogBuilder dialogBuilder) {
    MCClass theClass = Session.getInstance().getClassObject();
    if (theClass.getNumStudents(true) == 0) {
      showDialogWithTextContent(dialogBuilder, R.string.activity_create_announcement_dialog_not_sent_title,
        R.string.activity_create_announcement_no_students_message);
      return false;
    }
    return true;
  }

  /**
   * When parent access is off, opens ParentAccessInfoActivity with request code 130 instead of a
   * dialog; with access on but zero connected families, shows a not-sent dialog.
   */
  private boolean canSendAnnouncementToFamilies(AlertDialogBuilder dialogBuilder) {
    MCClass theClass = Session.getInstance().getClassObject();
    if (!theClass.enableParentAccess) {
      Intent intent = new Intent(this, ParentAccessInfoActivity.class);
      startActivityForResult(intent, 130);
      return false;
    } else if (theClass.numFamilesConnected == 0) {
      showDialogWithTextContent(dialogBuilder, R.string.activity_create_announcement_dialog_not_sent_title,
        R.string.activity_create_announcement_no_families_message);
      return false;
    }
    return true;
  }

  /**
   * Builds the four labels in AnnouncementData index order; the both-option count is the sum, e.g.
   * 20 students and 12 families gives 32.
   */
  private String[] getPickerText() {
    MCClass theClass = Session.getInstance().getClassObject();

    String[] announcements = new String[4];
    announcements[0] = getString(R.string.create_announcement_choose_audience);
    announcements[1] = getString(R.string.activity_create_announcement_all_students_option, theClass.getNumStudents(true));
    announcements[2] = getString(R.string.activity_create_announcement_all_families_option, theClass.numFamilesConnected);
    announcements[3] = getString(R.string.activity_create_announcement_all_users_option, theClass.getNumStudents(true) + theClass.numFamilesConnected);

    return announcements;
  }

  public int getAnnouncementCharLimit() {
    ObjectCreationLimits limits = Session.getInstance().getUserInfo().objectCreationLimits;
    // Falls back to 999 characters when the user info has no creation limits.
    return limits != null ? limits.announcementCharLimit : 999;
  }

  /**
   * On success merges the result into the session's class object, synchronizes the session and
   * rebuilds the labels; failure is ignored, leaving the cached counts in place.
   */
  private void reloadClassInfo() {
    if (mReloadClassInfoCallback != null) {
      mReloadClassInfoCallback.cancel();
    }

    final Session session = Session.getInstance();
    final MCClass currentClass = session.getClassObject();
    mReloadClassInfoCallback = new NetworkAdaptor.APICallback<MCClass>() {
      @Override
      public void success(MCClass result) {
        currentClass.mergeClass(result);
        session.synchronize();
        mAnnouncements = getPickerText();
      }
      @Override
      public void failure(NetworkAdaptor.Error err) {}
    };
    NetworkAdaptor.getClassInfo(currentClass.classId, mReloadClassInfoCallback);
  }

  /**
   * Shows a loading dialog, then sends text, audience type and the optional attachment id. Success
   * records the audience with ClassAnnouncementManager and finishes with RESULT_OK.
   */
  private void sendCreateAnnouncementRequest(String announcementType) {
    final me.drakeet.materialdialog.MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this,
      getString(R.string.activity_create_announcement_request_loading_message),
      null);

    mCreateAnnouncementAPICallback = new NetworkAdaptor.APICallback<CreateAnnouncementResponse>() {

      @Override
      public void success(CreateAnnouncementResponse result) {
        loadingDialog.dismiss();
        new ClassAnnouncementManager(CreateAnnouncementActivity.this).setAnnouncementType(mAnnouncementData);
        // Cleared before finish so onDestroy does not delete an item that now belongs to the sent
        // announcement.
        mDraftAttachment = null;

        Intent returningIntent = new Intent();
        setResult(RESULT_OK, returningIntent);
        finish();
      }

      @Override
      public void failure(NetworkAdaptor.Error err) {
        loadingDialog.dismiss();
        Snackbar.make(mAnnouncementTextBox, R.string.create_announcement_request_error_message,
                Snackbar.LENGTH_SHORT).show();
        DialogUtils.showApiError(CreateAnnouncementActivity.this, err);

        // Cancelling the callback lets the guard in createAnnouncementConfirmation allow another
        // send attempt.
        cancel();
      }
    };

    // Hides the keyboard while the loading dialog is up.
    ViewUtils.dismissSoftKeyboard(mAnnouncementTextBox);

    MCClass theClass = Session.getInstance().getClassObject();
    String content = mAnnouncementTextBox.getText().toString();

    // Need to check if the draft object is not null. If it is, do not send it in the request.
    if (mDraftAttachment == null) {
      // No attachment means a null item id is passed to the request.
      NetworkAdaptor.createAnnouncement(theClass.classId, content, announcementType, null, mCreateAnnouncementAPICallback);
    } else {
      NetworkAdaptor.createAnnouncement(theClass.classId, content, announcementType, mDraftAttachment.itemId, mCreateAnnouncementAPICallback);
    }
  }

  /**
   * Fills the given builder with title, message and a single neutral dismiss button, shows it and
   * returns the same builder.
   */
  private AlertDialogBuilder showDialogWithTextContent(AlertDialogBuilder dialogBuilder, int titleId, int messageId) {
    dialogBuilder.setTitle(getString(titleId));
    dialogBuilder.setMessage(getString(messageId));
    dialogBuilder.setNeutralButton(getString(R.string.activity_create_announcement_empty_ok), (dialog, which) -> dialog.dismiss());
    dialogBuilder.show();

    return dialogBuilder;
  }

  private void setAnnouncementTypeTextView(String text) {
    mAnnouncementTypeTextView.setText(text);
  }

  private String getAnnouncementType() {
    return mAnnouncementData.getType();
  }

  /**
   * Builds the confirmation title from the send prefix, one count phrase per chosen group (joined
   * with " and " for both) and a trailing "?". Each phrase passes the count with singular and
   * plural strings to StringUtils.getString. NO_SELECTION never reaches here, since confirmation
   * returns earlier.
   */
  private String getAnnouncementConfirmationMessage() {
    MCClass theClass = Session.getInstance().getClassObject();
    StringBuilder sb = new StringBuilder(getString(R.string.create_announcement_confirmation_dialog_title_send));

    sb.append(" ");

    switch (mAnnouncementData) {
      case CLASS_ANNOUNCEMENT: {
        sb.append(StringUtils.getString(theClass.getNumStudents(true),
          getString(R.string.create_announcement_confirmation_dialog_title_send_students_singular),
          getString(R.string.create_announcement_confirmation_dialog_title_send_students_plural)));
        break;
      }
      case FAMILY_ANNOUNCEMENT: {
        sb.append(StringUtils.getString(theClass.numFamilesConnected,
          getString(R.string.create_announcement_confirmation_dialog_title_send_families_singular),
          getString(R.string.create_announcement_confirmation_dialog_title_send_families_plural)));
        break;
      }
      case CLASS_AND_FAMILY_ANNOUNCEMENT: {
        sb.append(StringUtils.getString(theClass.getNumStudents(true),
          getString(R.string.create_announcement_confirmation_dialog_title_send_students_singular),
          getString(R.string.create_announcement_confirmation_dialog_title_send_students_plural)));
        sb.append(" and ");
        sb.append(StringUtils.getString(theClass.numFamilesConnected,
          getString(R.string.create_announcement_confirmation_dialog_title_send_families_singular),
          getString(R.string.create_announcement_confirmation_dialog_title_send_families_plural)));

        break;
      }
    }

    sb.append("?");

    return sb.toString();
  }

  @Override
  protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
    return ToolbarNavigationButtonMode.DISMISS_BUTTON;
  }

  @Override
  protected String getToolbarCenterTitle() {
    return getString(R.string.activity_create_announcement);
  }

  @Override
  protected void onDestroy() {
    if (mCreateAnnouncementAPICallback != null) {
      mCreateAnnouncementAPICallback.cancel();
    }

    if (mReloadClassInfoCallback != null) {
      mReloadClassInfoCallback.cancel();
    }

    // If a draft attachment is still pending as the screen closes, delete its item. A recreation
    // keeps it in the saved state instead.
    if (mDraftAttachment != null && isFinishing()) {
      ItemUtils.deleteItem(mDraftAttachment.itemId);
    }

    super.onDestroy();
  }

  public static class AnnouncementCreatedEvent {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == 101 || requestCode == 132)
      && resultCode == RESULT_OK) {
      // If request is from the attachment function, handle the item that was returned.
      Item itemReturned = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
      mDraftAttachment = itemReturned;
      mAddAttachmentButton.setVisibility(View.GONE);
      // Pan instead of resizing while an attachment is shown.
      KeyboardUtils.setInputMode(this, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      // The attachment thumbnail and add attachment button will always be mutually
      // exclusive; if one is visible, the other should be hidden.
      setAttachmentThumbnailVisible(true);
      // Remove asks for confirmation, then restores the add button, resets the thumbnail, switches
      // back to resize mode, deletes the item and clears the draft; tapping the thumbnail opens
      // the item for editing.
      AttachmentThumbnailView.ThumbnailCallback callback = new AttachmentThumbnailView.ThumbnailCallback() {
        @Override
        public void didTapRemoveThumbnail(String newItemId, AttachmentThumbnailView attachmentThumbnailView) {
          //Show confirmation dialog
          AttachmentUtils.showDeleteAttachmentDialog(CreateAnnouncementActivity.this, view -> {
            mAddAttachmentButton.setVisibility(View.VISIBLE);
            mAttachmentThumbnailView.resetView();
            setAttachmentThumbnailVisible(false);
            KeyboardUtils.setInputMode(CreateAnnouncementActivity.this, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Deletion uses the draft's itemId, so it must happen before the draft is cleared on
            // the next line.
            ItemUtils.deleteItem(mDraftAttachment.itemId);
            mDraftAttachment = null;
          });
        }

        @Override
        public void didTapThumbnail(Item item, AttachmentThumbnailView attachmentThumbnailView) {
          // Open the attached item for editing.
          ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, CreateAnnouncementActivity.this, null);
        }
      };

      // Shows the draft item in the thumbnail and routes its taps to the callback above.
      mAttachmentThumbnailView.loadFromItem(mDraftAttachment, callback);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean(DID_SHOW_RELOADED_MESSAGING_UPGRADE_DIALOG_KEY, mDidShowReloadedMessagingUpgradeDialogKey);
    savedInstanceState.putSerializable(DRAFT_ATTACHMENT_KEY, mDraftAttachment);
  }
}
