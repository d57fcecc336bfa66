/*
 * Wraps a PromptViewLayout as a RecyclerView row and passes audio pausing and reuse resets
 * straight to it. PromptDetailsAdapter calls prepareForReuse when such a row is recycled.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * A row that shows one activity in a PromptViewLayout.
 */
public class PromptViewHolder extends RecyclerView.ViewHolder {

    private final PromptViewLayout mPromptLayout;

    public PromptViewHolder(PromptViewLayout promptLayout) {
        super(promptLayout);
        mPromptLayout = promptLayout;
    }

    public PromptViewLayout getPromptLayout() {
        return mPromptLayout;
    }

    public void pauseAudio() {
        mPromptLayout.pauseAudio();
    }

    public void prepareForReuse() {
        mPromptLayout.prepareForReuse();
    }
}
