/*
 * Pairs a feature iterable with a chromosome name.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

public interface FeatureWritable {

    public FeatureIterable getFeatureIterable();

    public String getChromosomeName();

}
