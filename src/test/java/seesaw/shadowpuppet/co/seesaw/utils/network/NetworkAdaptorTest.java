/*
 * Calls NetworkAdaptor's static API directly against a LegacyBackend started fresh for each test
 * and stopped after it, then checks what reaches the callback. A session token is written into the
 * shared preferences the session is read from. Reply records the answer, insisting that it arrives
 * on the main looper while await pumps that looper.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.LegacyBackend;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/** NetworkAdaptor's calls and rules that no screen test reaches, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptorTest {
    private LegacyBackend backend;
    private Person teacher;
    private MCClass room;
    private Person student;
    private Item volcano;

    @Before
    public void startBackend() throws Exception {
        backend = new LegacyBackend();
        backend.start();
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        student = backend.addStudent(room, "Sam", "Lee");
        volcano = backend.addItem(room, student, "My volcano");
        NetworkAdaptor.getInstance().setup(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Stores a session token where Session keeps it. */
    private void useSession(String token) {
        // commit() writes synchronously, so the token is stored before the next call reads it. The
        // value is the session's JSON holding only mSessionToken.
        RuntimeEnvironment.getApplication().getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE).edit()
                .putString("MCSessionDataKey", "{\"mSessionToken\":\"" + token + "\"}").commit();
    }

    /** Records the callback's answer, which must come on the main looper. */
    private static class Reply<T> extends NetworkAdaptor.APICallback<T> {
        T response;
        NetworkAdaptor.Error error;
        boolean called;

        @Override
        public void success(T response) {
            // Fails the test when the adaptor delivers the answer on any looper other than the
            // main one.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.response = response;
            called = true;
        }

        @Override
        public void failure(NetworkAdaptor.Error error) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.error = error;
            called = true;
        }

        Reply<T> await() throws InterruptedException {
            // Polls up to 1000 times with 10 ms sleeps, about ten seconds. Each pass idles the
            // main looper so that a reply posted to it runs.
            for (int i = 0; i < 1000 && !called; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(called);
            return this;
        }

        T ok() throws InterruptedException {
            await();
            // Any error's message becomes the assertion's message, so a failed call shows why.
            assertNull(error == null ? null : error.getErrorMessage(), error);
            return response;
        }
    }

    @Test
    public void anAudioCommentReachesTheItemWithItsDuration() throws Exception {
        useSession(backend.signIn(teacher));
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "comment.m4a");
        // Three bytes are enough: the backend stores the file as sent and takes the duration from
        // the request's audio_duration.
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        Reply<Item> spoken = new Reply<>();
        NetworkAdaptor.addComment(volcano.itemId, recording, 3000, teacher.personId, spoken);
        assertEquals("audio", spoken.ok().comments.get(0).commentType);
        // Sent as 3000 and compared as a double with no tolerance.
        assertEquals(3000, spoken.response.comments.get(0).audioDuration, 0);
    }

    @Test
    public void errorsReachTheCallersFailure() throws Exception {
        // The backend is stopped before the call, so the request can't connect. The expected
        // result is a network error carrying no API error.
        backend.stop();
        Reply<ItemResponse> offline = new Reply<>();
        NetworkAdaptor.getItem(volcano.itemId, offline);
        assertTrue(offline.await().error.isNetworkError());
        assertNull(offline.error.apiError);
    }

    @Test
    public void aCancelledCallbackIsNotCalled() throws Exception {
        useSession(backend.signIn(teacher));
        Reply<ItemResponse> cancelled = new Reply<>();
        NetworkAdaptor.getItem(volcano.itemId, cancelled);
        // Waits while the main looper is idle, that is, until the reply has been posted to it. It
        // then cancels before idling, so the posted reply runs only after cancel.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.called);
    }
}
