/*
 * Helpers for the prompts feed: feed filter options chosen by session role and feature flags,
 * unpacking of checked rows from selection lists, clipboard copying of share text, and building of
 * the grade-based empty-state image. It also merges pin results into a prompt and orders prompts
 * with pinned ones first. The role comes from the Session singleton and the flags from
 * FeatureFlagManager, both read on each call.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelEnum;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.OrgOrDistrictCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.SubjectCheckableObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagStudentCheckableAdapter;

public class PromptsUtils {

    /**
     * Each filter carries the string resource id of its label.
     */
    public enum FilterType {
        ALL(R.string.prompt_feed_filter_all),
        NEEDS_RESPONSE(R.string.prompt_feed_filter_awaiting_response),
        SHARED_TO_CLASS(R.string.prompt_feed_filter_shared),
        SCHEDULED_FOR_LATER(R.string.prompt_feed_filter_scheduled),
        ARCHIVED(R.string.prompts_archived),
        TO_DO(R.string.prompt_feed_filter_to_do),
        IN_PROGRESS(R.string.prompts_in_progress),
        CALENDAR(R.string.prompts_calendar),
        DONE(R.string.done);



        private int mStringId;
        FilterType(int stringId) {
            mStringId = stringId;
        }
        public int getStringId() {
            return mStringId;
        }
    }

    /**
     * Copies the embed code to the clipboard under the share-link label; the final true argument
     * is passed to ClipboardUtils.
     */
    public static void copyEmbedCode(
            final Context context,
            final String embedCode) {

        ClipboardUtils.copyTextToClipboard(context,
                context.getString(R.string.prompt_share_link_label),
                embedCode,
                true);
    }

    /**
     * Copies the link under the same label as the embed code.
     */
    public static void copyLink(
            final Context context,
            final String link) {

        ClipboardUtils.copyTextToClipboard(context,
                context.getString(R.string.prompt_share_link_label),
                link,
                true);
    }

    /**
     * Precondition: every row must be a StudentCheckableRowObject, or the cast throws
     * ClassCastException. Selected rows with a null person are skipped.
     */
    public static List<Person> getCheckedAssignees(final List<CheckableRowObject> rowObjects) {

        List<Person> assignees = new ArrayList<>();

        for (CheckableRowObject rowObject : rowObjects) {
            TagStudentCheckableAdapter.StudentCheckableRowObject studentCheckableRowObject =
                    (TagStudentCheckableAdapter.StudentCheckableRowObject) rowObject;
            Person assignee = studentCheckableRowObject.getPerson();

            if (studentCheckableRowObject.isSelected() && assignee != null) {
                assignees.add(assignee);
            }
        }

        return assignees;
    }

    public static List<String> getCheckedGradeLevels(final List<CheckableRowObject> gradeLevels) {

        List<String> checkedIds = new ArrayList<>();

        // The raw cast is unchecked; a row of another type fails with ClassCastException only when
        // the loop reaches it. The result holds grade codes in row order.
        for(GradeLevelCheckableObject rowObject: (List<GradeLevelCheckableObject>)(List) gradeLevels) {
            if(rowObject.isSelected()) {
                checkedIds.add(rowObject.getCode());
            }
        }

        return checkedIds;
    }

    /**
     * Same unchecked cast pattern: every row must be an OrgOrDistrictCheckableObject.
     */
    public static List<OrgOrDistrictAPIObject> getCheckedOrgsAndDistricts(final List<CheckableRowObject> checkableRowObjects) {

        List<OrgOrDistrictAPIObject> orgOrDistricts = new ArrayList<>();

        for (OrgOrDistrictCheckableObject checkableObject : (List<OrgOrDistrictCheckableObject>)(List) checkableRowObjects) {
            if(checkableObject.isSelected()) {
                orgOrDistricts.add(checkableObject.getOrgOrDistrict());
            }
        }

        return orgOrDistricts;
    }

    /**
     * Every row must be a SubjectCheckableObject; selected subjects are returned in row order.
     */
    public static List<Subject> getCheckedSubjects(final List<CheckableRowObject> subjectRowObjects) {

        List<Subject> checkedSubjects = new ArrayList<>();

        for(final SubjectCheckableObject rowObject: (List<SubjectCheckableObject>)(List) subjectRowObjects) {
            if(rowObject.isSelected()) {
                checkedSubjects.add(rowObject.getSubject());
            }
        }

        return checkedSubjects;
    }

    /**
     * Gets an example image URL for a grade level for the empty state for prompts feed
     * @param context context used to read the display density
     * @param gradeLevel grade-level code
     * @param isTablet whether the device is a tablet
     * @return image URL
     */
    private static String getEmptyStateImageUrl(final Context context, final String gradeLevel, final boolean isTablet) {
        final String baseResourceUrl = "https://files.vendor.example/admin_tool_uploads/";
        final String suffix = ".png";
        StringBuilder imageUrl = new StringBuilder(baseResourceUrl);

        // Phone images carry an extra "m_" prefix in front of the file name.
        if(!isTablet) {
            imageUrl.append("m_");
        }

        imageUrl.append("activity_examples_");


        // Precondition: gradeLevel must be non-null because equalsIgnoreCase is called on it.
        // Pre-K and K get fixed names, and first to fifth grade reuse their own code as the name.
        if(gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.PRE_K.getCode())) {
            imageUrl.append("prek");
        } else if(gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.K.getCode())) {
            imageUrl.append("k");
        } else {
            if(gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FIRST.getCode()) ||
                    gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SECOND.getCode()) ||
                    gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.THIRD.getCode()) ||
                    gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FOURTH.getCode()) ||
                    gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FIFTH.getCode())) {
                imageUrl.append(gradeLevel);
            } else {
                // Sixth to eighth grade share one image. Any other code, including one that
                // matches no known grade, falls through to the 9_12 image.
                if(gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SIXTH.getCode()) ||
                        gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SEVENTH.getCode()) ||
                        gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.EIGHTH.getCode())) {
                    imageUrl.append("6_8");
                } else {
                    imageUrl.append("9_12");
                }
            }
        }

        int displayDensity = context.getResources().getDisplayMetrics().densityDpi;

        // Only exact matches count: low and medium density get no suffix, high and xhigh get _2x,
        // and every other density, such as xxhigh, gets _3x.
        if(displayDensity == DisplayMetrics.DENSITY_LOW || displayDensity == DisplayMetrics.DENSITY_MEDIUM) {
            // no density suffix
        } else if (displayDensity == DisplayMetrics.DENSITY_HIGH || displayDensity == DisplayMetrics.DENSITY_XHIGH) {
            imageUrl.append("_2x");
        } else {
            imageUrl.append("_3x");
        }

        // For example, a phone at DENSITY_XHIGH in a seventh-grade class ends with
        // "m_activity_examples_6_8_2x.png".
        return imageUrl.append(suffix).toString();
    }

    /**
     * Reads the current class from the Session, so a class object with a grade level must be
     * loaded first. The image loads asynchronously into the inflated view.
     */
    public static View getEmptyStateViewForGrade(final Context context) {
        View emptyStateView = View.inflate(context, R.layout.empty_state_prompts_feed, null);
        ImageView thumbnail = (ImageView) emptyStateView.findViewById(R.id.prompt_empty_state_prompt_thumbnails);
        boolean isTablet = AppUtils.isTablet(context);
        MCClass classObject = Session.getInstance().getClassObject();

        String imageUrl = getEmptyStateImageUrl(context, classObject.gradeLevel, isTablet);
        ImageUtils.loadImageFromUri(context, imageUrl, thumbnail);

        return emptyStateView;
    }

    /**
     * The order of additions is the order of the returned options.
     */
    public static List<FilterType> getFilterTypes(Context context) {
        List<FilterType> options = new ArrayList<>();

        Session session = Session.getInstance();
        FeatureFlagManager flagManager = FeatureFlagManager.getInstance();

        // A signed-in specific student gets TO_DO, an optional IN_PROGRESS when draft access is
        // on, DONE and an optional CALENDAR when the draft-filter flag is on. With the flag off,
        // they get NEEDS_RESPONSE then ALL.
        if (session.isLoggedInAsSpecificStudent()) {
            if (flagManager.evaluateFlagForBooleanFeature(
                    "filter-student-draft-response-in-activity-feed")) {

                options.add(FilterType.TO_DO);

                if (DraftUtils.isDraftAccessEnabled()) {
                    options.add(FilterType.IN_PROGRESS);
                }

                options.add(FilterType.DONE);
                if (!AppUtils.isBottomTabLayout(context) && flagManager.evaluateFlagForBooleanFeature("activity-calendar")) {
                    options.add(FilterType.CALENDAR);
                }
            } else {
                options.add(FilterType.NEEDS_RESPONSE);
                options.add(FilterType.ALL);
            }
        } else if (session.isTeacherSession()) {
            options.add(FilterType.SHARED_TO_CLASS);
            options.add(FilterType.SCHEDULED_FOR_LATER);
            options.add(FilterType.ARCHIVED);
            // CALENDAR appears only without the bottom-tab layout and with the "activity-calendar"
            // flag on; the same check applies to each role.
            if (!AppUtils.isBottomTabLayout(context) && flagManager.evaluateFlagForBooleanFeature("activity-calendar")) {
                options.add(FilterType.CALENDAR);
            }
        } else {
            // Neither a specific student nor a teacher, such as a shared device session, gets ALL
            // plus the optional calendar.
            options.add(FilterType.ALL);
            if (!AppUtils.isBottomTabLayout(context) && flagManager.evaluateFlagForBooleanFeature("activity-calendar")) {
                options.add(FilterType.CALENDAR);
            }
        }


        return options;
    }


    /**
     * Keeps, for each assignee awaiting approval, the most recent item, in the order of the given
     * responses.
     */
    public static List<Item> getUnapprovedResponsesFromAssigneeStatusResponses(List<PromptAssigneeStatusResponse> responses) {
        List<Item> unapprovedResponses = new ArrayList<>();

        for(PromptAssigneeStatusResponse response : responses) {
            if(response.getResponseStatus() ==
                    PromptAssigneeStatusResponse.ResponseStatus.AWAITING_APPROVAL) {
                unapprovedResponses.add(response.getMostRecentItem());
            }
        }

        return unapprovedResponses;
    }

    /**
     * Mutates and returns the first prompt, copying only the pin state, permissions and pin date
     * so that other UI-side fields are kept.
     */
    public static Prompt mergePromptUIElementsAfterPinEvent(Prompt promptWithUpdatedUIFields, Prompt promptAPIObjectFromPinEvent) {
        promptWithUpdatedUIFields.isPinned = promptAPIObjectFromPinEvent.isPinned;
        promptWithUpdatedUIFields.permissions = promptAPIObjectFromPinEvent.permissions;
        promptWithUpdatedUIFields.pinDate = promptAPIObjectFromPinEvent.pinDate;
        return promptWithUpdatedUIFields;
	}

	public static List<Prompt> sortPromptsByPinAndPublishDate(List<Prompt> promptList) {

		List<Prompt> pinnedPrompts = new ArrayList<>();
		List<Prompt> nonPinnedPrompts = new ArrayList<>();

        for (Prompt prompt : promptList) {
            if (prompt.isPinned) {
                pinnedPrompts.add(prompt);
            } else {
                nonPinnedPrompts.add(prompt);
            }
        }

        // Arguments are reversed in Double.compare to sort in descending order, newest first. For
        // example, pinDate values 10 and 20 sort as 20, then 10. Collections.sort is stable, so
        // ties keep their input order.
        Collections.sort(pinnedPrompts, (prompt, afterPrompt) ->
                Double.compare(afterPrompt.pinDate, prompt.pinDate));

        Collections.sort(nonPinnedPrompts, (prompt, afterPrompt) ->
                Double.compare(afterPrompt.publishDate, prompt.publishDate));

        // Pinned prompts always precede unpinned ones, whatever their publish dates. The input
        // list is not reordered.
        pinnedPrompts.addAll(nonPinnedPrompts);

        return pinnedPrompts;
	}
}
