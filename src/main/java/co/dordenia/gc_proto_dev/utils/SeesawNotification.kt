/*
 * Copies seven known keys from a push data map into nullable fields and drops any other keys, so
 * the object can be passed along as Serializable.
 */
package co.dordenia.gc_proto_dev.utils

import java.io.Serializable

class SeesawNotification(pushData: Map<String, String>) : Serializable {
    var category: String? = pushData["category"]
    var message: String? = pushData["message"]
    var action: String? = pushData["action"]
    var id: String? = pushData["id"]
    var person_id: String? = pushData["person_id"]
    var role: String? = pushData["role"]
    var c: String? = pushData["c"]

    /**
     * Rebuilt on each access, so later field changes show up; for example, a null id becomes an
     * empty string.
     */
    val map: HashMap<String, String>
        get() = hashMapOf(
            "category" to (this.category ?: ""),
            "message" to (this.message ?: ""),
            "action" to (this.action ?: ""),
            "id" to (this.id ?: ""),
            "person_id" to (this.person_id ?: ""),
            "role" to (this.role ?: ""),
            "c" to (this.c ?: ""),
        )
}
