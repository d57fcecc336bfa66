/*
 * Turns each typed backend call into name/value pairs, sends them through one of three generic
 * Retrofit endpoints, and hands the parsed reply to a typed APICallback. Public methods give get
 * or post a path, a reply type and the pairs; those add the stored session token and reach call,
 * which picks query, form or multipart and wraps the callback with reply, whose two outcomes both
 * end in deliver. Every static method goes through the single instance that setup() fills with the
 * context and the Retrofit proxy. A request interceptor adds a feature-flag header to each
 * request, and deliver reads it back from each reply.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.content.Context;

import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CheckBlogSubdomainIsAvailableResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicateItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EditPeopleTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportItemToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportPromptToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.MarkNotificationSeenResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingApprovalResultResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingParentApprovalsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.CreateAnnouncementResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The client for the app's backend. Each call is a GET (reads) or a POST (changes; multipart when a
 * file goes along) to <end point>/api/<path>, with the session's token in the X-Session-Token
 * header. The backend answers with the envelope APIResponse {status, error_dict, response}: the
 * response goes to the callback's success, the error_dict (or a failed connection) to its failure,
 * both on the main looper, and a cancelled callback hears nothing. setup() must run first.
 */
public class NetworkAdaptor {
    private static final String TOKEN_HEADER = "X-Session-Token";
    /**
     * One Gson does every conversion: it turns non-text params into JSON in call and parses
     * replies in deliver. Gson instances are thread-safe, so callers on any thread can share it.
     */
    private static final Gson GSON = new Gson();
    /**
     * A bare Class cannot express Map<String, Object>, so the anonymous TypeToken subclass
     * captures it. getFeatureFlags passes it so the envelope's response parses into a map of flag
     * names to values.
     */
    private static final Type FLAGS_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * The static methods reach mContext and mApi only through this object, so setup() must be
     * called on it before any request. Until then sessionToken() and call() throw a
     * NullPointerException on the null fields.
     */
    private static NetworkAdaptor ourInstance = new NetworkAdaptor();

    public static NetworkAdaptor getInstance() {
        return ourInstance;
    }

    /**
     * All backend paths share three generic methods. The path is inserted with encode = false, so
     * "class/settings" keeps its slash as a path separator instead of being escaped. Each returns
     * the raw Response to a Callback, so deliver can parse it against a type chosen per call, and
     * the void return makes Retrofit run it asynchronously.
     */
    interface Api {
        /**
         * The fields become the query string. call has already dropped the null values.
         */
        @GET("/api/{path}")
        void get(@Path(value = "path", encode = false) String path, @Header(TOKEN_HEADER) String token, @QueryMap Map<String, String> params, Callback<Response> callback);

        /**
         * The fields become a form-encoded body. This is used when no param is a File.
         */
        @FormUrlEncoded
        @POST("/api/{path}")
        void post(@Path(value = "path", encode = false) String path, @Header(TOKEN_HEADER) String token, @FieldMap Map<String, String> params, Callback<Response> callback);

        /**
         * Used when at least one param is a File. Files go as TypedFile parts and every other
         * value as a TypedString part.
         */
        @Multipart
        @POST("/api/{path}")
        void upload(@Path(value = "path", encode = false) String path, @Header(TOKEN_HEADER) String token, @PartMap Map<String, Object> parts, Callback<Response> callback);
    }

    /**
     * What a call calls back with. A cancelled callback is told nothing more.
     */
    public static abstract class APICallback<T> {
        /**
         * Volatile, because cancel() may run on any thread while deliver reads the flag on the
         * main thread. Cancelling only stops delivery: the request is still sent, and deliver
         * still reads the flag header from its reply.
         */
        private volatile boolean mCancelled;

        /**
         * Per request, deliver calls exactly one of success or failure, unless the callback is
         * null or cancelled. The value passed is the envelope's response field, so it is null when
         * the reply carries none.
         */
        public abstract void success(T response);

        public abstract void failure(Error error);

        /**
         * Call this when the screen no longer wants the result, e.g. when it closes. A request
         * already in flight still completes on the server.
         */
        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }

    /**
     * A failed call: the server's error (apiError), or no usable reply, e.g. no connection.
     */
    public static class Error {
        /**
         * Null when the reply had no error_dict, e.g. a dropped connection or a body that was not
         * an envelope.
         */
        public APIError apiError;
        /**
         * True only when Retrofit classed the failure as NETWORK, i.e. the connection itself
         * failed. An HTTP error status or an unparseable body leaves it false.
         */
        private final boolean mIsNetworkError;
        private final String mMessage;

        /**
         * Both arguments may be null. deliver passes the server's error with a null cause when a
         * successful HTTP reply carried error_dict. It passes a null apiError with a null cause
         * when a successful HTTP reply held no usable envelope, which gives the generic message.
         */
        Error(APIError apiError, RetrofitError cause) {
            this.apiError = apiError;
            mIsNetworkError = cause != null && cause.getKind() == RetrofitError.Kind.NETWORK;
            // The fallback message is chosen in a fixed order: network failure, then an HTTP
            // status, then the generic text. For example, a 503 reply with an HTML body has a
            // cause with a response, so the message reads "The server answered 503. Please try
            // again."
            if (mIsNetworkError) {
                mMessage = "Please check your internet connection and try again.";
            } else if (cause != null && cause.getResponse() != null) {
                mMessage = "The server answered " + cause.getResponse().getStatus() + ". Please try again.";
            } else {
                mMessage = "Something went wrong. Please try again.";
            }
        }

        /**
         * The server's title is used when it sent one. Otherwise "Network Error" for a failed
         * connection, else "Error".
         */
        public String getErrorTitle() {
            if (apiError != null && apiError.errorTitle != null) {
                return apiError.errorTitle;
            }
            return mIsNetworkError ? "Network Error" : "Error";
        }

