/*
 * Declares j, which maps an f_2 value and a text string to an f_2.
 */
package com.typesafe.config.impl;

public interface d_2 {
    f_2 j(f_2 value, String text);
}
