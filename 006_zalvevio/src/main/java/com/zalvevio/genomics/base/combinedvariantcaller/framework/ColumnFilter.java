/*
 * Position handler that also reports its round count and whether its column is finished.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;

public interface ColumnFilter extends PositionHandler {

	int getRoundCount();
	
	boolean isDone();
}
