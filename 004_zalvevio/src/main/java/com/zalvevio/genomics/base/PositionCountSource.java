/*
 * A listener chain whose sink is a position-count handler and which reports a position count.
 */
package com.zalvevio.genomics.base;

public interface PositionCountSource extends ListenerChain {

	int getPositionCount();

	@Override
	PositionCountHandler getSink();
}
