/*
 * Pairs an e0_2 value with an f_2 value, and toString shows only the f_2 part.
 */
package com.typesafe.config.impl;

public final class ResolveResult {
    public final e0_2 a;
    public final f_2 b;

    public ResolveResult(e0_2 a, f_2 b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final String toString() {
        return "ResolveResult(" + b + ")";
    }

}
