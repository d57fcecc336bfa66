/*
 * Stand-in for the legacy app's backend, the server that NetworkAdaptor talks to, which can't be had:
 * an HTTP server on 127.0.0.1:7998 (where R.string.legacy_api_endpoint points) with an in-memory store
 * of people, classes, students, items, comments, likes, prompts, tags, blogs, notifications, conversations
 * and parent approvals. Each route of the table below answers from the store and from what the request sends,
 * in the envelope {status, error_dict, response}, with the models' JSON names; a request without a
 * session token gets error 611, one with an unknown token 610. It also keeps uploaded files
 * (PUT /uploads/<id>, as the storage URLs it hands out) and serves them back. Tests seed the store
 * with addTeacher, addParent, addClass, addStudent, qrCode, linkChild, grantMessaging, addItem, addPrompt,
 * addTag, addClassIcon, connectBlog, setFeatureFlag, addConversation, addNotification and signIn; main()
 * runs it alone with a small class.
 */
package backend;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import fi.iki.elonen.NanoHTTPD;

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
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.MarkNotificationSeenResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingApprovalResultResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingParentApprovalsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ReloadedNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.CreateAnnouncementResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.model.ItemPermissions;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

public class LegacyBackend extends NanoHTTPD {
    public static final int PORT = 7998;
    private static final int PAGE_SIZE = 20;

    private interface Handler {
        Object handle(Request request);
    }

    private static class Route {
        final boolean signedIn;
        final Handler handler;

