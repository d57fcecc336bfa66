/*
 * Gson-filled record of one user of any role: names, photo, class lists, children and app
 * settings, with the same person also exposed through the AbstractPerson ap_ methods. The helpers
 * turn missing server fields into usable values: a readable name, a default theme, an empty
 * children list, and false for class membership.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A teacher, student or parent. Teachers list the classes they teach, students the classes they
 * attend, and parents their children.
 */
public class Person extends APIObject implements AbstractPerson {

    @SerializedName("person_id")
    public String personId;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("email")
    public String email;

    @SerializedName("profile_photo_url")
    public String profilePhotoUrl;

    /**
     * Left null when the JSON has no "teaches" key; isTeachingClass checks for that before it
     * searches.
     */
    @SerializedName("teaches")
    public APIObjectList<MCClass> teachClassList;

    @SerializedName("attends")
    public APIObjectList<MCClass> attendClassList;

    @SerializedName("children")
    public APIObjectList<Person> childrenList;

    /**
     * These primitive flags stay false when the JSON leaves them out.
     */
    @SerializedName("is_home_learning_session")
    public boolean isHomeLearningSession;

    @SerializedName("is_in_organization")
    public boolean inOrganization;

    @SerializedName("app_theme")
    public AppTheme appTheme;

    @Override
    public String id() {
        // The same id that ap_getId returns.
        return personId;
    }

    /**
     * The server's display name when it sends one, else the first and last names that are set.
     */
    public String getDisplayName() {
        // An empty display name counts as missing, so the code falls through to the separate
        // names.
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        // Example: first "Ana" and last "Li" give "Ana Li"; a null first name with last "Li" gives
        // "Li" with no leading space; both missing give an empty string, never null.
        StringBuilder name = new StringBuilder();
        if (firstName != null) {
            name.append(firstName);
        }
        if (lastName != null && !lastName.isEmpty()) {
            // The space goes in only when text comes before it, so an empty first name leaves the
            // length at 0 and adds no space.
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName);
        }
        return name.toString();
    }

    /**
     * Classes taught, by name ignoring case; empty when there are none.
     */
    public List<MCClass> getSortedTeachClassList() {
        return MCClass.sortedByName(teachClassList);
    }

    public List<MCClass> getSortedAttendClassList() {
        return MCClass.sortedByName(attendClassList);
    }

    public boolean isTeachingClass(String classId) {
        // Returns false without searching when the server sent no taught classes.
        return teachClassList != null && teachClassList.findObjectById(classId) != null;
    }

    public boolean isAttendingClass(String classId) {
        return attendClassList != null && attendClassList.findObjectById(classId) != null;
    }

    /**
     * A parent's children, created empty when the server sent none so removing never throws.
     */
    public APIObjectList<Person> getFamilyChildrenList() {
        // The new list is stored in the field, so later calls and every caller share the same
        // instance.
        if (childrenList == null) {
            childrenList = new APIObjectList<>();
        }
        return childrenList;
    }

    public boolean isInOrganization() {
        return inOrganization;
    }

    public AppTheme getAppTheme() {
        // The default is not stored, so a later setAppTheme or server value replaces it.
        return appTheme != null ? appTheme : AppTheme.getDefaultTheme();
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    @Override
    public String ap_getId() {
        return personId;
    }

    @Override
    public String ap_getName() {
        // Uses the display-name fallback, so the name is never null.
        return getDisplayName();
    }

    @Override
    public String ap_getImageUrl() {
        return profilePhotoUrl;
    }
}
