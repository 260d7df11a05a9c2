package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Similar to {@link StringKey} with the image that key values strings specify sample ids.
 *
 */
public interface SampleIdKey extends StringKey {
}
