package co.dordenia.gc_proto_dev.handlers

/**
 * Download Javascript actions.
 */
enum class DownloadJavascriptAction {
  /**
   * The sole constant, so every value of this type is unknown.
   */
  unknown,
}
