/*
 * Keeps a kind tag `b` and two untyped slots, `c` and `d`, whose contents depend on the
 * constructor and the kind, and chooses behaviour from them. Visible roles include saving an
 * installation entry as JSON in the app files directory and reading it back, creating Crashlytics
 * marker files, logging transcoding failures, applying window insets to a bottom-sheet view, and
 * completing futures and settings-driven tasks. It also adds emoji spans, prints linked paths,
 * dispatches named functions, runs prioritised condition and rule maps, and looks up flag values
 * through a content provider with a shared cache. Every method casts `c` and `d` to the types it
 * expects, so an instance only works with the methods that match how it was built.
 */
package androidx.camera.lifecycle

import H1.f_2
import H1.g

import J2.A_2

import K3.e_2

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.camera.core.q_2
import androidx.core.view.A0_2
import androidx.core.view.u
import androidx.core.view.y0_2
import androidx.emoji2.text.m_2
import androidx.emoji2.text.v_2
import androidx.emoji2.text.x_2

import com.google.android.gms.internal.measurement.A1_2
import com.google.android.gms.internal.measurement.L_2
import com.google.android.gms.internal.measurement.Z2_2
import com.google.android.gms.internal.measurement.h
import com.google.android.gms.internal.measurement.r_2
import com.google.android.gms.internal.measurement.s1_2
import com.google.android.gms.internal.measurement.t1_2
import com.google.android.gms.internal.measurement.zzbv
import com.google.android.gms.internal.mlkit_vision_barcode.VideoTranscodeEvents
import com.google.android.gms.internal.mlkit_vision_barcode.r0_2
import com.google.android.gms.internal.mlkit_vision_common.P4_2
import com.google.android.gms.measurement.internal.z0_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.internal.j_2
import com.google.firebase.crashlytics.internal.common.n_2
import com.google.firebase.installations.local.PersistedInstallation.RegistrationStatus
import com.squareup.moshi.o_2
import com.typesafe.config.impl.J_2
import com.typesafe.config.impl.g0_2

import g3.p_2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import k.f1_2

import okio.ByteString
import okio.i_2

import org.json.JSONException
import org.json.JSONObject

/**
 * Combines several callback interfaces in one type; `b` tells `b0`, `s` and `toString` which
 * branch to take.
 */
class c_2 : x.c_2, m_2, u, f_2 {

    @JvmField
    var c: Any? = null
    @JvmField
    var d: Any? = null
    @JvmField
    val b: Int

    /**
     * Kind 25 gets two fresh AtomicInteger counters, and any other kind gets two empty TreeMaps,
     * which `k` later walks in ascending key order.
     */
    constructor(kind: Int) {
        this.b = kind
        when (kind) {
            25 -> {
                this.c = AtomicInteger()
                this.d = AtomicInteger()
            }
            else -> {
                this.c = TreeMap<Any, Any>()
                this.d = TreeMap<Any, Any>()
            }
        }
    }

    constructor(context: Context) {
        this.b = 14
        // Starts the AtomicLong at -1.
        this.d = AtomicLong(-1)
        val teamApi = g1.o_2("mlkit:vision")
        val googleApi = com.google.android.gms.common.api.d_2.c
        val apiKey = i1.b_2.k
        this.c = i1.b_2(context, null, apiKey, teamApi, googleApi)
    }

    /**
     * Leaves `c` null, which `c()` and `a()` rely on to build their value lazily on first use.
     */
    constructor(`object`: Any?, kind: Int) {
        this.b = kind
        this.d = `object`
    }

    constructor(`object`: Any?, kind: Int, object2: Any?) {
        this.b = kind
        this.c = `object`
        this.d = object2
    }

    /**
     * The first argument goes to `d` and the second to `c`, the reverse of the three-argument
     * constructor; `z` is not used.
     */
    constructor(`object`: Any?, kind: Int, object2: Any?, z: Boolean) {
        this.b = kind
        this.d = `object`
        this.c = object2
    }

    /**
     * The first argument goes to `d` and the second to `c`; `object3` is ignored.
     */
    constructor(`object`: Any?, kind: Int, object2: Any?, object3: Any?) {
        this.b = kind
        this.d = `object`
        this.c = object2
    }

