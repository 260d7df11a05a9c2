/*
 * Builds a graph tracklet from double values, added one at a time or as half-open array ranges,
 * then returned by finish.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;

public interface DoubleGraphTrackletBuilder extends Cleanupable {
    public void add(double value); 
    public void add(double[] values, int fromInclusive, int toExclusive); 
    public GraphTracklet finish();
}
