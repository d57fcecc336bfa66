package seesaw.shadowpuppet.co.seesaw.utils;

public class FunctionUtils {

    /**
     * A callback with no input and no result.
     */
    public interface SimpleCallback {
        void apply();
    }
}
