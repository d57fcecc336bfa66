package co.dordenia.gc_proto_dev.utils

import android.content.Context
import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.gson.Gson

/**
 * The legacy session data was persisted with GSON serialization.
 * We map those values into their new keys.
 *
 * We also clear all legacy preferences once converted so they won't get converted again.
 */
internal fun OneOffs.migrateLegacyAuth() {
        val legacyKey = "SEESAW-PARENTS"
        val dataKey = "MCSessionDataKey"
        val legacyHandle = AppState.context.getSharedPreferences(legacyKey, Context.MODE_PRIVATE)
        val gson = Gson()
        // With no stored legacy data there is nothing to migrate, and both preference sets stay
        // untouched.
        val legacyData = legacyHandle.getString(dataKey, null) ?: return
        try {
            gson
                .fromJson(legacyData, LegacySessionData::class.java)
                .let {
                    val handle = AppState.preferences.edit()
                    // only write the new keys when token and role are present
                    if (it.mSessionToken != null && it.role != null) {
                        // Values are written JSON-encoded, quotes included. migrateOldSessionKeys
                        // later strips those quotes.
                        handle.putString(
                            "authToken",
                            gson.toJson(it.mSessionToken)
                        )
                        handle.putString(
                            "currentRole",
                            gson.toJson(it.role)
                        )
                        // The student id is optional; token and role are written without it.
                        if(it.authedPersonId != null) {
                            handle.putString(
                                "currentStudentId",
                                gson.toJson(it.authedPersonId)
                            )
                        }
                    }
                    // Legacy data is cleared even when nothing was written, so this never runs
                    // twice on the same data.
                    handle.apply()

                    // clear out old auth data
                    legacyHandle.edit().clear().apply()
                }
        } catch (e: Exception) {
            // Clearing on failure too stops unparseable data from failing again on every launch.
            legacyHandle.edit().clear().apply()
            Logger.log(
                e.message ?: "Failed to migrate legacy auth",
                "LegacyAuthMigration",
                level = Logger.Level.ERROR
            )
        }
}
