/*
 * Drives the Plus upsell screen under Robolectric against the inherited backend. Each test seeds a
 * teacher and a class, signs in and loads the dashboard so the session holds the teacher's Plus
 * info. It then opens PlusPromoActivity either from an item's send-back button or from
 * getIntentIfPromoAvailable. Two shadows replace Google Play: one builds the billing client from a
 * static factory, and the other reports Play services through a static status; setup resets both
 * before each test. A purchase runs the PurchaseSeesawPlusDialogActivity that the promo starts for
 * a result, and that result is then handed back to the promo by hand.
 */
package seesaw.shadowpuppet.co.seesaw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Function;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingServiceStandIn;
import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.payments.PurchaseSeesawPlusDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** J25: the Plus upsell, its free trial and the monthly purchase through Google Play billing. */
@Config(instrumentedPackages = {"com.android.billingclient", "com.google.android.gms.common"},
        shadows = {PlusPromoTest.ShadowBillingClientBuilder.class, PlusPromoTest.ShadowPlayServices.class})
public class PlusPromoTest extends LegacyAppTest {
    // Product id of the one subscription the billing client offers. The same id goes into the paid
    // purchase's JSON, and buy() checks that the promo passes it to the purchase screen as the
    // mSkuId extra.
    private static final String MONTH = "ss.plus.single.month";

    /** Hands the app the billing stand-in where it builds the real client. */
    @Implements(BillingClient.Builder.class)
    public static class ShadowBillingClientBuilder {
        /**
         * Static so a test can pick the store before the app builds its client. It outlives the
         * test that set it, which is why setup puts the default constructor back.
         */
        static Function<PurchasesUpdatedListener, BillingServiceStandIn> service = BillingServiceStandIn::new;
        /**
         * The builder being shadowed. setListener returns it so that the app's chained builder
         * calls carry on.
         */
        @RealObject BillingClient.Builder builder;
        /**
         * Set by setListener and read by build, so the listener reaches the service only if the
         * app sets it before building.
         */
        PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        @Implementation
        protected BillingClient build() {
            // No other builder setting is used. The client is whatever the factory makes for the
            // captured listener, with the monthly subscription at "$5.99" added; the promo's texts
            // are asserted to show that price.
            return service.apply(listener).addSubscription(MONTH, "Seesaw Plus", "$5.99");
        }
    }

