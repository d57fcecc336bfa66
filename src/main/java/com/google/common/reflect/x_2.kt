package com.google.common.reflect

/**
 * A holder of up to three values (c, d, e): the main screen's view binding (progress bar, splash
 * view, web view under a root), a pending request (its deferred in c, its subject in d) or a
 * callback with its arguments.
 */
class x_2 {
    @JvmField var root: Any? = null
    @JvmField var kind: Int = 0
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(c: Any?, e: Any?, d: Any?) {
        this.c = c
        this.d = d
        this.e = e
    }

    constructor(root: Any?, c: Any?, d: Any?, e: Any?) {
        this.root = root
        this.c = c
        this.d = d
        this.e = e
    }
}
