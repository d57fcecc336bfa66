package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

/**
 * One prompt as a card: its status bar, title, preview image, folders and the current user's
 * response bar. What the taps do is left to the PromptViewCallback.
 */
public class PromptViewLayout extends LinearLayout implements PromptStatusBarLayout.StatusBarCallback,
        PromptResponsesBarLayout.RespondButtonCallback {

    /**
     * Where the card shows: in a feed (tapping it opens the prompt), as the head of the prompt's
     * details, or read-only, with no actions at all.
     */
    public enum ViewMode {
        FEED,
        FEED_TO_DO,
        FEED_IN_PROGRESS,
        FEED_DONE,
        DETAIL_EDIT_RESPOND,
        DETAIL_VIEW_ONLY
    }

    public interface PromptViewCallback {
        boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt);
        void handleDidTapMoreOptionsForPrompt(Prompt prompt, View sourceView);
        void handleDidTapBackgroundView(Prompt prompt);
        void handleDidTapThumbnailForPrompt(Prompt prompt);
        void handleDidTapReviewForPrompt(Prompt prompt);
        void handleDidTapRespondForPrompt(Prompt prompt);
        void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String itemId);
        void handleDidTapEditForPrompt(Prompt prompt);
    }

    private PromptStatusBarLayout mStatusBarLayout;
    private TextView mTitleTextView;
    private View mMoreOptionsButton;
    private ImageView mThumbnailImageView;
    private LinearLayout mTagsLayout;
    private PromptResponsesBarLayout mResponsesBarLayout;

    private Prompt mPrompt;
    private ViewMode mViewMode;
    private PromptViewCallback mCallback;

    public PromptViewLayout(Context context) {
        this(context, null);
    }

    public PromptViewLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_prompt, this);

        mStatusBarLayout = findViewById(R.id.prompt_status_bar);
        mStatusBarLayout.setCallback(this);
        mTitleTextView = findViewById(R.id.prompt_title_text_view);
        mMoreOptionsButton = findViewById(R.id.prompt_more_options_button);
        mThumbnailImageView = findViewById(R.id.prompt_thumbnail_image_view);
        mTagsLayout = findViewById(R.id.prompt_tags_layout);
        mResponsesBarLayout = findViewById(R.id.prompt_responses_bar);
        mResponsesBarLayout.setActionButtonCallback(this);

        mMoreOptionsButton.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.handleDidTapMoreOptionsForPrompt(mPrompt, v);
            }
        });
        mThumbnailImageView.setOnClickListener(v -> {
            if (mCallback != null && mViewMode != ViewMode.DETAIL_VIEW_ONLY) {
                mCallback.handleDidTapThumbnailForPrompt(mPrompt);
            }
        });
        setOnClickListener(v -> {
            if (mCallback != null && isFeedMode()) {
                mCallback.handleDidTapBackgroundView(mPrompt);
            }
        });
    }

    public void setCallback(PromptViewCallback callback) {
        mCallback = callback;
    }

    public void setPromptAndViewMode(Prompt prompt, ViewMode viewMode) {
        mPrompt = prompt;
        mViewMode = viewMode;
        boolean isViewOnly = viewMode == ViewMode.DETAIL_VIEW_ONLY;

        // The status bar asks canShowActionButton, so the mode is set before the prompt.
        mStatusBarLayout.setPrompt(prompt);
        mStatusBarLayout.setVisibility(mStatusBarLayout.shouldHide() ? GONE : VISIBLE);

        mTitleTextView.setText(prompt.name);
        mMoreOptionsButton.setVisibility(isViewOnly || mCallback == null
                || mCallback.shouldHideMoreOptionsButtonForPrompt(prompt) ? GONE : VISIBLE);

        Item previewItem = prompt.getPreviewItem();
        String imageUrl = previewItem == null ? null : previewItem.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail);
        mThumbnailImageView.setImageDrawable(null);
        mThumbnailImageView.setVisibility(imageUrl == null ? GONE : VISIBLE);
        if (imageUrl != null) {
            ImageLoader.getInstance().displayImage(imageUrl, mThumbnailImageView);
        }

        mTagsLayout.removeAllViews();
        if (prompt.tags != null) {
            for (Tag tag : prompt.tags.objects) {
                mTagsLayout.addView(PromptTagView.tagPromptTagView(getContext(), tag.tagName));
            }
        }
        mTagsLayout.setVisibility(mTagsLayout.getChildCount() == 0 ? GONE : VISIBLE);

        mResponsesBarLayout.setPromptAndViewMode(prompt, viewMode);
        mResponsesBarLayout.setVisibility(isViewOnly ? GONE : VISIBLE);
    }

    private boolean isFeedMode() {
        return mViewMode != ViewMode.DETAIL_EDIT_RESPOND && mViewMode != ViewMode.DETAIL_VIEW_ONLY;
    }

    // PromptStatusBarLayout.StatusBarCallback

    @Override
    public void didClickEdit(PromptStatusBarLayout statusBarLayout) {
        if (mCallback != null) {
            mCallback.handleDidTapEditForPrompt(mPrompt);
        }
    }

    @Override
    public void didClickReview(PromptStatusBarLayout statusBarLayout) {
        if (mCallback != null) {
            mCallback.handleDidTapReviewForPrompt(mPrompt);
        }
    }

    @Override
    public boolean canShowActionButton(PromptStatusBarLayout.ActionType actionType) {
        return mViewMode != ViewMode.DETAIL_VIEW_ONLY;
    }

    // PromptResponsesBarLayout.RespondButtonCallback

    @Override
    public void didTapRespondButtonWithPrompt(Prompt prompt) {
        if (mCallback != null) {
            mCallback.handleDidTapRespondForPrompt(prompt);
        }
    }

    @Override
    public void didTapFinishDraftResponseForPrompt(Prompt prompt, String rootItemId) {
        if (mCallback != null) {
            mCallback.handleDidTapFinishDraftResponseForPrompt(prompt, rootItemId);
        }
    }
}
