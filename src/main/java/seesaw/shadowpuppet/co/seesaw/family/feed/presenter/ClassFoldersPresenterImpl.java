/*
 * Each fetchClassFolders call sends one request and keeps only its callback, the one onDestroy
 * cancels. The reply decides between the empty state and a bound folder list, and either way the
 * view is then told the load succeeded. A failed request goes straight to the view and leaves the
 * list and empty state as they were. Rows are plain one-line list items built here from folder
 * names.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.family.feed.view.ChildClassFoldersView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fetches the folders of a child's class and hands them to the view as a list of rows; a tapped
 * row is reported back through ChildClassFoldersView.onItemSelected.
 */
public class ClassFoldersPresenterImpl implements ClassFoldersPresenter {

    private final String mClassId;
    private final String mChildId;
    private final ChildClassFoldersView mView;
    /**
     * Holds the latest request's callback only; null until fetchClassFolders runs.
     */
    private NetworkAdaptor.APICallback<TagList> mCallback;

    public ClassFoldersPresenterImpl(String classId, String childId, ChildClassFoldersView view) {
        mClassId = classId;
        mChildId = childId;
        mView = view;
    }

    @Override
    public void fetchClassFolders() {
        mCallback = new NetworkAdaptor.APICallback<TagList>() {
            @Override
            public void success(TagList folders) {
                // A missing and an empty tag list are treated alike: both show NO_FOLDERS.
                if (folders.tags == null || folders.tags.isEmpty()) {
                    mView.displayEmptyStateView(EmptyState.Type.NO_FOLDERS);
                } else {
                    mView.detachEmptyStateView();
                    mView.bindRecyclerView(new FoldersAdapter(folders.tags.objects));
                }
                // Runs after both branches, so the view ends its loading state whether or not
                // folders came back.
                mView.updateUiOnFetchFoldersSuccess();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mView.updateUiOnFetchFoldersFailure(error);
            }
        };
        NetworkAdaptor.getChildClassFolders(mClassId, mChildId, mCallback);
    }

    @Override
    public void onDestroy() {
        // Null when no fetch was ever started.
        if (mCallback != null) {
            mCallback.cancel();
        }
    }

    private class FoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Tag> mFolders;

        FoldersAdapter(List<Tag> folders) {
            mFolders = folders;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform layout's TextView has the id android.R.id.text1, which onBindViewHolder
            // fills.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Tag folder = mFolders.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(folder.tagName);
            // The listener captures the folder for this position; it is set again on every bind
            // because rows are recycled.
            holder.itemView.setOnClickListener(v -> mView.onItemSelected(folder));
        }

        @Override
        public int getItemCount() {
            return mFolders.size();
        }
    }
}
