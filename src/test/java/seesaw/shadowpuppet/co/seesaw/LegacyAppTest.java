package seesaw.shadowpuppet.co.seesaw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.LegacyBackend;
import seesaw.shadowpuppet.co.seesaw.model.Person;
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
        backend = new LegacyBackend();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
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

    /** Signs the person in as the app does after a log-in reply. */
    protected void signIn(Person person, Session.SessionType type) {
        Session.getInstance().login(backend.account(person), backend.signIn(person), type);
    }
}
