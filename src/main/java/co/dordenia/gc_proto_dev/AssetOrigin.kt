/*
 * Lists where an asset came from; toString gives lowercase snake case, e.g.
 * screenRecordingThumbnail becomes "screen_recording_thumbnail", which AssetDataResponse puts into
 * file names.
 */
package co.dordenia.gc_proto_dev

enum class AssetOrigin {
    audioRecording,
    audioUpload,
    cameraPhoto,
    fileUpload,
    linkImage,
    imageUpload,
    pdfUpload,
    pdfPageImage,
    screenRecording,
    screenRecordingThumbnail,
    videoRecording,
    videoRecordingThumbnail,
    videoUpload,
    videoUploadThumbnail;

    override fun toString(): String = name
        .replace("(?<=[a-zA-Z])[A-Z]".toRegex()) {
            "_${it.value}"
        }
        .lowercase()

    companion object
}
