/*
 * Forwards log messages from web content either to the device console or to the remote debug log,
 * depending on the build type. log first maps the level string to LogLevel and stops at an UNKNOWN
 * level. Debug builds print the message, level and payload under the fixed tag. Other builds add
 * the level to the payload and send it through NetworkAdaptor as a "client_debug" event.
 * logUnknownActionReceived builds a device and session payload, labels the WebView by the class of
 * the hosting activity, and reports it at "error" level.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryPreviewActivity;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class WebviewLogger {
    public enum LogLevel {
        INFO, WARN, ERROR, UNKNOWN
    }

    private static final String logTag = "[TEST_ENV_ONLY]:";

    private static LogLevel getLogLevel(final String logLevelString) {
        if (logLevelString == null) {
            return LogLevel.UNKNOWN;
        }

        // Matching is case-insensitive, so "WARN" and "Warn" both give WARN. Any other text, such
        // as "debug", is logged as an error here and becomes UNKNOWN.
        switch (logLevelString.toLowerCase()) {
            case "info": return LogLevel.INFO;
            case "warn": return LogLevel.WARN;
            case "error": return LogLevel.ERROR;
            default: {
                Log.e(logTag, String.format("Logger called with invalid log level %s. Please use INFO, WARN, or ERROR, or add a new value to the LogLevel Enum.", logLevelString));

                // Default case - we won't log anything to Scalyr.
                return LogLevel.UNKNOWN;
            }
        }
    }

    private static String getWebViewType(final Activity context) {
        // Map the WebView activity to its type.
        String type = "";
        // The instanceof checks run in order, so an activity that extends more than one of these
        // types gets the first label that matches. Any other activity is reported by its fully
        // qualified class name.
        if (context instanceof WebCreativeToolsActivity) {
            type = "creative_tools";
        } else if (context instanceof ItemActivity) {
            type = "one_up";
        } else if (context instanceof PromptLibraryActivity) {
            type = "activity_library";
        } else if (context instanceof PromptLibraryPreviewActivity) {
            type = "activity_library_preview_activity";
        } else {
            type = context.getClass().getName();
        }

        return type;
    }

    public static void log(String message, final Map<String, Object> payload, String logLevelString) {

        // What we get from the browser.
        LogLevel logLevel = getLogLevel((logLevelString));

        // UNKNOWN covers both a null and an unrecognised level string. On every build type such a
        // message only produces this info line: it is neither printed with its payload nor sent.
        if (logLevel.equals(LogLevel.UNKNOWN)) {
            Log.i(logTag, String.format("Received unknown loglevel %s; not logging to Scalyr", logLevelString));
            return;
        }

        Map<String, Object> updatedPayload = payload;
        // A null payload is replaced by an empty map so the debug print and the put below have a
        // map to work on. A non-null map is used as given, so in non-debug builds the caller's own
        // map gains a "level" entry holding the raw level string.
        if (updatedPayload == null) {
            updatedPayload = new HashMap<>();
        }

        // Always log to the console in debug.
        if (Utils.isDebugBuild()) {
            Log.i(logTag, String.format("\n Message: %s\n Level: %s\n Payload: %s", message, logLevelString, updatedPayload.toString()));
        } else {
            // In non-debug, log to Scalyr.
            updatedPayload.put("level", logLevelString);

            NetworkAdaptor.logDebugInfoWithPayload(
                    "client_debug",
                    message,
                    updatedPayload);
        }
    }

    /**
     * Log the action if the webviews receives an unknown action.
     *
     * @param actionUri the action that the webview received.
     */
    public static void logUnknownActionReceived(final Activity context, final String actionUri) {

        // A null action is reported as the text "null" rather than as a missing value.
        String actionReceived = actionUri != null ? actionUri : "null";

        // Scalyr event.
        String message = "android_unknown_action_received";

        // Metadata about the device / user / session
        HashMap<String, Object> data = new HashMap<>();
        data.put("action_received", actionReceived);
        data.put("android_version", android.os.Build.VERSION.SDK_INT);
        data.put("brand", android.os.Build.BRAND);
        data.put("device", android.os.Build.DEVICE);
        data.put("manufacturer", android.os.Build.MANUFACTURER);
        data.put("model", android.os.Build.MODEL);
        data.put("Seesaw_version_code", 175350);
        data.put("Seesaw_version_name", "7.8.11");
        data.put("user_role", Session.getInstance().getCurrentServerRole());
        data.put("WebView_type", getWebViewType(context));

        // "error" maps to ERROR, so this report always passes the UNKNOWN check in log.
        log(message, data, "error");

    }
}
