/*
 * Position handler that can also say whether it is ready for a given numbered round.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface DelayPositionHandler extends PositionHandler {
  boolean isReadyForRound(int round);
}
