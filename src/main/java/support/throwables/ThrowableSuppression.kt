/*
 * Finds Throwable's public addSuppressed(Throwable) once, during class initialization, and exposes
 * it through addSuppressedMethod for reflective calls, or null when no such method exists.
 */
package support.throwables

import java.lang.reflect.Method

object ThrowableSuppression {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val kClazz = Throwable::class.java
        val methodsTemp = kClazz.methods
        var found: Method? = null
        for (method in methodsTemp) {
            // Only an overload with exactly one Throwable parameter matches, and the first match
            // wins.
            if ("addSuppressed" == method.name && method.parameterTypes.singleOrNull() == Throwable::class.java) {
                found = method
                break
            }
        }
        addSuppressedMethod = found
        // getSuppressed is searched for but no reference to it is kept
        for (method in methodsTemp) {
            if ("getSuppressed" == method.name) {
                break
            }
        }
    }
}
