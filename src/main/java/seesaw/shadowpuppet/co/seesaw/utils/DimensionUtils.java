package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions from the display metrics of the context's resources.
 */
public class DimensionUtils {

    /**
     * Rounded to the nearest pixel: 1dp at density 1.5 gives 2.
     */
    public static int dpToPixels(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Scaled by the user's font size as well as the density.
     */
    public static float spToPixels(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The screen's shorter side in dp, the same in either orientation.
     */
    public static int getSmallestScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
