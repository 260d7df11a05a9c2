/*
 * Interprets the parameters of an exon-number annotation step. The step takes one mandatory mRNA
 * track and the available thread count. The track key sits in a single-child group and accepts
 * mRNA or mRNA-like feature tracks. A selection for it must be one element from the same genome. A
 * key container, filled in the constructor, serves defaults and key listing.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ExonNumberAnnotateParameters extends AlgoParametersInterpreter{
    private final ParameterGroup trackGroup = ParameterGroup.singleChildOf("exonNumberGroup","mRNA track" , "mRNA track");

    private final KeyContainer keys = new KeyContainer();

    /**
     * Both mRNA and mRNA-like feature track types satisfy this spec.
     */
    public final ClcObjectKey parameterTrack =
            Keys.newTrackKey(new TypeTrackSpec("mRNA track", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE), this, "track")
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .withOptionKey("track")
                    .labelled("mRNA track")
                    .describedAs("mRNA track")
                    .mandatory()
                    .inGroup(trackGroup)
                    .done();
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public ExonNumberAnnotateParameters(AlgoParameters params) {
        super(params);
        // The keys are added after the field initialisers, so both are set by the time they reach
        // the container.
        keys.addKeys(parameterTrack, threadCount);
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.ExonNumberAnnotateParameters";
    }

    public final Set<String> getKeys() {
        // Callers get a fresh copy of the key names, so changing it leaves the container
        // untouched.
        return new HashSet<String>(keys.getKeySet());
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }
}
