package co.dordenia.gc_proto_dev.utils

import co.dordenia.gc_proto_dev.HttpCalls
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.okhttp.Request

/**
 * Sends the request and ignores the response; failures are recorded in Crashlytics
 */
private fun sendRequest(requestBuilder: Request.Builder) {
    // Runs synchronously. Error status codes are not exceptions, so they are never recorded.
    try {
        HttpCalls.execute(requestBuilder.build())
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
