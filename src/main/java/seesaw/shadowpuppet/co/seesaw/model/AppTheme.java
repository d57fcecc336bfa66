package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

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

    @Override
    protected String id() {
        return themeId;
    }
}
