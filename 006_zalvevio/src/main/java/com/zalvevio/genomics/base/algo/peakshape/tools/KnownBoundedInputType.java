/*
 * Enumerates the kinds of input that can be turned into peak-shape bounded inputs. Each constant
 * states how many objects it consumes and how many tracks it yields, tests whether given objects
 * fit, and appends its converted inputs to a shared PKSBoundedInputMappingImpl. The two ChIP-seq
 * kinds also compute and append statistics. The builder sums getActivityLength over all registered
 * types and hands each addToMapping a child activity sized by its share, so kinds weighted 0.0 get
 * no progress share.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.awt.Color;

public enum KnownBoundedInputType implements PKSBoundedInputType {
    /**
     * Takes one read mapping and yields two tracks, which is why getTrackletColors returns two
     * colors and addToMapping uses addAll.
     */
    CHIP_SEQ_FWD_REV("ChIP-seq Forward and Reverse", 1, 2) {

        @Override
        public boolean inputCompatibleInner(final ClcObject... objs) {
            // Indexing objs[0] relies on inputCompatible having checked the array length first.
            return objs[0] instanceof ReadMappingObject;
        }

        @Override
        public Color[] getTrackletColors() {
            return new Color[]{new Color(0, 200, 0), new Color(200, 0, 0)};
        }

        @Override
        void addToMapping(final PKSBoundedInputMappingImpl mapping, final Activity activity, ClcObject... objs)
                throws InterruptedException, AlgoException {
            ClcObject obj = objs[0];
            ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
            PKSChIPSeqStats stats = new PKSChIPSeqStats();
            String name = obj.getName();
            // Statistics are computed before normalization because the normalization helper takes
            // them as an argument. They are also kept in statsList, so the mapping's stats follow
            // the order in which ChIP-seq inputs were processed.
            stats.computeStats(rmag.readMapping, rmag.genome, name, activity);
            mapping.statsList.add(stats);
            // addAll appends every input the helper returns, in its order, after those already
            // added by earlier types.
            mapping.inputList.addAll(PKSBoundedInputTools.getNormalizedChIPSeqReadMapping(rmag.readMapping, rmag.genome, stats, name));
        }
    },
    /**
     * Takes one read mapping and yields a single track, so only one color is returned and add is
     * used instead of addAll.
     */
    CHIP_SEQ_ALIGNED("ChIP-seq aligned", 1, 1) {
        @Override
        public boolean inputCompatibleInner(final ClcObject... objs) {
            return objs[0] instanceof ReadMappingObject;
        }

        @Override
        public Color[] getTrackletColors() {
            return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
        }

        @Override
        void addToMapping(final PKSBoundedInputMappingImpl mapping, final Activity activity, ClcObject... objs) throws InterruptedException, AlgoException {
            ClcObject obj = objs[0];
            ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
            PKSChIPSeqStats stats = new PKSChIPSeqStats();
            String name = obj.getName();
            stats.computeStats(rmag.readMapping, rmag.genome, name, activity);
            mapping.statsList.add(stats);
            mapping.inputList.add(PKSBoundedInputTools.getNormalizedAlignedChIPSeqReadMapping(rmag.readMapping, rmag.genome, stats, name));
        }
    },
    /**
     * Uses raw coverage with no statistics, so this kind adds nothing to statsList and leaves that
     * list shorter than inputList.
     */
    MAPPING_COVERAGE("Mapping coverage", 1, 1) {
        @Override
        public boolean inputCompatibleInner(final ClcObject... objs) {
            return objs[0] instanceof ReadMappingObject;
        }

        @Override
        public Color[] getTrackletColors() {
            return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
        }

        // A weight of zero means the builder reserves no progress for this kind; addToMapping
        // below does not use the activity.
        @Override
        double getActivityLength() {
            return 0.0;
        }

        @Override
        void addToMapping(final PKSBoundedInputMappingImpl mapping, final Activity activity, ClcObject... objs) throws InterruptedException, AlgoException {
            ClcObject obj = objs[0];
            ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
            String name = obj.getName();
            mapping.inputList.add(PKSBoundedInputTools.getRawCoverage(rmag.readMapping, rmag.genome, name));
        }
    },
    /**
     * Graph tracks are taken as already normalized; the cast in addToMapping depends on objs[0]
     * being a GraphTrack, which is what inputCompatibleInner tests.
     */
    GRAPH_TRACK("Graph Track", 1, 1) {
        @Override
        public boolean inputCompatibleInner(final ClcObject... objs) {
            return objs[0] instanceof GraphTrack;
        }

        @Override
        double getActivityLength() {
            return 0.0;
        }

        @Override
        public Color[] getTrackletColors() {
            return new Color[]{ColorTools.getDarker(ColorTools.GRAPH)};
        }

        @Override
        void addToMapping(final PKSBoundedInputMappingImpl mapping, final Activity activity, ClcObject... objs) {
            mapping.inputList.add(PKSBoundedInputTools.fromGraphTrack((GraphTrack) objs[0]));
        }
    };

    /**
     * Display name returned by getName.
     */
    private final String name;
    /**
     * Number of objects that inputCompatible requires in the array; 1 for every constant here.
     */
    private final int inputSize;
    /**
     * Number of tracks this kind contributes, matching the length of its getTrackletColors array.
     */
    private final int outputSize;

    KnownBoundedInputType(String name, int inputSize, int outputSize) {
        this.name = name;
        this.inputSize = inputSize;
        this.outputSize = outputSize;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getInputSize() {
        return inputSize;
    }

    @Override
    public int getOutputSize() {
        return outputSize;
    }

    /**
     * Returns an array of colors for all the tracks returned by this type. This array is never empty.
     */
    public abstract Color[] getTrackletColors();

    /**
     * Only called from inputCompatible after the length check, so implementations may index
     * objs[0] directly.
     */
    abstract boolean inputCompatibleInner(ClcObject... objs);

    abstract void addToMapping(PKSBoundedInputMappingImpl mapping, Activity activity, ClcObject... objs) throws InterruptedException, AlgoException;

    /**
     * Relative weight used to split progress; for example, one FWD_REV plus one ALIGNED gives each
     * a 0.5 share.
     */
    double getActivityLength() {
        return 1.0;
    }

    /**
     * The length check runs first, so the short-circuit keeps inputCompatibleInner from indexing
     * an empty array.
     */
    @Override
    public boolean inputCompatible(final ClcObject... objs) {
        return objs.length == getInputSize() && inputCompatibleInner(objs);
    }
}
