/*
 * Answers bridge messages in the initializer group. It reports every registered handler's action
 * names, applies feature flags and translations sent from the page, reveals the app once the page
 * reports it has loaded, and reports render failures. The constructor builds the action-name table
 * once from the other handlers. resolveAction maps the message's action name onto
 * InitializerJavascriptAction and returns an already completed Deferred for every action it
 * handles. Several branches need initializerCallback to be a MainActivity.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.FinishOnClickListener
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptSuccessEmptyResult
import co.dordenia.gc_proto_dev.MainActivity
import co.dordenia.gc_proto_dev.SeesawWebview
import co.dordenia.gc_proto_dev.SplashScreenView
import co.dordenia.gc_proto_dev.ServerBridgeWebView
import co.dordenia.gc_proto_dev.analytics.AppStartupMetricNames
import co.dordenia.gc_proto_dev.analytics.DatadogStatsDMetricSubmissionType
import co.dordenia.gc_proto_dev.utils.ClientLogger
import co.dordenia.gc_proto_dev.utils.FeatureFlagStore
import co.dordenia.gc_proto_dev.utils.TranslationStore
import com.google.android.gms.internal.mlkit_vision_barcode.TypedMaps
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.android.gms.internal.mlkit_vision_barcode.LocalizedTexts
import com.google.common.base.Enums
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import metrics.DatadogMetric
import kotlin.time.TimeSource

internal class InitializerHandler(webView: ServerBridgeWebView,
                                  otherHandlers:Array<JavascriptHandler>,
                                  val initializerCallback:HandlerMarker): JavascriptHandler(webView) {
    /**
     * Maps each group name to its action names. It is filled once in init and returned as it
     * stands by fetchSupportedHandlers.
     */
    val handlerMethods: LinkedHashMap<String, Array<String>>

    init {
        val tmp: MutableMap<String, Array<String>> = mutableMapOf()
        // Handlers are read in array order. If two report the same group name, the later one's
        // actions replace the earlier one's.
        otherHandlers.forEach {
            val namespaces = it.getNamespaceProvider()
            tmp[namespaces.groupName()] = namespaces.actionNames
        }
        // This entry is added after the loop, so it always replaces any other handler reporting
        // the group name "initializer". Because mutableMapOf keeps insertion order, it also comes
        // last in the table.
        tmp["initializer"] = InitializerJavascriptAction.values().map { it.name }.toTypedArray()
        handlerMethods = LinkedHashMap(tmp)
    }

    override fun getNamespaceProvider(): ActionGroup {
        return ActionGroup(4)
    }

    override fun resolveAction(message: JavascriptMessage): Deferred<Any?>? {
        //Resolve our action, using unknown as a default value if we can't translate.
        val action: InitializerJavascriptAction? = Enums.getIfPresent(InitializerJavascriptAction::class.java, message.action)
            .or(InitializerJavascriptAction.unknown)
        // Guava's or() substitutes unknown for any unmatched name, so action is never null here.
        // The null case only makes the when exhaustive for the nullable type.
        when(action) {
            null,
            InitializerJavascriptAction.unknown -> return null
            InitializerJavascriptAction.fetchSupportedHandlers -> return CompletableDeferred(handlerMethods)

            // Both casts below assume initializerCallback is a MainActivity, and any other
            // HandlerMarker fails with a ClassCastException. The timing block runs only while
            // AppState.startupTimings is set.
            InitializerJavascriptAction.finishedLoadingApp -> {
                (initializerCallback as MainActivity).binding.also {
                    (it.e as SeesawWebview).webViewReady = true

                    //Run a fade out on the splash screen view
                    (it.d as SplashScreenView).fadeOut()
                }
                //**Start Timing Code**
                //Skip the timing code unless a timing instance exists.
                AppState.startupTimings?.also {
                    //Set the app loaded time
                    it.webServerStart = TimeSource.Monotonic.markNow()

                    //Grab all local variables to simplify things
                    val startTime = it.appStart
                    val webserverWillStartTime = it.webServerWillStart
                    val webserverStartedTime = it.webServerStarted
                    // webServerStart was just stamped with the current mark, so this is the moment
                    // the page reported itself loaded. Receiving the message again restamps it and
                    // sends the metrics again.
                    val appLoadedTime = it.webServerStart

                    // Each of the three metrics needs both of its end marks. A missing mark skips
                    // only the metrics that use it, and the others are still sent.
                    if (webserverWillStartTime != null) {
                        // Durations are sent as truncated whole milliseconds in string form, so a
                        // gap of 120.9 ms becomes "120".
                        val duration = (webserverWillStartTime - startTime).inWholeMilliseconds.toString()
                        val tags = hashMapOf("webserver_type" to it.serverType.tagValue, "platform" to "android")
                        //Produce begin to webserver will start duration
                        val metric = DatadogMetric(
                            DatadogStatsDMetricSubmissionType.timing,
                            AppStartupMetricNames.BEGIN_TO_WEBSERVER_WILL_START_DURATION.metricName,
                            duration,
                            tags)
                        ClientLogger.instance.submit(metric)
                    }

                    if (webserverStartedTime != null && webserverWillStartTime != null) {
                        val webserverSeconds = (webserverStartedTime - webserverWillStartTime).inWholeMilliseconds.toString()
                        val tags = hashMapOf("webserver_type" to it.serverType.tagValue, "platform" to "android")
                        //Produce webserver startup duration
                        val metric = DatadogMetric(
                            DatadogStatsDMetricSubmissionType.timing,
                            AppStartupMetricNames.WEBSERVER_STARTUP_DURATION.metricName,
                            webserverSeconds,
                            tags)
                        ClientLogger.instance.submit(metric)
                    }

                    if (appLoadedTime != null && webserverStartedTime != null) {
                        val appLoadedSeconds = (appLoadedTime - webserverStartedTime).inWholeMilliseconds.toString()
                        val tags = hashMapOf("webserver_type" to it.serverType.tagValue, "platform" to "android")
                        //Produce webserver started to app loaded duration
                        val metric = DatadogMetric(
                            DatadogStatsDMetricSubmissionType.timing,
                            AppStartupMetricNames.WEBSERVER_STARTED_TO_APP_LOADED_DURATION.metricName,
                            appLoadedSeconds,
                            tags)
                        ClientLogger.instance.submit(metric)
                    }
                }
                //**End Timing Code**
                //Send an empty success result.
                return CompletableDeferred(JavascriptSuccessEmptyResult())
            }
            InitializerJavascriptAction.finishedLoadingFeatureFlags -> {
                //Convert our input map to our desired type.
                val incomingMap = message.parameters?.get("featureFlags") as Map<*, *>
                // The plain cast means a missing or non-map featureFlags parameter throws here.
                // The result replaces the whole FeatureFlagStore map.
                FeatureFlagStore.flags = TypedMaps.of(incomingMap, Any::class.java)

                return CompletableDeferred(JavascriptSuccessEmptyResult())
            }
            InitializerJavascriptAction.finishedLoadingTranslations -> {
                //Convert our input map to our desired type.
                val incomingMap = message.parameters?.get("translations") as Map<*, *>
                // This follows the same shape as the flags branch, but it replaces the translation
                // table and passes String::class.java as the value type.
                TranslationStore.translations = TypedMaps.of(incomingMap, String::class.java)

                return CompletableDeferred(JavascriptSuccessEmptyResult())
            }
            // The dialog appears only when error is a String, and its text comes from localized
            // keys, not from the error itself. The result is a success either way, so the page
            // gets no signal of whether the dialog was shown.
            InitializerJavascriptAction.failedToRender -> {
                (message.parameters?.get("error") as? String)?.also {
                    val activity = initializerCallback as MainActivity
                    MaterialAlertDialogBuilder(activity).apply {
                        setTitle(LocalizedTexts.text(activity.applicationContext, "appLoadErrorTitle"))
                        setMessage(LocalizedTexts.text(activity.applicationContext, "appLoadErrorMessage"))
                        setPositiveButton(LocalizedTexts.text(activity.applicationContext, "ok"), FinishOnClickListener(activity))
                    }.create().show()
                }
                //Send an empty success result.
                return CompletableDeferred(JavascriptSuccessEmptyResult())
            }

            InitializerJavascriptAction.getAppConfig -> {
                return CompletableDeferred(GetAppConfigResultPayload())
            }
            InitializerJavascriptAction.reloadWebview -> {

                // Success is answered as soon as reload() is called, without waiting for the page
                // to finish reloading.
                webView.reload()
                return CompletableDeferred(JavascriptSuccessEmptyResult())
            }
        }
    }
}