        /**
         * The server's message wins over the local one that the constructor chose.
         */
        public String getErrorMessage() {
            return apiError != null && apiError.errorMessage != null ? apiError.errorMessage : mMessage;
        }

        public boolean isNetworkError() {
            return mIsNetworkError;
        }

        /**
         * pinItem and pinPrompt can get a warning instead of a hard failure. The caller can show
         * it and retry, as pinPrompt's comment describes.
         */
        public boolean isWarning() {
            return apiError != null && apiError.isWarning;
        }

        /**
         * Null when there is no server error. The server's error may also carry no button text.
         */
        public String getAlertButtonText() {
            return apiError == null ? null : apiError.getAlertButtonText();
        }

        public boolean isDestructive() {
            return apiError != null && apiError.getAlertButtonIsDestructive();
        }

        /**
         * Keeps just the two strings. ErrorSummary can be serialized, unlike Error with its
         * APIError, so it can outlive the call.
         */
        public ErrorSummary toSummary() {
            return new ErrorSummary(getErrorTitle(), getErrorMessage());
        }
    }

    /**
     * What is kept of an error once the call is over.
     */
    public static class ErrorSummary implements Serializable {
        public final String title;
        public final String message;

        public ErrorSummary(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * The application context, so the static singleton holds no Activity. It is used only to read
     * the session preferences.
     */
    private Context mContext;
    private String mApiEndPoint;
    private Api mApi;

    /**
     * Builds the Retrofit proxy. A cached thread pool runs the HTTP work, and MainThreadExecutor
     * runs the callbacks on the main looper. The interceptor puts the feature-flag var id on every
     * request. Calling setup again replaces the proxy for later calls.
     */
    public void setup(Context context) {
        mContext = context.getApplicationContext();
        // The endpoint comes from resources, so each build flavour or configuration can point
        // elsewhere without code changes.
        mApiEndPoint = context.getString(R.string.legacy_api_endpoint);
        mApi = new RestAdapter.Builder()
                .setEndpoint(mApiEndPoint)
                .setClient(new OkClient())
                .setExecutors(Executors.newCachedThreadPool(), new MainThreadExecutor())
                .setRequestInterceptor(FeatureFlagManager.getInstance()::addVarIdToRequestHeaderWithEncoding)
                .build()
                .create(Api.class);
    }

    public String getApiEndPoint() {
        return mApiEndPoint;
    }

    /**
     * The token of the signed-in session, as Session.synchronize() keeps it: its SessionData as
     * JSON under MCSessionDataKey in the SEESAW-PARENTS preferences.
     */
    private static String sessionToken() {
        // The preferences are read on every request. A login or logout that Session has saved
        // therefore applies to the next call, without telling this class. With nothing stored the
        // token is null.
        String data = ourInstance.mContext.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE).getString("MCSessionDataKey", null);
        // Only the mSessionToken field of the stored JSON is read; the rest of the session data is
        // ignored here.
        JsonElement token = data == null ? null : JsonParser.parseString(data).getAsJsonObject().get("mSessionToken");
        // A missing field and an explicit JSON null both give a null token.
        return token == null || token.isJsonNull() ? null : token.getAsString();
    }

    /**
     * Reads go with the signed-in session's token. Only addChild passes a token of its own,
     * through call.
     */
    private static <T> void get(String path, Type type, APICallback<T> callback, Object... params) {
        call(true, sessionToken(), path, type, callback, params);
    }

    /**
     * Changes go with the signed-in session's token, the same way as get.
     */
    private static <T> void post(String path, Type type, APICallback<T> callback, Object... params) {
        call(false, sessionToken(), path, type, callback, params);
    }

