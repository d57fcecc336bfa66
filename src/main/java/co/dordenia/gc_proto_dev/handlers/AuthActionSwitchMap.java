/*
 * Lookup table from an AuthJavascriptAction ordinal to a case number: doSingleSignOn 1, doSignOut
 * 2, clearPushToken 3, unknown 4. Unlisted constants keep 0, and a constant missing at run time is
 * skipped through the swallowed NoSuchFieldError.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class AuthActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$AuthJavascriptAction;

    static {
        int[] map = new int[AuthJavascriptAction.values().length];
        try {
            map[AuthJavascriptAction.doSingleSignOn.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[AuthJavascriptAction.doSignOut.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[AuthJavascriptAction.clearPushToken.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[AuthJavascriptAction.unknown.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$AuthJavascriptAction = map;
    }
}
