/*
 * Enumerates three build modes: Debug, Beta and Release.
 */
package co.dordenia.gc_proto_dev

enum class BuildMode {
    Debug, Beta, Release
}
