/*
 * Turns an incoming link into an in-app screen or an explanatory dialog. handleDeepLinking is the
 * entry point. It asks getDeepLinkingType to classify the URI against the regex table and the
 * current Session roles, which yields a DeepLinkingResult. It then switches on the result type to
 * build an Intent, launched through startIntent, or to show an alert through showErrorAlert.
 * Several branches change shared Session state, such as feed filters, menu type or sync, before
 * launching, so the target screen opens already scoped. Student-activity and reloaded-messaging
 * links are handed to helpers, and the student one finishes asynchronously after a network call.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.common.base.Function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.RemoveChildrenActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageTeachersActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.PendingParentApprovalActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.MessagingWebViewActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Stateless holder of static parsing and dispatch logic. Every decision reads the Session
 * singleton at call time, so the same URI can route differently for a teacher, student, parent or
 * signed-out user.
 */
public class DeepLinkingController {
    /**
     * Extra keys put on the intents built below. They are public so other classes can refer to the
     * same strings rather than repeating them.
     */
    public static final String BUNDLE_KEY_FRAGMENT = "bundkle_key_fragment";
    public static final String BUNDLE_KEY_CONVERSATION_ID = "bundle_key_conversation_id";
    public static final String BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY = "bundle_key_should_load_prompt_library";
    public static final String BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS = "bundle_key_toggle_to_inbox_notifications";
    public static final String BUNDLE_KEY_PROMPT_SHARE_TOKEN = "BUNDLE_KEY_PROMPT_SHARE_TOKEN";
    public static final String BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE = "BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE";
    public static final String BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION = "BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION";
    public static final String BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO = "BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO";

    /**
     * Tag for the debug log of the family-conversation URI.
     */
    private static final String LOG_TAG = "DeepLinkingController";

