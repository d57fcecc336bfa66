package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.app.JobIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import backend.LegacyBackend;
import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsWebView;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;

import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Base of the compose tests: a teacher signed in with a class of three students, the screens'
 * steps (start the next screen as Android does, hand a result back, press the toolbar's check),
 * the creative-tools page played through its bridge, and three hosts: the camera device,
 * Android's PDF renderer and Android's job runner.
 */
@Config(shadows = {ComposeTest.CameraDevice.class, ComposeTest.PdfPages.class, ComposeTest.JobRunner.class})
public abstract class ComposeTest extends LegacyAppTest {
    /** A few bytes the canvas sends as a page's picture. */
    protected static final String PAGE_PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAAB";

    protected Person teacher;
    protected MCClass room;
    protected Person sam;
    protected Person ana;
    private int messages;

    @Before
    public void teacherWithAClass() throws InterruptedException {
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        sam = backend.addStudent(room, "Sam", "Lee");
        ana = backend.addStudent(room, "Ana", "Ruiz");
        backend.addStudent(room, "Bo", "Chen");
        signIn(teacher, Session.SessionType.TEACHER);
        flags();
        JobRunner.ran = 0;
    }

    /** The backend turns these flags on (with its own) and the app loads them, as the class home does on each visit. */
    protected void flags(String... on) throws InterruptedException {
        for (String name : on) {
            backend.setFeatureFlag(name, true);
        }
        boolean[] loaded = {false};
        Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                loaded[0] = true;
            }
        });
        idleUntil(() -> loaded[0]);
    }

    /** The camera device: it opens, previews and takes the picture the test gives it. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** Android's PDF renderer (its PdfProcessor): the PDF's pages at their sizes in points, read with PDFBox, left blank. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfPages {
        private int[][] sizes;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            try (PDDocument pdf = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes())) {
                sizes = new int[pdf.getNumberOfPages()][];
                for (int i = 0; i < sizes.length; i++) {
                    PDRectangle box = pdf.getPage(i).getMediaBox();
                    sizes[i] = new int[]{(int) box.getWidth(), (int) box.getHeight()};
                }
            }
        }

        @Implementation
        protected int getNumPages() {
            return sizes.length;
        }

        @Implementation
        protected int getPageWidth(int page) {
            return sizes[page][0];
        }

        @Implementation
        protected int getPageHeight(int page) {
            return sizes[page][1];
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
        }
    }

    /**
     * Android's job runner: each job enqueued runs at once in its JobIntentService. (JobIntentService
     * keeps the scheduler it first used for good, so the count of jobs run is kept for all.)
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static int ran;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            try {
                Class<? extends JobIntentService> service = Class.forName(job.getService().getClassName()).asSubclass(JobIntentService.class);
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(Robolectric.buildService(service).create().get(), work.getIntent());
                ran++;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return JobScheduler.RESULT_SUCCESS;
        }
    }

    /** Another app's content provider (a gallery, a sharing app): the files the test gives it, with their types. */
    public static class OtherAppFiles extends ContentProvider {
        static final Map<Uri, String> types = new HashMap<>();
        static final Map<Uri, byte[]> contents = new HashMap<>();

        /** A file of the other app's, as a content Uri. */
        static Uri file(String name, String type, byte[] content) {
            Robolectric.setupContentProvider(OtherAppFiles.class, "other.app");
            Uri uri = Uri.parse("content://other.app/" + name);
            types.put(uri, type);
            contents.put(uri, content);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(uri);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("other", null);
                Files.write(file.toPath(), contents.get(uri));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A PDF of blank pages of these sizes, as PDFBox saves it (its pages in compressed object streams). */
    protected static byte[] pdf(PDRectangle... pages) throws IOException {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (PDRectangle page : pages) {
                pdf.addPage(new PDPage(page));
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** A gallery app that answers GET_CONTENT, as the file picker asks. */
    protected static void installGallery() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.documentsui";
        gallery.activityInfo.name = "Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), gallery);
    }

    /** The screen the activity started, as Android starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    protected static void answer(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The add menu, as the class home opens it. */
    protected static AddItemsActivity addItems() {
        return Robolectric.buildActivity(AddItemsActivity.class, new Intent()).setup().get();
    }

    /** The view of the last dialog shown that shows the text, else null. */
    protected static View inDialog(String text) {
        return ShadowDialog.getLatestDialog() == null ? null : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** What object storage (the stand-in) holds at the URL, or under the upload id. */
    protected static byte[] stored(String urlOrAssetId) throws IOException {
        String url = urlOrAssetId.startsWith("http") ? urlOrAssetId : "http://127.0.0.1:" + LegacyBackend.PORT + "/uploads/" + urlOrAssetId;
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The view showing the text. */
    protected static View button(Activity activity, int text) {
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** Tags Sam and Ana, files the post in no folder, and hands each step's result back; the posted item. */
    protected Item tagAndFile(Activity from) throws Exception {
        TagStudentActivity tag = next(from, TagStudentActivity.class);
        ListView list = tag.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            Person student = ((TagStudentAdapterRowData) list.getItemAtPosition(i)).person;
            if (sam.equals(student) || ana.equals(student)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        done(tag);
        AssignFolderAndSkillsActivity folders = next(tag, AssignFolderAndSkillsActivity.class);
        done(folders);
        idleUntil(folders::isFinishing);
        answer(tag, folders);
        answer(from, tag);
        return (Item) shadowOf(folders).getResultIntent().getSerializableExtra(Constants.UPDATED_ITEM_KEY);
    }

    protected static Set<String> ids(List<Person> people) {
        Set<String> ids = new HashSet<>();
        for (Person person : people) {
            ids.add(person.personId);
        }
        return ids;
    }

    /** Sends the page's message to the canvas's bridge; its message id. */
    protected String send(WebCreativeToolsActivity canvas, String action, String parameters) {
        String messageId = "web-" + (++messages);
        WebView webView = canvas.findViewById(R.id.mobile_creative_tools_web_view);
        ((WebCreativeToolsWebView.DrawingCanvasWebViewMessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .processDrawingCanvasMessage("{\"action\":\"" + action + "\",\"messageId\":\"" + messageId + "\",\"parameters\":" + parameters + "}");
        return messageId;
    }

    /** The canvas's last answer to the page, if it answers the message; else null. */
    protected static String reply(WebCreativeToolsActivity canvas, String messageId) {
        WebView webView = canvas.findViewById(R.id.mobile_creative_tools_web_view);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String start = "nativeBridge.respond(\"" + messageId + "\", ";
        return script != null && script.startsWith(start) ? script.substring(start.length(), script.length() - 2) : null;
    }

    /** The page adds a page's picture; the canvas answers with its asset (a file:// URL). */
    protected String addPicture(WebCreativeToolsActivity canvas) throws Exception {
        return new JSONObject(reply(canvas, send(canvas, "onCameraPictureAdded", "{\"imageDataUrl\":\"" + PAGE_PICTURE + "\"}"))).getString("assetUrl");
    }

    /** The page presses Done on these assets; once they are uploaded the canvas answers with their upload ids. */
    protected JSONObject pressDone(WebCreativeToolsActivity canvas, String... assetUrls) throws Exception {
        String done = send(canvas, "onDoneButtonPressed", "{\"outstandingAssets\":" + new JSONArray(Arrays.asList(assetUrls)) + "}");
        idleUntil(() -> reply(canvas, done) != null);
        return new JSONObject(reply(canvas, done));
    }

    /** The page hands over its finished pages, each a composite picture (an upload id). */
    protected void finishDrafting(WebCreativeToolsActivity canvas, String... compositeImageIds) throws Exception {
        JSONArray pages = new JSONArray();
        for (String id : compositeImageIds) {
            pages.put(new JSONObject().put("obj_type", "canvas").put("composite_image_id", id));
        }
        send(canvas, "finishDraftingDrawingItem", new JSONObject().put("webCollectionUploadData",
                new JSONObject().put("isDraft", false).put("pages", new JSONObject().put("objects", pages))).toString());
    }
}
