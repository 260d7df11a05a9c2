/*
 * Reads the algorithm's settings: a mandatory annotation track that must share the input's genome
 * and be a single element, and the number of worker threads. Both keys sit in one KeyContainer,
 * which supplies defaults and the key listings.
 */
package com.zalvevio.genomics.base.algo.annotatewithnearbyinfo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.Collection;
import java.util.Set;

public class AnnotateWithNearbyInformationParameters extends AlgoParametersInterpreter {

    private static final TypeTrackSpec TRACK_TYPE = new TypeTrackSpec("an annotation track", FeatureTrack.class);

    ParameterGroup topLevelGroup = ParameterGroup.topLevel("annotate-nearby", "Parameters");

    private final ParameterGroup annotationTrackGroup = ParameterGroup.childOf(topLevelGroup, "Select annotation track");

    /**
     * Can also be given with the option name "gene-track"; the two allowAddWhen constraints
     * restrict selection to one track on the same genome as the input.
     */
    public final ClcObjectKey annotationTrack = ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) Keys.newTrackKey(TRACK_TYPE, this, "track")
            .withOptionKey("gene-track"))
            .labelled("Annotation track"))
            .describedAs("The input track will be annotated using this track"))
            .mandatory())
            .inGroup(annotationTrackGroup))
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
            .done();

    /**
     * Read in doCalculate as the thread count passed to the chromosome mapper.
     */
    public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);

    /**
     * Only keys listed here are reset by setToDefault and returned by getKeys and getKeyObjects.
     */
    private final KeyContainer keys = new KeyContainer(new Key[] {(Key) annotationTrack, (Key) availableThreadsKey});

    public AnnotateWithNearbyInformationParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return String.valueOf("annotate-nearby-gene-interpreter");
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

}
