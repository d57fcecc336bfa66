/*
 * Lookup table from a DebugJavascriptAction ordinal to a case number: setApiHost 1, getLogs 2,
 * logToDevice 3, getFeatureFlags 4, unknown 5. The length comes from values(), so unlisted
 * constants stay 0. Each store catches NoSuchFieldError, so a constant missing at run time leaves
 * its slot 0.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class DebugActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$DebugJavascriptAction;

    static {
        int[] map = new int[DebugJavascriptAction.values().length];
        try {
            map[DebugJavascriptAction.setApiHost.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[DebugJavascriptAction.getLogs.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[DebugJavascriptAction.logToDevice.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[DebugJavascriptAction.getFeatureFlags.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[DebugJavascriptAction.unknown.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$DebugJavascriptAction = map;
    }
}