    /**
     * params are name, value pairs; null values are left out, files make the POST multipart, and
     * values other than text, numbers, booleans and enums go as JSON.
     */
    private static <T> void call(boolean isGet, String token, String path, Type type, APICallback<T> callback, Object... params) {
        // Both maps are filled for every value, because whether the request is a form or multipart
        // is known only after all params are seen. LinkedHashMap keeps the params in the order the
        // caller gave them.
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Object> parts = new LinkedHashMap<>();
        boolean hasFile = false;
        // Steps in pairs, so params must hold an even count with a String at each even index. An
        // odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            Object value = params[i + 1];
            String name = (String) params[i];
            if (value instanceof File) {
                hasFile = true;
                // The MIME type is guessed from the file name: "photo.jpg" gives image/jpeg. A
                // name with no known extension falls back to application/octet-stream.
                String mimeType = URLConnection.guessContentTypeFromName(((File) value).getName());
                parts.put(name, new TypedFile(mimeType != null ? mimeType : "application/octet-stream", (File) value));
            } else if (value != null) {
                // Text, numbers and booleans go as their plain string: approve 1 gives "1", true
                // gives "true". An enum goes as Gson's name for it, the constant's name unless it
                // carries @SerializedName. Lists, maps and other objects go as JSON text, e.g. the
                // list ["a","b"] becomes the string ["a","b"] in one field.
                String text = value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value)
                        : value instanceof Enum ? GSON.toJsonTree(value).getAsString() : GSON.toJson(value);
                fields.put(name, text);
                parts.put(name, new TypedString(text));
            }
        }
        // One adapter serves whichever of the three request kinds is chosen below.
        Callback<Response> reply = reply(type, callback);
        // A GET sends only fields as the query, so File values play no part in it.
        if (isGet) {
            ourInstance.mApi.get(path, token, fields, reply);
        } else if (hasFile) {
            ourInstance.mApi.upload(path, token, parts, reply);
        } else {
            ourInstance.mApi.post(path, token, fields, reply);
        }
    }

    /**
     * Adapts Retrofit's callback to APICallback. Both outcomes go to deliver, because a failed
     * HTTP status can still carry an envelope with error_dict that the user should see.
     */
    private static <T> Callback<Response> reply(final Type type, final APICallback<T> callback) {
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response sameResponse) {
                deliver(response, null, type, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                // The response is null for a failed connection and present for an HTTP error
                // status. deliver handles both cases.
                deliver(error.getResponse(), error, type, callback);
            }
        };
    }

    /**
     * Runs on the main thread, by the callback executor set in setup. It picks failure or success
     * from the parsed envelope and the Retrofit cause.
     */
    private static <T> void deliver(Response response, RetrofitError cause, Type type, APICallback<T> callback) {
        if (response != null) {
            // Runs before the callback checks, so replies to logs, with a null callback, and to
            // cancelled calls still update the flag var id.
            FeatureFlagManager.getInstance().setVarIdFromHeadersWithDecoding(response.getHeaders());
        }
        // The log calls pass a null callback, so their reply is dropped here once the header is
        // read.
        if (callback == null || callback.isCancelled()) {
            return;
        }
        APIResponse<T> reply = null;
        try {
            if (response != null && response.getBody() != null) {
                // The envelope's type is built per call: ItemResponse.class becomes
                // APIResponse<ItemResponse>, so reply.response arrives already typed.
                reply = GSON.fromJson(new InputStreamReader(response.getBody().in(), StandardCharsets.UTF_8),
                        TypeToken.getParameterized(APIResponse.class, type).getType());
            }
        } catch (Exception e) {
            // not an envelope: the failure below tells what the connection did
        }
        // The server's error_dict wins whatever the HTTP status. With a 2xx status, cause is null
        // and the message falls to the server's text or the generic one.
        if (reply != null && reply.error != null) {
            Error error = new Error(reply.error, cause);
            // the session is over (expired or signed out elsewhere): open screens go back to the start
            if (reply.error.isAuthError()) {
                Session.getInstance().logout();
                AppConfig.getInstance().getEventBus().post(new Session.SessionDidExpireEvent(error));
            }
            callback.failure(error);
        } else if (reply != null && cause == null) {
            callback.success(reply.response);
        } else {
            // Covers a failed connection, a body that is not an envelope, and an error status with
            // no error_dict. Here only the Retrofit cause shapes the message.
            callback.failure(new Error(null, cause));
        }
    }

    private static List<String> personIds(Set<Person> people) {
        // Collections2.transform returns a lazy view. Copying it into an ArrayList gives Gson a
        // plain list, so {p1, p2} goes as the JSON array ["p1","p2"], in the set's iteration
        // order.
        return new ArrayList<>(Collections2.transform(people, person -> person.personId));
    }

    private static List<String> tagIds(Set<Tag> tags) {
        // The same as personIds, for tag ids.
        return new ArrayList<>(Collections2.transform(tags, tag -> tag.tagId));
    }

    // Accounts

    public static void getFeatureFlags(APICallback<Map<String, Object>> callback) {
        get("feature_flags", FLAGS_TYPE, callback);
    }

    public static void logIn(String email, String password, String role, APICallback<AccountLoginResponse> callback) {
        // Sent with whatever session token is stored, which is null before the first sign-in.
        post("account/login", AccountLoginResponse.class, callback, "email", email, "password", password, "role", role);
    }

    public static void scanAddChildQRCode(String qrCode, APICallback<AddChildQRCodeResponse> callback) {
        get("account/qr_code", AddChildQRCodeResponse.class, callback, "qr_code", qrCode);
    }

    /**
     * For a parent who has no session yet: authToken is the token the log-in gave.
     */
    public static void addChild(String classId, String childPersonId, String qrCode, String authToken, APICallback<AddChildResponse> callback) {
        // Uses call directly so the token from a fresh log-in is sent instead of the stored
        // session's. A null qrCode or classId is left out of the form.
        call(false, authToken, "account/add_child", AddChildResponse.class, callback, "class_id", classId, "person_id", childPersonId, "qr_code", qrCode);
    }

    public static void addChild(String classId, String childPersonId, String qrCode, APICallback<AddChildResponse> callback) {
        // For a parent already signed in: the stored session's token is used.
        addChild(classId, childPersonId, qrCode, sessionToken(), callback);
    }

    public static void createParent(String email, String password, String firstName, String lastName, String classId, String childPersonId,
                                    String qrCode, String dataProtectionRequirements, APICallback<CreateParentResponse> callback) {
        // A null dataProtectionRequirements or qrCode is left out rather than sent empty.
        post("account/create_parent", CreateParentResponse.class, callback, "email", email, "password", password, "first_name", firstName,
                "last_name", lastName, "class_id", classId, "person_id", childPersonId, "qr_code", qrCode, "data_protections", dataProtectionRequirements);
    }

    // Dashboards

    public static void getTeacherDashboardInfo(APICallback<TeacherDashboardInfoResponse> callback) {
        get("dashboard/teacher", TeacherDashboardInfoResponse.class, callback);
    }

    /**
     * The reply type decides what the envelope's response is parsed into. The path and callback
     * type must therefore match each other.
     */
    public static void getStudentDashboardInfo(APICallback<StudentDashboardInfoResponse> callback) {
        get("dashboard/student", StudentDashboardInfoResponse.class, callback);
    }

    /**
     * classId goes as a query parameter, the same as in the other class reads below.
     */
    public static void getClassDashboardInfo(String classId, APICallback<ClassDashboardInfoResponse> callback) {
        get("dashboard/class", ClassDashboardInfoResponse.class, callback, "class_id", classId);
    }

    /**
     * No params: the signed-in parent is known to the server from the session token alone.
     */
    public static void getFamilyDashboardInfo(APICallback<ParentDashboardInfoResponse> callback) {
        get("dashboard/family", ParentDashboardInfoResponse.class, callback);
    }

    // Classes

    public static void getClassInfo(String classId, APICallback<MCClass> callback) {
        get("class", MCClass.class, callback, "class_id", classId);
    }

    public static void updateClassSettings(String classId, String settingKey, String value, APICallback<SingleClassResponse> callback) {
        // Wraps one key and value into a map, so a single setting travels the same way as several:
        // as the JSON text {"key":"value"} in the settings field.
        updateMultipleClassSettings(classId, Collections.singletonMap(settingKey, value), callback);
    }

    public static void updateMultipleClassSettings(String classId, Map<String, String> settings, APICallback<SingleClassResponse> callback) {
        // The whole map goes as one field of JSON text, not as separate form fields.
        post("class/settings", SingleClassResponse.class, callback, "class_id", classId, "settings", settings);
    }

    /**
     * A GET: the class icons come back with the class_id sent as a query parameter.
     */
    public static void getClassIcons(String classId, APICallback<PredefinedIconsResponse> callback) {
        get("class/icons", PredefinedIconsResponse.class, callback, "class_id", classId);
    }

    /**
     * Package-private. The File makes the request multipart, with an "icon" part whose type is
     * guessed from the name, e.g. "icon.jpg" gives image/jpeg.
     */
    static void uploadClassIcon(File jpeg, APICallback<PredefinedIcon> callback) {
        post("class/icon_upload", PredefinedIcon.class, callback, "icon", jpeg);
    }

    /**
     * The class's student list, requested with class_id as a query parameter.
     */
    public static void getStudents(String classId, APICallback<StudentListResponse> callback) {
        get("class/students", StudentListResponse.class, callback, "class_id", classId);
    }

    public static void removeTeacher(String classId, String teacherPersonId, APICallback<EmptyResponse> callback) {
        // Which teacher is removed is given by person_id; the session token names who asks.
        post("class/remove_teacher", EmptyResponse.class, callback, "class_id", classId, "person_id", teacherPersonId);
    }

    public static void inviteCoTeacher(String classId, String email, String inviterPersonId, APICallback<EmptyResponse> callback) {
        // inviterPersonId goes as person_id, next to the invited email.
        post("class/invite_teacher", EmptyResponse.class, callback, "class_id", classId, "email", email, "person_id", inviterPersonId);
    }

    /**
     * The parents waiting for approval in the class, requested by class_id.
     */
    public static void getPendingParentApproval(String classId, APICallback<PendingParentApprovalsResponse> callback) {
        get("class/pending_parents", PendingParentApprovalsResponse.class, callback, "class_id", classId);
    }

    /**
     * approve is 1 to approve, 0 to decline.
     */
    public static void sendParentApprovalResult(String classId, String parentPersonId, String studentPersonId, int approve, APICallback<PendingApprovalResultResponse> callback) {
        // approve goes as "1" or "0", as call turns numbers into their decimal string.
        post("class/parent_approval", PendingApprovalResultResponse.class, callback, "class_id", classId, "parent_id", parentPersonId,
                "student_id", studentPersonId, "approve", approve);
    }

    public static void mergeStudents(String classId, String studentId, String targetStudentId, APICallback<EmptyResponse> callback) {
        // Both student ids are required by this call; a null one is simply not sent.
        post("class/merge_students", EmptyResponse.class, callback, "class_id", classId, "student_id", studentId, "target_student_id", targetStudentId);
    }

    public static void removeTag(String classId, String tagId, APICallback<EmptyResponse> callback) {
        // Names the folder by id; the class is sent alongside.
        post("class/remove_tag", EmptyResponse.class, callback, "class_id", classId, "tag_id", tagId);
    }

    /**
     * type is "class", "family" or "class::family"; attachmentItemId may be null.
     */
    public static void createAnnouncement(String classId, String content, String type, String attachmentItemId, APICallback<CreateAnnouncementResponse> callback) {
        // A null attachmentItemId drops item_id from the form, so no attachment is sent.
        post("class/announcement", CreateAnnouncementResponse.class, callback, "class_id", classId, "content", content, "type", type,
                "item_id", attachmentItemId);
    }

    // Items and comments

    public static void getItem(String itemId, APICallback<ItemResponse> callback) {
        get("item", ItemResponse.class, callback, "item_id", itemId);
    }

    /**
     * forEditing goes as "true" or "false".
     */
    public static void getItem(String itemId, boolean forEditing, APICallback<ItemResponse> callback) {
        get("item", ItemResponse.class, callback, "item_id", itemId, "for_editing", forEditing);
    }

    /**
     * Reads the item through the class blog's path instead of the journal's.
     */
    public static void getPublicBlogItem(String itemId, String classId, APICallback<ItemResponse> callback) {
        get("blog/item", ItemResponse.class, callback, "item_id", itemId, "class_id", classId);
    }

    /**
     * like and unlike differ only in path; both send the item and the person.
     */
    public static void likeItem(String itemId, String personId, APICallback<EmptyResponse> callback) {
        post("item/like", EmptyResponse.class, callback, "item_id", itemId, "person_id", personId);
    }

    public static void unlikeItem(String itemId, String personId, APICallback<EmptyResponse> callback) {
        post("item/unlike", EmptyResponse.class, callback, "item_id", itemId, "person_id", personId);
    }

    /**
     * A text comment. The reply is the updated Item, not just an acknowledgement.
     */
    public static void addComment(String itemId, String text, String personId, APICallback<Item> callback) {
        post("item/comment", Item.class, callback, "item_id", itemId, "text", text, "person_id", personId);
    }

    public static void addComment(String itemId, File audio, long durationMs, String personId, APICallback<Item> callback) {
        // The audio File makes this multipart, with the text fields as parts beside it. durationMs
        // goes as a decimal string of milliseconds.
        post("item/comment", Item.class, callback, "item_id", itemId, "audio", audio, "audio_duration", durationMs, "person_id", personId);
    }

    public static void addBlogComment(String classId, String itemId, String text, String personId, APICallback<Item> callback) {
        // The same as addComment, but through the blog path, with class_id added.
        post("blog/comment", Item.class, callback, "class_id", classId, "item_id", itemId, "text", text, "person_id", personId);
    }

    public static void addBlogComment(String classId, String itemId, File audio, long durationMs, String personId, APICallback<Item> callback) {
        // The blog version of the audio comment: also multipart because of the File.
        post("blog/comment", Item.class, callback, "class_id", classId, "item_id", itemId, "audio", audio, "audio_duration", durationMs, "person_id", personId);
    }

    /**
     * languageCode goes in the "language" query parameter.
     */
    public static void translateComments(String itemId, String languageCode, APICallback<CommentsTranslationResponse> callback) {
        get("item/translate_comments", CommentsTranslationResponse.class, callback, "item_id", itemId, "language", languageCode);
    }

    /**
     * With shouldCheckForPromo the server may answer with a warning first (Error.isWarning()).
     */
    public static void pinItem(String itemId, String classId, boolean shouldCheckForPromo, APICallback<PinItemResponse> callback) {
        // The check flag goes as "true" or "false" in the "check" field.
        post("item/pin", PinItemResponse.class, callback, "item_id", itemId, "class_id", classId, "check", shouldCheckForPromo);
    }

    public static void unPinItem(String itemId, String classId, APICallback<ItemResponse> callback) {
        // Answers with the item as it stands after unpinning.
        post("item/unpin", ItemResponse.class, callback, "item_id", itemId, "class_id", classId);
    }

    public static void deleteItem(String itemId, APICallback<EmptyResponse> callback) {
        // The reply carries no data: success means the item was deleted.
        post("item/delete", EmptyResponse.class, callback, "item_id", itemId);
    }

    public static void duplicateItem(String itemId, String personId, APICallback<DuplicateItemResponse> callback) {
        // personId goes with the item id, so the server knows who the copy is for.
        post("item/duplicate", DuplicateItemResponse.class, callback, "item_id", itemId, "person_id", personId);
    }

    public static void updateItemDate(String itemId, double createDateSeconds, APICallback<EmptyResponse> callback) {
        // createDateSeconds is a double, sent by String.valueOf, as the create_date field.
        post("item/date", EmptyResponse.class, callback, "item_id", itemId, "create_date", createDateSeconds);
    }

    public static void editItemPeopleTags(String itemId, Set<Person> toTag, Set<Person> toUntag, APICallback<EditPeopleTagsResponse> callback) {
        // Both sets go as JSON arrays of person ids. An empty set sends [].
        post("item/people_tags", EditPeopleTagsResponse.class, callback, "item_id", itemId, "add", personIds(toTag), "remove", personIds(toUntag));
    }

    public static void addItemToBlog(String itemId, APICallback<ItemResponse> callback) {
        // Publishing and unpublishing share the path; only the published flag differs.
        post("item/blog", ItemResponse.class, callback, "item_id", itemId, "published", true);
    }

    public static void removeItemFromBlog(String itemId, APICallback<ItemResponse> callback) {
        // The reverse of addItemToBlog: the published flag goes as "false".
        post("item/blog", ItemResponse.class, callback, "item_id", itemId, "published", false);
    }

    /**
     * A GET for the email a parent can use to ask about the item.
     */
    public static void getParentQuestionEmail(String itemId, APICallback<EmailResponse> callback) {
        get("item/question_email", EmailResponse.class, callback, "item_id", itemId);
    }

    /**
     * A POST with the item id only; the result type describes the export.
     */
    public static void exportItemToPdf(String itemId, APICallback<ExportItemToPdfResponse> callback) {
        post("item/export_pdf", ExportItemToPdfResponse.class, callback, "item_id", itemId);
    }

    // Uploads and links

    public static void requestAssetUpload(String classId, String assetExtension, APICallback<RequestAssetResponse> callback) {
        // The extension goes as given, without changes.
        post("asset/request_upload", RequestAssetResponse.class, callback, "class_id", classId, "extension", assetExtension);
    }

    /**
     * url goes as a query parameter, so Retrofit encodes it into the query string.
     */
    public static void getLinkDetails(String url, APICallback<LinkDetailsResponse> callback) {
        get("link_details", LinkDetailsResponse.class, callback, "url", url);
    }

    // Prompts (activities)

    /**
     * states are Prompt.State API strings; paginationToken is the last reply's last_key, null for the
     * first page.
     */
    public static void getPromptFeed(String classId, String personId, List<String> states, String paginationToken, String folderTagId,
                                     APICallback<PromptsFeedResponse> callback, PromptsUtils.FilterType filterType) {
        get("prompts", PromptsFeedResponse.class, callback, "class_id", classId, "person_id", personId, "states", states,
                "last_key", paginationToken, "tag_id", folderTagId, "filter", filterType == null ? null : filterType.name());
    }

    /**
     * noonTimestamp and count are numbers, so they go as decimal strings.
     */
    public static void getPromptFeedForDate(String classId, String studentId, String tagId, long noonTimestamp, int count, APICallback<PromptsFeedResponse> callback) {
        get("prompts/date", PromptsFeedResponse.class, callback, "class_id", classId, "person_id", studentId, "tag_id", tagId,
                "date", noonTimestamp, "count", count);
    }

    /**
     * Reads one prompt by its id.
     */
    public static void getUserPromptById(String promptId, APICallback<PromptResponse> callback) {
        get("prompt", PromptResponse.class, callback, "prompt_id", promptId);
    }

    /**
     * Checks first (the server may warn) when isPromptFromClass; the retry after a warning passes
     * false.
     */
    public static void pinPrompt(String promptId, String classId, boolean isPromptFromClass, APICallback<PinPromptResponse> callback) {
        // isPromptFromClass goes as "check", "true" or "false".
        post("prompt/pin", PinPromptResponse.class, callback, "prompt_id", promptId, "class_id", classId, "check", isPromptFromClass);
    }

    public static void unpinPrompt(String promptId, String classId, APICallback<PromptResponse> callback) {
        // Answers with the prompt after unpinning.
        post("prompt/unpin", PromptResponse.class, callback, "prompt_id", promptId, "class_id", classId);
    }

    public static void archivePrompt(String promptId, APICallback<PromptResponse> callback) {
        // Archiving and unarchiving share the path; the archived flag decides which.
        post("prompt/archive", PromptResponse.class, callback, "prompt_id", promptId, "archived", true);
    }

    public static void unarchivePrompt(String promptId, APICallback<PromptResponse> callback) {
        // The reverse of archivePrompt: the archived flag goes as "false".
        post("prompt/archive", PromptResponse.class, callback, "prompt_id", promptId, "archived", false);
    }

    public static void deletePrompt(String promptId, APICallback<EmptyResponse> callback) {
        // The reply carries no data: success means the prompt was deleted.
        post("prompt/delete", EmptyResponse.class, callback, "prompt_id", promptId);
    }

    /**
     * The flag goes as the from_class query value.
     */
    public static void getPromptSharePayload(String promptId, boolean isPromptFromClass, APICallback<PromptSharePayload> callback) {
        get("prompt/share", PromptSharePayload.class, callback, "prompt_id", promptId, "from_class", isPromptFromClass);
    }

    public static void exportPromptToPdf(String promptId, APICallback<ExportPromptToPdfResponse> callback) {
        // Like exportItemToPdf, but for a prompt.
        post("prompt/export_pdf", ExportPromptToPdfResponse.class, callback, "prompt_id", promptId);
    }

    public static void editPromptFolderTags(String promptId, Set<Tag> removedTags, Set<Tag> addedTags, APICallback<PromptResponse> callback) {
        // Both sets go as JSON arrays of tag ids, removals first in the form.
        post("prompt/tags", PromptResponse.class, callback, "prompt_id", promptId, "remove", tagIds(removedTags), "add", tagIds(addedTags));
    }

    /**
     * The link id goes as link_id.
     */
    public static void getPromptStudentLinkInfo(String studentLinkId, APICallback<PromptStudentLinkInfoResponse> callback) {
        get("prompt/student_link", PromptStudentLinkInfoResponse.class, callback, "link_id", studentLinkId);
    }

    // Calendars (dates are seconds)

    public static void getClassCalendarCounts(String classId, String studentId, String folderTagId, APICallback<CalendarCountResponse> callback) {
        get("calendar/counts", CalendarCountResponse.class, callback, "class_id", classId, "person_id", studentId, "tag_id", folderTagId);
    }

    /**
     * The same path as the class counts. The extra family=true field is the only difference.
     */
    public static void getParentCalendarCounts(String childClassId, String childId, String folderTagId, APICallback<CalendarCountResponse> callback) {
        get("calendar/counts", CalendarCountResponse.class, callback, "class_id", childClassId, "person_id", childId, "tag_id", folderTagId, "family", true);
    }

    /**
     * start and end go as decimal strings of seconds.
     */
    public static void getPromptCalendarCounts(String classId, String studentId, String promptTagId, long start, long end, APICallback<CalendarCountResponse> callback) {
        get("calendar/prompt_counts", CalendarCountResponse.class, callback, "class_id", classId, "person_id", studentId, "tag_id", promptTagId,
                "start", start, "end", end);
    }

    /**
     * The class view of a day's items: no family flag is sent.
     */
    public static void getClassCalendarItems(String classId, long noonTimestamp, String studentId, String tagId, APICallback<CalendarItemsResponse> callback) {
        get("calendar/items", CalendarItemsResponse.class, callback, "class_id", classId, "date", noonTimestamp, "person_id", studentId, "tag_id", tagId);
    }

    /**
     * The family view of the same call: family=true is the only extra field.
     */
    public static void getParentCalendarItems(String classId, long noonTimestamp, String studentId, String tagId, APICallback<CalendarItemsResponse> callback) {
        get("calendar/items", CalendarItemsResponse.class, callback, "class_id", classId, "date", noonTimestamp, "person_id", studentId, "tag_id", tagId,
                "family", true);
    }

    // Blogs

    public static void checkBlogSubdomainIsAvailable(String subdomain, APICallback<CheckBlogSubdomainIsAvailableResponse> callback) {
        get("blog/subdomain", CheckBlogSubdomainIsAvailableResponse.class, callback, "subdomain", subdomain);
    }

    /**
     * One setting per call, as separate key and value fields.
     */
    public static void updateBlogSettings(String blogId, String settingKey, String value, APICallback<BlogResponse> callback) {
        post("blog/settings", BlogResponse.class, callback, "blog_id", blogId, "key", settingKey, "value", value);
    }

    /**
     * The image is a base64 String, so it goes as a plain form field, not as a multipart file.
     */
    public static void updateBlogHeaderPhoto(String blogId, String base64Jpeg, APICallback<BlogResponse> callback) {
        post("blog/header_photo", BlogResponse.class, callback, "blog_id", blogId, "image", base64Jpeg);
    }

    /**
     * The reply carries no data; only success or failure matters.
     */
    public static void pingBlog(String classId, String blogId, APICallback<EmptyResponse> callback) {
        post("blog/ping", EmptyResponse.class, callback, "class_id", classId, "blog_id", blogId);
    }

    /**
     * Only the count of connected blogs is read.
     */
    public static void getConnectedBlogsCount(String classId, APICallback<ConnectedBlogsCountResponse> callback) {
        get("blog/connected_count", ConnectedBlogsCountResponse.class, callback, "class_id", classId);
    }

    // Plus

    public static void recordNuxView(PlusInfo.NuxType nuxType, APICallback<PlusInfoResponse> callback) {
        // The enum goes as Gson's name for the constant. A null nuxType is left out.
        post("plus/nux_view", PlusInfoResponse.class, callback, "nux_type", nuxType);
    }

    public static void startPlusTrial(APICallback<PlusInfoResponse> callback) {
        // No params: an empty form with just the session token header.
        post("plus/start_trial", PlusInfoResponse.class, callback);
    }

    // Notifications and push

    public static void markNotificationSeen(String notificationId, APICallback<MarkNotificationSeenResponse> callback) {
        // Answers with a response type of its own, not the notification itself.
        post("notification/seen", MarkNotificationSeenResponse.class, callback, "notification_id", notificationId);
    }

    public static void registerEmailClicks(String clickInfo, APICallback<EmptyResponse> callback) {
        // clickInfo goes as one opaque string field.
        post("notification/email_click", EmptyResponse.class, callback, "click_info", clickInfo);
    }

    /**
     * Reads one notification by id.
     */
    public static void getNotificationInfo(String notificationId, APICallback<NotificationInfoResponse> callback) {
        get("notification", NotificationInfoResponse.class, callback, "notification_id", notificationId);
    }

    /**
     * Register and unregister differ only in path; both send the token and person.
     */
    public static void registerFCMOrGCMToken(String token, String personId, APICallback<EmptyResponse> callback) {
        post("push/register", EmptyResponse.class, callback, "token", token, "person_id", personId);
    }

    public static void unregisterFCMOrGCMToken(String token, String personId, APICallback<EmptyResponse> callback) {
        // FCMNotificationsManager clears its stored token only after this call succeeds.
        post("push/unregister", EmptyResponse.class, callback, "token", token, "person_id", personId);
    }

    // Client logs

    public static void logDebugInfo(String event, String message) {
        // Fire-and-forget: the null callback means the reply only updates the flag header in
        // deliver.
        post("log", EmptyResponse.class, null, "event", event, "message", message);
    }

    public static void logDebugInfoWithPayload(String event, String message, Map<String, Object> payload) {
        // The payload map goes as one field of JSON text.
        post("log", EmptyResponse.class, null, "event", event, "message", message, "payload", payload);
    }

    public static void logDebugInfoWithTiming(String event, String message, long seconds, Map<String, Object> payload) {
        // seconds goes as a decimal string, next to the JSON payload.
        post("log", EmptyResponse.class, null, "event", event, "message", message, "seconds", seconds, "payload", payload);
    }

    // sign-in (Google, Clever, class and student codes, teacher sign-up) and account settings

    /**
     * Without the terms the account must accept, the reply has no token but the data protections.
     */
    public static void logInWithGoogle(String idToken, String role, String dataProtectionRequirements, APICallback<AccountLoginResponse> callback) {
        // Sent like logIn, with whatever session token is stored.
        post("account/google_login", AccountLoginResponse.class, callback, "id_token", idToken, "role", role, "data_protections", dataProtectionRequirements);
    }

    public static void logInWithClever(String cleverToken, String role, APICallback<AccountLoginResponse> callback) {
        // The Clever sign-in sends the Clever token and the role, with no password.
        post("account/clever_login", AccountLoginResponse.class, callback, "clever_token", cleverToken, "role", role);
    }

    /**
     * A class's code signs the device in to the class; a student's own code signs in as them.
     */
    public static void logInWithCode(String code, APICallback<JoinClassResponse> callback) {
        // One field: the same call serves both kinds of code.
        post("account/code_login", JoinClassResponse.class, callback, "code", code);
    }

    public static void createTeacher(String email, String password, String firstName, String lastName, String dataProtectionRequirements,
                                     APICallback<AccountLoginResponse> callback) {
        // A sign-up that answers like a log-in, so LoginUtils can handle the reply the same way.
        post("account/create_teacher", AccountLoginResponse.class, callback, "email", email, "password", password, "first_name", firstName,
                "last_name", lastName, "data_protections", dataProtectionRequirements);
    }

    public static void updateAccountSettings(Map<String, String> settings, APICallback<Person> callback) {
        // The settings map goes as JSON text. The reply is the updated Person.
        post("account/settings", Person.class, callback, "settings", settings);
    }

    // family: a child's class folders, unlinking a child

    public static void getChildClassFolders(String classId, String childId, APICallback<seesaw.shadowpuppet.co.seesaw.model.TagList> callback) {
        get("family/child_folders", seesaw.shadowpuppet.co.seesaw.model.TagList.class, callback, "class_id", classId, "person_id", childId);
    }

    public static void removeChild(String childId, APICallback<EmptyResponse> callback) {
        // The child is named by person_id; the parent is known from the session token.
        post("account/remove_child", EmptyResponse.class, callback, "person_id", childId);
    }


    // BEGIN feed: the journal feed, its moderation, and the folders and skills of an item

    /**
     * A page of a class's journal, or with blogId of its blog: approvalStatus is a
     * FeedObjectsController.FeedApprovalStatus name; studentId, tagId and skill narrow it;
     * paginationToken is the last page's last_key, null for the first; with sinceDate (seconds)
     * only what came after it.
     */
    public static void getClassFeed(String classId, String approvalStatus, String studentId, String tagId, String skill, String blogId,
                                    String paginationToken, Double sinceDate, APICallback<seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse> callback) {
        get("feed", seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse.class, callback, "class_id", classId, "approval_status", approvalStatus, "person_id", studentId,
                "tag_id", tagId, "skill", skill, "blog_id", blogId, "last_key", paginationToken, "since", sinceDate);
    }

    /**
     * A page of what a parent's child (with a null childId, any of their children) posted or was
     * tagged in, in all the child's classes or in classId alone.
     */
    public static void getFamilyFeed(String childId, String classId, String tagId, String paginationToken, Double sinceDate,
                                     APICallback<seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse> callback) {
        get("feed/family", seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse.class, callback, "child_id", childId, "class_id", classId, "tag_id", tagId,
                "last_key", paginationToken, "since", sinceDate);
    }

    /**
     * Both ids go as query parameters.
     */
    public static void getBlogDashboardInfo(String classId, String blogId, APICallback<seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo> callback) {
        get("blog/dashboard", seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo.class, callback, "class_id", classId, "blog_id", blogId);
    }

    /**
     * Approves waiting items and comments; the server refuses when one of them changed or went.
     */
    public static void approveFeedObjects(String classId, List<seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo> objects, APICallback<EmptyResponse> callback) {
        // The list is sent as one JSON array in the objects field.
        post("feed/approve", EmptyResponse.class, callback, "class_id", classId, "objects", objects);
    }

    /**
     * Rejects a waiting item or comment, or deletes one already approved.
     */
    public static void rejectFeedObject(String classId, seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo object, APICallback<EmptyResponse> callback) {
        // Reads objectId and objectType from the object, so a null object throws before any
        // request is made.
        post("feed/reject", EmptyResponse.class, callback, "class_id", classId, "object_id", object.objectId, "object_type", object.objectType);
    }

    public static void sendBackItemAsDraft(String classId, String itemId, APICallback<ItemResponse> callback) {
        // Answers with the item in its state after it is sent back.
        post("feed/send_back", ItemResponse.class, callback, "class_id", classId, "item_id", itemId);
    }

    /**
     * The class's folder list, requested by class_id.
     */
    public static void getClassTags(String classId, APICallback<seesaw.shadowpuppet.co.seesaw.model.TagList> callback) {
        get("class/tags", seesaw.shadowpuppet.co.seesaw.model.TagList.class, callback, "class_id", classId);
    }

    public static void editItemFolderTags(String itemId, Set<Tag> removedTags, Set<Tag> addedTags, APICallback<ItemResponse> callback) {
        // The removed and added folders go as JSON arrays of tag ids.
        post("item/tags", ItemResponse.class, callback, "item_id", itemId, "remove", tagIds(removedTags), "add", tagIds(addedTags));
    }

    public static void updateItemAssessments(String itemId, List<seesaw.shadowpuppet.co.seesaw.model.ItemAssessment> assessments, APICallback<ItemResponse> callback) {
        // The assessments list goes as one field of JSON text.
        post("item/assessments", ItemResponse.class, callback, "item_id", itemId, "assessments", assessments);
    }
    // END feed


    // BEGIN compose: saving a composed item, link snapshots

    /**
     * Creates an item from a draft's fields: name, value pairs as call() takes them (files go
     * multipart).
     */
    public static void createItem(APICallback<ItemResponse> callback, Object... fields) {
        // The fields are passed on unchanged, so they must already be name, value pairs.
        post("item/create", ItemResponse.class, callback, fields);
    }

    /**
     * Updates the item with the fields sent; the others keep their values.
     */
    public static void updateItem(String itemId, APICallback<ItemResponse> callback, Object... fields) {
        // Two more slots for item_id, so the item id is the first pair. For example, fields
        // ("text", "hi") give ["item_id", itemId, "text", "hi"].
        Object[] params = new Object[fields.length + 2];
        params[0] = "item_id";
        params[1] = itemId;
        System.arraycopy(fields, 0, params, 2, fields.length);
        post("item/update", ItemResponse.class, callback, params);
    }

    /**
     * url goes as a query parameter of the GET.
     */
    public static void getLinkScreenshot(String url, APICallback<LinkScreenshotResponse> callback) {
        get("link_screenshot", LinkScreenshotResponse.class, callback, "url", url);
    }

    // END compose


    // activities: calls that the activities screens make

    /** Where each assignee of the activity stands, with the responses they posted. */
    public static void getPromptAssigneeStatuses(String promptId, APICallback<APIObjectList<PromptAssigneeStatusResponse>> callback) {
        get("prompt/responses", new TypeToken<APIObjectList<PromptAssigneeStatusResponse>>() {}.getType(), callback, "prompt_id", promptId);
    }

    public static void updatePrompt(String promptId, String name, APICallback<PromptResponse> callback) {
        // Only the name changes; other prompt fields are not sent.
        post("prompt/update", PromptResponse.class, callback, "prompt_id", promptId, "name", name);
    }

    // Inbox and activity center: a page of the signed-in person's notifications, newest first,
    // with their role's counts; the conversations of a class's inbox, or of the family's without one

    public static void getTeacherNotifications(String classId, String lastKey, APICallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> callback) {
        get("notifications", NotificationSectionDataResponse.TeacherNotificationSectionDataResponse.class, callback, "class_id", classId, "last_key", lastKey);
    }

    /**
     * The same path as the teacher version. Only the reply type, and so how the response is
     * parsed, differs.
     */
    public static void getStudentNotifications(String classId, String lastKey, APICallback<NotificationSectionDataResponse.StudentNotificationSectionDataResponse> callback) {
        get("notifications", NotificationSectionDataResponse.StudentNotificationSectionDataResponse.class, callback, "class_id", classId, "last_key", lastKey);
    }

    /**
     * No class_id: a parent's notifications span every class.
     */
    public static void getParentNotifications(String lastKey, APICallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> callback) {
        get("notifications", NotificationSectionDataResponse.ParentNotificationSectionDataResponse.class, callback, "last_key", lastKey);
    }

    /**
     * A null classId leaves out class_id.
     */
    public static void getInboxSummary(String classId, APICallback<InboxSummaryResponse> callback) {
        get("inbox", InboxSummaryResponse.class, callback, "class_id", classId);
    }

    // class settings: calls for the folder and connected-blog screens

    public static void createTag(String classId, String name, APICallback<Tag> callback) {
        // Answers with the created Tag.
        post("class/create_tag", Tag.class, callback, "class_id", classId, "name", name);
    }

    /**
     * The class's own blog first, then the blogs connected to the class.
     */
    public static void getConnectedBlogs(String classId, APICallback<APIObjectList<Blog>> callback) {
        get("blog/connected", TypeToken.getParameterized(APIObjectList.class, Blog.class).getType(), callback, "class_id", classId);
    }
}
