/*
 * Inflates a layout with two clickable sides and two badge TextViews, and keeps one selected side
 * in mSelectedSide. setSelectedSide gives the chosen side the highlight colour and the selected
 * state, and makes the other side transparent. Badges are independent of the selection:
 * setBadgeCount sets only the text, and showBadge and hideBadge only the visibility.
 */
package seesaw.shadowpuppet.co.seesaw.family.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * A two-sided toggle of images, side 1 on the left and side 2 on the right, each with a count
 * badge. Tapping the side not selected selects it and tells the listener; selecting in code does
 * not.
 */
public class BadgedDoubleSidedToggleImageView extends LinearLayout {
    /**
     * These constants are private, so outside callers pass the raw values 1 and 2 to the
     * side-taking methods.
     */
    private static final int LEFT_SIDE = 1;
    private static final int RIGHT_SIDE = 2;

    public interface DoubleSidedOnToggledListener {
        void onToggled();
    }

    private final View mLeftSide;
    private final View mRightSide;
    private final TextView mLeftBadge;
    private final TextView mRightBadge;
    private int mSelectedSide = LEFT_SIDE;
    private DoubleSidedOnToggledListener mListener;

    public BadgedDoubleSidedToggleImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_badged_double_sided_toggle, this);
        setBackgroundResource(R.drawable.grey_border_background);
        mLeftSide = findViewById(R.id.toggle_left_side);
        mRightSide = findViewById(R.id.toggle_right_side);
        mLeftBadge = findViewById(R.id.toggle_left_badge);
        mRightBadge = findViewById(R.id.toggle_right_badge);
        mLeftSide.setOnClickListener(v -> didTapSide(LEFT_SIDE));
        mRightSide.setOnClickListener(v -> didTapSide(RIGHT_SIDE));
        // Paints the initial left selection; the field's default alone would leave both
        // backgrounds unset.
        setSelectedSide(LEFT_SIDE);
    }

    private void didTapSide(int side) {
        // Tapping the side that is already selected changes nothing and does not notify the
        // listener.
        if (side == mSelectedSide) {
            return;
        }
        setSelectedSide(side);
        if (mListener != null) {
            mListener.onToggled();
        }
    }

    public void setOnToggleClickListener(DoubleSidedOnToggledListener listener) {
        mListener = listener;
    }

    public int getSelectedSide() {
        return mSelectedSide;
    }

    public void setSelectedSide(int side) {
        mSelectedSide = side;
        // Any value other than 1 or 2 leaves both sides transparent and unselected while still
        // storing that value; for example, setSelectedSide(3) does this.
        mLeftSide.setBackgroundResource(side == LEFT_SIDE ? R.color.view_highlight_color : android.R.color.transparent);
        mRightSide.setBackgroundResource(side == RIGHT_SIDE ? R.color.view_highlight_color : android.R.color.transparent);
        mLeftSide.setSelected(side == LEFT_SIDE);
        mRightSide.setSelected(side == RIGHT_SIDE);
    }

    public void setBadgeCount(int side, int count) {
        getBadge(side).setText(String.valueOf(count));
    }

    public void showBadge(int side) {
        getBadge(side).setVisibility(VISIBLE);
    }

    public void hideBadge(int side) {
        getBadge(side).setVisibility(GONE);
    }

    private TextView getBadge(int side) {
        // Any value but 1 maps to the right badge, so getBadge(0) returns mRightBadge.
        return side == LEFT_SIDE ? mLeftBadge : mRightBadge;
    }
}
