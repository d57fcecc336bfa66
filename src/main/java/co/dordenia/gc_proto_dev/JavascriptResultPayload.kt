/*
 * Serializable base type, with no members, for result payloads.
 */
package co.dordenia.gc_proto_dev

import java.io.Serializable

open class JavascriptResultPayload : Serializable
