package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseMaterialDialogTest {

    @Test
    public void cancellingFollowsTheLastSettingAndTheDestructiveButtonIsRed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseMaterialDialog dialog = new BaseMaterialDialog(activity);
        dialog.setTitle("Delete?");
        dialog.setPositiveButton("Delete", Color.RED, view -> { });
        dialog.setCancellable(false);
        dialog.show();

        assertFalse(shadowOf(dialog.getDialog()).isCancelable());
        assertEquals(Color.RED, dialog.getPositiveButton().getCurrentTextColor());

        // A loading dialog is made cancellable again while it shows.
        dialog.setCancellable(true);
        assertTrue(shadowOf(dialog.getDialog()).isCancelable());
    }
}
