/*
 * A Channel that can also report whether it accepts a given array of types.
 */
package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Channel;

public interface RestrictiveChannel<T> extends Channel<T> {
    boolean handlesTypes(Class<?>[] types);
}
