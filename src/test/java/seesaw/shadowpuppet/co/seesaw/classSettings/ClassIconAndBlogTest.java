/*
 * Robolectric tests, with a teacher signed in, of the class icon picker and the class blog
 * screens, run against the backend that LegacyAppTest starts. Tests play the camera and the
 * gallery by answering the requests the screens start. takePhoto writes a JPEG to the Uri the
 * capture intent names, and the gallery pick returns a file Uri in the cache. Each change is
 * checked in two places: room as the backend holds it, and the class in Session, after idleUntil
 * has waited for replies from other threads. blog fetches the blog as the backend stores it. The
 * FileProvider path cache is static, so it is cleared before and after each test.
 */
package seesaw.shadowpuppet.co.seesaw.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassIconPickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogAppearanceActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ClassIconAndBlogTest extends TeacherTest {

    /**
     * Encodes an empty 8 × 8 ARGB bitmap at quality 90, giving the backend a real but tiny PNG or
     * JPEG.
     */
    private static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** The camera app, asked to take a photo, saves one where the app said and reports it taken. */
    private static void takePhoto(Activity screen) throws IOException {
        // The screen must have started a capture with request code 110; EXTRA_OUTPUT holds the Uri
        // the photo goes to.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(110, capture.requestCode);
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // openOutputStream takes both content and file Uris, so the photo lands wherever the app
        // pointed.
        try (OutputStream out = screen.getContentResolver().openOutputStream(photo)) {
            out.write(image(Bitmap.CompressFormat.JPEG));
        }
        // Null data: the test expects the app to read the photo from the Uri it gave.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The user has let the app use the camera. */
    private static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** FileProvider keeps the folders of the app it served first, and each test's app has its own. */
    @Before
    @After
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        // A static field, so it is read with a null receiver and its map cleared in place.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @Test
    public void predefinedIconIsPicked() throws InterruptedException {
        // This first icon only makes the picked one the second cell.
        backend.addClassIcon(image(Bitmap.CompressFormat.PNG));
        PredefinedIcon apple = backend.addClassIcon(image(Bitmap.CompressFormat.PNG));
        signInTeacher();
        ClassIconPickerActivity screen = Robolectric.buildActivity(ClassIconPickerActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.activity_class_icon_picker_recyclerview);
        // The icons come from the backend; waits until the adapter is set and both cells are laid
        // out.
        idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 2);

        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Selection moves to the tapped cell alone.
        assertTrue(grid.getChildAt(1).isSelected());
        assertFalse(grid.getChildAt(0).isSelected());
        // After leaving with back, the test expects the picked icon saved on the backend and in
        // the session.
        screen.onBackPressed();

        idleUntil(() -> apple.iconId.equals(room.iconId));
        assertEquals(apple.iconUrl, room.iconUrl);
        assertEquals(apple.iconId, Session.getInstance().getClassObject().iconId);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoTakenBecomesTheIcon() throws Exception {
        allowCamera();
        signInTeacher();
        ClassIconPickerActivity screen = Robolectric.buildActivity(ClassIconPickerActivity.class).setup().get();

        screen.findViewById(R.id.button_use_photo).performClick();
        // Item 1 of the photo dialog starts the camera; item 0 is the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        takePhoto(screen);

        idleUntil(() -> room.iconUrl != null);
        // For an uploaded photo the backend gives the class the same value as icon id and icon
        // URL.
        assertEquals(room.iconUrl, room.iconId);
        // The session's class is updated after the backend, so it is waited for as well.
        idleUntil(() -> room.iconUrl.equals(Session.getInstance().getClassObject().iconUrl));
    }

    @Test
    public void photoFromTheGalleryBecomesTheIcon() throws Exception {
        signInTeacher();
        ClassIconPickerActivity screen = Robolectric.buildActivity(ClassIconPickerActivity.class).setup().get();
        File photo = new File(screen.getCacheDir(), "picked.jpg");
        Files.write(photo.toPath(), image(Bitmap.CompressFormat.JPEG));

        screen.findViewById(R.id.button_use_photo).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery pick must use request code 162; the answer is a file Uri to the photo
        // written above.
        assertEquals(162, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        idleUntil(() -> room.iconUrl != null);
        idleUntil(() -> room.iconUrl.equals(Session.getInstance().getClassObject().iconUrl));
    }

    @Test
    public void blogIsCreatedOnAFreeAddress() throws InterruptedException {
        // A second class with its own teacher; its id serves as an address already taken.
        MCClass other = backend.addClass("Room 5", backend.addTeacher("Bob", "Helper", "bob@example.com", "secret"));
        signInTeacher();
        Activity screen = Robolectric.buildActivity(CreateBlogIntroActivity.class).setup().get();
        EditText address = screen.findViewById(R.id.blog_subdomain_edit_text);
        // The name field starts filled in.
        assertEquals("Room 4", ((EditText) screen.findViewById(R.id.blog_name_edit_text)).getText().toString());

        // The id in upper case is still reported taken, once the check against the backend has
        // answered.
        address.setText(other.classId.toUpperCase());
        idleUntil(() -> address.getError() != null);
        assertEquals("This address is taken.", address.getError().toString());
        screen.findViewById(R.id.create_blog_button).performClick();
        // While the error shows, create does nothing.
        assertTrue(!screen.isFinishing());

        address.setText("room4");
        idleUntil(() -> address.getError() == null);
        // Blog addresses are built on the local backend's address.
        assertEquals("http://127.0.0.1:7998/blog/", BlogController.getBlogUrlPrefix());
        screen.findViewById(R.id.create_blog_button).performClick();

        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Both the backend's class and the session's class are marked as having a blog.
        assertTrue(room.blogEnabled);
        assertTrue(Session.getInstance().getClassObject().blogEnabled);
    }

    @Test
    public void blogIsRenamedAndGetsAHeaderPhotoThatCanBeRemoved() throws Exception {
        allowCamera();
        signInTeacher();
        Activity screen = Robolectric.buildActivity(BlogAppearanceActivity.class).setup().get();

        screen.findViewById(R.id.blog_header_image_button).performClick();
        // Header dialog buttons are found by their text; Take Photo leads to the capture that
        // takePhoto answers.
        headerDialogButton("Take Photo").performClick();
        takePhoto(screen);
        idleUntil(() -> "Header image has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        // The header URL is read from the backend, not from the screen.
        assertNotNull(blog().headerImageUrl);

        screen.findViewById(R.id.blog_header_image_button).performClick();
        headerDialogButton("Remove Image").performClick();
        idleUntil(() -> "Header image has been removed.".equals(ShadowToast.getTextOfLatestToast()));
        // Removing clears it on the backend.
        assertNull(blog().headerImageUrl);

        ((EditText) screen.findViewById(R.id.blog_name_edit_text)).setText("Room 4 News");
        // The new name is saved with the toolbar check.
        done(screen);
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Room 4 News", blog().name);
    }

    /** The class's blog as the backend has it. */
    private Blog blog() throws InterruptedException {
        AtomicReference<Blog> blog = new AtomicReference<>();
        // Asks by the class id; the callback fills blog, which idleUntil waits on.
        NetworkAdaptor.getBlogDashboardInfo(room.classId, null, new NetworkAdaptor.APICallback<BlogDashboardInfo>() {
            @Override
            public void success(BlogDashboardInfo info) {
                blog.set(info.blog);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // A failed request raises an AssertionError carrying the backend's message instead
                // of setting the value.
                throw new AssertionError(error.getErrorMessage());
            }
        });
        idleUntil(() -> blog.get() != null);
        return blog.get();
    }

    private static Button headerDialogButton(String title) {
        // The dialog's view is a LinearLayout whose children are all Buttons; any other child
        // would fail the cast below.
        LinearLayout buttons = (LinearLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (title.contentEquals(((Button) buttons.getChildAt(i)).getText())) {
                return (Button) buttons.getChildAt(i);
            }
        }
        // No button has that text.
        throw new AssertionError("no button " + title);
    }

    @Test
    public void connectedBlogIsOpened() throws InterruptedException {
        MCClass other = backend.addClass("Room 5", backend.addTeacher("Bob", "Helper", "bob@example.com", "secret"));
        // Links the other class's blog to room.
        backend.connectBlog(room, other);
        signInTeacher();
        Activity screen = Robolectric.buildActivity(BlogAppearanceActivity.class).setup().get();

        BlogController.showConnectedBlogDialog(Session.getInstance().getClassObject(), screen);
        ListView blogs = ShadowDialog.getLatestDialog().findViewById(R.id.connected_blogs_list_view);
        // The list fills from the backend and holds two entries once loaded.
        idleUntil(() -> blogs.getAdapter().getCount() == 2);
        // Position 1 is the other class's blog; choosing it switches the feed filters to that
        // blog.
        shadowOf(blogs).performItemClick(1);

        assertEquals(other.blogId, Session.getInstance().getFeedFilters().getBlogId());
        assertEquals("Room 5", Session.getInstance().getFeedFilters().getActiveConnectedBlog().name);
    }
}
