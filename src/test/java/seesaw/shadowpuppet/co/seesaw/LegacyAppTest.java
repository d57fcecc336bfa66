package seesaw.shadowpuppet.co.seesaw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.LegacyBackend;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Base of the legacy app's tests: the backend stand-in runs for each test (the app, set up by
 * SeesawApplication, talks to it), and replies that arrive on other threads are waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LegacyAppTest {
    protected LegacyBackend backend;

    @Before
    public void startBackend() throws Exception {
        // the app's event bus lives as long as the process: screens an earlier test left open
        // would go on answering this test's events
        Field eventBus = AppConfig.class.getDeclaredField("mEventBus");
        eventBus.setAccessible(true);
        eventBus.set(AppConfig.getInstance(), new EventBus());
        backend = new LegacyBackend();
        backend.start();
    }

    @After
    public void stopBackend() throws InterruptedException {
        backend.stop();
        // requests still under way end now, against no server, with what their replies start,
        // and not at the next test's stand-in, which would end its session for this one's token
        for (int i = 0; i < 600 && (i == 0 || requestsUnderWay()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean requestsUnderWay() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("retrofit.")));
    }

    /** Runs the main looper until the condition holds (backend replies come from another thread). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                Thread.sleep(10);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The shown view under root whose text is the given one, else null. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the toolbar's check button. */
    protected static void done(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.right_container)).getChildAt(0).performClick();
    }

    /** Signs the person in as the app does after a log-in reply. */
    protected void signIn(Person person, Session.SessionType type) {
        Session.getInstance().login(backend.account(person), backend.signIn(person), type);
    }
}
