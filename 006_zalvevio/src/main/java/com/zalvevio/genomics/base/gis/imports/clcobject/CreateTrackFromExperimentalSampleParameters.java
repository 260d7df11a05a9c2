/*
 * Declares the parameters for creating a track from an experimental sample: one mandatory
 * gene-track key, held in a key container that the default-reset and key-lookup methods delegate
 * to.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;

import java.util.Collection;
import java.util.Set;

public class CreateTrackFromExperimentalSampleParameters extends AlgoParametersInterpreter {

    /**
     * This mandatory track key accepts only gene feature tracks and is exposed as the option
     * "gene-track". It is built with this interpreter as its owner.
     */
    public final ClcObjectKey geneKey = Keys.newTrackKey(new TypeTrackSpec("Gene track", FeatureTrackType.GENE), this,"gene-track").
            withOptionKey("gene-track").
            labelled("Gene track").
            describedAs("Gene track").
            mandatory().
            done();

    /**
     * This field must stay declared after geneKey. Fields initialize in textual order, so moving
     * it above would hand the container a null key.
     */
    private final KeyContainer keyContainer = new KeyContainer(geneKey);

    public CreateTrackFromExperimentalSampleParameters(final AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    public String getClassKey() {
        return "CreateTrackFromExperimentalSample";
    }
}
