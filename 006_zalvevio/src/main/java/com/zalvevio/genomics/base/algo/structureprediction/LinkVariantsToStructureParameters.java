/*
 * Interprets the algorithm's parameters as four keys: a mandatory CDS track, a mandatory reference
 * sequence track, a genetic code and an available-thread count. All four are registered in one
 * KeyContainer, which supplies defaults, the key names and the key objects.
 * LinkVariantsToStructureAlgo builds this interpreter in getInterpreter. It reads sequenceTrack
 * and geneticCode in calculate and cdsTrack in createTrack.
 */
package com.zalvevio.genomics.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LinkVariantsToStructureParameters extends AlgoParametersInterpreter {

    /**
     * The top-level group holds one child group per track selection and one for translation, which
     * arranges the keys below.
     */
    private ParameterGroup topGroup = ParameterGroup.topLevel("link-variants-to-structure-group", "Parameters");

    private ParameterGroup cdsTrackGroup = ParameterGroup.childOf(topGroup, "Select CDS track");
    private ParameterGroup sequenceTrackGroup = ParameterGroup.childOf(topGroup, "Select sequence track");
    private ParameterGroup translationGroup = ParameterGroup.childOf(topGroup, "Translation");

    private final KeyContainer keys = new KeyContainer();

    /**
     * Accepts only CDS-type feature tracks, and SAME_GENOME restricts added selections to the same
     * genome as the input.
     */
    public final ClcObjectKey cdsTrack =
            Keys.newTrackKey(new TypeTrackSpec("a CDS track for the genome", (TrackType) FeatureTrackType.CDS), this, "CDSTrack")
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .withOptionKey("cds-track")
                    .labelled("CDS track")
                    .describedAs("Select CDS track")
                    .mandatory()
                    .inGroup(cdsTrackGroup)
                    .done();

    /**
     * Accepts any SymbolTrack; calculate resolves it and fails if it cannot be resolved.
     */
    public final ClcObjectKey sequenceTrack =
            Keys.newTrackKey (new TypeTrackSpec ("a sequence track for the genome", SymbolTrack.class),this,"sequenceTrack")
            .allowAddWhen (SelectionAddConstraint.SAME_GENOME)
            .withOptionKey ("sequence-track")
            .labelled ("Sequence track")
            .describedAs ("Select reference sequence track")
            .mandatory ()
            .inGroup (sequenceTrackGroup)
            .done ();

    /**
     * Not marked mandatory; calculate relies on getCodeNotNull to obtain a translator.
     */
    public final GeneticCodeKey geneticCode =
            Keys.newGeneticCodeKey (this,"geneticCode")
            .withOptionKey ("genetic-code")
            .describedAs("Genetic code used when calculating amino acid changes")
            .inGroup(translationGroup)
            .done();

    /**
     * Thread count key built by the shared available-threads helper rather than by the builder
     * chain used above.
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public LinkVariantsToStructureParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // Each key must be registered here to take part in setToDefault, getKeys and
        // getKeyObjects.
        keys.addKeys(cdsTrack, sequenceTrack, geneticCode, threadCount);
    }

    public String getClassKey() {
        return "LinkToStructureParameters";
    }

    /**
     * Returns a fresh HashSet, so callers can modify it without touching the container.
     */
    public final Set<String> getKeys() {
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
