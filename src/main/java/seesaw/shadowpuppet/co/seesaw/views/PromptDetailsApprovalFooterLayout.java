package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;

/**
 * The bar under a prompt's responses that tells a teacher how many wait for approval. Its button
 * calls the activity's didTapApproveResponses, which asks about the count kept here.
 */
public class PromptDetailsApprovalFooterLayout extends LinearLayout {
    private TextView mResponseCountTextView;
    private int mResponseCount;

    public PromptDetailsApprovalFooterLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_prompt_details_approval_footer, this);
        setBackgroundResource(R.color.blue_color);
        mResponseCountTextView = findViewById(R.id.response_count_text_view);
    }

    /**
     * Phones get the short text, e.g. "3 to approve"; tablets "3 responses waiting for approval".
     */
    public void setResponseCount(int responseCount) {
        mResponseCount = responseCount;
        Context context = getContext();
        boolean isPhone = AppUtils.isBottomTabLayout(context);
        if (responseCount == 1) {
            mResponseCountTextView.setText(isPhone ? R.string.prompts_waiting_for_approval_single_phone : R.string.prompts_waiting_for_approval_single_tablet);
        } else {
            mResponseCountTextView.setText(context.getString(isPhone ? R.string.prompts_waiting_for_approval_plural_phone : R.string.prompts_waiting_for_approval_plural_tablet, responseCount));
        }
    }

    public int getResponseCount() {
        return mResponseCount;
    }
}
