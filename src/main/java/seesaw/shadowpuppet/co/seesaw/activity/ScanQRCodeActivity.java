/*
 * Runs a QR scanner while camera permission is held and hands each scanned code to
 * DeepLinkingController as a URI. mIsProcessing guards against repeated reads. The first read
 * stops the camera, and scanning resumes only through the controller's callback, the unknown-code
 * alert, or onResume. Without permission, a button asks for it and the scanner stays hidden until
 * onResume finds the permission granted.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * Scans a QR code from the drawer and opens what its link leads to, as a tapped link would
 * (DeepLinkingController). A code that is no such link is refused and scanning goes on.
 */
public class ScanQRCodeActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mScannerView;
    private View mEnableCameraButton;
    /**
     * True from a read until scanning resumes; any read arriving in that time is dropped.
     */
    private boolean mIsProcessing;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.drawer_footer_scan_qr);
    }

    @Override
    public void onQRCodeRead(String code, PointF[] points) {
        // The reader can report codes again before the camera has stopped, so later reads are
        // ignored until this one is handled.
        if (mIsProcessing) {
            return;
        }
        mIsProcessing = true;
        mScannerView.stopCamera();
        // handleDeepLinking returning false means the link wasn't recognised, and then dismissing
        // the alert restarts scanning. Otherwise, resumeScanning is handed to the controller to
        // call.
        if (!DeepLinkingController.handleDeepLinking(this, Uri.parse(code), this::resumeScanning)) {
            DialogUtils.showAlert(this, getString(R.string.scan_qr_code_unknown_title), getString(R.string.scan_qr_code_unknown_message),
                    v -> resumeScanning());
        }
    }

    private void resumeScanning() {
        mIsProcessing = false;
        mScannerView.startCamera();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_parent_account_barcode_scanner);
        mScannerView = findViewById(R.id.bar_scanner_view);
        mScannerView.setOnQRCodeReadListener(this);
        mEnableCameraButton = findViewById(R.id.camera_permissions_button);
        mEnableCameraButton.setOnClickListener(v -> AppPermissionsUtils.requestCameraPermission(this, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so granting permission in the system dialog or in settings
        // shows the scanner when the user returns.
        boolean hasCamera = AppPermissionsUtils.hasCameraPermission(this);
        if (hasCamera) {
            mScannerView.startCamera();
        }
        mEnableCameraButton.setVisibility(hasCamera ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the scanner's space in the layout while the permission
        // button shows.
        mScannerView.setVisibility(hasCamera ? View.VISIBLE : View.INVISIBLE);
        // Clears any read left pending when the screen was paused, so scanning isn't blocked after
        // a return.
        mIsProcessing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is in the background; onResume restarts it.
        mScannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            // The activity resumes after the permission dialog closes, and onResume re-checks the
            // grant to decide whether to show the scanner.
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, null, null);
        }
    }
}
