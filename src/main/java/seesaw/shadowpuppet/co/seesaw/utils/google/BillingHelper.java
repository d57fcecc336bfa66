package seesaw.shadowpuppet.co.seesaw.utils.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * The Plus subscription through Google Play Billing. It connects as soon as it is made and then
 * tells its callbacks whether the user already owns a subscription (onPurchaseSuccessful) or not
 * (onNoPurchaseFound); beginPurchase opens Play's purchase sheet for one subscription. Plus is
 * unlocked only by a purchase Play reports as PURCHASED (or already owned).
 */
public class BillingHelper implements PurchasesUpdatedListener {

    public interface SkuDetailsCallback {
        /**
         * Null when Play has no such subscription or could not be asked.
         */
        void onSkuDetailsLoaded(SkuDetails skuDetails);
    }

    private final BillingHelperCallbacks mCallbacks;
    private final BillingClient mBillingClient;
    /**
     * True from launching the purchase sheet until its outcome is reported, so the outcome is
     * reported once whichever way Play delivers it.
     */
    private boolean mIsPurchasing;

    public BillingHelper(Activity activity, BillingHelperCallbacks callbacks) {
        mCallbacks = callbacks;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryOwnedSubscriptions();
                } else {
                    mCallbacks.onError(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Calls made after this fail with SERVICE_DISCONNECTED and are reported as errors.
            }
        });
    }

    public void beginPurchase(Activity activity, String skuId) {
        querySkuDetails(skuId, (result, skuDetailsList) -> {
            SkuDetails skuDetails = findSku(skuDetailsList, skuId);
            if (skuDetails == null) {
                mCallbacks.onError(result);
                return;
            }
            mIsPurchasing = true;
            BillingResult launchResult = mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                onPurchasesUpdated(launchResult, null);
            }
        });
    }

    public void endConnection() {
        mBillingClient.endConnection();
    }

    public void getSkuDetailsFromPlayStore(String skuId, SkuDetailsCallback callback) {
        querySkuDetails(skuId, (result, skuDetailsList) -> callback.onSkuDetailsLoaded(findSku(skuDetailsList, skuId)));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (!mIsPurchasing) {
            return;
        }
        mIsPurchasing = false;
        int responseCode = result.getResponseCode();
        if ((responseCode == BillingClient.BillingResponseCode.OK && acknowledgePurchased(purchases))
                || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            mCallbacks.onPurchaseSuccessful();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            mCallbacks.onHandledError();
        } else {
            mCallbacks.onError(result);
        }
    }

    /**
     * Acknowledges each purchased (not pending) subscription Play has not yet been told about, as
     * Play refunds those left unacknowledged. True when there is at least one.
     */
    private boolean acknowledgePurchased(List<Purchase> purchases) {
        boolean hasPurchased = false;
        for (Purchase purchase : purchases != null ? purchases : Collections.<Purchase>emptyList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                hasPurchased = true;
                if (!purchase.isAcknowledged()) {
                    mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), ackResult -> { });
                }
            }
        }
        return hasPurchased;
    }

    private static SkuDetails findSku(List<SkuDetails> skuDetailsList, String skuId) {
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals(skuId)) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    private void queryOwnedSubscriptions() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        mBillingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mCallbacks.onError(result);
            } else if (acknowledgePurchased(purchases)) {
                mCallbacks.onPurchaseSuccessful();
            } else {
                mCallbacks.onNoPurchaseFound();
            }
        });
    }

    private void querySkuDetails(String skuId, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(skuId)).setType(BillingClient.SkuType.SUBS).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }
}
