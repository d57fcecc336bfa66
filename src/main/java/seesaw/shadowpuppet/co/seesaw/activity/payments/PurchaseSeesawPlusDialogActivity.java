/*
 * Runs a Google Play purchase of the Plus item whose SKU comes in the launching intent, and
 * returns the outcome to the caller as a result code. onCreate builds a BillingHelper only when
 * the device has Google Play. The helper then reports back through the callback overrides here: no
 * purchase found starts the purchase, while success and error each show a dialog whose dismissal
 * sets the result and finishes. onDestroy ends the billing connection.
 */
package seesaw.shadowpuppet.co.seesaw.activity.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingResult;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PlusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.google.BillingHelper;
import seesaw.shadowpuppet.co.seesaw.utils.google.BillingHelperCallbacks;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PurchaseSeesawPlusDialogActivity extends BaseActivity implements BillingHelperCallbacks {
    /**
     * Result codes for the starting activity: 1 only after the success dialog is dismissed, 0
     * after an error or a handled failure.
     */
    public static final int SUCCESSFUL_PURCHASE_RESULT_CODE = 1;
    public static final int UNSUCCESSFUL_PURCHASE_RESULT_CODE = 0;

    private String mSkuId;
    private BillingHelper mBillingHelper;
    private NetworkAdaptor.APICallback mApiCallback;
    /* LifeCycle Method +++++++++++ */

    private void initActivity(){
        // A screen of the app (AppCompat) has its action bar from AppCompat, and none at all under a NoActionBar theme.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        // Read with the same "mSkuId" key that getIntent writes; a missing extra leaves it null.
        mSkuId = getIntent().getStringExtra("mSkuId");
        // The activity is both the context and the callback target, so the helper's results arrive
        // through the overrides below.
        mBillingHelper = new BillingHelper(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(PlusUtils.isGooglePlayAvailableForCurrDevice(this)){
            initActivity();
        } else {
            // No helper is created in this branch, which is why onDestroy checks mBillingHelper
            // for null.
            PlusUtils.showNoGoogleServiceDialog(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBillingHelper != null){
            mBillingHelper.endConnection();
        }
    }

    /**
     * The dialog shows a fixed message whatever the BillingResult holds; the result code is set
     * only when the user dismisses it, so the activity stays open until then.
     */
    private void finishWithError(BillingResult error) {
        //TODO: add tracking for error?
        DialogUtils.showErrorMessage(this, getString(R.string.dialog_error_purchasing_plus_message))
                .setOnDismissListener(di -> {
                    finishWithoutPurchase();
                });
    }

    private void finishWithoutPurchase() {
        setResult(UNSUCCESSFUL_PURCHASE_RESULT_CODE);
        finish();
    }


    /* Public Methods +++++++++ */

    public static Intent getIntent(Activity activity, String skuId) {
        Intent intent = new Intent(activity, PurchaseSeesawPlusDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mSkuId", skuId);
        intent.putExtras(bundle);
        return intent;
    }

    /* Network Call back ++++++++++ */

    @Override
    public void onStop() {
        super.onStop();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onError(BillingResult error) {
        finishWithError(error);
    }


    @Override
    public void onNoPurchaseFound() {
        mBillingHelper.beginPurchase(this, mSkuId);
    }

    @Override
    public void onPurchaseSuccessful() {
        DialogUtils.showSuccess(this, R.string.activity_manage_plus_activity_plus_purchased)
                .setOnDismissListener(ds -> {
                    setResult(SUCCESSFUL_PURCHASE_RESULT_CODE);
                    finish();
                });
    }

    @Override
    public void onHandledError() {
        finishWithoutPurchase();
    }
}
