/*
 * Enumerates the camera actions: photo, video and QR scanning, plus unknown.
 */
package co.dordenia.gc_proto_dev.handlers

internal enum class CameraJavascriptAction {
    takePhoto,
    takeVideo,
    scanQRCode,
    unknown
}
