package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Shows the confirmation dialogs for deleting a draft's audio or video drawing and passes the
 * user's choice to the registered listeners. All file paths and draft state come from the activity
 * passed to the constructor.
 */
public class ComposeItemDelegate {
    public static String getDrawingVideoDirectoryName() {
        return DRAWING_VIDEO_DIRECTORY_NAME;
    }

    /**
     * The leading slash is needed because the name is appended straight onto the files directory
     * path, with no separator added.
     */
    private static final String DRAWING_VIDEO_DIRECTORY_NAME = "/drawing_videos";
    private static final String LOG_TAG = "ComposeItemDelegate";

    private OnDeleteAudioButtonClicked deleteAudioButtonClickListener;
    private OnDeleteVideoDrawingButtonClicked deleteVideoDrawingButtonClickListener;
    private ComposeItemBaseActivity composeItemBaseActivity;

    public ComposeItemDelegate(ComposeItemBaseActivity composeItemBaseActivity) {
        this.composeItemBaseActivity = composeItemBaseActivity;
    }

    /**
     * This will delete the temp directory holding the video drawing files
     */
    public void cleanupDrawingVideos() {
        // If the directory was never created, or was already removed, this does nothing.
        File drawingVideoDirectory = new File(getDrawingVideoDirectoryPath());
        if (drawingVideoDirectory.exists()) {
            FileUtils.deleteRecursive(drawingVideoDirectory);
        }
    }

    /**
     * Helper method to get the file path of the temp directory used to store the files
     * for a video drawing
     * @return The path of the temp directory
     */
    public String getDrawingVideoDirectoryPath() {
        // A File joined with a String uses the File's path text, so this gives the files directory
        // plus "/drawing_videos".
        return composeItemBaseActivity.getFilesDir() + DRAWING_VIDEO_DIRECTORY_NAME;
    }

    /**
     * Fire the onDeleteAudioButtonClicked event
     * @param pressedButton the dialog button that was pressed
     */
    private void publishDeleteAudioButtonClicked(int pressedButton, DrawingRecordingActionToTake actionToTake) {
        // With no listener set, the click is dropped. On a positive click the recording has
        // already been deleted by then. Button codes other than positive and negative are ignored.
        if (deleteAudioButtonClickListener != null) {
            if (pressedButton == DialogInterface.BUTTON_POSITIVE) {
                deleteAudioButtonClickListener.deleteAudioPositiveButtonClicked(actionToTake);
            } else if (pressedButton == DialogInterface.BUTTON_NEGATIVE) {
                deleteAudioButtonClickListener.deleteAudioNegativeButtonClicked();
            }
        }
    }

    /**
     * Fire the onDeleteVideoDrawingButtonClicked event
     * @param pressedButton the dialog button that was pressed
     */
    private void publishDeleteVideoDrawingButtonClicked(int pressedButton, DrawingRecordingActionToTake actionToTake) {
        if (deleteVideoDrawingButtonClickListener != null) {
            if (pressedButton == DialogInterface.BUTTON_POSITIVE) {
                deleteVideoDrawingButtonClickListener.deleteVideoDrawingPositiveButtonClicked(actionToTake);
            } else if (pressedButton == DialogInterface.BUTTON_NEGATIVE) {
                deleteVideoDrawingButtonClickListener.deleteVideoDrawingNegativeButtonClicked();
            }
        }
    }

    /**
     * Tells what should be recorded next after an audio or video drawing recording
     * has been deleted.
     */
    public enum DrawingRecordingActionToTake {
        ACTION_RECORD_NOTHING,
        ACTION_RECORD_AUDIO,
        ACTION_RECORD_VIDEO_DRAWING
    }


