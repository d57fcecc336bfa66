package co.dordenia.gc_proto_dev.utils

/** The page's translations, sent through the initializer's setTranslations. */
object TranslationStore {
    var translations: Map<String, String> = emptyMap()
}
