/*
 * Declares f, which yields an f_2 from an e0_2 context and an index.
 */
package com.typesafe.config.impl;

public interface d0_2 extends J_2 {
    f_2 f(e0_2 context, int index);
}
