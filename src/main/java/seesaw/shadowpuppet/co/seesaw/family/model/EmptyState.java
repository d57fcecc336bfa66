/*
 * Maps each kind of empty list to a pair of string resource ids, one for the title and one for the
 * message, so a screen picks a Type and reads both from it.
 */
package seesaw.shadowpuppet.co.seesaw.family.model;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * The empty states a list can show in place of its rows: a title and a message each.
 */
public class EmptyState {

    public enum Type {
        NO_POSTS_YET(R.string.empty_state_no_posts_yet_title, R.string.empty_state_no_posts_yet_message),
        NO_RECENT_POSTS(R.string.empty_state_no_recent_posts_title, R.string.empty_state_no_recent_posts_message),
        ARCHIVED_CLASS(R.string.empty_state_archived_class_title, R.string.empty_state_archived_class_message),
        /**
         * Reuses the no-posts-yet title but carries its own message; the presenter also shows the
         * empty state's button only for this type.
         */
        TEACHER_JOURNALS_FEED(R.string.empty_state_no_posts_yet_title, R.string.empty_state_teacher_journals_feed_message),
        /**
         * The four prompt types share one title and differ only in their message.
         */
        TEACHER_NO_PROMPTS_IN_FEED(R.string.empty_state_no_prompts_title, R.string.empty_state_teacher_no_prompts_message),
        STUDENT_NO_PROMPTS_DONE_IN_FEED(R.string.empty_state_no_prompts_title, R.string.empty_state_student_no_prompts_done_message),
        STUDENT_NO_PROMPTS_IN_PROGRESS_IN_FEED(R.string.empty_state_no_prompts_title, R.string.empty_state_student_no_prompts_in_progress_message),
        STUDENT_NO_PROMPTS_TO_DO_IN_FEED(R.string.empty_state_no_prompts_title, R.string.empty_state_student_no_prompts_to_do_message),
        NO_FOLDERS(R.string.empty_state_no_folders_title, R.string.empty_state_no_folders_message),
        NO_MESSAGES_YET(R.string.empty_state_no_messages_yet_title, R.string.empty_state_no_messages_yet_message);


        /**
         * These hold R.string ids, not text, so they must be resolved through resources or passed
         * to TextView.setText(int).
         */
        private final int mTitle;
        private final int mMessage;

        Type(int title, int message) {
            mTitle = title;
            mMessage = message;
        }

        public int getTitle() {
            return mTitle;
        }

        public int getMessage() {
            return mMessage;
        }
    }
}
