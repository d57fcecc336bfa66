package seesaw.shadowpuppet.co.seesaw.utils;

/**
 * The feed's controller. Only its approval status is written yet, which the feed filters and the
 * feed's approval footer read; the rest of what FeedItemsFragment calls is still missing.
 */
public class FeedObjectsController {

    /**
     * Which posts a class feed shows: the approved ones, those awaiting approval, or all.
     */
    public enum FeedApprovalStatus {
        APPROVED,
        UNAPPROVED,
        ALL
    }
}
