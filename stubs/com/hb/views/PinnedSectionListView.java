// Stand-in for com.hb.views.PinnedSectionListView (a ListView library published as source, on no registry).
// The legacy app only inflates it from layouts and calls ListView members, so it is a plain ListView that,
// as the library does to pin its section headers, listens to its own scrolling and hands each event on to
// the listener the app sets (setting one reports nothing until the list lays out or scrolls).
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {
    private OnScrollListener mDelegateOnScrollListener;

    public PinnedSectionListView(Context context) {
        super(context);
        listenToScrolling();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToScrolling();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenToScrolling();
    }

    private void listenToScrolling() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mDelegateOnScrollListener != null) {
                    mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mDelegateOnScrollListener != null) {
                    mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mDelegateOnScrollListener = listener;
    }
}
