// Stand-in for com.hb.views.PinnedSectionListView (a ListView library published as source, on no registry).
// The legacy app only inflates it from layouts and calls ListView members, so it is a plain ListView.
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {
    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
