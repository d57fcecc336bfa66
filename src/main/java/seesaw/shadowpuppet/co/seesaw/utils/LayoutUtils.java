package seesaw.shadowpuppet.co.seesaw.utils;

import android.widget.RelativeLayout;

public class LayoutUtils {

    /**
     * A new params object with the source's size, margins and rules, so changing it leaves the
     * source's view as it is.
     */
    public static RelativeLayout.LayoutParams copy(RelativeLayout.LayoutParams source) {
        return new RelativeLayout.LayoutParams(source);
    }
}
