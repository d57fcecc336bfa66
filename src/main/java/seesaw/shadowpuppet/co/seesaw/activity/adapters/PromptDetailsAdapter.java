/*
 * Shows an activity and its assignees' responses in a RecyclerView. Position 0 is always the
 * activity, drawn by a PromptViewLayout, and each later position n shows the assignee response at
 * n − 1. Callers fill it through updateWithPrompt or updateWithPromptAndAssigneeResponses, and
 * both redraw every cell. Taps on a response cell that has an item go to
 * PromptDetailsAdapterCallback. The activity view reports to the PromptViewCallback given at
 * construction.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * The details screen's grid: the activity across the first row, then one cell per assignee with
 * their latest response and where they stand.
 */
public class PromptDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_PROMPT = 0;
    private static final int VIEW_TYPE_RESPONSE = 1;

    public interface PromptDetailsAdapterCallback {
        void didSelectGridCellItem(Item item);
    }

    private final PromptViewLayout.PromptViewCallback mPromptViewCallback;
    private final PromptDetailsAdapterCallback mCallback;
    private final PromptViewLayout.ViewMode mViewMode;

    private Prompt mPrompt;
    private List<PromptAssigneeStatusResponse> mAssigneeStatusResponses = new ArrayList<>();

    public PromptDetailsAdapter(PromptViewLayout.PromptViewCallback promptViewCallback, PromptDetailsAdapterCallback callback,
                                PromptViewLayout.ViewMode viewMode) {
        mPromptViewCallback = promptViewCallback;
        mCallback = callback;
        mViewMode = viewMode;
    }

    public void updateWithPrompt(Prompt prompt) {
        mPrompt = prompt;
        notifyDataSetChanged();
    }

    /**
     * The responses are stored before updateWithPrompt runs, so its single notifyDataSetChanged
     * covers both the prompt and the responses.
     */
    public void updateWithPromptAndAssigneeResponses(Prompt prompt, List<PromptAssigneeStatusResponse> assigneeStatusResponses) {
        mAssigneeStatusResponses = assigneeStatusResponses;
        updateWithPrompt(prompt);
    }

    @Override
    public int getItemCount() {
        // Nothing shows until a prompt is set, even if responses are present. With a prompt and 3
        // responses, the count is 4.
        return mPrompt == null ? 0 : 1 + mAssigneeStatusResponses.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_PROMPT : VIEW_TYPE_RESPONSE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PROMPT) {
            PromptViewLayout promptViewLayout = new PromptViewLayout(parent.getContext());
            promptViewLayout.setCallback(mPromptViewCallback);
            return new PromptViewHolder(promptViewLayout);
        }
        return new ResponseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 always gets a prompt holder and every other position a response holder,
        // matching getItemViewType, so both casts hold. For example, position 2 binds response 1.
        if (position == 0) {
            ((PromptViewHolder) holder).getPromptLayout().setPromptAndViewMode(mPrompt, mViewMode);
        } else {
            ((ResponseViewHolder) holder).bind(mAssigneeStatusResponses.get(position - 1));
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only the activity view needs resetting when recycled, because response cells are fully
        // rebound in bind.
        if (holder instanceof PromptViewHolder) {
            ((PromptViewHolder) holder).prepareForReuse();
        }
    }

    private class ResponseViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mTextView;

        ResponseViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.pic_image_view);
            mTextView = itemView.findViewById(R.id.text_view);
        }

        void bind(PromptAssigneeStatusResponse statusResponse) {
            final Item item = statusResponse.getMostRecentItem();
            // A response without a person shows an empty name instead of failing.
            String name = statusResponse.person != null ? statusResponse.person.getDisplayName() : "";
            mTextView.setText(itemView.getContext().getString(R.string.prompt_response_cell_text, name,
                    itemView.getContext().getString(getStatusStringId(statusResponse.getResponseStatus()))));
            // The old picture is cleared first, so a recycled cell whose new response has no item
            // shows no image left from its previous assignee.
            mImageView.setImageDrawable(null);
            if (item != null) {
                ImageUtils.loadImageFromUri(itemView.getContext(), item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail), mImageView);
                // The click listener is replaced or cleared on every bind. A reused cell therefore
                // never opens another assignee's item, and a cell with no item does nothing when
                // tapped.
                itemView.setOnClickListener(v -> mCallback.didSelectGridCellItem(item));
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }

    private static int getStatusStringId(PromptAssigneeStatusResponse.ResponseStatus status) {
        switch (status) {
            case DRAFTED:
                return R.string.prompts_response_status_response_in_draft;
            case AWAITING_APPROVAL:
                return R.string.prompt_response_awaiting_approval;
            case APPROVED:
                return R.string.prompt_response_approved;
            // Any status not listed above shows the no-response text.
            default:
                return R.string.prompt_response_none;
        }
    }
}
