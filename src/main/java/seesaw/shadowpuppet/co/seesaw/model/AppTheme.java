package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * A colour theme that a class (or a parent) picks for the app's bars and badges.
 */
public class AppTheme extends APIObject {

    /**
     * Posted when the current theme changes, so open screens can recolour.
     */
    public static class ThemeChangeEvent {}

    private static final String DEFAULT_THEME_COLOR = "#6bace5";

    @SerializedName("theme_id")
    public String themeId;

    @SerializedName("name")
    public String name;

    @SerializedName("color")
    public String color;

    /**
     * Used where a class or person has no theme of its own.
     */
    public static AppTheme getDefaultTheme() {
        AppTheme theme = new AppTheme();
        theme.color = DEFAULT_THEME_COLOR;
        return theme;
    }

    /**
     * The theme's colour, or the default colour when it is missing or not a colour.
     */
    public int getThemeColorValue() {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.parseColor(DEFAULT_THEME_COLOR);
        }
    }

    /**
     * Paints the session's current theme colour into each view's background; a shaped background
     * (GradientDrawable) keeps its shape.
     */
    public static void setThemeToViews(View... views) {
        int color = Session.getInstance().getCurrentTheme().getThemeColorValue();
        for (View view : views) {
            Drawable background = view.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setColor(color);
            } else {
                view.setBackgroundColor(color);
            }
        }
    }

    @Override
    protected String id() {
        return themeId;
    }
}
