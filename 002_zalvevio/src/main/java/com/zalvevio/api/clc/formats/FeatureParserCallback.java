/*
 * Line-reader callback that receives each feature with its chromosome name and may throw
 * ChromosomeRangeViolationException.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface FeatureParserCallback extends LineBasedReaderCallback {

    public void handleFeature(String chromosome, Feature feature) throws ChromosomeRangeViolationException;

}
