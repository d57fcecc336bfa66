/*
 * Scans a QR code with the camera, sends it to the server and routes the parent according to the
 * class and student the server returns. The mIsProcessing flag gates scanning: the first accepted
 * read stops the camera and sets it, and the cancel, error and declined-dialog paths restart the
 * camera and clear it. The wrapper taken from the intent carries the QR code, class, selected
 * child and mode onward, either to the child chooser, to the account-info screen, or into an
 * add-child request when already in add-child mode. A RESULT_OK coming back from the chooser is
 * handed unchanged to this screen's own caller.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class CreateParentAccountBarcodeScannerActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Set from the first accepted scan until some path returns to scanning, and reset by onResume;
     * while true, onQRCodeRead ignores further reads.
     */
    private boolean mIsProcessing = false;

    /**
     * Held in fields, not locals, so the loading dialogs and onStop can cancel the request in
     * flight; both stay null until the first scan or add-child request.
     */
    private NetworkAdaptor.APICallback<AddChildQRCodeResponse> mQRCodeScanCallback;
    private NetworkAdaptor.APICallback<AddChildResponse> mQRCodeProcessCallback;

    private CreateParentAccountWrapper mWrapper;

    private QRCodeReaderView mScannerView;
    private Button mEnableCameraButton;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_parent_account_barcode_scanner);
    }

    /*
     * QRCodeReaderView functionality
     */
    @Override
    public void onQRCodeRead(final String QRCode, PointF[] points) {
        // Reads that arrive while a code is already being handled are dropped; the camera is then
        // stopped and the flag set before any request goes out.
        if (mIsProcessing) {
            return;
        }
        mScannerView.stopCamera();
        mIsProcessing = true;

        // Cancelling the loading dialog cancels the pending scan request and scans again.
        final me.drakeet.materialdialog.MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", new Function<Void, Void>() {
            @Override
            public Void apply(Void aVoid) {
                // The field is read when the dialog is cancelled, not when the dialog is built, so
                // it refers to the callback assigned just below in this same call.
                mQRCodeScanCallback.cancel();
                mScannerView.startCamera();
                mIsProcessing = false;
                return null;
            }
        });

        // Kept in the wrapper so the later add-child and create-parent requests send the same code
        // that was scanned.
        mWrapper.mQRCode = QRCode;

        mQRCodeScanCallback = new NetworkAdaptor.APICallback<AddChildQRCodeResponse>() {
            @Override
            public void success(AddChildQRCodeResponse addChildQRCodeResponse) {
                materialDialog.dismiss();
                didReceiveQRCodeResponse(addChildQRCodeResponse);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                // On failure the camera restarts only from the error dialog's callback, not
                // immediately, so scanning resumes after that dialog is handled.
                DialogUtils.showApiError(CreateParentAccountBarcodeScannerActivity.this, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void aVoid) {
                        mIsProcessing = false;
                        // back to scanning
                        mScannerView.startCamera();

                        return null;
                    }
                });
            }
        };

        NetworkAdaptor.scanAddChildQRCode(QRCode, mQRCodeScanCallback);
    }

    public void cameraNotFound() {
    }

    /**
     * Four outcomes: an empty class shows an error; a null student opens the chooser; add-child
     * mode asks to confirm and then calls addChild; otherwise it asks to confirm and opens account
     * creation.
     */
    private void didReceiveQRCodeResponse(final AddChildQRCodeResponse addChildQRCodeResponse) {
        MCClass classObject = addChildQRCodeResponse.classObject;
        Person studentPerson = addChildQRCodeResponse.student;

        // An empty roster returns to scanning without storing the class or student in the wrapper.
        if (classObject.students.isEmpty()) {
            DialogUtils.showErrorMessage(this, "There's no students in the class. Please contact the teacher!");
            mScannerView.startCamera();
            mIsProcessing = false;
            return;
        }

        // Stored before branching so whichever screen comes next receives them; mSelectedChild may
        // be null here and is filled in later by the chooser.
        mWrapper.mcClass = classObject;
        mWrapper.mSelectedChild = studentPerson;

        // Final copy so the dialog click listeners can capture the student.
        final Person p = studentPerson;
        if (studentPerson == null) {
            // we will need to ask parent to choose child
            Intent intent = new Intent(CreateParentAccountBarcodeScannerActivity.this, CreateParentAccountChooseChildActivity.class);
            intent.putExtra("CreateParentAccountWrapperKey", mWrapper);
            // Request code 115 is the one onActivityResult checks for.
            startActivityForResult(intent, 115);
        } else if (mWrapper.mIsInAddChildMode) {
            // this QR Code is linked to child account

            final BaseMaterialDialog dialog = new BaseMaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
            dialog.setTitle(getString(R.string.activity_create_parent_account_existing_account_dialog_title, p.getDisplayName()));
            dialog.setMessage(getString(R.string.activity_create_parent_account_existing_account_dialog_msg, p
                    .getDisplayName()));
            dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    addChild(p);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScannerView.startCamera();
                    mIsProcessing = false;
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            // we need to be creating a new account

            final BaseMaterialDialog dialog = new BaseMaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
            String firstName = p.getDisplayName();
            dialog.setTitle(getString(R.string.activity_create_parent_account_new_account_dialog_title, firstName));
            dialog.setMessage(getString(R.string.activity_create_parent_account_new_account_dialog_msg, firstName));
            dialog.setPositiveButton(getString(R.string.activity_create_parent_account_dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(CreateParentAccountBarcodeScannerActivity.this, CreateParentAccountInfoActivity.class);
                    intent.putExtra("CreateParentAccountWrapperKey", mWrapper);
                    // Started without a result, so this screen stays behind it with the camera
                    // stopped until onResume restarts scanning.
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScannerView.startCamera();
                    mIsProcessing = false;
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a cancellable loading dialog and posts an add-child request for the scanned class, the
     * given person and the stored QR code, finishing this screen on success.
     */
    private void addChild(final Person p) {
        final me.drakeet.materialdialog.MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string
                .activity_create_parent_account_processing), new Function<Void, Void>() {
            @Override
            public Void apply(Void aVoid) {
                mQRCodeProcessCallback.cancel();
                mScannerView.startCamera();
                mIsProcessing = false;
                return null;
            }
        });

        mQRCodeProcessCallback = new NetworkAdaptor.APICallback<AddChildResponse>() {
            @Override
            public void success(AddChildResponse addChildResponse) {
                materialDialog.dismiss();

                // When approval is needed, the result intent carries no ADDED_CHILD extra; only
                // the immediate-success branch returns the person under that key.
                if (addChildResponse.needApproval) {
                    final BaseMaterialDialog dialog = new BaseMaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
                    dialog.setTitle(R.string.activity_create_parent_account_processing);
                    dialog.setMessage(R.string.activity_create_parent_account_need_approval);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    String displayName = p.getDisplayName();
                    String message = getString(R.string.activity_create_parent_account_success, displayName);

                    Toast.makeText(CreateParentAccountBarcodeScannerActivity.this, message, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.putExtra(CreateParentAccountChooseChildActivity.ADDED_CHILD, p);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Scanning restarts before the error is shown, so a failed add leaves the screen
                // ready to scan again.
                mScannerView.startCamera();
                mIsProcessing = false;

                materialDialog.dismiss();
                DialogUtils.showApiError(CreateParentAccountBarcodeScannerActivity.this, error);
            }
        };

        if (Session.getInstance().getSessionToken() == null) {
            // not logged in so we need to have different api
            NetworkAdaptor.addChild(mWrapper.mcClass.classId, p.personId, mWrapper.mQRCode, mWrapper.mAuthToken, mQRCodeProcessCallback);
        } else {
            // With a session token present, the overload without mAuthToken is used.
            NetworkAdaptor.addChild(mWrapper.mcClass.classId, p.personId, mWrapper.mQRCode, mQRCodeProcessCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the chooser is forwarded and ends this screen; any other result
        // keeps it open, and onResume resumes scanning.
        if (requestCode == 115) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /*
     * Permissions Handling
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, null, null);
        }
    }

    /*
     * View state
     */
    private void setScannerHidden(boolean hidden) {
        // INVISIBLE keeps the scanner's layout space, while the permission button uses GONE and
        // gives up its space.
        mScannerView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void setEnableCameraButtonHidden(boolean hidden) {
        mEnableCameraButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /*
     * View Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_parent_account_barcode_scanner);

        // The wrapper must be present in the intent; every scan path writes into it.
        mWrapper = (CreateParentAccountWrapper) getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
        mScannerView = (QRCodeReaderView) findViewById(R.id.bar_scanner_view);
        mScannerView.setOnQRCodeReadListener(this);

        mEnableCameraButton = (Button) findViewById(R.id.camera_permissions_button);
        mEnableCameraButton.setOnClickListener(v -> {
            AppPermissionsUtils.requestCameraPermission(CreateParentAccountBarcodeScannerActivity.this, null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission is checked on each resume rather than once in onCreate, so the scanner and
        // the enable-camera button follow the current permission state; exactly one of them is
        // visible.
        boolean shouldShowScanner = AppPermissionsUtils.hasCameraPermission(this);
        if (shouldShowScanner) {
            mScannerView.startCamera();
        }

        setEnableCameraButtonHidden(shouldShowScanner);
        setScannerHidden(!shouldShowScanner);


        // Clears a flag left set by a path that navigated away, such as opening the account-info
        // screen.
        mIsProcessing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the startCamera call in onResume.
        mScannerView.stopCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending scan and add-child requests are cancelled once the screen stops; either field
        // may still be null if that request was never made.
        if (mQRCodeScanCallback != null) {
            mQRCodeScanCallback.cancel();
        }
        if (mQRCodeProcessCallback != null) {
            mQRCodeProcessCallback.cancel();
        }
    }

}
