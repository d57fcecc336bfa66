/*
 * Records which walkthrough is on screen and decides whether to show one: only FAMILY is
 * displayed, and only while AppConfig's new-user flag is set. requestWalkthrough records the type
 * and asks the view to display it. saveHasSeenWalkthrough clears the flag for a FAMILY request,
 * and onWalkthroughDismissed resets the record to NONE, so saving must come before dismissal for
 * the flag to be cleared.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter;

import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughView;

/**
 * The family walkthrough is shown once to a parent whose account this device created
 * (CreateParentAccountInfoActivity stores that).
 */
public class WalkthroughController implements Walkthrough {

    private final WalkthroughView mView;
    private WalkthroughType mCurrentRequest = WalkthroughType.NONE;

    public WalkthroughController(WalkthroughView view) {
        mView = view;
    }

    @Override
    public WalkthroughType getCurrentRequest() {
        return mCurrentRequest;
    }

    @Override
    public void requestWalkthrough(WalkthroughType type) {
        if (type == WalkthroughType.FAMILY && AppConfig.getInstance().shouldShowNewUserFamilyWalkthrough()) {
            mCurrentRequest = type;
            mView.displayWalkthrough(type);
        }
    }

    @Override
    public void restoreWalkthroughRequestFromSaveState(WalkthroughType type) {
        // Only the record changes; displayWalkthrough is not called, so no second dialog appears.
        mCurrentRequest = type;
    }

    @Override
    public void saveHasSeenWalkthrough() {
        if (mCurrentRequest == WalkthroughType.FAMILY) {
            AppConfig.getInstance().storeShouldShowNewFamilyUserWalkthrough(false);
        }
    }

    @Override
    public void onWalkthroughDismissed() {
        mCurrentRequest = WalkthroughType.NONE;
    }
}
