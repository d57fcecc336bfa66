/*
 * Shows a plain-text report for debugging: the device and app lines from Utils.getDebugInfo, one
 * line with the session's server role and person id, then one "key: value" line per raw feature
 * flag, all joined with newlines into a single TextView. The copy handler puts exactly that shown
 * text on the clipboard.
 */
package seesaw.shadowpuppet.co.seesaw.activity.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * Debug settings of non-release builds: the device and app facts, the session and the feature
 * flags in force, which can be copied for a bug report.
 */
public class DebugActivity extends ToolbarBaseActivity {

    private TextView mDebugInfoTextView;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.debug_settings_menu_item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        mDebugInfoTextView = (TextView) findViewById(R.id.debug_info_text);

        // Lines are appended to this list, so getDebugInfo has to return a list that accepts add.
        List<String> lines = Utils.getDebugInfo(this);
        lines.add(String.format("Session: %s %s", Session.getInstance().getCurrentServerRole(), Session.getInstance().getPersonId()));
        Map<String, Object> flags = FeatureFlagManager.getInstance().getRawFeatureFlags();
        // With no flag map the report simply ends at the session line.
        if (flags != null) {
            for (Map.Entry<String, Object> flag : flags.entrySet()) {
                lines.add(flag.getKey() + ": " + flag.getValue());
            }
        }
        mDebugInfoTextView.setText(TextUtils.join("\n", lines));
    }

    public void didTapCopy(View button) {
        // Reads the text back from the view, so the copy matches what onCreate built and shows.
        String text = mDebugInfoTextView.getText().toString();
        ClipboardUtils.copyTextToClipboard(this, getString(R.string.debug_settings_menu_item), text, true);
    }
}
