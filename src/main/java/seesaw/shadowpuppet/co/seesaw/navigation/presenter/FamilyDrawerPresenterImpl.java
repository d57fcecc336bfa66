/*
 * Keeps all header state in the Drawer it is given, so anything written here is seen by every
 * other holder of that same Drawer. setDrawerHeaderView must be called before
 * loadDrawerHeaderWithDefaultValues, which uses the header. loadDrawerHeaderWithSessionData only
 * records the session's person in the Drawer and does not touch the view.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The family drawer's presenter: its header shows the signed-in parent.
 */
public class FamilyDrawerPresenterImpl implements DrawerPresenter {

    private final Session mSession;
    private final Drawer mDrawer;
    /**
     * Stays null until setDrawerHeaderView; loadDrawerHeaderWithDefaultValues uses it without a
     * null check.
     */
    private DrawerHeader mHeader;

    public FamilyDrawerPresenterImpl(Session session, Drawer drawer) {
        mSession = session;
        mDrawer = drawer;
    }

    @Override
    public void setDrawerHeaderView(DrawerHeader header) {
        mHeader = header;
    }

    @Override
    public void loadDrawerHeaderWithDefaultValues() {
        // The view's hook writes the default texts back through the setters into the Drawer, and
        // the getters then read them back for display.
        mHeader.setDrawerDefaultValues();
        mHeader.displayAuthenticatedUserName(getAuthenticatedUserName());
        mHeader.displayHeaderSubtitle(getDrawerHeaderSubtitle());
    }

    @Override
    public void loadDrawerHeaderWithSessionData() {
        // Changes only the Drawer's person and name; nothing is sent to the header here.
        setAuthenticatedUser(mSession.getPerson());
    }

    @Override
    public void setAuthenticatedUser(Person person) {
        mDrawer.authenticatedUser = person;
        // A null person clears the stored person but keeps the previous name, so
        // getAuthenticatedUserName can still return it.
        if (person != null) {
            mDrawer.authenticatedUserName = person.getDisplayName();
        }
    }

    @Override
    public void setAuthenticatedUserDisplayName(String displayName) {
        mDrawer.authenticatedUserName = displayName;
    }

    @Override
    public String getAuthenticatedUserName() {
        return mDrawer.authenticatedUserName;
    }

    @Override
    public void setDrawerHeaderSubtitle(String subtitle) {
        mDrawer.headerSubtitle = subtitle;
    }

    @Override
    public String getDrawerHeaderSubtitle() {
        return mDrawer.headerSubtitle;
    }

    @Override
    public String getUserIconStringUri() {
        // Derived from the stored person on each call, and null when no person is set.
        return mDrawer.authenticatedUser == null ? null : mDrawer.authenticatedUser.profilePhotoUrl;
    }

    @Override
    public void setDrawerListData(List<String> data) {
        mDrawer.listData = data;
    }
}
