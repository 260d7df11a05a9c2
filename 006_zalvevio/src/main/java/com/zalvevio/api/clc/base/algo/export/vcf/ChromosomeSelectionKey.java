/*
 * A string parameter key that also carries an object key, which the builder restricts to Track
 * types.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

public interface ChromosomeSelectionKey extends StringKey {
    ClcObjectKey getChromosomeDerivationKey();
}
