/*
 * Shows a list of Prompt objects in a RecyclerView, with one PromptViewLayout per row created in
 * code. The current filter type decides the view mode each row is bound with. Single prompts are
 * replaced or removed in place by matching their id. The callback set beforehand is attached to
 * every layout when it is created. The adapter keeps the caller's list itself, so setPromptsData
 * and notifyPromptItemChanged both act on that shared list.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class PromptsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override

    public int getItemCount() {
        // The count is read from the live list, so an empty list gives zero rows.
        return mPromptsData.size();
    }

    public List<Prompt> getPromptsData() {
        // Returns the stored list itself, not a copy; changes made through it raise no
        // notifications.
        return mPromptsData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void notifyPromptItemChanged(Prompt changedPrompt) {
        // Passes removeItem as false, so the matching prompt is replaced rather than removed.
        notifyPromptItemChanged(changedPrompt, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PromptViewHolder promptViewHolder = (PromptViewHolder) holder;

        // FEED is kept for any filter other than the three feed states below. mFilterType must be
        // set before the first bind, because a switch on a null enum throws NullPointerException.
        PromptViewLayout.ViewMode viewMode = PromptViewLayout.ViewMode.FEED;

        switch (mFilterType) {
            case TO_DO:
                viewMode = PromptViewLayout.ViewMode.FEED_TO_DO;
                break;
            case IN_PROGRESS:
                viewMode = PromptViewLayout.ViewMode.FEED_IN_PROGRESS;
                break;
            case DONE:
                viewMode = PromptViewLayout.ViewMode.FEED_DONE;
                break;
        }

        promptViewHolder.getPromptLayout().setPromptAndViewMode(mPromptsData.get(position), viewMode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The callback is attached only here, so setPromptViewCallback must be called before
        // holders are created; a later call does not reach layouts that already exist.
        PromptViewLayout promptViewLayout = new PromptViewLayout(parent.getContext());
        promptViewLayout.setCallback(mPromptViewCallback);
        return new PromptViewHolder(promptViewLayout);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PromptViewHolder promptViewHolder = (PromptViewHolder) holder;
        // Resets the layout when RecyclerView recycles it, before it is bound to another position.
        promptViewHolder.prepareForReuse();
    }

    public void setFilterType(PromptsUtils.FilterType filterType) {
        // No notification is sent; the new mode applies only to rows bound after this call.
        mFilterType = filterType;
    }

    public void setPromptViewCallback(PromptViewLayout.PromptViewCallback promptViewCallback) {
        this.mPromptViewCallback = promptViewCallback;
    }

    public void setPromptsData(List<Prompt> promptsData) {
        // Keeps a reference to the caller's list, which notifyPromptItemChanged later mutates.
        mPromptsData = promptsData;
        notifyDataSetChanged();
    }

    public void notifyPromptItemChanged(Prompt changedPrompt, boolean removeItem) {
        // A linear search by id that stops at the first match; if no prompt matches, nothing
        // changes and no notification is sent.
        for (int i = 0; i < mPromptsData.size(); i++) {
            Prompt prompt = mPromptsData.get(i);
            if (prompt.id().equals(changedPrompt.id())) {
                if (removeItem) {
                    // Removing at i and then notifying at the same i keeps RecyclerView's
                    // positions aligned with the list.
                    mPromptsData.remove(i);
                    notifyItemRemoved(i);
                } else {
                    mPromptsData.set(i, changedPrompt);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    private PromptViewLayout.PromptViewCallback mPromptViewCallback;

    private List<Prompt> mPromptsData = new ArrayList<>();

    private PromptsUtils.FilterType mFilterType;
}
