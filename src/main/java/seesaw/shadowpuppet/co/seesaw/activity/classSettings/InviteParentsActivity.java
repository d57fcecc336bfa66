/*
 * Tells the teacher how families join the session's current class, with the class name filled into
 * the text. A learn-more button opens the help article on inviting families through Utils.openURL.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * Shown once family access is on: tells the teacher how families join the session's class, with
 * the help article on inviting them.
 */
public class InviteParentsActivity extends ToolbarBaseActivity {
    /**
     * Fixed address of the help article. It is opened as given and not built from the class or the
     * locale.
     */
    private static final String INVITE_FAMILIES_HELP_URL = "https://help.example/hc/en-us/articles/203012019-How-to-Invite-Families-to-Their-Child-s-Journal-";

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_invite_parents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_parents);
        ((TextView) findViewById(R.id.invite_parents_text)).setText(
                getString(R.string.invite_parents_text, Session.getInstance().getClassObject().name));
        findViewById(R.id.invite_parents_learn_more_button).setOnClickListener(v -> Utils.openURL(this, INVITE_FAMILIES_HELP_URL));
    }
}
