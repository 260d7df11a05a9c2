/*
 * Declares a builder that receives double values in sequence through its add methods and yields a
 * GraphTracklet from finish.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;

public interface SequentialDoubleGraphTrackletBuilder extends Cleanupable {

    void add(double value);

    void add(double value, int count);

    void add(double[] values, int offset, int length);

    GraphTracklet finish();

}
