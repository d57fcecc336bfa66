package com.google.android.gms.internal.mlkit_vision_barcode

/** The local web server's base URL, "http://localhost:<port>". */
object LocalServerAddress {
    var baseUrl: String = ""
}