    /**
     * Each pattern is applied with find(), so it may match anywhere in the full URI string,
     * including scheme and host. A [^/]* capture runs to the next slash or the end, so it can be
     * empty and keeps any query text that follows, e.g. "app_redirect/item/abc?click_info=1"
     * captures "abc?click_info=1".
     */
    private static final Pattern ApprovalQueueURLPattern = Pattern.compile("app_redirect/teacher_settings/unapproved_items/([^/]*)");
    private static final Pattern UnapprovedParentsURLPattern = Pattern.compile("app_redirect/teacher_settings/unapproved_parents/([^/]*)");
    /**
     * This pattern is also a prefix of the comment and private-note item URLs, so
     * getDeepLinkingType must test those longer patterns before this one.
     */
    private static final Pattern ItemURLPattern = Pattern.compile("app_redirect/item/([^/]*)");
    private static final Pattern ViewItemCommentPattern = Pattern.compile("app_redirect/item/([^/]*)/comment/([^/]*)");
    private static final Pattern ViewItemCommentsPattern = Pattern.compile("app_redirect/comments/([^/]*)");
    private static final Pattern ViewClassNotificationsPattern = Pattern.compile("app_redirect/class_notifications/([^/]*)");
    private static final Pattern ViewParentNotificationsPattern = Pattern.compile("app_redirect/parent/notifications");
    /**
     * This pattern also matches the manage_children URL, which is why ManageChildren is tested
     * ahead of AccountSettings in getDeepLinkingType.
     */
    private static final Pattern AccountSettingsPattern = Pattern.compile("app_redirect/account_settings");
    private static final Pattern ManageChildrenPattern = Pattern.compile("app_redirect/account_settings/manage_children");
    private static final Pattern ChildFeedPattern = Pattern.compile("app_redirect/parent/feed/([^/]*)");
    private static final Pattern TeacherPrivateNotePattern = Pattern.compile("app_redirect/item/([^/]*)/private_note/([^/]*)");
    private static final Pattern ManageParentsPattern = Pattern.compile("app_redirect/teacher_settings/manage_parents/([^/]*)");
    private static final Pattern ManageCoteachersPattern = Pattern.compile("app_redirect/teacher_settings/manage_co_teachers/([^/]*)");
    private static final Pattern ClassFeedPattern = Pattern.compile("app_redirect/class/([^/]*)");
    private static final Pattern MyPromoCodePattern = Pattern.compile("app_redirect/my_promo_code");
    private static final Pattern FamilyConversationPattern = Pattern.compile("app_redirect/inbox/family/conversation/([^/]*)");
    private static final Pattern ClassConversationPattern = Pattern.compile("app_redirect/inbox/class/([^/]*)/conversation/([^/]*)");
    private static final Pattern PromptLibraryPattern = Pattern.compile("class_app_redirect/activities/new");
    private static final Pattern PromptLibraryPromptPreviewPattern = Pattern.compile("class_app_redirect/activity/([^/]*)/share_token/([^/]*)");
    /**
     * The literal "?" is escaped, and the capture stops only at a slash, so any later query
     * parameters stay in the profile id, e.g. "?profile=p1&x=y" gives "p1&x=y".
     */
    private static final Pattern PromptLibraryAuthorProfilePattern = Pattern.compile("class_app_redirect/activities/library\\?profile=([^/]*)");
    /**
     * Group 1 stops at "&" or "/", so "?collection=c9&sort=new" yields "c9". The optional second
     * group is matched but never read.
     */
    private static final Pattern PromptLibraryCollectionPattern = Pattern.compile("class_app_redirect/activities/library\\?collection=([^/&]*)&?([^/]*)?");
    private static final Pattern ReloadedMessagingPattern = Pattern.compile("messaging_app_redirect/([^/]*)");
    /**
     * This is the only case-insensitive pattern. Its id capture also stops at "?" and "&", and
     * group 2 holds the id because group 1 is the prefix alternative. Being tested last, it only
     * applies when every earlier pattern failed.
     */
    private static final Pattern StudentActivityPattern = Pattern.compile("(a|abeta|adev|class_app_redirect/activity/student_link)/([^/?&]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Value object that carries the classified link. Only the fields relevant to its type are set,
     * and all others stay null, so consumers must read fields by type, e.g. classId for ClassFeed
     * and childId for ChildFeed.
     */
    public static class DeepLinkingResult {
        public enum DeepLinkingType {
            Unknown,
            SignInRequired,
            Item,
            ItemComment,
            ItemComments,
            AccountSettings,
            OpenApp,
            OpenStudentActivity,
            ReloadedMessaging,
            ApprovalQueue,
            ParentQueue,
            ClassActivityCenter,
            NoClassAccess,
            TeacherPrivateNote,
            ManageParents,
            ManageCoteachers,
            ClassFeed,
            MyPromoCode,
            ClassConversationMessage,
            PromptLibrary,
            PromptLibraryPromptPreview,
            PromptLibraryAuthorProfile,
            PromptLibraryCollections,
            ParentActivityCenter,
            ManageChildren,
            ChildFeed,
            NoChildAccess,
            FamilyConversationMessage,
        }

        /**
         * Chooses the branch of the switch in handleDeepLinking and is never null when built
         * through the factories below.
         */
        public DeepLinkingType type;
        public String itemId;
        public String commentId;
        public String collectionId;
        public String authorProfileId;
        public String classId;
        public String conversationId;
        public String privateNoteId;
        public String childId;
        public String studentLinkId;
        public PromptShareToken promptShareToken;
        /**
         * Kept only for results that may need the raw link later: the error results reuse it for
         * "Open in Browser", and ReloadedMessaging forwards it as a payload.
         */
        public Uri uri;

        /**
         * Private so that results come from the factories. The enclosing controller can still call
         * it directly, as the private-note branch does.
         */
        private DeepLinkingResult() {
        }

        public static DeepLinkingResult create(DeepLinkingType type) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = type;
            return result;
        }

        static public DeepLinkingResult createUnknown(Uri uri) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.Unknown;
            result.uri = uri;
            return result;
        }

