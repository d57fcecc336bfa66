package co.dordenia.gc_proto_dev.utils

import com.google.android.gms.internal.mlkit_vision_barcode.AppState

/**
 * Removes the quotes from stored auth values that were saved as JSON strings,
 * leaving the raw strings.
 */
internal fun OneOffs.migrateOldSessionKeys() {

    try {
        val editor = AppState.preferences.edit()
        val all = AppState.preferences.all
        val keysToFix = listOf(
            "authToken",
            "currentRole",
            "currentStudentId"
        )

        all.forEach { (key, value) ->
            if (keysToFix.contains(key)) {
                val stringValue = value as? String
                // Only values starting with a quote change, and every quote is removed, so "abc"
                // becomes abc.
                if(stringValue != null && stringValue.startsWith("\"")){
                    editor.putString(key, stringValue.replace("\"", ""))
                }
            }
        }
        // Changes are collected while iterating and applied together afterwards.
        editor.apply()
    } catch (e: Exception) {
        // Failures are deliberately ignored
    }
}
