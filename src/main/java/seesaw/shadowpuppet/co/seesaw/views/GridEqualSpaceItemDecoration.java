package seesaw.shadowpuppet.co.seesaw.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives every grid cell half the spacing on each side, so neighbouring cells are mSpacing apart.
 */
public class GridEqualSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpacing;

    public GridEqualSpaceItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = mSpacing / 2;
        outRect.set(half, half, half, half);
    }
}
