/*
 * Lets a teacher rate a post's skills, with one SkillRatingBar per assessment of the Item passed
 * in through getIntent. didChangeSkillsRating only records that something changed. The check
 * button closes at once if nothing changed, and otherwise sends mItem's assessment list to the
 * server. On success it merges the server's post into mItem, posts
 * SkillRatingForClassDidChangeEvent for the post's class, and returns mItem under
 * UPDATED_ITEM_KEY.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SkillUtils;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.SkillRatingBar;

/**
 * A teacher rates the skills of a post, each on the class's star scale. Done saves the ratings,
 * tells the class's feeds, and hands the post back as UPDATED_ITEM_KEY.
 */
public class AssignSkillDialogActivity extends ToolbarBaseActivity implements SkillRatingBar.SkillRatingCallback {

    private static final String ITEM_KEY = "ITEM_KEY";

    private Item mItem;
    private boolean mDidChangeRating;

    public static Intent getIntent(Context context, Item item) {
        Intent intent = new Intent(context, AssignSkillDialogActivity.class);
        intent.putExtra(ITEM_KEY, item);
        return intent;
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_assign_skills);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_skill_dialog);
        // The screen must be started with the intent from getIntent. Without ITEM_KEY, mItem is
        // null and the next line fails.
        mItem = (Item) getIntent().getSerializableExtra(ITEM_KEY);
        LinearLayout container = findViewById(R.id.skills_container);
        // A post with no assessments shows an empty list, and the check button then just closes
        // because no rating can change.
        if (mItem.assessments != null) {
            for (ItemAssessment assessment : mItem.assessments.objects) {
                SkillRatingBar ratingBar = new SkillRatingBar(this, true, false);
                ratingBar.setSkill(mItem, assessment, this);
                container.addView(ratingBar);
            }
        }
        setGreenCheckToolbarRightButton(v -> save());
    }

    @Override
    public void didChangeSkillsRating(Item item, ItemAssessment itemAssessment, android.widget.RatingBar ratingBar, int oldScore) {
        mDidChangeRating = true;
    }

    private void save() {
        // Closing without a request when nothing changed means no event is posted and no result is
        // set, so the caller gets RESULT_CANCELED.
        if (!mDidChangeRating) {
            finish();
            return;
        }
        showLoadingDialog(false);
        // mItem.assessments is non-null here, since a change can only come from a bar built in
        // onCreate.
        NetworkAdaptor.updateItemAssessments(mItem.itemId, mItem.assessments.objects, new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                dismissLoadingDialog();
                // The server's post is merged into mItem instead of replacing it, and mItem is
                // what the caller receives.
                ItemController.mergeItemUIElements(mItem, response.item);
                AppConfig.getInstance().getEventBus().post(new SkillUtils.SkillRatingForClassDidChangeEvent(mItem.classId));
                setResult(RESULT_OK, new Intent().putExtra(Constants.UPDATED_ITEM_KEY, mItem));
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                // On failure the screen stays open with the ratings as they are, so the check can
                // be tapped again.
                DialogUtils.showApiError(AssignSkillDialogActivity.this, error);
            }
        });
    }
}
