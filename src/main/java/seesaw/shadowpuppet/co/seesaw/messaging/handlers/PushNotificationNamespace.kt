/*
 * Names a JavascriptNamespace "pushNotification" whose actions are the
 * PushNotificationJavascriptAction constant names.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class PushNotificationNamespace : JavascriptNamespace() {
    override val name: String = "pushNotification"
    /**
     * Rebuilt on every read, listing names in enum declaration order.
     */
    override val actions: Array<String>
        get() = PushNotificationJavascriptAction.values().map { it.name }.toTypedArray()
}
