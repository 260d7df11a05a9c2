package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.formats.FeatureParserCallback;

/**
* Restrict importing to the features on a list of known chromosomes
*/
final class KnownChromosomeFilter implements Filter<String> {
    final FeatureParserCallback featureCallback;

    @Override
    public boolean doesInclude(String value) {
        // Only chromosome names the callback reports as known pass this filter.
        return featureCallback.isKnownChromosome(value);
    }

    KnownChromosomeFilter(FeatureParserCallback featureCallback) {
        this.featureCallback = featureCallback;
    }
}
