package seesaw.shadowpuppet.co.seesaw.navigation.view;

/**
 * The drawer's header as its presenter sees it.
 */
public interface DrawerHeader {

    void displayAuthenticatedUserName(String userName);

    void displayHeaderSubtitle(String subtitle);

    void displayUserProfileImage(String imageUrl);

    /**
     * Hands the presenter the header's texts for when no one is signed in.
     */
    void setDrawerDefaultValues();
}
