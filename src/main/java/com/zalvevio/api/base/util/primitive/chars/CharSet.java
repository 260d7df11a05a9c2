package com.zalvevio.api.base.util.primitive.chars;

/**
 * A collection of distinct primitive chars.
 */
public interface CharSet extends CharCollection {

}
