package seesaw.shadowpuppet.co.seesaw.walkthroughs.view;

import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;

/**
 * A screen that shows walkthroughs.
 */
public interface WalkthroughView {

    void displayWalkthrough(Walkthrough.WalkthroughType type);

    /**
     * The user closed the walkthrough.
     */
    void onDismissWalkthrough();
}
