package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A class: its people, icon, theme, blog and the settings a teacher can change.
 */
public class MCClass extends APIObject {

    /**
     * How students sign in; each has the string the server stores under student_sign_in_mode.
     */
    public enum SignInMode {
        CLASS_CODE("class_code"),
        SINGLE_STUDENT("single_student"),
        GOOGLE_OR_EMAIL("google_or_email");

        private final String mServerString;

        SignInMode(String serverString) {
            mServerString = serverString;
        }
    }

    public enum ClassBlogStatus {
        ENABLED,
        DISABLED,
        MISSING
    }

    /**
     * The video quality the class records and transcodes at, with the string the server (and the
     * creative tools, as videoResolution) use for it.
     */
    public enum VideoSettings {
        LOW("ld"),
        MEDIUM("sd"),
        HIGH("hd");

        private final String mServerString;

        VideoSettings(String serverString) {
            mServerString = serverString;
        }
    }

    @SerializedName("class_id")
    public String classId;

    @SerializedName("name")
    public String name;

    @SerializedName("icon_id")
    public String iconId;

    @SerializedName("icon_url")
    public String iconUrl;

    @SerializedName("grade_level")
    public String gradeLevel;

    @SerializedName("create_date")
    public double createDate;

    @SerializedName("students")
    public APIObjectList<Person> students;

    @SerializedName("teachers")
    public APIObjectList<Person> teachers;

    @SerializedName("num_students")
    public int numStudents;

    @SerializedName("num_families_connected")
    public int numFamilesConnected;

    @SerializedName("pending_parents_signup_count")
    public int pendingParentsSignupCount;

    @SerializedName("parent_access")
    public boolean enableParentAccess;

    @SerializedName("student_comments_require_approval")
    public boolean studentCommentsRequireApproval;

    @SerializedName("students_can_see_each_others_work")
    public boolean studentsCanSeeEachOthersWork;

    @SerializedName("student_sign_in_mode")
    public String signInMode;

    @SerializedName("video_settings")
    public String videoSettings;

    @SerializedName("skills_rating_scale")
    public int skillsRatingScale;

    /**
     * Colours of the skill scores, indexed by score.
     */
    @SerializedName("score_colors")
    public List<String> scoreColors;

    @SerializedName("blog_id")
    public String blogId;

    @SerializedName("blog_enabled")
    public boolean blogEnabled;

    @SerializedName("connected_blog_count")
    public int connectedBlogCount;

    @SerializedName("app_theme")
    public AppTheme appTheme;

    @SerializedName("plus_feature_access")
    public PlusFeatureAccess plusFeatureAccess;

    @Override
    public String id() {
        return classId;
    }

    public static String getSignInModeServerString(SignInMode mode) {
        return mode.mServerString;
    }

    /**
     * An unknown or missing mode counts as the shared class code.
     */
    public SignInMode getSignInMode() {
        for (SignInMode mode : SignInMode.values()) {
            if (mode.mServerString.equals(signInMode)) {
                return mode;
            }
        }
        return SignInMode.CLASS_CODE;
    }

    /**
     * A class without a blog id has no blog; otherwise the blog is on or off.
     */
    public ClassBlogStatus getClassBlogStatus() {
        if (blogId == null || blogId.isEmpty()) {
            return ClassBlogStatus.MISSING;
        }
        return blogEnabled ? ClassBlogStatus.ENABLED : ClassBlogStatus.DISABLED;
    }

    /**
     * An unknown or missing setting records at MEDIUM.
     */
    public VideoSettings getVideoSettings() {
        for (VideoSettings settings : VideoSettings.values()) {
            if (settings.mServerString.equals(videoSettings)) {
                return settings;
            }
        }
        return VideoSettings.MEDIUM;
    }

    /**
     * The loaded list's size when countLoadedStudents is set and the list is loaded, else the
     * count the server sent.
     */
    public int getNumStudents(boolean countLoadedStudents) {
        if (countLoadedStudents && !studentsListNotLoaded()) {
            return students.size();
        }
        return numStudents;
    }

    public boolean studentsListNotLoaded() {
        return students == null || students.isEmpty();
    }

    public List<Person> getStudents() {
        return students == null ? new ArrayList<>() : students.objects;
    }

    public Date getCreatedDate() {
        return new Date((long) (createDate * 1000));
    }

    public PredefinedIcon getClassIcon() {
        return new PredefinedIcon(iconId, iconUrl);
    }

    public void setClassIcon(PredefinedIcon icon) {
        iconId = icon.iconId;
        iconUrl = icon.getCurrentIconUrl();
    }

    public AppTheme getAppTheme() {
        return appTheme != null ? appTheme : AppTheme.getDefaultTheme();
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    /**
     * Takes the other copy's values, keeping this copy's lists, theme and Plus access where the
     * other has none, so a reply without students does not unload them.
     */
    public void mergeClass(MCClass other) {
        if (other == null || other == this) {
            return;
        }
        classId = other.classId;
        name = other.name;
        iconId = other.iconId;
        iconUrl = other.iconUrl;
        gradeLevel = other.gradeLevel;
        createDate = other.createDate;
        numStudents = other.numStudents;
        numFamilesConnected = other.numFamilesConnected;
        pendingParentsSignupCount = other.pendingParentsSignupCount;
        enableParentAccess = other.enableParentAccess;
        studentCommentsRequireApproval = other.studentCommentsRequireApproval;
        studentsCanSeeEachOthersWork = other.studentsCanSeeEachOthersWork;
        signInMode = other.signInMode;
        videoSettings = other.videoSettings;
        skillsRatingScale = other.skillsRatingScale;
        if (other.scoreColors != null) scoreColors = other.scoreColors;
        blogId = other.blogId;
        blogEnabled = other.blogEnabled;
        connectedBlogCount = other.connectedBlogCount;
        if (other.students != null) students = other.students;
        if (other.teachers != null) teachers = other.teachers;
        if (other.appTheme != null) appTheme = other.appTheme;
        if (other.plusFeatureAccess != null) plusFeatureAccess = other.plusFeatureAccess;
    }

    static List<MCClass> sortedByName(APIObjectList<MCClass> classes) {
        if (classes == null) {
            return new ArrayList<>();
        }
        List<MCClass> sorted = classes.sortedObjects((a, b) -> String.CASE_INSENSITIVE_ORDER
                .compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name));
        return sorted;
    }
}
