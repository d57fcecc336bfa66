/*
 * Shows a coloured status strip for a prompt with an optional Edit or Review action, mainly for
 * teachers. setPrompt first asks shouldHide whether the strip applies. It then picks the
 * background, button background, status text and action type from the prompt's state, and lets the
 * callback veto the action. setActionType wires the click listeners, putting the same listener on
 * both the button and the whole strip; that listener reads the callback at click time. setPrompt
 * never changes this view's own visibility; shouldHide is public and only reports.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptStatusBarLayout extends LinearLayout {
    private TextView mStatusTextView;
    private Button mActionButton;

    private Prompt mPrompt;
    /**
     * May be null. When it is null, setPrompt vetoes no action and clicks do nothing.
     */
    private StatusBarCallback mCallback;

    public static enum ActionType {
        NONE,   // No action button is shown
        REVIEW, // A prompt that has been published and has responses that need a teacher review
        EDIT    // A prompt that users with permissions can edit
    }

    public interface StatusBarCallback {
        void didClickEdit(PromptStatusBarLayout statusBarLayout);
        void didClickReview(PromptStatusBarLayout statusBarLayout);

        boolean canShowActionButton(ActionType actionType);
    }

    public PromptStatusBarLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public PromptStatusBarLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both constructors share this, so code-created and XML-inflated strips get the same children.
     * The transformation method is cleared so the button label shows as written.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.prompt_status_bar_layout, this);

        mStatusTextView = (TextView) findViewById(R.id.status_text_view);

        mActionButton = (Button) findViewById(R.id.action_button);
        mActionButton.setTransformationMethod(null);
    }

    public void setPrompt(Prompt prompt) {
        mPrompt = prompt;

        // When hidden, the method returns before touching any view, so the text, backgrounds and
        // listeners from the previous prompt remain.
        if(shouldHide()) {
            return;
        }

        ActionType actionType = ActionType.NONE;
        String statusText = "";
        Context context = getContext();
        Resources resources = context.getResources();

        // prompt is non-null here because shouldHide returns true for a null mPrompt.
        switch (prompt.getState()) {
            case NEW:
                setBackground(resources.getDrawable(R.drawable.orange_yellow_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.dark_orange_button_rounded_background));

                statusText = context.getString(R.string.prompts_saved_for_later);
                actionType = ActionType.EDIT;
                break;
            case SCHEDULED:
                // The time string is always computed. A prompt due today shows only the time;
                // otherwise a date is put before it, in a format that depends on whether the
                // device is a tablet.
                double publishDate = prompt.publishDate;

                String dateString = DateTimeUtils.getFormattedDate(publishDate, DateTimeUtils.DATE_FORMAT_H_mm_aaa);
                if (DateTimeUtils.isTimestampToday(publishDate)) {
                    statusText = context.getString(R.string.prompts_scheduled_for_today, dateString);
                } else {
                    String dateFormatStr;
                    if (AppUtils.isTablet(context)){
                        dateFormatStr = DateTimeUtils.DATE_FORMAT_MMM_d_YYYY;
                    } else {
                        dateFormatStr = DateTimeUtils.DATE_FORMAT_M_d;
                    }

                    String formattedTakeOutDateStr = DateTimeUtils.getFormattedDate(publishDate, dateFormatStr);
                    statusText = context.getString(R.string.prompts_scheduled_for, formattedTakeOutDateStr, dateString);
                }

                setBackground(resources.getDrawable(R.drawable.blue_filter_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.aqua_button_rounded_background));
                actionType = ActionType.EDIT;
                break;
            case PUBLISHED:
                // Show if there are unapproved responses
                int unapprovedResponseCount = prompt.unapprovedResponseCount;
                // shouldHide already hides published prompts with zero unapproved responses, so
                // the count here is at least 1. A count of 1 uses the singular string and, for
                // example, 3 uses the plural one with the count; each has a phone form and a
                // tablet form chosen by layout.
                if (unapprovedResponseCount > 0) {
                    if (unapprovedResponseCount == 1) {
                        if (AppUtils.isBottomTabLayout(context)) {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_single_phone);
                        } else {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_single_tablet);
                        }
                    } else {
                        if (AppUtils.isBottomTabLayout(context)) {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_plural_phone, unapprovedResponseCount);
                        } else {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_plural_tablet, unapprovedResponseCount);
                        }
                    }
                }

                setBackground(resources.getDrawable(R.drawable.light_blue_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.rounded_corners_bg_drawable_dark_blue));
                actionType = ActionType.REVIEW;
                break;
            case ARCHIVED:
                // Archived prompts keep the NONE action and leave the button background unchanged.
                statusText = context.getString(R.string.prompts_archived);
                setBackground(resources.getDrawable(R.drawable.light_yellow_button_rounded_background));
                break;
            default:
                break;
        }

        mStatusTextView.setText(statusText);

        // enable additional checks from callbacks
        if (mCallback != null) {
            if (!mCallback.canShowActionButton(actionType)) {
                actionType = ActionType.NONE;
            }
        }

        setActionType(actionType);
    }

    /**
     * Each case sets visibility, text and listeners together. NONE also clears the strip's own
     * listener, so tapping a prompt that lost its action does nothing.
     */
    private void setActionType(ActionType actionType) {
        switch (actionType) {
            case NONE:
                mActionButton.setVisibility(GONE);

                mActionButton.setOnClickListener(null);
                this.setOnClickListener(null);
                break;
            case REVIEW:
                mActionButton.setVisibility(VISIBLE);
                mActionButton.setText(R.string.prompts_review);

                // The listener checks mCallback when clicked, not when created, so replacing the
                // callback later redirects the clicks.
                OnClickListener reviewOnClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.didClickReview(PromptStatusBarLayout.this);
                        }
                    }
                };
                mActionButton.setOnClickListener(reviewOnClickListener);
                // Registering on the strip as well makes the whole bar tappable.
                this.setOnClickListener(reviewOnClickListener);
                break;
            case EDIT:
                mActionButton.setVisibility(VISIBLE);
                mActionButton.setText(R.string.prompts_edit);

                OnClickListener editOnClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.didClickEdit(PromptStatusBarLayout.this);
                        }
                    }
                };

                mActionButton.setOnClickListener(editOnClickListener);
                this.setOnClickListener(editOnClickListener);
                break;
        }
    }

    /**
     * Checks run in order. No prompt hides; a published prompt with no unapproved responses hides
     * for everyone; an archived prompt shows for everyone. Any other state hides when it is
     * NOT_SET or the session is not a teacher's. For example, a student sees an archived prompt's
     * strip but not a scheduled one's.
     */
    public boolean shouldHide() {
        if (mPrompt == null) {
            return true;
        }

        Prompt.State promptState = mPrompt.getState();

        // If current prompt was published and it has no unapproved responses, we should hide PromptStatusBarLayout from the user
        if(mPrompt.unapprovedResponseCount == 0 && promptState == Prompt.State.PUBLISHED) {
            return true;
        }

        //Should definitely always show the status bar for an Archived Prompt
        if (promptState == Prompt.State.ARCHIVED) {
            return false;
        }

        //Only show status bars for teachers
        return promptState == Prompt.State.NOT_SET || !Session.getInstance().isTeacherSession();
    }


    public Prompt getPrompt() {
        return mPrompt;
    }

    public StatusBarCallback getCallback() {
        return mCallback;
    }

    public void setCallback(StatusBarCallback callback) {
        mCallback = callback;
    }
}
