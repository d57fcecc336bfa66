package seesaw.shadowpuppet.co.seesaw.family.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * A row of equal segments, one per title, numbered from 0 in title order. Tapping a segment not
 * selected selects it and tells the callback; selecting in code does not.
 */
public class SegmentedControl extends LinearLayout {

    public interface SegmentedControlCallback {
        void didSelectSegment(int side);
    }

    private SegmentedControlCallback mCallback;
    private int mSelectedSegment;

    public SegmentedControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setBackgroundResource(R.drawable.grey_border_background);
    }

    public void setCallback(SegmentedControlCallback callback) {
        mCallback = callback;
    }

    /**
     * Replaces the segments; the selection keeps its index.
     */
    public void setElementTitles(String[] titles) {
        removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.cell_row_padding);
        for (int i = 0; i < titles.length; i++) {
            final int segment = i;
            TextView segmentView = new TextView(getContext());
            segmentView.setText(titles[i]);
            segmentView.setGravity(Gravity.CENTER);
            segmentView.setPadding(padding, padding, padding, padding);
            segmentView.setOnClickListener(v -> didTapSegment(segment));
            addView(segmentView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedSegment(mSelectedSegment);
    }

    private void didTapSegment(int segment) {
        if (segment == mSelectedSegment) {
            return;
        }
        setSelectedSegment(segment);
        if (mCallback != null) {
            mCallback.didSelectSegment(segment);
        }
    }

    /**
     * The selected segment is filled blue with white text; the others are blue text on white.
     */
    public void setSelectedSegment(int segment) {
        mSelectedSegment = segment;
        int blue = ContextCompat.getColor(getContext(), R.color.blue_button_color);
        int white = ContextCompat.getColor(getContext(), R.color.text_white);
        for (int i = 0; i < getChildCount(); i++) {
            TextView segmentView = (TextView) getChildAt(i);
            boolean selected = i == segment;
            segmentView.setSelected(selected);
            segmentView.setBackgroundColor(selected ? blue : white);
            segmentView.setTextColor(selected ? white : blue);
        }
    }
}
