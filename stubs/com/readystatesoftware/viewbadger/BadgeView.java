// Stand-in for com.readystatesoftware.viewbadger.BadgeView (ViewBadger, a jar on no registry).
// The legacy app inflates it from layouts and calls only TextView members, so it is a plain TextView.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BadgeView extends TextView {
    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
