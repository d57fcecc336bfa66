/*
 * QR-code sign-in for students. onCreate wires the reader and asks for the camera permission if it
 * is missing. Every scanned code goes to signInWithCode, which a subclass also uses for typed
 * codes. There mIsProcessing lets one request run at a time. Success starts the session from the
 * response, returns RESULT_OK and finishes; failure shows the API error and unlocks only after the
 * error's callback runs.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * A student signs in by scanning the class's code (the device joins the class) or their own code
 * (the device signs in as them). The session starts and this screen closes, so the welcome screen
 * opens the class home.
 */
public class StudentLoginQRCodeActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mScannerView;
    /**
     * One code at a time: the reader reports the same code many times in a row.
     */
    private boolean mIsProcessing;
    /**
     * Kept so onDestroy can cancel the request still pending.
     */
    private NetworkAdaptor.APICallback<JoinClassResponse> mLoginCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_student_login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_login_qr_code);
        mScannerView = (QRCodeReaderView) findViewById(R.id.student_login_qr_code_reader);
        mScannerView.setOnQRCodeReadListener(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0. The scanner view is set up whether or not the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        if (mLoginCallback != null) {
            mLoginCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Scans and typed codes share this path, so both obey the same in-progress guard.
        signInWithCode(text);
    }

    protected void signInWithCode(String code) {
        if (mIsProcessing) {
            return;
        }
        mIsProcessing = true;
        final BaseMaterialDialog dialog = DialogUtils.showLoadingDialog(this);
        // The dialog cannot be cancelled, so the guard and the dialog stay up until the request
        // answers.
        dialog.setCancellable(false);
        mLoginCallback = new NetworkAdaptor.APICallback<JoinClassResponse>() {
            @Override
            public void success(JoinClassResponse response) {
                dialog.dismiss();
                // The session is built from the whole response and from the person it carries.
                Session.getInstance().loginWithClassCodeResponse(response, response.person);
                // RESULT_OK tells the starter that a session now exists.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(StudentLoginQRCodeActivity.this, error, aVoid -> {
                    // Reset in the error dialog's callback, not before it, so reads arriving while
                    // the error shows are ignored.
                    mIsProcessing = false;
                    return null;
                });
            }
        };
        NetworkAdaptor.logInWithCode(code, mLoginCallback);
    }
}
