package seesaw.shadowpuppet.co.seesaw.model.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

public class DashboardInfoResponseTest {
    private static final Type TYPE = new TypeToken<APIResponse<TeacherDashboardInfoResponse>>() {}.getType();

    @Test
    public void teacherDashboardReplyRoundTripsThroughGson() {
        String reply = "{\"status\":\"success\",\"response\":{"
                + "\"feature_flags\":{\"react-creative-tools\":true},"
                + "\"messaging_product_access\":{\"can_show_messaging_gc_button\":false},"
                + "\"teacher\":{\"person_id\":\"t1\",\"teaches\":{\"objects\":[{\"class_id\":\"c1\",\"name\":\"Art\"}]}},"
                + "\"plus_info\":{\"plus_status\":\"trial\",\"trial_available\":false,\"visible_nux\":{\"multipage\":true},"
                + "\"plus_limits\":{\"co_teachers\":{\"max_count\":2}}},"
                + "\"plus_feature_access\":{\"draft_access\":\"enabled\",\"multipage_access\":{\"can_add_pages\":true}},"
                + "\"prompt_library_audiences\":{\"objects\":[\"k-2\"]},"
                + "\"counts\":{\"c1\":{\"notification_count\":3,\"unapproved_item_count\":1}},"
                + "\"reloaded_counts\":{\"messaging_count\":4}}}";
        Gson gson = new Gson();
        APIResponse<TeacherDashboardInfoResponse> parsed = gson.fromJson(reply, TYPE);
        APIResponse<TeacherDashboardInfoResponse> again = gson.fromJson(gson.toJson(parsed), TYPE);

        for (APIResponse<TeacherDashboardInfoResponse> r : Arrays.asList(parsed, again)) {
            TeacherDashboardInfoResponse dashboard = r.response;
            assertEquals(Boolean.TRUE, dashboard.featureFlags.get("react-creative-tools"));
            assertEquals(Boolean.FALSE, dashboard.messagingProductAccess.get("can_show_messaging_gc_button"));
            assertTrue(dashboard.teacher.isTeachingClass("c1"));
            assertEquals(PlusInfo.PlusStatus.TRIAL, dashboard.plusInfo.getPlusStatus());
            assertTrue(dashboard.plusInfo.isPlusEnabled());
            assertTrue(dashboard.plusInfo.visibleNux.multipage);
            assertEquals(2, dashboard.plusInfo.plusLimits.coTeachersPlusLimit.maxCount);
            assertTrue(dashboard.plusFeatureAccess.isDraftAccessEnabled());
            assertEquals(Boolean.TRUE, dashboard.plusFeatureAccess.multipageAccess.get("can_add_pages"));
            assertEquals("k-2", dashboard.promptLibraryAudiences.get(0));
            assertEquals(3, dashboard.counts.get("c1").notificationCount);
            assertEquals(1, dashboard.counts.get("c1").unapprovedItemCount);
            assertEquals(4, dashboard.reloadedCounts.messagingCount);
        }
    }

    @Test
    public void plusAndDraftsStayOffUnlessTheServerGrantsThem() {
        Gson gson = new Gson();
        assertFalse(gson.fromJson("{\"plus_status\":\"expired\"}", PlusInfo.class).isPlusEnabled());
        assertFalse(gson.fromJson("{}", PlusInfo.class).isPlusEnabled());
        assertTrue(gson.fromJson("{\"plus_status\":\"active\"}", PlusInfo.class).isPlusEnabled());
        assertFalse(gson.fromJson("{\"draft_access\":\"disabled\"}",
                seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess.class).isDraftAccessEnabled());
        assertFalse(gson.fromJson("{}", seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess.class).isDraftAccessEnabled());
    }
}
