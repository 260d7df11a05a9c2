/*
 * Position handler that accepts an extra-gap flag through setIsExtraGap.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface ExtraGapInterestedPositionHandler extends PositionHandler {
  void setIsExtraGap(boolean isExtraGap);
}
