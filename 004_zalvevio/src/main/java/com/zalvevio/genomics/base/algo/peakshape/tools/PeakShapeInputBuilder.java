/*
 * Collects input objects and their peak shape input types into one shared mapping, then computes
 * every type's output into it when called. Types and objects are added either from a stored filter
 * plot, which replaces both lists, or through the of… and with… methods, which append one type and
 * object group per call. call() sets up progress reporting, splits it across the types in
 * proportion to their baselines, and runs each type's computeOutput in insertion order with the
 * matching object group. The builder's methods return the builder, so calls can be chained before
 * call().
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

class PeakShapeInputBuilder implements PKSBoundedInputBuilder {
    /**
     * Package-visible and returned by call() itself, so results are read straight from this
     * object.
     */
    PeakShapeInputMapping mapping;
    private String progressText = "Analyzing input files";
    private Activity activity = null;

    public PeakShapeInputBuilder() {
        mapping = new PeakShapeInputMapping();
    }

    @Override
    public PKSBoundedInputBuilder fromFilter(  Plot plot,  Collection<? extends ClcObject> inputObjects) {
        // Replaces rather than appends to both lists, so anything added before fromFilter is
        // dropped.
        mapping.types = InputUtils.inputTypesOf(plot);
        mapping.inputObjects = InputUtils.pairInputs(mapping.types, inputObjects);
        return this;
    }

    @Override
    public PKSBoundedInputBuilder ofTranscriptionFactorChIPseq(  Collection<? extends ClcObject> inputObjects) {
        // Read mappings become forward/reverse ChIP-seq inputs and graph tracks become normalized
        // inputs; any other object aborts the whole call, though objects already added stay in the
        // mapping.
        for(ClcObject obj : inputObjects) {
            if(obj instanceof ReadMappingObject) {
                add(PeakShapeInputType.CHIP_SEQ_FWD_REV,obj);
            } else if(obj instanceof GraphTrack) {
                add(PeakShapeInputType.GRAPH_TRACK,obj);
            } else {
                throw new IllegalArgumentException("Unknown type: "+obj.getClass());
            }
        }
        return this;
    }

    @Override
    public PKSBoundedInputBuilder ofBroadPeakChIPseq(  Collection<? extends ClcObject> inputObjects) {
        // Same dispatch as ofTranscriptionFactorChIPseq, except read mappings are used as aligned
        // ChIP-seq inputs.
        for(ClcObject obj : inputObjects) {
            if(obj instanceof ReadMappingObject) {
                add(PeakShapeInputType.CHIP_SEQ_ALIGNED,obj);
            } else if(obj instanceof GraphTrack) {
                add(PeakShapeInputType.GRAPH_TRACK,obj);
            } else {
                throw new IllegalArgumentException("Unknown type: "+obj.getClass());
            }
        }
        return this;
    }


    @Override
    public PKSBoundedInputBuilder ofMappingCoverage(  Collection<? extends ClcObject> inputObjects) {
        // Same dispatch again, with read mappings used as mapping coverage inputs.
        for(ClcObject obj : inputObjects) {
            if(obj instanceof ReadMappingObject) {
                add(PeakShapeInputType.MAPPING_COVERAGE,obj);
            } else if(obj instanceof GraphTrack) {
                add(PeakShapeInputType.GRAPH_TRACK,obj);
            } else {
                throw new IllegalArgumentException("Unknown type: "+obj.getClass());
            }
        }
        return this;
    }

    @Override
    public PKSBoundedInputBuilder withChIPseqForwardReverse(  ReadMappingObject inputItem) {
        Null.check(inputItem);
        return add(PeakShapeInputType.CHIP_SEQ_FWD_REV,inputItem);
    }

    @Override
    public PKSBoundedInputBuilder withChIPseqAligned(  ReadMappingObject inputItem) {
        Null.check(inputItem);
        return add(PeakShapeInputType.CHIP_SEQ_ALIGNED,inputItem);
    }

    @Override
    public PKSBoundedInputBuilder withNormalizedInput(  GraphTrack inputItem) {
        Null.check(inputItem);
        return add(PeakShapeInputType.GRAPH_TRACK,inputItem);
    }

    @Override
    public PKSBoundedInputBuilder activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        return String.format("[BoundedInputBuilder: inputTypes = %s ]", mapping.types);
    }

    /**
     * Keeps types and inputObjects index-aligned; call() relies on entry i of one belonging to
     * entry i of the other.
     */
    public PKSBoundedInputBuilder add(PeakShapeInputType inputType, ClcObject ... inputObjects) {
        mapping.types.add(inputType);
        mapping.inputObjects.add(inputObjects);
        return this;
    }

    /**
     * Falls back to a no-op activity so call() can report progress even when none was set.
     */
    void initActivity() {
        if( activity == null ) {
            activity = NullActivity.INSTANCE;
        }
        if(progressText!=null) {
            activity.setCurrentActivity(progressText);
        }
    }

    @Override
    public PKSBoundedInputMapping call() throws InterruptedException, AlgoException {
        initActivity();
        // The total baseline is the denominator for each type's share of progress.
        double baseline = 0;
        for(PeakShapeInputType t : mapping.types) {
            baseline+=t.getBaseline();
        }
        for(int i=0;i<mapping.types.size();i++) {
            PeakShapeInputType t = mapping.types.get(i);
            // With baselines 1 and 3, the first type gets a child activity for 0.25 of the
            // progress and the second for 0.75. Each type is handed the shared mapping and its own
            // object group.
            t.computeOutput(mapping,activity.getChildActivity(t.getBaseline()/baseline),mapping.inputObjects.get(i));
        }
        return mapping;
    }
}
