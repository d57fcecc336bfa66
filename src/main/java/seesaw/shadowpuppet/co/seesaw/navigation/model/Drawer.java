package seesaw.shadowpuppet.co.seesaw.navigation.model;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * What the navigation drawer shows: its header (the signed-in person, a name and a subtitle) and
 * the titles of its rows. One for the app, kept across the home screens.
 */
public class Drawer {

    private static final Drawer ourInstance = new Drawer();

    public Person authenticatedUser;
    public String authenticatedUserName;
    public String headerSubtitle;
    public List<String> listData = new ArrayList<>();

    public static Drawer getInstance() {
        return ourInstance;
    }

    private Drawer() {
    }
}
