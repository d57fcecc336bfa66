/*
 * Hosts the class filter list in a full-screen activity with a dismiss button and its own title;
 * the list fragment itself finishes this activity once a row is picked.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;

/**
 * The class journal's filters (ClassFilterListFragment) on a screen of their own; a pick closes it.
 */
public class ClassFilterActivity extends ToolbarBaseActivity {

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_class_filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_and_private_notes);
        // Adds the fragment only on first creation: after a configuration change the fragment
        // manager restores the existing fragment, and adding another would stack a second list.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new ClassFilterListFragment()).commit();
        }
    }
}
