/*
 * Immutable value returned by a line parser. It holds the chromosome name, the built feature,
 * whether the feature name was shortened and whether parsing succeeded.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

class BedLineParserResult {

    final String chromosomeName;
    final Feature feature;
    final boolean featureNameIsTruncated;
    /**
     * When this is false, BedParser ignores the feature and falls back to the lenient parser for
     * the same line.
     */
    final boolean parseSuccessful;

    public BedLineParserResult(final String chromosomeName, final Feature feature, final boolean featureNameIsTruncated, final boolean parseSuccessful) {
        this.chromosomeName = chromosomeName;
        this.feature = feature;
        this.featureNameIsTruncated = featureNameIsTruncated;
        this.parseSuccessful = parseSuccessful;
    }

    public String getChromosomeName() {
        return chromosomeName;
    }

    public Feature getFeature() {
        return feature;
    }

    public boolean isFeatureNameIsTruncated() {
        return featureNameIsTruncated;
    }

    public boolean isParseSuccessful() {
        return parseSuccessful;
    }
}
