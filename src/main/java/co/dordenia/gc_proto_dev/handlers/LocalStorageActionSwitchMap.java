/*
 * Lookup table from a LocalStorageJavascriptAction ordinal to a case number: getItem 1, setItem 2,
 * removeItem 3, clear 4, unknown 5.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class LocalStorageActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$LocalStorageJavascriptAction;

    static {
        // One slot per constant; any ordinal not assigned below, or whose constant is missing at
        // run time, stays 0.
        int[] map = new int[LocalStorageJavascriptAction.values().length];
        try {
            map[LocalStorageJavascriptAction.getItem.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocalStorageJavascriptAction.setItem.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocalStorageJavascriptAction.removeItem.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocalStorageJavascriptAction.clear.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocalStorageJavascriptAction.unknown.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$LocalStorageJavascriptAction = map;
    }
}
