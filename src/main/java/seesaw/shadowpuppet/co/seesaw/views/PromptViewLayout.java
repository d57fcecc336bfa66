/*
 * Shows one activity (prompt) and sends every tap on it to a PromptViewCallback.
 * setPromptAndViewMode fills each part from the Prompt and hides parts by the view mode, after
 * first releasing any sound left from the last prompt. The status bar and responses bar call back
 * into this view, which forwards their events to mCallback. The example's recorded instructions
 * play through one MediaPlayer, made on the first play tap and released when the prompt changes or
 * the row is recycled by prepareForReuse. setCallback must come before setPromptAndViewMode,
 * because the more-options button's visibility is decided from the callback during that call.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;

/**
 * One activity (prompt): its status bar, name, example (preview item) with its recorded
 * instructions, folders, template and the bar to respond. The view mode decides which parts show;
 * taps go to the PromptViewCallback.
 */
public class PromptViewLayout extends LinearLayout implements PromptStatusBarLayout.StatusBarCallback,
        PromptResponsesBarLayout.RespondButtonCallback {

    /**
     * FEED* are rows of the activities feed (one per filter); DETAIL_EDIT_RESPOND heads the details
     * screen; DETAIL_VIEW_ONLY shows the activity alone, with nothing to act on.
     */
    public enum ViewMode {
        FEED,
        FEED_TO_DO,
        FEED_IN_PROGRESS,
        FEED_DONE,
        DETAIL_EDIT_RESPOND,
        DETAIL_VIEW_ONLY;

        /**
         * Any mode other than the two DETAIL ones counts as a feed row, so a mode added to the
         * enum behaves as a feed row unless this check names it.
         */
        public boolean isFeed() {
            return this != DETAIL_EDIT_RESPOND && this != DETAIL_VIEW_ONLY;
        }
    }

    public interface PromptViewCallback {
        /**
         * Asked once in each setPromptAndViewMode, not on each tap; true hides the more-options
         * button until the next call.
         */
        boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt);

        void handleDidTapMoreOptionsForPrompt(Prompt prompt, View sourceView);

        void handleDidTapThumbnailForPrompt(Prompt prompt);

        void handleDidTapRespondForPrompt(Prompt prompt);

        /**
         * itemId is the root item id of the draft, as the responses bar reports it.
         */
        void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String itemId);

        void handleDidTapEditForPrompt(Prompt prompt);

        void handleDidTapReviewForPrompt(Prompt prompt);

        /**
         * Only sent in the feed modes; on the details screens a tap on the background does
         * nothing.
         */
        void handleDidTapBackgroundView(Prompt prompt);
    }

    private final PromptStatusBarLayout mStatusBarLayout;
    private final TextView mNameTextView;
    private final ImageButton mMoreOptionsButton;
    private final ImageView mThumbnailImageView;
    private final ImageButton mAudioButton;
    private final LinearLayout mTagsLayout;
    private final PromptTemplateItemAttachmentThumbnailView mTemplateItemView;
    private final PromptResponsesBarLayout mResponsesBarLayout;

    private Prompt mPrompt;
    /**
     * Stays FEED until setPromptAndViewMode sets a mode.
     */
    private ViewMode mViewMode = ViewMode.FEED;
    private PromptViewCallback mCallback;
    /**
     * Made on the first play tap and kept, so later taps pause and resume the same player instead
     * of building a new one.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Turns true only in the prepared listener, because MediaPlayer.start may not be called while
     * prepareAsync is still running.
     */
    private boolean mAudioPrepared;

    public PromptViewLayout(Context context) {
        this(context, null);
        // made in code (feed rows, dialogs): as wide as its parent
        setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the layout into this LinearLayout and wires the listeners once; each listener reads
     * mPrompt and mCallback when tapped, so it follows whatever setPromptAndViewMode and
     * setCallback set later.
     */
    public PromptViewLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.label_background_color));
        inflate(context, R.layout.prompt_view_layout, this);

        mStatusBarLayout = findViewById(R.id.prompt_status_bar);
        mNameTextView = findViewById(R.id.prompt_name_text_view);
        mMoreOptionsButton = findViewById(R.id.prompt_more_options_button);
        mThumbnailImageView = findViewById(R.id.prompt_thumbnail_image_view);
        mAudioButton = findViewById(R.id.prompt_audio_button);
        mTagsLayout = findViewById(R.id.prompt_tags_layout);
        mTemplateItemView = findViewById(R.id.prompt_template_item_view);
        mResponsesBarLayout = findViewById(R.id.prompt_responses_bar);

        mMoreOptionsButton.setImageResource(android.R.drawable.ic_menu_more);
        mAudioButton.setImageResource(android.R.drawable.ic_media_play);
        // This view listens to both bars itself and passes their events on to mCallback.
        mStatusBarLayout.setCallback(this);
        mResponsesBarLayout.setActionButtonCallback(this);
        mMoreOptionsButton.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.handleDidTapMoreOptionsForPrompt(mPrompt, v);
            }
        });
        mThumbnailImageView.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.handleDidTapThumbnailForPrompt(mPrompt);
            }
        });
        mAudioButton.setOnClickListener(v -> toggleAudio());
        setOnClickListener(v -> {
            if (mCallback != null && mViewMode.isFeed()) {
                mCallback.handleDidTapBackgroundView(mPrompt);
            }
        });
    }

    public void setCallback(PromptViewCallback callback) {
        mCallback = callback;
    }

    /**
     * releaseAudio runs first so sound from the previous prompt stops before the row shows a new
     * one; DETAIL_VIEW_ONLY then hides the status bar, the more-options button and the responses
     * bar.
     */
    public void setPromptAndViewMode(Prompt prompt, ViewMode viewMode) {
        releaseAudio();
        mPrompt = prompt;
        mViewMode = viewMode;
        boolean viewOnly = viewMode == ViewMode.DETAIL_VIEW_ONLY;

        mNameTextView.setText(prompt.name);

        mStatusBarLayout.setPrompt(prompt);
        // The status bar shows only when the mode allows it and the bar, after setPrompt, does not
        // ask to hide.
        mStatusBarLayout.setVisibility(viewOnly || mStatusBarLayout.shouldHide() ? GONE : VISIBLE);

        // With no callback there is nothing to handle the menu, so the button is hidden; a
        // callback set after this call does not change that until the next call.
        boolean hideMoreOptions = viewOnly || mCallback == null || mCallback.shouldHideMoreOptionsButtonForPrompt(prompt);
        mMoreOptionsButton.setVisibility(hideMoreOptions ? GONE : VISIBLE);

        Item previewItem = prompt.getPreviewItem();
        mThumbnailImageView.setVisibility(previewItem == null ? GONE : VISIBLE);
        if (previewItem != null) {
            ImageUtils.loadImageFromUri(getContext(), previewItem.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail), mThumbnailImageView);
        }
        // The play button needs a preview item with audio; toggleAudio reads the audio URL from
        // that same preview item.
        mAudioButton.setVisibility(previewItem != null && previewItem.hasAudio() ? VISIBLE : GONE);

        // Folders are rebuilt from scratch on each call, so a reused row never keeps the last
        // prompt's folders; a prompt with null tags leaves the row empty.
        mTagsLayout.removeAllViews();
        if (prompt.tags != null) {
            for (Tag folder : prompt.tags.objects) {
                mTagsLayout.addView(PromptTagView.tagPromptTagView(getContext(), folder.tagName));
            }
        }

        // The template (what a student's response starts from) shows on the details screens.
        boolean showTemplate = !viewMode.isFeed() && prompt.templateItem != null;
        mTemplateItemView.setVisibility(showTemplate ? VISIBLE : GONE);
        if (showTemplate) {
            mTemplateItemView.loadFromItem(prompt.templateItem, new AttachmentThumbnailView.ThumbnailCallback() {
                @Override
                public void didTapRemoveThumbnail(String newItemId, AttachmentThumbnailView attachmentThumbnailView) {
                    // a prompt's template is not removed from here
                }

                @Override
                public void didTapThumbnail(Item item, AttachmentThumbnailView attachmentThumbnailView) {
                    // Editing the template needs an Activity to start from; in any other context
                    // the tap is ignored. mPrompt is read at tap time, not when the callback was
                    // made.
                    if (getContext() instanceof Activity) {
                        PromptViewUtils.startEditTemplateItemActivity((Activity) getContext(), mPrompt);
                    }
                }
            });
        }

        // The bar gets the mode as well, since it decides its own buttons from it.
        mResponsesBarLayout.setVisibility(viewOnly ? GONE : VISIBLE);
        mResponsesBarLayout.setPromptAndViewMode(prompt, viewMode);
    }

    /**
     * Plays the example's recorded instructions, or pauses them when they play.
     */
    private void toggleAudio() {
        // Three cases: playing, so pause; a player exists but is paused, finished or still
        // preparing, so resume or wait; no player, so build one and prepare it in the background.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pauseAudio();
            return;
        }
        // The pause icon shows at once, even while the player is still preparing.
        mAudioButton.setImageResource(android.R.drawable.ic_media_pause);
        if (mMediaPlayer != null) {
            // While prepareAsync is still running the tap only changes the icon; the prepared
            // listener starts playback. After completion, start plays again from the beginning.
            if (mAudioPrepared) {
                mMediaPlayer.start();
            }
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(player -> {
            mAudioPrepared = true;
            player.start();
        });
        // The player is kept after completion, so the next tap reuses it through the branch above.
        mMediaPlayer.setOnCompletionListener(player -> mAudioButton.setImageResource(android.R.drawable.ic_media_play));
        try {
            mMediaPlayer.setDataSource(mPrompt.getPreviewItem().audioFileUrl);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // If the data source cannot be set the player is dropped, so the next tap starts over
            // with a new one; releaseAudio also puts the play icon back.
            releaseAudio();
        }
    }

    /**
     * Keeps the player, so a later tap resumes where it stopped; the play icon is set even when
     * nothing was playing.
     */
    public void pauseAudio() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mAudioButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Frees the player and clears mAudioPrepared, so the next toggleAudio builds a fresh player
     * for whatever mPrompt is then.
     */
    private void releaseAudio() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mAudioPrepared = false;
        }
        mAudioButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * A recycled row stops its sound and forgets its activity.
     */
    public void prepareForReuse() {
        releaseAudio();
        mPrompt = null;
        mTagsLayout.removeAllViews();
        // Clears the thumbnail so the old image does not show while the next prompt's image loads.
        mThumbnailImageView.setImageDrawable(null);
        mResponsesBarLayout.prepareForReuse();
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

    /**
     * Review opens the details, so it is offered in the feed only; nothing is offered without a
     * callback to take it.
     */
    @Override
    public boolean canShowActionButton(PromptStatusBarLayout.ActionType actionType) {
        // Example: in DETAIL_EDIT_RESPOND with a callback, REVIEW gives false and every other
        // action type gives true; with no callback every type gives false.
        return mCallback != null && (actionType != PromptStatusBarLayout.ActionType.REVIEW || mViewMode.isFeed());
    }

    // PromptResponsesBarLayout.RespondButtonCallback

    @Override
    public void didTapRespondButtonWithPrompt(Prompt prompt) {
        // Passes the prompt the responses bar reports, not mPrompt.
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
