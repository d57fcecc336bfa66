package seesaw.shadowpuppet.co.seesaw.utils;

import android.view.View;
import android.widget.ListView;

public class ListViewUtils {

    /**
     * Smoothly scrolls the row to the top of the list over the given milliseconds.
     */
    public static void scrollToRow(ListView listView, int position, int duration) {
        listView.smoothScrollToPositionFromTop(position, 0, duration);
    }

    /**
     * The row's view while it is on screen, else null.
     */
    public static View getViewByPosition(ListView listView, int position) {
        int first = listView.getFirstVisiblePosition();
        if (position < first || position >= first + listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(position - first);
    }
}
