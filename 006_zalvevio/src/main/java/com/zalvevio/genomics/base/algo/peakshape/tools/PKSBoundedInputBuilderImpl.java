/*
 * Collects input objects, each paired with a KnownBoundedInputType, into a
 * PKSBoundedInputMappingImpl, then converts them all when call runs. The types and source lists of
 * the result are parallel: withKnownType appends to both at once, and fromFilter replaces both.
 * call splits the activity among types in proportion to getActivityLength. It then runs each
 * type's addToMapping in registration order, and all of them append to the same result, which call
 * returns.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;

class PKSBoundedInputBuilderImpl implements PKSBoundedInputBuilder {

    /**
     * Filled by the builder methods and then by call, which returns this same instance.
     */
    PKSBoundedInputMappingImpl result;

    private String activityName = "Analyzing input files";
    private Activity activity = null;

    public PKSBoundedInputBuilderImpl() {
        result = new PKSBoundedInputMappingImpl();
    }

    @Override
    public PKSBoundedInputBuilder fromFilter(final Plot plot, final Collection<? extends ClcObject> objs) {
        // Replaces both parallel lists with ones derived from the plot, discarding any types
        // registered earlier.
        result.types = PKSFilterTools.getInputTypes(plot);
        result.source = PKSFilterTools.matchInputs(result.types, objs);
        return this;
    }

    @Override
    public PKSBoundedInputBuilder ofTranscriptionFactorChIPseq(final Collection<? extends ClcObject> objs) {
        // Each object becomes its own single-object entry. An unsupported object throws, but
        // objects earlier in the collection have already been registered by then.
        for (final ClcObject obj : objs) {
            if (obj instanceof ReadMappingObject) {
                withKnownType(KnownBoundedInputType.CHIP_SEQ_FWD_REV, obj);
            } else if (obj instanceof GraphTrack) {
                withKnownType(KnownBoundedInputType.GRAPH_TRACK, obj);
            } else {
                throw new IllegalArgumentException("Unknown type: " + obj.getClass());
            }
        }
        return this;
    }

    @Override
    public PKSBoundedInputBuilder ofBroadPeakChIPseq(final Collection<? extends ClcObject> objs) {
        // Same dispatch as above, except that read mappings become single aligned tracks.
        for (final ClcObject obj : objs) {
            if (obj instanceof ReadMappingObject) {
                withKnownType(KnownBoundedInputType.CHIP_SEQ_ALIGNED, obj);
            } else if (obj instanceof GraphTrack) {
                withKnownType(KnownBoundedInputType.GRAPH_TRACK, obj);
            } else {
                throw new IllegalArgumentException("Unknown type: " + obj.getClass());
            }
        }
        return this;
    }

    @Override
    public PKSBoundedInputBuilder ofMappingCoverage(final Collection<? extends ClcObject> objs) {
        // Same dispatch, except that read mappings contribute raw coverage without statistics.
        for (final ClcObject obj : objs) {
            if (obj instanceof ReadMappingObject) {
                withKnownType(KnownBoundedInputType.MAPPING_COVERAGE, obj);
            } else if (obj instanceof GraphTrack) {
                withKnownType(KnownBoundedInputType.GRAPH_TRACK, obj);
            } else {
                throw new IllegalArgumentException("Unknown type: " + obj.getClass());
            }
        }
        return this;
    }

    @Override
    public PKSBoundedInputBuilder withChIPseqForwardReverse(final ReadMappingObject obj) {
        Null.check(obj);
        return withKnownType(KnownBoundedInputType.CHIP_SEQ_FWD_REV, obj);
    }

    @Override
    public PKSBoundedInputBuilder withChIPseqAligned(final ReadMappingObject obj) {
        Null.check(obj);
        return withKnownType(KnownBoundedInputType.CHIP_SEQ_ALIGNED, obj);
    }

    @Override
    public PKSBoundedInputBuilder withNormalizedInput(final GraphTrack obj) {
        Null.check(obj);
        return withKnownType(KnownBoundedInputType.GRAPH_TRACK, obj);
    }

    @Override
    public PKSBoundedInputBuilder activity(final Activity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return String.format("[BoundedInputBuilder: inputTypes = %s ]", result.types);
    }

    public PKSBoundedInputBuilder withKnownType(final KnownBoundedInputType type, final ClcObject... objs) {
        // Both lists are appended together, so index i in types still pairs with index i in source
        // when call runs.
        result.types.add(type);
        result.source.add(objs);
        return this;
    }

    void checkParameters() {
        // Falls back to NullActivity so call can always ask for child activities.
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }

        if (activityName != null) {
            activity.setCurrentActivity(activityName);
        }
    }

    @Override
    public PKSBoundedInputMapping call() throws InterruptedException, AlgoException {
        checkParameters();
        // For example, types FWD_REV, GRAPH_TRACK and ALIGNED give a total of 2.0 and shares of
        // 0.5, 0.0 and 0.5. If every type weighs zero, the total stays 0.0 and each share is
        // 0.0/0.0, which is NaN in Java.
        double activitiesToDo = 0.0;
        for (final KnownBoundedInputType t : result.types) {
            activitiesToDo += t.getActivityLength();
        }
        for (int i = 0; i < result.types.size(); ++i) {
            final KnownBoundedInputType t = result.types.get(i);
            // Types run in registration order, so inputList and statsList come out in the same
            // order the inputs were added.
            t.addToMapping(result, activity.getChildActivity(t.getActivityLength() / activitiesToDo), result.source.get(i));
        }
        return result;
    }
}
