package seesaw.shadowpuppet.co.seesaw.messaging.handlers

/** A bridge namespace the messaging page talks to: its name and the actions it takes. */
abstract class JavascriptNamespace {
    abstract val name: String
    abstract val actions: Array<String>
}
