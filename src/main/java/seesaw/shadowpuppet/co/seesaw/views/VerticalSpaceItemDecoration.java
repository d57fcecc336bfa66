/*
 * Adds a fixed gap below every RecyclerView item.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration{
    private int mHeight;

    public VerticalSpaceItemDecoration(int height){
        mHeight = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom edge gets spacing; mHeight is in pixels.
        outRect.bottom = mHeight;
    }
}
