/*
 * Shows a sectioned list that pages through data. onActivityCreated takes the data list from the
 * provider and loads the first page. Scrolling to the end then loads the next page, using the
 * lastKey the previous response returned. Each new load cancels the request held in mLoadCallback,
 * and destroying the view cancels it too. A first-page response replaces the adapter's sections
 * and later pages append to them. The adapter, the provider, the title and the footer must all be
 * set before onActivityCreated.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * A list in titled sections, loaded page by page from the data list its provider gives when the
 * fragment's activity is created; the next page loads when the list is scrolled to its end. The
 * adapter must be set before onActivityCreated runs.
 */
public class SectionedDataFragment<T, S extends SectionDataResponse<T>, L extends AbstractSectionDataList<S>> extends Fragment {

    /**
     * Supplies the list to page through. It is asked only once, in onActivityCreated.
     */
    public interface SectionDataProvider<L> {
        L onSectionDataProviderDidProvide();
    }

    public interface SectionedDataFragmentDidTapCallback<T> {
        void onSectionDataFragmentDidTapItem(T item);
    }

    private SectionDataProvider<L> mDataListProvider;
    private SectionedDataFragmentDidTapCallback<T> mDidTapItemCallback;
    private SectionDataAdapter<T> mAdapter;
    private L mDataList;
    /**
     * The request in flight, or null when none is running. While it is set, scroll-triggered loads
     * are blocked.
     */
    private NetworkAdaptor.APICallback<S> mLoadCallback;
    /**
     * The cursor for the next page, taken from the last response. Null means there are no more
     * pages, or nothing has loaded yet.
     */
    private String mLastKey;

    private int mEmptyMessageId;
    private CharSequence mListTitleText;
    private int mListFooterTextId;

    private ListView mListView;
    private TextView mEmptyMessageLabel;
    private View mProgressView;

    public void setAdapter(SectionDataAdapter<T> adapter) {
        mAdapter = adapter;
    }

    public void setDataListProvider(SectionDataProvider<L> provider) {
        mDataListProvider = provider;
    }

    public void setDidTapItemCallback(SectionedDataFragmentDidTapCallback<T> callback) {
        mDidTapItemCallback = callback;
    }

    /**
     * Works before or after the view exists: the id is stored for onCreateView and applied at once
     * if the label is already there.
     */
    public void setEmptyMessageId(int emptyMessageId) {
        mEmptyMessageId = emptyMessageId;
        if (mEmptyMessageLabel != null) {
            mEmptyMessageLabel.setText(emptyMessageId);
        }
    }

    /**
     * Like the title, this is read only in onActivityCreated, so setting it afterwards has no
     * effect.
     */
    public void setListFooterText(int footerTextId) {
        mListFooterTextId = footerTextId;
    }

    public void setListTitleText(CharSequence titleText) {
        mListTitleText = titleText;
    }

    /**
     * Only works after onCreateView, which is where mListView is set.
     */
    public void removePaddingFromListview() {
        mListView.setPadding(0, 0, 0, 0);
    }

    /**
     * Loads the first page again; the list is replaced when it arrives.
     */
    public void reload() {
        loadPage(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sectioned_data, container, false);
        mListView = view.findViewById(R.id.section_list_view);
        mEmptyMessageLabel = view.findViewById(R.id.empty_message_label);
        mProgressView = view.findViewById(R.id.progress_view);
        // Zero means no message was set, so the layout's own text is kept.
        if (mEmptyMessageId != 0) {
            mEmptyMessageLabel.setText(mEmptyMessageId);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListTitleText != null) {
            // Added as not selectable, so tapping the title does nothing.
            mListView.addHeaderView(createListTextView(mListTitleText), null, false);
        }
        if (mListFooterTextId != 0) {
            mListView.addFooterView(createListTextView(getString(mListFooterTextId)), null, false);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Header, footer and section titles carry no object.
            @SuppressWarnings("unchecked")
            T item = (T) parent.getItemAtPosition(position);
            if (item != null && mDidTapItemCallback != null) {
                mDidTapItemCallback.onSectionDataFragmentDidTapItem(item);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last row is visible, but only when a cursor exists
                // and no request is running. For example, first 10 plus visible 6 is at least a
                // total of 16, so it triggers. The total counts header and footer rows too.
                if (mLastKey != null && mLoadCallback == null && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(mLastKey);
                }
            }
        });
        // Taken here, so the provider must already be set when the activity is created.
        mDataList = mDataListProvider.onSectionDataProviderDidProvide();
        reload();
    }

    @Override
    public void onDestroyView() {
        // Cancels the running request so its callback doesn't update views that are being torn
        // down.
        if (mLoadCallback != null) {
            mLoadCallback.cancel();
            mLoadCallback = null;
        }
        super.onDestroyView();
    }

    private TextView createListTextView(CharSequence text) {
        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.section_title_row_layout, mListView, false);
        textView.setText(text);
        return textView;
    }

    private void loadPage(final String lastKey) {
        // A new load supersedes any running one, for example a reload that starts while a later
        // page is still loading.
        if (mLoadCallback != null) {
            mLoadCallback.cancel();
        }
        // The spinner shows only for a first page; later pages load without it.
        if (lastKey == null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        mLoadCallback = new NetworkAdaptor.APICallback<S>() {
            @Override
            public void success(S response) {
                mLoadCallback = null;
                mProgressView.setVisibility(View.GONE);
                // A first page replaces all sections, so a reload doesn't duplicate rows.
                if (lastKey == null) {
                    mAdapter.clear();
                }
                mAdapter.addSections(response.sections);
                // A null lastKey from the backend ends paging, because onScroll then never loads
                // again.
                mLastKey = response.lastKey;
                // The empty message appears only when the whole list is empty after this response.
                mEmptyMessageLabel.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // mLastKey is left unchanged, so a failed next page is retried on the next scroll
                // event. A failed first page leaves no cursor, so only reload can retry it.
                mLoadCallback = null;
                mProgressView.setVisibility(View.GONE);
                DialogUtils.showApiError(getActivity(), error);
            }
        };
        mDataList.fetch(lastKey, mLoadCallback);
    }
}
