package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;

/**
 * Position filter that also handles positions and reports a round count.
 */
public interface StatePositionFilter extends PositionFilter, PositionHandler {
    int getRoundCount();
}