    constructor(crx: com.google.common.reflect.x_2) {
        this.b = 15
        this.d = A_2()
        this.c = crx
        P4_2.b()
    }

    /**
     * Only sets the kind, so `c` and `d` remain null and kind 1 prints "lower=null upper=null".
     */
    constructor(bounds: Int, include: Boolean) {
        this.b = bounds
    }

    companion object {
        @JvmStatic
        fun e(vararg strings: String): c_2 {
            try {
                val ids = arrayOfNulls<ByteString>(strings.size)
                val buffer = i_2()
                for (i in strings.indices) {
                    o_2.u(buffer, strings[i])
                    buffer.readByte()
                    ids[i] = buffer.s(buffer.c)
                }
                return c_2(strings.clone(), 26, okio.b_2.g(ids))
            } catch (e: IOException) {
                throw AssertionError(e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun b() {
        val name = this.c as String
        try {
            val marker = File((this.d as M2.d_2).b as File, name)
            marker.createNewFile()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Error creating marker: ".plus(name), e)
        }
    }

    /**
     * Kind 0 fails the future held in `c`. Every other kind casts `d` to z0_2, clears its `n` flag
     * between the `h1` and `H1` calls, and passes the throwable with a fixed message to
     * `z0().g.b`.
     */
    override fun b0(throwable: Throwable?) {
        when (b) {
            0 -> {
                (this.c as androidx.concurrent.futures.i_2).b(throwable)
                return
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val z0: z0_2 = this.d as z0_2
                z0.h1()
                z0.n = false
                z0.H1()
                z0.z0().g.b(throwable, "registerTriggerAsync failed with throwable")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun c(): File {
        if ((this.c as File?) == null) {
            synchronized(this) {
                if ((this.c as File?) == null) {
                    val installations = this.d as v2.f_2
                    // Must run before `installations.a` is read for the files directory.
                    installations.a()
                    val appContext = installations.a
                    val directoryName = "PersistedInstallation." + ((this.d as v2.f_2).d()) + ".json"
                    this.c = File(appContext.filesDir, directoryName)
                }
            }
        }
        return this.c as File
    }

    @Suppress("UNCHECKED_CAST")
    fun d(installationEntry: b3.a_2) {
        try {
            // Write to a temp file first, then rename it to the final name.
            val jsonObject = JSONObject()
            jsonObject.put("Fid", installationEntry.a)
            // Stored as an ordinal; `g()` maps it back by index, so reordering RegistrationStatus
            // constants changes the meaning of saved files.
            jsonObject.put("Status", installationEntry.b.ordinal)
            jsonObject.put("AuthToken", installationEntry.c)
            jsonObject.put("RefreshToken", installationEntry.d)
            jsonObject.put("TokenCreationEpochInSecs", installationEntry.f)
            jsonObject.put("ExpiresInSecs", installationEntry.e)
            jsonObject.put("FisError", installationEntry.g)

            val installations = this.d as v2.f_2
            installations.a()
            val tmpFile =
                File.createTempFile("PersistedInstallation", "tmp", installations.a.filesDir)
            val outputStream = FileOutputStream(tmpFile)
            try {
                outputStream.write(jsonObject.toString().toByteArray(charset("UTF-8")))
            } catch (e: IOException) {
                // Deletes the partial temp file so that a failed write leaves nothing behind, then
                // rethrows to the outer catch.
                tmpFile.delete()
                throw e
            } finally {
                outputStream.close()
            }

            // Renaming over the target from `c()` replaces the old contents in one step instead of
            // rewriting them in place.
            if (!tmpFile.renameTo(c())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun f(id: String, exception: Throwable?) {
        val errorMessage = if (exception != null && exception.message != null) {
            exception.message
        } else {
            "Unknown Error while transcoding"
        }

        val detectorImpl = this.c as c4.b_2
        (detectorImpl.c as VideoTranscodeEvents).onFailed(errorMessage!!)
        val inputFormat = this.d as MediaFormat
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = mediaCodecList.codecInfos
        val codecList = arrayListOf<String>()
        for (codecInfo in codecInfos) {
            codecList.add(codecInfo.name)
        }
        val debugMap = hashMapOf(
            "width" to inputFormat.getInteger(MediaFormat.KEY_WIDTH),
            "height" to inputFormat.getInteger(MediaFormat.KEY_HEIGHT),
            "bitrate" to inputFormat.getInteger(MediaFormat.KEY_BIT_RATE),
            "codecNames" to codecList,
            "failureMessage" to errorMessage,
        )

        // findEncoderForFormat returns null when no encoder matches, and then the map simply lacks
        // "videoEncoderName".
        val videoEncoderName = mediaCodecList.findEncoderForFormat(inputFormat)
        videoEncoderName?.let {
            debugMap["videoEncoderName"] = it
        }

        Log.d("VideoTranscoder", debugMap.toString())
        detectorImpl.c()
    }

    @Suppress("UNCHECKED_CAST")
    fun g(): b3.a_2 {
        val contentBuffer = ByteArrayOutputStream()

        val buffer = ByteArray(16384)
        val jsonObject: JSONObject = try {
            FileInputStream(c()).use { file ->
                var readBytes: Int
                while (file.read(buffer, 0, buffer.size).also { readBytes = it } >= 0) {
                    contentBuffer.write(buffer, 0, readBytes)
                }
                JSONObject(contentBuffer.toString())
            }
        } catch (ignored: IOException) {
            // A missing or unreadable file is treated as empty
            JSONObject()
        } catch (ignored: JSONException) {
            // If json parsing failed, we treat it as if the file was empty
            JSONObject()
        }

        val fid = jsonObject.optString("Fid", null)
        // With no "Status" key this is ATTEMPT_MIGRATION; a stored ordinal outside the enum range
        // throws ArrayIndexOutOfBoundsException.
        val registrationStatus: RegistrationStatus = RegistrationStatus.values().get(
            jsonObject.optInt("Status", RegistrationStatus.ATTEMPT_MIGRATION.ordinal)
        )
        val authToken = jsonObject.optString("AuthToken", null)
        val refreshToken = jsonObject.optString("RefreshToken", null)
        val tokenCreationEpochInSecs = jsonObject.optLong("TokenCreationEpochInSecs", 0L)
        val expiresInSecs = jsonObject.optLong("ExpiresInSecs", 0L)
        val fisError = jsonObject.optString("FisError", null)

        b3.a_2.h
        // Defaults are set first and then overwritten by the parsed values; an empty file yields a
        // null fid, status ATTEMPT_MIGRATION, null tokens and both times 0.
        val builder = f1_2(5)
        builder.i = 0L
        builder.e(RegistrationStatus.ATTEMPT_MIGRATION)
        builder.g_2 = 0L
        builder.c = fid
        builder.e(registrationStatus)
        builder.e = authToken
        builder.f = refreshToken
        builder.i = tokenCreationEpochInSecs
        builder.g_2 = expiresInSecs
        builder.k = fisError

        return builder.a()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        val taskResult = result as Void?
        (this.c as androidx.concurrent.futures.i_2).a((this.d as q_2))
    }

    @Suppress("UNCHECKED_CAST")
    override fun J(view: View, windowInsets: A0_2): A0_2 {
        val padding: L4.d_2 = this.d as L4.d_2
        val startPadding: Int = padding.b
        val side: O1.c_2 = this.c as O1.c_2
        val insets: y0_2 = windowInsets.a
        val systemInsets: U.c_2 = insets.f(7)
        val mandatoryInsets: U.c_2 = insets.f(32)
        val behavior = side.d as BottomSheetBehavior
        // Records the top inset on the behavior whether or not any fit flag is set.
        behavior.w = systemInsets.b
        val isRtl = j_2.e(view)
        var paddingBottom = view.paddingBottom
        var paddingLeft = view.paddingLeft
        var paddingRight = view.paddingRight
        val fitBottom = behavior.o
        if (fitBottom) {
            val bottomInset = windowInsets.a()
            behavior.v = bottomInset
            // Bottom padding is the inset plus the bottom padding from `d`; for example, inset 48
            // and padding 8 give 56.
            paddingBottom = bottomInset + padding.d
        }
        val endPadding = padding.c
        if (behavior.p) {
            paddingLeft = (if (isRtl) endPadding else startPadding) + systemInsets.a
        }
        if (behavior.q) {
            paddingRight = (if (!isRtl) endPadding else startPadding) + systemInsets.c
        }
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        var changed = false
        if (behavior.s && layoutParams.leftMargin != systemInsets.a) {
            layoutParams.leftMargin = systemInsets.a
            changed = true
        }
        if (behavior.t && layoutParams.rightMargin != systemInsets.c) {
            layoutParams.rightMargin = systemInsets.c
            changed = true
        }
        if (behavior.u && layoutParams.topMargin != systemInsets.b) {
            layoutParams.topMargin = systemInsets.b
            changed = true
        }
        // Reassigning layoutParams requests a new layout, so it happens only when a margin
        // actually changed.
        if (changed) {
            view.layoutParams = layoutParams
        }
        view.setPadding(paddingLeft, view.paddingTop, paddingRight, paddingBottom)
        val fitMandatory = side.c
        if (fitMandatory) {
            behavior.m = mandatoryInsets.d
        }
        // Asks the behavior to recompute after its bottom or mandatory inset fields were updated.
        if (fitBottom || fitMandatory) {
            behavior.I()
        }
        // Returns the insets unconsumed, so child views still receive them.
        return windowInsets
    }

    @Suppress("UNCHECKED_CAST")
    override fun getResult(): Any? {
        val rows: x_2? = this.c as x_2?
        return rows
    }

    /**
     * Kind 21 with null settings logs a warning and returns `r0_2.e(null)`; otherwise it combines
     * the two background tasks with `r0_2.f`. Kind 22 starts its work and returns `r0_2.e(null)`
     * without waiting for it. Every other kind wraps the Boolean in a kind 4 e_2 and passes it to
     * `d.e.j`.
     */
    override fun s(ignoredResult: Any?): H1.q_2 {
        when (b) {
            21 -> {
                val result = ignoredResult as com.google.firebase.crashlytics.internal.settings.b_2?
                val unit: H1.q_2
                if (result == null) {
                    Log.w(
                        "FirebaseCrashlytics",
                        "Received null app settings, cannot send reports at crash time.",
                        null
                    )
                    unit = r0_2.e(null)
                } else {
                    val n: com.google.firebase.crashlytics.internal.common.j_2 = this.d as com.google.firebase.crashlytics.internal.common.j_2
                    val backgroundTask1: H1.g =
                        n_2.b(n.e)
                    val backgroundTask2: H1.g =
                        n.e.m.y(this.c as ExecutorService?, null)
                    val backgroundTasks: List<H1.g> = listOf(
                        *arrayOf(
                            backgroundTask1,
                            backgroundTask2
                        )
                    )
                    unit = r0_2.f(backgroundTasks)
                }
                return unit
            }
            22 -> {
                val result = ignoredResult as com.google.firebase.crashlytics.internal.settings.b_2?
                if (result == null) {
                    Log.w(
                        "FirebaseCrashlytics",
                        "Received null app settings at app startup. Cannot send cached reports",
                        null
                    )
                    return r0_2.e(null)
                }
                val task = this.d as e_2
                // Runs before the `m.y` and `q.d` calls below, which act on the same n_2.
                n_2.b((task.c as c_2).d as n_2)
                val inner = task.c as c_2
                (inner.d as n_2).m.y(this.c as ExecutorService?, null)
                (inner.d as n_2).q.d(null)
                return r0_2.e(null)
            }
            else -> {val result = ignoredResult as Boolean
                return (this.d as n_2).e.j(e_2(this, 4, result))
            }
        }
    }

    /**
     * When bit 4 of `metadata.c` is set, no span is added. Otherwise the text is wrapped once,
     * reusing a Spannable or copying it into a SpannableString, and each later call adds its span
     * to that same wrapper. It always returns true.
     */
    override fun a(charSequence: CharSequence, start: Int, end: Int, metadata: androidx.emoji2.text.u): Boolean {
        var count = start
        if (metadata.c and 4 > 0) {
            return true
        }
        if (this.c == null) {
            this.c = x_2(if (charSequence is Spannable) charSequence else SpannableString(charSequence))
        }
        (this.d as com.google.mlkit.common.sdkinternal.b_2).javaClass
        val spannable: v_2 = v_2(metadata)
        (this.c as x_2).setSpan(spannable, count, end, 33)
        return true
    }

    @Suppress("UNCHECKED_CAST")
    override fun toString(): String {
        when (b) {
            27 -> {
                val buff = StringBuffer("[")
                val tail = this.d as c_2?
                var tailReversed: c_2
                if (tail == null) {
                    // this is the only element
                    tailReversed = this
                } else {
                    // more than one element
                    tailReversed = c_2(this.c as J_2, 27, null)
                    var t: c_2? = tail
                    while (t != null) {
                        tailReversed = c_2(t.c as J_2, 27, tailReversed)
                        t = t.d as c_2?
                    }
                }
                var reversed: c_2? = tailReversed
                while (reversed != null) {
                    buff.append((reversed.c as J_2).toString())
                    reversed = reversed.d as c_2?
                    if (reversed != null) {
                        buff.append(" <= ")
                    }
                }
                buff.append("]")
                return buff.toString()
            }
            // Kind 1 prints its two U.c_2 values as bounds; kinds 28 and 29 print the value and
            // its path node, and any other kind uses the default toString.
            1 -> return "Bounds{lower=" + (c as U.c_2?) + " upper=" + (d as U.c_2?) + "}"
            28 -> return "ResultWithPath(result=" + (c as g0_2<*>?) + ", pathFromRoot=" + (d as c_2?) + ")"
            29 -> return "ValueWithPath(value=" + (c as com.typesafe.config.impl.f_2?) + ", pathFromRoot=" + (d as c_2?) + ")"
        }
        return super.toString()
    }

    /**
     * Calls `L_2.g(context)` first and returns any value that is not an r_2 unchanged. An r_2 is
     * dispatched by its name `b` to the function registered in `c`, or to the default function in
     * `d` when the name is unknown.
     */
    fun h(context: p_2, callDetails: com.google.android.gms.internal.measurement.o_2): com.google.android.gms.internal.measurement.o_2 {
        L_2.g(context)
        if (callDetails !is r_2) {
            return callDetails
        }
        val eagerValues = callDetails.c
        @Suppress("UNCHECKED_CAST")
        val functions = this.c as HashMap<String, Any?>
        val key = callDetails.b
        val function = if (functions.containsKey(key)) {
            (functions.get(key)) as com.google.android.gms.internal.measurement.t_2
        } else {
            (this.d as com.google.android.gms.internal.measurement.t_2)
        }
        return function.b(key, context, eagerValues)
    }

    @Suppress("UNCHECKED_CAST")
    fun j(namedFunction: com.google.android.gms.internal.measurement.t_2) {
        val rules = namedFunction.a as ArrayList<*>
        val iterator = rules.iterator()
        while (iterator.hasNext()) {
            val rule = iterator.next() as zzbv
            val key = rule.toString()
            val functions = this.c as HashMap<String, Any?>
            functions.put(key, namedFunction)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun k(context: p_2, ruleSet: com.google.android.gms.internal.measurement.c_2) {
        val runner = Z2_2(ruleSet)
        val conditions = this.c as TreeMap<Int, Any?>
        val priorities = conditions.keys
        val priorityIterator = priorities.iterator()
        while (priorityIterator.hasNext()) {
            val priority = priorityIterator.next() as Int
            // The state is cloned before the condition runs so that the condition's changes can be
            // discarded afterwards.
            val innerRuleState = (ruleSet.b.clone()) as com.google.android.gms.internal.measurement.d_2
            val conditionIterator = conditions.get(priority) as com.google.android.gms.internal.measurement.p_2
            val conditionListiteral = listOf<Any>(runner)
            val conditionExpressionValue = conditionIterator.a(context, conditionListiteral)
            val innerRuleResultType = if (conditionExpressionValue is h) {
                L_2.k(conditionExpressionValue.b)
            } else {
                -1
            }

            // Restore the saved state when the result type is 2 or the value is not an h
            if (innerRuleResultType == 2 || innerRuleResultType == -1) {
                ruleSet.b = innerRuleState
            }
        }
        val rules = this.d as TreeMap<Int, Any?>
        val rulesKeys = rules.keys
        val rulesIterator = rulesKeys.iterator()
        while (rulesIterator.hasNext()) {
            val rulePriority = rulesIterator.next() as Int
            val ruleIterator = rules.get(rulePriority) as com.google.android.gms.internal.measurement.p_2
            val ruleListliteral = listOf<Any>(runner)
            val ruleExpressionValue = ruleIterator.a(context, ruleListliteral)

            if (ruleExpressionValue is h) {
                L_2.k(ruleExpressionValue.b)
            }
        }
    }

    // Looks up the value for the key, caching what the content provider returns.
    @Suppress("UNCHECKED_CAST")
    fun i(): Any? {
        val contextHolder: A1_2 = this.c as A1_2
        val originalName = this.d as String

        val context = contextHolder.c as Context
        val contentResolver = context.getContentResolver()
        val uri = s1_2.a
        val lock: Any?
        synchronized(s1_2::class.java) {
            if (s1_2.f == null) {
                s1_2.e.set(false)
                // Uses a capacity of 16 and a load factor of 1.0.
                s1_2.f = HashMap<String, String?>(16, 1.0f)
                s1_2.k = Any()
                s1_2.l = false
                contentResolver.registerContentObserver(s1_2.a, true, t1_2(null, 0))
            } else if (s1_2.e.getAndSet(false)) {
                s1_2.f.clear()
                s1_2.g.clear()
                s1_2.h.clear()
                s1_2.i.clear()
                s1_2.j.clear()
                s1_2.k = Any()
                s1_2.l = false
            }
            lock = s1_2.k
            if (s1_2.f.containsKey(originalName)) {
                return s1_2.f.get(originalName) as String?
            }
            val flags: Array<String> = s1_2.m
            // A name that starts with any prefix in `m` is loaded in bulk at most once until the
            // next reset; if it is absent afterwards, null is returned without a single-key query.
            for (flag in flags) {
                if (originalName.startsWith(flag)) {
                    if (!s1_2.l) {
                        val prefixCursor = contentResolver.query(s1_2.b, null, null, s1_2.m, null)
                        val localMap: HashMap<String, String?>?
                        if (prefixCursor == null) {
                            localMap = null
                        } else {
                            localMap = HashMap<String, String?>(prefixCursor.count, 1.0f)
                            try {
                                while (prefixCursor.moveToNext()) {
                                    localMap.put(prefixCursor.getString(0), prefixCursor.getString(1))
                                }
                            } finally {
                                prefixCursor.close()
                            }
                        }
                        if (localMap != null) {
                            if (!localMap.isEmpty()) {
                                // Drops keys already held in the g, h, i and j caches before
                                // merging, so those entries are not overwritten.
                                val keys = localMap.keys as MutableSet<Any?>
                                keys.removeAll(s1_2.g.keys)
                                keys.removeAll(s1_2.h.keys)
                                keys.removeAll(s1_2.i.keys)
                                keys.removeAll(s1_2.j.keys)
                            }
                            if (!localMap.isEmpty()) {
                                // When the cache is empty, the loaded map replaces it instead of
                                // being copied into it.
                                if (s1_2.f.isEmpty()) {
                                    s1_2.f = localMap
                                } else {
                                    s1_2.f.putAll(localMap)
                                }
                            }
                            s1_2.l = true
                        }
                        if (s1_2.f.containsKey(originalName)) {
                            return s1_2.f.get(originalName) as String?
                        }
                    }
                    return null
                }
            }
        }

        // Names without a cached value or a matching prefix are queried one at a time; the value
        // is read from column 1.
        val cr = contentResolver.query(s1_2.a, null, null, arrayOf(originalName), null)
        if (cr == null) {
            cr?.close()
        } else {
            val value: String? = try {
                if (!cr.moveToFirst()) {
                    synchronized(s1_2::class.java) {
                        if (lock === s1_2.k) {
                            // Caches null for a name with no row, so the provider is not queried
                            // again for it until the next reset.
                            s1_2.f.put(originalName, null)
                        }
                    }
                    return null
                }
                cr.getString(1)
            } finally {
                cr.close()
            }
            var str = value
            if (str != null && str.equals(null)) {
                str = null
            }
            synchronized(s1_2::class.java) {
                if (lock === s1_2.k) {
                    s1_2.f.put(originalName, str)
                }
            }
            if (str != null) {
                return str
            }
        }
        return null
    }
}
