/*
 * Abstract base whose protected constructor passes null to its superclass; every subclass shares
 * the single static e_2 instance built with 9.
 */
package app.coroutines;

import c2.e_2;

import kotlinx.coroutines.x0_2;

public abstract class CoroutineBase extends kotlin.coroutines.a_2 implements x0_2 {

    public static final e_2 sharedConfig = new e_2(9);

    protected CoroutineBase() {
        super(null);
    }
}
