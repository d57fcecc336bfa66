/*
 * Keeps four untyped slots that each operation casts to its own types, so a caller must fill them
 * to match the operation it will call, or that call fails on the cast. The sign-up pair encodes
 * the request parameters as form-urlencoded UTF-8 and posts them through the HTTP client held in
 * first. Each then passes the raw response to a private converter, which takes its log tag from
 * fourth and a second tag from the ResponseHandler in third. The other operations check and build
 * an e_2, produce a PublicKey, run a statement loop, and look up class protos by class id.
 */
package app.prefs

import androidx.camera.core.impl.e_2
import androidx.camera.core.impl.w_2
import androidx.camera.core.s_2

import com.google.android.gms.internal.measurement.L_2
import com.google.android.gms.internal.measurement.o_2
import com.google.android.gms.internal.measurement.p_2
import com.google.android.gms.internal.measurement.r1_2
import com.google.android.gms.internal.measurement.r_2
import com.google.android.gms.internal.measurement.v1_2
import com.google.android.gms.internal.mlkit_vision_common.J2_2
import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.net.HttpResponse
import com.microsoft.identity.common.java.net.UrlConnectionHttpClient
import com.microsoft.identity.common.java.util.ObjectMapper
import com.yubico.yubikit.piv.KeyType

import evaluation.EvaluationScope

import handling.ResponseHandler

import lookup.ClassIdCallback

import naming.NameTable

import requests.SignUpContinueRequest
import requests.SignUpStartRequest

import responses.SignUpContinueApiResponse
import responses.SignUpContinueApiResult
import responses.SignUpStartApiResponse
import responses.SignUpStartApiResult

import versioning.BinaryFormatVersion

import java.io.IOException
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException

import kotlin.reflect.jvm.internal.impl.descriptors.N_2
import kotlin.reflect.jvm.internal.impl.descriptors.O_2
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.name.b_2
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.g
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.h

/**
 * Holder whose four fields are read as different types by each of the operations below.
 */
class SignUpApiClient() : h {
    /**
     * Read as the w_2 surface by build, the KeyType by toPublicKey, the HTTP client by both
     * sign-up calls, a camera c_2 by evaluate and the NameTable by h.
     */
    @JvmField
    var first: Any? = null

    /**
     * Read only by build, as List<w_2>, and by h, as BinaryFormatVersion.
     */
    @JvmField
    var second: Any? = null

    /**
     * Read as Int by build, as ResponseHandler by both converters, as EvaluationScope by evaluate
     * and as ClassIdCallback by h.
     */
    @JvmField
    var third: Any? = null

