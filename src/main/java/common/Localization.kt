package common

import co.dordenia.gc_proto_dev.utils.TranslationStore

/** The page's translation of a key, or the given text when it has none. */
object Localization {
    fun localizedString(key: String, defaultValue: String): String = TranslationStore.translations[key] ?: defaultValue
}
