package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

/**
 * The class settings screens tell the feeds what they changed by posting ClassSettingsDidChangeEvent
 * on the app's event bus.
 */
public class ClassSettingsActivity {

    /**
     * Each flag says what changed; an event with none set means the class (e.g. its icon) changed.
     */
    public static class ClassSettingsDidChangeEvent {
        public boolean blogHasCreated;
        public boolean blogSettingsChanged;
        public boolean connectedBlogsHaveChanged;
        public boolean signInModeChanged;
        public boolean studentMerged;
    }
}
