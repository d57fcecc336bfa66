package com.google.android.gms.internal.mlkit_vision_barcode

/** A map from the page, as String keys to values of the given type; other entries are left out. */
object TypedMaps {
    fun <T> of(map: Map<*, *>, valueType: Class<T>): Map<String, T> =
        map.entries.filter { it.key is String && valueType.isInstance(it.value) }
            .associate { it.key as String to valueType.cast(it.value) }
}
