package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * The bar under the toolbar while a student responds to a prompt: it names the prompt, and a tap
 * asks the callback to show it again.
 */
public class PromptReminderBarLayout extends LinearLayout {

    public interface PromptReminderBarCallback {
        void didClickReminderBar(Prompt promptObject);
    }

    public PromptReminderBarLayout(Context context, Prompt prompt, PromptReminderBarCallback callback) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.view_highlight_color);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.cell_row_padding);
        setPadding(padding, padding, padding, padding);

        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.default_text_color));
        textView.setText(context.getString(R.string.prompt_reminder_bar_text, prompt.name));
        addView(textView);

        setOnClickListener(v -> callback.didClickReminderBar(prompt));
    }
}
