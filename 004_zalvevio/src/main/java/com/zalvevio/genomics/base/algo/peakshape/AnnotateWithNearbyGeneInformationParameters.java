/*
 * Declares the parameters for annotating with nearby gene information: a single mandatory
 * gene-track key, placed in a child group under a top-level parameter group. Every interpreter
 * method delegates to one key container that holds that key, so defaults, key names and key
 * objects all come from it.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.Set;

public class AnnotateWithNearbyGeneInformationParameters extends AlgoParametersInterpreter {
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("annotate-nearby-genes", "Parameters");
    /**
     * Built from topLevelGroup, so that field must stay above this one; Java runs field
     * initializers in textual order.
     */
    private final ParameterGroup geneTrackGroup = ParameterGroup.childOf(topLevelGroup, "Select gene track");

    public AnnotateWithNearbyGeneInformationParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        // Resets every key in the container to its default, which here is only geneTrack.
        keyContainer.setToDefault();

    }

    public String getClassKey() {
        return "annotate-nearby-gene-interpreter";
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    /**
     * Mandatory track key exposed under the option name gene-track; the SAME_GENOME constraint
     * governs when further selections may be added. It must stay declared above keyContainer,
     * which would otherwise receive null for it.
     */
    public final ClcObjectKey geneTrack = Keys.newTrackKey(new TypeTrackSpec("a gene track from your genome", (TrackType) FeatureTrackType.GENE), this, "track")
            .withOptionKey("gene-track")
            .labelled("Gene track")
            .describedAs("Select a gene track")
            .mandatory()
            .inGroup(geneTrackGroup)
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .done();

    /**
     * The key container.
     */
    private final KeyContainer keyContainer = new KeyContainer(geneTrack);

}
