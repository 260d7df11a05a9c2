/*
 * Implements the key by reusing the common string-key behaviour, accepting any string value and
 * returning the object key taken from the builder.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.regex.Pattern;

final class ChromosomeSelectionKeyImpl extends AbstractStringKey implements ChromosomeSelectionKey {

    private ClcObjectKey chromosomeDerivationKey;

    protected ChromosomeSelectionKeyImpl(ChromosomeSelectionKeyBuilder builder) {
        super(builder);
        // Copied once at construction, so later derivedFrom calls on the same builder do not
        // change this key.
        this.chromosomeDerivationKey = builder.chromosomeDerivationKey;
    }

    @Override
    public Pattern getValuePattern() {
        return StringKey.ANY;
    }

    @Override
    public String getValuePatternDescription() {
        return null;
    }

    @Override
    public ClcObjectKey getChromosomeDerivationKey() {
        return chromosomeDerivationKey;
    }
}
