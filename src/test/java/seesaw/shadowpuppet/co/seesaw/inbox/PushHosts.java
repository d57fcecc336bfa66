/*
 * Robolectric shadows replace Play services availability, Firebase's instance id and topic
 * subscription, and the job scheduler's enqueue. Every shadow reads or writes the static fields
 * here, so a test steers them and inspects what the app did through one shared place. seed runs
 * before each subclass test: reset restores the defaults, the two count singletons are cleared,
 * and a teacher, a class, a student and that student's post are added to the backend. Because the
 * fields are static, a test must change playServices or token before the app code asks for them.
 */
package seesaw.shadowpuppet.co.seesaw.inbox;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;

import seesaw.shadowpuppet.co.seesaw.LegacyAppTest;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;

/**
 * Stand-ins for the hosts that push notifications go through, answering from what a test gives
 * them: Play services (present unless a test says not), Firebase's instance id (the token the test sets) and topic
 * subscriptions (kept), and the job scheduler (keeps each job's work for the test to run). The inbox
 * and push tests run on them, with a teacher's class and a post.
 */
@Config(shadows = {PushHosts.PlayServices.class, PushHosts.InstanceId.class, PushHosts.Messaging.class, PushHosts.JobScheduler.class})
public abstract class PushHosts extends LegacyAppTest {
    // Read on every availability check: true answers SUCCESS and false answers SERVICE_MISSING.
    public static boolean playServices;
    // Read when getToken is called, not when getInstanceId is called, so a change made in between
    // still shows.
    public static String token;
    // Each topic passed to subscribeToTopic, in call order, with duplicates kept; the field is
    // final, so reset empties the same list rather than replacing it.
    public static final List<String> topics = new ArrayList<>();
    // Work items in the order they were enqueued; nothing here runs them, so a test drains this
    // list itself.
    public static final List<JobWorkItem> work = new ArrayList<>();

    // Set fresh by seed before each test: volcano is a post by a student of room.
    protected Person teacher;
    protected MCClass room;
    protected Item volcano;

    @Before
    public void seed() {
        // Runs first, so the shadows already answer with the defaults when the backend and app
        // code below run.
        reset("token-1");
        // the badge counts are kept in singletons, which outlive the app of one test
        ClassNotificationCountManager.getInstance().reset();
        FamilyNotificationCountManager.getInstance().reset();
        teacher = backend.addTeacher("Ada", "Lovelace", "ada@example.com", "secret");
        room = backend.addClass("Room 4", teacher);
        volcano = backend.addItem(room, backend.addStudent(room, "Sam", "Lee"), "My volcano");
    }

    // Restores every shared field: Play services present, the given token, and no topics or work.
    // Tests that install only some of these shadows call it too.
    public static void reset(String newToken) {
        playServices = true;
        token = newToken;
        topics.clear();
        work.clear();
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class InstanceId {
        @Implementation
        public static FirebaseInstanceId getInstance() {
            // Hands back a new instance on each call in place of the Firebase singleton, so the
            // app's instance calls reach the shadow method below.
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        public Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult gives a task that has already completed, so the app's listeners get
            // the result without waiting on any service; the id is fixed.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "instance";
                }

                @Override
                public String getToken() {
                    return token;
                }
            });
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Implementation
        public static FirebaseMessaging getInstance() {
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        }

        @Implementation
        public Task<Void> subscribeToTopic(String topic) {
            // Recorded before the completed task is returned, so the topic is visible as soon as
            // the app's call returns.
            topics.add(topic);
            return Tasks.forResult(null);
        }
    }

    // Named by class name because JobSchedulerImpl is not part of the public SDK; extending
    // Robolectric's shadow keeps its scheduling behaviour.
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Recorded and then passed to super, so Robolectric's own bookkeeping and return value
            // stay as they would be without this shadow.
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}
