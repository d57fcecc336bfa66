/*
 * Enumerates the action names an initializer handler matches, plus an unknown entry.
 */
package co.dordenia.gc_proto_dev.handlers

enum class InitializerJavascriptAction {
    fetchSupportedHandlers,
    finishedLoadingApp,
    finishedLoadingFeatureFlags,
    finishedLoadingTranslations,
    failedToRender,
    getAppConfig,
    reloadWebview,
    unknown
}
