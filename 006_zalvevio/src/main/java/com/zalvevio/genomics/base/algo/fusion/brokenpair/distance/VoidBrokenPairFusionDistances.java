/*
 * Provides a single shared BrokenPairFusionDistances built with no transcript map; its
 * getMrnaDistance always throws UnsupportedOperationException, so it fits only where distances are
 * never queried.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair.distance;

import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairEndKey;

public class VoidBrokenPairFusionDistances extends BrokenPairFusionDistances {
	
	public static final VoidBrokenPairFusionDistances VOID_INSTANCE = new VoidBrokenPairFusionDistances();
	
	private VoidBrokenPairFusionDistances() {
		super(null);
	}

	@Override
	public int getMrnaDistance(BreakPoint fusionCrossingBreakPoint, BrokenPairEndKey fusionSpanningBreakPoint) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

}
