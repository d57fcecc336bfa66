/*
 * Shows the current user's response status for a prompt, with one of two respond buttons, and
 * reports taps to a registered RespondButtonCallback. setPromptAndViewMode stores the prompt and
 * runs updateUI. updateUI reads the user's response state once and passes it to both the
 * status-text update and the button update. The large button gets new text, a new background and a
 * new click listener on every update, so its action follows the current state. The small button's
 * listener is set once at construction. The view mode is only stored and returned; nothing in this
 * class reads it.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;

public class PromptResponsesBarLayout extends LinearLayout {
    private Prompt mPrompt;
    private PromptViewLayout.ViewMode mViewMode;

    private TextView mResponseStatusTextView;

    private Button mSmallRespondButton;
    private Button mLargeRespondButton;

    /**
     * Null until setActionButtonCallback is called; both tap handlers check it and drop the tap
     * while it is null.
     */
    private RespondButtonCallback mRespondButtonCallback;

    public interface RespondButtonCallback {
        void didTapRespondButtonWithPrompt(Prompt prompt);
        void didTapFinishDraftResponseForPrompt(Prompt prompt, String rootItemId);
    }

    /**
     * Inflates into this layout itself, so the findViewById calls below search the inflated
     * children. The buttons must be looked up here, before any updateUI call touches them.
     */
    public PromptResponsesBarLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        View.inflate(context, R.layout.prompt_responses_bar_layout, this);

        mResponseStatusTextView = findViewById(R.id.response_status_text);
        setupLargeRespondButton();
        setupSmallRespondButton();
    }

    private void handleDidTapFinishDraftResponseForPrompt() {
        if (mRespondButtonCallback != null) {
            // Sends the prompt with its most recent draft item id, which is read at tap time
            // rather than when the button was configured.
            mRespondButtonCallback.didTapFinishDraftResponseForPrompt(mPrompt, mPrompt.getMostRecentDraftItemId());
        }
    }

    private void updateUI() {
        // Nothing to show once the prompt has been cleared for reuse
        if (mPrompt == null) {
            return;
        }
        // The state is read once and shared by both updates, so the text and the buttons describe
        // the same snapshot.
        Prompt.PersonResponseState responseState = mPrompt.getResponseStateForCurrentUser();
        updateStatusTextForResponseState(responseState);
        updateRespondButtonsForResponseState(responseState);
    }

    private void updateRespondButtonsForResponseState(Prompt.PersonResponseState responseState) {
        Session session = Session.getInstance();

        // Special case of changing "responded" to "drafted" if there's a draft
        if (responseState == Prompt.PersonResponseState.RESPONDED && mPrompt.hasDraftItem()) {
            responseState = Prompt.PersonResponseState.DRAFTED;
        }

        // Each case ends with exactly one button visible or both hidden. For example, a user with
        // NO_RESPONSE on a prompt that no longer accepts responses sees neither button.
        switch (responseState) {
            case NO_RESPONSE:
            case SHARED_DEVICE:
                if (mPrompt.getAcceptsNewResponses()) {
                    setLargeButtonToAddResponseUI();
                    toggleRespondButtonVisibility(false);
                } else {
                    hideRespondButtons();
                }
                break;
            case RESPONDED:
                if (mPrompt.getAcceptsNewResponses()) {
                    mSmallRespondButton.setText(R.string.prompts_response_status_student_respond_again);
                    toggleRespondButtonVisibility(true);
                } else {
                    hideRespondButtons();
                }
                break;
            // Reached both for a real draft and for RESPONDED with a draft; finishing a draft is
            // offered even when the prompt no longer accepts new responses.
            case DRAFTED:
                setLargeButtonToFinishDraftUI();
                toggleRespondButtonVisibility(false);
                break;
            // Only a teacher session may add a response here; every other ineligible user gets no
            // button.
            case NOT_ELIGIBLE:
                if (session.isTeacherSession() && mPrompt.getAcceptsNewResponses()) {
                    setLargeButtonToAddResponseUI();
                    toggleRespondButtonVisibility(false);
                } else {
                    hideRespondButtons();
                }
                break;
        }
    }

    private void hideRespondButtons() {
        mSmallRespondButton.setVisibility(GONE);
        mLargeRespondButton.setVisibility(GONE);
    }

    /**
     * The flag picks which single button is shown. The status text is aligned to END while the
     * small button shows and to START while the large one does.
     */
    private void toggleRespondButtonVisibility(boolean showSmallButton) {
        if (showSmallButton) {
            mSmallRespondButton.setVisibility(VISIBLE);
            mLargeRespondButton.setVisibility(GONE);
            mResponseStatusTextView.setGravity(Gravity.END);
        } else {
            mSmallRespondButton.setVisibility(GONE);
            mLargeRespondButton.setVisibility(VISIBLE);
            mResponseStatusTextView.setGravity(Gravity.START);
        }
    }

    private void setLargeButtonToAddResponseUI() {
        if (AppUtils.isBottomTabLayout(mLargeRespondButton.getContext())) {
            mLargeRespondButton.setText(R.string.prompts_response_status_add_response);
        } else {
            mLargeRespondButton.setText(R.string.prompts_response_status_add_response_tablet);
        }
        mLargeRespondButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.rounded_corners_bg_drawable_green));
        // Replaces any finish-draft listener left from an earlier state, so a tap now starts a new
        // response.
        ViewUtils.setThrottledOnClickListener(mLargeRespondButton, view -> handleOnRespondButtonClick());
    }
    private void setLargeButtonToFinishDraftUI() {
        if (AppUtils.isBottomTabLayout(mLargeRespondButton.getContext())) {
            mLargeRespondButton.setText(R.string.prompts_response_status_finish_response);
        } else {
            mLargeRespondButton.setText(R.string.prompts_response_status_finish_response_tablet);
        }
        ViewUtils.setThrottledOnClickListener(mLargeRespondButton, view -> handleDidTapFinishDraftResponseForPrompt());
        mLargeRespondButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dark_orange_button_rounded_background));
        // Padding is set only here, and setLargeButtonToAddResponseUI does not reset it.
        mLargeRespondButton.setPadding(10,0,10,0);
    }

    private void handleOnRespondButtonClick() {
        if (mRespondButtonCallback != null) {
            mRespondButtonCallback.didTapRespondButtonWithPrompt(mPrompt);
        }
    }

    private void updateStatusTextForResponseState(Prompt.PersonResponseState responseState) {
        Context context = getContext();

        switch (responseState) {
            case NO_RESPONSE:
                if(mPrompt.getAcceptsNewResponses()){
                    mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_waiting_for_response));
                } else {
                    mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_not_accepting_responses));
                }
                break;
            case DRAFTED:
                mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_response_in_draft));
                break;
            case RESPONDED:
                // The two leading spaces give the image span a character to replace at index 0 and
                // leave one space between the check and the text.
                String responseStatusString = "  " + context.getString(R.string.prompts_response_status_response_submitted);
                SpannableString responseStatusSpannableText = new SpannableString(responseStatusString);

                responseStatusSpannableText.setSpan(createGreenCheckImageSpan(), 0, 1, 0);
                mResponseStatusTextView.setText(responseStatusSpannableText);
                break;
            case SHARED_DEVICE:
                // Shared devices show no status text, though the buttons still offer a response
                // when the prompt accepts one.
                mResponseStatusTextView.setText("");
                break;
            case NOT_ELIGIBLE:
                String ineligibleText = getResponseStatusTextForIneligible(context);
                mResponseStatusTextView.setText(ineligibleText);
                break;
        }
    }

    /**
     * Returns an empty string for users who may not see everyone's responses. Otherwise it builds
     * a comma-joined summary: only the approved count on the bottom-tab layout, and elsewhere
     * approved, unapproved, drafts and assignees without a response. For example, counts 1
     * approved, 2 unapproved, 0 drafts and 3 without a response give four parts; approved uses the
     * singular string and drafts uses the plural one with 0.
     */
    private String getResponseStatusTextForIneligible(Context context) {
        String responseStatusText = "";
        if (canSeeAllResponses()) {
            List<String> statusStrings = new ArrayList<>();

            int approvedResponseCount = mPrompt.approvedResponseCount;
            int unapprovedResponseCount = mPrompt.unapprovedResponseCount;
            int assigneesWithoutResponseCount = mPrompt.assigneesWithoutResponseCount;
            int draftResponseCount = mPrompt.draftResponseCount;

            // Approved Responses
            if (approvedResponseCount == 1) {
                statusStrings.add(context.getString(R.string.prompts_response_status_1_response));
            } else {
                statusStrings.add(context.getString(R.string.prompts_response_status_responses, approvedResponseCount));
            }

            if (!AppUtils.isBottomTabLayout(context)) {
                // Unapproved Responses
                statusStrings.add(context.getString(R.string.prompts_response_status_unapproved_responses, unapprovedResponseCount));

                // Drafts
                if (draftResponseCount == 1) {
                    statusStrings.add(context.getString(R.string.prompts_response_status_1_draft));
                } else {
                    statusStrings.add(context.getString(R.string.prompts_response_status_drafts, draftResponseCount));
                }

                // Assignees without responses
                statusStrings.add(context.getString(R.string.prompts_response_status_without_response, assigneesWithoutResponseCount));
            }

            responseStatusText = TextUtils.join(", ", statusStrings);
        }
        return responseStatusText;
    }

    /**
     * True for teacher and classroom sessions, and for student sessions only when the current
     * class lets students see each other's work.
     */
    private boolean canSeeAllResponses() {
        Session session = Session.getInstance();
        return session.isTeacherSession() || session.isClassroomSession()
                || (session.isStudentSession() && session.getClassObject().studentsCanSeeEachOthersWork);
    }

    /**
     * Sizes the check to the text view's line height, read when the span is built, so the icon
     * matches the status text.
     */
    private ImageSpan createGreenCheckImageSpan() {
        Resources resources = getResources();
        Drawable greenCheckDrawable = resources.getDrawable(R.drawable.green_check_toolbar);
        int iconSize = mResponseStatusTextView.getLineHeight();

        greenCheckDrawable.setBounds(0, 0, iconSize, iconSize);
        return new ImageSpan(greenCheckDrawable);
    }

    private void setupLargeRespondButton() {
        mLargeRespondButton = findViewById(R.id.large_respond_button);
        // Clearing the transformation method stops the button theme from transforming the label,
        // such as upper-casing it, so the string resources show as written.
        mLargeRespondButton.setTransformationMethod(null);

        Resources res = getResources();
        // The add icon is tinted white and placed on the left only here. The state updates change
        // only text, background, padding and listener, so the icon stays in every mode.
        Drawable drawable = res.getDrawable(R.drawable.ic_add_linear);
        DrawableCompat.setTint(drawable, res.getColor(R.color.text_white));

        ImageUtils.setSingleButtonDrawableForSide(mLargeRespondButton, drawable, ImageUtils.Side.LEFT);
    }

    private void setupSmallRespondButton() {
        mSmallRespondButton = findViewById(R.id.small_respond_button);
        mSmallRespondButton.setTransformationMethod(null);

        // This listener is never replaced, so the small button always starts a new response.
        ViewUtils.setThrottledOnClickListener(mSmallRespondButton, view -> handleOnRespondButtonClick());
    }

    /**
     * Accepts null, in which case updateUI returns before touching any view.
     */
    public void setPromptAndViewMode(Prompt prompt, PromptViewLayout.ViewMode viewMode) {
        mViewMode = viewMode;
        mPrompt = prompt;

        updateUI();
    }

    public Prompt getPrompt() {
        return mPrompt;
    }

    public PromptViewLayout.ViewMode getViewMode() {
        return mViewMode;
    }

    public void setActionButtonCallback(RespondButtonCallback callback) {
        mRespondButtonCallback = callback;
    }

    /**
     * Keeps the current view mode and clears only the prompt; the visible text and buttons keep
     * their last state until the next setPromptAndViewMode.
     */
    public void prepareForReuse() {
        setPromptAndViewMode(null, mViewMode);
    }
}
