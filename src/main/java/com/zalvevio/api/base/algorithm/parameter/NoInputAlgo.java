package com.zalvevio.api.base.algorithm.parameter;

/**
 * Marks an algorithm that takes no input objects, such as an import or a download.
 */
public interface NoInputAlgo {

}
