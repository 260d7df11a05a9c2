/*
 * Declares one accessor for objects that can supply an Algo.
 */
package com.zalvevio.api.base.process;

import com.zalvevio.api.base.algorithm.Algo;

public interface AlgoReference {
    Algo getAlgo();
}
