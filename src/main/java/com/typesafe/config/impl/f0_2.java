/*
 * Implements loading and include lookup by acting on one stored object b, whose expected type
 * depends on the method: an M_2 delegate for a, b, c and e, a q0_2 context for f, and a g table
 * for g. When the delegate is null, a, b and e load from the URL, file path or string themselves,
 * using options from context.d, and return the root.
 */
package com.typesafe.config.impl;

import java.io.File;
import java.net.URL;

public final class f0_2 implements M_2, u0_2 {
    // Might be null
    public final Object b;

    public f0_2(Object delegateObject) {
        this.b = delegateObject;
    }

    @Override
    public v4.e_2 a(q0_2 context, URL url) {
        M_2 delegate = (M_2) b;
        if (delegate != null) {
            return delegate.a(context, url);
        } else {
            return X.g(url, (I3.h) context.d).h().toConfig().root();
        }
    }

    @Override
    public v4.e_2 b(q0_2 context, File file) {
        M_2 delegate = (M_2) b;
        if (delegate != null) {
            return delegate.b(context, file);
        } else {
            t0_2 ignored = t_2.a;
            return v0_2.f(new com.google.android.gms.internal.mlkit_common.o_2(12), file.getPath(),
                    (I3.h) context.d).toConfig().root();
        }
    }

    @Override
    public v4.e_2 c(q0_2 context, String str) {
        // c delegates without a null check, so it needs b to be set.
        return ((M_2) b).c(context, str);
    }

    @Override
    public M_2 d() {
        return this;
    }

    @Override
    public v4.e_2 e(q0_2 context, String str) {
        M_2 delegate = (M_2) b;
        if (delegate != null) {
            return delegate.e(context, str);
        } else {
            t0_2 ignored = t_2.a;
            return v0_2.f(new c2.e_2(12), str, (I3.h) context.d).toConfig().root();
        }
    }

    @Override
    public v4.g f(String str, I3.h options) {
        q0_2 context = (q0_2) b;
        boolean trace = t_2.g();
        X source = (X) context.c;
        if (trace) {
            t_2.f("Looking for '" + str + "' relative to " + source);
        }
        v4.g found = source.p(str);
        // A missing include yields an S_2 carrying the name, message and options rather than null.
        if (found == null) {
            String message = C.m_2.i("include was not found: '", str, "'");
            androidx.camera.core.impl.utils.executor.b_2 ignored = X.d;
            return new S_2(str, message, options);
        }
        return found;
    }

    public f_2 g(N_2 k) {
        d1.j_2[] buckets = ((g) b).b;
        int length = buckets.length;
        Object found = null;
        // An empty table returns null before the modulo, which would otherwise divide by zero.
        if (length != 0) {
            // The outer abs covers a hash of Integer.MIN_VALUE, whose abs stays negative: with 3
            // buckets, MIN_VALUE % 3 is -2, giving index 2.
            d1.j_2 entry = buckets[Math.abs(Math.abs(k.hashCode()) % buckets.length)];
            if (entry != null) {
                found = entry.b(k);
            }
        }
        return (f_2) found;
    }

}
