package seesaw.shadowpuppet.co.seesaw.views;

import static org.junit.Assert.assertEquals;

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
import seesaw.shadowpuppet.co.seesaw.family.view.widget.BadgedDoubleSidedToggleImageView;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.SegmentedControl;

@RunWith(RobolectricTestRunner.class)
public class SelectionControlsTest {

    @Test
    public void inboxToggleTellsOnlyOfATapOnTheOtherSideAndBadgesEachSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View inbox = activity.getLayoutInflater().inflate(R.layout.fragment_base_inbox_filter, null);
        BadgedDoubleSidedToggleImageView toggle = inbox.findViewById(R.id.inbox_badged_toggle_view);
        int[] toggles = {0};
        toggle.setOnToggleClickListener(() -> toggles[0]++);

        assertEquals(1, toggle.getSelectedSide());
        toggle.findViewById(R.id.toggle_left_side).performClick();
        toggle.findViewById(R.id.toggle_right_side).performClick();
        assertEquals(2, toggle.getSelectedSide());
        assertEquals(1, toggles[0]);
        // A deep link selects in code; the fragment then reloads by itself.
        toggle.setSelectedSide(1);
        assertEquals(1, toggles[0]);

        toggle.setBadgeCount(2, 5);
        toggle.showBadge(2);
        TextView badge = toggle.findViewById(R.id.toggle_right_badge);
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, toggle.findViewById(R.id.toggle_left_badge).getVisibility());
        toggle.hideBadge(2);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void segmentedControlTellsOnlyOfATapOnAnotherSegment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SegmentedControl control = new SegmentedControl(activity, null);
        List<Integer> selected = new ArrayList<>();
        control.setCallback(selected::add);
        control.setSelectedSegment(1);
        control.setElementTitles(new String[] {"To Do", "Done", "Archived"});

        assertEquals("Done", ((TextView) control.getChildAt(1)).getText().toString());
        control.getChildAt(1).performClick();
        control.getChildAt(2).performClick();
        // The feed selects the segment of the filter it reloads with, without a second event.
        control.setSelectedSegment(0);
        assertEquals(List.of(2), selected);
        assertEquals(true, control.getChildAt(0).isSelected());
        assertEquals(false, control.getChildAt(2).isSelected());
    }
}
