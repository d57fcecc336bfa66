package co.dordenia.gc_proto_dev.handlers

/**
 * The unknown member is a catch-all, set apart from the named file actions.
 */
internal enum class FileJavascriptAction {
    openChooser,
    saveImageAsset,
    share,
    download,
    upload,
    cancelUpload,
    unknown
}
