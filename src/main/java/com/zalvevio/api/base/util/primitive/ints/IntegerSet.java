package com.zalvevio.api.base.util.primitive.ints;

/**
 * A collection of distinct primitive ints.
 */
public interface IntegerSet extends IntegerCollection {

}
