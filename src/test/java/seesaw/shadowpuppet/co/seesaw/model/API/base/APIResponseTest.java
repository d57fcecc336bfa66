package seesaw.shadowpuppet.co.seesaw.model.API.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.model.ClassInfo;

public class APIResponseTest {
    private static final Type TYPE = new TypeToken<APIResponse<APIObjectList<ClassInfo>>>() {}.getType();

    @Test
    public void apiReplyRoundTripsThroughGson() {
        String reply = "{\"status\":\"error\","
                + "\"error_dict\":{\"error_code\":611,\"error_title\":\"Signed out\",\"is_warning\":true},"
                + "\"response\":{\"objects\":[{\"class_id\":\"c1\",\"title\":\"Room 4\"},{\"class_id\":\"c2\",\"title\":\"Art\"}],"
                + "\"last_key\":\"k2\"}}";
        Gson gson = new Gson();
        APIResponse<APIObjectList<ClassInfo>> parsed = gson.fromJson(reply, TYPE);
        APIResponse<APIObjectList<ClassInfo>> again = gson.fromJson(gson.toJson(parsed), TYPE);

        for (APIResponse<APIObjectList<ClassInfo>> r : Arrays.asList(parsed, again)) {
            assertEquals("error", r.status);
            assertTrue(r.error.isAuthError());
            assertTrue(r.error.isWarning);
            assertEquals("Signed out", r.error.errorTitle);
            assertEquals(2, r.response.size());
            assertEquals("Art", r.response.findObjectById("c2").name);
            assertNull(r.response.findObjectById("c3"));
            assertTrue(r.response.hasMore());
            assertEquals("k2", r.response.nextToken);
        }
    }
}
