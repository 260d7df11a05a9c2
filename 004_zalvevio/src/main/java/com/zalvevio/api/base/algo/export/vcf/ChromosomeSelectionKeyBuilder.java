/*
 * Builds a string-valued ChromosomeSelectionKey that can be linked to an object key whose type
 * constraints are all Track types. done hands the configured builder to
 * ChromosomeSelectionKeyImpl.
 */
package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Arrays;
import java.util.Set;

public class ChromosomeSelectionKeyBuilder extends AbstractKeyBuilder<String, ChromosomeSelectionKeyBuilder> {

    /**
     * Null until derivedFrom succeeds. It is assigned only after every type constraint passes the
     * check.
     */
    ClcObjectKey chromosomeDerivationKey;

    public ChromosomeSelectionKeyBuilder(AlgoParameters parent, final String keyName) {
        super(parent, keyName);
    }

    public ChromosomeSelectionKeyBuilder derivedFrom(ClcObjectKey chromosomeDerivationKey) {
        // Every type in the key's constraint map must be Track or a subtype. A single other type
        // throws and leaves the field unchanged, while an empty constraint map passes.
        for (final Class type : (Set<Class>) (Set) chromosomeDerivationKey.getTypeConstraints().keySet()) {
            if (!Track.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("ClcObjectKey must enforce value to be of type Track");
            }
        }
        this.chromosomeDerivationKey = chromosomeDerivationKey;
        return this;
    }

    @Override
    public ChromosomeSelectionKeyBuilder defaultsTo(java.lang.String... value) {
        // The array is cloned before it is wrapped, so later writes to the caller's varargs array
        // do not change the stored defaults.
        setDefaultValues(Arrays.asList(value.clone()));
        return this;
    }

    @Override
    public ChromosomeSelectionKey done() {
        return new ChromosomeSelectionKeyImpl(this);
    }
}
