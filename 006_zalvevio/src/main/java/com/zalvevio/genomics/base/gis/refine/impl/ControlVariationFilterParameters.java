/*
 * Declares the settings that the control-read variant filter reads: a mandatory track of mapped
 * control reads, a mandatory minimum count of matching control reads, and a thread count. Each key
 * is built when the instance is created and registered in one container in the constructor. That
 * container then backs resetting to defaults and listing the keys. The track and the threshold
 * appear under two child groups of one top-level group.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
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

/**
 * Specifies parameters for <code>ControlVariationFilterAlgo</code>.
 */
public class ControlVariationFilterParameters extends AlgoParametersInterpreter {

    /**
     * Root group. The two child groups below are attached to it, so both appear beneath this one
     * heading.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("control-variant-group", "Mapped reads from a normal sample of the same individual");

    private final ParameterGroup controlReadsTrackGroup = ParameterGroup.childOf(topGroup, "Mapped reads from a normal sample of the same individual");

    private final ParameterGroup filterOptionsGroup = ParameterGroup.childOf(topGroup, "Filter options");

    /**
     * Holds only the keys added in the constructor. setToDefault, getKeyObjects and getKeys all
     * read from this container, so a key left out of it is neither reset nor listed.
     */
    private final KeyContainer keys = new KeyContainer();

    /**
     * The filter keeps a variant only when its matching control-read count is below this value.
     * With the default of 2, a variant matched by one control read is kept, since 1 < 2, while one
     * matched by two reads is dropped. At the minimum of 1, only variants with no matching control
     * reads are kept.
     */
    public final IntegerKey threshold = Keys.newIntegerKey(this, "KEY_THRESHOLD")
                                        .withOptionKey("threshold")
                                        .defaultsTo(2)
                                        .minMax(1, null)
                                        .labelled("Keep variants with control read count below")
                                        .describedAs("If a variant can be found in this many reads from control reads track, it is filtered away")
                                        .mandatory()
                                        .inGroup(filterOptionsGroup)
                                        .done();

    /**
     * The filter casts each selected object to MatchTrack and takes its tracklet for each
     * variant's chromosome, so only match tracks are accepted here.
     */
    public final ClcObjectKey parameterTrack = Keys.newTrackKey(new TypeTrackSpec("Reads from control dataset", MatchTrack.class), this, "track")
                                               .withOptionKey("track")
                                               .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                                               .labelled("Control sample mapping")
                                               .describedAs("Select control reads track")
                                               .mandatory()
                                               .inGroup(controlReadsTrackGroup)
                                               .done();

    /**
     * Parameter for the number of concurrent threads
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public ControlVariationFilterParameters(AlgoParameters params) {
        super(params);
        // Registers all three keys; a new key must also be added here to take part in defaulting
        // and listing.
        keys.addKeys(parameterTrack , threshold, threadCount);
    }

    /**
     * Returns the class key identifying these parameters
     * @return the class key
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.ControlVariationFilterParameters";
    }

    /**
     * Sets the parameter values to their default values as specified in this object.
     */
    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }

    /**
     * Returns a collection of all key objects associated with this parameter object
     */
    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Returns a collection of the keys for this parameter object.
     */
    public final Set<String> getKeys() {
        // Copies the key names into a new set, so callers can change the result without touching
        // the container.
        return new HashSet<String>(keys.getKeySet());
    }

}
