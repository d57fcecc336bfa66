package co.dordenia.gc_proto_dev.utils

/**
 * Simple top level class for extension functions that are meant to be run once.
 *
 * After they serve their value these functions can be removed.
 */
@OneOff
class OneOffs {
    @Deprecated(
        "This can be deleted at your convenience",
        level = DeprecationLevel.WARNING)
    /**
     * Using this annotation gives a deprecation warning, not a compile error.
     */
    annotation class OneOff
}
