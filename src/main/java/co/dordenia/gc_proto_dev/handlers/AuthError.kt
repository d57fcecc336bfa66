/*
 * Groups sign-in and sign-out errors as classes nested in a sealed class that none of them extend,
 * so a when over AuthError does not cover them. Each failure type extends ParameterizedError and
 * takes a debug message, optionally with a parameter map. oidcSignInFailed always builds its map
 * from the localized message. malformedRequest is a plain Exception.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.ParameterizedError

import java.io.Serializable

sealed class AuthError {
    class signInFailed: ParameterizedError {
        constructor(debug_message: String): super(debug_message)
        constructor(debug_message: String, params: Map<String, Any?>): super(debug_message, params)
    }

    class googleSignInFailed: ParameterizedError {
        constructor(debug_message: String): super(debug_message)
        constructor(debug_message: String, params: Map<String, Any?>): super(debug_message, params)
    }

    class microsoftSignInFailed: ParameterizedError {
        constructor(debug_message: String): super(debug_message)
        constructor(debug_message: String, params: Map<String, Any?>): super(debug_message, params)
    }

    class cleverSignInFailed: ParameterizedError {
        constructor(debug_message: String): super(debug_message)
        constructor(debug_message: String, params: Map<String, Any?>): super(debug_message, params)
    }

    /**
     * Carries the localized message for the page beside the debug message.
     */
    class oidcSignInFailed(debug_message: String, localizedMessage: String): ParameterizedError(debug_message, mapOf("localized_message" to localizedMessage))

    class signOutFailed: ParameterizedError {

        constructor(debug_message: String): super(debug_message)
        constructor(debug_message: String, params: Map<String, Any?>): super(debug_message, params)
    }

    /**
     * This carries no message or parameters, unlike every other type here.
     */
    class malformedRequest: Exception()
}
