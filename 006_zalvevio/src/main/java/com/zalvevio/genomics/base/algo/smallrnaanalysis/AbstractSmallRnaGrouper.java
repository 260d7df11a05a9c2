/*
 * Base for small RNA groupers, which map the matches of one sample onto a list of group reference
 * sequences. setInput must run before startAnnotatingSample. It first turns the group entries of
 * any previous input into unused entries. For an experiment it then records the experiment, its
 * last sample and a new resampling map. For a single sample it creates a child cluster build
 * manager with one match consumer per group reference and starts consuming. startAnnotatingSample
 * resets every group entry. This class never assigns groupReferences, groups, searcher or
 * annotatedSample. Data entries, sorted by feature id, are found by binary search.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.Group;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSmallRnaGrouper<
        E extends Enum<E>, G extends Group<E>>
        extends AbstractSmallRnaSampleAnnotator
        implements SmallRnaGrouper {

    /**
     * Written as MessageFormat patterns: the doubled quote renders a single quote around the
     * sample name {0}, and {1} is the grouping.
     */
    static final String SAMPLE_NOT_GROUPED = "The sample ''{0}'' "
            + "did not give rise to any groups when grouping on {1}.";

    static final String EXPERIMENT_NOT_GROUPED = "The experiment ''{0}'' "
            + "did not give rise to any groups when grouping on {1}.";

//==============================================================================================
//  Global variables.
//==============================================================================================
    static final SequenceFactory SEQ_FACTORY = FactoryManager.getInstance().
            getSequenceFactory();
    /**
     * The sequence and sequence list factories are fetched once and shared by every grouper.
     */
    static final SequenceListFactory SEQ_LIST_FACTORY
            = FactoryManager.getInstance().getSequenceListFactory();

    /**
     * Collects cleanupable objects, including each cluster build manager created in setInput, so
     * they can be released together.
     */
    final TemporaryObjectManager tom = new TemporaryObjectManager();
    /**
     * The parent controller from which a child cluster build manager is created for each
     * single-sample input.
     */
    final SequenceClusterBuildManagerController scbmController;

    SequenceList groupReferences;
    IoList<G> groups;

    IoListSearcher<Data> searcher;

    Experiment experiment;

    /**
     * Holds the last sample of the experiment's sample list. It is set only in experiment mode and
     * is null otherwise.
     */
    SmallRnaSample lastSample;
    /**
     * A new empty map for each experiment input, and null for a single-sample input.
     */
    Map<ExperimentalSample, ExperimentalSample> resampling;

    SmallRnaSample sample;

    SmallRnaGroupedSample annotatedSample;

    /**
     * Non-null only after a single-sample input. An experiment input sets it to null.
     */
    SequenceClusterBuildManager scbm;

//==============================================================================================
//  Constructors.
//==============================================================================================
    AbstractSmallRnaGrouper(ReadCountDistributor rcd,
            IoList<SmallRnaMatch> matches, ReferenceManager referenceManager, 
            SmallRnaAnnotationStatus status, 
            SmallRnaAnnotationReportBuilder reportBuilder, 
            SequenceClusterBuildManagerController scbmController, 
            ApplicationContext applicationContext) {
        // The shared collaborators go to the base class. Only the controller is kept here.
        super(rcd, matches, referenceManager, status, reportBuilder, applicationContext);
        this.scbmController = scbmController;
    }

