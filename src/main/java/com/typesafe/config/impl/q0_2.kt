/*
 * Acts as a multi-role holder: the integer kind picks what the constructors put into the two
 * untyped slots first and second, and each method casts those slots back to the types its matching
 * constructor stored. Calling a method on an instance built for another kind fails with a
 * ClassCastException at the first cast. The roles cover several areas: an HTTP/1 stream adapter
 * that drives an HttpEngine in first and an Http1Stream's numeric state in second, and an
 * action-mode wrapper that forwards to a callback and tidies a CompatDelegate. It also provides
 * soft-reference and concurrent serializer caches, a string-to-id allocator, failure of pending
 * results held in weak maps, keyset reading from shared preferences, type-parameter bound
 * expansion backed by memoized storage, and temporary-file cleanup.
 */
package com.typesafe.config.impl

import actionmode.ActionMode
import actionmode.ActionModeCallback
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.preference.PreferenceManager
import android.util.Log
import android.util.SparseIntArray
import android.view.MenuItem
import android.widget.EditText
import appcompat.AppCompatCallback
import appcompat.CompatDelegate
import appcompat.ViewAnimatorListener
import availability.ApiAvailability
import cache.CacheEntry
import cache.ClassValueCache
import cache.MutableSoftReference
import cache.ParametrizedCacheEntry
import cache.SerializerCache
import cache.TypeWrapper
import checks.Preconditions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.internal.mlkit_vision_barcode.L0_2
import com.google.android.gms.internal.mlkit_vision_barcode.f7
import com.squareup.okhttp.Protocol
import common.Headers
import common.IndexedFunction
import emoji.EmojiTextWatcher
import emoji.WatcherEditableFactory
import encoding.Hex
import erasure.ErasureOptions
import app.util.TaggedValue
import errortypes.ErrorType
import functions.BinaryFunction
import functions.UnaryFunction
import http.ChunkedSink
import http.ChunkedSource
import http.FixedLengthSink
import http.HeaderUtils
import http.HttpEngine
import http.HttpStream
import http.ResponseBody
import http.ResponseSource
import http.UnknownLengthSource
import http1.Http1Stream
import initializers.IndexedInitializer
import java.io.CharConversionException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.Proxy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import lookup.ClassRegistry
import lookup.RegisteredComponent
import menu.MenuBuilder
import metadata.MetadataVersion
import okinternal.InternalAccess
import rpc.MessengerCompat
import rpc.RpcClient
import rpc.RpcContinuations
import rpc.RpcExecutors
import serializer.Serializer
import signatures.SignatureVisitor
import tasks.Continuation
import tasks.OnCompleteListener
import tasks.Task
import tasks.TaskCompletionSource
import text.Strings

