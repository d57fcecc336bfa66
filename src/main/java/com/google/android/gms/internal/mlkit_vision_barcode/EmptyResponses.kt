package com.google.android.gms.internal.mlkit_vision_barcode

import fi.iki.elonen.NanoHTTPD

/** An empty NanoHTTPD response with the given status. */
object EmptyResponses {
    fun of(status: NanoHTTPD.Response.IStatus): NanoHTTPD.Response = NanoHTTPD.newFixedLengthResponse(status, null, null)
}
