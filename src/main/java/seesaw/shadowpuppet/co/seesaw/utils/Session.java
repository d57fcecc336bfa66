/*
 * Keeps the signed-in user's session for the whole app in one process-wide object: the role, the
 * token, the person or class, feed and prompt filters and server-sent dashboard data, held in a
 * nested SessionData that is written to SharedPreferences as one Gson JSON string. setup must run
 * first; it opens the preferences and restores the stored session, after which login, class-code
 * login and logout rewrite the data and call synchronize to persist it. refreshDashboardInfo picks
 * a dashboard request by role, and its success handler merges the response back through
 * mergeDashboardInfo, which persists and posts a refresh event on the app event bus. Role checks
 * such as isTeacherSession combine the stored type with hasLogin and a non-null person or class.
 * Alongside, separate preference keys hold the creative-tools auto-save, and getAutoSaveAction
 * decides whether to reopen, warn about, or discard a saved drawing.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountSettingsConfigs;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.FeatureButton;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.S3FileUpload;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class Session {
    public static final String SESSION_DATA_KEY = "MCSessionDataKey";
    public static final String SESSION_PREVIOUS_PARENT_EMAIL = "MCSessionPreviousEmailKey";
    public static final String SESSION_PREVIOUS_STUDENT_EMAIL = "MCSessionPreviousStudentEmailKey";
    /**
     * Teacher and parent share this key, so a teacher login and a parent login overwrite the same
     * remembered email, and getPreviousSignInEmailAddress returns the same value for both roles.
     */
    public static final String SESSION_PREVIOUS_TEACHER_EMAIL = SESSION_PREVIOUS_PARENT_EMAIL;

    /**
     * The auto-save keys live directly in the preferences, outside the serialized SessionData, so
     * logout's rewrite of the session JSON does not touch them; clearAutoSaveDataAndLog removes
     * the data, build number, attempt, recovery and edit-mode keys by name.
     */
    private static final String AUTO_SAVE_BUILD_NUMBER_KEY = "AUTO_SAVE_BUILD_NUMBER_KEY";
    private static final String AUTO_SAVE_DATA_KEY = "AUTO_SAVE_DATA_KEY";
    private static final String AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY = "AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY";
    private static final String AUTO_SAVE_CAN_RECOVER_AFTER_APP_DESTROYED_KEY = "AUTO_SAVE_CAN_RECOVER_AFTER_APP_DESTROYED_KEY";
    private static final String AUTO_SAVE_LAST_SAVE_TIME_KEY = "AUTO_SAVE_LAST_SAVE_TIME_KEY";
    private static final String AUTO_SAVE_EDIT_MODE = "AUTO_SAVE_EDIT_MODE";
    /**
     * The layout choice is stored as LayoutType's int value under its own key, so it outlives
     * logout and is unaffected when the session JSON fails to parse.
     */
    private static final String SESSION_LAYOUT_TYPE_KEY = "MCSessionLayoutTypeKey";
    /**
     * Holds a DebugInfoCreativeToolsState int; checkSessionDebugLastCreativeToolsStateKey reads an
     * absent key as -1.
     */
    private static final String SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY = "MCDebugLastCreativeToolsStateKey";


    /**
     * Created eagerly when the class loads, but unusable until setup has been called: mSessionData
     * and mSharedPreferences stay null before that, and the getters and persistence methods
     * dereference them.
     */
    private static Session ourInstance = new Session();

    private SessionData mSessionData;
    private SharedPreferences mSharedPreferences;
    /**
     * The callback of the latest dashboard request; refreshDashboardInfo and logout call cancel on
     * it before replacing it or clearing the session.
     */
    private NetworkAdaptor.APICallback mDashboardRequestCallback;
    private SeesawApplication mApplication;


    public static Session getInstance() {
        return ourInstance;
    }
    /**
     * Maps a session type to the role string used at login; classroom and unknown sessions have no
     * login role and give null. A null argument fails in the switch itself with a
     * NullPointerException.
     */
    public static String getLoginRoleForSessionType(Session.SessionType s) {
        switch (s) {
            case TEACHER:
                return "teacher";
            case PARENT:
                return "parent";
            case STUDENT:
                return "student";
            case UNKNOWN:
            case CLASSROOM:
                return null;
            default:
                throw new AssertionError("Invalid session type");
        }
    }

    /**
     * The stored role of the session. A freshly created SessionData leaves its type null rather
     * than UNKNOWN until a login or logout assigns it.
     */
    public enum SessionType {
        UNKNOWN,
        CLASSROOM,
        TEACHER,
        PARENT,
        STUDENT
    }

    /**
     * Which main view is shown. The calendar, prompts and journal checks group these in
     * overlapping pairs, e.g. PROMPTS_CALENDAR counts as both a calendar and a prompts menu.
     */
    public enum MenuType {
        UNKNOWN,
        FEED,
        FEED_CALENDAR,
        PROMPTS_CALENDAR,
        UNAPPROVED_ITEMS,
        BLOG_ITEMS,
        ACTIVITY_CENTER,
        PROMPTS,
        SKILLS_GRID
    }

    /**
     * Each layout carries a fixed int used for preference storage, so reordering the constants
     * does not change what a saved value means.
     */
    public enum LayoutType {
        UNKNOWN(0),
        BOTTOM_TAB(1),
        RIGHT_PANEL(2);

        private int mValue;
        /**
         * Reverse index from stored int to constant, filled once in the static block;
         * SparseArray.get returns null for an int that no constant uses.
         */
        private static SparseArray<LayoutType> mSparseArray = new SparseArray<>();
        static {
            for (LayoutType type : LayoutType.values()) {
                mSparseArray.put(type.getValue(), type);
            }
        }
        LayoutType(int value) {
            mValue = value;
        }
        private int getValue() {
            return mValue;
        }
        /**
         * Example: a stored 2 gives RIGHT_PANEL; an absent key is read with the default 0 and
         * gives UNKNOWN; a number no constant uses gives null.
         */
        private static LayoutType getLayoutTypeByValue(int value) {
            return mSparseArray.get(value);
        }
    }

    /**
     * Posted by setMenuType when sendEvent is true, carrying the menu before and after the change.
     */
    public static class SessionMenuViewDidChangeEvent {
        public MenuType fromMenuType;
        public MenuType toMenuType;

        public SessionMenuViewDidChangeEvent(MenuType mFromMenuType, MenuType mToMenuType) {
            fromMenuType = mFromMenuType;
            toMenuType = mToMenuType;
        }
    }

    /**
     * Posted with no payload after dashboard merges, plus-info updates and child removals, once
     * the new data has been passed to synchronize.
     */
    public static class SessionDidRefreshEvent {}

    /**
     * Wraps a NetworkAdaptor error for subscribers of this event.
     */
    public static class SessionDidExpireEvent {
        public NetworkAdaptor.Error error;

        public SessionDidExpireEvent(NetworkAdaptor.Error error) {
            this.error = error;
        }
    }

    /**
     * Private, so the object held by ourInstance is the one instance getInstance hands out.
     */
    private Session() {}

    /**
     * Must run before other instance methods: it replaces the session with an empty SessionData,
     * opens the private preference file and then restores whatever session was last synchronized.
     */
    public void setup(SeesawApplication application) {
        // Create Session
        mSessionData = new SessionData();

        // Get Shared Preferences
        mSharedPreferences = application.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
        // The application is kept for getBuildNumber in the auto-save checks and for clearing the
        // prompt promo on logout.
        mApplication = application;

        // Restore Session
        restoreSession();
    }

    /**
     * Reads the JSON under SESSION_DATA_KEY and adopts it only when it parses and hasLogin is
     * true; a missing key, a session without a login or a parse failure keeps the session already
     * in memory.
     */
    public void restoreSession() {
        // Retrieve User from Shared Prefs
        SessionData mTempSessionData = null;
        String serialisedSessionData = mSharedPreferences.getString(SESSION_DATA_KEY, null);
        if (serialisedSessionData != null) {
            Gson gson = new Gson();
            // A string Gson cannot parse ends the restore here, so no menu defaults are applied
            // and nothing is logged; the current in-memory session stays in place.
            try {
                mTempSessionData = gson.fromJson(serialisedSessionData, SessionData.class);
            }catch(Exception e) {
                return;
            }
        }

        // Check if Session Exists
        if (mTempSessionData != null && mTempSessionData.hasLogin()) {
            // Filters are rebuilt after adoption because they depend on the restored type, person
            // and class; see SessionData.restoreFeedFilters.
            mSessionData = mTempSessionData;

            // Restore the feed filters of the stored session
            mSessionData.restoreFeedFilters();

            // Stored JSON may lack the user info object, so an empty one is put in its place and
            // getUserInfo does not return null after a restore.
            if (mSessionData.mUserInfo == null) {
                mSessionData.mUserInfo = new UserInfo();
            }
        }

        // Teacher, classroom and student sessions start each restore on their default menu and
        // prompt filter, discarding the stored menu; a parent keeps the last menu it had and gets
        // the default only when none was stored.
        if (isTeacherSession() || isClassroomSession() || isStudentSession()) {
            mSessionData.mMenuType = getDefaultMenuType();
            mSessionData.mPromptFilterType = getDefaultPromptFilterType();
        } else if (isParentSession() && mSessionData.mMenuType == null) {
            mSessionData.mMenuType = getDefaultMenuType();
        }

        // Log the session info for crashlytics every time the session is restored
        Crashlytics.getInstance().logSessionInformation();
    }

    /**
     * Serialises the whole SessionData to JSON and stores it with apply, which updates the
     * in-memory preferences at once and writes to disk in the background. A changed session field
     * not followed by this call is lost on the next restore.
     */
    public void synchronize() {
        // Store User in Shared Prefs
        Gson gson = new Gson();


        String serialisedSessionData = gson.toJson(mSessionData);

        SharedPreferences.Editor editor2 = mSharedPreferences.edit();
        editor2.putString(SESSION_DATA_KEY, serialisedSessionData);
        editor2.apply();
    }

    /**
     * Convenience form with no preferred class, so a student lands on the first sorted attended
     * class.
     */
    public void login(Person inPerson, String inToken, SessionType inType) {
        login(inPerson, inToken, inType, null);
    }

    /**
     * The token, type and person are set first because the role checks used below
     * (isTeacherSession inside getDefaultPromptFilterType and getDefaultMenuType) read them. The
     * class field is set to null here; these roles take their current class from the feed filters
     * instead.
     */
    public void login(Person inPerson, String inToken, SessionType inType, String classId) {
        // Reset
        mSessionData.mSessionToken = inToken;
        mSessionData.mType = inType;
        mSessionData.mPerson = inPerson;
        mSessionData.mClassObject = null;
        mSessionData.mUserInfo = new UserInfo();
        mSessionData.mFeedFilters = new FeedFilters();

        String emailKey = null;

        switch (inType) {
            case PARENT:
                emailKey = SESSION_PREVIOUS_PARENT_EMAIL;
                break;

            case TEACHER:
                // A teacher's feed opens on the first class of the sorted teach list; get(0) on an
                // empty list throws, so the person must teach at least one class.
                mSessionData.mFeedFilters.restore(inPerson.getSortedTeachClassList().get(0));
                mSessionData.mPromptFilterType = getDefaultPromptFilterType();
                emailKey = SESSION_PREVIOUS_TEACHER_EMAIL;
                break;

            case STUDENT: {
                // 1 Pick Default Class
                final List<MCClass> classList = inPerson.getSortedAttendClassList();
                MCClass defaultClass = inPerson.getSortedAttendClassList().get(0);
                if (classId != null) {
                    for (MCClass possibleClass : classList) {
                        if (possibleClass.id().equals(classId)) {
                            defaultClass = possibleClass;
                            break;
                        }
                    }
                }
                // 2 Restore Feed Filters
                if (defaultClass.studentsCanSeeEachOthersWork) {
                    mSessionData.mFeedFilters.restore(defaultClass);
                } else {
                    mSessionData.mFeedFilters.restore(defaultClass, inPerson);
                }
                // 3 Set PromptFilterType
                mSessionData.mPromptFilterType = getDefaultPromptFilterType();
                emailKey = SESSION_PREVIOUS_STUDENT_EMAIL;
            }
            break;
        }

        // The email is remembered under the role's key for getPreviousSignInEmailAddress, and only
        // when the role has a key and the person has an email.
        if (emailKey != null && inPerson.email != null) {
            SharedPreferences.Editor editor2 = mSharedPreferences.edit();
            editor2.putString(emailKey, inPerson.email);
            editor2.apply();
        }

        // Set Menu Type
        mSessionData.mMenuType = getDefaultMenuType();

        // Sync
        this.synchronize();

        // Since we just logged in we can update the session details
        Crashlytics.getInstance().logSessionInformation();
    }

    /**
     * Replaces the person in memory; nothing is persisted until synchronize is called.
     */
    public void setPerson(Person inPerson) {
        mSessionData.mPerson = inPerson;
    }

    /**
     * Class-code login with no individual person, which yields a shared-device classroom session.
     */
    public void loginWithClassCodeResponse(JoinClassResponse joinClassResponse) {
        loginWithClassCodeResponse(joinClassResponse, null);
    }

    /**
     * The class token becomes the session token and the class object is stored on SessionData
     * itself, which hasLogin needs for a classroom session; the feed filters are restored from the
     * class and the optional person. With a person, the session reads as one-to-one rather than
     * shared-device.
     */
    public void loginWithClassCodeResponse(JoinClassResponse joinClassResponse, Person person) {
        // Set Session
        mSessionData.mSessionToken = joinClassResponse.classToken;
        mSessionData.mType = SessionType.CLASSROOM;
        mSessionData.mPerson = person;
        mSessionData.mClassObject = joinClassResponse.classObject;
        mSessionData.mFeedFilters = new FeedFilters();
        mSessionData.mFeedFilters.restore(joinClassResponse.classObject, person);

        // Set Menu Type
        mSessionData.mMenuType = getDefaultMenuType();
        mSessionData.mPromptFilterType = getDefaultPromptFilterType();

        // Sync
        this.synchronize();
    }

    /**
     * The parent check runs before the type is reset below; after the reset isParentSession is
     * false and the family notification counts would not be the ones cleared.
     */
    public void logout() {
        // Cancel requests in progress
        if(mDashboardRequestCallback!=null){
            mDashboardRequestCallback.cancel();
        }

       // Clear notification counts
        if (getInstance().isParentSession()) {
            FamilyNotificationCountManager.getInstance().reset();
        } else {
            ClassNotificationCountManager.getInstance().reset();
        }

        // Reset Data
        mSessionData.mPerson = null;
        mSessionData.mSessionToken = null;
        mSessionData.mType = SessionType.UNKNOWN;
        mSessionData.mFeedFilters = new FeedFilters();
        mSessionData.mPromptFilterType = null;
        mSessionData.setRecentlyAddedPrompt(null);
        mSessionData.mDataProtections = null;
        mSessionData.mPlusFeatureAccess = null;
        mSessionData.mPlusInfo = null;

        // Clear prompt promo
        PromptLibraryUtils.clearPromptPromoValueInPrefs(mApplication);

        // Clear Auto Saved Creative Tools data
        clearAutoSaveDataAndLog(null);

        // Clear session information for crashlytics on logout
        Crashlytics.getInstance().logSessionInformation();

        // Sync
        this.synchronize();
    }

    /**
     * Swaps in a new token for the same session and persists it at once.
     */
    public void updateUserToken(String inToken) {
        mSessionData.mSessionToken = inToken;

        this.synchronize();
    }

    /**
     * Stores the plus info and copies its feature access, but keeps the previous access when the
     * new info carries none; the refresh event follows the write.
     */
    public void updatePlusInfo(PlusInfo plusInfo) {
        mSessionData.mPlusInfo = plusInfo;
        final PlusFeatureAccess plusFeatureAccess = plusInfo.plusFeatureAccess;
        if (plusFeatureAccess != null) {
            mSessionData.mPlusFeatureAccess = plusFeatureAccess;
        }
        this.synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Parent dashboard merge replaces person, user info, feature button, data protections and
     * messaging access; plus info and class data are left alone.
     */
    public void mergeDashboardInfo(ParentDashboardInfoResponse response) {
        mSessionData.mPerson = response.parent;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mDataProtections = response.gdprDataProtections;
        mSessionData.mMessagingProductAccess = response.messagingProductAccess;
        this.synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Teacher dashboard merge replaces the person and account-level data, then refreshes the
     * current class from the new teach list by id, so the filters keep pointing at the same class
     * with fresh fields. A class id no longer in the list leaves the current class as it was.
     */
    public void mergeDashboardInfo(TeacherDashboardInfoResponse response) {
        mSessionData.mPerson = response.teacher;
        mSessionData.mPlusInfo = response.plusInfo;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mPromptLibraryAudiences = response.promptLibraryAudiences;
        mSessionData.mDataProtections = response.gdprDataProtections;
        mSessionData.mPlusFeatureAccess = response.plusFeatureAccess;
        mSessionData.mMessagingProductAccess = response.messagingProductAccess;

        // Merge Class Data
        final MCClass restoredClass = response.teacher.teachClassList.findObjectById(getClassObject().id());
        if (restoredClass != null) {
            getClassObject().mergeClass(restoredClass);
        }

        // Save to Disk
        this.synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Like the teacher merge, except plus feature access comes from the matching attended class,
     * so it is only updated when the current class is still found in the list.
     */
    public void mergeDashboardInfo(StudentDashboardInfoResponse response) {
        mSessionData.mPerson = response.student;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mMessagingProductAccess = response.messagingProductAccess;

        // Merge Class Data
        final MCClass restoredClass = response.student.attendClassList.findObjectById(getClassObject().id());
        if (restoredClass != null) {
            getClassObject().mergeClass(restoredClass);
            mSessionData.mPlusFeatureAccess = restoredClass.plusFeatureAccess;
        }

        // Save to Disk
        this.synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Classroom merge takes the class straight from the response; feature access is set from it
     * even when there is no current class to merge into.
     */
    public void mergeDashboardInfo(ClassDashboardInfoResponse response) {
        // Merge Class Data
        final MCClass classObject = getClassObject();
        if (classObject != null) {
            classObject.mergeClass(response.classObj);
        }
        mSessionData.mPlusFeatureAccess = response.classObj.plusFeatureAccess;
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mMessagingProductAccess = response.messagingProductAccess;

        // Save to Disk
        this.synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Changes the icon on the current class, persists, then merges the change into the matching
     * entry of the teacher's class list.
     */
    public void setCurrentClassIcon(PredefinedIcon classIcon) {
        getClassObject().setClassIcon(classIcon);
        this.synchronize();
        updateCurrentClassObjectInTeacherList();
    }
    /**
     * Parents carry their theme on the person; other roles carry it on the current class.
     */
    public AppTheme getCurrentTheme(){
        return this.isParentSession()? getPerson().getAppTheme() : getClassObject().getAppTheme();
    }
    /**
     * For class roles the change is also merged into the teacher's class list before persisting,
     * so both copies agree in the stored JSON.
     */
    public void setCurrentTheme(AppTheme appTheme){
        if(this.isParentSession()){
            getPerson().setAppTheme(appTheme);
        } else{
            getClassObject().setAppTheme(appTheme);
            updateCurrentClassObjectInTeacherList();
        }
        this.synchronize();
    }

    /**
     * Updates the current class object inside the teacher's class list
     */
    private void updateCurrentClassObjectInTeacherList() {
        // Looks up the current class by id in the person's teachClassList and merges the current
        // class into that entry; with no matching entry nothing changes.
        MCClass currentClass = Session.getInstance().getClassObject();
        Person currentTeacher = Session.getInstance().getPerson();
        MCClass classInList = currentTeacher.teachClassList.findObjectById(currentClass.id());
        if (classInList != null) {
            classInList.mergeClass(currentClass);
        }
    }

    /**
     * Persists and posts a refresh only when an entry with the child's id was actually removed.
     */
    public void removeFamilyChild(final Child inChild) {
        if (getPerson().getFamilyChildrenList().removeObjectById(inChild.id())) {
            getInstance().synchronize();
            AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
        }
    }

    /**
     * Same pattern as removeFamilyChild, but for the person's childrenList, matched by person id.
     */
    public void removeChild(final Person inPerson) {
        if (getPerson().childrenList.removeObjectById(inPerson.id())) {
            getInstance().synchronize();
            AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
        }
    }

    // Getters & Setters

    public String getSessionToken() {
        return mSessionData.mSessionToken;
    }

    public SeesawApplication getApplication() {
        return mApplication;
    }

    public SessionType getSessionType() {
        return mSessionData.mType;
    }

    public Person getPerson() {
        return mSessionData.mPerson;
    }
    
    /**
     * Null when there is no person or the person has no id.
     */
    public String getPersonId() {
        if (mSessionData.mPerson != null && mSessionData.mPerson.personId != null) {
            return mSessionData.mPerson.personId;
        }

        return null;
    }
    
    public PlusInfo getPlusInfo() {
        return mSessionData.mPlusInfo;
    }

    public PlusFeatureAccess getPlusFeatureAccess() {
        return mSessionData.mPlusFeatureAccess;
    }

    public GDPRDataProtections getGDPRProtections() {
        return mSessionData.mDataProtections;
    }

    public FeedFilters getFeedFilters() {
        return mSessionData.mFeedFilters;
    }

    public UserInfo getUserInfo() {
        return mSessionData.mUserInfo;
    }

    public FeatureButton getFeatureButton() {
        return mSessionData.mFeatureButton;
    }

    /**
     * Null until a teacher dashboard merge or a restored session supplies the audiences.
     */
    public List<String> getPromptLibraryAudiences() {
        return mSessionData.getPromptLibraryAudiences();
    }

    /**
     * Reads the email saved at login for that role; TEACHER and PARENT share a key, and classroom
     * or unknown types give null.
     */
    public String getPreviousSignInEmailAddress(SessionType sessionType) {
        switch (sessionType) {
            case TEACHER:
                return mSharedPreferences.getString(SESSION_PREVIOUS_TEACHER_EMAIL, null);
            case PARENT:
                return mSharedPreferences.getString(SESSION_PREVIOUS_PARENT_EMAIL, null);
            case STUDENT:
                return mSharedPreferences.getString(SESSION_PREVIOUS_STUDENT_EMAIL, null);
            default:
                return null;
        }
    }

    public MenuType getMenuType() {
        return mSessionData.mMenuType;
    }

    /**
     * Default view per role: a teacher whose feed filter is on unapproved items starts on
     * UNAPPROVED_ITEMS, other signed-in roles on FEED, and no valid session gives UNKNOWN. It
     * reads the feed filters, so they must already be set, as login arranges.
     */
    public MenuType getDefaultMenuType() {
        if (Session.getInstance().isTeacherSession()) {
            if (Session.getInstance().getFeedFilters().isUnapprovedFeed()) {
                return MenuType.UNAPPROVED_ITEMS;
            }
            return MenuType.FEED;
        } else if (Session.getInstance().isClassroomSession()) {
            return MenuType.FEED;
        } else if (Session.getInstance().isStudentSession()) {
            return MenuType.FEED;
        } else if (Session.getInstance().isParentSession()) {
            return MenuType.FEED;
        }
        return MenuType.UNKNOWN;
    }

    /**
     * The event, when requested, carries the previous and the new menu; the new menu is persisted
     * whether or not an event is sent.
     */
    public void setMenuType(MenuType inMenuType, boolean sendEvent) {
        MenuType prevMenuType = mSessionData.mMenuType;
        mSessionData.mMenuType = inMenuType;

        if (sendEvent) {
            Session.SessionMenuViewDidChangeEvent event = new Session.SessionMenuViewDidChangeEvent(prevMenuType, mSessionData.mMenuType);
            AppConfig.getInstance().getEventBus().post(event);
        }

        this.synchronize();
    }

    /**
     * Read straight from preferences on each call rather than from the session data; see
     * LayoutType for the value mapping.
     */
    public LayoutType getLayoutType() {
        final int layoutType = mSharedPreferences.getInt(SESSION_LAYOUT_TYPE_KEY, LayoutType.UNKNOWN.getValue());
        return LayoutType.getLayoutTypeByValue(layoutType);
    }

    /**
     * Written under its own key, so it survives logout.
     */
    public void setLayoutType(final LayoutType layoutType) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SESSION_LAYOUT_TYPE_KEY, layoutType.getValue());
        editor.apply();
    }

    public PromptsUtils.FilterType getPromptsFilterType() {
        return mSessionData.mPromptFilterType;
    }

    /**
     * The filter type value itself is posted as the event, so subscribers receive a
     * PromptsUtils.FilterType.
     */
    public void setPromptFilterType(PromptsUtils.FilterType filterType, boolean sendEvent) {
        mSessionData.mPromptFilterType = filterType;
        if (sendEvent) {
            AppConfig.getInstance().getEventBus().post(filterType);
        }
        this.synchronize();
    }

    /**
     * Resets to the role default, which throws when the session is not a teacher, shared-device
     * classroom or specific-student session.
     */
    public void resetPromptFilterType(boolean sendEvent) {
        this.setPromptFilterType(getDefaultPromptFilterType(), sendEvent);
    }

    /**
     * A teacher gets prompts shared to the class, a shared device gets all, and a specific student
     * gets a to-do or needs-response list depending on a boolean feature flag. Any other state,
     * including a parent or logged-out session, throws AssertionError, so callers must be in one
     * of those sessions.
     */
    private static PromptsUtils.FilterType getDefaultPromptFilterType() {
        final Session instance = Session.getInstance();
        if (instance.isTeacherSession()) {
            return PromptsUtils.FilterType.SHARED_TO_CLASS;
        } else if (instance.isClassroomSharedDeviceSession()) {
            return PromptsUtils.FilterType.ALL;
        } else if (instance.isLoggedInAsSpecificStudent()) {
            // Flag for new activity feed
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(
                    "filter-student-draft-response-in-activity-feed")) {
                return PromptsUtils.FilterType.TO_DO;
            } else {
                return PromptsUtils.FilterType.NEEDS_RESPONSE;
            }
        } else {
            throw new AssertionError();
        }
    }

    public Prompt getRecentlyAddedPrompt() {
        return mSessionData.getRecentlyAddedPrompt();
    }

    /**
     * Kept in the session data in memory; the next synchronize writes it.
     */
    public void setRecentlyAddedPrompt(final Prompt prompt) {
        mSessionData.setRecentlyAddedPrompt(prompt);
    }

    // Semantic Getters

    public boolean hasAuthenticatedUser() {
        // Signed-in individual users; a class-code classroom session is valid but is not counted
        // here, see hasValidSession.
        return (isParentSession() || isTeacherSession() || isStudentSession());
    }

    public boolean hasValidSession() {
        return (isParentSession() || isTeacherSession() || isClassroomSession() || isStudentSession());
    }

    /**
     * Each of these role checks needs hasLogin, the matching stored type and a non-null person;
     * for example a parent type with a token but no person gives false.
     */
    public boolean isParentSession() {
        return (mSessionData.hasLogin() && mSessionData.mType == SessionType.PARENT && getPerson() != null);
    }

    public boolean isTeacherSession() {
        return (mSessionData.hasLogin() && mSessionData.mType == SessionType.TEACHER && getPerson() != null);
    }

    /**
     * Reads the boolean under "can_show_messaging_gc_button" from the server's messaging access
     * map; without the map the result is false.
     */
    public boolean isReloadedMessagingEnabled() {
        if (mSessionData.mMessagingProductAccess != null) {
            return (Boolean) mSessionData.mMessagingProductAccess.get("can_show_messaging_gc_button");
        } else {
            return false;
        }
    }

    /**
     * hasLogin checks the class stored on SessionData, while this also needs a class in the feed
     * filters, which getClassObject returns.
     */
    public boolean isClassroomSession() {
        return (mSessionData.hasLogin() && mSessionData.mType == SessionType.CLASSROOM && getClassObject() != null);
    }

    /**
     * Example: class-code login without a person gives a shared-device session; with a person,
     * isOneToOneSession is true instead.
     */
    public boolean isClassroomSharedDeviceSession() {
        return (isClassroomSession() && (Session.getInstance().getPerson() == null));
    }

    /**
     * Unlike isClassroomSession this does not require a class in the feed filters.
     */
    public boolean isOneToOneSession() {
        return (mSessionData.hasLogin() && mSessionData.mType == SessionType.CLASSROOM && getPerson() != null);
    }

    public boolean isStudentSession() {
        return (mSessionData.hasLogin() && mSessionData.mType == SessionType.STUDENT && getPerson() != null);
    }

    /**
     * True for a student account or for a classroom signed in as one student.
     */
    public boolean isLoggedInAsSpecificStudent() {
        return (isStudentSession() || isClassroomSingleStudentMode());
    }

    /**
     * Includes shared-device classrooms, unlike isLoggedInAsSpecificStudent.
     */
    public boolean isLoggedInAsStudentInAnyMode() {
        return (isClassroomSession() || isStudentSession());
    }

    /**
     * Comes from the person's own flag, so sessions without a person give false.
     */
    public boolean isHomeLearningSession() {
        return !isClassroomSharedDeviceSession() && mSessionData.mPerson != null && mSessionData.mPerson.isHomeLearningSession;
    }

    /**
     * Shown to teachers, students, parents and classrooms in single-student mode; other classroom
     * sessions are left out.
     */
    public boolean isNotificationCenterVisible() {
        return (isTeacherSession() || isStudentSession() || isClassroomSingleStudentMode() || isParentSession());
    }

    /**
     * Teachers always get true; other roles need a current class whose blog status is ENABLED.
     */
    public boolean isBlogFeatureVisible() {
        return (this.isTeacherSession() ||
                (this.getClassObject() != null && this.getClassObject().getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED));
    }

    /**
     * These three checks overlap: PROMPTS_CALENDAR is both calendar and prompts, and FEED_CALENDAR
     * is both calendar and journal.
     */
    public boolean isCalendarMenuType() {
        return (mSessionData.mMenuType == MenuType.PROMPTS_CALENDAR || mSessionData.mMenuType == MenuType.FEED_CALENDAR);
    }

    public boolean isPromptsMenuType() {
        return (mSessionData.mMenuType == MenuType.PROMPTS || mSessionData.mMenuType == MenuType.PROMPTS_CALENDAR);
    }

    public boolean isJournalMenuType() {
        return (mSessionData.mMenuType == MenuType.FEED || mSessionData.mMenuType == MenuType.FEED_CALENDAR);
    }

    /**
     * Role string for the current session; a classroom gives "class_code" here although
     * getLoginRoleForSessionType gives null for it, and UNKNOWN falls through to "invalid".
     */
    public String getCurrentServerRole() {
        String sessionType = "invalid";

        switch (getSessionType()) {
            case STUDENT:
                sessionType = "student";
                break;

            case PARENT:
                sessionType = "parent";
                break;

            case CLASSROOM:
                sessionType = "class_code";
                break;

            case TEACHER:
                sessionType = "teacher";
                break;
        }

        return sessionType;
    }

    /**
     * Roles that work inside a class: teacher, class-code classroom and student; parents are
     * excluded.
     */
    public boolean isClassroomAppSession() {
        return (this.isTeacherSession() || this.isClassroomSession() || this.isStudentSession());
    }

    // Student Getters

    public MCClass getClassObject() {
        // The current class lives in the feed filters, not in SessionData's class field, which is
        // set by class-code login.
        return mSessionData.mFeedFilters.getClassObject();
    }

    /**
     * Passes the current class id, or null when there is no class.
     */
    public boolean shouldHideMessagingInboxForCurrentClass() {
        final MCClass classObject = getClassObject();
        return shouldHideMessagingInboxForClassId(classObject != null ? classObject.classId : null);
    }

    /**
     * Parents read one top-level "can_hide_inbox" flag; other roles read a per-class map keyed by
     * class id. Example: access {"c1": {"can_hide_inbox": true}} gives true for "c1" and false for
     * "c2", since a missing class map counts as false. No access map at all gives false.
     */
    public boolean shouldHideMessagingInboxForClassId(String classId) {
        if (mSessionData.mMessagingProductAccess == null) {
            return false;
        }

        boolean canHideInbox;
        if (isParentSession()) {
            canHideInbox = (Boolean) mSessionData.mMessagingProductAccess.get("can_hide_inbox");
        } else {
            Map<String, Boolean> messagePermissions = (Map<String, Boolean>) mSessionData.mMessagingProductAccess.get(classId);
            canHideInbox = (messagePermissions != null) && (Boolean) messagePermissions.get("can_hide_inbox");
        }
        return canHideInbox;
    }

    /**
     * The person's id in single-student classroom mode, otherwise null.
     */
    public String getClassroomSingleStudentUserId() {
        return (isClassroomSingleStudentMode() ? getPerson().personId : null);
    }

    /**
     * A classroom session whose class sign-in mode is SINGLE_STUDENT and which has a person.
     */
    public boolean isClassroomSingleStudentMode() {
        return (isClassroomSession() && (getClassObject().getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT && getPerson() != null));
    }

    /**
     * A classroom in class-code sign-in where students cannot see each other's work.
     */
    public boolean isClassroomAddOnlyMode() {
        return (isClassroomSession() && (getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE && !getClassObject().studentsCanSeeEachOthersWork));
    }
    /**
     * Teachers, blog feeds and classes that share work between students allow filtering to any
     * student.
     */
    public boolean canFilterToAnyStudent() {
        return isTeacherSession() || getFeedFilters().isBlogFeed() || canStudentsSeeEachOthersWork();
    }
    /**
     * Both branches read the class held in the feed filters, since getClassObject returns that
     * too; with no class the answer is false.
     */
    public boolean canStudentsSeeEachOthersWork() {
        if (isClassroomSession()) {
            return getClassObject() != null && getClassObject()
                    .studentsCanSeeEachOthersWork;
        } else {
            final FeedFilters feedFilters = getFeedFilters();
            return feedFilters.getClassObject() != null && feedFilters.getClassObject()
                    .studentsCanSeeEachOthersWork;
        }
    }

    // Specific Route Methods

    public NetworkAdaptor.APICallback refreshDashboardInfo(final SessionRefreshCallback inCallback) {
        // Cancel requests in progress
        if(mDashboardRequestCallback!=null){
            // One dashboard request is tracked at a time; the previous one is cancelled before a
            // new callback replaces it.
            mDashboardRequestCallback.cancel();
        }
        // Handle Teacher
        if (isTeacherSession()) {
            // On success the handler updates feature flags, tells the caller a merge is coming,
            // merges (which persists and posts the refresh event), resets notification counts and
            // then tells the caller the merge is done. The other roles follow this order, the
            // class branch without counts.
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<TeacherDashboardInfoResponse>() {
                @Override
                public void success(TeacherDashboardInfoResponse inTeacherDashboardInfoResponse) {
                    FeatureFlagManager.getInstance().updateFeatureFlags(inTeacherDashboardInfoResponse.featureFlags);
                    inCallback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(inTeacherDashboardInfoResponse);
                    ClassNotificationCountManager.getInstance().resetTeacherCounts(inTeacherDashboardInfoResponse.counts, inTeacherDashboardInfoResponse.reloadedCounts);
                    FeatureFlagManager.getInstance().updateFeatureFlags(inTeacherDashboardInfoResponse.featureFlags);
                    inCallback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error inError) {
                    inCallback.failedToRefreshSessionInfo(inError);
                }
            };
            NetworkAdaptor.getTeacherDashboardInfo(mDashboardRequestCallback);
        } else if (isStudentSession() || isClassroomSingleStudentMode()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<StudentDashboardInfoResponse>() {
                @Override
                public void success(StudentDashboardInfoResponse inStudentDashboardInfoResponse) {
                    FeatureFlagManager.getInstance().updateFeatureFlags(inStudentDashboardInfoResponse.featureFlags);
                    inCallback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(inStudentDashboardInfoResponse);
                    ClassNotificationCountManager.getInstance().resetStudentCounts(inStudentDashboardInfoResponse.counts, inStudentDashboardInfoResponse.reloadedCounts);
                    inCallback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error inError) {
                    inCallback.failedToRefreshSessionInfo(inError);
                }
            };
            NetworkAdaptor.getStudentDashboardInfo(mDashboardRequestCallback);

        } else if(isClassroomSession()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<ClassDashboardInfoResponse>() {
                @Override
                public void success(ClassDashboardInfoResponse inClassDashboardInfoResponse) {
                    FeatureFlagManager.getInstance().updateFeatureFlags(inClassDashboardInfoResponse.featureFlags);
                    inCallback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(inClassDashboardInfoResponse);
                    inCallback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error inError) {
                    inCallback.failedToRefreshSessionInfo(inError);
                }
            };
            // The class dashboard is requested by the current class's id.
            NetworkAdaptor.getClassDashboardInfo(getClassObject().classId, mDashboardRequestCallback);
        } else if(isParentSession()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<ParentDashboardInfoResponse>() {
                @Override
                public void success(ParentDashboardInfoResponse inParentDashboardInfoResponse) {
                    FeatureFlagManager.getInstance().updateFeatureFlags(inParentDashboardInfoResponse.featureFlags);
                    inCallback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(inParentDashboardInfoResponse);
                    FamilyNotificationCountManager.getInstance().mergeParentCounts(inParentDashboardInfoResponse.notificationCounts, inParentDashboardInfoResponse.reloadedCounts);
                    inCallback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error inError) {
                    inCallback.failedToRefreshSessionInfo(inError);
                }
            };
            NetworkAdaptor.getFamilyDashboardInfo(mDashboardRequestCallback);
        }

        // When no role matches, no request is sent and the field is returned unchanged, which may
        // be null.
        return mDashboardRequestCallback;
    }

    /**
     * Sends the new sign-in mode to the server and applies it to the local class only after
     * success.
     */
    public void updateSignInMode(final MCClass.SignInMode signInMode, final NetworkAdaptor.APICallback<SingleClassResponse> callback) {
        // The class is captured now, so the response updates this class even if the current class
        // changes meanwhile.
        final MCClass classObject = Session.getInstance().getClassObject();

        NetworkAdaptor.APICallback localCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
                // The local value comes from the same helper as the request value, so it matches
                // what was sent.
                classObject.signInMode = MCClass.getSignInModeServerString(signInMode);
                Session.getInstance().synchronize();
                ClassSettingsActivity.ClassSettingsDidChangeEvent classSettingsDidChangeEvent = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
                classSettingsDidChangeEvent.signInModeChanged = true;
                AppConfig.getInstance().getEventBus().post(classSettingsDidChangeEvent);
                // The caller is told only when it gave a callback and has not cancelled it.
                if (callback != null && !callback.isCancelled()) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error inError) {
                if (callback != null && !callback.isCancelled()) {
                    callback.failure(inError);
                }
            }
        };

        NetworkAdaptor.updateClassSettings(classObject.classId, "student_sign_in_mode", MCClass.getSignInModeServerString(signInMode), localCallback);
    }

    /**
     * refreshDashboardInfo calls sessionWillMergeDashboardInfo then sessionDidMergeDashboardInfo
     * on success, or failedToRefreshSessionInfo alone on failure.
     */
    public interface SessionRefreshCallback {
        void sessionWillMergeDashboardInfo();
        void failedToRefreshSessionInfo(NetworkAdaptor.Error inError);
        void sessionDidMergeDashboardInfo();
    }

    /**
     * Changes the student filter in memory; the next synchronize persists it.
     */
    public void setStudentFilter(AbstractPerson inPerson) {
        mSessionData.mFeedFilters.setStudentFilter(inPerson);
    }

    /**
     * The persisted state; Gson writes and reads its private fields as one JSON object under
     * SESSION_DATA_KEY, keyed by field name, so renaming a field drops its stored value on the
     * next restore.
     */
    private static class SessionData {
        private SessionType mType;
        private Person mPerson;
        /**
         * Set to a class by class-code login or a restored session; login for other roles sets it
         * to null. hasLogin and restoreFeedFilters use it for classroom sessions.
         */
        private MCClass mClassObject;
        private String mSessionToken;
        private FeedFilters mFeedFilters;
        private PromptsUtils.FilterType mPromptFilterType;
        private UserInfo mUserInfo;
        private FeatureButton mFeatureButton;
        private APIObjectList<String> mPromptLibraryAudiences;
        private MenuType mMenuType;
        private Prompt mRecentlyAddedPrompt;
        private GDPRDataProtections mDataProtections;
        private PlusInfo mPlusInfo;
        private PlusFeatureAccess mPlusFeatureAccess;
        /**
         * Server-sent messaging flags: top-level booleans and, per class id, nested maps of
         * booleans.
         */
        private Map<String, Object> mMessagingProductAccess;

        /**
         * Filters and user info start non-null; the type is left null until a login or logout
         * assigns it.
         */
        private SessionData() {
            mFeedFilters = new FeedFilters();
            mUserInfo = new UserInfo();
        }

        public List<String> getPromptLibraryAudiences() {
            return mPromptLibraryAudiences != null ? mPromptLibraryAudiences.objects : null;
        }

        /**
         * Rebuilds filter state after a JSON restore according to the stored type. Teachers with
         * no filter class fall back to the first class in teachClassList; a single-student
         * classroom is restored with its person; other classroom modes only fill a missing class.
         * Students are restored with the person when their class hides others' work, otherwise
         * with a null person.
         */
        public void restoreFeedFilters() {
            if (mType == SessionType.TEACHER) {
                if (mFeedFilters.getClassObject() == null) {
                    // Assumes the teacher has at least one class.
                    mFeedFilters.restore(mPerson.teachClassList.objects.get(0));
                }
            } else if (mType == SessionType.PARENT) {
                // Parent sessions keep their feed filters as they are
            } else if (mType == SessionType.CLASSROOM) {
                if (mClassObject.getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT) {
                    mFeedFilters.restore(mClassObject, mPerson);
                } else {
                    if (mFeedFilters.getClassObject() == null)
                        mFeedFilters.restore(mClassObject);
                }
            } else if (mType == SessionType.STUDENT) {
                MCClass classObject = mFeedFilters.getClassObject();
                if (classObject != null && mPerson != null && !classObject.studentsCanSeeEachOthersWork) {
                    mFeedFilters.restore(classObject, mPerson);
                } else {
                    mFeedFilters.restore(classObject, null);
                }
            }
        }

        /**
         * A login needs a token plus the object its role depends on: the class for CLASSROOM, the
         * person for the other roles. Example: token set, type CLASSROOM, no class gives false; a
         * null or UNKNOWN type gives false.
         */
        public boolean hasLogin() {
            if (mSessionToken == null) {
                return false;
            } else if (mType == SessionType.CLASSROOM) {
                return (mClassObject != null);
            } else if (mType == SessionType.TEACHER) {
                return (mPerson != null);
            } else if (mType == SessionType.PARENT) {
                return (mPerson != null);
            } else if (mType == SessionType.STUDENT) {
                return (mPerson != null);
            }

            return false;
        }

        public Prompt getRecentlyAddedPrompt() {
            return mRecentlyAddedPrompt;
        }

        public void setRecentlyAddedPrompt(final Prompt mRecentlyAddedPrompt) {
            this.mRecentlyAddedPrompt = mRecentlyAddedPrompt;
        }
    }

    /**
     * Account-level limits and settings; replaced with an empty object on login and with server
     * data on parent, teacher and student dashboard merges.
     */
    public static class UserInfo {
        public ObjectCreationLimits objectCreationLimits;
        public AccountSettingsConfigs accountSettingsConfigs;
        public boolean isRejectedUnapprovedBlogItemWarningDisabled;
    }

    //*****************************************************************************************
    // Creative Tools Auto Save Logic
    //*****************************************************************************************
    public String getCreativeToolAutoSaveData() {
        // Null when nothing is saved.
        return mSharedPreferences.getString(AUTO_SAVE_DATA_KEY, null);
    }

    /**
     * Stores the drawing data together with the current wall-clock time in milliseconds in one
     * apply, so both change together.
     */
    public void setAutoSaveData(String serializedAutoSaveData) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(AUTO_SAVE_DATA_KEY, serializedAutoSaveData);
        final Calendar c = Calendar.getInstance();
        Long currentTime = c.getTimeInMillis();
        editor.putLong(AUTO_SAVE_LAST_SAVE_TIME_KEY, currentTime);
        editor.apply();
    }

    /**
     * 0 when no save time is stored.
     */
    public long getAutoSaveTime() {
        return mSharedPreferences.getLong(AUTO_SAVE_LAST_SAVE_TIME_KEY, 0);
    }

    public String getAutoSaveEditMode() {
        return mSharedPreferences.getString(AUTO_SAVE_EDIT_MODE, null);
    }

    /**
     * Checks for the data key alone; whether the drawing can be restored is decided by
     * canRestoreAutoSavedDrawing.
     */
    public boolean hasAutoSavedCreativeToolsDrawing() {
        return mSharedPreferences.contains(AUTO_SAVE_DATA_KEY);
    }

    /**
     * Logs the discard when a reason is given (logout passes null), then runs the runnable
     * directly, so files and preference keys are deleted on the calling thread before this
     * returns.
     */
    public void clearAutoSaveDataAndLog(CanvasAutoSave.DiscardReason reason) {
        if (reason != null) {
            CanvasAutoSave.Logger.logDiscard(reason);
        }
        Runnable runnable = () -> {
            // Clear all persistent files
            FileUtils.deleteRecursive(CanvasAutoSave.getPersistentDirectoryForCreativeToolsAssets());

            // Clear all creative tools files and temp files
            final String autoSaveDataString = getCreativeToolAutoSaveData();
            // The stored JSON is read before the preference keys are removed below, because it
            // holds the file paths to delete; in the reverse order those files would be left
            // behind.
            if (autoSaveDataString != null) {
                Gson gson = new Gson();
                final CanvasAutoSave canvasAutoSave = gson.fromJson(autoSaveDataString, CanvasAutoSave.class);
                if (canvasAutoSave != null) {
                    final HashMap<String, S3FileUpload> fileMap = canvasAutoSave.getFileUploadMap();
                    if (fileMap != null) {
                        // Keys of the upload map are local file paths; each is passed to
                        // FileUtils.deleteRecursive.
                        for (String path : fileMap.keySet()) {
                            final File file = new File(path);
                            FileUtils.deleteRecursive(file);
                        }
                    }
                }
            }

            // clear data from shared prefs
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(AUTO_SAVE_DATA_KEY);
            editor.remove(AUTO_SAVE_BUILD_NUMBER_KEY);
            editor.remove(AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY);
            editor.remove(AUTO_SAVE_CAN_RECOVER_AFTER_APP_DESTROYED_KEY);
            editor.remove(AUTO_SAVE_EDIT_MODE);
            // commit writes synchronously, so the keys are gone from disk when the runnable
            // finishes.
            editor.commit();
        };

        runnable.run();
    }

    /**
     * Marks the save as recoverable after the app is destroyed: records the current build number,
     * a recovery flag and the lowercased edit-mode name.
     */
    public void setFlagsForPersistentAutoSave(final CanvasAutoSave.EditMode editMode) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(AUTO_SAVE_BUILD_NUMBER_KEY, getApplication().getBuildNumber());
        editor.putInt(AUTO_SAVE_CAN_RECOVER_AFTER_APP_DESTROYED_KEY, 1);
        editor.putString(AUTO_SAVE_EDIT_MODE, editMode.toString().toLowerCase());
        editor.apply();
    }

    /**
     * Outcomes of getAutoSaveAction.
     */
    public enum AutoSaveAction {
        NONE,
        OPEN,
        SHOW_WARNING_MODAL,
    };

    /**
     * All four must hold: the feature flag is on, the recovery flag key exists (its value is not
     * read), the save was made by this build (a missing build number reads as 0), and
     * CanvasAutoSave.isWithinTimeLimit is true. A drawing saved by a different build therefore
     * cannot be restored.
     */
    private boolean canRestoreAutoSavedDrawing() {
        final boolean isFlagOn = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature(
                "mobile-persistent-creative-tools-autosave");

        final boolean isPersistentFlagSet = mSharedPreferences.contains(AUTO_SAVE_CAN_RECOVER_AFTER_APP_DESTROYED_KEY);

        final int savedBuildNumber = mSharedPreferences.getInt(AUTO_SAVE_BUILD_NUMBER_KEY, 0);
        final int currentBuildNumber = getApplication().getBuildNumber();

        return isFlagOn &&
                isPersistentFlagSet &&
                savedBuildNumber == currentBuildNumber &&
                CanvasAutoSave.isWithinTimeLimit();
    }

    /**
     * Decides what to do with a saved drawing. Example: restorable with 0 logged attempts gives
     * OPEN, with 1 gives SHOW_WARNING_MODAL, and with 2 or more the save is discarded as
     * TOO_MANY_ATTEMPTS and NONE is returned. A save that cannot be restored is discarded as
     * OVER_TIME_LIMIT when the time check fails, else as OTHER. No saved drawing gives NONE.
     */
    public AutoSaveAction getAutoSaveAction() {
        if (hasAutoSavedCreativeToolsDrawing()) {
            if (canRestoreAutoSavedDrawing()) {
                final int numberOfAttemptsToRecover = getNumberOfAutoSaveRecoveryAttempts();
                switch (numberOfAttemptsToRecover) {
                    case 0:
                    case 1:
                        return numberOfAttemptsToRecover == 0 ? AutoSaveAction.OPEN : AutoSaveAction.SHOW_WARNING_MODAL;
                }
                // Too many recovery attempts, so clear auto save and return none.
                clearAutoSaveDataAndLog(CanvasAutoSave.DiscardReason.TOO_MANY_ATTEMPTS);
            } else {
                // Clear the auto saved data here since something was not correct with it.
                final CanvasAutoSave.DiscardReason discardReason =
                        !CanvasAutoSave.isWithinTimeLimit()
                                ? CanvasAutoSave.DiscardReason.OVER_TIME_LIMIT
                                : CanvasAutoSave.DiscardReason.OTHER;
                clearAutoSaveDataAndLog(discardReason);
            }
        }
        return AutoSaveAction.NONE;
    }

    /**
     * Count of recovery attempts, 0 when the key is absent.
     */
    private int getNumberOfAutoSaveRecoveryAttempts() {
        return mSharedPreferences.getInt(AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY, 0);
    }

    /**
     * Example: the count goes from 0 to 1, after which getAutoSaveAction returns
     * SHOW_WARNING_MODAL instead of OPEN.
     */
    public void logAttemptToRecoverAutoSave() {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY, getNumberOfAutoSaveRecoveryAttempts() + 1);
        editor.apply();
        CanvasAutoSave.Logger.logRecovery();
    }

    /**
     * Removing the key makes getNumberOfAutoSaveRecoveryAttempts read 0 again.
     */
    public void removeFlagForAutoSaveRecoveryAttempt() {
        if (mSharedPreferences.contains(AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY)) {
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(AUTO_SAVE_DID_ATTEMPT_TO_RECOVER_KEY);
            editor.apply();
        }
    }

    //*****************************************************************************************
    // End Creative Tools Auto Save Logic
    //*****************************************************************************************

    // Implement DebugInfo for Creative Tools Android Persistent Auto Save

    public enum DebugInfoCreativeToolsState {
        /**
         * The ints 0 and 1 are what gets stored; the message is sent with the debug log.
         */
        IN_USE(0,"Android: App terminated while in background with creative tools open"),
        OPEN_EXTERNAL_LINK(1, "Android: User opened external link from creative tools, app terminated on return");

        private int mValue;
        private String mMessage;
        /**
         * SparseArray.get returns null for an int that no constant uses.
         */
        private static SparseArray<DebugInfoCreativeToolsState> mSparseArray = new SparseArray<>();
        static {
            for (DebugInfoCreativeToolsState state : DebugInfoCreativeToolsState.values()) {
                mSparseArray.put(state.getValue(), state);
            }
        }
        public int getValue() {
            return mValue;
        }
        public String getMessage() {
            return mMessage;
        }
        DebugInfoCreativeToolsState(int value, String message) {
            mValue = value;
            mMessage = message;
        }
        public static DebugInfoCreativeToolsState getCreativeToolsStateByValue(int value) {
            return mSparseArray.get(value);
        }
    }

    /**
     * Stores the state's int so a later checkSessionDebugLastCreativeToolsStateKey call can report
     * it.
     */
    public void setSessionDebugLastCreativeToolsStateKey(DebugInfoCreativeToolsState state) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY, state.getValue());
        editor.apply();
    }

    public void clearSessionDebugLastCreativeToolsStateKey() {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY);
        editor.apply();
    }

    /**
     * -1 stands for no stored state, since stored values are 0 or 1. A stored state is sent with
     * its message and the enum as payload, then cleared so the same state is not reported again.
     */
    public void checkSessionDebugLastCreativeToolsStateKey() {
        final int savedValue = mSharedPreferences.getInt(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY, -1);
        if (savedValue >= 0) {
            DebugInfoCreativeToolsState state = DebugInfoCreativeToolsState.getCreativeToolsStateByValue(savedValue);
            HashMap<String,Object> extraInfo = new HashMap<>();
            extraInfo.put("state",state);
            NetworkAdaptor.logDebugInfoWithPayload("creative_tools_terminated_in_background", state.getMessage(), extraInfo);
            clearSessionDebugLastCreativeToolsStateKey();
        }
    }
}
