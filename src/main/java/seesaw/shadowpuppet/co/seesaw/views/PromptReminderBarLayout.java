package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * The bar under the toolbar of a screen that makes a response: it names the activity being
 * answered, and a tap on it asks to show the activity again.
 */
public class PromptReminderBarLayout extends LinearLayout {

    public interface PromptReminderBarCallback {
        void didClickReminderBar(Prompt prompt);
    }

    public PromptReminderBarLayout(Context context, final Prompt prompt, final PromptReminderBarCallback callback) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.view_highlight_color));

        TextView textView = new TextView(context);
        int padding = (int) getResources().getDimension(R.dimen.cell_row_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
        textView.setText(context.getString(R.string.prompt_reminder_bar_text, prompt.name));
        addView(textView);

        setOnClickListener(view -> callback.didClickReminderBar(prompt));
    }
}
