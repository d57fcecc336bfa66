/*
 * Shows a dialog-styled promo screen for Seesaw Plus features and reports the outcome to the
 * caller as an activity result. Callers build the launch intent with getIntentIfPromoAvailable,
 * which stores a DisplayContentType and an ActionButtonMode. onCreate reads these back and shows a
 * loading view. When Google Play is available it waits for BillingHelper callbacks: an existing
 * purchase finishes at once, and otherwise the monthly SKU is fetched before the content is filled
 * in. The confirm button then closes the screen, starts a trial through NetworkAdaptor, opens the
 * purchase dialog, or swaps in the generic Plus content. Outcomes are reported as
 * PLUS_STARTED_RESULT, PLUS_NOT_STARTED_RESULT or NUX_SHOWN_FOR_PLUS_USER_RESULT.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.payments.PurchaseSeesawPlusDialogActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PlusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.google.BillingHelper;
import seesaw.shadowpuppet.co.seesaw.utils.google.BillingHelperCallbacks;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PlusPromoActivity extends ToolbarBaseActivity implements BillingHelperCallbacks {
    /**
     * Holds the resource IDs for each feature's promo: a title, an icon shown with the main text,
     * the main text, five sub-text variants chosen by Plus and payment state, and an optional line
     * under the button. Only the sub-text and under-button getters turn an ID of 0 into an empty
     * string. getTitleText and getMainText pass their ID straight to getString.
     */
    public enum DisplayContentType {
        SEND_BACK(
                R.string.title_dialog_activity_ssplus_trial_send_back,
                R.drawable.revise_and_resubmit,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_main_text,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_org,
                0
            ),
        SAVE_AS_DRAFT(
                R.string.title_dialog_activity_ssplus_trial_drafts,
                R.drawable.drafts,
                R.string.dialog_activity_ssplus_trial_save_as_draft_main_text,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_org,
                0
            ),
        PRIVATE_FOLDER(
                R.string.title_dialog_activity_ssplus_trial_private_folder,
                R.drawable.private_folder,
                R.string.dialog_activity_ssplus_trial_priv_folder_main_text,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_org,
                0
            ),
        PRIVATE_NOTES(
                R.string.title_dialog_activity_ssplus_trial_private_notes,
                R.drawable.private_teacher_notes,
                R.string.dialog_activity_ssplus_trial_notes_main_text,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_org,
                0
            ),
        SKILLS(
                R.string.title_dialog_activity_ssplus_trial_skills,
                R.drawable.skills_girl,
                R.string.dialog_activity_ssplus_trial_skills_main_text,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_org,
                0
            ),
        NEW_PAGE(
                R.string.title_dialog_activity_ssplus_trial_new_page,
                R.drawable.multipage_add_page,
                R.string.dialog_activity_ssplus_trial_new_page_main_text,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_org,
                0
            ),
        ANNOTATE_ALBUM(
                R.string.title_dialog_activity_ssplus_trial_annotate,
                R.drawable.multipage_annotate_album,
                R.string.dialog_activity_ssplus_trial_annotate_main_text,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_org,
                R.string.dialog_activity_ssplus_trial_annotate_under_button_text
            ),
        EDIT_MULTIPAGE_ACTIVITY(
                R.string.title_dialog_activity_ssplus_trial_edit_activity,
                R.drawable.multipage_annotate_album,
                R.string.dialog_activity_ssplus_trial_edit_activity_main_text,
                0,
                0,
                0,
                0,
                0,
                R.string.dialog_activity_ssplus_trial_edit_activity_under_button_text
            ),
        GENERIC;     // Shows what Plus offers in general rather than a specific feature

        /**
         * Android resource IDs; 0 marks a slot that has no text.
         */
        private int titleResId;
        private int mainTextLeftDrawableResId;
        private int mainTextResId;
        private int subTextWithNoPriceResId;
        private int subTextWithPriceResId;
        private int subTextHasTrialResId;
        private int subTextPaidIndividualResId;
        private int subTextSchoolSubscriptionResId;
        private int underButtonTextResId;

        /**
         * Used only by GENERIC, which leaves every ID at 0. canShowNux returns false for GENERIC,
         * so initializeValuesForPromo goes straight to the generic content and never reads its
         * title or main text.
         */
        DisplayContentType() { }

        DisplayContentType(int titleResId, int mainTextLeftDrawableResId, int mainTextResId, int subTextWithNoPriceResId, int subTextWithPriceResId, int subTextHasTrialResId, int subTextPaidIndividualResId, int subTextSchoolSubscriptionResId, int underButtonTextResId){
            this.titleResId = titleResId;
            this.mainTextLeftDrawableResId = mainTextLeftDrawableResId;
            this.mainTextResId = mainTextResId;
            this.subTextWithNoPriceResId= subTextWithNoPriceResId;
            this.subTextWithPriceResId = subTextWithPriceResId;
            this.subTextHasTrialResId = subTextHasTrialResId;
            this.subTextPaidIndividualResId = subTextPaidIndividualResId;
            this.subTextSchoolSubscriptionResId = subTextSchoolSubscriptionResId;
            this.underButtonTextResId = underButtonTextResId;
        }

        /**
         * An ID of 0 yields an empty string. For example, EDIT_MULTIPAGE_ACTIVITY has all five
         * sub-text IDs at 0, so its sub text view ends up empty.
         */
        private static String getStringFromResId(Context c, int id) {
            return id == 0 ? "" : c.getString(id);
        }

        /**
         * Formats the string with the given argument; getSubText uses this to put the SKU price
         * into the with-price sub text.
         */
        private static String getStringFromResId(Context c, int id, String format) {
            return id == 0 ? "" : c.getString(id, format);
        }

        /**
         * Reads the per-feature visibility flags from the session's current PlusInfo, so the
         * answer can change once recordNuxView's response updates the session. The three multipage
         * types share one flag. GENERIC falls to the default case, so it is never shown as a
         * feature-specific screen.
         */
        public boolean canShowNux() {
            PlusInfo.VisibleNux nuxMap = Session.getInstance().getPlusInfo().visibleNux;
            switch (this) {
                case SEND_BACK:
                    return nuxMap.sendToDraft;
                case SAVE_AS_DRAFT:
                    return nuxMap.draftItem;
                case PRIVATE_FOLDER:
                    return nuxMap.privateItem;
                case PRIVATE_NOTES:
                    return nuxMap.privateNote;
                case SKILLS:
                    return nuxMap.assessment;
                case ANNOTATE_ALBUM:
                case NEW_PAGE:
                case EDIT_MULTIPAGE_ACTIVITY:
                    return nuxMap.multipage;
                default:
                    return false;
            }
        }

        public String getMainText(Context c) {
            return c.getString(mainTextResId);
        }

        public int getMainTextDrawableResId() {
            return mainTextLeftDrawableResId;
        }

        /**
         * Picks one of five variants. With Plus enabled, organization members get the school text,
         * then a TRIAL status gets the trial text, and anyone else gets the paid-individual text.
         * Without Plus the price decides: "$4.99" is formatted into subTextWithPriceResId, while a
         * null or empty price (no SKU loaded, as without Google Play) uses the no-price text.
         */
        public String getSubText(Context c, String price) {
            PlusInfo plusInfo = Session.getInstance().getPlusInfo();
            if (plusInfo.isPlusEnabled()) {
                return Session.getInstance().getPerson().isInOrganization() ?
                            getStringFromResId(c, subTextSchoolSubscriptionResId) :
                            plusInfo.getPlusStatus() == PlusInfo.PlusStatus.TRIAL ?
                                getStringFromResId(c, subTextHasTrialResId) :
                                getStringFromResId(c, subTextPaidIndividualResId);
            } else {
                return StringUtils.isNotEmpty(price) ? getStringFromResId(c, subTextWithPriceResId, price) : getStringFromResId(c, subTextWithNoPriceResId);
            }
        }

        public String getTitleText(Context c) {
            return c.getString(titleResId);
        }

        /**
         * Empty for every type except ANNOTATE_ALBUM and EDIT_MULTIPAGE_ACTIVITY, the only two
         * with a non-zero ID.
         */
        public String getUnderButtonText(Context c) {
            return getStringFromResId(c, underButtonTextResId);
        }
    }

    public static final String COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA = "COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA";
    public static final String EDIT_PROMPT_AFTER_UPGRADE_EXTRA = "EDIT_PROMPT_AFTER_UPGRADE_EXTRA";
    /**
     * Result codes this activity sets for its caller. PLUS_STARTED_RESULT and
     * NUX_SHOWN_FOR_PLUS_USER_RESULT are returned with the launching intent as their data.
     */
    public static final int PLUS_STARTED_RESULT = 1;
    public static final int PLUS_NOT_STARTED_RESULT = 2;
    public static final int NUX_SHOWN_FOR_PLUS_USER_RESULT = 3;

    /**
     * Request code for PurchaseSeesawPlusDialogActivity. A nested PlusPromoActivity for the
     * generic screen uses the literal 161 instead, and onActivityResult tells the two apart.
     */
    private static final int BUY_PLUS_REQUEST_CODE = 11;

    /**
     * Chosen once in getIntentIfPromoAvailable. Plus users only see the feature intro; other users
     * start a trial when one is available and otherwise buy the monthly plan.
     */
    private enum ActionButtonMode { SHOW_NUX_ONLY, START_TRIAL, BUY_MONTH }

    /**
     * Created only when Google Play is available. It delivers the purchase-state callbacks below,
     * and onDestroy closes its connection.
     */
    private BillingHelper mBillingHelper;

    /**
     * Read from the "mMode" extra in initializeActivityBeforeLoadingSku and not changed
     * afterwards.
     */
    private ActionButtonMode mMode;
    private Button mConfirmationButton;
    private ImageView mMainAsset;
    private TextView mMainText;
    private TextView mSubText;
    private TextView mUnderButtonText;
    private ViewGroup mFeatureSpecificContent;
    private ViewGroup mPlusGenericContent;

    private View mLoadingView;

    /**
     * Null until loadSkuDetails receives a result, and always null without Google Play, where
     * initializeActivityAfterLoadingSku runs without it (no price is shown).
     */
    private SkuDetails mSkuDetails;

    /**
     * Holds the most recent request callback, from recordNuxView or startTrial; each of them
     * replaces it, and onStop cancels only this one.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    /**
     * Runs after initializeValuesForPromo, so the listener set here replaces any listener that
     * toggleGenericInfoScreen(true) installed during setup. showGeneric is true only on a feature
     * screen that offers a step to see all features.
     */
    private void configureConfirmButton(boolean showGeneric) {
        String buttonText = getConfirmButtonText(showGeneric);
        mConfirmationButton.setText(buttonText);
        mConfirmationButton.setOnClickListener((v) -> {
            // A Plus user has nothing to buy, so the caller gets its own intent back with the nux
            // result.
            if (mMode == ActionButtonMode.SHOW_NUX_ONLY) {
                setResult(NUX_SHOWN_FOR_PLUS_USER_RESULT, getIntent());
                finish();
            } else if (mMode == ActionButtonMode.START_TRIAL) {
                // Trial users see the full feature list in a second PlusPromoActivity with GENERIC
                // content. It starts with request code 161 and no transition animation, and
                // onActivityResult passes on its PLUS_STARTED_RESULT.
                if(showGeneric) {
                    startActivityForResult(PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.GENERIC, Session.getInstance().getPlusInfo()), 161);
                    this.overridePendingTransition(0, 0);
                } else {
                    startTrial();
                }
            } else {
                // Buyers switch to the generic content in place, which points the button at the
                // purchase dialog.
                if(showGeneric) {
                    toggleGenericInfoScreen(true);
                } else {
                    // In BUY_MONTH mSkuDetails is non-null here. Without Google Play, BUY_MONTH
                    // shows the no-service dialog in onCreate instead of building this screen.
                    startActivityForResult(PurchaseSeesawPlusDialogActivity.getIntent(this, mSkuDetails.getSku()), BUY_PLUS_REQUEST_CODE);
                }
            }
        });
        mConfirmationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a purchasing error and finishes with PLUS_NOT_STARTED_RESULT only once that dialog is
     * dismissed. Used when billing reports an error or no SKU details come back.
     */
    private void finishWithError() {
        DialogUtils.showErrorMessage(this, getString(R.string.dialog_error_purchasing_plus_message))
                .setOnDismissListener((dialog) -> {
                    setResult(PLUS_NOT_STARTED_RESULT);
                    finish();
                });
    }

    /**
     * Returns the launching intent, as the trial does, so the caller gets its own extras back.
     */
    private void finishWithPlus() {
        setResult(PLUS_STARTED_RESULT, getIntent());
        finish();
    }

    /**
     * The generic label is used only when there is something to buy or start; in SHOW_NUX_ONLY the
     * button always reads OK. START_TRIAL uses the trial button title held in the session's
     * PlusInfo.
     */
    private String getConfirmButtonText(boolean showGeneric) {
        if(showGeneric && mMode != ActionButtonMode.SHOW_NUX_ONLY) {
            return getString(R.string.plus_promo_see_all_features);
        }

        if (mMode == ActionButtonMode.SHOW_NUX_ONLY) {
            return getString(R.string.ok);
        } else if (mMode == ActionButtonMode.START_TRIAL) {
            return Session.getInstance().getPlusInfo().trialButtonTitle;
        }

        // Reached only in BUY_MONTH, where mSkuDetails has been loaded, so the price can be
        // formatted into the buy label.
        return getString(R.string.dialog_activity_activate_ss_plus_buy_btn_text, mSkuDetails.getPrice());
    }

    /**
     * Builds the launch intent, or returns null when no promo should open. For a Plus user, the
     * feature's nux flag decides. A non-Plus user always gets an intent; if the feature's flag is
     * off, the generic content is shown instead. Callers have to handle the null result.
     */
    public static Intent getIntentIfPromoAvailable(Context context, DisplayContentType displayContentType, PlusInfo plusInfo) {
        boolean isPlusUser = plusInfo.isPlusEnabled();

        // No promo if a Plus user would see a nux that isn't available
        if(isPlusUser && !displayContentType.canShowNux()){
            return null;
        }

        Bundle extras = new Bundle();
        extras.putSerializable("promoDisplayContentType", displayContentType);
        // These extra keys must match the ones read back in initializeActivityBeforeLoadingSku and
        // initializeActivityAfterLoadingSku.
        extras.putSerializable("mMode", isPlusUser ? ActionButtonMode.SHOW_NUX_ONLY : plusInfo.trialAvailable ? ActionButtonMode.START_TRIAL : ActionButtonMode.BUY_MONTH);

        Intent intent = new Intent(context, PlusPromoActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Runs once the monthly SKU is loaded, or directly without Google Play in the non-buying
     * modes. The views are looked up before initializeValuesForPromo, which uses them. The confirm
     * button is configured last, so shouldShowGenericInfo can see whether the generic content was
     * already made visible.
     */
    private void initializeActivityAfterLoadingSku() {
        mFeatureSpecificContent = (ViewGroup) findViewById(R.id.feature_specific_content);
        mPlusGenericContent = (ViewGroup) findViewById(R.id.plus_generic_content);

        TextView plusGenericMainText = (TextView) findViewById(R.id.ssplus_generic_main);
        // Lets links in the generic text respond to taps.
        plusGenericMainText.setMovementMethod(LinkMovementMethod.getInstance());

        mMainText = (TextView) findViewById(R.id.main_text_view);
        mSubText = (TextView) findViewById(R.id.subtext_view);
        mSubText.setMovementMethod(LinkMovementMethod.getInstance());
        mUnderButtonText = (TextView) findViewById(R.id.under_button_text_view);
        mMainAsset = (ImageView) findViewById(R.id.feature_specific_icon);
        mConfirmationButton = (Button) findViewById(R.id.confirm_button);

        DisplayContentType displayContentType = (DisplayContentType) getIntent().getExtras().getSerializable("promoDisplayContentType");
        initializeValuesForPromo(displayContentType);
        configureConfirmButton(shouldShowGenericInfo(displayContentType));
    }

    /**
     * Runs before any billing work, so the layout and loading view are up while the SKU is
     * fetched. mMode is read here because onCreate checks it right after.
     */
    private void initializeActivityBeforeLoadingSku() {
        setContentView(R.layout.activity_ssplus_modal);
        // A touch outside the dialog window does not close the screen.
        setFinishOnTouchOutside(false);
        mMode = (ActionButtonMode) getIntent().getSerializableExtra("mMode");

        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills in the feature-specific views and records that the intro was seen. When the feature's
     * nux is off, it falls back to the generic content instead, which is always the case for
     * GENERIC. Both branches call toggleGenericInfoScreen, which also hides the loading view.
     */
    private void initializeValuesForPromo(DisplayContentType displayContentType) {
        if(displayContentType.canShowNux()) {
            recordNuxView(displayContentType);

            setCenterTitleText(displayContentType.getTitleText(this));

            int imageResId = displayContentType.getMainTextDrawableResId();
            mMainAsset.setImageDrawable(getResources().getDrawable(imageResId));

            String mainText = displayContentType.getMainText(this);
            mMainText.setText(mainText);

            // Without SKU details the price is null, and getSubText falls back to the no-price
            // text.
            String price = mSkuDetails != null ? mSkuDetails.getPrice() : null;
            String subText = displayContentType.getSubText(this, price);
            mSubText.setText(Html.fromHtml(subText));

            mUnderButtonText.setText(displayContentType.getUnderButtonText(this));

            toggleGenericInfoScreen(false);
        } else {
            toggleGenericInfoScreen(true);
        }
    }

    /**
     * The visibility of the generic content is the only record of which screen is showing.
     */
    private boolean isGenericInfoShowing() {
        return mPlusGenericContent.getVisibility() == View.VISIBLE;
    }

    /**
     * Asks Play for the single-month plan. A null result ends the screen through finishWithError,
     * so on this path the content is never shown without a price.
     */
    private void loadSkuDetails() {
        mBillingHelper.getSkuDetailsFromPlayStore("ss.plus.single.month", (skuDetails) -> {
            if (skuDetails != null) {
                mSkuDetails = skuDetails;
                initializeActivityAfterLoadingSku();
            } else {
                finishWithError();
            }
        });
    }

    /**
     * Reports the shown intro to the server and stores the returned PlusInfo in the session, which
     * can change the visibleNux flags read by canShowNux. Failures are ignored, so the promo still
     * shows.
     */
    private void recordNuxView(DisplayContentType displayContentType) {
        PlusInfo.NuxType nuxType = PlusInfo.NuxType.getTypeForPromoDisplayContent(displayContentType);
        mApiCallback = new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void success(PlusInfoResponse returnObject) {
                Session.getInstance().updatePlusInfo(returnObject.plusInfo);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

            }
        };

        NetworkAdaptor.recordNuxView(nuxType, mApiCallback);
    }

    /**
     * True only for PRIVATE_FOLDER, PRIVATE_NOTES and SKILLS while their feature content is
     * visible. GENERIC, and any type whose nux is off, has already switched to the generic
     * content, so the last check excludes it. The multipage, draft and send-back types never offer
     * the see-all-features step.
     */
    private boolean shouldShowGenericInfo(DisplayContentType displayContentType) {
        return displayContentType != DisplayContentType.NEW_PAGE &&
                displayContentType != DisplayContentType.ANNOTATE_ALBUM &&
                displayContentType != DisplayContentType.EDIT_MULTIPAGE_ACTIVITY &&
                displayContentType != DisplayContentType.SAVE_AS_DRAFT &&
                displayContentType != DisplayContentType.SEND_BACK &&
                !isGenericInfoShowing();
    }

    /**
     * The modal is skipped for Plus users, when there is no intent, or when the prompt has no
     * annotated multipage example or template item. prompt is dereferenced only when the first two
     * checks fail, so it may be null when either of them holds.
     */
    public static boolean shouldSkipUpgradeModalForPrompt(PlusInfo plusInfo, Intent intent, Prompt prompt) {
        return plusInfo.isPlusEnabled() || intent == null || !prompt.hasAnnotatedMultipageExampleOrTemplateItem();
    }

    /**
     * Shows a loading dialog and asks the server to start a trial. Both outcomes show a dialog and
     * finish only once it is dismissed. Success stores the new PlusInfo and returns
     * PLUS_STARTED_RESULT with the launching intent; failure returns PLUS_NOT_STARTED_RESULT.
     */
    private void startTrial() {
        me.drakeet.materialdialog.MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mApiCallback = new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(PlusPromoActivity.this, error)
                        .setOnDismissListener((dialog) -> {
                            setResult(PLUS_NOT_STARTED_RESULT);
                            finish();
                        });
            }

            @Override
            public void success(PlusInfoResponse returnObject) {
                PlusInfo plusInfo = returnObject.plusInfo;
                // The session is updated before the dialog, so anything reading PlusInfo after
                // this result sees the trial's state.
                Session.getInstance().updatePlusInfo(plusInfo);
                loadingDialog.dismiss();

                DialogUtils.showSuccess(PlusPromoActivity.this, R.string.dialog_seesaw_plus_trial_started)
                        .setOnDismissListener((dialog) -> {
                            Intent intent =  getIntent();
                            setResult(PLUS_STARTED_RESULT, intent);
                            finish();
                        });
            }
        };
        // The callback is kept in mApiCallback so onStop can cancel it if the screen stops before
        // the response arrives.
        NetworkAdaptor.startPlusTrial(mApiCallback);
    }

    /**
     * Switches between the generic Plus info and the feature-specific content, both held in this layout.
     * @param toShow Whether or not the generic info screen should show
     */
    private void toggleGenericInfoScreen(boolean toShow) {
        if (toShow) {
            mFeatureSpecificContent.setVisibility(View.GONE);
            mPlusGenericContent.setVisibility(View.VISIBLE);
            // Points the button at the purchase dialog. During setup, configureConfirmButton runs
            // afterwards and replaces this listener with one chosen by mMode.
            mConfirmationButton.setOnClickListener((v) -> {
                startActivityForResult(PurchaseSeesawPlusDialogActivity.getIntent(this, mSkuDetails.getSku()), BUY_PLUS_REQUEST_CODE);
            });
            setCenterTitleText(getString(R.string.title_dialog_activity_ssplus_trial_upgrade));
            setToolbarNavigationButtonMode(ToolbarNavigationButtonMode.BACK);
            // Uses mMode with showGeneric false. In BUY_MONTH this formats mSkuDetails.getPrice() into
            // the buy text.
            String confirmText = getConfirmButtonText(false);
            mConfirmationButton.setText(confirmText);

        } else {
            mFeatureSpecificContent.setVisibility(View.VISIBLE);
            mPlusGenericContent.setVisibility(View.GONE);
            setToolbarNavigationButtonMode(ToolbarNavigationButtonMode.DISMISS_BUTTON);
        }

        // Both branches end the loading state, so whichever content is shown first also removes
        // the loading view.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    /**
     * Starts empty; initializeValuesForPromo or toggleGenericInfoScreen sets the real title once
     * the content is chosen.
     */
    @Override
    protected String getToolbarCenterTitle() {
        return "";
    }

    /**
     * Any result other than a completed purchase, or a trial started from the nested promo, closes
     * this screen with PLUS_NOT_STARTED_RESULT. A cancelled purchase dialog or nested screen
     * therefore ends this promo as well. super is not called.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Result code 1 from the purchase dialog counts as a completed purchase.
        if(requestCode == BUY_PLUS_REQUEST_CODE) {
            if (resultCode == 1) {
                finishWithPlus();
                return;
            }
        } else if (requestCode == 161 && resultCode == PLUS_STARTED_RESULT) {
            // The nested GENERIC promo started a trial, so its success is passed on, again without
            // a transition animation.
            finishWithPlus();
            this.overridePendingTransition(0, 0);
            return;
        }
        setResult(PLUS_NOT_STARTED_RESULT);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        initializeActivityBeforeLoadingSku();

        // With Play available, SKU details are loaded from onNoPurchaseFound, and an existing
        // purchase reaches onPurchaseSuccessful. Without it there is no billing to load them from.
        if(PlusUtils.isGooglePlayAvailableForCurrDevice(this)) {
            mBillingHelper = new BillingHelper(this, this);
        } else {
            // Buying needs Play billing, so BUY_MONTH shows the no-service dialog and never builds
            // the content. The other modes build it without SKU details.
            if (mMode == ActionButtonMode.BUY_MONTH) {
                PlusUtils.showNoGoogleServiceDialog(this);
            } else {
                initializeActivityAfterLoadingSku();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // mBillingHelper is null without Google Play, hence the check.
        if(mBillingHelper != null) {
            mBillingHelper.endConnection();
        }
    }

    /**
     * Billing errors show an error dialog before finishing; onHandledError below finishes straight
     * away with the same PLUS_NOT_STARTED_RESULT.
     */
    @Override
    public void onError(BillingResult error) {
        finishWithError();
    }

    @Override
    public void onHandledError() {
        setResult(PLUS_NOT_STARTED_RESULT);
        finish();
    }

    /**
     * No existing purchase was found, so the price is loaded for the offer.
     */
    @Override
    public void onNoPurchaseFound() {
        loadSkuDetails();
    }

    /**
     * A purchase reported by billing ends the promo at once, as if Plus had started.
     */
    @Override
    public void onPurchaseSuccessful() {
        finishWithPlus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the latest callback is cancelled; a nux record sent before a trial request is no
        // longer referenced here.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }
}
