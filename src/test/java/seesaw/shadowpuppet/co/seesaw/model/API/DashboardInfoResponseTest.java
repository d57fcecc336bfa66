/*
 * Checks with plain Gson parsing that PlusInfo reports Plus on only for plus_status "active", and
 * that PlusFeatureAccess reports drafts off for "disabled" or a missing field.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

public class DashboardInfoResponseTest {

    @Test
    public void plusAndDraftsStayOffUnlessTheServerGrantsThem() {
        Gson gson = new Gson();
        assertFalse(gson.fromJson("{\"plus_status\":\"expired\"}", PlusInfo.class).isPlusEnabled());
        // An empty object leaves the field unset, and that must still read as off.
        assertFalse(gson.fromJson("{}", PlusInfo.class).isPlusEnabled());
        assertTrue(gson.fromJson("{\"plus_status\":\"active\"}", PlusInfo.class).isPlusEnabled());
        assertFalse(gson.fromJson("{\"draft_access\":\"disabled\"}",
                seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess.class).isDraftAccessEnabled());
        assertFalse(gson.fromJson("{}", seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess.class).isDraftAccessEnabled());
    }
}