        Route(boolean signedIn, Handler handler) {
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    private static class ApiException extends RuntimeException {
        final APIError error = new APIError();

        ApiException(int code, String title, String message, boolean isWarning) {
            super(message);
            error.errorCode = code;
            error.errorTitle = title;
            error.errorMessage = message;
            error.isWarning = isWarning;
        }
    }

    /** A request's parameters and uploaded files, and who sent it. */
    private class Request {
        final Map<String, String> params;
        final Map<String, String> files;
        String personId;

        Request(Map<String, String> params, Map<String, String> files) {
            this.params = params;
            this.files = files;
        }

        String get(String name) {
            String value = params.get(name);
            if (value == null) {
                throw fail(1001, "Missing " + name);
            }
            return value;
        }

        String opt(String name) {
            return params.get(name);
        }

        boolean flag(String name) {
            return "true".equals(params.get(name)) || "1".equals(params.get(name));
        }

        List<String> ids(String name) {
            return opt(name) == null ? Collections.emptyList() : gson.fromJson(opt(name), new TypeToken<List<String>>() {}.getType());
        }

        byte[] file(String name) {
            try {
                return Files.readAllBytes(Paths.get(files.get(name)));
            } catch (IOException | NullPointerException e) {
                throw fail(1001, "Missing file " + name);
            }
        }

        Person me() {
            return person(personId);
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Route> routes = new HashMap<>();
    private int lastId;

    private final Map<String, Object> featureFlags = new TreeMap<>();
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Map<String, String> roles = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, PlusInfo> plusInfos = new HashMap<>();
    private final Map<String, MCClass> classes = new LinkedHashMap<>();
    /** QR code -> {class id, student id or null for the class's own code} */
    private final Map<String, String[]> codes = new HashMap<>();
    private final SetMultimap<String, String> children = HashMultimap.create();
    /** {class id, parent id, student id} */
    private final List<String[]> approvals = new ArrayList<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Prompt> prompts = new LinkedHashMap<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, String> tagClasses = new HashMap<>();
    private final Map<String, Blog> blogs = new LinkedHashMap<>();
    private final SetMultimap<String, String> connectedBlogs = HashMultimap.create();
    private final Map<String, NotificationInfoResponse.Notification> notifications = new LinkedHashMap<>();
    private final Map<String, String> notificationOwners = new HashMap<>();
    private final List<String> seenNotifications = new ArrayList<>();
    private final List<PredefinedIcon> uploadedIcons = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SetMultimap<String, String> pushTokens = HashMultimap.create();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, ThreadPreview> threads = new LinkedHashMap<>();
    private final Map<String, String> threadClasses = new HashMap<>();
    /** (conversation id, member id) -> unread messages */
    private final Table<String, String, Integer> threadUnread = HashBasedTable.create();
    /** (parent id, child id) -> when the parent last loaded the child's journal */
    private final Table<String, String, Double> journalsLoaded = HashBasedTable.create();
    /** the people whose dashboards let them open messaging */
    private final Set<String> messaging = new HashSet<>();

    public LegacyBackend() {
        super("127.0.0.1", PORT);
        featureFlags.put("max-pages-creative-tools", 10);
        featureFlags.put("max-video-size-creative-tools", 100_000_000);
        featureFlags.put("max-video-recording-duration", 300);

        // accounts
        route("feature_flags", false, r -> featureFlags);
        route("account/login", false, r -> {
            Person person = find(people.values(), p -> r.get("email").equalsIgnoreCase(p.email) && r.get("role").equals(roles.get(p.personId)));
            if (person == null || !r.get("password").equals(passwords.get(person.personId))) {
                throw new ApiException(1002, "Sign-in failed", "The email or password is incorrect.", false);
            }
            AccountLoginResponse out = new AccountLoginResponse();
            out.userToken = signIn(person);
            out.person = full(person);
            out.featureFlags = new HashMap<>(featureFlags);
            return out;
        });
        route("account/qr_code", false, r -> {
            String[] code = code(r.get("qr_code"));
            AddChildQRCodeResponse out = new AddChildQRCodeResponse();
            out.classObject = fresh(cls(code[0]));
            out.student = code[1] == null ? null : person(code[1]);
            return out;
        });
        route("account/add_child", r -> {
            AddChildResponse out = new AddChildResponse();
            out.needApproval = joinChild(r, r.me());
            out.parent = full(r.me());
            out.student = person(r.get("person_id"));
            out.classObject = fresh(cls(r.get("class_id")));
            return out;
        });
        route("account/create_parent", false, r -> {
            if (find(people.values(), p -> r.get("email").equalsIgnoreCase(p.email)) != null) {
                throw fail(1003, "An account with this email already exists.");
            }
            Person parent = addPerson("parent", r.get("first_name"), r.get("last_name"), r.get("email"), r.get("password"));
            CreateParentResponse out = new CreateParentResponse();
            out.needApproval = joinChild(r, parent);
            return out;
        });

        // dashboards
        route("dashboard/teacher", r -> {
            TeacherDashboardInfoResponse out = new TeacherDashboardInfoResponse();
            out.teacher = full(r.me());
            out.plusInfo = limited(plus(r.personId));
            out.plusFeatureAccess = out.plusInfo.plusFeatureAccess;
            out.featureFlags = new HashMap<>(featureFlags);
            out.messagingProductAccess = messagingAccess(r.personId);
            out.reloadedCounts = reloadedCounts(r.personId);
            out.counts = new HashMap<>();
            for (MCClass c : out.teacher.teachClassList.objects) {
                TeacherNotificationCount count = new TeacherNotificationCount();
                count.notificationCount = unseenNotifications(r.personId);
                count.unapprovedItemCount = (int) items.values().stream().filter(i -> c.classId.equals(i.classId) && !i.isApproved()).count();
                count.unapprovedParentCount = (int) approvals.stream().filter(a -> a[0].equals(c.classId)).count();
                out.counts.put(c.classId, count);
            }
            return out;
        });
        route("dashboard/student", r -> {
            StudentDashboardInfoResponse out = new StudentDashboardInfoResponse();
            out.student = full(r.me());
            out.featureFlags = new HashMap<>(featureFlags);
            out.messagingProductAccess = messagingAccess(r.personId);
            out.reloadedCounts = reloadedCounts(r.personId);
            out.counts = new HashMap<>();
            for (MCClass c : out.student.attendClassList.objects) {
                StudentNotificationCount count = new StudentNotificationCount();
                count.notificationCount = unseenNotifications(r.personId);
                out.counts.put(c.classId, count);
            }
            return out;
        });
        route("dashboard/class", r -> {
            ClassDashboardInfoResponse out = new ClassDashboardInfoResponse();
            out.classObj = fresh(cls(r.get("class_id")));
            out.featureFlags = new HashMap<>(featureFlags);
            out.messagingProductAccess = messagingAccess(r.personId);
            return out;
        });
        route("dashboard/family", r -> {
            ParentDashboardInfoResponse out = new ParentDashboardInfoResponse();
            out.parent = full(r.me());
            out.featureFlags = new HashMap<>(featureFlags);
            out.messagingProductAccess = messagingAccess(r.personId);
            out.notificationCounts = parentCounts(r.personId);
            out.reloadedCounts = reloadedCounts(r.personId);
            return out;
        });

        // classes
        route("class", r -> fresh(cls(r.get("class_id"))));
        route("class/settings", r -> {
            MCClass c = cls(r.get("class_id"));
            Map<String, String> settings = gson.fromJson(r.get("settings"), new TypeToken<Map<String, String>>() {}.getType());
            settings.forEach((key, value) -> setClassSetting(c, key, value));
            SingleClassResponse out = new SingleClassResponse();
            out.classObject = fresh(c);
            return out;
        });
        route("class/icons", r -> {
            PredefinedIconsResponse out = new PredefinedIconsResponse();
            out.icons = new ArrayList<>(predefinedIcons);
            out.icons.addAll(uploadedIcons);
            classes.values().stream().filter(c -> c.iconUrl != null).forEach(c -> out.icons.add(new PredefinedIcon(c.iconId, c.iconUrl)));
            return out;
        });
        route("class/icon_upload", r -> {
            String url = store(r.file("icon"), "jpg");
            PredefinedIcon icon = new PredefinedIcon(url, url);
            uploadedIcons.add(icon);
            return icon;
        });
        route("class/students", r -> {
            StudentListResponse out = new StudentListResponse();
            out.students = cls(r.get("class_id")).students;
            return out;
        });
        route("class/remove_teacher", r -> {
            MCClass c = cls(r.get("class_id"));
            if (c.teachers.size() == 1 || !c.teachers.removeObjectById(r.get("person_id"))) {
                throw fail(1003, "This teacher can't be removed from the class.");
            }
            return new EmptyResponse();
        });
        route("class/invite_teacher", r -> {
            MCClass c = cls(r.get("class_id"));
            if (find(c.teachers.objects, t -> r.get("email").equalsIgnoreCase(t.email)) != null) {
                throw fail(1003, "This teacher is already in the class.");
            }
            record("invite", r);
            return new EmptyResponse();
        });
        route("class/pending_parents", r -> {
            PendingParentApprovalsResponse out = new PendingParentApprovalsResponse();
            out.pendingApprovals = new APIObjectList<>();
            for (String[] approval : approvals) {
                if (approval[0].equals(r.get("class_id"))) {
                    ParentApprovalRequest request = new ParentApprovalRequest();
                    request.parent = person(approval[1]);
                    request.student = person(approval[2]);
                    out.pendingApprovals.objects.add(request);
                }
            }
            return out;
        });
        route("class/parent_approval", r -> {
            String[] approval = find(approvals, a -> a[0].equals(r.get("class_id")) && a[1].equals(r.get("parent_id")) && a[2].equals(r.get("student_id")));
            if (approval == null) {
                throw fail(1001, "This request was already answered.");
            }
            approvals.remove(approval);
            if (r.flag("approve")) {
                children.put(approval[1], approval[2]);
            }
            PendingApprovalResultResponse out = new PendingApprovalResultResponse();
            out.succeed = true;
            out.message = r.flag("approve") ? "The parent can now see their child's journal." : "The request was declined.";
            out.mcClass = fresh(cls(approval[0]));
            return out;
        });
        route("class/merge_students", r -> {
            MCClass c = cls(r.get("class_id"));
            Person student = person(r.get("student_id"));
            Person target = person(r.get("target_student_id"));
            for (Item item : items.values()) {
                if (student.personId.equals(item.authorId)) {
                    item.authorId = target.personId;
                }
                if (item.peopleTags.removeObjectById(student.personId)) {
                    item.peopleTags.addObject(target);
                }
            }
            c.students.removeObjectById(student.personId);
            return new EmptyResponse();
        });
        route("class/remove_tag", r -> {
            if (!r.get("class_id").equals(tagClasses.get(r.get("tag_id")))) {
                throw fail(1001, "No such folder in this class.");
            }
            tags.remove(r.get("tag_id"));
            items.values().forEach(i -> i.tags.removeObjectById(r.get("tag_id")));
            prompts.values().forEach(p -> p.tags.removeObjectById(r.get("tag_id")));
            return new EmptyResponse();
        });
        route("class/announcement", r -> {
            MCClass c = cls(r.get("class_id"));
            if (r.opt("item_id") != null) {
                item(r.get("item_id"));
            }
            record("announcement", r);
            for (Person student : c.students.objects) {
                if (r.get("type").contains("class")) {
                    notify(student.personId, "/app_redirect/class/" + c.classId, "New announcement in " + c.name);
                }
                if (r.get("type").contains("family")) {
                    children.entries().stream().filter(e -> e.getValue().equals(student.personId))
                            .forEach(e -> notify(e.getKey(), "/app_redirect/parent/notifications", "New announcement in " + c.name));
                }
            }
            CreateAnnouncementResponse out = new CreateAnnouncementResponse();
            out.conversationId = announce(c, r);
            return out;
        });

        // items and comments
        route("item", r -> itemResponse(item(r.get("item_id")), r));
        route("blog/item", r -> {
            Item item = item(r.get("item_id"));
            if (!item.publishedToBlog || !item.classId.equals(r.get("class_id"))) {
                throw fail(1004, "This post is not on the class blog.");
            }
            return itemResponse(item, r);
        });
        route("item/like", r -> {
            Item item = item(r.get("item_id"));
            if (item.likeBy.addObject(person(r.get("person_id"))) && !r.get("person_id").equals(item.authorId)) {
                notify(item.authorId, "/app_redirect/item/" + item.itemId, person(r.get("person_id")).displayName + " liked your post");
            }
            return new EmptyResponse();
        });
        route("item/unlike", r -> {
            item(r.get("item_id")).likeBy.removeObjectById(r.get("person_id"));
            return new EmptyResponse();
        });
        route("item/comment", r -> addComment(r, false));
        route("blog/comment", r -> addComment(r, true));
        // Nothing is translated here. Each text comment comes back as its own text behind
        // "[<language>] ", keyed by comment id, and comments without text, such as audio ones, get
        // no entry. A translation service would return the text in the asked language.
        route("item/translate_comments", r -> {
            CommentsTranslationResponse out = new CommentsTranslationResponse();
            out.commentTranslationMap = new HashMap<>();
            for (Comment comment : item(r.get("item_id")).comments.objects) {
                if (comment.text != null) {
                    Translation translation = new Translation();
                    translation.text = "[" + r.get("language") + "] " + comment.text;
                    out.commentTranslationMap.put(comment.commentId, translation);
                }
            }
            return out;
        });
        route("item/pin", r -> {
            Item item = item(r.get("item_id"));
            List<Item> pinned = items.values().stream().filter(i -> i.isPinned && i != item && i.classId.equals(r.get("class_id"))).collect(Collectors.toList());
            if (r.flag("check") && !pinned.isEmpty()) {
                throw warning("Replace the pinned post?", "Only one post can be pinned. Pinning this post unpins the other one.");
            }
            PinItemResponse out = new PinItemResponse();
            out.unpinnedItems = new APIObjectList<>();
            for (Item other : pinned) {
                other.isPinned = false;
                out.unpinnedItems.addObject(render(other, r.personId));
            }
            item.isPinned = true;
            item.pinDate = now();
            out.pinnedItem = render(item, r.personId);
            return out;
        });
        route("item/unpin", r -> {
            Item item = item(r.get("item_id"));
            item.isPinned = false;
            return itemResponse(item, r);
        });
        route("item/delete", r -> {
            items.remove(item(r.get("item_id")).itemId);
            return new EmptyResponse();
        });
        route("item/duplicate", r -> {
            Item copy = gson.fromJson(gson.toJson(item(r.get("item_id"))), Item.class);
            copy.itemId = nextId("item");
            copy.authorId = person(r.get("person_id")).personId;
            copy.isDraft = true;
            copy.isPinned = false;
            copy.createDate = now();
            copy.comments = new APIObjectList<>();
            copy.likeBy = new APIObjectList<>();
            items.put(copy.itemId, copy);
            DuplicateItemResponse out = new DuplicateItemResponse();
            out.item = render(copy, r.personId);
            return out;
        });
        route("item/date", r -> {
            item(r.get("item_id")).createDate = Double.parseDouble(r.get("create_date"));
            return new EmptyResponse();
        });
        route("item/people_tags", r -> {
            Item item = item(r.get("item_id"));
            r.ids("add").forEach(id -> item.peopleTags.addObject(person(id)));
            r.ids("remove").forEach(item.peopleTags::removeObjectById);
            EditPeopleTagsResponse out = new EditPeopleTagsResponse();
            out.item = render(item, r.personId);
            return out;
        });
        route("item/blog", r -> {
            Item item = item(r.get("item_id"));
            item.publishedToBlog = r.flag("published");
            return itemResponse(item, r);
        });
        route("item/question_email", r -> {
            Item item = item(r.get("item_id"));
            MCClass c = cls(item.classId);
            EmailResponse out = new EmailResponse();
            out.toEmailAddress = c.teachers.objects.get(0).email;
            out.subject = "A question about a post in " + c.name;
            out.body = "About this post: " + base() + "/app_redirect/item/" + item.itemId;
            return out;
        });
        route("item/export_pdf", r -> {
            Item item = item(r.get("item_id"));
            ExportItemToPdfResponse out = new ExportItemToPdfResponse();
            out.url = pdf(item.text != null ? item.text : item.itemId);
            return out;
        });

        // uploads and links
        route("asset/request_upload", r -> {
            String assetId = nextId("asset") + "." + r.get("extension");
            uploads.put(assetId, null);
            RequestAssetResponse out = new RequestAssetResponse();
            out.assetS3Id = assetId;
            out.uploadRequest = new RequestAssetResponse.UploadRequest();
            out.uploadRequest.url = base() + "/uploads/" + assetId;
            out.uploadRequest.method = "PUT";
            out.uploadRequest.headers = new HashMap<>();
            out.retryS3UploadRequest = new RequestAssetResponse();
            out.retryS3UploadRequest.uploadRequest = out.uploadRequest;
            return out;
        });
        // No page is fetched here. The title is only the URL's host and the description is the URL
        // itself, and a URL without a host fails with 1001.
        route("link_details", r -> {
            LinkDetailsResponse out = new LinkDetailsResponse();
            out.url = r.get("url");
            out.title = URI.create(out.url).getHost();
            if (out.title == null) {
                throw fail(1001, "This is not a web address.");
            }
            out.description = out.url;
            return out;
        });

        // prompts (activities)
        route("prompts", r -> {
            List<String> states = r.ids("states");
            List<Prompt> found = prompts.values().stream()
                    .filter(p -> p.classId.equals(r.get("class_id")) && states.contains(p.state) && hasTag(p.tags, r.opt("tag_id")))
                    .filter(p -> shownFor(r.opt("filter"), p, r.opt("person_id")))
                    .sorted((a, b) -> a.isPinned != b.isPinned ? (a.isPinned ? -1 : 1) : Double.compare(b.publishDate, a.publishDate))
                    .collect(Collectors.toList());
            int start = r.opt("last_key") == null ? 0 : Integer.parseInt(r.get("last_key"));
            PromptsFeedResponse out = new PromptsFeedResponse();
            out.promptsList = new APIObjectList<>();
            out.promptsList.objects.addAll(found.subList(Math.min(start, found.size()), Math.min(start + PAGE_SIZE, found.size())));
            out.lastKey = start + PAGE_SIZE < found.size() ? String.valueOf(start + PAGE_SIZE) : null;
            out.assignedPromptCount = found.size();
            return out;
        });
        route("prompts/date", r -> {
            String day = day(Double.parseDouble(r.get("date")));
            PromptsFeedResponse out = PromptsFeedResponse.createEmptyResponse();
            prompts.values().stream().filter(p -> p.classId.equals(r.get("class_id")) && p.publishDate != null && day.equals(day(p.publishDate))
                            && hasTag(p.tags, r.opt("tag_id")))
                    .limit(Integer.parseInt(r.get("count"))).forEach(out.promptsList::addObject);
            return out;
        });
        route("prompt", r -> promptResponse(prompt(r.get("prompt_id"))));
        route("prompt/pin", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            List<Prompt> pinned = prompts.values().stream().filter(p -> p.isPinned && p != prompt && p.classId.equals(r.get("class_id"))).collect(Collectors.toList());
            if (r.flag("check") && !pinned.isEmpty()) {
                throw warning("Replace the pinned activity?", "Only one activity can be pinned. Pinning this one unpins the other.");
            }
            PinPromptResponse out = new PinPromptResponse();
            out.unpinnedPrompts = new APIObjectList<>();
            for (Prompt other : pinned) {
                other.isPinned = false;
                out.unpinnedPrompts.addObject(other);
            }
            prompt.isPinned = true;
            prompt.pinDate = now();
            out.prompt = prompt;
            return out;
        });
        route("prompt/unpin", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            prompt.isPinned = false;
            return promptResponse(prompt);
        });
        route("prompt/archive", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            prompt.state = r.flag("archived") ? "archived" : "published";
            return promptResponse(prompt);
        });
        route("prompt/delete", r -> {
            prompts.remove(prompt(r.get("prompt_id")).promptId);
            return new EmptyResponse();
        });
        route("prompt/share", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            PromptSharePayload out = new PromptSharePayload();
            out.mShareBody = new PromptSharePayload.PromptShareInfo();
            out.mShareBody.link = base() + "/class_app_redirect/activity/" + prompt.promptId + "/share_token/" + prompt.promptId;
            out.mShareBody.studentLink = base() + "/a/" + prompt.promptId;
            out.mShareBody.embedIFrame = "<iframe src=\"" + out.mShareBody.link + "\"></iframe>";
            out.mShareBody.text = prompt.name + " " + out.mShareBody.link;
            return out;
        });
        route("prompt/export_pdf", r -> {
            ExportPromptToPdfResponse out = new ExportPromptToPdfResponse();
            out.url = pdf(prompt(r.get("prompt_id")).name);
            return out;
        });
        route("prompt/tags", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            r.ids("remove").forEach(prompt.tags::removeObjectById);
            r.ids("add").forEach(id -> prompt.tags.addObject(tag(id)));
            return promptResponse(prompt);
        });
        route("prompt/student_link", r -> {
            Prompt prompt = prompt(r.get("link_id"));
            Item response = response(prompt, r.personId);
            PromptStudentLinkInfoResponse out = new PromptStudentLinkInfoResponse();
            out.actionType = response != null ? "open_prompt_response" : "open_prompt_details";
            out.responseItemId = response != null ? response.itemId : null;
            out.promptId = prompt.promptId;
            out.classId = prompt.classId;
            return out;
        });

