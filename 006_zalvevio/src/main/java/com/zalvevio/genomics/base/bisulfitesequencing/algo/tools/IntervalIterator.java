package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Iterator;

/**
 * Shared interface of iterators over {@link Interval}s.<br>
 */
public interface IntervalIterator extends Iterator<Interval>, Cleanupable, ProgressAware {}
