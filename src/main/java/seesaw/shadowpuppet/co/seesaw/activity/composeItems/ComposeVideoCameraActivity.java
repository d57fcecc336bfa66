/*
 * Records a video from a device camera into a temporary MP4 file and hands it on. The file goes
 * either straight back to the caller as a path, or, after a thumbnail is built off the main
 * thread, to the item composer as a video draft. The preview opens only once its texture surface
 * exists, through onResume → initializePreview or the surface callback. A shutter tap then unlocks
 * the camera, configures a fresh MediaRecorder and starts a one-second timer that also ends the
 * take at a feature-flag limit. A non-null mTimer marks a recording in progress, and back-press,
 * pause, Done and cancel all depend on it. Camera and recorder are released on pause, on camera
 * switch and on cancel, then reopened through loadCamera.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import seesaw.shadowpuppet.co.classroom.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.MCClass.VideoSettings;
import seesaw.shadowpuppet.co.seesaw.utils.AudioVideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class ComposeVideoCameraActivity extends ComposeItemBaseActivity implements TextureView.SurfaceTextureListener {

    /**
     * Boolean intent extra. When true, Done returns the file path under
     * GENERIC_VIDEO_PATH_RESPONSE_KEY and finishes, skipping the thumbnail and the composer.
     */
    public static final String RETURN_GENERIC_VIDEO_REQUEST_KEY = "GENERIC_VIDEO_REQUEST_KEY";
    public static final String GENERIC_VIDEO_PATH_RESPONSE_KEY = "GENERIC_VIDEO_PATH_RESPONSE_KEY";

    /**
     * Request code for the composer opened after a take. A RESULT_OK from it is passed through to
     * this activity's caller, and this screen then finishes.
     */
    private static final int COMPOSE_ITEM = 101;

    private final String CURRENT_CAMERA_KEY = "CURRENT_CAMERA_KEY";

    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private MediaRecorder mMediaRecorder;
    private TextView mElapsedTimeTextView;
    private View mSavingToolBar;

    /**
     * Whole seconds recorded so far. The timer thread changes it, and the poster task stores it as
     * the draft's duration.
     */
    private Long mElapsedTime;
    /**
     * Non-null only between a successful shutter tap and Done, cancel or pause, so it doubles as
     * the "recording in progress" flag.
     */
    private Timer mTimer;
    /**
     * -1 means no camera faces that way. When several cameras share a direction, initCameraIds
     * keeps the highest index.
     */
    private int mFrontCameraId = -1;
    private int mRearCameraId = -1;
    /**
     * Stays -1 until restored from saved state or chosen by initCameraIds, which keeps any
     * restored value.
     */
    private int mCurrentCameraId = -1;

    private MenuItem mSwitchCameraMenuItem;
    /**
     * Profile handed to the recorder, kept so the poster task can read the frame width and height.
     */
    private CamcorderProfile mCamcorderProfile;
    private File mVideoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(seesaw.shadowpuppet.co.seesaw.R.layout.activity_compose_video_camera);
        mCameraPreview = (CameraPreview) findViewById(seesaw.shadowpuppet.co.seesaw.R.id.camera_preview);
        mSavingToolBar = findViewById(seesaw.shadowpuppet.co.seesaw.R.id.saving_toolbar_layout);
        mElapsedTimeTextView = (TextView) findViewById(seesaw.shadowpuppet.co.seesaw.R.id.recording_time_label);

        if (savedInstanceState != null) {
            mCurrentCameraId = savedInstanceState.getInt(CURRENT_CAMERA_KEY, -1);
        }

        // Without camera permission the activity finishes at once, before any camera or preview
        // setup.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // The toolbar may ask for its title before the draft item exists, so a blank title is
        // shown then.
        if (mDraftItem == null) {
            return "";
        }

        if (mDraftItem.isAttachment()) {
            return getString(seesaw.shadowpuppet.co.seesaw.R.string.compose_activity_add_video_attachment);
        } else {
            return getString(seesaw.shadowpuppet.co.seesaw.R.string.title_activity_compose_video);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, including a cancel from the composer, leaves this screen open for
        // another take.
        if (requestCode == COMPOSE_ITEM && resultCode == RESULT_OK) {
            setResult(resultCode, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mTimer == null) { // no active recording, back right away
            super.onBackPressed();
            return;
        }

        // Mid-recording, back asks first. Yes discards the take through cancelRecording and stays
        // on this screen with a fresh preview; No keeps recording.
        final BaseMaterialDialog materialDialog = new BaseMaterialDialog(this);
        materialDialog.setTitle("Are you sure you want to start over?");
        materialDialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                cancelRecording();
            }
        });
        materialDialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(seesaw.shadowpuppet.co.seesaw.R.menu.menu_item_camera, menu);
        mSwitchCameraMenuItem = menu.findItem(seesaw.shadowpuppet.co.seesaw.R.id.header_camera_switch);
        mSwitchCameraMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == seesaw.shadowpuppet.co.seesaw.R.id.header_camera_switch) {
            // Toggles between the two ids, and any non-rear id goes to rear. The recorder and the
            // old camera are released before loadCamera opens the new id. The button is hidden
            // while recording, so switching only happens during preview.
            if (mRearCameraId >= 0 && mFrontCameraId >= 0) { // device has both front and rear camera
                if (mCurrentCameraId == mRearCameraId) {
                    mCurrentCameraId = mFrontCameraId;
                } else {
                    mCurrentCameraId = mRearCameraId;
                }

                releaseMediaRecorder();
                releaseCamera();
                loadCamera();
            } else { // device doesn't support camera switch
                Toast.makeText(ComposeVideoCameraActivity.this, "Sorry, you only have one camera on this device.", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When paused mid-recording, the timer stops and the UI returns to its idle state. The
        // partial take is not handed on, because the recorder is released just below.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            Utils.setActivityOrientationLocked(false, this);
            mElapsedTimeTextView.setText("00:00");
            mSwitchCameraMenuItem.setVisible(true);
        }
        // The camera is given up on every pause and reopened by onResume through
        // initializePreview.
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen always resumes in its idle state: shutter shown, stop and saving bars hidden.
        setShutterButtonsVisible(true);
        setStopButtonsVisible(false);
        mSavingToolBar.setVisibility(View.GONE);

        initializePreview();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Remember which camera is active
        savedInstanceState.putInt(CURRENT_CAMERA_KEY, mCurrentCameraId);
    }

    /* TextureView.SurfaceTextureListener */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface now exists, so camera ids can be resolved and the camera opened onto it.
        initCameraIds();
        loadCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /* Toolbar button callbacks */

    public void didTapDoneButton(View view) {
        // The order matters. The recorder is stopped and released first, which also relocks the
        // camera; then the camera is freed and the timer cleared. MediaRecorder.stop throws a
        // RuntimeException when no valid data was captured, for example on an instant stop, and
        // the catch then discards the take and reopens the preview. The timer calls this with a
        // null view.
        try {
            mMediaRecorder.stop();
            releaseMediaRecorder();
            mCamera.lock();
            releaseCamera();
            mTimer.cancel();
            mTimer = null;
            setShutterButtonsVisible(false);
            setStopButtonsVisible(false);
            mSavingToolBar.setVisibility(View.VISIBLE);
            // The extra is read here, at the end of a take, rather than at creation.
            boolean returnVideo = getIntent().getBooleanExtra(RETURN_GENERIC_VIDEO_REQUEST_KEY, false);

            if (returnVideo) {
                Intent intent = new Intent();
                intent.putExtra(GENERIC_VIDEO_PATH_RESPONSE_KEY, mVideoFile.getPath());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The saving bar stays up while the thumbnail is built; the task then either
                // continues to the composer or resets.
                new GeneratePosterImageTask().execute();
            }
        } catch (RuntimeException e) {
            cancelRecording();
        }
    }

    public void didTapShutterButton(View view) {
        // The camera opens only after the surface is ready, so taps before that are answered with
        // a toast and ignored.
        if (mCamera == null) {
            Toast.makeText(this, "Initializing camera. Please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Orientation stays locked for the whole take. It is unlocked on each way out: the failure
        // below, pause, cancel, and the poster task.
        Utils.setActivityOrientationLocked(true, this);

        try {
            // The preview size is read while the camera is still locked, and it sets the recording
            // bitrate in initRecorder.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            Size recordingSize = new Size(size.width, size.height);

            // MediaRecorder can only take over a camera that the app has unlocked. Any
            // RuntimeException from setup or start lands in the catch, which relocks the camera
            // and shows an alert that closes the screen.
            mCamera.unlock();
            initRecorder(recordingSize);
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            mCamera.lock();

            Utils.setActivityOrientationLocked(false, this);
            DialogUtils.showAlert(
                    this,
                    getString(seesaw.shadowpuppet.co.seesaw.R.string.cannot_record_video_error_title),
                    getString(seesaw.shadowpuppet.co.seesaw.R.string.cannot_record_video_error_message),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
            return;
        }

        // The switch button is hidden so the camera cannot change during the take.
        mSwitchCameraMenuItem.setVisible(false);
        setStopButtonsVisible(true);
        setShutterButtonsVisible(false);
        startTimer();
    }

    /* Support Methods */

    private void cancelRecording() {
        // Also reached when no take is running, for example from the poster task's failure path,
        // so the timer may already be null.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        releaseMediaRecorder();
        releaseCamera();
        // Reopens the preview on the same camera id so a new take can start at once.
        loadCamera();
        Utils.setActivityOrientationLocked(false, this);

        mElapsedTimeTextView.setText("00:00");
        setStopButtonsVisible(false);
        setShutterButtonsVisible(true);
        mSavingToolBar.setVisibility(View.GONE);
        mSwitchCameraMenuItem.setVisible(true);
    }

    /**
     * Caps the preview size by the class video setting, or 720×480 in a parent session. For
     * example, HIGH asks findBestSize for the best supported size within 1280×720, and a setting
     * outside LOW, MEDIUM and HIGH has no cap. Needs mCamera to be open.
     */
    private Size getVideoPreviewSize() {
        Size previewSize;
        Session session = Session.getInstance();
        MCClass.VideoSettings videoSettings;
        if (session.isParentSession()) {
            videoSettings = VideoSettings.MEDIUM;
        } else {
            videoSettings = session.getClassObject().getVideoSettings();
        }

        int maxWidth, maxHeight;

        if (session.isParentSession()) {
            maxWidth = 720;
            maxHeight = 480;
        } else {
            switch (videoSettings) {
                case LOW:
                case MEDIUM:
                    maxWidth = 720;
                    maxHeight = 480;
                    break;
                case HIGH:
                    maxWidth = 1280;
                    maxHeight = 720;
                    break;
                default:
                    maxWidth = Integer.MAX_VALUE;
                    maxHeight = Integer.MAX_VALUE;
            }
        }

        Camera.Parameters parameters = mCamera.getParameters();
        previewSize = CameraUtils.findBestSize(parameters.getSupportedPreviewSizes(), maxWidth, maxHeight);

        return previewSize;
    }

    /**
     * Picks a recording profile for the current camera id, starting at a quality set by the video
     * setting and stepping down until the device supplies one.
     */
    private CamcorderProfile getVideoProfile() {
        // try different qualities to get highest supported one
        int[] qualities = {
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_QVGA,
                CamcorderProfile.QUALITY_LOW
        };
        CamcorderProfile camcorderProfile = null;
        VideoSettings videoSettings;

        Session session = Session.getInstance();
        if (session.isParentSession()) {
            videoSettings = VideoSettings.MEDIUM;
        } else {
            videoSettings = session.getClassObject().getVideoSettings();
        }

        if (mCurrentCameraId == mFrontCameraId) { // always use highest quality for front camera since it ignores quality
            videoSettings = VideoSettings.HIGH;
        }

        // LOW and MEDIUM skip 720P. For example, MEDIUM tries 480P, then QVGA, then LOW, while
        // HIGH and the front camera start at 720P.
        int offset;
        switch (videoSettings) {
            case LOW:
            case MEDIUM:
                offset = 1;
                break;
            default: // HIGH
                offset = 0;
        }

        // CamcorderProfile.get throws for unsupported qualities. Each throw is swallowed and the
        // next index is tried, and the first success ends the loop.
        for (int index = offset; index <= qualities.length; index++) {
            try {
                camcorderProfile = CamcorderProfile.get(mCurrentCameraId, qualities[index]);
                break;
            } catch (RuntimeException e) {

            }
        }

        // Null means no quality worked, and initRecorder then reports that video is unsupported.
        return camcorderProfile;
    }

    /**
     * Scans every camera index, recording the front-facing and back-facing ids. It defaults to
     * rear, then front, only when no id was restored.
     */
    private void initCameraIds() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mRearCameraId = i;
            }
        }

        if (mCurrentCameraId == -1) { // don't override saved camera id
            if (mRearCameraId >= 0) { // rear camera is primary camera if it exists
                mCurrentCameraId = mRearCameraId;
            } else { // fall back to front camera
                mCurrentCameraId = mFrontCameraId;
            }
        }
    }

    /**
     * Expects the camera to have been unlocked by the caller. The steps follow the order
     * MediaRecorder requires: camera, sources, profile, orientation hint, output file, then
     * prepare. The profile's codecs, container and bitrate are overwritten before use. Returns
     * false when no profile exists or file creation or prepare fails.
     */
    private boolean initRecorder(Size previewSize) {
        releaseMediaRecorder();

        // The release above always leaves this null, so each take gets a new recorder.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        if (mCamera == null) {
            loadCamera();
        }

        CamcorderProfile profile = getVideoProfile();
        if (profile == null) { // device doesn't support video camera
            DialogUtils.showAlert(this, "Video camera is not supported on this device.", null);
            return false;
        }

        mMediaRecorder.setCamera(mCamera);

        // Set sources
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setMaxDuration(-1); // no limit

        // The profile's video codec, audio codec and container are replaced with H.264, AAC and
        // MPEG-4, whatever the device's profile held.
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        // The bitrate comes from the preview size passed in, not from the profile.
        profile.videoBitRate = AudioVideoUtils.calculateBitRateFromSize(previewSize);
        mMediaRecorder.setProfile(profile);
        // The rotation is stored as a hint in the file rather than applied to the frames.
        mMediaRecorder.setOrientationHint(CameraUtils.getNormalizedMediaRotation(this, mCurrentCameraId));

        mCamcorderProfile = profile;

        File outputDir = CanvasAutoSave.getOutputDirectoryForAsset();

        try {
            // The file is created empty in the autosave asset directory with a random UUID prefix.
            // createTempFile appends its own characters to the prefix before the suffix.
            mVideoFile = File.createTempFile(UUID.randomUUID().toString(), ".mp4", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mMediaRecorder.setOutputFile(mVideoFile.toString());

        try {
            // prepare must come after every setting above, and start in the shutter handler only
            // works after it succeeds.
            mMediaRecorder.prepare();
            return  true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both paths end in initCameraIds and loadCamera: at once if the surface exists, otherwise
     * from onSurfaceTextureAvailable.
     */
    private void initializePreview() {
        // get the preview to come in to view
        if (mCameraPreview.isAvailable()) {
            initCameraIds();
            loadCamera();
        } else {
            // Wait for the surface before loading the camera
            mCameraPreview.setSurfaceTextureListener(this);
        }
    }

    /**
     * True only when the open camera lists continuous-video focus among its supported modes.
     */
    private boolean isCameraSupportAutoFocus() {
        Camera.Parameters parameters = mCamera.getParameters();
        List focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the current camera id, sets preview size, display rotation and focus mode, then binds
     * the camera to the preview view. When open fails, the alert finishes the activity and mCamera
     * keeps its prior value, which is null after any release.
     */
    private void loadCamera() {
        try {
            mCamera = Camera.open(mCurrentCameraId);
            CameraUtils.setCameraDisplayOrientation(this, mCurrentCameraId, mCamera);
        } catch (RuntimeException e) {
            DialogUtils.showAlert(
                    ComposeVideoCameraActivity.this,
                    "Camera Error",
                    "The camera is currently being used by another app. Please quit that app and try again.",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
            return;
        }

        // The parameters are fetched once, changed, and applied together by setParameters below.
        final Camera.Parameters parameters = mCamera.getParameters();
        Size previewSize = getVideoPreviewSize();

        parameters.setPreviewSize(previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
        CameraUtils.normalizeRotation(this, mCurrentCameraId, parameters);

        if (isCameraSupportAutoFocus()) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mCamera.setParameters(parameters);
        mCameraPreview.refreshCamera(mCamera, previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
    }

    /**
     * The preview view lets go of the camera before the hardware is released. Later calls only
     * repeat the preview release.
     */
    private void releaseCamera() {
        mCameraPreview.releaseCamera();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * reset comes before release. The camera is relocked because recording had unlocked it for the
     * recorder's use.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    /**
     * Ids absent from the current layout return null and are skipped.
     */
    private void setShutterButtonsVisible(boolean visible) {
        int buttonIds[] = {
                R.id.shutter_button_1,
                R.id.shutter_button_2,
                R.id.shutter_button_3,
                seesaw.shadowpuppet.co.seesaw.R.id.shutter_toolbar_layout
        };

        for (int buttonId : buttonIds) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setStopButtonsVisible(boolean visible) {
        int buttonIds[] = {
                seesaw.shadowpuppet.co.seesaw.R.id.stop_button_1,
                seesaw.shadowpuppet.co.seesaw.R.id.stop_button_2,
                seesaw.shadowpuppet.co.seesaw.R.id.stop_button_3,
                seesaw.shadowpuppet.co.seesaw.R.id.recording_toolbar_layout
        };

        for (int buttonId : buttonIds) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Counts whole seconds on a daemon thread, with the first tick immediate and then one every
     * 1000 ms. Example with a limit of 3: ticks at 0, 1 and 2 s raise the count to 3, and the tick
     * at 3 s posts Done.
     */
    private void startTimer() {
        mElapsedTime = 0L;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer(true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so Done and label updates are posted
                // to the main looper.
                if (mElapsedTime >= FeatureFlagManager.getInstance().evaluateMaxVideoRecordingDuration()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            didTapDoneButton(null);
                        }
                    });
                } else {
                    mElapsedTime++;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This reads mElapsedTime when the runnable runs, not the value at
                            // posting time.
                            mElapsedTimeTextView.setText(Utils.formatTime(mElapsedTime));
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /* Support Classes */

    private class GeneratePosterImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Builds a full-screen-size frame from the saved file. The result may be null, and
            // onPostExecute treats that as a failed save.
            return ThumbnailUtils.createVideoThumbnail(mVideoFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap rawBitmap) {
            Utils.setActivityOrientationLocked(false, ComposeVideoCameraActivity.this);
            invalidateOptionsMenu();

            // Without a thumbnail, the take is treated as failed and the screen returns to
            // preview.
            if (rawBitmap == null) {
                DialogUtils.showAlert(ComposeVideoCameraActivity.this, "Error", "Failed to saved the video. Please try again.");
                cancelRecording();
            } else {
                // The draft receives its own copy of the bitmap, plus the type, file path and
                // duration.
                mDraftItem.setPhotoImage(Bitmap.createBitmap(rawBitmap));
                mDraftItem.draftItemType = DraftItem.DraftItemType.Video;
                mDraftItem.mainComponentUriString = mVideoFile.getPath();
                mDraftItem.videoDuration = mElapsedTime;

                int orientation = CameraUtils.getCameraRotation(ComposeVideoCameraActivity.this);
                // At 90 or 270 degrees the stored size swaps the profile's width and height. For
                // example, a 1280×720 profile at 90 degrees becomes 720×1280.
                if (orientation == 90 || orientation == 270) { // frame dimensions are swapped
                    mDraftItem.videoSize = new Size(mCamcorderProfile.videoFrameHeight, mCamcorderProfile.videoFrameWidth);
                } else {
                    mDraftItem.videoSize = new Size(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight);
                }


                // The composer's outcome returns through onActivityResult under COMPOSE_ITEM.
                Intent quickEditIntent = new Intent(ComposeVideoCameraActivity.this, ComposeItemActivity.class);
                configIntent(quickEditIntent);

                startActivityForResult(quickEditIntent, COMPOSE_ITEM);
            }

        }

    }

}
