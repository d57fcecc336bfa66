package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Function;

/**
 * A function with the input it is to be applied to, for a dialog button to run later.
 */
public class FunctionWrapper<T> {
    public Function<T, ?> function;
    public T input;
}
