package seesaw.shadowpuppet.co.seesaw.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.LegacyBackend;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/** NetworkAdaptor's calls, one of each family, against the backend stand-in. */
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
            for (int i = 0; i < 1000 && !called; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(called);
            return this;
        }

        T ok() throws InterruptedException {
            await();
            assertNull(error == null ? null : error.getErrorMessage(), error);
            return response;
        }
    }

    @Test
    public void logInChecksThePasswordAndItsTokenOpensTheDashboard() throws Exception {
        Reply<AccountLoginResponse> wrong = new Reply<>();
        NetworkAdaptor.logIn("ada@example.com", "guess", "teacher", wrong);
        assertEquals("The email or password is incorrect.", wrong.await().error.getErrorMessage());
        assertFalse(wrong.error.isNetworkError());

        Reply<AccountLoginResponse> login = new Reply<>();
        NetworkAdaptor.logIn("ada@example.com", "secret", "teacher", login);
        useSession(login.ok().userToken);
        assertEquals(teacher.personId, login.response.person.personId);

        Reply<TeacherDashboardInfoResponse> dashboard = new Reply<>();
        NetworkAdaptor.getTeacherDashboardInfo(dashboard);
        assertEquals("Room 4", dashboard.ok().teacher.teachClassList.get(0).name);
        assertEquals(1, dashboard.response.teacher.teachClassList.get(0).numStudents);
    }

    @Test
    public void createdParentWithTheChildsCodeLogsInWithTheChild() throws Exception {
        Reply<CreateParentResponse> created = new Reply<>();
        NetworkAdaptor.createParent("pat@example.com", "pw", "Pat", "Lee", room.classId, student.personId,
                backend.qrCode(student.personId), null, created);
        assertFalse(created.ok().needApproval);

        Reply<AccountLoginResponse> login = new Reply<>();
        NetworkAdaptor.logIn("pat@example.com", "pw", "parent", login);
        assertEquals(student.personId, login.ok().person.childrenList.get(0).personId);
    }

    @Test
    public void likesAndCommentsReachTheItemAndNotifyItsAuthor() throws Exception {
        useSession(backend.signIn(teacher));
        Reply<EmptyResponse> liked = new Reply<>();
        NetworkAdaptor.likeItem(volcano.itemId, teacher.personId, liked);
        liked.ok();
        Reply<Item> commented = new Reply<>();
        NetworkAdaptor.addComment(volcano.itemId, "Great colours!", teacher.personId, commented);
        assertEquals("Great colours!", commented.ok().comments.get(0).text);
        assertEquals(1, commented.response.numComments);
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "comment.m4a");
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        Reply<Item> spoken = new Reply<>();
        NetworkAdaptor.addComment(volcano.itemId, recording, 3000, teacher.personId, spoken);
        assertEquals("audio", spoken.ok().comments.get(1).commentType);
        assertEquals(3000, spoken.response.comments.get(1).audioDuration, 0);

        Reply<ItemResponse> loaded = new Reply<>();
        NetworkAdaptor.getItem(volcano.itemId, loaded);
        assertEquals(teacher.personId, loaded.ok().item.likeBy.get(0).personId);

        useSession(backend.signIn(student));
        Reply<StudentDashboardInfoResponse> dashboard = new Reply<>();
        NetworkAdaptor.getStudentDashboardInfo(dashboard);
        assertEquals(3, dashboard.ok().counts.get(room.classId).notificationCount);
    }

    @Test
    public void pinningOverAPinnedItemWarnsFirstThenMovesThePin() throws Exception {
        useSession(backend.signIn(teacher));
        Item poem = backend.addItem(room, student, "A poem");
        Reply<PinItemResponse> first = new Reply<>();
        NetworkAdaptor.pinItem(volcano.itemId, room.classId, true, first);
        assertTrue(first.ok().pinnedItem.isPinned);

        Reply<PinItemResponse> warned = new Reply<>();
        NetworkAdaptor.pinItem(poem.itemId, room.classId, true, warned);
        assertTrue(warned.await().error.isWarning());
        assertEquals("Continue", warned.error.getAlertButtonText());

        Reply<PinItemResponse> moved = new Reply<>();
        NetworkAdaptor.pinItem(poem.itemId, room.classId, false, moved);
        assertEquals(poem.itemId, moved.ok().pinnedItem.itemId);
        assertFalse(moved.response.unpinnedItems.findObjectById(volcano.itemId).isPinned);
    }

    @Test
    public void archivedPromptsLeaveThePublishedFeed() throws Exception {
        useSession(backend.signIn(teacher));
        Prompt animals = backend.addPrompt(room, "Draw an animal");
        backend.addPrompt(room, "Count to ten");
        Reply<PromptResponse> archived = new Reply<>();
        NetworkAdaptor.archivePrompt(animals.promptId, archived);
        assertTrue(archived.ok().prompt.isArchived());

        Reply<PromptsFeedResponse> published = new Reply<>();
        NetworkAdaptor.getPromptFeed(room.classId, teacher.personId, Collections.singletonList("published"), null, null, published, null);
        assertEquals("Count to ten", published.ok().promptsList.get(0).name);
        assertEquals(1, published.response.promptsList.size());
        assertNull(published.response.lastKey);
    }

    @Test
    public void classSettingsChangeTheStoredClass() throws Exception {
        useSession(backend.signIn(teacher));
        Reply<SingleClassResponse> changed = new Reply<>();
        NetworkAdaptor.updateClassSettings(room.classId, "parent_access", "1", changed);
        assertTrue(changed.ok().classObject.enableParentAccess);

        Reply<MCClass> loaded = new Reply<>();
        NetworkAdaptor.getClassInfo(room.classId, loaded);
        assertTrue(loaded.ok().enableParentAccess);
    }

    @Test
    public void anUploadRequestTakesTheFileWhichDownloadsBack() throws Exception {
        useSession(backend.signIn(student));
        Reply<RequestAssetResponse> asked = new Reply<>();
        NetworkAdaptor.requestAssetUpload(room.classId, "txt", asked);
        RequestAssetResponse.UploadRequest upload = asked.ok().uploadRequest;

        HttpURLConnection put = (HttpURLConnection) new URL(upload.url).openConnection();
        put.setRequestMethod(upload.method);
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("drawing".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());

        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.txt");
        final boolean[] done = {false};
        NetworkUtils.downloadFiles(Collections.singletonList(upload.url), Collections.singletonList(copy.getPath()),
                new NetworkUtils.NetworkUtilsBatchDownloadListener() {
                    public void didFinishDownloadFiles() {
                        done[0] = true;
                    }

                    public void didFailToDownloadFile(String errorMessage) {
                        throw new AssertionError(errorMessage);
                    }

                    public void updateDownloadProgress(int progress) {
                    }
                });
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals("drawing".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void errorsReachTheCallersFailure() throws Exception {
        Reply<ItemResponse> signedOut = new Reply<>();
        NetworkAdaptor.getItem(volcano.itemId, signedOut);
        assertEquals(611, (int) signedOut.await().error.apiError.errorCode);

        useSession("expired");
        Reply<ItemResponse> expired = new Reply<>();
        NetworkAdaptor.getItem(volcano.itemId, expired);
        assertEquals(610, (int) expired.await().error.apiError.errorCode);
        assertEquals("Your session has expired. Please sign in again.", expired.error.toSummary().message);

        useSession(backend.signIn(teacher));
        Reply<ItemResponse> missing = new Reply<>();
        NetworkAdaptor.getItem("item-0", missing);
        assertEquals("No such post.", missing.await().error.getErrorMessage());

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
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.called);
        assertTrue(cancelled.isCancelled());
    }
}