//==============================================================================================
//  Methods.
//==============================================================================================
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setInput(ClcObject input, Activity activity)
            throws InterruptedException {

        // If a previous input was set, the groups hold its data and we have
        // to clean up.
        if (experiment != null || sample != null) {
            // Skipped on the first call, when neither experiment nor sample is set. Otherwise
            // every entry is replaced by its createUnused form, reported on half of the activity.
            groups.modifyAll(new IoList.Modifier<G, G>() {

                @Override
                public G modify(int index, G currentEntry) {
                    // The cast assumes createUnused returns an object of the same group type G.
                    return (G) currentEntry.createUnused();
                }
            }, 0, groups.size(), activity.getChildActivity(0.5));
        }

        // Setup for next dataset.
        if (input instanceof Experiment) {
            // Experiment mode creates no cluster build manager and no match consumers at this
            // level.
            experiment = (Experiment) input;
            // Takes the last entry of the sample list. An empty list would throw
            // IndexOutOfBoundsException, and the cast requires a SmallRnaSample.
            lastSample = (SmallRnaSample) experiment.getSamples().get(
                    experiment.getSamples().size() - 1);
            resampling = new HashMap<>();
            sample = null;
            scbm = null;
            annotatedSample = null;
        } else {
            experiment = null;
            resampling = null;
            lastSample = null;
            // Any input that is not an Experiment must be a SmallRnaSample, or this cast throws
            // ClassCastException.
            sample = (SmallRnaSample) input;
            status.registerSample(sample);
            annotatedSample = null;
            // A new child manager is made for each sample and registered with tom for later
            // cleanup.
            scbm = scbmController.createChild();
            tom.registerCleanupable(scbm);
            // Add references.
            int toBeDone = groupReferences.size();
            int done = 0;
            for (BasicSequence bs : groupReferences.asIoListofBasicSequences()) {
                // Adds one consumer per group reference, in reference order, sized by that
                // reference's length, with whole pairs turned off.
                scbm.addMatchConsumer(bs.getLength(), /*wholePairs*/ false);
                ++done;
                activity.checkStop();
                // Scales progress into 0 to 0.5: after 2 of 4 references it reports 0.25. With no
                // references the loop body never runs, so there is no division by zero.
                activity.setProgress(0.5 * done / toBeDone);
            }
            // Start consuming.
            scbm.startConsuming();
        }
        activity.setProgress(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startAnnotatingSample(final SmallRnaSample originalSample,
            Activity activity) throws InterruptedException {

        // Reset the group list.
        groups.modifyAll(new IoList.Modifier<G, G>() {

            @Override
            public G modify(int index, G currentEntry) {
                // Replaces every group entry with its createReset form before the next sample,
                // reported on half of the activity.
                return (G) currentEntry.createReset();
            }
        }, 0, groups.size(), activity.getChildActivity(0.5));
    }

    /**
     * Generates a BuildMapping History Entry
     *
     * @param cluster AssemblySequenceCluster where the consuming read matches
     * the reference sequences
     * @param sample SmallRnaSample corresponding to the AssemblySequenceCluster
     * @return HistoryEntry referring to the sample
     */
    HistoryEntry getHistoryEntry(AssemblySequenceCluster cluster,
            SmallRnaSample sample) {

        // The text names the grouping returned by getGrouping(). Only the sample is recorded as a
        // referred object.
        HistoryEntry entry = new HistoryEntry("Created mapping of small RNAs "
                + "against " + getGrouping() + " sequence", applicationContext);
        entry.addReferredObject(sample);
        return entry;
    }

    @Override
    public SmallRnaGroupedSample getAnnotatedSample() {
        // Null after every setInput, until some other code assigns it.
        return annotatedSample;
    }

    /**
     * Orders alignments first by the start of the overlap region containing their main start
     * position, then by weight from heaviest to lightest, then by alignment start.
     */
    static final Comparator<ScatteredLocalAlignment> getWeightedAlignmentStartComparator(
            final OverlappingRegions overlappingRegions) {
        return new Comparator<ScatteredLocalAlignment>() {

            @Override
            public int compare(ScatteredLocalAlignment match1, ScatteredLocalAlignment match2) {
                // first sort by overlapping regions

                int clust = overlappingRegions.getOverlapStart(match1.getMainStartPosition()) - overlappingRegions.getOverlapStart(match2.getMainStartPosition());
                if (clust != 0) {
                    return clust;
                }

                // The operands are reversed (match2 minus match1), so heavier alignments come
                // first. With weights 5 and 3, 3 - 5 = -2, which puts match1, the one of weight 5,
                // first.
                int result = MatchWeightAnnotation.getWeight(match2.getBasicSequence()) - MatchWeightAnnotation.getWeight(match1.getBasicSequence());

                if (result == 0) {
                    return SequenceClusterTools.ALIGNMENT_START_COMPARATOR.compare(match1, match2);
                } else {
                    return result;
                }
            }
        };
    }

    /**
     * Looks up the data entry for the given feature id.
     *
     * @param featureId feature id to search for
     *
     * @return the matching entry, or null if there is none
     */
    protected final Data search(String featureId) {
        // The probe carries null arrays, which is valid because Data.compareTo reads only
        // featureId. The search needs the searcher's list to be sorted by feature id, and a
        // negative result means the id was not found.
        int index = searcher.binarySearch(new Data(featureId, null, null));
        if (index < 0) {
            return null;
        }
        return searcher.getList().get(index);
    }

//==============================================================================================
//  Inner classes.
//==============================================================================================
    protected static final class MatchInGroupRelation implements Serializable,
            BytePackable, SizeEstimateable, Comparable<MatchInGroupRelation> {

        /**
         * Fixed part of the size estimate. The characters of featureId are added per instance in
         * getEstimatedSizeInBytes.
         */
        private static final int BASE_SIZE = 48 + SizeUnit.REFERENCES.toBytes(2)
                + SizeUnit.INTS.toBytes(2);
        private static final long serialVersionUID = 1L;

    // Basic information.
        String featureId;
        // TODO: Use real Group object references instead?
        int groupIndex;
        int matchIndex;

        public MatchInGroupRelation(String featureId, int groupIndex,
                int matchIndex) {
            this.featureId = featureId;
            this.groupIndex = groupIndex;
            this.matchIndex = matchIndex;
        }

        @Override
        public int compareTo(MatchInGroupRelation o) {

            // Orders by feature id, then group index, then match index.
            int byFeatureId = featureId.compareTo(o.featureId);
            if (byFeatureId != 0) {
                return byFeatureId;
            }

            // The subtraction cannot overflow while both indices are non-negative, which the
            // packing format expects.
            int byGroupIndex = groupIndex - o.groupIndex;
            if (byGroupIndex != 0) {
                return byGroupIndex;
            }

            int byMatchIndex = matchIndex - o.matchIndex;
            return byMatchIndex;
        }

        @Override
        public int getEstimatedSizeInBytes() {
            return BASE_SIZE + SizeUnit.CHARS.toBytes(featureId.length());
        }
    //==============================================================================================
        //  (De)Serialization.
        //==============================================================================================

        private MatchInGroupRelation() {
        }

        @Override
        public void pack(BytePackingOutputStream stream) throws IOException {
            // The field order written here must match the order read back in unpack.
            stream.packUnsharedString(featureId);
            stream.packNonNegativeInt(groupIndex);
            stream.packNonNegativeInt(matchIndex);
        }

        @Override
        public void unpack(BytePackingInputStream stream) throws IOException,
                ClassNotFoundException {
            featureId = stream.unpackUnsharedString();
            groupIndex = stream.unpackNonNegativeInt();
            matchIndex = stream.unpackNonNegativeInt();
        }

        //==============================================================================================
        //  Standard java.lang.Object overrides.
        //==============================================================================================
        @Override
        public String toString() {
            return "MatchInGroupRelation[" + featureId + ", " + groupIndex + ", " + matchIndex + "]";
        }
    }

//==============================================================================================
//  Inner classes.
//==============================================================================================
    protected static final class Data implements Serializable, BytePackable,
            SizeEstimateable, Comparable<Data> {

        /**
         * Fixed part of the size estimate. The id characters and both arrays are added per
         * instance.
         */
        private static final int BASE_SIZE = 80 + SizeUnit.REFERENCES.toBytes(4);
        private static final long serialVersionUID = -3842460191059214661L;

    // Basic information.
        String featureId;

        int[] matchIndices;
        int[] groupIndices;

        public Data(String featureId, int[] matchIndices, int[] groupIndices) {
            this.featureId = featureId;
            this.matchIndices = matchIndices;
            this.groupIndices = groupIndices;
        }

        @Override
        public int compareTo(Data o) {
            // Compares by feature id alone, so two entries with the same id are equal in order.
            // This is what lets search use a probe with null arrays.
            return featureId.compareTo(o.featureId);
        }

        @Override
        public int getEstimatedSizeInBytes() {
            // Both arrays must be non-null here, since their lengths are read.
            return BASE_SIZE + SizeUnit.CHARS.toBytes(featureId.length())
                    + SizeUnit.INTS.toBytes(
                            matchIndices.length + groupIndices.length);
        }
    //==============================================================================================
        //  (De)Serialization.
        //==============================================================================================

        private Data() {
        }

        @Override
        public void pack(BytePackingOutputStream stream) throws IOException {
            // Writes the id and then both arrays, in the same order that unpack reads them.
            stream.packUnsharedString(featureId);
            stream.packIntArray(matchIndices);
            stream.packIntArray(groupIndices);
        }

        @Override
        public void unpack(BytePackingInputStream stream) throws IOException,
                ClassNotFoundException {
            featureId = stream.unpackUnsharedString();
            matchIndices = stream.unpackIntArray();
            groupIndices = stream.unpackIntArray();
        }

        //==============================================================================================
        //  Standard java.lang.Object overrides.
        //==============================================================================================
        @Override
        public String toString() {
            return "Data[" + featureId + ", " + Arrays.toString(matchIndices) + ", " + Arrays.toString(groupIndices) + "]";
        }
    }
}
