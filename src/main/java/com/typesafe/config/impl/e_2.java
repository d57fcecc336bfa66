/*
 * Lets subclasses implement d_2 by writing only a(value); the text argument of j is ignored.
 */
package com.typesafe.config.impl;

import com.typesafe.config.ConfigException;

/**
 * Calls a(...) and wraps checked exceptions in ConfigException.BugOrBroken.
 */
public abstract class e_2 implements d_2 {
    
    @Override
    public final f_2 j(f_2 value, String originalText) {
        try {
            return a(value);
        } catch (RuntimeException e) {  
            // Runtime exceptions pass through unchanged, so only checked ones get wrapped.
            throw e;
        } catch (Exception e) { 
            throw new ConfigException.BugOrBroken("Unexpected exception", e);
        }
    }

    public abstract f_2 a(f_2 value);
}
