package seesaw.shadowpuppet.co.seesaw.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.RatingBar;

/**
 * Paints a rating bar's filled stars in a score's colour.
 */
public class RatingBarUtils {

    /**
     * color is a "#RRGGBB" or "#AARRGGBB" string. A star drawable in layers (background,
     * secondary, progress) gets only its progress layer painted.
     */
    public static void setRatingColor(RatingBar ratingBar, String color) {
        Drawable stars = ratingBar.getProgressDrawable();
        if (stars instanceof LayerDrawable && ((LayerDrawable) stars).getNumberOfLayers() > 2) {
            stars = ((LayerDrawable) stars).getDrawable(2);
        }
        stars.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
    }
}
