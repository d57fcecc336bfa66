/*
 * Callbacks ClassFoldersPresenterImpl drives: bind the list, report a tapped folder, and close out
 * the load on success or failure. The empty-state calls come from EmptyStateView.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.view;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The screen listing the folders of a child's class (FamilyFolderSelectorActivity).
 */
public interface ChildClassFoldersView extends EmptyStateView {

    void bindRecyclerView(RecyclerView.Adapter adapter);

    void onItemSelected(Tag tag);

    void updateUiOnFetchFoldersFailure(NetworkAdaptor.Error error);

    /**
     * Called after a successful reply, whether it held folders or not.
     */
    void updateUiOnFetchFoldersSuccess();
}
