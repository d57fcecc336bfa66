package seesaw.shadowpuppet.co.seesaw.family;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.util.concurrent.Executor;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase Instance ID, a host: it hands the app the push token a test gives (TOKEN)
 * instead of asking Firebase's servers for one.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static final String TOKEN = "push-token-of-this-device";

    @Implementation
    protected static FirebaseInstanceId getInstance() throws ClassNotFoundException {
        return Shadow.newInstance(FirebaseInstanceId.class, new Class<?>[]{FirebaseApp.class, Class.forName("com.google.firebase.iid.Metadata"),
                Executor.class, Executor.class, Provider.class, Provider.class, FirebaseInstallationsApi.class}, new Object[7]);
    }

    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName("com.google.firebase.iid.Metadata") Object metadata, Executor tasks, Executor fileIo,
                                   Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "device";
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
