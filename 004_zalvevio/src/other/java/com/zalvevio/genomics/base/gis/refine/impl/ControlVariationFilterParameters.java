/*
 * Interprets the parameters of a filter that compares variants with a control sample. The first
 * parameter is a mandatory mapped-reads track, which must come from the same genome. The second is
 * a mandatory read-count threshold, and the third is the available thread count. The keys are laid
 * out under one top-level group with two child groups, one for the track and one for the filter
 * options. A key container, filled in the constructor, handles defaults and key listing.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlVariationFilterParameters extends AlgoParametersInterpreter {

    /**
     * The top group and the track child group share the same title text.
     */
    private final ParameterGroup topGroup  = ParameterGroup.topLevel("control-variant-group", "Mapped reads from a normal sample of the same individual");

    private final ParameterGroup parameterTrackGroup = ParameterGroup.childOf(topGroup, "Mapped reads from a normal sample of the same individual");

    private final ParameterGroup filterOptionsGroup = ParameterGroup.childOf(topGroup, "Filter options");
    private final KeyContainer keys = new KeyContainer();

    /**
     * The threshold defaults to 2, must be at least 1 and has no upper bound.
     */
    public final IntegerKey threshold =
        Keys.newIntegerKey(this, "KEY_THRESHOLD")
                .withOptionKey("threshold")
                .defaultsTo(2)
                .minMax(1, null)
                .labelled("Keep variants with control read count below")
                .describedAs("If a variant can be found in this many reads from control reads track, it is filtered away")
                .mandatory()
                .inGroup(filterOptionsGroup)
                .done();

    /**
     * Only tracks of type MatchTrack are accepted, and an added track must belong to the same
     * genome as the rest of the selection.
     */
    public final ClcObjectKey parameterTrack =
             Keys.newTrackKey(new TypeTrackSpec("Reads from control dataset",MatchTrack.class), this, "track")
                    .withOptionKey("track")
                    .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                    .labelled("Control sample mapping")
                    .describedAs("Select control reads track")
                    .mandatory()
                    .inGroup(parameterTrackGroup)
                    .done();
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public ControlVariationFilterParameters(AlgoParameters params) {
        super(params);
        // The keys are added here, after all field initialisers have run, so none of the three is
        // still null.
        keys.addKeys(parameterTrack, threshold, threadCount);
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.ControlVariationFilterParameters";
    }

    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public final Set<String> getKeys() {
        // A new HashSet is returned, so callers who change the result do not alter the container's
        // own set.
        return new HashSet<String>(keys.getKeySet());
    }
}
