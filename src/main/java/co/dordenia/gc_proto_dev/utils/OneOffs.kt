package co.dordenia.gc_proto_dev.utils

/**
 * Simple top level class for extension functions that are meant to be run once.
 *
 * After they serve their value these functions can be removed.
 */
@OneOffs.OneOff

class OneOffs {
    @Deprecated(
        "This can be deleted at your convenience",
        level = DeprecationLevel.WARNING)
    /**
     * Using this annotation gives a deprecation warning, not a compile error.
     */
    annotation class OneOff

    companion object {
        /** Runs every one-off at start. */
        fun run() {
            OneOffs().apply {
                migrateLegacyAuth()
                migrateOldSessionKeys()
            }
        }
    }
}
