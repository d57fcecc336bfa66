/*
 * Wraps the AppTheme list that Gson reads from the "objects" array; the list stays null when that
 * key is absent, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class AppThemeResponse extends APIObject {

    @SerializedName("objects")
    public ArrayList<AppTheme> themes;

    @Override
    protected String id() {
        return null;
    }
}
