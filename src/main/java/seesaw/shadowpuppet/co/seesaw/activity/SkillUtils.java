package seesaw.shadowpuppet.co.seesaw.activity;

/**
 * What the app tells of skill ratings on its event bus.
 */
public class SkillUtils {

    /** A skill rating of a post in the class changed. */
    public static class SkillRatingForClassDidChangeEvent {
        public final String classId;

        public SkillRatingForClassDidChangeEvent(String classId) {
            this.classId = classId;
        }
    }
}