        // calendars
        route("calendar/counts", r -> counts(journal(r).stream().map(i -> day(i.createDate)).collect(Collectors.toList())));
        route("calendar/prompt_counts", r -> counts(prompts.values().stream()
                .filter(p -> p.classId.equals(r.get("class_id")) && p.publishDate != null && hasTag(p.tags, r.opt("tag_id"))
                        && p.publishDate >= Long.parseLong(r.get("start")) && p.publishDate < Long.parseLong(r.get("end")))
                .map(p -> day(p.publishDate)).collect(Collectors.toList())));
        route("calendar/items", r -> {
            String day = day(Double.parseDouble(r.get("date")));
            CalendarItemsResponse out = new CalendarItemsResponse();
            out.objects = new APIObjectList<>();
            journal(r).stream().filter(i -> day.equals(day(i.createDate))).forEach(i -> out.objects.addObject(render(i, r.personId)));
            return out;
        });

        // blogs
        route("blog/subdomain", r -> {
            CheckBlogSubdomainIsAvailableResponse out = new CheckBlogSubdomainIsAvailableResponse();
            out.urlPrefix = base() + "/blog/";
            out.available = find(blogs.values(), b -> b.url.equals(out.urlPrefix + r.get("subdomain"))) == null;
            out.message = out.available ? "This address is available." : "This address is taken.";
            return out;
        });
        route("blog/settings", r -> {
            Blog blog = blog(r.get("blog_id"));
            switch (r.get("key")) {
                case "remove_header_image":
                    blog.headerImageUrl = r.flag("value") ? null : blog.headerImageUrl;
                    break;
                case "name":
                    blog.name = r.get("value");
                    break;
                case "description":
                    blog.description = r.get("value");
                    break;
                default:
                    throw fail(1001, "Unknown blog setting " + r.get("key"));
            }
            return blogResponse(blog);
        });
        route("blog/header_photo", r -> {
            Blog blog = blog(r.get("blog_id"));
            blog.headerImageUrl = store(Base64.getMimeDecoder().decode(r.get("image")), "jpg");
            return blogResponse(blog);
        });
        route("blog/ping", r -> {
            connectedBlogs.put(cls(r.get("class_id")).classId, blog(r.get("blog_id")).blogId);
            return new EmptyResponse();
        });
        route("blog/connected_count", r -> {
            ConnectedBlogsCountResponse out = new ConnectedBlogsCountResponse();
            out.count = connectedBlogs.get(cls(r.get("class_id")).classId).size();
            return out;
        });

        // Plus: a trial starts only where the store says one is available (offerPlusTrial), and grants drafts
        route("plus/nux_view", r -> {
            PlusInfo plus = plus(r.personId);
            record("nux_view", r);
            switch (PlusInfo.NuxType.valueOf(r.get("nux_type").toUpperCase(Locale.US))) {
                case SEND_TO_DRAFT: plus.visibleNux.sendToDraft = false; break;
                case DRAFT_ITEM: plus.visibleNux.draftItem = false; break;
                case PRIVATE_ITEM: plus.visibleNux.privateItem = false; break;
                case PRIVATE_NOTE: plus.visibleNux.privateNote = false; break;
                case ASSESSMENT: plus.visibleNux.assessment = false; break;
                case MULTIPAGE: plus.visibleNux.multipage = false; break;
            }
            return plusResponse(plus);
        });
        route("plus/start_trial", r -> {
            PlusInfo plus = plus(r.personId);
            if (!plus.trialAvailable) {
                throw fail(1005, "A free trial is not available for this account.");
            }
            plus.trialAvailable = false;
            plus.plusStatus = PlusInfo.PlusStatus.TRIAL;
            plus.plusFeatureAccess.draftAccess = PlusFeatureAccess.DraftAccess.ENABLED;
            return plusResponse(plus);
        });

        // notifications and push
        route("notification/seen", r -> {
            seenNotifications.add(notification(r.get("notification_id"), r.personId).notificationId);
            MarkNotificationSeenResponse out = new MarkNotificationSeenResponse();
            out.parentNotificationCounts = parentCounts(r.personId);
            return out;
        });
        route("notification/email_click", false, r -> {
            record("email_click", r);
            return new EmptyResponse();
        });
        route("notification", r -> {
            NotificationInfoResponse out = new NotificationInfoResponse();
            out.notification = notification(r.get("notification_id"), r.personId);
            return out;
        });
        route("push/register", r -> {
            pushTokens.put(r.me().personId, r.get("token"));
            return new EmptyResponse();
        });
        route("push/unregister", r -> {
            pushTokens.remove(r.me().personId, r.get("token"));
            return new EmptyResponse();
        });

        // client logs
        route("log", false, r -> {
            record("log", r);
            return new EmptyResponse();
        });

