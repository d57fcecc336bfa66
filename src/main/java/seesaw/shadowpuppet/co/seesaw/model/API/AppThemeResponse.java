package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class AppThemeResponse extends APIObject {

    /**
     * A plain ArrayList rather than an APIObjectList. It is null until assigned.
     */
    @c_2("objects")
    public ArrayList<AppTheme> themes;

    @Override
    protected String id() {
        return null;
    }
}
