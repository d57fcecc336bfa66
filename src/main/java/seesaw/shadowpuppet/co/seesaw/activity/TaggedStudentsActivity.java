/*
 * Parses the post passed as JSON under ITEM_JSON_KEY with Gson and lists its tagged people through
 * PeopleListAdapter. A post without people tags gives the adapter an empty list instead of null.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PeopleListAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Lists the people tagged in the post that ITEM_JSON_KEY carries as JSON.
 */
public class TaggedStudentsActivity extends ToolbarBaseActivity {

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_tagged_students);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagged_students);
        // Gson returns null for a null or empty string, so the extra must hold a post, because
        // item is used on the next lines.
        Item item = new Gson().fromJson(getIntent().getStringExtra("ITEM_JSON_KEY"), Item.class);
        ListView listView = findViewById(R.id.list_view);
        // When hasPeopleTags is false, peopleTags is never read and the adapter gets a fresh empty
        // list.
        listView.setAdapter(new PeopleListAdapter(this, item.hasPeopleTags() ? item.peopleTags.objects : new ArrayList<>()));
    }
}