        settingsRoutes();
        // inbox and activity center: the person's notifications newest first, a page at a time
        // (last_key is where the next page starts), and the conversations they are in, of the class
        // when class_id is sent
        route("notifications", r -> {
            List<NotificationInfoResponse.Notification> mine = new ArrayList<>();
            notifications.values().forEach(n -> {
                if (r.personId.equals(notificationOwners.get(n.notificationId))) {
                    mine.add(0, n);
                }
            });
            int from = r.opt("last_key") == null ? 0 : Integer.parseInt(r.get("last_key"));
            NotificationSectionDataResponse out = notificationPage(r);
            SectionDataResponse.Section<NotificationInfoResponse.Notification> section = new SectionDataResponse.Section<>();
            section.title = "Recent";
            section.objects = new ArrayList<>(mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE_SIZE, mine.size())));
            out.sections = Collections.singletonList(section);
            out.lastKey = from + PAGE_SIZE < mine.size() ? String.valueOf(from + PAGE_SIZE) : null;
            return out;
        });
        route("inbox", r -> {
            InboxSummaryResponse out = new InboxSummaryResponse();
            out.threads = new ArrayList<>();
            threads.values().forEach(t -> {
                Integer unread = threadUnread.get(t.conversationId, r.personId);
                if (unread != null && (r.opt("class_id") == null || r.opt("class_id").equals(threadClasses.get(t.conversationId)))) {
                    ThreadPreview preview = gson.fromJson(gson.toJson(t), ThreadPreview.class);
                    preview.unreadCount = unread;
                    out.threads.add(0, preview);
                }
            });
            out.unseenNotificationCount = unseenNotifications(r.personId);
            return out;
        });
        // family: the folders of a child's class, and unlinking a child from the parent
        route("family/child_folders", r -> {
            MCClass c = cls(r.get("class_id"));
            if (!children.containsEntry(r.personId, r.get("person_id")) || c.students.findObjectById(r.get("person_id")) == null) {
                throw fail(1003, "This is not your child's class.");
            }
            seesaw.shadowpuppet.co.seesaw.model.TagList out = new seesaw.shadowpuppet.co.seesaw.model.TagList();
            out.name = c.name;
            out.tags = new APIObjectList<>();
            tags.values().stream().filter(t -> c.classId.equals(tagClasses.get(t.tagId))).forEach(out.tags::addObject);
            return out;
        });
        route("account/remove_child", r -> {
            if (!children.remove(r.personId, r.get("person_id"))) {
                throw fail(1003, "This is not your child.");
            }
            return new EmptyResponse();
        });
        // sign-in with Google, Clever and codes, teacher sign-up, account settings
        route("account/google_login", false, r -> {
            Person person = ssoPerson(googleAccounts, r.get("id_token"), r.get("role"));
            List<String> required = requiredProtections.getOrDefault(person.personId, Collections.emptyList());
            String accepted = r.opt("data_protections");
            if (!required.isEmpty() && (accepted == null || !Arrays.asList(accepted.split(",")).containsAll(required))) {
                // no session until the terms are accepted
                AccountLoginResponse out = new AccountLoginResponse();
                out.gdprDataProtections = new GDPRDataProtections();
                out.gdprDataProtections.requiredProtections = required;
                return out;
            }
            requiredProtections.remove(person.personId);
            return loginResponse(person);
        });
        route("account/clever_login", false, r -> loginResponse(ssoPerson(cleverAccounts, r.get("clever_token"), r.get("role"))));
        route("account/code_login", false, r -> {
            String[] code = found(signInCodes.get(r.get("code")), "code: it is not a class's or a student's sign-in code");
            MCClass c = fresh(cls(code[0]));
            if (MCClass.SignInMode.GOOGLE_OR_EMAIL == c.getSignInMode()) {
                throw fail(1005, "Students of this class sign in with their email or Google account.");
            } else if (code[1] == null && MCClass.SignInMode.SINGLE_STUDENT == c.getSignInMode()) {
                throw fail(1005, "Students of this class sign in with their own code.");
            }
            JoinClassResponse out = new JoinClassResponse();
            out.classObject = c;
            out.person = code[1] == null ? null : full(person(code[1]));
            out.classToken = UUID.randomUUID().toString();
            // a class-code device acts as the class
            tokens.put(out.classToken, code[1] != null ? code[1] : c.classId);
            return out;
        });
        route("account/create_teacher", false, r -> {
            if (find(people.values(), p -> r.get("email").equalsIgnoreCase(p.email)) != null) {
                throw fail(1003, "An account with this email already exists.");
            }
            Person teacher = addPerson("teacher", r.get("first_name"), r.get("last_name"), r.get("email"), r.get("password"));
            addClass(teacher.displayName + "'s Class", teacher);
            return loginResponse(teacher);
        });
        route("account/settings", r -> {
            Person person = r.me();
            Map<String, String> settings = gson.fromJson(r.get("settings"), new TypeToken<Map<String, String>>() {}.getType());
            person.firstName = settings.getOrDefault("first_name", person.firstName);
            person.lastName = settings.getOrDefault("last_name", person.lastName);
            person.email = settings.getOrDefault("email", person.email);
            person.displayName = person.firstName + " " + person.lastName;
            return full(person);
        });
        activityRoutes();
    }

    // the accounts of the sign-in services and the codes students sign in with

    private final Map<String, String> googleAccounts = new HashMap<>();
    private final Map<String, String> cleverAccounts = new HashMap<>();
    private final Map<String, List<String>> requiredProtections = new HashMap<>();
    /** sign-in code -> {class id, student id or null for the class's shared code} */
    private final Map<String, String[]> signInCodes = new HashMap<>();

    private Person ssoPerson(Map<String, String> accounts, String token, String role) {
        Person person = accounts.containsKey(token) ? person(accounts.get(token)) : null;
        if (person == null || !role.equals(roles.get(person.personId))) {
            throw new ApiException(1002, "Sign-in failed", "This account is not known.", false);
        }
        return person;
    }

    private AccountLoginResponse loginResponse(Person person) {
        AccountLoginResponse out = new AccountLoginResponse();
        out.userToken = signIn(person);
        out.person = full(person);
        out.featureFlags = new HashMap<>(featureFlags);
        return out;
    }

    /** The person signs in with Google when the app sends this id token (the sign-in service's stand-in gives it). */
    public synchronized void linkGoogleAccount(String idToken, Person person) {
        googleAccounts.put(idToken, person.personId);
    }

    /** The person signs in with Clever when the app sends this access token. */
    public synchronized void linkCleverAccount(String accessToken, Person person) {
        cleverAccounts.put(accessToken, person.personId);
    }

    /** The privacy terms the person must accept at their next Google sign-in. */
    public synchronized void requireDataProtections(Person person, String... protections) {
        requiredProtections.put(person.personId, Arrays.asList(protections));
    }

    /** The code students sign in with: the class's shared code (by its id) or a student's own (by theirs). */
    public synchronized String signInCode(String classOrStudentId) {
        String code = find(signInCodes.keySet(), k -> classOrStudentId.equals(signInCodes.get(k)[1] != null ? signInCodes.get(k)[1] : signInCodes.get(k)[0]));
        if (code == null) {
            code = nextId("SIGNIN");
            String[] student = find(codes.values(), c -> classOrStudentId.equals(c[1]));
            signInCodes.put(code, student != null ? student : new String[]{cls(classOrStudentId).classId, null});
        }
        return code;
    }

    private void route(String path, Handler handler) {
        route(path, true, handler);
    }

    private void route(String path, boolean signedIn, Handler handler) {
        routes.put(path, new Route(signedIn, handler));
    }

    // HTTP

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        // another run's stand-in may hold the port for a while: wait for it
        for (int attempt = 0; ; attempt++) {
            // NanoHTTPD's own start throws BindException when the port is taken; this one tries
            // again every 500 ms instead. After 240 retries (about two minutes) or an interrupted
            // wait, the last BindException is thrown.
            try {
                super.start(timeout, daemon);
                return;
            } catch (BindException e) {
                if (attempt == 240) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // each connection closes after its reply: a client's kept-alive one would outlive this
        // stand-in, a new one of which runs per test
        Response response = answer(session);
        response.closeConnection(true);
        return response;
    }

    private Response answer(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        synchronized (this) {
            String path = session.getUri();
            if (path.startsWith("/uploads/")) {
                return file(session.getMethod(), path.substring("/uploads/".length()), files.get("content"));
            }
            Route route
 = path.startsWith("/api/") ? routes.get(path.substring("/api/".length())) : null;
            APIResponse<Object> envelope = new APIResponse<>();
            Response.Status status = Response.Status.OK;
            try {
                if (route == null) {
                    throw fail(1001, "Unknown call " + path);
                }
                // multipart text parts come as files without a file name (an empty one as no file: "")
                Map<String, String> params = new HashMap<>(session.getParms());
                for (Map.Entry<String, String> part : files.entrySet()) {
                    if (params.get(part.getKey()) == null) {
                        params.put(part.getKey(), part.getValue().isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(part.getValue())), StandardCharsets.UTF_8));
                    }
                }
                Request request = new Request(params, files);
                if (route.signedIn) {
                    request.personId = personOfToken(session.getHeaders().get("x-session-token"));
                }
                envelope.response = route.handler.handle(request);
                envelope.status = "success";
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            } catch (ApiException e) {
                envelope.status = "error";
                envelope.error = e.error;
                status = e.error.isAuthError() ? Response.Status.UNAUTHORIZED : Response.Status.BAD_REQUEST;
            }
            Response response = newFixedLengthResponse(status, "application/json", gson.toJson(envelope));
            String cookie = session.getHeaders().get("cookie");
            if (cookie == null || !cookie.contains("varid=")) {
                response.addHeader("Set-Cookie", "varid=%22" + UUID.randomUUID() + "%22; Path=/");
            }
            return response;
        }
    }

    private Response file(Method method, String id, String body) {
        if (!uploads.containsKey(id)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No such file");
        }
        if (method == Method.PUT) {
            try {
                uploads.put(id, body == null ? new byte[0] : Files.readAllBytes(Paths.get(body)));
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        byte[] bytes = uploads.get(id);
        if (bytes == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not uploaded yet");
        }
        String type = URLConnection.guessContentTypeFromName(id);
        return newFixedLengthResponse(Response.Status.OK, type != null ? type : "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
    }

    private String personOfToken(String token) {
        if (token == null) {
            throw new ApiException(611, "Signed out", "Please sign in.", false);
        }
        if (!tokens.containsKey(token)) {
            throw new ApiException(610, "Session expired", "Your session has expired. Please sign in again.", false);
        }
        return tokens.get(token);
    }

    private static String base() {
        return "http://127.0.0.1:" + PORT;
    }

    // the store's rules

    private static ApiException fail(int code, String message) {
        return new ApiException(code, "Error", message, false);
    }

    private static ApiException warning(String title, String message) {
        ApiException warning = new ApiException(1006, title, message, true);
        warning.error.alertButton = new APIError.AlertButton();
        warning.error.alertButton.title = "Continue";
        warning.error.alertButton.action = "continue";
        return warning;
    }

    private static <T> T find(Iterable<T> all, Predicate<T> test) {
        for (T each : all) {
            if (test.test(each)) {
                return each;
            }
        }
        return null;
    }

    private static <T> T found(T object, String what) {
        if (object == null) {
            throw fail(1001, "No such " + what + ".");
        }
        return object;
    }

    private Person person(String id) {
        return found(people.get(id), "person");
    }

    private MCClass cls(String id) {
        return found(classes.get(id), "class");
    }

    private Item item(String id) {
        return found(items.get(id), "post");
    }

    private Prompt prompt(String id) {
        return found(prompts.get(id), "activity");
    }

    private Tag tag(String id) {
        return found(tags.get(id), "folder");
    }

    private Blog blog(String id) {
        return found(find(blogs.values(), b -> b.blogId.equals(id)), "blog");
    }

    private String[] code(String qrCode) {
        return found(codes.get(qrCode), "code: it is not a class's or a student's code");
    }

    private NotificationInfoResponse.Notification notification(String id, String personId) {
        return found(personId.equals(notificationOwners.get(id)) ? notifications.get(id) : null, "notification");
    }

    private String nextId(String prefix) {
        return prefix + "-" + (++lastId);
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    private static String day(double seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date((long) (seconds * 1000)));
    }

    /** A copy of the person with the classes they teach and attend and their children. */
    private Person full(Person person) {
        Person copy = gson.fromJson(gson.toJson(person), Person.class);
        copy.teachClassList = new APIObjectList<>();
        copy.attendClassList = new APIObjectList<>();
        for (MCClass c : classes.values()) {
            if (c.teachers.objects.contains(person)) {
                copy.teachClassList.addObject(fresh(c));
            }
            if (c.students.objects.contains(person)) {
                copy.attendClassList.addObject(fresh(c));
            }
        }
        copy.childrenList = new APIObjectList<>();
        children.get(person.personId).forEach(id -> copy.childrenList.addObject(full(person(id))));
        return copy;
    }

    /** The class with its counts brought up to date. */
    private MCClass fresh(MCClass c) {
        c.numStudents = c.students.size();
        c.numFamilesConnected = (int) children.values().stream().filter(id -> c.students.findObjectById(id) != null).count();
        c.pendingParentsSignupCount = (int) approvals.stream().filter(a -> a[0].equals(c.classId)).count();
        c.connectedBlogCount = connectedBlogs.get(c.classId).size();
        return c;
    }

    private void setClassSetting(MCClass c, String key, String value) {
        switch (key) {
            case "parent_access":
                c.enableParentAccess = "1".equals(value);
                break;
            case "student_sign_in_mode":
                c.signInMode = value;
                break;
            case "icon_id":
                c.iconId = value;
                break;
            case "icon_key":
                c.iconUrl = value;
                break;
            case "name":
                c.name = value;
                break;
            case "blog_enabled":
                c.blogEnabled = "1".equals(value);
                break;
            case "blog_name":
                blogs.get(c.classId).name = value;
                break;
            case "blog_subdomain":
                blogs.get(c.classId).url = base() + "/blog/" + value;
                break;
            default:
                throw fail(1001, "Unknown class setting " + key);
        }
    }

    /**
     * Links the child a parent picked to the parent: at once for the child's own code, after the
     * teacher's approval for the class's code. True when approval is needed.
     */
    private boolean joinChild(Request r, Person parent) {
        String[] code = code(r.get("qr_code"));
        MCClass c = cls(r.get("class_id"));
        Person child = person(r.get("person_id"));
        if (!c.classId.equals(code[0]) || c.students.findObjectById(child.personId) == null || (code[1] != null && !code[1].equals(child.personId))) {
            throw fail(1001, "This code is not for this child.");
        }
        if (code[1] == null) {
            approvals.add(new String[]{c.classId, parent.personId, child.personId});
            return true;
        }
        children.put(parent.personId, child.personId);
        return false;
    }

    private Item render(Item item, String viewerId) {
        boolean teacher = cls(item.classId).teachers.findObjectById(viewerId) != null;
        boolean author = viewerId.equals(item.authorId);
        ItemPermissions permissions = new ItemPermissions();
        permissions.canLike = permissions.canComment = permissions.canShare = true;
        permissions.canDelete = permissions.canEditItem = permissions.canDuplicate = teacher || author;
        permissions.canEditPeople = permissions.canEditFolder = permissions.canEditDate = teacher;
        permissions.canPin = teacher && !item.isPinned;
        permissions.canUnpin = teacher && item.isPinned;
        item.permissions = permissions;
        // the post's link (the app opens it as the post) and the page snippet that shows it
        item.shareUrl = base() + "/app_redirect/item/" + item.itemId;
        item.embedCode = "<iframe src=\"" + item.shareUrl + "\"></iframe>";
        for (Comment comment : item.comments.objects) {
            comment.permissions = new seesaw.shadowpuppet.co.seesaw.model.CommentPermissions();
            comment.permissions.canApproveComment = teacher;
            comment.permissions.canDelete = teacher || author || viewerId.equals(comment.person.personId);
        }
        item.numComments = item.comments.size();
        return item;
    }

    private ItemResponse itemResponse(Item item, Request r) {
        ItemResponse out = new ItemResponse();
        out.item = render(item, r.personId);
        return out;
    }

    private Item addComment(Request r, boolean onBlog) {
        Item item = item(r.get("item_id"));
        Person author = person(r.get("person_id"));
        if (onBlog && (!item.publishedToBlog || !item.classId.equals(r.get("class_id")))) {
            throw fail(1004, "This post is not on the class blog.");
        }
        Comment comment = new Comment();
        comment.commentId = nextId("comment");
        comment.itemId = item.itemId;
        comment.person = author;
        comment.createDate = now();
        comment.isBlogComment = onBlog;
        MCClass c = cls(item.classId);
        comment.isApproved = !(onBlog || c.studentCommentsRequireApproval && c.students.findObjectById(author.personId) != null);
        if (r.files.containsKey("audio")) {
            comment.commentType = "audio";
            comment.audioUrl = store(r.file("audio"), "m4a");
            comment.audioDuration = Double.parseDouble(r.get("audio_duration"));
        } else {
            comment.commentType = "text";
            comment.text = r.get("text");
        }
        item.comments.addObject(comment);
        if (!author.personId.equals(item.authorId)) {
            notify(item.authorId, "/app_redirect/item/" + item.itemId + "/comment/" + comment.commentId, author.displayName + " commented on your post");
        }
        return render(item, r.personId);
    }

    /** The items of a class's (or with family, a child's) journal that the request's filters let through. */
    private List<Item> journal(Request r) {
        String personId = r.opt("person_id");
        if (r.flag("family") && !children.containsEntry(r.personId, personId)) {
            throw fail(1003, "This is not your child's journal.");
        }
        return items.values().stream().filter(i -> i.classId.equals(r.get("class_id")) && !i.isDraft && hasTag(i.tags, r.opt("tag_id"))
                && (personId == null || personId.equals(i.authorId) || i.peopleTags.findObjectById(personId) != null)).collect(Collectors.toList());
    }

    private static boolean hasTag(APIObjectList<Tag> tags, String tagId) {
        return tagId == null || tags.findObjectById(tagId) != null;
    }

    private static CalendarCountResponse counts(List<String> days) {
        CalendarCountResponse out = new CalendarCountResponse();
        out.counts = new APIObjectList<>();
        new TreeMap<>(days.stream().collect(Collectors.groupingBy(day -> day, Collectors.counting()))).forEach((day, count) -> {
            ItemDayCount dayCount = new ItemDayCount();
            dayCount.date = day;
            dayCount.count = count.intValue();
            out.counts.addObject(dayCount);
        });
        return out;
    }

    /** Whether a student's filter shows the activity: by where their own responses stand. */
    private boolean shownFor(String filter, Prompt prompt, String personId) {
        List<Item> mine = items.values().stream().filter(i -> prompt.promptId.equals(i.inResponseToPromptId) && i.authorId.equals(personId))
                .collect(Collectors.toList());
        boolean responded = mine.stream().anyMatch(i -> !i.isDraft);
        switch (filter == null ? "" : filter) {
            case "NEEDS_RESPONSE":
                return !responded;
            case "TO_DO":
                return mine.isEmpty();
            case "IN_PROGRESS":
                return !responded && !mine.isEmpty();
            case "DONE":
                return responded;
            default:
                return true;
        }
    }

    /** The person's answer to the activity, if any. */
    private Item response(Prompt prompt, String personId) {
        return find(items.values(), i -> prompt.promptId.equals(i.inResponseToPromptId) && i.authorId.equals(personId));
    }

    private PromptResponse promptResponse(Prompt prompt) {
        PromptResponse out = new PromptResponse();
        out.prompt = prompt;
        return out;
    }

    private BlogResponse blogResponse(Blog blog) {
        BlogResponse out = new BlogResponse();
        out.blog = blog;
        return out;
    }

    private PlusInfo plus(String personId) {
        return plusInfos.computeIfAbsent(personId, id -> {
            PlusInfo plus = new PlusInfo();
            plus.plusStatus = PlusInfo.PlusStatus.NONE;
            plus.visibleNux = new PlusInfo.VisibleNux();
            plus.visibleNux.sendToDraft = plus.visibleNux.draftItem = plus.visibleNux.privateItem = true;
            plus.visibleNux.privateNote = plus.visibleNux.assessment = plus.visibleNux.multipage = true;
            plus.plusFeatureAccess = new PlusFeatureAccess();
            plus.plusFeatureAccess.draftAccess = PlusFeatureAccess.DraftAccess.DISABLED;
            plus.plusFeatureAccess.multipageAccess = new HashMap<>();
            return plus;
        });
    }

    private PlusInfoResponse plusResponse(PlusInfo plus) {
        PlusInfoResponse out = new PlusInfoResponse();
        out.plusInfo = limited(plus);
        return out;
    }

    private NotificationInfoResponse.Notification notify(String personId, String link, String message) {
        NotificationInfoResponse.Notification notification = new NotificationInfoResponse.Notification();
        notification.notificationId = nextId("notification");
        notification.message = message;
        notification.action = new NotificationAction();
        notification.action.actionType = NotificationAction.ActionType.URL;
        notification.action.urlContent = new NotificationAction.UrlContent();
        notification.action.urlContent.urlType = NotificationAction.UrlContent.URLType.UNIVERSAL_LINK;
        notification.action.urlContent.urlString = base() + link;
        notifications.put(notification.notificationId, notification);
        notificationOwners.put(notification.notificationId, personId);
        return notification;
    }

    private int unseenNotifications(String personId) {
        return (int) notificationOwners.entrySet().stream().filter(e -> e.getValue().equals(personId) && !seenNotifications.contains(e.getKey())).count();
    }

    private ParentNotificationCounts parentCounts(String personId) {
        ParentNotificationCounts counts = new ParentNotificationCounts();
        counts.notificationCount = unseenNotifications(personId);
        counts.unseenItemCountByChildId = new HashMap<>();
        children.get(personId).forEach(childId -> counts.unseenItemCountByChildId.put(childId, unseenPosts(personId, childId)));
        return counts;
    }

    /** The posts of the child's journal (as feed/family shows it) added since the parent last loaded it; all of them until it first does. */
    private int unseenPosts(String parentId, String childId) {
        Double loaded = journalsLoaded.get(parentId, childId);
        return (int) items.values().stream().filter(i -> cls(i.classId).students.findObjectById(childId) != null && !i.isDraft && i.isApproved()
                && (childId.equals(i.authorId) || i.peopleTags.findObjectById(childId) != null) && (loaded == null || i.createDate > loaded)).count();
    }

    /** The dashboards' messaging count: the conversations the person has unread messages in. */
    private ReloadedNotificationCounts reloadedCounts(String personId) {
        ReloadedNotificationCounts counts = new ReloadedNotificationCounts();
        counts.messagingCount = (int) threadUnread.column(personId).values().stream().filter(unread -> unread > 0).count();
        return counts;
    }

    /** What the dashboards say of messaging: its button shows to those the store grants it; the store hides no inbox. */
    private HashMap<String, Object> messagingAccess(String personId) {
        HashMap<String, Object> access = new HashMap<>();
        access.put("can_show_messaging_gc_button", messaging.contains(personId));
        // a parent's dashboard must carry this flag once it carries the map
        access.put("can_hide_inbox", false);
        return access;
    }

    private void record(String kind, Request r) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(new HashMap<>(r.params));
    }

    /** Keeps the bytes as an upload and gives their URL. */
    private String store(byte[] bytes, String extension) {
        String id = nextId("file") + "." + extension;
        uploads.put(id, bytes);
        return base() + "/uploads/" + id;
    }

    /** A one-page PDF that shows the text. */
    private String pdf(String text) {
        String page = "BT /F1 14 Tf 40 800 Td (" + text.replaceAll("[()\\\\\\r\\n]", " ") + ") Tj ET";
        return store(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length " + page.length() + ">>stream\n" + page + "\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1), "pdf");
    }

    private Person addPerson(String role, String firstName, String lastName, String email, String password) {
        Person person = new Person();
        person.personId = nextId(role);
        person.firstName = firstName;
        person.lastName = lastName;
        person.displayName = firstName + " " + lastName;
        person.email = email;
        people.put(person.personId, person);
        roles.put(person.personId, role);
        if (password != null) {
            passwords.put(person.personId, password);
        }
        return person;
    }

    // inbox and activity center

    /** A page of the activity center without its notifications, with the counts of the person's role. */
    private NotificationSectionDataResponse notificationPage(Request r) {
        switch (roles.get(r.personId)) {
            case "teacher": {
                MCClass c = cls(r.get("class_id"));
                NotificationSectionDataResponse.TeacherNotificationSectionDataResponse out = new NotificationSectionDataResponse.TeacherNotificationSectionDataResponse();
                out.notificationCounts = new TeacherNotificationCount();
                out.notificationCounts.notificationCount = unseenNotifications(r.personId);
                out.notificationCounts.unapprovedItemCount = (int) items.values().stream().filter(i -> c.classId.equals(i.classId) && !i.isApproved()).count();
                out.notificationCounts.unapprovedParentCount = (int) approvals.stream().filter(a -> a[0].equals(c.classId)).count();
                return out;
            }
            case "student": {
                NotificationSectionDataResponse.StudentNotificationSectionDataResponse out = new NotificationSectionDataResponse.StudentNotificationSectionDataResponse();
                out.notificationCounts = new StudentNotificationCount();
                out.notificationCounts.notificationCount = unseenNotifications(r.personId);
                return out;
            }
            default: {
                NotificationSectionDataResponse.ParentNotificationSectionDataResponse out = new NotificationSectionDataResponse.ParentNotificationSectionDataResponse();
                out.notificationCounts = parentCounts(r.personId);
                return out;
            }
        }
    }

    /** An announcement becomes a conversation of its class, unread by all its readers but the sender. */
    private String announce(MCClass c, Request r) {
        List<Person> members = new ArrayList<>(c.teachers.objects);
        for (Person student : c.students.objects) {
            if (r.get("type").contains("class")) {
                members.add(student);
            }
            if (r.get("type").contains("family")) {
                children.entries().stream().filter(e -> e.getValue().equals(student.personId)).forEach(e -> members.add(person(e.getKey())));
            }
        }
        ThreadPreview thread = addConversation(c, c.name, r.opt("content"), members.toArray(new Person[0]));
        threadUnread.put(thread.conversationId, r.personId, 0);
        return thread.conversationId;
    }

    /** A conversation in the class (one that parents are in shows in their family inbox), unread by each member. */
    public synchronized ThreadPreview addConversation(MCClass c, String title, String message, Person... members) {
        ThreadPreview thread = new ThreadPreview();
        thread.conversationId = nextId("conversation");
        thread.title = title;
        thread.lastMessage = message;
        threads.put(thread.conversationId, thread);
        threadClasses.put(thread.conversationId, c.classId);
        for (Person member : members) {
            threadUnread.put(thread.conversationId, member.personId, 1);
        }
        return thread;
    }

    /** A notification of the person that opens the link (a path on this server); its id. */
    public synchronized String addNotification(Person person, String link, String message) {
        return notify(person.personId, link, message).notificationId;
    }

    /** The push tokens registered for the person. */
    public synchronized Set<String> pushTokens(Person person) {
        return new HashSet<>(pushTokens.get(person.personId));
    }

    // class settings: routes of the folder and connected-blog calls
    private void settingsRoutes() {
        route("class/create_tag", r -> {
            if (r.get("name").trim().isEmpty()) {
                throw fail(1001, "A folder needs a name.");
            }
            return addTag(cls(r.get("class_id")), r.get("name").trim());
        });
        route("blog/connected", r -> {
            MCClass c = cls(r.get("class_id"));
            APIObjectList<Blog> out = new APIObjectList<>();
            out.addObject(blogs.get(c.classId));
            connectedBlogs.get(c.classId).forEach(blogId -> out.addObject(blog(blogId)));
            return out;
        });
    }

    private final List<PredefinedIcon> predefinedIcons = new ArrayList<>();

    /** An icon every class may pick, showing the image. */
    public synchronized PredefinedIcon addClassIcon(byte[] image) {
        PredefinedIcon icon = new PredefinedIcon(nextId("icon"), store(image, "png"));
        predefinedIcons.add(icon);
        return icon;
    }

    /** The other class's blog shows among the class's connected blogs. */
    public synchronized void connectBlog(MCClass c, MCClass other) {
        connectedBlogs.put(c.classId, other.blogId);
    }

    /** The limits of the account's Plus status: without Plus, a class has at most two teachers. */
    private static PlusInfo limited(PlusInfo plus) {
        plus.plusLimits = new PlusInfo.PlusLimits();
        if (!plus.isPlusEnabled()) {
            plus.plusLimits.coTeachersPlusLimit = new seesaw.shadowpuppet.co.seesaw.model.PlusLimit();
            plus.plusLimits.coTeachersPlusLimit.maxCount = 2;
            plus.plusLimits.coTeachersPlusLimit.errorInfo = new APIError();
            plus.plusLimits.coTeachersPlusLimit.errorInfo.errorTitle = "Co-teacher limit reached";
            plus.plusLimits.coTeachersPlusLimit.errorInfo.errorMessage = "Without Plus, a class has at most 2 teachers. Upgrade to Plus to invite more co-teachers.";
        }
        return plus;
    }

    // seeding, for tests and main()

    public synchronized Person addTeacher(String firstName, String lastName, String email, String password) {
        return addPerson("teacher", firstName, lastName, email, password);
    }

    public synchronized Person addParent(String firstName, String lastName, String email, String password) {
        return addPerson("parent", firstName, lastName, email, password);
    }

    /** A second-grade class taught by the teacher, with its blog and its QR code (qrCode(classId)). */
    public synchronized MCClass addClass(String name, Person teacher) {
        MCClass c = new MCClass();
        c.classId = nextId("class");
        c.name = name;
        c.gradeLevel = "2";
        c.createDate = now();
        c.students = new APIObjectList<>();
        c.teachers = new APIObjectList<>();
        c.teachers.addObject(teacher);
        classes.put(c.classId, c);
        codes.put(nextId("CODE"), new String[]{c.classId, null});
        Blog blog = new Blog();
        blog.blogId = nextId("blog");
        blog.name = name;
        blog.url = base() + "/blog/" + c.classId;
        blogs.put(c.classId, blog);
        c.blogId = blog.blogId;
        return c;
    }

    /** A student of the class, with their own QR code (qrCode(personId)). */
    public synchronized Person addStudent(MCClass c, String firstName, String lastName) {
        Person student = addPerson("student", firstName, lastName, null, null);
        c.students.addObject(student);
        codes.put(nextId("CODE"), new String[]{c.classId, student.personId});
        return student;
    }

    /** The QR code of a class (by its id) or of a student (by theirs). */
    public synchronized String qrCode(String classOrStudentId) {
        return find(codes.keySet(), code -> classOrStudentId.equals(codes.get(code)[1] != null ? codes.get(code)[1] : codes.get(code)[0]));
    }

    /** The parent follows the child's journal, as after adding the child by the child's own code. */
    public synchronized void linkChild(Person parent, Person child) {
        children.put(parent.personId, child.personId);
    }

    /** A note posted to the class journal now. */
    public synchronized Item addItem(MCClass c, Person author, String text) {
        Item item = new Item();
        item.itemId = nextId("item");
        item.classId = c.classId;
        item.className = c.name;
        item.authorId = author.personId;
        item.type = "note";
        item.text = text;
        item.createDate = now();
        item.setApproved(true);
        item.comments = new APIObjectList<>();
        item.likeBy = new APIObjectList<>();
        item.peopleTags = new APIObjectList<>();
        item.tags = new APIObjectList<>();
        items.put(item.itemId, item);
        return item;
    }

    /** An activity published to the class now. */
    public synchronized Prompt addPrompt(MCClass c, String name) {
        Prompt prompt = new Prompt();
        prompt.promptId = nextId("prompt");
        prompt.classId = c.classId;
        prompt.name = name;
        prompt.state = Prompt.State.PUBLISHED.getApiString();
        prompt.publishDate = now();
        prompt.assignedToEntireClass = true;
        prompt.tags = new APIObjectList<>();
        prompts.put(prompt.promptId, prompt);
        return prompt;
    }

    /** A folder of the class. */
    public synchronized Tag addTag(MCClass c, String name) {
        Tag tag = new Tag();
        tag.tagId = nextId("tag");
        tag.tagName = name;
        tags.put(tag.tagId, tag);
        tagClasses.put(tag.tagId, c.classId);
        return tag;
    }

    /** Lets the person start a free Plus trial once, from a button with this title. */
    public synchronized void offerPlusTrial(Person person, String buttonTitle) {
        PlusInfo plus = plus(person.personId);
        plus.trialAvailable = true;
        plus.trialButtonTitle = buttonTitle;
    }

    /** The person's dashboards let them open messaging: its button shows on their home. */
    public synchronized void grantMessaging(Person person) {
        messaging.add(person.personId);
    }

    public synchronized void setFeatureFlag(String name, Object value) {
        featureFlags.put(name, value);
    }

    /** A new session token for the person, as a log-in gives. */
    public synchronized String signIn(Person person) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, person.personId);
        return token;
    }

    /** A copy of the person as a log-in reply gives them: with the classes they teach and attend and their children. */
    public synchronized Person account(Person person) {
        return gson.fromJson(gson.toJson(full(person)), Person.class);
    }

    /** What the server was told and keeps as it was sent: "log", "invite", "announcement", "email_click", "nux_view". */
    public synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
    }

    // BEGIN feed: the journal feeds and their moderation, the blog dashboard, an item's folders and skills

    {
        route("feed", r -> {
            MCClass c = cls(r.get("class_id"));
            boolean teacher = c.teachers.findObjectById(r.personId) != null;
            // a class-code device signs in as its class
            if (!teacher && c.students.findObjectById(r.personId) == null && !c.classId.equals(r.personId)) {
                throw fail(1003, "You are no longer a member of this class.");
            }
            String status = r.opt("approval_status") == null ? "ALL" : r.get("approval_status");
            List<seesaw.shadowpuppet.co.seesaw.model.FeedObject> found = new ArrayList<>();
            for (Item i : feedItems(r, Collections.singletonList(c.classId), r.opt("person_id"))) {
                boolean shown = r.opt("blog_id") != null ? i.publishedToBlog && i.isApproved()
                        : ("ALL".equals(status) || "APPROVED".equals(status) == i.isApproved()) && (i.isApproved() || teacher || r.personId.equals(i.authorId));
                if (shown && hasSkill(i, r.opt("skill"))) {
                    found.add(new seesaw.shadowpuppet.co.seesaw.model.FeedObject(render(i, r.personId)));
                }
                for (Comment comment : i.comments.objects) {
                    if (teacher && "UNAPPROVED".equals(status) && r.opt("blog_id") == null && !comment.isApproved && comment.createDate > since(r)) {
                        found.add(new seesaw.shadowpuppet.co.seesaw.model.FeedObject(commentWithItem(comment, i)));
                    }
                }
            }
            seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse out = feedPage(found, r);
            out.unapprovedCount = teacher ? (int) items.values().stream().filter(i -> c.classId.equals(i.classId) && !i.isDraft)
                    .mapToLong(i -> (i.isApproved() ? 0 : 1) + i.comments.objects.stream().filter(comment -> !comment.isApproved).count()).sum() : 0;
            return out;
        });
        route("feed/family", r -> {
            // one child's journal, or without child_id all the parent's children's
            List<String> childIds = r.opt("child_id") == null ? new ArrayList<>(children.get(r.personId)) : Collections.singletonList(r.get("child_id"));
            List<seesaw.shadowpuppet.co.seesaw.model.FeedObject> found = new ArrayList<>();
            for (String childId : childIds) {
                if (!children.containsEntry(r.personId, person(childId).personId)) {
                    throw fail(1003, "This is not your child's journal.");
                }
                // a load of the child's own journal (not a check for newer posts) sees what it has so far
                if (r.opt("child_id") != null && r.opt("since") == null) {
                    journalsLoaded.put(r.personId, childId, now());
                }
                List<String> classIds = classes.values().stream().filter(c -> c.students.findObjectById(childId) != null
                        && (r.opt("class_id") == null || c.classId.equals(r.get("class_id")))).map(c -> c.classId).collect(Collectors.toList());
                feedItems(r, classIds, childId).stream().filter(Item::isApproved)
                        .map(i -> new seesaw.shadowpuppet.co.seesaw.model.FeedObject(render(i, r.personId))).filter(o -> !found.contains(o)).forEach(found::add);
            }
            found.sort((a, b) -> Double.compare(b.item.createDate, a.item.createDate));
            return feedPage(found, r);
        });
        route("blog/dashboard", r -> {
            MCClass c = cls(r.get("class_id"));
            seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo out = new seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo();
            out.blog = blog(r.opt("blog_id") != null ? r.get("blog_id") : c.blogId);
            out.studentCount = c.students.size();
            out.itemCount = (int) items.values().stream().filter(i -> c.classId.equals(i.classId) && i.publishedToBlog && i.isApproved()).count();
            return out;
        });
        route("feed/approve", r -> {
            MCClass c = teacherClass(r);
            List<seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo> objects = gson.fromJson(r.get("objects"),
                    new TypeToken<List<seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo>>() {}.getType());
            for (seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo info : objects) {
                if ("comment".equals(info.objectType)) {
                    Comment comment = comment(c, info.objectId);
                    if (info.version != null && !info.version.equals(comment.version)) {
                        throw changed();
                    }
                    comment.isApproved = true;
                } else {
                    Item item = items.get(info.objectId);
                    if (item == null || !c.classId.equals(item.classId) || item.isDraft) {
                        throw changed();
                    }
                    item.setApproved(true);
                }
            }
            return new EmptyResponse();
        });
        route("feed/reject", r -> {
            MCClass c = cls(r.get("class_id"));
            boolean teacher = c.teachers.findObjectById(r.personId) != null;
            if ("comment".equals(r.get("object_type"))) {
                Comment comment = comment(c, r.get("object_id"));
                Item item = item(comment.itemId);
                if (!teacher && !r.personId.equals(comment.person.personId) && !r.personId.equals(item.authorId)) {
                    throw fail(1003, "You can't remove this comment.");
                }
                item.comments.removeObjectById(comment.commentId);
            } else {
                Item item = items.get(r.get("object_id"));
                if (item == null || !c.classId.equals(item.classId)) {
                    throw changed();
                }
                if (!teacher && !r.personId.equals(item.authorId)) {
                    throw fail(1003, "You can't remove this post.");
                }
                items.remove(item.itemId);
            }
            return new EmptyResponse();
        });
        route("feed/send_back", r -> {
            MCClass c = teacherClass(r);
            Item item = items.get(r.get("item_id"));
            if (item == null || !c.classId.equals(item.classId) || item.isDraft) {
                throw changed();
            }
            item.isDraft = true;
            item.setApproved(false);
            return itemResponse(item, r);
        });
        route("class/tags", r -> {
            MCClass c = cls(r.get("class_id"));
            seesaw.shadowpuppet.co.seesaw.model.TagList out = new seesaw.shadowpuppet.co.seesaw.model.TagList();
            out.name = c.name;
            out.tags = new APIObjectList<>();
            tags.values().stream().filter(t -> c.classId.equals(tagClasses.get(t.tagId))).forEach(out.tags::addObject);
            return out;
        });
        route("item/tags", r -> {
            Item item = item(r.get("item_id"));
            r.ids("remove").forEach(item.tags::removeObjectById);
            r.ids("add").forEach(id -> item.tags.addObject(tag(id)));
            return itemResponse(item, r);
        });
        route("item/assessments", r -> {
            Item item = item(r.get("item_id"));
            if (cls(item.classId).teachers.findObjectById(r.personId) == null) {
                throw fail(1003, "Only the class's teachers rate skills.");
            }
            item.assessments = new APIObjectList<>();
            item.assessments.objects = gson.fromJson(r.get("assessments"),
                    new TypeToken<List<seesaw.shadowpuppet.co.seesaw.model.ItemAssessment>>() {}.getType());
            item.numAssessments = item.assessments.size();
            return itemResponse(item, r);
        });
    }

    /** The class's posts the request's folder and person filters let through, newest first, pinned ones on top. */
    private List<Item> feedItems(Request r, List<String> classIds, String personId) {
        return items.values().stream()
                .filter(i -> classIds.contains(i.classId) && (!i.isDraft || r.personId.equals(i.authorId)) && hasTag(i.tags, r.opt("tag_id"))
                        && (personId == null || personId.equals(i.authorId) || i.peopleTags.findObjectById(personId) != null) && i.createDate > since(r))
                .sorted((a, b) -> a.isPinned != b.isPinned ? (a.isPinned ? -1 : 1)
                        : a.isPinned ? Double.compare(b.pinDate, a.pinDate) : Double.compare(b.createDate, a.createDate))
                .collect(Collectors.toList());
    }

    private static double since(Request r) {
        return r.opt("since") == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(r.get("since"));
    }

    private static boolean hasSkill(Item item, String skill) {
        return skill == null || item.assessments != null && find(item.assessments.objects, a -> skill.equals(a.name)) != null;
    }

    private seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse feedPage(List<seesaw.shadowpuppet.co.seesaw.model.FeedObject> found, Request r) {
        int start = r.opt("last_key") == null ? 0 : Integer.parseInt(r.get("last_key"));
        seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse out = new seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse();
        out.objects.addAll(found.subList(Math.min(start, found.size()), Math.min(start + PAGE_SIZE, found.size())));
        out.nextToken = start + PAGE_SIZE < found.size() ? String.valueOf(start + PAGE_SIZE) : null;
        return out;
    }

    /** A copy of the comment that carries its post, the post without its comments. */
    private Comment commentWithItem(Comment comment, Item item) {
        Comment copy = gson.fromJson(gson.toJson(comment), Comment.class);
        copy.item = gson.fromJson(gson.toJson(render(item, comment.person.personId)), Item.class);
        copy.item.comments = new APIObjectList<>();
        return copy;
    }

    private Comment comment(MCClass c, String commentId) {
        for (Item item : items.values()) {
            Comment comment = c.classId.equals(item.classId) ? item.comments.findObjectById(commentId) : null;
            if (comment != null) {
                return comment;
            }
        }
        throw changed();
    }

    private MCClass teacherClass(Request r) {
        MCClass c = cls(r.get("class_id"));
        if (c.teachers.findObjectById(r.personId) == null) {
            throw fail(1003, "Only the class's teachers approve posts.");
        }
        return c;
    }

    private static ApiException changed() {
        return fail(1032, "This post has changed or was removed. The list will be refreshed.");
    }
    // END feed


    // BEGIN compose: items made from a draft (NetworkAdaptor.createItem / updateItem), link snapshots

    {
        route("item/create", r -> {
            MCClass c = cls(r.get("class_id"));
            Item item = new Item();
            item.itemId = nextId("item");
            item.classId = c.classId;
            item.className = c.name;
            item.authorId = r.opt("user_id") != null ? person(r.get("user_id")).personId : r.personId;
            item.createDate = now();
            item.setApproved(c.teachers.findObjectById(r.personId) != null);
            item.comments = new APIObjectList<>();
            item.likeBy = new APIObjectList<>();
            item.peopleTags = new APIObjectList<>();
            item.tags = new APIObjectList<>();
            saveItem(item, r);
            items.put(item.itemId, item);
            return itemResponse(item, r);
        });
        route("item/update", r -> {
            Item item = item(r.get("item_id"));
            saveItem(item, r);
            return itemResponse(item, r);
        });
        // a page can't be rendered here: the snapshot is a blank page of the site
        route("link_screenshot", r -> {
            LinkScreenshotResponse out = new LinkScreenshotResponse();
            out.description = URI.create(r.get("url")).getHost();
            if (out.description == null) {
                throw fail(1001, "This is not a web address.");
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            } catch (IOException e) {
                throw fail(1001, e.getMessage());
            }
            out.encodedImage = Base64.getEncoder().encodeToString(png.toByteArray());
            return out;
        });
    }

    /** The items of the class, oldest first. */
    public synchronized List<Item> items(MCClass c) {
        return items.values().stream().filter(i -> c.classId.equals(i.classId)).collect(Collectors.toList());
    }

    /** Sets what the request sends on the item; its pages, PDF and images must have been uploaded. */
    private void saveItem(Item item, Request r) {
        item.type = r.opt("type") != null ? r.get("type") : item.type;
        item.text = r.opt("text") != null ? r.get("text") : item.text;
        item.isDraft = r.flag("is_draft");
        if (r.opt("people") != null) {
            item.peopleTags = new APIObjectList<>();
            r.ids("people").forEach(id -> item.peopleTags.addObject(person(id)));
        }
        if (r.opt("tag_ids") != null) {
            item.tags = new APIObjectList<>();
            r.ids("tag_ids").forEach(id -> item.tags.addObject(tags.get(id)));
        }
        if (r.opt("attachment_type") != null) {
            item.attachmentType = gson.fromJson(gson.toJson(r.get("attachment_type")), AttachmentUtils.AttachmentType.class);
        }
        if (r.opt("prompt_id") != null) {
            item.inResponseToPromptId = prompt(r.get("prompt_id")).promptId;
        }

        if (r.opt("pages") != null) {
            item.collectionPages = gson.fromJson(r.get("pages"), new TypeToken<APIObjectList<CollectionItemPage>>() {}.getType());
            for (CollectionItemPage page : item.collectionPages.objects) {
                page.itemPageId = page.itemPageId != null ? page.itemPageId : nextId("page");
                page.compositeImageUrl = page.compositeImageId == null ? null : uploaded(page.compositeImageId);
                page.audioCaptionUrl = page.audioCaptionId == null ? null : uploaded(page.audioCaptionId);
            }
            item.numCollectionPages = item.collectionPages.size();
        }
        if (r.opt("pdf_id") != null || r.opt("link_url") != null) {
            item.linkOrPdf = new Item.LinkOrPdf();
            item.linkOrPdf.url = r.opt("pdf_id") != null ? uploaded(r.get("pdf_id")) : r.get("link_url");
            item.linkOrPdf.description = r.opt("link_description");
        }
        if (r.files.containsKey("image")) {
            item.imageUrls = new HashMap<>();
            item.imageUrls.put("original", store(r.file("image"), extension(r.opt("image"))));
        }
        if (r.files.containsKey("drawing")) {
            item.drawingImageUrl = store(r.file("drawing"), extension(r.opt("drawing")));
        }
        if (r.files.containsKey("video")) {
            item.videoFileUrl = store(r.file("video"), extension(r.opt("video")));
        }
        if (r.files.containsKey("audio")) {
            item.audioFileUrl = store(r.file("audio"), extension(r.opt("audio")));
            item.audioFileDuration = Double.parseDouble(r.get("audio_duration"));
        }
    }

    private String uploaded(String assetId) {
        if (uploads.get(assetId) == null) {
            throw fail(1001, "The file " + assetId + " was not uploaded.");
        }
        return base() + "/uploads/" + assetId;
    }

    private static String extension(String fileName) {
        return fileName == null || fileName.lastIndexOf('.') < 0 ? "bin" : fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    // END compose

    public static void main(String[] args) throws IOException {
        LegacyBackend backend = new LegacyBackend();
        backend.start(SOCKET_READ_TIMEOUT, false);
        Person teacher = backend.addTeacher("Ada", "Teacher", "teacher@example.com", "password");
        backend.grantMessaging(teacher);
        MCClass c = backend.addClass("Room 4", teacher);
        Person student = backend.addStudent(c, "Sam", "Student");
        backend.addStudent(c, "Kim", "Student");
        backend.grantMessaging(backend.addParent("Pat", "Parent", "parent@example.com", "password"));
        backend.addItem(c, student, "My first post");
        backend.addPrompt(c, "Draw your favourite animal");
        System.out.println("Legacy backend on " + backend.base() + " - teacher@example.com / password (teacher), parent@example.com / password (parent);"
                + " class code " + backend.qrCode(c.classId) + ", " + student.displayName + "'s code " + backend.qrCode(student.personId));
    }

    // activities: the activities screens' calls, and each activity as its viewer sees it

    private void activityRoutes() {
        for (String path : new String[]{"prompts", "prompts/date", "prompt", "prompt/pin", "prompt/unpin", "prompt/archive", "prompt/tags"}) {
            Handler handler = routes.get(path).handler;
            route(path, r -> viewed(handler.handle(r), r.personId));
        }
        route("prompt/update", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            prompt.name = r.get("name");
            return viewed(promptResponse(prompt), r.personId);
        });
        route("prompt/responses", r -> {
            Prompt prompt = prompt(r.get("prompt_id"));
            MCClass c = cls(prompt.classId);
            boolean seesAll = c.teachers.findObjectById(r.personId) != null || c.studentsCanSeeEachOthersWork;
            APIObjectList<seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse> out = new APIObjectList<>();
            for (Person assignee : assignees(prompt)) {
                if (!seesAll && !assignee.personId.equals(r.personId)) {
                    continue;
                }
                seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse status = new seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse();
                status.person = assignee;
                status.items = new APIObjectList<>();
                responses(prompt).stream().filter(i -> i.authorId.equals(assignee.personId)).forEach(i -> status.items.addObject(render(i, r.personId)));
                List<Item> answers = status.items.objects;
                status.responseStatus = answers.isEmpty() ? seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse.ResponseStatus.NO_RESPONSE
                        : answers.stream().anyMatch(i -> !i.isDraft && !i.isApproved()) ? seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse.ResponseStatus.AWAITING_APPROVAL
                        : answers.stream().allMatch(i -> i.isDraft) ? seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse.ResponseStatus.DRAFTED
                        : seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse.ResponseStatus.APPROVED;
                out.addObject(status);
            }
            return out;
        });
    }

    private List<Person> assignees(Prompt prompt) {
        return prompt.assignedToEntireClass || prompt.assignees == null ? cls(prompt.classId).students.objects : prompt.assignees.objects;
    }

    private List<Item> responses(Prompt prompt) {
        return items.values().stream().filter(i -> prompt.promptId.equals(i.inResponseToPromptId)).collect(Collectors.toList());
    }

    private Object viewed(Object out, String viewerId) {
        if (out instanceof PromptsFeedResponse) {
            ((PromptsFeedResponse) out).promptsList.objects.forEach(prompt -> view(prompt, viewerId));
        } else if (out instanceof PromptResponse) {
            view(((PromptResponse) out).prompt, viewerId);
        } else if (out instanceof PinPromptResponse) {
            view(((PinPromptResponse) out).prompt, viewerId);
            ((PinPromptResponse) out).unpinnedPrompts.objects.forEach(prompt -> view(prompt, viewerId));
        }
        return out;
    }

    /** What the viewer may do with the activity, where their own response stands, and the class's counts. */
    private void view(Prompt prompt, String viewerId) {
        boolean teacher = cls(prompt.classId).teachers.findObjectById(viewerId) != null;
        List<Item> answers = responses(prompt);
        List<Item> mine = answers.stream().filter(i -> i.authorId.equals(viewerId)).collect(Collectors.toList());
        prompt.permissions = new seesaw.shadowpuppet.co.seesaw.model.PromptPermissions();
        prompt.permissions.canPrint = true;
        prompt.permissions.canEdit = prompt.canShare = teacher;
        prompt.permissions.canPin = teacher && !prompt.isPinned;
        prompt.permissions.canUnpin = teacher && prompt.isPinned;
        prompt.removalBehavior = !teacher ? Prompt.RemovalBehavior.NONE : answers.isEmpty() ? Prompt.RemovalBehavior.DELETE : Prompt.RemovalBehavior.ARCHIVE;
        prompt.approvedResponseCount = (int) answers.stream().filter(i -> !i.isDraft && i.isApproved()).count();
        prompt.unapprovedResponseCount = (int) answers.stream().filter(i -> !i.isDraft && !i.isApproved()).count();
        prompt.draftResponseCount = (int) answers.stream().filter(i -> i.isDraft).count();
        prompt.assigneesWithoutResponseCount = (int) assignees(prompt).stream().filter(p -> answers.stream().noneMatch(i -> i.authorId.equals(p.personId))).count();
        prompt.responseState = teacher ? Prompt.PersonResponseState.NOT_ELIGIBLE : mine.isEmpty() ? Prompt.PersonResponseState.NO_RESPONSE
                : mine.stream().allMatch(i -> i.isDraft) ? Prompt.PersonResponseState.DRAFTED : Prompt.PersonResponseState.RESPONDED;
        prompt.draftItemIds = mine.stream().filter(i -> i.isDraft).map(i -> i.itemId).collect(Collectors.toList());
    }
}
