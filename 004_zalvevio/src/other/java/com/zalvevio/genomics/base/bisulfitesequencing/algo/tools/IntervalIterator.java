/*
 * Combines Interval iteration with Cleanupable and WeightSource, so one object yields intervals
 * and supports cleanup.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Iterator;

public interface IntervalIterator
        extends
        Iterator<Interval>,
        Cleanupable,
        WeightSource {
}
