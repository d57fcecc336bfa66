/*
 * A result payload that returns an identity token to the page under idToken.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.JavascriptResultPayload
import com.google.gson.annotations.SerializedName

class SingleSignOnResponse(@SerializedName("idToken") var idToken: String):
    JavascriptResultPayload()
