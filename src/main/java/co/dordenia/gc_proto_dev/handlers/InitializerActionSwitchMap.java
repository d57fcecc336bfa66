/*
 * Lookup table from an InitializerJavascriptAction ordinal to a case number, in this order:
 * fetchSupportedHandlers 1, finishedLoadingApp 2, finishedLoadingFeatureFlags 3,
 * finishedLoadingTranslations 4, failedToRender 5, getAppConfig 6, reloadWebview 7, unknown 8. The
 * table is built once when the class initializes and is then shared read-only.
 */
package co.dordenia.gc_proto_dev.handlers;

public abstract class InitializerActionSwitchMap {
    public static final int[] $SwitchMap$co$dordenia$gc_proto_dev$handlers$InitializerJavascriptAction;

    static {
        // Sized by values().length, so each ordinal has a slot and any constant not listed below
        // keeps 0.
        int[] map = new int[InitializerJavascriptAction.values().length];
        try {
            map[InitializerJavascriptAction.fetchSupportedHandlers.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.finishedLoadingApp.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.finishedLoadingFeatureFlags.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.finishedLoadingTranslations.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.failedToRender.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.getAppConfig.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[InitializerJavascriptAction.reloadWebview.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // Like every store above, it is guarded on its own, so a missing constant leaves only its
        // own slot at 0 and the rest still fill.
        try {
            map[InitializerJavascriptAction.unknown.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$dordenia$gc_proto_dev$handlers$InitializerJavascriptAction = map;
    }
}
