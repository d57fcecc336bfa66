/*
 * Everything shown comes from the ThreadPreview passed as the Serializable extra
 * key_conversation_summary_info; nothing is fetched here. The extra must be present, because both
 * the toolbar title and onCreate read mThread's fields.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * One conversation, opened from an inbox row: its title in the toolbar and its latest message.
 */
public class ConversationContainerActivity extends ToolbarBaseActivity {

    /**
     * Set from the intent before super.onCreate runs.
     */
    private ThreadPreview mThread;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // The title comes from the preview as it was when the inbox row was tapped.
        return mThread.title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: setContentView asks for the toolbar title.
        mThread = (ThreadPreview) getIntent().getSerializableExtra("key_conversation_summary_info");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_container);

        TextView lastMessage = findViewById(R.id.conversation_last_message);
        // An empty last message shows the conversation_no_messages text instead.
        lastMessage.setText(StringUtils.isEmpty(mThread.lastMessage) ? getString(R.string.conversation_no_messages) : mThread.lastMessage);
    }
}