// Shared holder whose behaviour and the meaning of first/second depend on kind.
class q0_2(
    @JvmField var first: Any?,
    @JvmField val kind: Int,
    @JvmField var second: Any?
) : d_2, Continuation<Any?, Any?>, ActionModeCallback, OnCompleteListener<Any?>,
    kotlin.reflect.jvm.internal.impl.load.java.y_2,
    kotlin.reflect.jvm.internal.impl.serialization.deserialization.h, SerializerCache, HttpStream {

    /**
     * The Boolean is never read; it only gives this overload a distinct signature, so callers can
     * pass second before first.
     */
    constructor(second: Any?, kind: Int, first: Any?, swapped: Boolean) : this(first, kind, second)

    // 19
    constructor(factory: UnaryFunction) : this(factory, 19, ClassValueCache())

    // 18
    constructor(options: ErasureOptions) : this(null, 18, null) {
        // first is later read through its value as the fallback error type in getDefaultType, and
        // second is the memoized function that getTypeParameterType invokes with an N_2 key.
        val storageManager = kotlin.reflect.jvm.internal.impl.storage.k_2("Type parameter upper bound erasure results")
        this.first = kotlin.h.b(IndexedInitializer(this, 19))
        this.second = storageManager.c(IndexedFunction(this, 18))
    }

    /**
     * The method signature is the b() text of the name followed directly by desc. For example, if
     * b() yields "get" and desc is "()I", the visitor receives "get()I".
     */
    fun visitMethod(name: kotlin.reflect.jvm.internal.impl.name.h, desc: String): SignatureVisitor {
        val signature = name.b() + desc
        return SignatureVisitor(this, kotlin.reflect.jvm.internal.impl.load.kotlin.t_2(signature))
    }

    /**
     * Each map is copied under its own lock and iterated outside it, so completion callbacks such
     * as onComplete can remove entries without disturbing the loop. The values act as flags: when
     * all is false, only entries mapped to true are failed. For example, {r1=true, r2=false} fails
     * only r1.
     */
    fun failPending(all: Boolean, status: Status) {
        val pendingResults = synchronized(this.first as Map<*, *>) {
            HashMap(this.first as Map<*, *>)
        }
        val pendingTasks = synchronized(this.second as Map<*, *>) {
            HashMap(this.second as Map<*, *>)
        }
        for ((key, value) in pendingResults) {
            if (!all && !(value as Boolean)) {
                continue
            }
            (key as BasePendingResult<*>).c(status)
        }
        for ((key, value) in pendingTasks) {
            if (!all && !(value as Boolean)) {
                continue
            }
            (key as TaskCompletionSource<*>).setException(ApiException(status))
        }
    }

    /**
     * The result comes from the memoized function in second, so repeated requests for the same
     * parameter and attributes reuse the first computed type instead of erasing again.
     */
    fun getTypeParameterType(
        typeParameter: kotlin.reflect.jvm.internal.impl.descriptors.S_2,
        typeAttr: TaggedValue
    ): kotlin.reflect.jvm.internal.impl.types.w_2 {
        val key = kotlin.reflect.jvm.internal.impl.types.N_2(typeParameter, typeAttr)
        return (this.second as kotlin.reflect.jvm.internal.impl.storage.e_2).invoke(key) as kotlin.reflect.jvm.internal.impl.types.w_2
    }

    /**
     * A defaultType on the attributes wins only if L0_2.k maps it to a non-null type. Otherwise,
     * including when defaultType is null, the error type held in first is returned.
     */
    fun getDefaultType(attributes: TaggedValue): kotlin.reflect.jvm.internal.impl.types.Y_2 {
        val defaultType = attributes.defaultType
        if (defaultType != null) {
            val replaced = L0_2.k(defaultType)
            if (replaced != null) {
                return replaced
            }
        }
        return (this.first as kotlin.f_2<*>).value as ErrorType
    }

    /**
     * An empty types list yields an empty set. A class-typed entry has its arguments rewritten and
     * substituted. A type-parameter entry expands into its upper bounds, or into the default type
     * once that parameter has been visited. Any other declaration adds nothing.
     */
    fun expandTypes(
        substitutor: kotlin.reflect.jvm.internal.impl.types.U_2,
        types: List<kotlin.reflect.jvm.internal.impl.types.w_2>,
        attributes: TaggedValue
    ): Set<Any?> = buildSet {
        val iterator = types.iterator()
        if (iterator.hasNext()) {
            val current = iterator.next()
            val declaration = current.G().a()
            when (declaration) {
                is kotlin.reflect.jvm.internal.impl.descriptors.e_2 -> {
                    val visited = attributes.visitedParameters
                    val unwrapped = current.R()
                    // Each class parameter keeps the matching argument only when that argument
                    // exists, the parameter is not in visitedParameters, and the substitutor
                    // accepts it. In every other case the parameter is replaced with F_2 built
                    // from the parameter itself.
                    val toAdd = unwrapped.let { R ->
                        if (R is kotlin.reflect.jvm.internal.impl.types.r_2) {
                            val lower = R.c
                            val upper = R.d

                            val recProjLower = if (!lower.G().parameters.isEmpty() && lower.G().a() != null) {
                                val subList = lower.G().parameters.map {
                                    val arguments = current.A()
                                    val argument = kotlin.collections.t_2.A(it.v0(), arguments)
                                    val isVisited = (visited != null && visited.contains(it))
                                    val projection = if (argument == null || isVisited || substitutor.f().d(argument.b()) == null) kotlin.reflect.jvm.internal.impl.types.F_2(it) else argument
                                    projection
                                }
                                kotlin.reflect.jvm.internal.impl.types.c_2.r(lower, subList, null, 2)
                            } else {
                                lower
                            }

                            val recProjUpper = if (!upper.G().parameters.isEmpty() && upper.G().a() != null) {
                                val subList = upper.G().parameters.map {
                                    val arguments = current.A()
                                    val argument = kotlin.collections.t_2.A(it.v0(), arguments)
                                    val isVisited = (visited != null && visited.contains(it))
                                    if (argument == null || isVisited || substitutor.f().d(argument.b()) == null) kotlin.reflect.jvm.internal.impl.types.F_2(it) else {
                                        argument
                                    }
                                }
                                kotlin.reflect.jvm.internal.impl.types.c_2.r(upper, subList, null, 2)
                            } else {
                                upper
                            }
                            kotlin.reflect.jvm.internal.impl.types.c_2.f(recProjLower, recProjUpper)
                        } else if (R is kotlin.reflect.jvm.internal.impl.types.A_2) {
                            if (!R.G().parameters.isEmpty() && R.G().a() != null) {
                                val subList = R.G().parameters.map {
                                    val arguments = current.A()
                                    val argument = kotlin.collections.t_2.A(it.v0(), arguments)
                                    val isVisited = (visited != null && visited.contains(it))

                                    val projection = if (argument == null || isVisited || substitutor.f().d(argument.b()) == null) kotlin.reflect.jvm.internal.impl.types.F_2(it) else {
                                        argument
                                    }
                                    projection
                                }
                                kotlin.reflect.jvm.internal.impl.types.c_2.r(R, subList, null, 2)
                            } else {
                                R
                            }
                        } else {
                            // Only r_2 and A_2 are expected from R(); any other unwrapped form
                            // aborts the whole expansion.
                            throw kotlin.NoWhenBranchMatchedException()
                        }
                    }
                    // The rewritten type is merged back with the unwrapped original, then
                    // substituted in OUT variance before it is added.
                    add(substitutor.g(kotlin.reflect.jvm.internal.impl.types.c_2.i(toAdd, unwrapped), kotlin.reflect.jvm.internal.impl.types.Variance.OUT_VARIANCE))
                }
                is kotlin.reflect.jvm.internal.impl.descriptors.S_2 -> {
                    val set = attributes.visitedParameters
                    // A parameter already in visitedParameters maps to the default type rather
                    // than recursing into its bounds. Otherwise its declared upper bounds are
                    // expanded recursively with the same attributes.
                    if (set != null && set.contains(declaration)) {
                        add(this@q0_2.getDefaultType(attributes))
                    } else {
                        val bounds = declaration.upperBounds
                        addAll(this@q0_2.expandTypes(substitutor, bounds, attributes))
                    }
                }
                else -> { /* Ignore */ }
            }
        }
    }

    // 8, 11, 17, 29 and the synchronized weak maps
    constructor(kind: Int) : this(null, kind, null) {
        // Kind 8 records the JVM temp directory and an empty list of temp files for cleanup to
        // drain. Kind 17 prepares the map and counter used by getOrCreateId. Kind 29 leaves both
        // slots null. Every unlisted kind gets the two weak-keyed synchronized maps that
        // failPending snapshots.
        when (kind) {
            8 -> {
                val file = File(System.getProperty("java.io.tmpdir"))
                this.first = file
                if (!file.exists()) {
                    file.mkdirs()
                }
                this.second = ArrayList<fi.iki.elonen.c_2>()
            }
            11 -> {
                val d = ApiAvailability.INSTANCE
                this.first = SparseIntArray()
                this.second = d
            }
            17 -> {
                this.first = ConcurrentHashMap<String, Int>()
                this.second = AtomicInteger(0)
            }
            29 -> {
            }
            else -> {
                this.first = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                this.second = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
        }
    }

    /**
     * Ids are allocated from the counter in order of first request and then reused. For example,
     * "a" gets 0, "b" gets 1, and "a" again returns 0.
     */
    fun getOrCreateId(s1: String): Int {
        val c1 = this.first as ConcurrentHashMap<String, Int>
        var id = c1[s1]
        if (id != null) {
            return id
        }

        // The second lookup under the map's lock stops two threads that both missed on the same
        // new string from each drawing a counter value and handing out different ids.
        synchronized(c1) {
            id = c1[s1]
            if (id != null) {
                return id!!
            }

            id = (this.second as AtomicInteger).getAndIncrement()
            c1.putIfAbsent(s1, id!!)
            return id!!
        }
    }

    /**
     * The lookup uses the Resources in first and the package name in second, as stored by the
     * kind-10 constructor. An identifier of 0 means no string resource has that name, so null is
     * returned instead of throwing.
     */
    fun getResourceString(name: String?): String? {
        val packageName = this.second as String?
        val resources = this.first as Resources
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    // 16 and the parameter list
    constructor(value: Any?, kind: Int) : this(null, kind, null) {
        // Kind 16 pairs the value with the thread that built the holder. Any other kind keeps the
        // value in second and starts the empty "name=value" list that addParam fills and the
        // kind-9 toString prints.
        when (kind) {
            16 -> {
                this.first = value
                this.second = Thread.currentThread()
            }
            else -> {
                this.second = value
                this.first = ArrayList<String>()
            }
        }
    }

    // 2
    @Throws(RemoteException::class)
    constructor(binder: IBinder) : this(null, 2, null) {
        // Exactly one slot ends up non-null: first holds a Messenger for the platform descriptor,
        // or second holds a MessengerCompat for the compat descriptor. Any other descriptor is
        // logged and rejected with RemoteException.
        val interfaceDescriptor = binder.interfaceDescriptor
        if ("android.os.IMessenger" == interfaceDescriptor) {
            this.first = Messenger(binder)
            this.second = null
        } else {
            if ("com.google.android.gms.iid.IMessengerCompat" != interfaceDescriptor) {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $interfaceDescriptor")
                throw RemoteException()
            }
            this.second = MessengerCompat(binder)
            this.first = null
        }
    }

    // 1
    constructor(owner: X) : this(owner, 1, owner.b.d(null).c(null).a(true))

    /**
     * For each recorded temp file, the entry's b is handed to h.a and then the file a is deleted.
     * Any exception, including a failed delete, is logged at WARNING and the loop moves on. The
     * list is cleared afterwards even if some deletions failed.
     */
    fun cleanup() {
        val d = this.second as ArrayList<fi.iki.elonen.c_2>
        for (it in d) {
            try {
                fi.iki.elonen.h.a(it.b)
                val file = it.a
                if (!file.delete()) {
                    throw Exception("could not delete temporary file: ${file.absolutePath}")
                }
            } catch (e2: Exception) {
                fi.iki.elonen.h.i.log(Level.WARNING, "could not delete file ", e2)
            }
        }
        d.clear()
    }

    // 28
    constructor(value: String) : this(
        ClassRegistry.instance.get(RegisteredComponent::class.java) as RegisteredComponent,
        28,
        androidx.emoji2.text.n_2(value, 3)
    )

    companion object {
        @JvmStatic
        fun attributesOf(list: List<*>): kotlin.reflect.jvm.internal.impl.types.H_2 {
            return if (list.isEmpty()) kotlin.reflect.jvm.internal.impl.types.H_2.d else kotlin.reflect.jvm.internal.impl.types.H_2(list)
        }
    }

    // 25 stores an editor, any other kind the preferences
    constructor(context: Context, prefName: String?, fileName: String?, kind: Int) : this(null, kind, prefName) {
        // prefName stays in second as the preference key that readKeyset reads. A null fileName
        // selects the default shared preferences; otherwise the named file is opened with mode 0,
        // the private mode.
        when (kind) {
            25 -> {
                val applicationContext = context.applicationContext
                if (fileName == null) {
                    this.first = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                } else {
                    this.first = applicationContext.getSharedPreferences(fileName, 0).edit()
                }
            }
            else -> {
                val applicationContext = context.applicationContext
                if (fileName == null) {
                    this.first = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                } else {
                    this.first = applicationContext.getSharedPreferences(fileName, 0)
                }
            }
        }
    }

    // 14
    constructor(
        loader: kotlin.reflect.jvm.internal.impl.load.kotlin.g,
        classes: HashMap<*, *>?,
        map: HashMap<*, *>?
    ) : this(loader, 14, classes)

    // 22
    constructor(c1: EditText) : this(c1, 22, null) {
        // The emoji watcher is attached to the field before the editable factory is installed, and
        // it is kept in second.
        val watcher = EmojiTextWatcher(c1)
        this.second = watcher
        c1.addTextChangedListener(watcher)

        // The shared factory is created once, with a second null check under the lock so
        // concurrent constructors cannot install two instances. If loading the platform
        // ChangeWatcher class throws, the error is swallowed and the factory is still published.
        if (WatcherEditableFactory.instance == null) {
            val lock = WatcherEditableFactory.lock
            synchronized(lock) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false, WatcherEditableFactory::class.java.classLoader)
                    } catch (e: Throwable) { }
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        c1.setEditableFactory(WatcherEditableFactory.instance)
    }

    // 21 uses a concurrent map, any other kind a class value cache
    constructor(factory: BinaryFunction, kind: Int) : this(null, kind, null) {
        // The factory always lands in first. Kind 21 caches per class in a ConcurrentHashMap,
        // while other kinds, including 20, use a ClassValueCache; cachedInvoke picks its branch by
        // the same kind.
        when (kind) {
            21 -> {
                this.first = factory
                this.second = ConcurrentHashMap<Any, Any>()
            }
            else -> {
                this.first = factory
                this.second = ClassValueCache()
            }
        }
    }

    // 13
    constructor(states: Map<*, *>) : this(states, 13, null) {
        // second becomes a memoized function from the labelled storage manager, backed by
        // IndexedFunction index 5 on this holder.
        this.second = kotlin.reflect.jvm.internal.impl.storage.k_2("Java nullability annotation states").d(IndexedFunction(this, 5))
    }

    // 10 using Resource ID
    constructor(context: Context) : this(null, 10, null) {
        // The package name is taken from a fixed resource id of the app and later serves as the
        // package for getResourceString lookups.
        Preconditions.checkNotNull(context)
        val r = context.resources
        this.first = r
        this.second = r.getResourcePackageName(2131755078)
    }

    // 9
    override fun toString(): String {
        // Only kind 9 has a custom form: the simple class name of second followed by the collected
        // entries in braces. For example, a Foo holder with entries a=1 and b=2 prints "Foo{a=1,
        // b=2}". Other kinds fall back to the default toString.
        return if (this.kind == 9) {
            val string = StringBuilder(100)
            string.append(this.second!!.javaClass.simpleName)
            string.append('{')
            val c1 = this.first as ArrayList<String>
            val size = c1.size
            for (index in 0 until size) {
                string.append(c1[index])
                if (index < size - 1) {
                    string.append(", ")
                }
            }
            string.append('}').toString()
        } else {
            super.toString()
        }
    }

    /**
     * The value is converted with toString, so a null value is stored as "name=null".
     */
    fun addParam(value: Any?, name: String) {
        val entry = Strings.concat3(name, "=", value.toString())
        (this.first as ArrayList<String>).add(entry)
    }

    override fun flush2() {
        val sink = (this.second as Http1Stream).sink
        (sink as okio.A_2).flush()
    }

    override fun onMenuItemSelected(mode: ActionMode, menuItem: MenuItem): Boolean {
        return (this.first as ActionModeCallback).onMenuItemSelected(mode, menuItem)
    }

    /**
     * A request body may only be opened in stream state 1, which moves it to 2. A chunked
     * Transfer-Encoding takes priority over a known length. A contentLength of -1 means unknown
     * length, which is rejected unless the body is chunked.
     */
    override fun newRequestBody(request: com.squareup.okhttp.s_2, contentLength: Long): okio.E_2 {
        val isChunked = "chunked".equals(request.c.u("Transfer-Encoding"), ignoreCase = true)
        val d = this.second as Http1Stream

        if (isChunked) {
            if (d.state != 1) throw IllegalStateException("state: ${d.state}")
            d.state = 2
            return ChunkedSink(d)
        } else if (contentLength != -1L) {
            if (d.state != 1) throw IllegalStateException("state: ${d.state}")
            d.state = 2
            return FixedLengthSink(d, contentLength)
        } else {
            throw IllegalStateException("Cannot stream a request body without chunked encoding or a known content length!")
        }
    }

    @Throws(IOException::class)
    override fun finishRequest() {
        // When the connection cannot be kept alive, onIdle becomes 2, and an idle stream (state 0)
        // is moved to state 6 and its socket closed. Otherwise onIdle becomes 1, and an idle
        // stream is reset to 0 and returned to the pool through InternalAccess.
        val keepAlive = this.isKeepAlive()
        val d = this.second as Http1Stream
        if (!keepAlive) {
            d.onIdle = 2
            if (d.state == 0) {
                d.state = 6
                (d.connection as com.squareup.okhttp.h).c.close()
            }
        } else {
            d.onIdle = 1
            if (d.state == 0) {
                d.onIdle = 0
                InternalAccess.instance.a(d.pool as com.squareup.okhttp.i_2, d.connection as com.squareup.okhttp.h)
            }
        }
    }

    @Throws(IOException::class)
    override fun releaseConnection(engine: HttpEngine) {
        // The connection is closed only if this engine still owns it. The owner check and clearing
        // happen under the connection's lock, and the close itself happens after the lock is
        // released.
        val stream = this.second as Http1Stream
        val connection = stream.connection as com.squareup.okhttp.h
        if (connection.c()) {
            throw IllegalStateException()
        }
        synchronized(connection.a) {
            if (connection.k !== engine) return
            connection.k = null
        }
        connection.c.close()
    }

    /**
     * A response with no body gets a fixed-length source of 0. A chunked body needs stream state 4
     * and moves it to 5. A known Content-Length, say 10, gets a fixed source of 10 bytes. With
     * neither, an unknown-length source is used, which also requires the 4-to-5 transition.
     */
    override fun openResponseBody(response: com.squareup.okhttp.u): ResponseBody {
        val hasBody = HttpEngine.hasBody(response)
        val headers = response.k as Headers
        val d2 = this.second as Http1Stream

        val source: ResponseSource = if (!hasBody) {
            d2.newFixedLengthSource(0L)
        } else if ("chunked".equals(response.d("Transfer-Encoding"), ignoreCase = true)) {
            if (d2.state != 4) throw IllegalStateException("state: ${d2.state}")
            d2.state = 5
            ChunkedSource(d2, this.first as HttpEngine)
        } else {
            val length = HeaderUtils.contentLength(headers)
            if (length != -1L) {
                d2.newFixedLengthSource(length)
            } else {
                if (d2.state != 4) throw IllegalStateException("state: ${d2.state}")
                d2.state = 5
                UnknownLengthSource(d2)
            }
        }
        return ResponseBody(headers, okio.b_2.c(source))
    }

    /**
     * Trailers are obtained by reading another header block from the stream through readResponse.
     */
    override fun getTrailers(): com.squareup.okhttp.u {
        return (this.second as Http1Stream).readResponse()
    }

    /**
     * A "Connection: close" header on either the request or the response disables keep-alive. The
     * network response must already exist, or IllegalStateException is thrown. Otherwise reuse is
     * refused only when the stream is in state 6, the state finishRequest assigns before closing.
     */
    override fun isKeepAlive(): Boolean {
        val engine = this.first as HttpEngine
        if ("close".equals(engine.networkRequest.c.u("Connection"), ignoreCase = true)) return false
        val response = engine.networkResponse ?: throw IllegalStateException()
        if ("close".equals(response.d("Connection"), ignoreCase = true)) return false
        val d2 = this.second as Http1Stream
        return d2.state != 6
    }

    /**
     * A non-default sentRequestMillis means headers were already written, so a second call throws.
     * The timestamp is set before the request line is built.
     */
    override fun writeRequestHeaders(request: com.squareup.okhttp.s_2) {
        val engine = this.first as HttpEngine
        if (engine.sentRequestMillis != -1L) {
            throw IllegalStateException()
        }
        engine.sentRequestMillis = System.currentTimeMillis()

        val proxyType = engine.connection.b.b.type()
        val protocol = engine.connection.g

        val builder = StringBuilder()
        builder.append(request.b).append(' ')
        // Plain HTTP through an HTTP proxy sends the full URL. Every other case sends just the
        // path, with "/" for a null path and a slash prefixed when missing, so "index" becomes
        // "/index" and the line reads "GET /index HTTP/1.1".
        if (!request.c().protocol.equals("https") && proxyType == Proxy.Type.HTTP) {
            builder.append(request.c())
        } else {
            var file = request.c().file
            if (file == null) file = "/" else if (!file.startsWith("/")) file = "/$file"
            builder.append(file)
        }
        val requestLine = builder.append(' ')
            .append(if (protocol == Protocol.HTTP_1_0) "HTTP/1.0" else "HTTP/1.1")
            .toString()

        (this.second as Http1Stream).writeRequest(request.c, requestLine)
    }

    /**
     * H_2.c is applied to the delegate's sub-decor before the wrapped callback builds the panel.
     */
    override fun onCreatePanel(mode: ActionMode, menu: MenuBuilder): Boolean {
        val delegate = this.second as CompatDelegate
        val subDecor = delegate.subDecor
        androidx.core.view.H_2.c(subDecor)
        return (this.first as ActionModeCallback).onCreatePanel(mode, menu)
    }

    override fun onPreparePanel(mode: ActionMode, menu: MenuBuilder): Boolean {
        return (this.first as ActionModeCallback).onPreparePanel(mode, menu)
    }

    /**
     * The wrapped callback is notified first. Then any pending popup callback is removed and any
     * running fade is stopped before a new fade to alpha 0 starts with the listener attached.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        (this.first as ActionModeCallback).onDestroyActionMode(mode)
        val delegate = this.second as CompatDelegate

        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }

        if (delegate.actionModeView != null) {
            val previous = delegate.fadeAnim
            previous?.b()

            val fadeOut = androidx.core.view.V_2.a(delegate.actionModeView)
            fadeOut.a(0.0f)
            delegate.fadeAnim = fadeOut

            fadeOut.d(ViewAnimatorListener(this, 2))
        }

        (delegate.appCompatCallback as AppCompatCallback).onSupportActionModeFinished(delegate.actionMode)

        delegate.actionMode = null
        val root = delegate.subDecor
        androidx.core.view.H_2.c(root)
        delegate.onActionModeDestroyed()
    }

    /**
     * The binary class is looked up for classId at the DEFAULT metadata version. When none is
     * found, null is returned. Otherwise the finder in second converts the binary class into the
     * result.
     */
    override fun h(classId: kotlin.reflect.jvm.internal.impl.name.b_2): kotlin.reflect.jvm.internal.impl.serialization.deserialization.g? {
        val finder = this.second as kotlin.reflect.jvm.internal.impl.load.kotlin.i_2
        finder.c().c
        val metadataVersion = MetadataVersion.DEFAULT

        val binaryClass = com.google.android.gms.internal.mlkit_vision_common.A_2.a(
            this.first as kotlin.reflect.jvm.internal.impl.builtins.jvm.n_2,
            classId,
            metadataVersion
        )

        return if (binaryClass == null) {
            null
        } else {
            kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.d_2.a(binaryClass.jClass).equals(classId)
            finder.f(binaryClass)
        }
    }

    /**
     * Each call replaces first with the a part of the result and returns the b part, so successive
     * calls see the state left by the previous one.
     */
    override fun j(value: f_2, key: String?): f_2? {
        val result = (this.first as e0_2).c(value, this.second as h0_2?)
        this.first = result.a
        return result.b
    }

    /**
     * The task completion source in first is removed from the second map of the holder kept in
     * second, which is the map failPending snapshots, so finished tasks are not failed later.
     */
    override fun onComplete(task: Task<Any?>) {
        ((this.second as q0_2).second as MutableMap<Any?, Any?>).remove(this.first as TaskCompletionSource<*>?)
    }

    /**
     * Entries are cached per Java class behind a soft reference and rebuilt with a check under the
     * reference's lock. A null serializer is still wrapped in a CacheEntry, so the factory does
     * not rerun until the garbage collector clears the reference.
     */
    override fun getSerializer(kClass: kotlin.reflect.d_2<*>): Serializer? {
        val ref = (this.second as ClassValueCache).get(f7.b(kClass)) as MutableSoftReference
        var entry = ref.reference.get()
        if (entry == null) {
            synchronized(ref) {
                entry = ref.reference.get()
                if (entry == null) {
                    entry = CacheEntry((this.first as UnaryFunction).invoke(kClass) as Serializer?)
                    ref.reference = SoftReference(entry)
                }
            }
        }
        return (entry as CacheEntry).serializer
    }

    /**
     * The keyset is stored as a hex string under the key in second. A missing value raises
     * FileNotFoundException. A non-string value (ClassCastException) or malformed hex that makes
     * Hex.decode throw IllegalArgumentException is reported as CharConversionException.
     */
    @Throws(CharConversionException::class, FileNotFoundException::class)
    fun readKeyset(): ByteArray {
        val key = this.second as String?
        try {
            val hex = (this.first as SharedPreferences).getString(key, null)
            if (hex == null) {
                throw FileNotFoundException("can't read keyset; the pref value $key does not exist")
            }
            return Hex.decode(hex)
        } catch (unused: ClassCastException) {
            throw CharConversionException(Strings.surround("can't read keyset; the pref value ", key, " is not a valid hex string"))
        } catch (unused2: IllegalArgumentException) {
            throw CharConversionException(Strings.surround("can't read keyset; the pref value ", key, " is not a valid hex string"))
        }
    }

    /**
     * Results are cached per class and then per list of wrapped type arguments, so the same class
     * with the same arguments reuses an earlier answer. Factory failures are captured in the
     * Result and cached too, so a throwing factory is not retried for that argument list.
     */
    fun cachedInvoke(kClass: kotlin.reflect.d_2<*>, types: ArrayList<kotlin.reflect.y_2>): Result<Serializer?> {
        return when (this.kind) {
            20 -> {
                val ref = (this.second as ClassValueCache).get(f7.b(kClass)) as MutableSoftReference
                var entry = ref.reference.get()
                if (entry == null) {
                    synchronized(ref) {
                        entry = ref.reference.get()
                        if (entry == null) {
                            entry = ParametrizedCacheEntry()
                            ref.reference = SoftReference(entry)
                        }
                    }
                }
                val cacheEntry = entry as ParametrizedCacheEntry
                val wrappedTypes = types.map { TypeWrapper(it) }
                val serializers = cacheEntry.serializers
                val result = serializers.getOrPut(wrappedTypes) {
                    runCatching { (this.first as BinaryFunction).invoke(kClass, types) as Serializer? }
                }
                result as Result<Serializer?>
            }
            else -> {
                val classCache = this.second as ConcurrentHashMap<Class<*>, Any>
                val jClass = f7.b(kClass)
                val cacheEntry = classCache.getOrPut(jClass) { ParametrizedCacheEntry() } as ParametrizedCacheEntry
                val wrappedTypes = types.map { TypeWrapper(it) }
                val serializers = cacheEntry.serializers
                val result = serializers.getOrPut(wrappedTypes) {
                    runCatching { (this.first as BinaryFunction).invoke(kClass, types) as Serializer? }
                }
                result as Result<Serializer?>
            }
        }
    }

    /**
     * The send is repeated only when the task succeeded with a bundle containing
     * "google.messenger". In that case the stored bundle in second is sent again and the
     * continuation is chained on the shared executor; otherwise the original task, failed or not,
     * is returned unchanged.
     */
    override fun handleResponse(task: Task<Any?>): Any? {
        val client = this.first as RpcClient
        if (task.isSuccessful()) {
            val extras = task.getResult() as Bundle?
            if (extras != null && extras.containsKey("google.messenger")) {
                return client.send(this.second as Bundle?)
                    .continueWith(RpcExecutors.executor, RpcContinuations.continuation)
            }
        }
        return task
    }
}
