/*
 * A result payload that returns the scanned QR text to the page under qrData.
 */
package co.dordenia.gc_proto_dev.handlers

import co.dordenia.gc_proto_dev.JavascriptResultPayload
import com.google.gson.annotations.SerializedName

class ScanQRCodeResponse(@SerializedName("qrData") var qrData: String): JavascriptResultPayload()