        static public DeepLinkingResult createSignInRequired(Uri uri) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.SignInRequired;
            result.uri = uri;
            return result;
        }

        /**
         * Convenience overload for item results with no comment, leaving commentId null.
         */
        static public DeepLinkingResult createItemRelatedResult(DeepLinkingType type, String itemId) {
            return createItemRelatedResult(type, itemId, null);
        }

        static public DeepLinkingResult createItemRelatedResult(DeepLinkingType type, String itemId, String commentId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = type;
            result.itemId = itemId;
            result.commentId = commentId;
            return result;
        }

        static public DeepLinkingResult createChildFeedRelatedResult(String childId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.ChildFeed;
            result.childId = childId;
            return result;
        }

        static public DeepLinkingResult createNoClassAccess(Uri uri) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.NoClassAccess;
            result.uri = uri;
            return result;
        }

        static public DeepLinkingResult createNoChildAccess(Uri uri) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.NoChildAccess;
            result.uri = uri;
            return result;
        }

        static public DeepLinkingResult createClassRelatedResult(DeepLinkingType type, String classId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = type;
            result.classId = classId;
            return result;
        }

        /**
         * classId may be null, as the family-conversation branch passes null because that URL
         * carries no class segment.
         */
        static public DeepLinkingResult createConversationRelatedResult(DeepLinkingType type, String conversationId, String classId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = type;
            result.conversationId = conversationId;
            result.classId = classId;
            return result;
        }

        static public DeepLinkingResult createCollectionsRelatedResult(String collectionId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.PromptLibraryCollections;
            result.collectionId = collectionId;
            return result;
        }

        /**
         * Wraps both captured strings in a PromptShareToken, which is later put on the intent as
         * one extra.
         */
        static public DeepLinkingResult createPromptIdRelatedResult(String activityId, String shareToken) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.PromptLibraryPromptPreview;
            result.promptShareToken = new PromptShareToken(activityId, shareToken);
            return result;
        }

        static public DeepLinkingResult createAuthorProfileRelatedResult(String authorProfileId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.PromptLibraryAuthorProfile;
            result.authorProfileId = authorProfileId;
            return result;
        }

        static public DeepLinkingResult createReloadedMessagingResult(Uri uri) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.ReloadedMessaging;
            result.uri = uri;
            return result;
        }

        static public DeepLinkingResult createStudentActivityLinkResult(String studentLinkId) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = DeepLinkingType.OpenStudentActivity;
            result.studentLinkId = studentLinkId;
            return result;
        }
    }

    /**
     * Classifies a URI without side effects other than reading Session. The first matching branch
     * wins, so the if/else order below is part of the contract. A URL that matches no branch, or
     * matches only branches whose role check fails, comes back as Unknown carrying the URI.
     */
    private static DeepLinkingResult getDeepLinkingType(Uri uri) {
        String deepLink = uri.toString();

        // The open-app check runs before the session check, so a link like "/x/open", with exactly
        // two path segments and the second equal to "open" in any case, works while signed out.
        if (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(1).equalsIgnoreCase("open")) {
            return DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.OpenApp);
        } else if (!Session.getInstance().hasValidSession()) {
            return DeepLinkingResult.createSignInRequired(uri);
        }

        // The default. It is replaced only when a branch below fires.
        DeepLinkingResult result = DeepLinkingResult.createUnknown(uri);
        // All matchers are created up front, but each find() runs only when its branch is reached,
        // and short-circuiting skips later ones.
        Matcher ApprovalQueueURLMatcher = ApprovalQueueURLPattern.matcher(deepLink);
        Matcher UnapprovedParentsURLMatcher = UnapprovedParentsURLPattern.matcher(deepLink);
        Matcher ItemURLMatcher = ItemURLPattern.matcher(deepLink);
        Matcher ViewItemCommentMatcher = ViewItemCommentPattern.matcher(deepLink);
        Matcher ViewItemCommentsMatcher = ViewItemCommentsPattern.matcher(deepLink);
        Matcher ViewClassNotificationsMatcher = ViewClassNotificationsPattern.matcher(deepLink);
        Matcher ViewParentNotificationsMatcher = ViewParentNotificationsPattern.matcher(deepLink);
        Matcher AccountSettingsMatcher = AccountSettingsPattern.matcher(deepLink);
        Matcher ManageChildrenMatcher = ManageChildrenPattern.matcher(deepLink);
        Matcher ChildFeedMatcher = ChildFeedPattern.matcher(deepLink);
        Matcher ClassFeedMatcher = ClassFeedPattern.matcher(deepLink);
        Matcher TeacherPrivateNoteMatcher = TeacherPrivateNotePattern.matcher(deepLink);
        Matcher ManageParentsMatcher = ManageParentsPattern.matcher(deepLink);
        Matcher ManageCoteachersMatcher = ManageCoteachersPattern.matcher(deepLink);
        Matcher MyPromoCodeMatcher = MyPromoCodePattern.matcher(deepLink);
        Matcher FamilyConversationMatcher = FamilyConversationPattern.matcher(deepLink);
        Matcher ClassConversationMatcher = ClassConversationPattern.matcher(deepLink);
        Matcher PromptLibraryMatcher = PromptLibraryPattern.matcher(deepLink);
        Matcher PromptLibraryPreviewMatcher = PromptLibraryPromptPreviewPattern.matcher(deepLink);
        Matcher PromptLibraryAuthorProfileMatcher = PromptLibraryAuthorProfilePattern.matcher(deepLink);
        Matcher PromptLibraryCollectionsMatcher = PromptLibraryCollectionPattern.matcher(deepLink);
        Matcher ReloadedMessagingMatcher = ReloadedMessagingPattern.matcher(deepLink);
        Matcher StudentActivityMatcher = StudentActivityPattern.matcher(deepLink);

        Session session = Session.getInstance();
        boolean isTeacherSession = session.isTeacherSession();

        // Class feed access is granted along three paths: a teacher teaching the class, a student
        // attending it, or a single-student classroom session whose own class object has this id.
        // Any other signed-in role gets NoClassAccess.
        if (ClassFeedMatcher.find()) {
            String classId = ClassFeedMatcher.group(1);
            if (isTeacherSession && session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else if (session.isStudentSession() && session.getPerson().isAttendingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else if (session.isClassroomSingleStudentMode() && session.getClassObject().classId.equals(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (TeacherPrivateNoteMatcher.find() && isTeacherSession) {
            // Built directly because no factory sets both ids. The private-note id from group 2 is
            // stored in commentId.
            result = new DeepLinkingResult();
            result.type = DeepLinkingResult.DeepLinkingType.TeacherPrivateNote;
            result.itemId = TeacherPrivateNoteMatcher.group(1);
            result.commentId = TeacherPrivateNoteMatcher.group(2);
        } else if (ManageParentsMatcher.find() && isTeacherSession) {
            String classId = ManageParentsMatcher.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ManageParents, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (ManageCoteachersMatcher.find() && isTeacherSession) {
            String classId = ManageCoteachersMatcher.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ManageCoteachers, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (MyPromoCodeMatcher.find() && isTeacherSession) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.MyPromoCode);
        } else if (ApprovalQueueURLMatcher.find() && isTeacherSession) {
            String classId = ApprovalQueueURLMatcher.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ApprovalQueue, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (UnapprovedParentsURLMatcher.find() && isTeacherSession) {
            String classId = UnapprovedParentsURLMatcher.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ParentQueue, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (ViewItemCommentMatcher.find()) {
            String itemId = ViewItemCommentMatcher.group(1);
            String commentId = ViewItemCommentMatcher.group(2);
            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.ItemComment, itemId, commentId);
        } else if (ViewItemCommentsMatcher.find()) {
            String itemId = ViewItemCommentsMatcher.group(1);
            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.ItemComments, itemId);
        } else if (ItemURLMatcher.find()) {
            String itemId = ItemURLMatcher.group(1);
            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.Item, itemId);
        } else if (ViewClassNotificationsMatcher.find()) {
            String classId = ViewClassNotificationsMatcher.group(1);
            boolean hasAccess = false;
            if (session.isTeacherSession() && session.getPerson().isTeachingClass(classId)) {
                hasAccess = true;
            }
            if (session.isStudentSession() && session.getPerson().isAttendingClass(classId)) {
                hasAccess = true;
            }
            if (session.isClassroomSingleStudentMode() && session.getPerson().isAttendingClass(classId)) {
                hasAccess = true;
            }

            if (hasAccess) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassActivityCenter, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (ViewParentNotificationsMatcher.find() && session.isParentSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.ParentActivityCenter);
        } else if (ManageChildrenMatcher.find() && session.isParentSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.ManageChildren);
        } else if (AccountSettingsMatcher.find() && session.getPerson() != null) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.AccountSettings);
        } else if (ChildFeedMatcher.find() && session.isParentSession()) {
            String childId = ChildFeedMatcher.group(1);
            APIObjectList<Person> children = session.getPerson().childrenList;
            if (children != null && children.findObjectById(childId) != null) {
                result = DeepLinkingResult.createChildFeedRelatedResult(childId);
            } else {
                result = DeepLinkingResult.createNoChildAccess(uri);
            }
        } else if (FamilyConversationMatcher.find() && session.isParentSession()) {
            String conversationId = FamilyConversationMatcher.group(1);
            result = DeepLinkingResult.createConversationRelatedResult(DeepLinkingResult.DeepLinkingType.FamilyConversationMessage, conversationId, null);
        } else if (ClassConversationMatcher.find() && !session.isParentSession()) {
            String classId = ClassConversationMatcher.group(1);
            String conversationId = ClassConversationMatcher.group(2);

            boolean isAttendingOrTeachingClass = false;

            Person person = session.getPerson();
            if (person != null && (person.isTeachingClass(classId) || person.isAttendingClass(classId))) {
                isAttendingOrTeachingClass = true;
            }

            if (isAttendingOrTeachingClass) {
                result = DeepLinkingResult.createConversationRelatedResult(DeepLinkingResult.DeepLinkingType.ClassConversationMessage, conversationId, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (PromptLibraryMatcher.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.PromptLibrary);
        } else if (PromptLibraryPreviewMatcher.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createPromptIdRelatedResult(PromptLibraryPreviewMatcher.group(1), PromptLibraryPreviewMatcher.group(2));
        } else if (PromptLibraryAuthorProfileMatcher.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createAuthorProfileRelatedResult(PromptLibraryAuthorProfileMatcher.group(1));
        } else if (PromptLibraryCollectionsMatcher.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createCollectionsRelatedResult(PromptLibraryCollectionsMatcher.group(1));
        } else if (ReloadedMessagingMatcher.find()) {
            result = DeepLinkingResult.createReloadedMessagingResult(uri);
        } else if (StudentActivityMatcher.find()) {
            result = DeepLinkingResult.createStudentActivityLinkResult(StudentActivityMatcher.group(2));
        }

        return result;
    }

    /**
     * Returns true when the link was acted on, which includes showing an error or "not supported"
     * dialog and starting an async lookup. It returns false for a null URI, for an unresolvable
     * class in the class-scoped cases, for a missing conversation id, and for any type without a
     * case. errorCallback is run when the user closes an error dialog or the student-link request
     * fails.
     */
    public static boolean handleDeepLinking(Activity context, Uri uri, FunctionUtils.SimpleCallback errorCallback) {
        if (uri == null) {
            return false;
        }

        DeepLinkingResult result = getDeepLinkingType(uri);

        // The classified type is logged before dispatch, so unknown and denied links are recorded
        // as well.
        Crashlytics.getInstance().logDeepLinkType(result);

        if (result == null) {
            return false;
        }

        // An email tracking value in the query is reported once per handled link, whatever its
        // type. Success and failure are both ignored, so tracking never blocks navigation.
        String clickInfo = uri.getQueryParameter("click_info");
        if (clickInfo != null && !StringUtils.isEmpty(clickInfo)) {
            NetworkAdaptor.registerEmailClicks(clickInfo, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse object) {
                }

                @Override
                public void failure(NetworkAdaptor.Error err) {
                }
            });
        }

        // Each class-scoped case below looks the class up again in the session, because the result
        // holds only the id.
        Session session = Session.getInstance();
        Intent intent;
        switch (result.type) {
            // The four error results share showErrorAlert, whose positive button opens result.uri
            // in a browser.
            case SignInRequired:
                showErrorAlert(context, context.getString(R.string.sign_in_required_dialog_title), context.getString(R.string.sign_in_required_dialog_message), result.uri, errorCallback);
                return true;
            case Unknown:
                showErrorAlert(context, "Unknown Link", "Please update to the latest version of Seesaw, or open this link in your browser.", result.uri, errorCallback);
                return true;
            case NoClassAccess:
                showErrorAlert(context, "Need Class Access", "You must be a teacher in this class to view the content in the Seesaw app. You may still open it in your browser.", result.uri, errorCallback);
                return true;
            case NoChildAccess:
                showErrorAlert(context, "Need Child Access", "You must be a parent of this child to view the content in the Seesaw app. You may still open it in your browser.", result.uri, errorCallback);
                return true;
            // Restricts the class feed to unapproved items before opening the main class screen on
            // top of a cleared back stack.
            case ApprovalQueue: {
                MCClass classObj = session.getPerson().teachClassList.findObjectById(result.classId);

                if (classObj == null) {
                    return false;
                }

                session.getFeedFilters().reset(classObj, FeedObjectsController.FeedApprovalStatus.UNAPPROVED);
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, context);
                return true;
            }
            // The parse step always passes a null classId for family conversations, so the hide
            // check receives null here.
            case FamilyConversationMessage: {
                if (result.conversationId == null) return false;
                // When the inbox is hidden, the link is still reported as handled, and dismissing
                // the alert runs errorCallback.
                if (session.shouldHideMessagingInboxForClassId(result.classId)) {
                    DialogUtils.showAlert(context,
                            context.getString(R.string.cannot_open_old_message_dialog_title),
                            context.getString(R.string.cannot_open_old_message_dialog_message),
                            view -> errorCallback.apply()
                    );
                    return true;
                }
                intent = new Intent(context, FamilyMainActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_CONVERSATION_ID, result.conversationId);
                // The simple class name tells FamilyMainActivity which fragment to show alongside
                // the conversation id.
                bundle.putString(BUNDLE_KEY_FRAGMENT, FamilyInboxFilterFragment.class.getSimpleName());
                intent.putExtras(bundle);

                Log.d(LOG_TAG, uri.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, context);
                return true;
            }
            case ClassConversationMessage:
                if (session.shouldHideMessagingInboxForClassId(result.classId)) {
                    DialogUtils.showAlert(context,
                            context.getString(R.string.cannot_open_old_message_dialog_title),
                            context.getString(R.string.cannot_open_old_message_dialog_message),
                            view -> errorCallback.apply()
                    );
                    return true;
                }
                // The helper also resets feed filters and menu type, and it returns null when the
                // conversation id or class cannot be resolved, which is reported as false.
                intent = classConversationIntentWithResult(result, context);
                if (intent == null) {
                    return false;
                }
                startIntent(intent, context);
                return true;
            // These three cases share one lookup in the teacher's classes, then pick the target
            // screen by type.
            case ParentQueue:
            case ManageParents:
            case ManageCoteachers: {
                MCClass classObj = session.getPerson().teachClassList.findObjectById(result.classId);

                if (classObj == null) {
                    return false;
                }

                if (result.type == DeepLinkingResult.DeepLinkingType.ParentQueue) {
                    intent = new Intent(context, PendingParentApprovalActivity.class);
                } else if (result.type == DeepLinkingResult.DeepLinkingType.ManageParents) {
                    intent = new Intent(context, ManageParentsActivity.class);
                } else if (result.type == DeepLinkingResult.DeepLinkingType.ManageCoteachers) {
                    intent = new Intent(context, ManageTeachersActivity.class);
                } else {
                    // Unreachable in practice because only the three case labels above lead here.
                    // It guards against a new label being added without a matching screen.
                    throw new AssertionError();
                }

                // The full class object, not its id, is passed to the settings screen.
                intent.putExtra(Constants.CLASS_KEY_OVERRIDE, classObj);
                startIntent(intent, context);
                return true;
            }
            case Item:
                intent = new Intent(context, ItemActivity.class);
                // Same extra key as for the comments screen below.
                intent.putExtra("ITEM_ID_KEY", result.itemId);
                startIntent(intent, context);
                return true;
            case AccountSettings:
                intent = new Intent(context, AccountSettingsActivity.class);
                startIntent(intent, context);
                return true;
            case ParentActivityCenter: {
                // The menu is switched to the activity center before launch, so FamilyMainActivity
                // opens on that tab.
                session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);
                intent = new Intent(context, FamilyMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, context);
                return true;
            }
            // Both comment cases open the same screen. commentId is null for ItemComments, so no
            // comment is highlighted.
            case ItemComments:
            case ItemComment:
                intent = new Intent(context, CommentsAndPrivateNotesActivity.class);
                intent.putExtra("ITEM_ID_KEY", result.itemId);
                intent.putExtra("SHOULD_COMPOSE_KEY", false);
                intent.putExtra("IN_BLOG_MODE", false);
                intent.putExtra("HIGHLIGHTED_COMMENT_ID", result.commentId);
                startIntent(intent, context);
                return true;
            // findSessionClass follows the session role, so the class must be found for that role
            // even though parsing also accepted other paths.
            case ClassActivityCenter: {
                MCClass classObj = findSessionClass(session, result.classId);

                if (classObj == null) {
                    return false;
                }

                session.getFeedFilters().reset(classObj);
                session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                // Asks ClassMainActivity to switch to its inbox notifications view on arrival.
                bundle.putBoolean(BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS, true);
                intent.putExtras(bundle);

                startIntent(intent, context);
                return true;
            }
            case ManageChildren:
                intent = new Intent(context, RemoveChildrenActivity.class);
                startIntent(intent, context);
                return true;
            case ChildFeed: {
                // The parse step already confirmed that the child is in childrenList, so the
                // lookup is expected to succeed.
                Person person = session.getPerson().childrenList.findObjectById(result.childId);
                session.setMenuType(Session.MenuType.FEED, false);
                // The feed filter is pointed at the child, and the session is synchronized before
                // the activity starts.
                session.getFeedFilters().reset(person, true);
                session.synchronize();
                // The parse step only yields ChildFeed for parent sessions, so the family screen
                // is the one normally chosen.
                if (session.isParentSession()) {
                    intent = new Intent(context, FamilyMainActivity.class);
                } else {
                    intent = new Intent(context, ClassMainActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, context);
                return true;
            }
            case ClassFeed: {
                // The class is searched through the same access paths the parse step accepted. A
                // class not found there returns false.
                MCClass classObj = findSessionClass(session, result.classId);
                if (classObj == null) {
                    return false;
                }
                session.getFeedFilters().reset(classObj);
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, context);
                return true;
            }
            // Both types are recognized but have no screen, so the user gets the browser fallback
            // dialog with the original URI.
            case MyPromoCode:
            case TeacherPrivateNote:
                showErrorAlert(context, "Feature Not Yet Supported", "We’re still working on building this feature on Android. Please check back soon!", uri, errorCallback);
                return true;
            // All four prompt-library cases open the class main screen with the load-library flag.
            // They differ only in the extra that selects a token, profile or collection.
            case PromptLibrary:
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                startIntent(intent, context);
                return true;
            case PromptLibraryPromptPreview:
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                intent.putExtra(BUNDLE_KEY_PROMPT_SHARE_TOKEN, result.promptShareToken);
                startIntent(intent, context);
                return true;
            case PromptLibraryAuthorProfile:
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                intent.putExtra(BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE, result.authorProfileId);
                startIntent(intent, context);
                return true;
            case PromptLibraryCollections:
                intent = new Intent(context, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                intent.putExtra(BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION, result.collectionId);
                startIntent(intent, context);
                return true;
            // Relaunches the app's own launcher activity. When the package manager returns no
            // launch intent, nothing starts, yet true is still returned.
            case OpenApp: {
                String packageName = context.getPackageName();
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    startIntent(launchIntent, context);
                }
                return true;
            }
            // Returns true at once. The screen opens, or an error shows, only after the network
            // callback fires.
            case OpenStudentActivity:
                handleStudentActivityLink(result.studentLinkId, context, errorCallback);
                return true;
            case ReloadedMessaging:
                // The full URI string becomes the web view payload.
                handleReloadedMessagingLink(context, result.uri.toString());
                return true;
        }

        return false;
    }

    /**
     * Three outcomes are checked in order. While the upgrade-UI flag is on, an update prompt
     * closes the calling activity when confirmed. Otherwise, when reloaded messaging is enabled,
     * the web view is opened with the payload. Otherwise a disabled-messaging alert finishes the
     * activity when closed.
     */
    private static void handleReloadedMessagingLink(Activity context, String deepLinkPayload) {
        final FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        if (featureFlagManager.evaluateFlagForBooleanFeature("enable-reloaded-messaging-upgrade-ui")) {
            DialogUtils.showUpdateAppAlert(context,
                    R.string.update_reloaded_messaging_dialog_message,
                    view -> {
                        context.finish();
                    },
                    null,
                    null);
        } else if (Session.getInstance().isReloadedMessagingEnabled()) {
            Intent intent = new Intent(context, MessagingWebViewActivity.class);
            intent.putExtra("DEEP_LINK_PAYLOAD_KEY", deepLinkPayload);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent(intent, context);
        } else {
            DialogUtils.showAlert(context,
                    context.getString(R.string.messaging_gc_disabled_dialog_title),
                    context.getString(R.string.messaging_gc_disabled_dialog_message),
                    view -> context.finish()
            );
        }
    }

    /**
     * Fetches link details by id, then opens the role's main screen with the response attached as
     * an extra. The Activity is captured by the callbacks and used after the request returns.
     */
    private static void handleStudentActivityLink(String studentLinkId, Activity context, FunctionUtils.SimpleCallback errorCallback) {
        NetworkAdaptor.getPromptStudentLinkInfo(studentLinkId, new NetworkAdaptor.APICallback<PromptStudentLinkInfoResponse>() {
            @Override
            public void success(PromptStudentLinkInfoResponse object) {
                Session session = Session.getInstance();
                Intent intent;
                // Parents go to the family screen, and every other role goes to the class main
                // screen.
                if (session.isParentSession()) {
                    intent = new Intent(context, FamilyMainActivity.class);
                } else {
                    intent = new Intent(context, ClassMainActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO, object);
                startIntent(intent, context);
            }

            @Override
            public void failure(NetworkAdaptor.Error err) {
                // The error dialog is shown first, and errorCallback runs only after the user
                // dismisses it. A null callback is tolerated here.
                DialogUtils.showApiError(context, err, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        if (errorCallback != null) {
                            errorCallback.apply();
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * The class is looked up in the list for the session's role. A single-student session accepts
     * only its own class object. Null when it isn't found there.
     */
    private static MCClass findSessionClass(Session session, String classId) {
        // Teacher, student and single-student modes are tested in that order, so a session
        // reporting more than one role uses the first match. Any other role yields null.
        MCClass classObj = null;
        if (session.isTeacherSession()) {
            classObj = session.getPerson().teachClassList.findObjectById(classId);
        } else if (session.isStudentSession()) {
            classObj = session.getPerson().attendClassList.findObjectById(classId);
        } else if (session.isClassroomSingleStudentMode()) {
            MCClass tempClassObj = session.getClassObject();
            if (tempClassObj != null && tempClassObj.classId.equals(classId)) {
                classObj = tempClassObj;
            }
        }
        return classObj;
    }

    /**
     * Two-button dialog that both error results and unsupported features use. Both buttons dismiss
     * the dialog and then run the optional completion, so the caller learns the dialog closed
     * either way.
     */
    private static void showErrorAlert(Activity context, String title, String errorMessage, Uri uri, FunctionUtils.SimpleCallback completion) {
        BaseMaterialDialog alertDialog = new BaseMaterialDialog(context);

        alertDialog.setTitle(title);
        alertDialog.setMessage(errorMessage);
        alertDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (completion != null) {
                    completion.apply();
                }
            }
        });

        alertDialog.setPositiveButton("Open in Browser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI is opened before dismissing, so the browser launch does not depend on
                // dialog teardown.
                Utils.openUrlInChrome(context, uri.toString());
                alertDialog.dismiss();
                if (completion != null) {
                    completion.apply();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Single launch point for every intent here, adding NEW_TASK on top of any flags the caller
     * set and starting with a fixed request code.
     */
    private static void startIntent(Intent intent, Activity context) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivityForResult(intent, 138);
    }

    /**
     * Resolves the class by role and, as a side effect, resets feed filters and switches to the
     * activity center before the intent is built. It returns null, with session state untouched,
     * when the conversation id, person, class list or class is missing.
     */
    private static Intent classConversationIntentWithResult(DeepLinkingResult result, Activity context) {
        Session session = Session.getInstance();

        if (result.conversationId == null) return null;

        Person person = session.getPerson();
        if (person == null) {
            return null;
        }

        MCClass classObj = null;
        APIObjectList<MCClass> classList = null;
        // A teacher whose teach list is null falls to the else-if, which only applies to student
        // or classroom sessions, so a teacher never searches attended classes.
        if (session.isTeacherSession() && person.teachClassList != null) {
            classList = person.teachClassList;
            classObj = person.teachClassList.findObjectById(result.classId);
        } else if (session.isStudentSession() || session.isClassroomSession()) {
            classList = person.attendClassList;
            if (classList != null) {
                classObj = person.attendClassList.findObjectById(result.classId);
            }
        }

        // Both checks are needed: classList records that a role path was taken, and classObj
        // records that the id was found on it.
        if (classObj == null || classList == null) {
            return null;
        }

        session.getFeedFilters().reset(classObj);
        session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);

        // The conversation id is placed in a Bundle extra, and CLEAR_TOP is added here, while
        // startIntent adds NEW_TASK later.
        Intent intent = new Intent(context, ClassMainActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_CONVERSATION_ID, result.conversationId);
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
