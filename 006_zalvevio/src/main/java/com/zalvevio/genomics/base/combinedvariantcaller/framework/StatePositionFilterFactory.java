package com.zalvevio.genomics.base.combinedvariantcaller.framework;

/**
 * Factory whose createPositionFilter returns StatePositionFilter and which also reports a round
 * count.
 */
public interface StatePositionFilterFactory extends PositionFilterFactory {
    int getRoundCount();

    @Override
    StatePositionFilter createPositionFilter();
}
