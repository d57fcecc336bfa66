// Stand-in for Google Play's billing service (the Play Store app that com.android.billingclient's
// BillingClient talks to), which no machine here has. It answers unpaid: it owns no purchase, and
// every purchase sheet is refused (BILLING_UNAVAILABLE). It knows the subscriptions a test gives
// it (addSubscription). Tests put it where BillingClient.newBuilder(context).setListener(listener)
// .build() would hand the app the real client; only a test may answer paid, by its own code.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers each BillingClient call from its own in-memory state, posting every listener callback to
 * the main looper, where the real client would make a round trip to the Play service.
 */
public class BillingServiceStandIn extends BillingClient {
    /** Where purchase outcomes go, as with the real client; a test's paid stand-in answers here. */
    protected final PurchasesUpdatedListener purchasesUpdatedListener;
    protected final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<String, SkuDetails> subscriptions = new LinkedHashMap<>();
    private int connectionState = ConnectionState.DISCONNECTED;

    public BillingServiceStandIn(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** A subscription the store offers, with its price as Play shows it (e.g. "$5.99"). */
    public BillingServiceStandIn addSubscription(String sku, String title, String price) {
        try {
            subscriptions.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.SUBS)
                    .put("title", title).put("price", price).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    protected static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult unsupported() {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "not offered by the stand-in");
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // The client is ready at once, before the setup callback runs, whereas the real client
        // reports CONNECTING until it has bound to Play.
        connectionState = ConnectionState.CONNECTED;
        mainThread.post(() -> listener.onBillingSetupFinished(ok()));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Finds only SKUs added with addSubscription, and only when SUBS is asked, so in-app
            // SKUs always come back empty.
            if (subscriptions.containsKey(sku) && SkuType.SUBS.equals(params.getSkuType())) {
                found.add(subscriptions.get(sku));
            }
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(ok(), found));
    }

    /** Owns nothing. */
    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainThread.post(() -> listener.onQueryPurchasesResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        mainThread.post(() -> listener.onQueryPurchasesResponse(ok(), Collections.emptyList()));
    }

    /** Refuses every purchase, told to the listener as well, as the real client does. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult refused = result(BillingResponseCode.BILLING_UNAVAILABLE, "the billing stand-in sells nothing");
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(refused, null));
        return refused;
    }

    /** Nothing is owned, so there is nothing to acknowledge. */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainThread.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing is owned")));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainThread.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing is owned"), params.getPurchaseToken()));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Claims only SUBSCRIPTIONS, whatever the installed Play Store would support.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? ok() : unsupported();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        return unsupported();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        mainThread.post(() -> listener.onPriceChangeConfirmationResult(unsupported()));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Answers FEATURE_NOT_SUPPORTED with no product details, though the real client serves
        // them, so code that queries products this way gets nothing here.
        mainThread.post(() -> listener.onProductDetailsResponse(unsupported(), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        mainThread.post(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mainThread.post(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }
}
