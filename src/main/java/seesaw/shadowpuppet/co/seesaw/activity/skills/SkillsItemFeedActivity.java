/*
 * Shows the feed items for one skill and one student passed in the launching intent, under a
 * banner with the student's photo and name and the skill name. onCreate reads both from the intent
 * extras and finishes at once if either is missing. Otherwise it fills the banner, writes a skill
 * filter into the shared Session feed filters, and then puts a new FeedItemsFragment in the
 * container. The filter reaches the feed through the session singleton rather than being passed to
 * the fragment.
 */
package seesaw.shadowpuppet.co.seesaw.activity.skills;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.SkillFilter;

public class SkillsItemFeedActivity extends ToolbarBaseActivity {

    private static final String FEED_ITEMS_FRAGMENT_TAG = "FeedItemsFragment";

    private SkillsResponse.Skill mSkill;
    private SkillsResponse.SkillPerson mSkillPerson;
    private FeedItemsFragment mFeedItemsFragment;

    /**
     * Both objects travel as Serializable extras under the keys that onCreate reads back.
     */
    public static Intent getIntent(Context context, SkillsResponse.Skill _mSkill, SkillsResponse.SkillPerson _mSkillPerson) {
        Intent intent = new Intent(context, SkillsItemFeedActivity.class);

        // Save state for skill view
        Bundle bundle = new Bundle();
        bundle.putSerializable("mSkill", _mSkill);
        bundle.putSerializable("mSkillPerson", _mSkillPerson);
        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_skills_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skill_item_feed);
        //Restore state if needed
        if (mSkillPerson == null) {
            mSkillPerson = (SkillsResponse.SkillPerson) getIntent().getExtras().getSerializable("mSkillPerson");
        }
        if (mSkill == null) {
            mSkill = (SkillsResponse.Skill) getIntent().getExtras().getSerializable("mSkill");
        }
        // setBanner and loadItems both dereference these values, so a missing extra ends the
        // screen before either runs.
        if (mSkill == null || mSkillPerson == null) {
            finish();
            return;
        }

        this.setBanner();
        this.loadItems();
    }

    private void loadItems() {

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        SkillFilter skillFilter;
        // An existing skill filter is changed in place, so any other settings it carries are kept
        // and only skill and student are overwritten.
        if(feedFilters.getSkillFilter() != null) {
            skillFilter = feedFilters.getSkillFilter();
        } else {
            skillFilter = new SkillFilter();
        }
        skillFilter.skill = this.mSkill;
        skillFilter.student = this.mSkillPerson;

        // Storing the filter back matters when a new one was created above; otherwise it puts back
        // the same object.
        Session.getInstance().getFeedFilters().setSkillFilter(skillFilter);

        final FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // A fragment restored by the fragment manager after recreation is found by its tag, so the
        // container keeps a single fragment under the tag.
        if (mFeedItemsFragment == null) {
            mFeedItemsFragment = (FeedItemsFragment) getFragmentManager().findFragmentByTag(FEED_ITEMS_FRAGMENT_TAG);
        }
        // Any earlier instance is removed in the same transaction that adds the new one, so the
        // container ends up with a single fragment created after the filter was set.
        if (mFeedItemsFragment != null) {
            transaction.remove(mFeedItemsFragment);
            mFeedItemsFragment = null;
        }

        mFeedItemsFragment = FeedItemsFragment.newInstance();

        transaction.add(R.id.fragment_container, mFeedItemsFragment, FEED_ITEMS_FRAGMENT_TAG);
        transaction.commit();
    }

    private void setBanner(){
        ImageView imageView = (ImageView) findViewById(R.id.profile_image_view);
        TextView mStudentName = (TextView) findViewById(R.id.student_name);
        TextView mSkillName = (TextView) findViewById(R.id.skill_name);

        // mSkillPerson and mSkill are non-null here because onCreate returns before this call when
        // either is missing.
        ImageUtils.loadImageFromUri(this, mSkillPerson.profilePhotoUrl, imageView);

        mStudentName.setText(mSkillPerson.displayName);
        mSkillName.setText(mSkill.displayName);
    }
}
