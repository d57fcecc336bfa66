package seesaw.shadowpuppet.co.seesaw.utils;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Bases for the screens that show activities in PromptViewLayouts and take their taps: a fragment
 * (the activities feed) and an activity (one activity's details).
 */
public class PromptViewCallbackAbstractImpl {

    public static abstract class PromptViewFragment extends BaseFragment implements PromptViewLayout.PromptViewCallback {
    }

    /**
     * A screen of one activity is where review and a tap on the card lead, so here they do nothing.
     */
    public static abstract class PromptViewActivity extends ToolbarBaseActivity implements PromptViewLayout.PromptViewCallback {

        @Override
        public void handleDidTapReviewForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapBackgroundView(Prompt prompt) {
        }
    }
}