    /**
     * Read as s_2 by build, as key bytes by toPublicKey, as the log tag String by the sign-up
     * methods and as a LinkedHashMap of class protos by h.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Stores four reflection Method objects in the slots; the no-argument constructor leaves every
     * slot null until it is assigned directly.
     */
    constructor(first: Method, second: Method, third: Method, fourth: Method) : this() {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Checks all four slots before any cast, so one exception names every missing property; the
     * List cast is unchecked, so element types are not verified here.
     */
    @Suppress("UNCHECKED_CAST")
    fun build(): e_2 {
        // Each name carries a leading space, so with second and fourth null the message reads
        // "Missing required properties: sharedSurfaces dynamicRange".
        var missing = if (first == null) " surface" else ""
        if (second == null) {
            missing += " sharedSurfaces"
        }
        if (third == null) {
            missing += " surfaceGroupId"
        }
        if (fourth == null) {
            missing += " dynamicRange"
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:$missing")
        }
        // Passing the null checks is not enough: third must hold a boxed Int and fourth an s_2, or
        // the cast fails here.
        return e_2(first as w_2, second as List<w_2>, third as Int, fourth as s_2)
    }

    /**
     * Passes the KeyType in first and the bytes in fourth to e_2.q and returns the key from its
     * a(); the two checked key-spec exceptions are rethrown unchecked with the cause kept.
     */
    fun toPublicKey(): PublicKey {
        try {
            return com.yubico.yubikit.piv.e_2.q(first as KeyType, fourth as ByteArray).a()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw RuntimeException(e)
        }
    }

    /**
     * IOException is declared, so failures from the post propagate to the caller instead of being
     * turned into a result.
     */
    @Throws(IOException::class)
    fun performSignUpStart(correlationId: String, request: SignUpStartRequest): SignUpStartApiResult {
        val tag = fourth as String

        // Logs under the tag in fourth with the caller's correlation id before any network work
        // starts.
        LogSession.logMethodCall(tag, correlationId, "$tag.performSignUpStart")
        val requestBody = ObjectMapper.serializeObjectToFormUrlEncoded(request.parameters)
            .toByteArray(Charset.forName("UTF-8"))

        // Send the HTTP request, receive response
        val response = (first as UrlConnectionHttpClient).post(
            request.requestUrl,
            request.requestHeaders,
            requestBody
        )

        // Convert to SignUpStartApiResult
        return rawResponseToSignUpStartApiResult(
            correlationId,
            response
        )
    }

    /**
     * Same flow as performSignUpStart, differing only in the request, result and converter types
     * and in the logged method name.
     */
    @Throws(IOException::class)
    fun performSignUpContinue(correlationId: String, request: SignUpContinueRequest): SignUpContinueApiResult {
        val tag = fourth as String

        LogSession.logMethodCall(tag, correlationId, "$tag.performSignUpContinue")
        val requestBody = ObjectMapper.serializeObjectToFormUrlEncoded(request.parameters)
            .toByteArray(Charset.forName("UTF-8"))

        // Send the HTTP request, receive response
        val response = (first as UrlConnectionHttpClient).post(
            request.requestUrl,
            request.requestHeaders,
            requestBody
        )

        // Convert to SignUpContinueApiResult
        return rawResponseToSignUpContinueApiResult(
            correlationId,
            response
        )
    }

    /**
     * Converts a raw HTTP response to a SignUpStartApiResult
     *
     * @param correlationId The correlation ID.
     * @param response      The HttpResponse from the Start call.
     * @return A SignUpStartApiResult
     */
    private fun rawResponseToSignUpStartApiResult(
        correlationId: String,
        response: HttpResponse
    ): SignUpStartApiResult {
        val tag = fourth as String
        // The handler-level call is logged under the ResponseHandler's tag with a null correlation
        // id.
        val handlerTag = (third as ResponseHandler).tag
        LogSession.logMethodCall(
            handlerTag,
            null,
            "$handlerTag.getSignUpStartResultFromHttpResponse"
        )

        // Attempt to read the correlation ID from response headers.
        val correlationHeaderValue =
            response.getHeaderValue("client-request-id", 0)
        // A non-blank client-request-id header overrides the caller's id; for example, a header of
        // "abc" makes "abc" the id on the response and in both logs, while a blank or missing
        // header keeps the caller's id.
        val finalCorrelationId =
            if (correlationHeaderValue.isNullOrBlank()) correlationId else correlationHeaderValue

        // Attempt to deserialize raw response to SignUpStartApiResponse
        val rawApiResponse: SignUpStartApiResponse
        // A null or blank body is never handed to the JSON parser; a response is built from only
        // the status code and the resolved id.
        rawApiResponse = if (response.body.isNullOrBlank()) {
            SignUpStartApiResponse(response.statusCode, finalCorrelationId)
        } else {
            ObjectMapper.deserializeJsonStringToObject(
                response.body,
                SignUpStartApiResponse::class.java
            )
        }
        // Both fields are overwritten after parsing, so the HTTP status and the resolved id take
        // precedence over any values the JSON body carried.
        rawApiResponse.statusCode = response.statusCode
        rawApiResponse.correlationId = finalCorrelationId
        J2_2.a(handlerTag, rawApiResponse)
        Logger.infoWithObject(
            tag + ".rawResponseToSignUpStartApiResult", rawApiResponse.correlationId,
            "rawApiResponse = ", rawApiResponse
        )
        // toResult turns the raw response into the typed result, and both objects are logged in
        // full at info level.
        val result = rawApiResponse.toResult()
        Logger.infoWithObject(
            tag + ".rawResponseToSignUpStartApiResult", result.correlationId,
            "result = ", result
        )
        return result
    }

    /**
     * Converts a raw HTTP response to a SignUpContinueApiResult
     *
     * @param correlationId The correlation ID.
     * @param response      The HttpResponse from the Continue call.
     * @return A SignUpContinueApiResult
     */
    private fun rawResponseToSignUpContinueApiResult(
        correlationId: String,
        response: HttpResponse
    ): SignUpContinueApiResult {
        // Mirrors the start converter step for step: the header id wins over the caller's id, a
        // blank body is built from status and id, and both are overwritten after parsing.
        val tag = fourth as String
        val handlerTag = (third as ResponseHandler).tag
        LogSession.logMethodCall(
            handlerTag,
            null,
            "$handlerTag.getSignUpContinueResultFromHttpResponse"
        )

        // Attempt to read the correlation ID from response headers.
        val correlationHeaderValue =
            response.getHeaderValue("client-request-id", 0)
        val finalCorrelationId =
            if (correlationHeaderValue.isNullOrBlank()) correlationId else correlationHeaderValue

        // Attempt to deserialize raw response to SignUpContinueApiResponse
        val rawApiResponse: SignUpContinueApiResponse
        rawApiResponse = if (response.body.isNullOrBlank()) {
            SignUpContinueApiResponse(response.statusCode, finalCorrelationId)
        } else {
            ObjectMapper.deserializeJsonStringToObject(
                response.body,
                SignUpContinueApiResponse::class.java
            )
        }
        rawApiResponse.statusCode = response.statusCode
        rawApiResponse.correlationId = finalCorrelationId
        J2_2.a(handlerTag, rawApiResponse)
        Logger.infoWithObject(
            tag + ".rawResponseToSignUpStartApiResult", rawApiResponse.correlationId,
            "rawApiResponse = ", rawApiResponse
        )
        val result = rawApiResponse.toResult()
        Logger.infoWithObject(
            tag + ".rawResponseToSignUpStartApiResult", result.correlationId,
            "result = ", result
        )
        return result
    }

    /**
     * Keeps only the value of the last statement, and each pass also calls L_2.g with the
     * EvaluationScope held in third; with no statements the result is o_2.c0.
     */
    fun evaluate(scope: EvaluationScope, vararg statements: r1_2): o_2 {
        var value = o_2.c0
        for (statement in statements) {
            value = v1_2.b(statement)
            L_2.g(third as EvaluationScope)
            // Only r_2 or p_2 values go through the camera c_2 in first, together with the scope
            // argument; any other value is kept as v1_2.b returned it.
            if (value is r_2 || value is p_2) {
                value = (first as androidx.camera.lifecycle.c_2).h(scope, value)
            }
        }
        return value
    }

    /**
     * An id missing from the map in fourth returns null without notifying the callback; on a hit
     * the id is reported to third first, and then a g is built from the NameTable, the proto, the
     * BinaryFormatVersion and N_2.l0.
     */
    override fun h(classId: b_2): g? {
        @Suppress("UNCHECKED_CAST")
        val classProto = (fourth as LinkedHashMap<b_2, ProtoBuf.Class>)[classId]
        if (classProto == null) {
            return null
        }
        (third as ClassIdCallback).invoke(classId)
        val sourceElement: O_2 = N_2.l0
        return g(first as NameTable, classProto, second as BinaryFormatVersion, sourceElement)
    }
}