    /** Play services as the test says they are (missing unless a test has them). */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Returned as it is to every caller. 0 is ConnectionResult.SUCCESS, which the tests that
         * need the store set, while setup sets 1.
         */
        static int status;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    /** The test's own paid store: the purchase sheet sells the subscription. */
    static class PaidBillingService extends BillingServiceStandIn {
        PaidBillingService(PurchasesUpdatedListener listener) {
            super(listener);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                // The purchase names the MONTH product with token t1 and is not yet acknowledged.
                // The empty second argument is the signature.
                Purchase bought = new Purchase("{\"productId\":\"" + MONTH + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}", "");
                // Posted through mainThread rather than called here, so the listener hears of the
                // purchase only after launchBillingFlow has returned OK to the purchase screen.
                mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(bought)));
            } catch (JSONException e) {
                // The Purchase constructor declares JSONException, which this override can't
                // throw, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return result(BillingClient.BillingResponseCode.OK, "");
        }
    }

    private Person teacher;
    private MCClass room;

    @Before
    public void teacherWithoutPlus() {
        // The shadows' statics keep whatever the last test set. Both go back to their defaults
        // here: the default billing service and Play services missing.
        ShadowBillingClientBuilder.service = BillingServiceStandIn::new;
        ShadowPlayServices.status = 1; // SERVICE_MISSING, as Robolectric has them
        // The backend creates this teacher's Plus info on first use with status NONE, every
        // introduction visible and drafts disabled.
        teacher = backend.addTeacher("Ann", "Lee", "ann@school.test", "pw");
        room = backend.addClass("Room 4", teacher);
    }

    /** Signs the teacher in and loads their dashboard (with its Plus info), as the class home does. */
    private void signInTeacher() throws InterruptedException {
        // One-element arrays let the callbacks store results, since the locals they capture must
        // be effectively final. Failure is ignored, so a failed sign-in leaves login[0] null.
        AccountLoginResponse[] login = {null};
        NetworkAdaptor.logIn("ann@school.test", "pw", "teacher", new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                login[0] = response;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) { }
        });
        idleUntil(() -> login[0] != null);
        Session.getInstance().login(login[0].person, login[0].userToken, Session.SessionType.TEACHER);
        boolean[] merged = {false};
        // Runs after Session.login so that the dashboard request carries the new token. The
        // teacher dashboard brings the Plus info that promoIntent and the assertions read from the
        // session.
        Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            public void sessionWillMergeDashboardInfo() { }
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) { }
            public void sessionDidMergeDashboardInfo() {
                merged[0] = true;
            }
        });
        idleUntil(() -> merged[0]);
    }

    private Intent promoIntent(PlusPromoActivity.DisplayContentType type) {
        // getIntentIfPromoAvailable can give null (the last test expects that), so this helper is
        // used only where a promo is due.
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(RuntimeEnvironment.getApplication(), type, Session.getInstance().getPlusInfo());
        // Tests later expect this extra to come back set in the promo's result intent after a
        // trial or a purchase.
        intent.putExtra(PlusPromoActivity.EDIT_PROMPT_AFTER_UPGRADE_EXTRA, true);
        return intent;
    }

    private static Activity shownPromo(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The tests treat the confirm
        // button turning visible as the promo being ready. It never turns visible when Play is
        // missing and a purchase is due, so that test builds the promo itself.
        Activity promo = Robolectric.buildActivity(PlusPromoActivity.class, intent).setup().get();
        idleUntil(() -> promo.findViewById(R.id.confirm_button).getVisibility() == View.VISIBLE);
        return promo;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog showing this text (its message), then presses the dialog's button with that label. */
    private static void pressInDialog(String message, String button) throws InterruptedException {
        // Only the latest dialog is searched, and only while it shows. findViewsWithText matches
        // views whose text contains the label, ignoring case, and the first match is clicked.
        // Idling the main looper afterwards runs what the click posted.
        idleUntil(() -> !dialogViews(message).isEmpty());
        dialogViews(button).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<View> dialogViews(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found;
    }

    /** Taps buy on the promo, runs the purchase screen it opens until its closing dialog, and hands its result back. */
    private static void buy(Activity promo, String closingMessage) throws InterruptedException {
        promo.findViewById(R.id.confirm_button).performClick();
        // The purchase screen is only recorded as started, not run. So it is built here from the
        // recorded intent, and its result is fed back through receiveResult, which calls the
        // promo's onActivityResult.
        ShadowActivity.IntentForResult purchase = shadowOf(promo).getNextStartedActivityForResult();
        assertEquals(PurchaseSeesawPlusDialogActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(MONTH, purchase.intent.getStringExtra("mSkuId"));
        Activity sheet = Robolectric.buildActivity(PurchaseSeesawPlusDialogActivity.class, purchase.intent).setup().get();
        // The closing dialog's message is what tells a paid purchase from a refused one. Pressing
        // OK is expected to finish the screen with its result set.
        pressInDialog(closingMessage, "OK");
        assertTrue(sheet.isFinishing());
        shadowOf(promo).receiveResult(purchase.intent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        assertTrue(promo.isFinishing());
    }

    @Test
    public void sendingBackShowsTheUpsellToATeacherWithoutPlus() throws InterruptedException {
        // Play services present and no trial offered, so the promo has to offer the $5.99
        // purchase.
        ShadowPlayServices.status = 0;
        Person student = backend.addStudent(room, "Sam", "Ortiz");
        Item item = backend.addItem(room, student, "My story");
        // An unapproved item makes the item screen show its approval bar, which carries the
        // send-back button.
        item.setApproved(false);
        signInTeacher();

        Activity itemScreen = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("ITEM_ID_KEY", item.itemId)).setup().get();
        idleUntil(() -> itemScreen.findViewById(R.id.feed_item_approval_bar).getVisibility() == View.VISIBLE);
        itemScreen.findViewById(R.id.feed_item_send_back_button).performClick();

        ShadowActivity.IntentForResult started = shadowOf(itemScreen).getNextStartedActivityForResult();
        // The item screen starts the promo for a result under this request code, and the promo's
        // answer comes back under it.
        assertEquals(161, started.requestCode);
        Activity promo = shownPromo(started.intent);
        assertEquals("Send Back", text(promo, R.id.titleViewText));
        assertEquals("Send work back to a student to revise and resubmit.", text(promo, R.id.main_text_view));
        assertEquals("Part of Seesaw Plus for $5.99 a month.", text(promo, R.id.subtext_view));
        assertEquals("Buy for $5.99 a month", text(promo, R.id.confirm_button));
        // Showing the promo reports a view through the backend's plus/nux_view call, which the
        // backend records with its parameters.
        idleUntil(() -> !backend.records("nux_view").isEmpty());
        assertEquals("send_to_draft", backend.records("nux_view").get(0).get("nux_type"));
    }

    @Test
    public void startingTheTrialUnlocksDrafts() throws InterruptedException {
        // Drafts need both the trial offer and the feature flag. Until the trial starts, draft
        // access is disabled, so the draft button stays hidden.
        backend.offerPlusTrial(teacher, "Try Plus free");
        backend.setFeatureFlag("enable-explicit-drafts", true);
        signInTeacher();
        assertFalse(DraftUtils.canShowDraftButton(false));

        // Without Play services the trial needs no store: the promo opens without a price.
        Activity promo = shownPromo(promoIntent(PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT));
        assertEquals("Part of Seesaw Plus.", text(promo, R.id.subtext_view));
        assertEquals("Try Plus free", text(promo, R.id.confirm_button));
        promo.findViewById(R.id.confirm_button).performClick();
        // The button starts the trial through plus/start_trial. The backend allows this only once,
        // and it sets status TRIAL and enables draft access.
        pressInDialog("Your Seesaw Plus trial has started.", "OK");

        assertEquals(PlusPromoActivity.PLUS_STARTED_RESULT, shadowOf(promo).getResultCode());
        assertTrue(shadowOf(promo).getResultIntent().getBooleanExtra(PlusPromoActivity.EDIT_PROMPT_AFTER_UPGRADE_EXTRA, false));
        assertEquals(PlusInfo.PlusStatus.TRIAL, Session.getInstance().getPlusInfo().getPlusStatus());
        assertTrue(DraftUtils.canShowDraftButton(false));
    }

    @Test
    public void aPurchaseTheStoreRefusesUnlocksNothing() throws InterruptedException {
        ShadowPlayServices.status = 0;
        signInTeacher();

        Activity promo = shownPromo(promoIntent(PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT));
        // The default billing service is expected to refuse. The purchase screen closes with the
        // failure message, and the promo reports PLUS_NOT_STARTED.
        buy(promo, "The purchase could not be completed.");

        assertEquals(PlusPromoActivity.PLUS_NOT_STARTED_RESULT, shadowOf(promo).getResultCode());
        assertFalse(Session.getInstance().getPlusInfo().isPlusEnabled());
        assertFalse(DraftUtils.isDraftAccessEnabled());
    }

    @Test
    public void aPaidPurchaseGoesThroughToTheCaller() throws InterruptedException {
        ShadowPlayServices.status = 0;
        // This store sells: its purchase update reaches the app, so the purchase screen is
        // expected to close with the thank-you message.
        ShadowBillingClientBuilder.service = PaidBillingService::new;
        signInTeacher();

        Activity promo = shownPromo(promoIntent(PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT));
        buy(promo, "Thank you! Seesaw Plus is now active.");

        assertEquals(PlusPromoActivity.PLUS_STARTED_RESULT, shadowOf(promo).getResultCode());
        assertTrue(shadowOf(promo).getResultIntent().getBooleanExtra(PlusPromoActivity.EDIT_PROMPT_AFTER_UPGRADE_EXTRA, false));
    }

    @Test
    public void withoutGooglePlayATeacherWhoMustBuyIsToldSoAndNothingIsSold() throws InterruptedException {
        signInTeacher();

        // Built directly rather than with shownPromo, because the confirm button stays hidden here
        // and shownPromo waits for it.
        Activity promo = Robolectric.buildActivity(PlusPromoActivity.class, promoIntent(PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT)).setup().get();
        pressInDialog("Purchases need Google Play on this device.", "Not Now");

        assertTrue(promo.isFinishing());
        assertEquals(View.GONE, promo.findViewById(R.id.confirm_button).getVisibility());
        // Not Now only closes the promo; no purchase screen is started.
        assertEquals(null, shadowOf(promo).getNextStartedActivity());
    }

    @Test
    public void aPlusTeacherSeesAnIntroductionOnceAndItsCallerGoesOn() throws InterruptedException {
        Person student = backend.addStudent(room, "Sam", "Ortiz");
        Item item = backend.addItem(room, student, "My story");
        item.setApproved(false);
        backend.offerPlusTrial(teacher, "Try Plus free");
        signInTeacher();
        boolean[] started = {false};
        // The trial is started through the API, not the promo, and its Plus info is put into the
        // session. The promo therefore meets a teacher who already has Plus.
        NetworkAdaptor.startPlusTrial(new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void success(PlusInfoResponse response) {
                Session.getInstance().updatePlusInfo(response.plusInfo);
                started[0] = true;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) { }
        });
        idleUntil(() -> started[0]);

        Activity itemScreen = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("ITEM_ID_KEY", item.itemId)).setup().get();
        idleUntil(() -> itemScreen.findViewById(R.id.feed_item_approval_bar).getVisibility() == View.VISIBLE);
        itemScreen.findViewById(R.id.feed_item_send_back_button).performClick();
        ShadowActivity.IntentForResult promoStart = shadowOf(itemScreen).getNextStartedActivityForResult();
        Activity promo = shownPromo(promoStart.intent);
        // For a Plus teacher the promo only introduces the feature: its button reads OK, and
        // pressing it returns NUX_SHOWN_FOR_PLUS_USER_RESULT.
        assertEquals("Try Seesaw Plus free for 60 days.", text(promo, R.id.subtext_view));
        assertEquals("OK", text(promo, R.id.confirm_button));
        promo.findViewById(R.id.confirm_button).performClick();
        assertEquals(PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT, shadowOf(promo).getResultCode());

        // The caller goes on with what the promo hands back: the item is sent back.
        shadowOf(itemScreen).receiveResult(promoStart.intent, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        // item is the very object the backend stores, so isDraft turns true once the app's
        // send-back call reaches feed/send_back.
        idleUntil(item::isDraft);
        // The introduction was counted: the next time there is no promo to show.
        idleUntil(() -> !Session.getInstance().getPlusInfo().visibleNux.sendToDraft);
        // Once the send-to-draft introduction is no longer visible, no promo is due, and the call
        // gives null.
        assertEquals(null, PlusPromoActivity.getIntentIfPromoAvailable(itemScreen, PlusPromoActivity.DisplayContentType.SEND_BACK, Session.getInstance().getPlusInfo()));
    }
}
