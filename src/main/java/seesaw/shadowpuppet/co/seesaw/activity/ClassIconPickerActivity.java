/*
 * Lets the user pick a class icon from a server-supplied grid or from a photo, then saves the
 * choice to the server and the Session. loadIcons fetches the icon list and builds the grid
 * adapter, and tapping a grid cell only records mCurrentIcon, which is sent on back press through
 * updateClassIcon. The photo button prepares a cache JPEG path and shows the upload dialog;
 * onActivityResult turns the result into a bitmap and runs UploadClassIconTask, whose
 * onIconUploaded also ends in updateClassIcon. mIsUploading and mLoadingDialog are set together
 * and cleared together on every finishing path, and the flag decides whether the Session is
 * updated at once or only after the server confirms.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassIconPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.UploadClassIconTask;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;

public class ClassIconPickerActivity extends ToolbarBaseActivity implements BaseGridAdapter.OnItemSelectedListener<PredefinedIcon>, UploadClassIconTask.OnIconUploadedListener {

    private CannotConnectToServerErrorView mErrorView;
    /**
     * Icon currently chosen in the grid or confirmed by the server; sent by onBackPressed and
     * passed to the adapter as the preselected cell.
     */
    private PredefinedIcon mCurrentIcon;
    private RecyclerView mRecyclerView;
    private ArrayList<PredefinedIcon> mIcons;
    /**
     * Kept so a pending icon-list request can be cancelled on reload or destroy.
     */
    private NetworkAdaptor.APICallback<PredefinedIconsResponse> mPredefinedIconsCallback;
    private View mProgressBar;
    private me.drakeet.materialdialog.MaterialDialog mLoadingDialog;
    /**
     * True from the moment a picker result arrives until the upload or the resulting class update
     * finishes; it guards dismissing mLoadingDialog so a finished path does not dismiss it twice.
     */
    private boolean mIsUploading = false;
    /**
     * Cache file the camera writes into; set when the photo button is tapped and reused by the
     * camera-permission callback.
     */
    private String mImageFilePath;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_choose_class_icon);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The dialog is shown for every result, including cancelled ones, so each branch below
        // that does not start an upload must dismiss it and clear the flag.
        mLoadingDialog = DialogUtils.showLoadingDialog(this);
        mIsUploading = true;

        // Request code 162 is handled whatever the resultCode, as long as the intent carries a
        // data URI; the bitmap loads asynchronously and the upload starts only in onResourceReady.
        if ((requestCode == 162) && (imageReturnedIntent != null) && (imageReturnedIntent.getData() != null)) {
            ImageUtils.getBitmapFromUriAsync(this, imageReturnedIntent.getData().toString()).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    if (bitmap != null) {
                        new UploadClassIconTask(ClassIconPickerActivity.this, ClassIconPickerActivity.this).execute(bitmap);
                    } else {
                        mLoadingDialog.dismiss();
                        mIsUploading = false;
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    mLoadingDialog.dismiss();
                    mIsUploading = false;
                }
            });
        }
        else if (requestCode == 110 && resultCode == RESULT_OK) {
            // Only reached for request code 110 with RESULT_OK; the full-size file at
            // mImageFilePath is preferred when a path was prepared.
            Bitmap bitmap;

            // Without a file path, fall back to the bitmap returned in the intent extras
            if (mImageFilePath == null)
                bitmap = (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null) ? (Bitmap) imageReturnedIntent.getExtras().get("data") : null;
            else
                bitmap = BitmapFactory.decodeFile(mImageFilePath);

            if (bitmap != null) {
                new UploadClassIconTask(this, this).execute(bitmap);
            } else {
                mLoadingDialog.dismiss();
                mIsUploading = false;
            }
            // Cleared so a later result does not decode this stale file again.
            mImageFilePath = null;
        }
        else {
            mLoadingDialog.dismiss();
            mIsUploading = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the selected icon before the activity finishes; mIsUploading is normally false
        // here, so the Session and event bus update immediately rather than waiting for the
        // server.
        updateClassIcon(mCurrentIcon);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_class_icon_picker);

        mRecyclerView = findViewById(R.id.activity_class_icon_picker_recyclerview);
        mErrorView = findViewById(R.id.error_view);
        mProgressBar = ViewUtils.displayIndeterminateProgressBar(this);
        // Column count comes from an integer resource, so it can differ by screen configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.picker_grid_span_count));
        mRecyclerView.setLayoutManager(layoutManager);

        loadIcons();

        Button usePhotoButton = findViewById(R.id.button_use_photo);
        usePhotoButton.setOnClickListener(v -> {
            // The path must be created before the dialog so that both the camera intent and
            // onActivityResult use the same file.
            mImageFilePath = CameraUtils.createJpegFileinCacheDirectory(ClassIconPickerActivity.this);
            DialogUtils.showUploadPhotoDialog(ClassIconPickerActivity.this, R.string.update_class_icon, mImageFilePath);
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending icon-list callback so it does not touch views after the activity is
        // gone.
        if (mPredefinedIconsCallback != null)
            mPredefinedIconsCallback.cancel();
        super.onDestroy();
    }

    @Override
    public void onIconUploadFailed(NetworkAdaptor.Error error) {
        // Only reports while an upload is in progress, so a failure after the flag was cleared
        // shows no second error.
        if (mIsUploading) {
            mLoadingDialog.dismiss();
            mIsUploading = false;
            DialogUtils.showApiError(this, error);
        }
    }

    @Override
    public void onIconUploaded(String url) {
        // An uploaded image has no predefined id, so its URL is used as both the id and the URL.
        updateClassIcon(new PredefinedIcon(url, url));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            // On grant, launches the camera with the file path prepared when the photo button was
            // tapped.
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> {
                CameraUtils.startCameraActivityForResult(ClassIconPickerActivity.this, mImageFilePath);
            }, null);
        }
    }

    @Override
    public void onItemSelected(PredefinedIcon icon) {
        mCurrentIcon = icon;
    }

    /**
     * Rebuilds the grid from scratch: cancels any previous request so two responses cannot both
     * append, resets mIcons, and takes the initial selection from the class stored in the Session.
     */
    private void loadIcons() {
        MCClass classObject = Session.getInstance().getClassObject();

        if (mPredefinedIconsCallback != null)
            mPredefinedIconsCallback.cancel();
        mIcons = new ArrayList<>();
        mCurrentIcon = classObject.getClassIcon();

        mPredefinedIconsCallback = new NetworkAdaptor.APICallback<PredefinedIconsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressBar);
                mErrorView.retryButton.setVisibility(View.VISIBLE);
                // Retry simply reruns loadIcons, which cancels this callback and starts a fresh
                // request.
                mErrorView.retryButton.setOnClickListener(v -> loadIcons());
                DialogUtils.showApiError(ClassIconPickerActivity.this, error);
            }

            @Override
            public void success(PredefinedIconsResponse object) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressBar);
                mIcons.addAll(object.icons);
                setupRecyclerView(mIcons);
            }
        };
        NetworkAdaptor.getClassIcons(classObject.classId, mPredefinedIconsCallback);
    }

    private void setupRecyclerView(ArrayList<PredefinedIcon> icons) {
        ClassIconPickerAdapter adapter = new ClassIconPickerAdapter(this, this, icons, mCurrentIcon);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setAdapter(adapter);
    }

    private void updateClassIcon(PredefinedIcon icon) {
        NetworkAdaptor.APICallback callback;
        Session session = Session.getInstance();
        MCClass classObject = session.getClassObject();

        // Snapshot of the icon before the change, used to roll the Session back if the server
        // rejects the update.
        PredefinedIcon oldIcon = new PredefinedIcon(classObject.iconId, classObject.iconUrl);

        callback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                if (mIsUploading) {
                    mLoadingDialog.dismiss();
                    mIsUploading = false;
                }
                // Restores the old icon and posts the change event so screens that showed the new
                // icon revert.
                session.setCurrentClassIcon(oldIcon);
                AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
                DialogUtils.showApiError(ClassIconPickerActivity.this, error);
            }

            @Override
            public void success(SingleClassResponse object) {
                mCurrentIcon = new PredefinedIcon(object.classObject.iconId, object.classObject.iconUrl);
                // For an upload, the Session is updated only now, with the icon the server
                // returned, and the grid is reloaded so it preselects that icon.
                if (mIsUploading) {
                    mLoadingDialog.dismiss();
                    mIsUploading = false;
                    session.setCurrentClassIcon(mCurrentIcon);
                    AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
                    loadIcons();
                }
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The server receives the icon id and its current URL; for an uploaded icon both carry the
        // URL set in onIconUploaded.
        params.put("icon_id", icon.iconId);
        params.put("icon_key", icon.getCurrentIconUrl());
        NetworkAdaptor.updateMultipleClassSettings(classObject.classId, params, callback);
        // For a grid pick the Session and listeners are updated before the server replies; the
        // failure callback undoes this if needed.
        if (!mIsUploading) {
            session.setCurrentClassIcon(icon);
            AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
        }
    }
}
