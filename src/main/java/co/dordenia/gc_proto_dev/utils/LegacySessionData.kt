package co.dordenia.gc_proto_dev.utils

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Session data as stored by the legacy app
 */
class LegacySessionData (
    @SerializedName("mSessionToken") val mSessionToken: String,
    @SerializedName("mType") val mType: SessionType,
    @SerializedName("mPerson") val mPerson: Person
) : Serializable {
    /**
     * Only person_id is read from the stored person object.
     */
    class Person (
        @SerializedName("person_id") val personId: String
    ) : Serializable

    enum class SessionType {
        UNKNOWN,
        CLASSROOM,
        TEACHER,
        PARENT,
        STUDENT;
    }

    // Gson may leave mPerson null despite its declared type
    val authedPersonId: String? get() = mPerson?.personId
    /**
     * UNKNOWN yields null, which makes the legacy migration skip writing any keys. CLASSROOM
     * sessions map to the student role.
     */
    val role: String? get() = when (mType) {
        SessionType.TEACHER -> "teacher"
        SessionType.PARENT -> "parent"
        SessionType.STUDENT, SessionType.CLASSROOM -> "student"
        else -> null
    }
}
