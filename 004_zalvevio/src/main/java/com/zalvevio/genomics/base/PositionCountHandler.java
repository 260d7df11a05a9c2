/*
 * Combines a position sink and position handler that also reports a count.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;

public interface PositionCountHandler extends PositionSink, PositionHandler {

	int getCount();
}
