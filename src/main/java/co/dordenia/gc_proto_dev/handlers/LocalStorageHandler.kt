/*
 * Serves key-value storage requests from the page on top of the app's SharedPreferences, through
 * getItem, setItem, removeItem and a prefix-based clear. resolveAction maps the action name to
 * LocalStorageJavascriptAction, and each branch stores an already completed Deferred in result. A
 * single return hands that Deferred back, and unknown names give null.
 */
package co.dordenia.gc_proto_dev.handlers

import androidx.core.content.edit
import co.dordenia.gc_proto_dev.JavascriptMessage
import co.dordenia.gc_proto_dev.JavascriptNullResult
import co.dordenia.gc_proto_dev.JavascriptSuccessEmptyResult
import co.dordenia.gc_proto_dev.ServerBridgeWebView
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.common.base.Enums
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Every action reads and writes through AppState.preferences. A missing or non-string parameter gives
 * malformedRequest rather than an exception.
 */
internal class LocalStorageHandler(view: ServerBridgeWebView): JavascriptHandler(view) {
    override fun getNamespaceProvider(): ActionGroup {
        return ActionGroup(5)
    }

    override fun resolveAction(message: JavascriptMessage): Deferred<Any?>? {
        //Resolve our action, using unknown as a default value if we can't translate.
        val action: LocalStorageJavascriptAction? = Enums.getIfPresent(LocalStorageJavascriptAction::class.java, message.action)
            .or(LocalStorageJavascriptAction.unknown)

        var result: Deferred<Any?>? = null
        when (action) {
            null, LocalStorageJavascriptAction.unknown -> return null
            LocalStorageJavascriptAction.getItem -> {
                // A missing key gives malformedRequest, while a key with no stored value gives
                // JavascriptNullResult, so the page can tell the two apart.
                val key = message.parameters?.get("key") as? String ?: return CompletableDeferred(LocalStorageError.malformedRequest())
                val value = AppState.preferences.getString(key, null)
                // Embedded double quotes are escaped before returning, so a stored say "hi" comes
                // back as say \"hi\".
                result = if (value != null ) CompletableDeferred((value.replace("\"","\\\""))) else CompletableDeferred(JavascriptNullResult())
            }
            LocalStorageJavascriptAction.setItem -> {
                val key = message.parameters?.get("key") as? String
                if (key == null) {
                    result = CompletableDeferred(LocalStorageError.malformedRequest())
                } else {
                    // value must itself be a string. A number or object from the page is rejected
                    // as malformedRequest rather than converted.
                    val value = message.parameters?.get("value") as? String
                    if (value == null) {
                        result = CompletableDeferred(LocalStorageError.malformedRequest())
                    } else {
                        // By default the androidx edit extension applies the change
                        // asynchronously, so success is returned before the write reaches disk.
                        AppState.preferences.edit {
                            putString(key, value)
                        }
                        result = CompletableDeferred(JavascriptSuccessEmptyResult())
                    }
                }
            }
            LocalStorageJavascriptAction.removeItem -> {
                val key = message.parameters?.get("key") as? String
                if (key == null) {
                    result = CompletableDeferred(LocalStorageError.malformedRequest())
                } else {
                    AppState.preferences.edit {
                        remove(key)
                    }
                    result = CompletableDeferred(JavascriptSuccessEmptyResult())
                }
            }
            LocalStorageJavascriptAction.clear -> {

                val namespacePrefix = message.parameters?.get("namespacePrefix") as? String
                if (namespacePrefix == null) {
                    result = CompletableDeferred(LocalStorageError.malformedRequest())
                } else {
                    //Remove every stored key that starts with the namespace prefix
                    AppState.preferences.edit {
                        // Removals are staged on the editor and do not disturb the loop over the
                        // all snapshot. With prefix "app:", the key "app:theme" is removed but
                        // "user:app:x" stays.
                        for (item in AppState.preferences.all) {
                            if (item.key.startsWith(namespacePrefix)) {
                                remove(item.key)
                            }
                        }
                    }
                    result = CompletableDeferred(JavascriptSuccessEmptyResult())
                }
            }
        }

        return result
    }

}
