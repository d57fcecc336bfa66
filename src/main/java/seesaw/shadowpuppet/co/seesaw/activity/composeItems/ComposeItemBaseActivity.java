package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/**
 * A step of composing an item: it gets the draft in the "DRAFT_ITEM" extra (a new draft when none
 * came), keeps it across recreation, and hands it on to the next step or back as its result.
 */
public abstract class ComposeItemBaseActivity extends ToolbarBaseActivity {

    protected DraftItem mDraftItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mDraftItem = source == null ? null : (DraftItem) source.getSerializable(ComposeItemUtils.DRAFT_ITEM_KEY);
        if (mDraftItem == null) {
            mDraftItem = new DraftItem();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ComposeItemUtils.DRAFT_ITEM_KEY, mDraftItem);
    }

    protected void configIntent(Intent intent) {
        ComposeItemUtils.configIntent(intent, mDraftItem);
    }

    /**
     * Hands the draft as it now is back to the step that started this one.
     */
    protected void saveDraftItemIntoResult() {
        Intent result = new Intent();
        configIntent(result);
        setResult(RESULT_OK, result);
    }
}
