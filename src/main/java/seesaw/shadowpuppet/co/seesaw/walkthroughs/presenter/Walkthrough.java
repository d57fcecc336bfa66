package seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter;

/**
 * Decides when a walkthrough is shown, and remembers the one on screen.
 */
public interface Walkthrough {

    enum WalkthroughType {
        NONE,
        FAMILY
    }

    /**
     * The walkthrough on screen, or NONE.
     */
    WalkthroughType getCurrentRequest();

    /**
     * Shows the walkthrough if the user has yet to see it.
     */
    void requestWalkthrough(WalkthroughType type);

    /**
     * After a recreation: the walkthrough's dialog came back with the screen, so it is only noted.
     */
    void restoreWalkthroughRequestFromSaveState(WalkthroughType type);

    void saveHasSeenWalkthrough();

    void onWalkthroughDismissed();
}
