/*
 * Builds the app configuration sent back to the page as JSON, with each field named by its
 * SerializedName. Every value is fixed when the object is constructed. The values come from
 * AppState, the Android Build fields, the default locale or constants.
 */
package co.dordenia.gc_proto_dev.handlers

import android.os.Build

import co.dordenia.gc_proto_dev.JavascriptResultPayload

import com.google.android.gms.internal.mlkit_vision_barcode.AppState
import com.google.gson.annotations.SerializedName

import java.util.Locale

/**
Result object passed back to javascript context as JSON
 */
class GetAppConfigResultPayload: JavascriptResultPayload() {
    @SerializedName("bundleId")
    val bundleId: String = AppState.bundleId

    @SerializedName("mcamApiEndpoint")
    val mcamApiEndpoint: String = AppState.apiHost

    @SerializedName("version")
    val version = "10.85.0"

    @SerializedName("build")
    val build = 1919454

    @SerializedName("buildType")
    val buildType = "release"

    @SerializedName("deviceOS")
    val deviceOS = Build.VERSION.SDK_INT

    /**
     * The check is case-sensitive, so a bundle id containing "Parent" gives false.
     */
    @SerializedName("isFamilyApp")
    val isFamilyApp = AppState.bundleId.contains("parent", ignoreCase = false)

    @SerializedName("deviceLanguage")
    val deviceLanguage = Locale.getDefault().toLanguageTag()

    /**
     * Brand and model are each lowercased, then their first character is capitalized, in the root
     * locale. For example, SAMSUNG and SM-G991B give "Samsung Sm-g991b".
     */
    @SerializedName("deviceType")
    val deviceType = "${Build.BRAND.lowercase(Locale.ROOT).replaceFirstChar {
        it.uppercase(
            Locale.ROOT
        )
    }} ${Build.MODEL.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }}"

	/**
	 * The manufacturer check ignores case, but the prefix check accepts only "KF" or "kf", so a
	 * model starting "Kf" gives false.
	 */
	@SerializedName("isKindleFire")
	val isKindleFire = Build.MANUFACTURER.equals("Amazon", ignoreCase = true) &&
		(Build.MODEL.equals("Kindle Fire", ignoreCase = true) ||
			Build.MODEL.startsWith("KF") ||
			Build.MODEL.startsWith("kf"))

    @SerializedName("installId")
    val installId = AppState.installId
}
