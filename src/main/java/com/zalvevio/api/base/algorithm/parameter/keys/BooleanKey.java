package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that holds Boolean values.
 */
public interface BooleanKey extends Key<Boolean> {
}
