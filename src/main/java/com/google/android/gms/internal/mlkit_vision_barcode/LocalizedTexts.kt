package com.google.android.gms.internal.mlkit_vision_barcode

import android.content.Context
import co.dordenia.gc_proto_dev.utils.TranslationStore

/** Localized texts by key (the keys are in utils/I18N.kt). */
object LocalizedTexts {
    /** The page's translation when it has sent one, else the app's string resource of that name. */
    fun text(context: Context, key: String): String {
        TranslationStore.translations[key]?.let { return it }
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else key
    }
}
