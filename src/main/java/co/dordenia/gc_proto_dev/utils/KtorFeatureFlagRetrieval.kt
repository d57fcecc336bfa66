/*
 * Executes a built request and reads a boolean from the top-level response field of the JSON body.
 * A non-success status, a null body, or a missing or non-boolean field each logs a warning through
 * Logger and yields false. Exceptions from execute or parsing are not caught here.
 */
package co.dordenia.gc_proto_dev.utils

import co.dordenia.gc_proto_dev.HttpCalls
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.okhttp.Request

private fun retrieveKtorFeatureFlag(requestBuilder: Request.Builder): Boolean {
    val response = HttpCalls.execute(requestBuilder.build())
    if (response.isSuccessful) {
        val responseBody = response.body()

        if (responseBody != null) {
            // string() consumes the body, so it is read once and the raw text is kept for the
            // warning.
            val jsonString = responseBody.string()
            val jsonObject = Gson().fromJson(jsonString, JsonObject::class.java)

            // For example, {"response": true} gives true, but {"response": "true"} is a string
            // primitive, so it takes the warning path and yields false.
            return jsonObject["response"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: run {
                Logger.log(
                    "Unexpected format in 'response': $jsonString",
                    "KtorFeatureFlagRetrieval",
                    level = Logger.Level.WARNING
                )
                false
            }
        } else {
            Logger.log(
                "Response body was null",
                "KtorFeatureFlagRetrieval",
                level = Logger.Level.WARNING
            )
            return false
        }
    } else {
        Logger.log(
            "Unsuccessful response: ${response.code()}",
            "KtorFeatureFlagRetrieval",
            level = Logger.Level.WARNING
        )
        return false
    }
}
