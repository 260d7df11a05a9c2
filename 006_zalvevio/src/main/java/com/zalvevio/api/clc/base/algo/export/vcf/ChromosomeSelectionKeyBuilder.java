/*
 * Builds the chromosome-selection key on top of the shared key builder, adding a link to an object
 * key whose type constraints must all be Track subtypes. The derivedFrom method checks and stores
 * that link, defaultsTo records the defaults, and done passes the whole builder to the
 * implementation.
 */
package com.zalvevio.api.clc.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Arrays;

public class ChromosomeSelectionKeyBuilder extends AbstractKeyBuilder<String, ChromosomeSelectionKeyBuilder> {
    ClcObjectKey chromosomeDerivationKey;

    public ChromosomeSelectionKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
    }

    public ChromosomeSelectionKeyBuilder derivedFrom(ClcObjectKey chromosomeDerivationKey){
        // Every constrained class is checked before anything is stored, so a rejected key leaves
        // any earlier link in place; a key with no constraints passes.
        for (Class<?> clcObjectKey : chromosomeDerivationKey.getTypeConstraints().keySet()) {
            if (!Track.class.isAssignableFrom(clcObjectKey)) {
                throw new IllegalArgumentException("ClcObjectKey must enforce value to be of type Track");
            }
        }
        this.chromosomeDerivationKey = chromosomeDerivationKey;
        return this;
    }

    @Override
    public ChromosomeSelectionKeyBuilder defaultsTo(String... defaultValues) {
        // The array is cloned because Arrays.asList is backed by the array it is given, so later
        // changes by the caller would otherwise show through.
        setDefaultValues(Arrays.asList(defaultValues.clone()));
        return this;
    }

    @Override
    public ChromosomeSelectionKey done(){
        // Call derivedFrom before this; if it was never called, the built key holds a null link.
        return new ChromosomeSelectionKeyImpl(this);
    }
}
