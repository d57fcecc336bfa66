package seesaw.shadowpuppet.co.seesaw.messaging.handlers

/** The messaging page's actions on the push-notification namespace. */
enum class PushNotificationJavascriptAction {
    handleNativeEntry
}
