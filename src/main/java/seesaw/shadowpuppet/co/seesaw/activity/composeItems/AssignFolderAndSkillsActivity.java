/*
 * Lets the user pick folders for the draft item and then uploads it. onCreate loads the draft's
 * class folders into mFolders and shows their names in a multiple-choice list, where row i is
 * folder i. When an item came in the "item" extra, the rows for folders it already has start
 * checked. The green check copies the checked folders into mDraftItem.tags and hands the draft to
 * ComposeItemSession.uploadItem.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The folder step of posting: the draft (DRAFT_ITEM) goes in the class folders checked here, then
 * is uploaded, which ends the screen with the posted item. With an item, its folders start
 * checked.
 */
public class AssignFolderAndSkillsActivity extends ComposeItemBaseActivity {

    public enum Mode {
        FOLDERS_AND_SKILLS
    }

    /**
     * The order matches the list rows, so a list position is also an index into this list.
     */
    private final List<Tag> mFolders = new ArrayList<>();
    private ListView mListView;
    private NetworkAdaptor.APICallback<TagList> mFoldersCallback;

    /**
     * The item may be null, and then no row starts checked.
     */
    public static Intent getIntent(Context context, Mode mode, Item item) {
        Intent intent = new Intent(context, AssignFolderAndSkillsActivity.class);
        intent.putExtra("MODE", mode);
        intent.putExtra("item", item);
        return intent;
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_assign_folders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_folder_and_skills);
        mListView = findViewById(R.id.list_view);
        final Item item = (Item) getIntent().getSerializableExtra("item");
        mFoldersCallback = new NetworkAdaptor.APICallback<TagList>() {
            @Override
            public void success(TagList response) {
                findViewById(R.id.progress_view).setVisibility(View.GONE);
                List<String> names = new ArrayList<>();
                // A response without tags leaves an empty list with no rows.
                if (response.tags != null) {
                    mFolders.addAll(response.tags.objects);
                }
                for (Tag folder : mFolders) {
                    names.add(folder.tagName);
                }
                mListView.setAdapter(new ArrayAdapter<>(AssignFolderAndSkillsActivity.this, android.R.layout.simple_list_item_multiple_choice, names));
                // The loop condition covers both a missing item and an item without tags. A row is
                // checked when item.tags holds that folder's tagId. For example, folders [Math,
                // Art] with item tags {Art} checks row 1 only.
                for (int i = 0; item != null && item.tags != null && i < mFolders.size(); i++) {
                    mListView.setItemChecked(i, item.tags.findObjectById(mFolders.get(i).tagId) != null);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                findViewById(R.id.progress_view).setVisibility(View.GONE);
                DialogUtils.showApiError(AssignFolderAndSkillsActivity.this, error);
            }
        };
        // The class comes from the draft that ComposeItemBaseActivity read from the intent or
        // saved state.
        NetworkAdaptor.getClassTags(mDraftItem.getClassId(), mFoldersCallback);
        setGreenCheckToolbarRightButton(v -> didTapDone());
    }

    private void didTapDone() {
        List<Tag> checked = new ArrayList<>();
        for (int i = 0; i < mFolders.size(); i++) {
            if (mListView.isItemChecked(i)) {
                checked.add(mFolders.get(i));
            }
        }
        // This replaces the draft's folders entirely. Tapping before the folders load, or with
        // none checked, sets an empty list.
        mDraftItem.tags = checked;
        ComposeItemSession.uploadItem(mDraftItem, this);
    }

    @Override
    protected void onDestroy() {
        // The callback is always set in onCreate before this can run.
        mFoldersCallback.cancel();
        super.onDestroy();
    }
}
