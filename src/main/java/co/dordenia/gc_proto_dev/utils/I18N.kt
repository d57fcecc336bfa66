/*
 * Groups five string keys as constants of a nested Keys enum.
 */
package co.dordenia.gc_proto_dev.utils

class I18N {
    enum class Keys {
        qrCodeScanDeniedToast,
        appLoadErrorMessage,
        unknownErrorMessage,
        appLoadErrorTitle,
        ok;
    }
}
