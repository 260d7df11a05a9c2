package com.zalvevio.base.algo;

import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.clc.formats.FeatureParserCallback;

/**
* A sequence length provider built from the chromosome lengths of a feature callback; -1 for unknown chromosomes.
*/
final class ChromosomeLengthProvider implements GffTools.SequenceLengthProvider {
    final FeatureParserCallback featureCallback;

    @Override
    public int getSequenceLength(String name) {
        Integer length = featureCallback.getChromosomeLength(name);
        // -1 stands for a chromosome the callback has no length for, so a null is never unboxed.
        return length != null?length.intValue():-1;
    }

    ChromosomeLengthProvider(FeatureParserCallback featureCallback) {
        this.featureCallback = featureCallback;
    }
}
