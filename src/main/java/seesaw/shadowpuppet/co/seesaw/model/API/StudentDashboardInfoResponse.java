package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A student's dashboard: the student with the classes they attend (each with its Plus access) and
 * notification counts per class id.
 */
public class StudentDashboardInfoResponse extends DashboardInfoResponse {

    @SerializedName("student")
    public Person student;

    @SerializedName("counts")
    public HashMap<String, StudentNotificationCount> counts;

    @SerializedName("reloaded_counts")
    public ReloadedNotificationCounts reloadedCounts;
}
