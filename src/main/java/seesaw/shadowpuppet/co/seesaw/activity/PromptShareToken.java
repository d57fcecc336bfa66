package seesaw.shadowpuppet.co.seesaw.activity;

import java.io.Serializable;

/**
 * A shared activity of the prompt library, as a share link names it: the activity and the token
 * that lets others open it.
 */
public class PromptShareToken implements Serializable {
    public final String activityId;
    public final String shareToken;

    public PromptShareToken(String activityId, String shareToken) {
        this.activityId = activityId;
        this.shareToken = shareToken;
    }
}
