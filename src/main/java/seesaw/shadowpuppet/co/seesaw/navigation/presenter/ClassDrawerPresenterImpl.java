/*
 * Keeps the class drawer header's name, subtitle and icon address in its own fields, and pushes
 * the name and subtitle to a DrawerHeader view. loadDrawerHeaderWithSessionData derives these
 * values from the session. On a shared class device, or when no person has been set, they come
 * from the class; otherwise they come from the person. The subtitle picks a teacher or a student
 * string resource by the session's role. Both load methods end in showHeader, so the view always
 * reflects the fields as they stand after loading.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Fills the class drawer's header from the session: the signed-in person's name and photo (the
 * class's name on a shared class device) over the role the session has.
 */
public class ClassDrawerPresenterImpl implements DrawerPresenter {

    private final Session mSession;
    private final ClassDrawerActivity mActivity;
    private final Drawer mDrawer;
    private DrawerHeader mHeaderView;
    private Person mAuthenticatedUser;
    private String mAuthenticatedUserName;
    private String mSubtitle;
    /**
     * Set only by loadDrawerHeaderWithSessionData, so it is null before that runs, and also when a
     * shared device has no class.
     */
    private String mUserIconUri;
    private List<String> mDrawerListData;

    public ClassDrawerPresenterImpl(Session session, ClassDrawerActivity activity, Drawer drawer) {
        mSession = session;
        mActivity = activity;
        mDrawer = drawer;
        // The activity acts as the header view until setDrawerHeaderView replaces it, so the load
        // methods can run right after construction.
        mHeaderView = activity;
    }

    @Override
    public void setDrawerHeaderView(DrawerHeader headerView) {
        mHeaderView = headerView;
    }

    @Override
    public void setDrawerListData(List<String> data) {
        mDrawerListData = data;
    }

    @Override
    public void setAuthenticatedUser(Person person) {
        mAuthenticatedUser = person;
    }

    @Override
    public void setAuthenticatedUserDisplayName(String name) {
        mAuthenticatedUserName = name;
    }

    @Override
    public void setDrawerHeaderSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    @Override
    public String getAuthenticatedUserName() {
        return mAuthenticatedUserName;
    }

    @Override
    public String getDrawerHeaderSubtitle() {
        return mSubtitle;
    }

    /**
     * showHeader never displays the icon, so callers read it here after a session load.
     */
    @Override
    public String getUserIconStringUri() {
        return mUserIconUri;
    }

    @Override
    public void loadDrawerHeaderWithDefaultValues() {
        // setDrawerDefaultValues hands texts back through this presenter's setters, so it must run
        // before showHeader reads the fields.
        mHeaderView.setDrawerDefaultValues();
        showHeader();
    }

    @Override
    public void loadDrawerHeaderWithSessionData() {
        MCClass mcClass = mSession.getClassObject();
        // A shared class device shows the class even when a person is set; with no person set, the
        // class is the only source.
        if (mSession.isClassroomSharedDeviceSession() || mAuthenticatedUser == null) {
            // With no class, the name keeps its previous value (for example one given through
            // setAuthenticatedUserDisplayName), while the icon is cleared to null.
            mAuthenticatedUserName = mcClass == null ? mAuthenticatedUserName : mcClass.name;
            mUserIconUri = mcClass == null ? null : mcClass.iconUrl;
        } else {
            mAuthenticatedUserName = mAuthenticatedUser.getDisplayName();
            mUserIconUri = mAuthenticatedUser.profilePhotoUrl;
        }
        // The subtitle is overwritten on every session load, so a value set earlier through
        // setDrawerHeaderSubtitle does not survive it.
        mSubtitle = mActivity.getString(mSession.isTeacherSession() ? R.string.activity_class_main_appbar_header_subtitle_teacher_session
                : R.string.activity_class_main_appbar_header_subtitle_student_session);
        showHeader();
    }

    /**
     * Pushes only the name and the subtitle; a null field is passed to the view as null.
     */
    private void showHeader() {
        mHeaderView.displayAuthenticatedUserName(mAuthenticatedUserName);
        mHeaderView.displayHeaderSubtitle(mSubtitle);
    }
}
