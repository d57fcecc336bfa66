package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Intent;

import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/**
 * How a draft goes from one compose screen to the next.
 */
public class ComposeItemUtils {
    public static final String DRAFT_ITEM_KEY = "DRAFT_ITEM";

    public static void configIntent(Intent intent, DraftItem draftItem) {
        intent.putExtra(DRAFT_ITEM_KEY, draftItem);
    }
}
