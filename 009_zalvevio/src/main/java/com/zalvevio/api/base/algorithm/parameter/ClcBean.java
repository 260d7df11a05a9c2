package com.zalvevio.api.base.algorithm.parameter;

/**
 * Marker interface denoting classes to be used as beans.
 *
 */
public interface ClcBean {

}
