package co.dordenia.gc_proto_dev.utils

import co.dordenia.gc_proto_dev.HttpCalls
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.okhttp.r_2

/**
 * Sends the request and ignores the response; failures are recorded in Crashlytics
 */
private fun sendRequest(requestBuilder: r_2) {
    // Runs synchronously. Error status codes are not exceptions, so they are never recorded.
    try {
        HttpCalls.client.execute(requestBuilder.build())
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
