/*
 * A ViewPager whose swiping turns off by refusing touch events while mPagingEnabled is false.
 */
package seesaw.shadowpuppet.co.seesaw.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off; pages can still be changed in code.
 */
public class SwipeControlViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public SwipeControlViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, this never intercepts, so child views keep their touches, and super never
        // sees the event.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so no drag begins.
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
