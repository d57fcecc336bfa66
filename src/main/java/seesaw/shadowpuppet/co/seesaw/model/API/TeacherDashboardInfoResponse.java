/*
 * Gson-mapped teacher dashboard that adds to the shared dashboard fields the teacher, Plus status
 * and feature access, prompt-library audiences, privacy terms, per-class activity counts and
 * messaging counts.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

/**
 * A teacher's dashboard: the teacher with the classes they teach, Plus status and notification
 * counts per class id.
 */
public class TeacherDashboardInfoResponse extends DashboardInfoResponse {

    @SerializedName("teacher")
    public Person teacher;

    @SerializedName("plus_info")
    public PlusInfo plusInfo;

    @SerializedName("plus_feature_access")
    public PlusFeatureAccess plusFeatureAccess;

    /**
     * Audience strings for the prompt library, sent as a list.
     */
    @SerializedName("prompt_library_audiences")
    public APIObjectList<String> promptLibraryAudiences;

    /**
     * Null when the key is absent.
     */
    @SerializedName("data_protections")
    public GDPRDataProtections gdprDataProtections;

    /**
     * Keyed by class id; a class without an entry gives null from get.
     */
    @SerializedName("counts")
    public HashMap<String, TeacherNotificationCount> counts;

    /**
     * Messaging-inbox counts, separate from the per-class counts.
     */
    @SerializedName("reloaded_counts")
    public ReloadedNotificationCounts reloadedCounts;
}
