package seesaw.shadowpuppet.co.seesaw.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.HoldStillLayout;

@RunWith(RobolectricTestRunner.class)
public class TimedViewsTest {

    @Test
    public void holdStillCountsDownThenRunsOnceUnlessCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_compose_photo_camera);
        HoldStillLayout holdStill = activity.findViewById(R.id.hold_still_layout);
        TextView countdown = (TextView) holdStill.getChildAt(0);
        int[] pictures = {0};

        holdStill.startTimer(activity, () -> { pictures[0]++; return Unit.INSTANCE; });
        assertEquals("Hold still… 3", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hold still… 1", countdown.getText().toString());
        assertEquals(0, pictures[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pictures[0]);

        // Leaving the screen mid-count takes no picture.
        holdStill.startTimer(activity, () -> { pictures[0]++; return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        holdStill.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pictures[0]);
    }

    @Test
    public void newItemsIndicatorFadesInAndHidesOnlyWhenShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewItemsIndicator indicator = new NewItemsIndicator(activity, null);
        // Fades run only on a view that is on screen.
        activity.setContentView(indicator);
        indicator.setVisibility(View.GONE);


        indicator.hideNewItemsButton();
        assertEquals(View.GONE, indicator.getVisibility());
        indicator.showNewItemsButton();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A show right after a hide wins over the fade-out.
        indicator.hideNewItemsButton();
        indicator.showNewItemsButton();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(1f, indicator.getAlpha(), 0f);

        indicator.hideNewItemsButton();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
