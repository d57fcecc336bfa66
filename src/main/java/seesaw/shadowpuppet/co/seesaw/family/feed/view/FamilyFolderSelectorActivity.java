/*
 * Shows the current child's class folders in a list and writes the picked folder into the
 * session's shared feed filters before closing. onCreate sets up the list and reads the class and
 * child ids from those filters. It hands the ids to the presenter and starts the fetch while a
 * progress spinner shows. The presenter then calls back through the view interface to bind the
 * adapter, show an empty state, report success or failure, and report a selection.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.feed.presenter.ClassFoldersPresenter;
import seesaw.shadowpuppet.co.seesaw.family.feed.presenter.ClassFoldersPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FamilyFolderSelectorActivity extends ToolbarBaseActivity implements ChildClassFoldersView {
    private EmptyStatePresenter mEmptyStatePresenter;
    private ClassFoldersPresenter mPresenter;
    private RecyclerView mRecyclerView;
    private View mSpinner;

    @Override
    public void bindRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type type) {
        mEmptyStatePresenter.displayEmptyState(type, mRecyclerView);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.folders);
    }

    @Override
    public void detachEmptyStateView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_toolbar_recyclerview);
        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        mRecyclerView = (RecyclerView) findViewById(R.id.basic_toolbar_recyclerview_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // Declares that adapter content changes never change the RecyclerView's own size, letting
        // it skip a layout pass on such changes.
        mRecyclerView.setHasFixedSize(true);
        // vertical divider between rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Precondition: the session's feed filters must already hold a child class and a child,
        // since their ids are read here without a null check.
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        String classId = feedFilters.getChildClass().classId;
        String childId = feedFilters.getChild().ap_getId();

        // The presenter gets this activity as its view and answers through the
        // ChildClassFoldersView methods in this class.
        mPresenter = new ClassFoldersPresenterImpl(classId, childId, this);
        // The spinner is assigned before the fetch starts, so a callback that arrives quickly
        // still finds it set when dismissing.
        mSpinner = ViewUtils.displayIndeterminateProgressBar(this);
        mPresenter.fetchClassFolders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Presenter teardown follows the activity's own, so the presenter is told once the screen
        // is gone.
        mPresenter.onDestroy();
    }

    @Override
    public void onItemSelected(Tag tag) {
        // The choice goes back through the shared session filters rather than an activity result,
        // so any screen reading those filters sees the new tag after this one finishes.
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        feedFilters.setJournalFeedTag(tag);
        finish();
    }

    @Override
    public void updateUiOnFetchFoldersFailure(NetworkAdaptor.Error error) {
        ViewUtils.dismissIndeterminateProgressBar(mSpinner);
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void updateUiOnFetchFoldersSuccess() {
        ViewUtils.dismissIndeterminateProgressBar(mSpinner);
    }
}
