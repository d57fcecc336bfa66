package seesaw.shadowpuppet.co.seesaw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    @Config(qualifiers = "sw360dp-hdpi")
    public void phonesUseTheBottomTabsAndRoundDpToPixels() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AppUtils.isTablet(context));
        assertTrue(AppUtils.isBottomTabLayout(context));
        assertEquals(2, DimensionUtils.dpToPixels(context, 1f));
        // The title width the drawer leaves: 360dp - 150dp at 1.5 px per dp.
        assertEquals(315, DimensionUtils.dpToPixels(context, DimensionUtils.getSmallestScreenWidthDp(context) - 150));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsUseTheRightPanel() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppUtils.isTablet(context));
        assertFalse(AppUtils.isBottomTabLayout(context));
    }
}
