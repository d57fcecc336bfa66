package seesaw.shadowpuppet.co.seesaw.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController.FeedApprovalStatus;

@RunWith(RobolectricTestRunner.class)
public class ApprovalFootersTest {

    /** Stands for the screens whose handlers the footers' buttons name. */
    public static class HostActivity extends Activity {
        final List<String> taps = new ArrayList<>();
        public void didTapReviewUnapprovedPosts(View view) { taps.add("review posts"); }
        public void didTapApproveAllPosts(View view) { taps.add("approve posts"); }
        public void didTapReviewPendingFamilies(View view) { taps.add("review families"); }
        public void didTapApproveResponses(View view) { taps.add("approve responses"); }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void feedFooterShowsABarPerCountAndItsButtonsFitTheFeedShown() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FeedApprovalFooterLayout footer = new FeedApprovalFooterLayout(activity, null);

        footer.configureUnapprovedPostsLayout(3, FeedApprovalStatus.APPROVED);
        footer.configureUnapprovedFamiliesLayout(0, FeedApprovalStatus.APPROVED);
        assertFalse(footer.isPostsViewHidden());
        assertTrue(footer.isFamiliesViewHidden());
        assertEquals("3 posts to approve", text(footer, R.id.unapproved_posts_text_view));
        // 48dp bar + 8dp spacing, as the feed's bottom padding counts it.
        assertEquals(56, footer.getSingleApprovalViewVerticalSpace());
        footer.findViewById(R.id.review_posts_button).performClick();

        // On the unapproved feed itself the posts bar approves instead of reviewing.
        footer.configureUnapprovedPostsLayout(1, FeedApprovalStatus.UNAPPROVED);
        footer.configureUnapprovedFamiliesLayout(2, FeedApprovalStatus.UNAPPROVED);
        assertEquals("1 post to approve", text(footer, R.id.unapproved_posts_text_view));
        assertEquals(View.GONE, footer.findViewById(R.id.review_posts_button).getVisibility());
        footer.findViewById(R.id.approve_posts_button).performClick();
        assertEquals("2 families waiting for approval", text(footer, R.id.unapproved_families_text_view));
        footer.findViewById(R.id.review_families_button).performClick();

        assertEquals(List.of("review posts", "approve posts", "review families"), activity.taps);
    }

    @Test
    public void promptDetailsFooterKeepsTheCountItShowsForTheApproveButton() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.setContentView(R.layout.activity_prompt_details);
        PromptDetailsApprovalFooterLayout footer = activity.findViewById(R.id.prompt_details_approval_footer);

        footer.setResponseCount(4);
        assertEquals(4, footer.getResponseCount());
        assertEquals("4 to approve", text(footer, R.id.response_count_text_view));
        footer.findViewById(R.id.approve_responses_button).performClick();
        assertEquals(List.of("approve responses"), activity.taps);
    }
}
