package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;

/**
 * Keeps the drawer's data (navigation.model.Drawer) and fills its header.
 */
public interface DrawerPresenter {

    void setDrawerHeaderView(DrawerHeader header);

    /**
     * Fills the header with the texts for when no one is signed in.
     */
    void loadDrawerHeaderWithDefaultValues();

    /**
     * Takes the signed-in person from the session for the header.
     */
    void loadDrawerHeaderWithSessionData();

    void setAuthenticatedUser(Person person);

    void setAuthenticatedUserDisplayName(String displayName);

    String getAuthenticatedUserName();

    void setDrawerHeaderSubtitle(String subtitle);

    String getDrawerHeaderSubtitle();

    String getUserIconStringUri();

    void setDrawerListData(List<String> data);
}