    /**
     * When the user wants to delete audio they must go through this dialog first to prevent accidentally
     * deleting recordings. Once the user presses the delete button the audio recording is deleted.
     */
    public void showDeleteAudioRecordingDialog(final DrawingRecordingActionToTake actionToTake) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_delete_recording_audio));

        // ACTION_RECORD_NOTHING falls to default, so no message is set.
        switch (actionToTake) {
            case ACTION_RECORD_AUDIO:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_and_re_record_audio));
                break;
            case ACTION_RECORD_VIDEO_DRAWING:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_audio_and_record_video_drawing));
                break;
            default:
                break;
        }

        // The dialog is closed and the audio removed before the listener runs, so the listener
        // always sees a draft without audio.
        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                composeItemBaseActivity.mDraftItem.deleteAudioRecording();

                publishDeleteAudioButtonClicked(DialogInterface.BUTTON_POSITIVE, actionToTake);

            }
        });

        dialog.setNegativeButton(composeItemBaseActivity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                publishDeleteAudioButtonClicked(DialogInterface.BUTTON_NEGATIVE, actionToTake);
            }
        });

        dialog.show();
    }

    /**
     * Set a listener that is told when the user presses a button of the delete audio dialog.
     *
     * @param onDeleteButtonClickListener the listener
     */
    public void setOnDeleteAudioButtonClickListener(OnDeleteAudioButtonClicked onDeleteButtonClickListener) {
        this.deleteAudioButtonClickListener = onDeleteButtonClickListener;
    }

    /**
     * Set a listener that is told when the user presses a button of the delete video drawing dialog.
     *
     * @param onDeleteButtonClickListener the listener
     */
    public void setOnDeleteVideoDrawingButtonClickListener(OnDeleteVideoDrawingButtonClicked onDeleteButtonClickListener) {
        this.deleteVideoDrawingButtonClickListener = onDeleteButtonClickListener;
    }

    /**
     * Shows a dialog telling the user that their draft item has elements that were not recorded.
     */
    public void showAlertUserAboutUnrecordedDrawingsDialog() {
        BaseMaterialDialog dialog = new BaseMaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_unrecorded_elements_detected));
        dialog.setMessage(composeItemBaseActivity.getString(R.string.unrecorded_elements_detected));

        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * When the user wants to delete the video drawing they must go through this dialog first to prevent accidentally
     * deleting recordings. Once the user presses the delete button the video drawing is deleted.
     *
     */
    public void showDeleteVideoDrawingDialog(final DrawingRecordingActionToTake actionToTake) {
        BaseMaterialDialog dialog = new BaseMaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_delete_recording_video_drawing));

        // As in the audio dialog, ACTION_RECORD_NOTHING leaves the message unset.
        switch (actionToTake) {
            case ACTION_RECORD_AUDIO:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_video_drawing_and_record_audio));
                break;
            case ACTION_RECORD_VIDEO_DRAWING:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_and_re_record_video_drawing));
                break;
            default:
                break;
        }

        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the recording, the drawing flag, the temp files and the draft
                // type are all updated before the listener is told. The callback then sees the
                // final state.
                dialog.dismiss();
                composeItemBaseActivity.mDraftItem.deleteVideoDrawingRecording();
                composeItemBaseActivity.mDraftItem.setIsDrawingVideo(false);
                cleanupDrawingVideos();
                updateDraftItemType(actionToTake);
                publishDeleteVideoDrawingButtonClicked(DialogInterface.BUTTON_POSITIVE, actionToTake);
            }
        });

        dialog.setNegativeButton(composeItemBaseActivity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                publishDeleteVideoDrawingButtonClicked(DialogInterface.BUTTON_NEGATIVE, actionToTake);
            }
        });
        dialog.show();
    }

    /**
     * Sets the DraftItem type to Image when audio is to be recorded next.
     *
     * @param actionToTake The new media type to record
     */
    private void updateDraftItemType(DrawingRecordingActionToTake actionToTake) {
        // Any other action leaves draftItemType unchanged.
        if (actionToTake == DrawingRecordingActionToTake.ACTION_RECORD_AUDIO) {
            composeItemBaseActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Image;
        }
    }

    public interface OnDeleteAudioButtonClicked {
        /**
         * Callback that gets fired when the user presses on the delete audio recording dialog the positive button
         */
        void deleteAudioPositiveButtonClicked(ComposeItemDelegate.DrawingRecordingActionToTake actionToTake);

        /**
         * Callback that gets fired when the user presses on the delete recording dialog the negative button
         */
        void deleteAudioNegativeButtonClicked();
    }

    /**
     * Callback that gets fired when the user tries to delete a video drawing.
     */
    public interface OnDeleteVideoDrawingButtonClicked {
        /**
         * Callback that gets fired when the user presses on the delete drawing dialog the positive button
         */
        public void deleteVideoDrawingPositiveButtonClicked(ComposeItemDelegate.DrawingRecordingActionToTake actionToTake);

        /**
         * Callback that gets fired when the user presses on the delete drawing dialog the negative button
         */
        public void deleteVideoDrawingNegativeButtonClicked();
    }
}
