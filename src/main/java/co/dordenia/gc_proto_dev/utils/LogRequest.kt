package co.dordenia.gc_proto_dev.utils

import co.dordenia.gc_proto_dev.HttpCalls
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.okhttp.Request

/**
 * Sends the request and ignores the response; failures are recorded in Crashlytics
 */
internal fun logRequest(requestBuilder: Request.Builder) {
    // Blocks the caller. HTTP error statuses don't throw, so only transport failures get recorded.
    try {
        HttpCalls.execute(requestBuilder.build())
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
