/*
 * Lookup table from a PushJavascriptAction ordinal to a case number: checkPushToken 1,
 * handleNativeEntry 2, unknown 3. Unlisted constants keep 0, and a NoSuchFieldError for a constant
 * missing at run time is swallowed.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class PushActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$PushJavascriptAction;

    static {
        int[] map = new int[PushJavascriptAction.values().length];
        try {
            map[PushJavascriptAction.checkPushToken.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[PushJavascriptAction.handleNativeEntry.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[PushJavascriptAction.unknown.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$PushJavascriptAction = map;
    }
}
