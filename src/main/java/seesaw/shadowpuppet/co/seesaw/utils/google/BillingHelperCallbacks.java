package seesaw.shadowpuppet.co.seesaw.utils.google;

import com.android.billingclient.api.BillingResult;

/**
 * What BillingHelper tells the screen that made it, always on the main thread.
 */
public interface BillingHelperCallbacks {
    /**
     * Google Play refused or failed; the screen shows its error.
     */
    void onError(BillingResult error);

    /**
     * The user backed out of Google Play's purchase sheet: nothing to show.
     */
    void onHandledError();

    /**
     * Connected, and the user owns no Plus subscription yet.
     */
    void onNoPurchaseFound();

    /**
     * The user owns a Plus subscription, found on connecting or just bought.
     */
    void onPurchaseSuccessful();
}
