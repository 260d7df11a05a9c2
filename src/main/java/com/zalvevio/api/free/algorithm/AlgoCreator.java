package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;

/**
 * Makes a new {@link Algo} each time it is asked, for instance one per batch of a batch run.
 */
@FunctionalInterface
public interface AlgoCreator {

    Algo createAlgo();
}
