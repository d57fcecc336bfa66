package co.dordenia.gc_proto_dev.utils

import android.content.Context
import com.google.android.gms.internal.mlkit_vision_barcode.AppState

/** The feature flags the page sends through the initializer's setFeatureFlags. */
object FeatureFlagStore {
    var flags: Map<String, Any>
        get() = FeatureFlags.flags
        set(value) {
            FeatureFlags.flags = value
        }

    fun getFeatureFlags(): FeatureFlags = FeatureFlags
}

object FeatureFlags {
    const val KTOR_FLAG = "android-ktor-web-server"
    private const val PREFERENCES = "feature-flags"

    /** The Ktor flag is also kept, since the server is chosen at start, before the page sends flags. */
    var flags: Map<String, Any> = emptyMap()
        set(value) {
            field = value
            value[KTOR_FLAG]?.let {
                AppState.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KTOR_FLAG, it == true).apply()
            }
        }

    fun isKtorEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KTOR_FLAG, false)
}
