/*
 * Builds and wires up the in-memory experiment model used for expression data. Most methods hand
 * out the concrete builders, arrays, keys and columns. createUnpairedExperiment and
 * createPairedExperiment check the caller's sample-to-group (and sample-to-pair) maps, group the
 * samples, install group columns, wrap the groups in factors and an ExperimentImpl, and then run
 * finalizeExperiment to promote columns and add summary columns inside a no-undo block.
 * createResampledExperiment rebuilds either kind of experiment from an existing one, and
 * createComparableSamples lines samples up on a shared probe id set. The lazy clone helpers make
 * full, selected or permuted column copies, and getResolvables pairs each persisted value class
 * with the object it restores into.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.DoubleRowIterator;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalTools;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.GSEATestResult;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.HeatMapBuilder;
import com.zalvevio.api.main.base.data.experiment.HyperGeometricTestsResult;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaAnnotatedSampleValue;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaMatureSampleValue;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaReferenceSampleValue;
import com.zalvevio.data.bioinformatics.experiment.smallrna.SmallRnaSampleValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue2;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue2;
import com.zalvevio.plugins.microarray.object.value.CustomColumnsMapValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue2;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue3;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue4;
import com.zalvevio.plugins.microarray.object.value.ExperimentalFactorImplValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupColumnsMapValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentalGroupImplValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentalSampleColumnsMapValue;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.ExpressionArrayImplValue2;
import com.zalvevio.plugins.microarray.object.value.GSEATestResultValue;
import com.zalvevio.plugins.microarray.object.value.HeatMapImplValue;
import com.zalvevio.plugins.microarray.object.value.HyperGeometricTestResultValue;
import com.zalvevio.plugins.microarray.object.value.LazyColumnValue;
import com.zalvevio.plugins.microarray.object.value.LazyDoubleColumnValue;
import com.zalvevio.plugins.microarray.object.value.LazyIntegerColumnValue;
import com.zalvevio.plugins.microarray.object.value.RnaSeqExperimentImplValue;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleStatisticsValue;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleStatisticsValue2;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleValue;
import com.zalvevio.plugins.microarray.object.value.TagBasedRnaSeqSampleImplValue;
import com.zalvevio.plugins.microarray.object.value.TagBasedRnaSeqSampleImplValue2;
import com.zalvevio.plugins.microarray.object.value.TrackBasedExpressionSampleImplValue2;
import com.zalvevio.plugins.microarray.object.value.TranscriptLevelExpressionSampleImplValue;
import com.zalvevio.plugins.microarray.object.value.VirtualTagsAnnotationArrayImplValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Factory for some Experiments Objects.
 */
public final class ExperimentFactoryImpl extends ExperimentFactory {

    /** Logger */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExperimentFactoryImpl");

    /**
     * Creates a new expression array.
     * @param rowCount Row count, the length of each column.
     * @return A new (empty) expression array.
     */
    @Override
    public ExpressionArray createExpressionArray(int rowCount) {
        // The row count passed here fixes the length of the array's columns; the array starts with
        // no columns.
        return new ExpressionArrayImpl(rowCount);
    }


    /**
     * Creates AnnotationArrayBuilder with given annotation column.
     * @return new AnnotationArrayBuilder
     */
    @Override
    public AnnotationArrayBuilder createAnnotationArrayBuilder(AnnotationColumnEnum idEnum) {
        // The builder is seeded with the annotation column enum that the caller picks as the
        // identifier column.
        return new AnnotationArrayBuilderImpl(idEnum);
    }

    /**
     * Creates a SmallRnaSampleBuilder.
     * @return new SmallRnaSampleBuilder
     */
    @Override
    public SmallRnaSampleBuilder createSmallRnaSampleBuilder() {
        return new SmallRnaSampleBuilderImpl();
    }

    /**
     * Creates a SmallRnaAnnotatedSampleBuilder
     * @return a new SmallRnaAnnotatedSampleBuilder
     */
    @Override
    public SmallRnaAnnotatedSampleBuilder createSmallRnaAnnotatedSampleBuilder(
            SmallRnaSample source, boolean createAnnotated, boolean createUnannotated) {
        // The annotated builder takes the concrete SmallRnaSampleImpl, so any other SmallRnaSample
        // implementation is rejected here before the cast below. A null source also lands here,
        // because instanceof is false for null.
        if (!(source instanceof SmallRnaSampleImpl)) {
            throw new IllegalArgumentException("Unknown implementation of SmallRnaSample: " + source);
        }
        return new SmallRnaAnnotatedSampleBuilderImpl((SmallRnaSampleImpl) source, createAnnotated, createUnannotated);
    }

    /**
     * Creates a SmallRnaAnnotatedExperimentBuilder.
     * @return a new SmallRnaAnnotatedExperimentBuilder
     */
    @Override
    public SmallRnaAnnotatedExperimentBuilder createSmallRnaAnnotatedExperimentBuilder(
            Experiment source, boolean createAnnotated, boolean createUnannotated) {
        // Every sample is checked before the builder is made, so an experiment that mixes sample
        // kinds fails up front and names the first foreign sample. An experiment with no samples
        // passes the loop and reaches the builder.
        for (ExperimentalSample sample : source.getSamples()) {
            if (!(sample instanceof SmallRnaSampleImpl)) {
                throw new IllegalArgumentException("Unknown implementation of SmallRnaSample: " + sample);
            }
        }
        return new SmallRnaAnnotatedExperimentBuilderImpl(source, createAnnotated, createUnannotated);
    }

    /**
     * Creates a SmallRnaReferenceSampleBuilder
     * @return a new SmallRnaReferenceSampleBuilder
     */
    @Override
    public SmallRnaReferenceSampleBuilder createSmallRnaReferenceSampleBuilder(boolean collectRowObjects) {
        // With collectRowObjects true, the builder is asked to keep the reference objects of each
        // row as well as the values.
        return new SmallRnaReferenceSampleBuilderImpl(collectRowObjects);
    }

    /**
     * Creates a SmallRnaMatureSampleBuilder
     * @param collectRowObjects if true, the specific reference objects will be saved for later use
     * @return a new SmallRnaMatureSampleBuilder
     */
    @Override
    public SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean collectRowObjects) {
        return new SmallRnaMatureSampleBuilderImpl(collectRowObjects);
    }

    /**
     * Creates a SmallRnaMatureSampleBuilder for a specific view
     * @param collectRowObjects if true, the specific reference sequences will be saved for later use
     * @param viewToBuild the specific view
     * @return a new SmallRnaMatureSampleBuilder
     */
    @Override
    public SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean collectRowObjects, ExpressionView.View viewToBuild) {
        // Same as the single-argument overload, but the builder is limited to the given expression
        // view.
        return new SmallRnaMatureSampleBuilderImpl(collectRowObjects, viewToBuild);
    }

    /**
     * Creates an AnnotationArray with the given row count.
     * @param rowCount Row count, the length of each column.
     * @return A new (empty) annotation array.
     */
    @Override
    public AnnotationArray createAnnotationArray(int rowCount) {
        // Returns an empty array whose columns must each have rowCount entries.
        return new AnnotationArrayImpl(rowCount);
    }

    /**
     * Creates a virtual tags AnnotationArray with the given row count.
     * @param rowCount Row count, the length of each column.
     * @return A new (empty) annotation array.
     */
    @Override
    public AnnotationArray createVirtualTagsAnnotationArray(int rowCount) {
        // Same contract as createAnnotationArray, but builds the virtual-tags variant, which is
        // registered for persistence separately in getResolvables.
        return new VirtualTagsAnnotationArrayImpl(rowCount);
    }

    /**
     * @param samples list of samples
     * @param factorNames list of factor names
     * @param factorNameAndSampleToGroupNameMap map: factor name to samplekey to group name
     * @param factorToListOfGroupNamesInOrderMap map: factor name to list of group names
     * @param activity allows progress monitoring and control from UI
     * @return an unpaired experiment ready for use
     * @throws InterruptedException if activity was stopped
     */
    public Experiment createUnpairedExperiment(List<ExperimentalSample> samples,
                                               List<String> factorNames,
                                               final Map<String, Map<ExperimentalSample, String>> factorNameAndSampleToGroupNameMap,
                                               Map<String, List<String>> factorToListOfGroupNamesInOrderMap,
                                               Activity activity) throws InterruptedException {

        // Check that two factors are not named the same
        final Set<String> factorNameSet = new HashSet<String>(factorNames);
        // A HashSet drops repeats, so a size gap means some name appears twice. For example,
        // ["time", "time", "dose"] gives a set of size 2 against a list of size 3.
        if (factorNames.size() != factorNameSet.size()) {
            throw new IllegalArgumentException("Duplicate factor names not allowed");
        }

        // Check that factor names match in factorNames and factorNameAndSampleToGroupNameMap
        if (!factorNameSet.equals(factorNameAndSampleToGroupNameMap.keySet())) {
            throw new IllegalArgumentException("factor name mismatch between factorNames " + factorNames
                    + " and factorNameAndSampleToGroupNameMap " + factorNameAndSampleToGroupNameMap.keySet());
        }

        // Check that factor names match in factorNames and map from factor name to list of group names
        if (!factorNameSet.equals(factorToListOfGroupNamesInOrderMap.keySet())) {
            throw new IllegalArgumentException("factor name mismatch between factorNames " + factorNames
                    + " and factorToListOfGroupNamesInOrderMap " + factorToListOfGroupNamesInOrderMap.keySet());
        }

        // Check that samples in sampleToGroupName maps exactly are those in samples
        for (Map.Entry<String, Map<ExperimentalSample, String>> entry : factorNameAndSampleToGroupNameMap.entrySet()) {
            // The checks below are repeated for each factor, so every factor must assign a group
            // to exactly the same samples.
            String factorName = entry.getKey();
            Map<ExperimentalSample, String> sampleToGroupName = entry.getValue();

            // Check that all samples are present as keys in sampleToGroupName map
            {
                // containsAll finds samples that are missing from this factor's map. The size
                // check that follows then finds extra keys, because once every sample is present,
                // a larger map can only mean keys that are not samples. If samples lists one
                // sample twice, the sizes also differ, and the message shows an empty extra set.
                if (!sampleToGroupName.keySet().containsAll(samples)) {
                    Set<ExperimentalSample> missingKeys = new HashSet<ExperimentalSample>(samples);
                    missingKeys.removeAll(sampleToGroupName.keySet());
                    throw new IllegalArgumentException("Some samples are not present as keys in sample to group names map for factor '" + factorName + "': " + missingKeys);
                }
            }

            // Check that sample to group names map has no superfluous keys
            {
                // Example: samples {s1, s2} and a map {s1, s2, s3}. containsAll passes, the sizes
                // 2 and 3 differ, and removing the samples from the key set leaves {s3} for the
                // message.
                if (samples.size() != sampleToGroupName.size()) {
                    Set<ExperimentalSample> extraKeys = new HashSet<ExperimentalSample>(sampleToGroupName.keySet());
                    extraKeys.removeAll(samples);
                    throw new IllegalArgumentException("Superfluous samples appear as keys in sample to group names map for factor: '" + factorName + "': " + extraKeys);
                }
            }
        }

        // The experiment takes the genome of the first sample that has one. It is null when no
        // sample has a genome.
        Genome genome = getGenome(samples);
        List<ExperimentalFactor> factors = new ArrayList<ExperimentalFactor>();
        // Factors are built in the order of factorNames, not in the iteration order of the two
        // maps, so the caller's list fixes the factor order of the experiment.
        for (String factorName : factorNames) {
            // Map samples to group names.
            Map<ExperimentalSample, String> sampleToGroupName = factorNameAndSampleToGroupNameMap.get(factorName);

            // Map group names to list of samples
            Map<String, List<ExperimentalSample>> groupMembersMap = new HashMap<String, List<ExperimentalSample>>();
            // Inverts sample to group into group to members. Within a group, members keep the
            // iteration order of the caller's map; createResampledExperiment passes
            // LinkedHashMaps, which keeps the source order.
            for (Map.Entry<ExperimentalSample, String> entry : sampleToGroupName.entrySet()) {
                String groupName = entry.getValue();
                List<ExperimentalSample> groupMembers = groupMembersMap.get(groupName);
                if (groupMembers == null) {
                    groupMembers = new ArrayList<ExperimentalSample>();
                    groupMembersMap.put(groupName, groupMembers);
                }
                groupMembers.add(entry.getKey());
            }

            // Make Groups objects, add to list of groups
            List<ExperimentalGroup> experimentGroups = new ArrayList<ExperimentalGroup>();
            // The ordered name list decides both which groups the factor gets and their order.
            List<String> groupNames = factorToListOfGroupNamesInOrderMap.get(factorName);

            // A listed name with no samples is skipped, so no empty group is created. A group name
            // that samples use but that is missing from the ordered list gets no group in this
            // factor.
            for (int i = 0; i < groupNames.size(); i++) {
                String groupName = factorToListOfGroupNamesInOrderMap.get(factorName).get(i);

                List<ExperimentalSample> groupMembers = groupMembersMap.get(groupName);
                if (groupMembers != null) {
                    // Unpaired groups get an empty pair map, because no sample has a pair partner
                    // here.
                    ExperimentalGroup grp = createGroupWithMeans(groupName, groupMembers, Collections.<String, ExperimentalSample>emptyMap());
                    experimentGroups.add(grp);
                }
            }

            // Make Factor object, add to list of factors
            ExperimentalFactor factor = createFactor(factorName, experimentGroups);
            // The factor list order matches factorNames, since the factor is added at the end of
            // each pass.
            factors.add(factor);
        }

        // Make Experiment object
        Experiment result = createExperiment(factors, genome);
        // Finalization runs only after the full factor and group structure is in place, because
        // promotion reads the finished experiment's samples.
        finalizeExperiment(result, activity);
        return result;
    }

    /**
     * Creates a new paired Experiment.
     *
     * The number of pairs are determined as the number of different pairs that are assigned to the samples.
     * The number of groups are determined as the number of different group names that are assigned to the samples.
     * The number of samples must be equal to pair count x group count.
     *
     * @param samples the samples of the experiment
     * @param sampleToGroupName mapping from sample to group name
     * @param sampleToPair mapping from sample to pair name
     * @param groupNamesInOrder the group names in order of appearance in the experiment
     * @param activity allows progress monitoring and control from UI
     * @return the new Experiment
     * @throws IllegalArgumentException if the mapping structure of samples to groups and pairs is not valid
     * @throws InterruptedException if activity was stopped
     */
     public Experiment createPairedExperiment(List<ExperimentalSample> samples,
                                              String implicitFactorName,
                                              Map<ExperimentalSample, String> sampleToGroupName,
                                              Map<ExperimentalSample, String> sampleToPair,
                                              List<String> groupNamesInOrder,
                                              Activity activity
    ) throws InterruptedException {

        // Check that all samples are present as keys in sampleToGroupName map
        {
            // The same two-sided check as in the unpaired case, applied first to the group map and
            // then to the pair map, so both maps must cover exactly the given samples.
            if (!sampleToGroupName.keySet().containsAll(samples)) {
                Set<ExperimentalSample> missingKeys = new HashSet<ExperimentalSample>(samples);
                missingKeys.removeAll(sampleToGroupName.keySet());
                throw new IllegalArgumentException("Some samples are not present as keys in sample to group names map: " + missingKeys);
            }
        }

        // Check that sample to group names map has no superfluous keys
        {
            // With every sample present as a key, a size difference can only come from keys that
            // are not in samples. Those keys are collected for the message.
            if (samples.size() != sampleToGroupName.size()) {
                Set<ExperimentalSample> extraKeys = new HashSet<ExperimentalSample>(sampleToGroupName.keySet());
                extraKeys.removeAll(samples);
                throw new IllegalArgumentException("Superfluous samples appear as keys in sample to group names map: " + extraKeys);
            }
        }

        // Checks that all samples are present as keys in sampleToPair map
        {
            // Pair labels are needed for every sample, because each group must hold exactly one
            // sample per pair.
            if (!sampleToPair.keySet().containsAll(samples)) {
                Set<ExperimentalSample> missingKeys = new HashSet<ExperimentalSample>(samples);
                missingKeys.removeAll(sampleToPair.keySet());
                throw new IllegalArgumentException("Some samples are not present as keys in sample to pair map: " + missingKeys);
            }
        }

        // Check that sample to pair map has no superfluous keys
        {
            // Extra keys in the pair map are rejected in the same way as extra keys in the group
            // map.
            if (samples.size() != sampleToPair.size()) {
                Set<ExperimentalSample> extraKeys = new HashSet<ExperimentalSample>(sampleToPair.keySet());
                extraKeys.removeAll(samples);
                throw new IllegalArgumentException("Superfluous samples appear as keys in sample to pair map: " + extraKeys);
            }
        }
        
        Genome genome = getGenome(samples);
        // Both counts are counts of distinct labels. With pairs {p1, p2, p3} and groups {A, B},
        // six samples pass (3 x 2 = 6) and five samples fail. The pairs set is kept to report
        // missing pairs later.
        Set<String> pairs = new HashSet<String>(sampleToPair.values());
        int pairCount = pairs.size();
        int groupCount = new HashSet<String>(sampleToGroupName.values()).size();

        // Checks that sampleCount = groupCount * pairCount
        if (pairCount * groupCount != samples.size()) {
            throw new IllegalArgumentException("Sample count (" + samples.size() +
                    ") must be equal to pair count x group count (" + pairCount + "x" + groupCount + ")");
        }

        // Make Groups objects, add to list of groups
        Map<String, List<ExperimentalSample>> groupMembersMap = new HashMap<String, List<ExperimentalSample>>(groupCount);
        // Two views per group are built in one pass: a list of members in sample order, and a map
        // from pair label to sample. Both are sized with the expected counts.
        Map<String, Map<String, ExperimentalSample>> groupToPairToMemberMap = new HashMap<String, Map<String, ExperimentalSample>>(groupCount);

        // Samples are visited in list order, so every group's member list follows the order of the
        // input samples.
        for (ExperimentalSample sample : samples) {
            // Collect samples in groups
            String groupName = sampleToGroupName.get(sample);
            List<ExperimentalSample> groupMembers = groupMembersMap.get(groupName);
            if (groupMembers == null) {
                groupMembers = new ArrayList<ExperimentalSample>(pairCount);
                groupMembersMap.put(groupName, groupMembers);
            }
            groupMembers.add(sample);

            // Collect samples in pairs in groups
            Map<String, ExperimentalSample> pairToMemberMap = groupToPairToMemberMap.get(groupName);
            if (pairToMemberMap == null) {
                pairToMemberMap = new HashMap<String, ExperimentalSample>(pairCount);
                groupToPairToMemberMap.put(groupName, pairToMemberMap);
            }
            // If two samples in one group share a pair label, the later one replaces the earlier
            // in the pair map, while both stay in the member list. The checks below catch this as
            // a missing pair.
            pairToMemberMap.put(sampleToPair.get(sample), sample);
        }

        // Groups are created in the order of groupNamesInOrder.
        List<ExperimentalGroup> experimentGroups = new ArrayList<ExperimentalGroup>(groupCount);

        for (int i = 0; i < groupNamesInOrder.size(); i++) {
            String groupName = groupNamesInOrder.get(i);

            List<ExperimentalSample> groupMembers = groupMembersMap.get(groupName);
            // Matching the total count does not make the groups balanced. For example, with 4
            // samples, pairs {p1, p2} and groups {A, B}, A could hold 3 samples and B 1. This
            // check rejects A, because each group must hold pairCount samples.
            if (groupMembers.size() != pairCount) {
                throw new IllegalArgumentException("Group " + groupName + " has wrong sample count. Expected " + pairCount + ", was " + groupMembers.size() + ": " + groupMembers);
            }

            Map<String, ExperimentalSample> pairToSample = groupToPairToMemberMap.get(groupName);
            // A group of the right size can still repeat a pair. For example, A = {s1:p1, s2:p1}
            // with pairs {p1, p2} leaves a pair map with one entry, and the message reports p2 as
            // missing.
            if (pairToSample.size() != pairCount) {
                Set<String> missingPairs = new HashSet<String>(pairs);
                missingPairs.removeAll(pairToSample.keySet());
                throw new IllegalArgumentException("Group " + groupName + " does not have samples with pairs " + missingPairs);
            }

            // Paired groups receive their pair-to-sample map along with the members, unlike
            // unpaired groups, which get an empty map.
            ExperimentalGroup grp = createGroupWithMeans(groupName, groupMembers, pairToSample);
            experimentGroups.add(grp);
        }

        // Make Factor object from groups, add to list of factors
        ExperimentalFactor factor = createFactor(implicitFactorName, experimentGroups);

        // Make Experiment object from factors
        Experiment result = createExperiment(Collections.singletonList(factor), genome);
        // A paired experiment always has exactly one factor, named by implicitFactorName.
        // Finalization is the same as in the unpaired case.
        finalizeExperiment(result, activity);
        return result;
    }

    /**
     * Creates a new resampled Experiment based on an existing experiment.
     *
     * @param source the existing experiment with associated factor structure
     * @param resampling mapping from source samples to destination samples.
     * @param activity allows progress monitoring and control from UI
     * @return the new Experiment, resampled from the source experiment
     * @throws InterruptedException if activity was stopped
     * @throws IllegalArgumentException
     */
    public Experiment createResampledExperiment(Experiment source ,
                                                Map<ExperimentalSample, ExperimentalSample> resampling,
                                                Activity activity) throws InterruptedException {
        // The new experiment takes its samples from the resampling map but its structure from the
        // source.
        List<ExperimentalSample> oldSamples = source.getSamples();
        // The key set must equal the source sample set: same size and containing every old sample.
        // For example, a 4-entry map that lacks one old sample but has one foreign key passes the
        // size test and fails containsAll.
        if (resampling.size() != oldSamples.size() || !resampling.keySet().containsAll(oldSamples)) {
            throw new IllegalArgumentException("Resampling must contain entry for each source sample, and nothing else");
        }

        // New samples keep the source's sample order. Each position holds the replacement of the
        // old sample at that position.
        List<ExperimentalSample> newSamples = new ArrayList<ExperimentalSample>(oldSamples.size());
        for (ExperimentalSample oldSample : oldSamples) {
            newSamples.add(resampling.get(oldSample));
        }

        // groupStructure maps each factor to a sample-to-group map. The paired branch uses it to
        // find the group of each old sample.
        Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> groupStructure = source.getGroupStructure();
        // if experiment is paired
        if (source.samplesArePaired()) {
            // collect group structure
            ExperimentalFactor factor = source.getFactors().get(0);
            // Only the first factor is read, because paired experiments are built with a single
            // factor. LinkedHashMaps keep the rebuilt maps in source sample order.
            Map<ExperimentalSample, String> sampleToGroupName = new LinkedHashMap<ExperimentalSample, String>(newSamples.size());
            Map<ExperimentalSample, String> sampleToPair = new LinkedHashMap<ExperimentalSample, String>(newSamples.size());
            for (ExperimentalSample oldSample : oldSamples) {
                ExperimentalSample newSample = resampling.get(oldSample);
                // Each old sample's group name and pair label are stored against its replacement,
                // so the pairing carries over unchanged.
                sampleToGroupName.put(newSample, groupStructure.get(factor).get(oldSample).getName());
                sampleToPair.put(newSample, source.getPairing().get(oldSample));
            }
            // Group order is copied from the source factor, so the rebuilt groups appear in the
            // same order.
            List<String> groupNamesInOrder = MappedCollections.mapDetached(factor.getGroups(), new Mapper<ExperimentalGroup, String>() {
                @Override public String getMappingOf(ExperimentalGroup source) {
                    return source.getName();
                }
            });
            // Delegating re-runs every pairing check and the finalization on the new samples, with
            // half of this activity's budget. The factor is named "Implicit factor" here; the
            // source factor's name is not reused.
            return createPairedExperiment(newSamples, "Implicit factor", sampleToGroupName, sampleToPair, groupNamesInOrder, activity.getChildActivity(0.5));
        }
        // experiment is not paired
        else {
            // collect group structure
            List<ExperimentalFactor> factors = source.getFactors();
            // For unpaired experiments, each factor's name, group order and sample-to-group map
            // are rebuilt, with old samples swapped for their replacements.
            List<String> factorNames = new ArrayList<String>(factors.size());
            Map<String,Map<ExperimentalSample,String>> factorNameAndSampleToGroupName = new LinkedHashMap<String,Map<ExperimentalSample,String>>(factors.size());
            Map<String,List<String>> factorToListOfGroupNamesInOrderMap = new LinkedHashMap<String,List<String>>(factors.size());
            for (ExperimentalFactor factor : factors) {
                factorNames.add(factor.getName());
                List<ExperimentalGroup> groups = factor.getGroups();
                List<String> groupNames = new ArrayList<String>(groups.size());
                Map<ExperimentalSample,String> sampleToGroupName = new LinkedHashMap<ExperimentalSample, String>(oldSamples.size());
                for (ExperimentalGroup group : groups) {
                    groupNames.add(group.getName());
                    // Only samples that appear in one of the factor's groups get a map entry.
                    // createUnpairedExperiment then throws if any new sample lacks a group for
                    // some factor.
                    for (ExperimentalSample oldSample : group.getSamples()) {
                        sampleToGroupName.put(resampling.get(oldSample), group.getName());
                    }
                }
                factorToListOfGroupNamesInOrderMap.put(factor.getName(), groupNames);
                factorNameAndSampleToGroupName.put(factor.getName(), sampleToGroupName);
            }

            // Delegation validates the rebuilt maps and finalizes the new experiment, again with
            // half of this activity's budget.
            return createUnpairedExperiment(newSamples, factorNames, factorNameAndSampleToGroupName, factorToListOfGroupNamesInOrderMap, activity.getChildActivity(0.5));
        }
    }

    /** Makes all the generic stuff that has to follow the finalization of all samples in the experiment */
    private void finalizeExperiment(Experiment result, Activity activity) throws InterruptedException {
        // All finalization steps run inside one no-undo block. promoteColumns opens and closes its
        // own block inside this one.
        result.startNoUndoBlock();

        // A stopped activity ends the build here with InterruptedException, before any column is
        // promoted.
        activity.checkStop();
        // Column promotion gets 20% of this activity's progress. The summary columns installed
        // below report no progress.
        promoteColumns(result, activity.getChildActivity(0.2));

        ExperimentalTools.installTotalPresentCount(result);
        ExperimentalTools.installIQRValues(result);

        // Mean and fold-change columns are installed last, after the present-count and IQR
        // columns.
        ExperimentalTools.installMeanAndFoldChangeColumns(result);

        activity.checkStop();
        // Progress is set to complete only after the second stop check passes.
        activity.setProgress(1.0);
        result.endNoUndoBlock();
    }

    /**
     * Promotions are read from the first sample only and then applied to the whole experiment, so
     * the experiment must hold at least one sample. All promotions share the same activity.
     */
    private void promoteColumns(Experiment experiment, Activity activity) throws InterruptedException {
        experiment.startNoUndoBlock();
        ExperimentalSample sample0 = experiment.getSamples().get(0);
        for (SetupExperimentColumnPromotion promotion : sample0.getColumnPromotions()) {
            promotion.promoteSamplesOf(experiment, activity);
        }
        experiment.endNoUndoBlock();
    }

    /**
     * Collects one column per enum from the sample, in enum order, and wraps them in
     * DoubleRowIteratorImpl. Each column is cast to DoubleColumn, so a column of another kind
     * fails with ClassCastException.
     */
    public DoubleRowIterator createRowIterator(ExperimentalSample sample, List<SampleColumnEnum<Double>> sampleColumnEnums) {
        List<DoubleColumn> columns = new ArrayList<DoubleColumn>(sampleColumnEnums.size());
        for (SampleColumnEnum<Double> sampleColumnEnum : sampleColumnEnums) {
            columns.add((DoubleColumn) sample.getSampleColumn(sampleColumnEnum));
        }
        return new DoubleRowIteratorImpl(columns);
    }

    @Override
    public DoubleRowIterator createRowIterator(List<ExperimentalSample> samples, List<SampleColumnEnum<Double>> sampleColumnEnums) {
        // Columns are ordered sample by sample. For samples s1, s2 and enums e1, e2, the list is
        // s1e1, s1e2, s2e1, s2e2, and the capacity is presized to 4.
        List<DoubleColumn> columns = new ArrayList<DoubleColumn>(samples.size() * sampleColumnEnums.size());
        for (ExperimentalSample sample : samples) {
            for (SampleColumnEnum<Double> sampleColumnEnum : sampleColumnEnums) {
                columns.add((DoubleColumn) sample.getSampleColumn(sampleColumnEnum));
            }
        }
        return new DoubleRowIteratorImpl(columns);
    }

    /**
     * Same layout as the sample version, but grouped by experimental group: for groups g1, g2 and
     * one enum e, the list is g1e, g2e.
     */
    public DoubleRowIterator createGroupRowIterator(List<ExperimentalGroup> groups, List<GroupColumnEnum<Double>> groupColumnEnums) {
        List<DoubleColumn> columns = new ArrayList<DoubleColumn>(groups.size() * groupColumnEnums.size());
        for (ExperimentalGroup group : groups) {
            for (GroupColumnEnum<Double> grColumnEnum : groupColumnEnums) {
                columns.add((DoubleColumn) group.getGroupColumn(grColumnEnum));
            }
        }
        return new DoubleRowIteratorImpl(columns);
    }

    /**
     * Uses the group's own member samples, in the group's order, with the same sample-by-sample
     * column layout.
     */
    public DoubleRowIterator createRowIterator(ExperimentalGroup group, List<SampleColumnEnum<Double>> sampleColumnEnums) {
        List<DoubleColumn> columns = new ArrayList<DoubleColumn>();
        for (ExperimentalSample sample : group.getSamples()) {
            for (SampleColumnEnum<Double> sampleColumnEnum : sampleColumnEnums) {
                columns.add((DoubleColumn) sample.getSampleColumn(sampleColumnEnum));
            }
        }
        return new DoubleRowIteratorImpl(columns);
    }

    /**
     * Covers every sample of the experiment, in its sample order, with one column per enum for
     * each sample.
     */
    public DoubleRowIterator createRowIterator(Experiment experiment, List<SampleColumnEnum<Double>> sampleColumnEnums) {
        List<DoubleColumn> columns = new ArrayList<DoubleColumn>();
        for (ExperimentalSample sample : experiment.getSamples()) {
            for (SampleColumnEnum<Double> sampleColumnEnum : sampleColumnEnums) {
                columns.add((DoubleColumn) sample.getSampleColumn(sampleColumnEnum));
            }
        }
        return new DoubleRowIteratorImpl(columns);
    }

    /**
     * Rebuilds the samples on one shared probe id set and returns them together with the probe ids
     * that were left out. Throws IncomparableSamplesException when no probe id is usable.
     */
    public Pair<List<ExperimentalSample>,Set<String>> createComparableSamples(List<ExperimentalSample> samples, boolean includeAuxRowData, Activity pm)
            throws InterruptedException, IncomparableSamplesException {

        // Empty input returns an empty list and an empty set without touching the activity.
        if (samples.size() == 0) {
            return Pair.of(Collections.<ExperimentalSample>emptyList(), Collections.<String>emptySet());
        }

        // Starts from the first sample's column keys and keeps only those that every sample has.
        // For example, {A, B, C} and {A, C} leave {A, C}.
        final Set<SampleColumnEnum<?>> commonSampleColumnEnums = new HashSet<SampleColumnEnum<?>>(samples.get(0).getSampleColumns().keySet());
        final Set<CustomColumnEnum<?>> commonCustomColumnEnums = new HashSet<CustomColumnEnum<?>>(samples.get(0).getCustomColumns().keySet());

        for (ExperimentalSample es : samples) {
            commonSampleColumnEnums.retainAll(es.getSampleColumns().keySet());
            commonCustomColumnEnums.retainAll(es.getCustomColumns().keySet());
        }

        final ProbeIdSet usedProbeIds;
        final Set<String> unusedProbeIds;

        // The first sample decides for all samples whether a missing feature counts as not
        // expressed or as a missing value.
        ExperimentalSample firstSample = samples.get(0);

        // 10% of progress goes to finding probe ids and 90% to extracting the samples.
        Activity findProbeIds = pm.getChildActivity(0.1);
        Activity extractSamples = pm.getChildActivity(0.9);

        // Not expressed: the union of all probe ids is kept, since a sample lacking an id simply
        // did not express it. Missing value: only ids present in every sample are kept.
        if (firstSample.missingFeatureMeansNotExpressed()) {
            // missing feature means not expressed
            Pair<ProbeIdSet, Set<String>> pair = getAllUniqueProbeIds(samples, findProbeIds);
            usedProbeIds = pair.left();
            unusedProbeIds = pair.right();
        } else {
            // missing feature means missing value
            Pair<ProbeIdSet, Set<String>> pair = getCommonUniqueProbeIds(samples, findProbeIds);
            usedProbeIds = pair.left();
            unusedProbeIds = pair.right();
        }
        // An empty probe id set leaves nothing to compare, for example when an intersection of
        // samples shares no id.
        if (usedProbeIds.isEmpty()) {
            throw new IncomparableSamplesException();
        }

        List<ExperimentalSample> resultSamples = new ArrayList<ExperimentalSample>(samples.size());
        for (ExperimentalSample sample : samples) {
            // Each sample is cut down to the common columns and reordered to usedProbeIds. Each
            // sample gets an equal share of the extraction budget: with 4 samples, a quarter each.
            resultSamples.add(sample.createPermutedSubsample(
                    commonSampleColumnEnums, commonCustomColumnEnums, usedProbeIds, includeAuxRowData,
                    extractSamples.getChildActivity(1.0 / samples.size())));
            // Stop is checked after each sample, so at most one extraction runs after a stop
            // request.
            pm.checkStop();
        }
        return Pair.of(resultSamples, unusedProbeIds);
    }

    /**
     * Returns one name per sample, in sample order. It tries three levels: plain names, then
     * parent-prefixed names, then serial suffixes.
     */
    public List<String> getUniqueSamplesNames(List<ExperimentalSample> samples) {

        Set<String> sampleNames = new LinkedHashSet<String>();

        boolean namesAreUnique = true;
        for (ExperimentalSample sample : samples) {
            // A sample whose container object is itself an ExperimentalSample is named by that
            // container rather than by itself.
            if (sample.getContainerObject() instanceof ExperimentalSample) {
                sample = (ExperimentalSample) sample.getContainerObject();
            }
            // Set.add returns false for a repeat, so the flag is cleared at the first duplicate.
            // The loop still runs to the end.
            namesAreUnique &= sampleNames.add(sample.getName());
        }

        // When all names are distinct, the LinkedHashSet holds one name per sample in insertion
        // order. If any name repeats, every sample is renamed, not just the duplicates. The
        // fallbacks use the sample itself, not the container substitution above.
        if (namesAreUnique) {
            // All names are fine
            return new ArrayList<String>(sampleNames);
        }

        // List where duplicate names have parent name added as prefix
        List<String> uniqueNames = getParentPrefixedNames(samples);

        // Check that no duplicates are left
        if (new HashSet<String>(uniqueNames).size() < uniqueNames.size()) {
            // Duplicates are still around, number things serially.
            return getSerialSuffixedNames(samples);
        }

        // Parent-prefixed names are returned only when they are all distinct; otherwise the
        // serial-suffixed names are returned.
        return uniqueNames;
    }

    /**
     * A sample with no parent keeps its own name. Otherwise the parent's name is prefixed with an
     * underscore, so parent "Run1" and sample "S" give "Run1_S".
     */
    private static List<String> getParentPrefixedNames(List<ExperimentalSample> samples) {
        return MappedCollections.oneWayMappedList(samples, new Mapper<ClcObject, String>() {
            @Override public String getMappingOf(ClcObject source) {
                PersistenceContainer pc = source.getParent();
                if (pc == null) {
                    return source.getName();
                }
                return pc.getName() + "_" + source.getName();
            }
        });
    }

    /**
     * The counter lives in the anonymous mapper. It starts at 0 and is pre-incremented, so each
     * call numbers from 1 in the order the mapper is called. For [S, S, T] in that order this
     * gives [S-1, S-2, T-3].
     */
    private static List<String> getSerialSuffixedNames(List<ExperimentalSample> samples) {
        return MappedCollections.mapDetached(samples, new Mapper<ClcObject, String>() {
            private int serialNo;
            @Override public String getMappingOf(ClcObject source) {
                return source.getName() + "-" + ++serialNo;
            }
        });
    }

    /**
     * Opens one probe id iterator per sample, in sample order, and keeps only the ids that all
     * samples share.
     */
    private static Pair<ProbeIdSet, Set<String>> getCommonUniqueProbeIds(List<ExperimentalSample> samples, Activity activity)
            throws InterruptedException {

        List<Iterator<String>> probeIdLists = new ArrayList<Iterator<String>>(samples.size());

        for (int i = 0, n = samples.size(); i < n; i++) {
            probeIdLists.add(samples.get(i).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator());
        }

        return getProbeIdIntersection(probeIdLists, activity);
    }

    /**
     * Needs at least one list, because the first list seeds the result. Ids handed to unusedTarget
     * by fromProbeIds and by intersect go into a TreeSet, so the returned unused set is sorted and
     * holds each id once.
     */
    static Pair<ProbeIdSet, Set<String>> getProbeIdIntersection(List<Iterator<String>> probeIdLists, Activity activity)
            throws InterruptedException {

        Set<String> unusedProbeIds = new TreeSet<String>();
        Target<String> unusedTarget = Targets.collectionTarget(unusedProbeIds);

        ProbeIdSet intersection = ProbeIdSetImpl.fromProbeIds(probeIdLists.get(0), unusedTarget);
        for (int i = 1, n = probeIdLists.size(); i < n; i++) {
            activity.checkStop();
            // Progress is i/n before each merge. With 4 lists it reports 0.25, 0.5, 0.75 and then
            // 1.0 after the loop.
            activity.setProgress( ((double) i) / n);
            // Each pass narrows the running intersection with the next sample's ids. Ids dropped
            // here are added to the shared unused set.
            intersection = intersection.intersect(ProbeIdSetImpl.fromProbeIds(probeIdLists.get(i), unusedTarget), unusedTarget);
        }
        activity.setProgress(1.0);
        return Pair.of(intersection, unusedProbeIds);
    }

    /**
     * Opens one probe id iterator per sample, like getCommonUniqueProbeIds, but merges them into a
     * union.
     */
    private static Pair<ProbeIdSet, Set<String>> getAllUniqueProbeIds(List<ExperimentalSample> samples, Activity activity)
            throws InterruptedException {

        List<Iterator<String>> probeIdLists = new ArrayList<Iterator<String>>(samples.size());

        for (int i = 0, n = samples.size(); i < n; i++) {
            probeIdLists.add(samples.get(i).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator());
        }

        return getProbeIdUnion(probeIdLists, activity);
    }

    /**
     * Mirrors getProbeIdIntersection. union takes no unused target, so the unused set holds only
     * what fromProbeIds reports for each list.
     */
    static Pair<ProbeIdSet, Set<String>> getProbeIdUnion(List<Iterator<String>> probeIdLists, Activity activity)
            throws InterruptedException {

        Set<String> unusedProbeIds = new TreeSet<String>();
        Target<String> unusedTarget = Targets.collectionTarget(unusedProbeIds);

        ProbeIdSet union = ProbeIdSetImpl.fromProbeIds(probeIdLists.get(0), unusedTarget);
        for (int i = 1, n = probeIdLists.size(); i < n; i++) {
            activity.checkStop();
            activity.setProgress( ((double) i) / n);
            // The running union grows with each sample's ids. Progress is reported as in the
            // intersection.
            union = union.union(ProbeIdSetImpl.fromProbeIds(probeIdLists.get(i), unusedTarget));
        }
        activity.setProgress(1.0);
        return Pair.of(union, unusedProbeIds);
    }

    /**
     * The name is set and the mean and present-count columns are installed inside one no-undo
     * block, after the group is built from its members and pair map.
     */
    private static ExperimentalGroup createGroupWithMeans(String name, List<ExperimentalSample> samples, Map<String, ExperimentalSample> pairToSampleMap) {
        ExperimentalGroupImpl group = new ExperimentalGroupImpl(samples, pairToSampleMap);

        group.startNoUndoBlock();
        group.setName(name);
        ExperimentalGroupTools.installMeansOfSampleValues(group);
        ExperimentalGroupTools.installPresentCount(group);
        group.endNoUndoBlock();

        return group;
    }

    /**
     * The name is set inside a no-undo block, after the factor is built from its groups.
     */
    private static ExperimentalFactor createFactor(String name, List<ExperimentalGroup> groups) {
        ExperimentalFactor factor = new ExperimentalFactorImpl(groups);

        factor.startNoUndoBlock();
        factor.setName(name);
        factor.endNoUndoBlock();

        return factor;
    }

    private static Experiment createExperiment(List<ExperimentalFactor> factors, Genome genome) {
        return new ExperimentImpl(factors, genome);
    }

    @Override
    public AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum analysisEnum, List<? extends Experimental> experimentals, Object... otherParams) {
        // The extra parameters are kept on the key together with the analysis enum and the
        // experimentals it ran on.
        return new AnalysisKeyImpl(experiment, analysisEnum, experimentals, otherParams);
    }

    /**
     * Creates an AnalysisKey for an analysis on an experiment.
     * Returns the expected key for the given re-run analysis of an experiment, that is with identical parameters.
     * @param experiment the Experiment from which the Analysis starts
     * @param analysisEnum the CustomAnalysisEnum for the analysis
     * @return a key for search in an experiment
     */
    public AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum analysisEnum) {
        // A key with no experimentals and no extra parameters, for looking up an analysis run on
        // the experiment as a whole.
        return new AnalysisKeyImpl(experiment, analysisEnum, Collections.<Experimental>emptyList());
    }

    /**
     * Only AnalysisKeyImpl can be rebound to the cloned experiment and its mapped child ids. Any
     * other key is returned unchanged.
     */
    static AnalysisKey createAnalysisKeyClone(AnalysisKey original, Experiment clonedExperiment, Map<String, String> originalToClonedChildIds) {
        if (original instanceof AnalysisKeyImpl) {
            return ((AnalysisKeyImpl) original).createObject(clonedExperiment, originalToClonedChildIds);
        }
        return original;
    }

    public <R,C> HeatMapBuilder<R,C> createHeatMapBuilder(Class<R> rowClass, Class<C> columnClass) {
        // The class arguments only fix the type parameters. They are not passed to the builder.
        return new HeatMapBuilderImpl<R,C>();
    }

    public ClcObject createGseaTestResult(List<String> catNames,
                                          List<String> catDescriptions,
                                          List<Integer> catSizes,
                                          List<Double> testStatistics,
                                          List<Double> nominalPValuesLowerTail,
                                          List<Double> nominalPValuesUpperTail) {

        // The six lists are passed on in the same order as the parameters. Each index describes
        // one category.
        return new GSEATestResult(catNames, catDescriptions, catSizes, testStatistics, nominalPValuesLowerTail, nominalPValuesUpperTail);
    }

    public ClcObject createHyperGeometricTestResult(List<String> catNames,
                                                    List<String> catDescriptions,
                                                    List<Integer> catSizes,
                                                    List<Integer> catCounts,
                                                    List<Integer> expectedCounts,
                                                    List<Integer> observedMinusExpectedCounts,
                                                    List<Double> pValues) {

        // Each index across the seven lists describes one category, as with the GSEA result.
        return new HyperGeometricTestsResult(catNames, catDescriptions, catSizes, catCounts, expectedCounts, observedMinusExpectedCounts, pValues);
    }

    
    static <T> Column<T> createDetachedClone(Column<T> column) {
        // A detached clone is a lazy clone with no parent reference.
        return createLazyClone(null, column);
    }

    static <T> Column<T> createAttachedClone(LazyReference<?> lazyReferenceParent, Column<T> column) {
        // The clone is tied to the given lazy reference parent.
        return createLazyClone(lazyReferenceParent, column);
    }

    /**
     * The runtime type of the column picks the lazy class, so double and integer columns stay
     * DoubleColumn or IntegerColumn and every other column becomes a LazyColumn. A null column
     * gives a null clone.
     */
    static <T> Column<T> createLazyClone(LazyReference<?> lazyReferenceParent, Column<T> column) {
        if (column == null) {
            return null;
        }
        if (column instanceof DoubleColumn) {
            return (Column<T>) LazyDoubleColumn.createFromColumn(lazyReferenceParent, (DoubleColumn) column);
        }
        if (column instanceof IntegerColumn) {
            return (Column<T>) LazyIntegerColumn.createFromColumn(lazyReferenceParent, (IntegerColumn) column);
        }
        return LazyColumn.createFromColumn(lazyReferenceParent, column);
    }

    /**
     * Keeps only the rows whose indices are in selection, in ascending order, because the set is
     * sorted. A null selection gives a full clone, and a null column gives null.
     */
    static <T> Column<T> createLazyCloneSelection(LazyReference<?> lazyReferenceParent,
                                                  final Column<T> column,
                                                  final SortedSet<Integer> selection) {

        if (column == null) {
            return null;
        }
        if (selection == null) {
            return createLazyClone(lazyReferenceParent, column);
        }
        //noinspection unchecked
        if (column instanceof DoubleColumn) {
            // The iterator moves the column's cursor to each selected index and reads one value.
            // For example, selection {2, 5} yields rows 2 and 5, and the clone's length is
            // selection.size(), here 2.
            return (Column<T>) LazyDoubleColumn.createFromIterator(lazyReferenceParent, new DoubleIterator() {
                final MovableDoubleIterator inner = ((DoubleColumn) column).getMovableDoubleIterator();
                final Iterator<Integer> selector = selection.iterator();

                @Override public boolean hasNext() {
                    return selector.hasNext();
                }

                @Override public double next() {
                    Integer next = selector.next();
                    inner.moveTo(next);
                    return inner.next();
                }
            }, selection.size());
        }
        //noinspection unchecked
        if (column instanceof IntegerColumn) {
            // Same selection walk as the double case, using the column's integer iterator so
            // values stay int.
            return (Column<T>) LazyIntegerColumn.createFromIterator(lazyReferenceParent, new IntegerIterator() {
                final MovableIntegerIterator inner = ((IntegerColumn) column).getMovableIntegerIterator();
                final Iterator<Integer> selector = selection.iterator();

                @Override public boolean hasNext() {
                    return selector.hasNext();
                }

                @Override public int next() {
                    Integer next = selector.next();
                    inner.moveTo(next);
                    return inner.next();
                }
            }, selection.size());
        }
        //noinspection unchecked
        return LazyColumn.createFromIterator(lazyReferenceParent,
                IteratorTools.getSelectionIterator(column.getMovableObjectIterator(), selection), selection.size());
    }

    /**
     * Reorders the rows through the permutation. An identity permutation gives a full clone, and a
     * null column gives null. The inverse maps each new row index to its old index.
     */
    static <T> Column<T> createLazyClonePermutation(LazyReference<?> lazyReferenceParent,
                                                    final Column<T> column,
                                                    final Permutation permutation, final DefaultValueProvider<T> defaultValueProvider) {

        if (column == null) {
            return null;
        }
        if (permutation.isIdentity()) {
            return createLazyClone(lazyReferenceParent, column);
        }
        // The clone's length comes from the permutation and can differ from the source length. New
        // rows with no source row are filled from defaultValueProvider.
        final int newLength = permutation.getNewLength();
        final Permutation inv = permutation.getInverse();
        //noinspection unchecked
        if (column instanceof DoubleColumn) {
            return (Column<T>) LazyDoubleColumn.createFromIterator(lazyReferenceParent, new DoubleIterator() {
                final MovableDoubleIterator inner = ((DoubleColumn) column).getMovableDoubleIterator();
                int newIndex = 0;

                @Override public boolean hasNext() {
                    return newIndex < newLength;
                }

                @Override public double next() {
                    // newIndex is incremented before the default lookup, so newIndex - 1 is the
                    // row being produced. For example, with inv.getNewId(3) = -1 the provider is
                    // asked for row 3.
                    int next = inv.getNewId(newIndex++);
                    if (next < 0) {
                        Double defaultValue = (Double) defaultValueProvider.getDefaultValue(newIndex - 1);
                        // A negative index means the new row has no source row. A null default
                        // becomes 0.0 so a primitive double can be returned.
                        return defaultValue == null ? 0.0 : defaultValue;
                    }
                    inner.moveTo(next);
                    return inner.next();
                }
            }, newLength);
        }
        //noinspection unchecked
        if (column instanceof IntegerColumn) {
            return (Column<T>) LazyIntegerColumn.createFromIterator(lazyReferenceParent, new IntegerIterator() {
                final MovableIntegerIterator inner = ((IntegerColumn) column).getMovableIntegerIterator();
                int newIndex = 0;

                @Override public boolean hasNext() {
                    return newIndex < newLength;
                }

                @Override public int next() {
                    int next = inv.getNewId(newIndex++);
                    if (next < 0) {
                        Integer defaultValue = (Integer) defaultValueProvider.getDefaultValue(newIndex - 1);
                        // Same as the double case, but a null default becomes 0.
                        return defaultValue == null ? 0 : defaultValue;
                    }
                    inner.moveTo(next);
                    return inner.next();
                }
            }, newLength);
        }
        //noinspection unchecked
        return LazyColumn.createFromIterator(lazyReferenceParent, new Iterator<T>() {
            final MovableObjectIterator<T> inner = column.getMovableObjectIterator();
            int newIndex = 0;

            @Override public boolean hasNext() {
                return newIndex < newLength;
            }

            @Override public T next() {
                int next = inv.getNewId(newIndex++);
                if (next < 0) {
                    // Object columns pass a null default through unchanged.
                    return defaultValueProvider.getDefaultValue(newIndex - 1);
                }
                inner.moveTo(next);
                return inner.next();
            }

            // The iterator is read-only. Rows can only be produced, not removed.
            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        }, newLength);
    }
    
    /**
     * Returns a list of resolvables.
     * @return a list of Resolvables for the kinds of objects that this factory is responsible for.
     */
    public static List<Resolvable> getResolvables() {

        // Load the column and analysis enum classes so that their static initializers run.
        try {
            // A failure to load is only logged. The resolvable list below is still built and
            // returned.
            Class.forName(ExpressionAnnotationColumnEnum.class.getName());
            Class.forName(StatisticalAnalysisColumnEnum.class.getName());
            Class.forName(StatisticalAnalysisEnum.class.getName());
            Class.forName(ExperimentalTools.SetupExperimentAnalysisColumnEnum.class.getName());
            Class.forName(ExperimentalTools.SetupExperimentAnalysisEnum.class.getName());
            Class.forName(SmallRnaExperimentColumnEnum.class.getName());
            Class.forName(SmallRnaExperimentAnalysisEnum.class.getName());
        } catch (ClassNotFoundException e) {
            LOGGER.error("", e);
        }

        // Each entry pairs a persisted value class with a factory for the empty object it restores
        // into, and each getReplaceable call builds a new object. Several value class versions map
        // to the same object; for example, four versions map to ExperimentImpl.
        return CreateList
                .<Resolvable>with(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new AnalysisKeyImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return AnalysisKeyImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new AnalysisKeyImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return AnalysisKeyImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new AnnotationArrayImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return AnnotationArrayImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new AnnotationArrayImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return AnnotationArrayImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new CustomColumnsMap<>();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return CustomColumnsMapValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentalFactorImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentalFactorImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentalGroupImpl.GroupColumnsMap();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentalGroupColumnsMapValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentalGroupImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentalGroupImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new AbstractExperimentalSample.SampleColumnsMap();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentalSampleColumnsMapValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentImplValue3.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExperimentImplValue4.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExpressionArrayImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExpressionArrayImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new ExpressionArrayImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return ExpressionArrayImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new GSEATestResult();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return GSEATestResultValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new HeatMapImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return HeatMapImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new HyperGeometricTestsResult();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return HyperGeometricTestResultValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new LazyColumn<Object>();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return LazyColumnValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new LazyDoubleColumn();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return LazyDoubleColumnValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new LazyIntegerColumn();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return LazyIntegerColumnValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new SmallRnaSampleImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return SmallRnaSampleValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new SmallRnaAnnotatedSampleImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return SmallRnaAnnotatedSampleValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new SmallRnaReferenceSampleImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return SmallRnaReferenceSampleValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new SmallRnaMatureSampleImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return SmallRnaMatureSampleValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return RnaSeqExperimentImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return RnaSeqSampleValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleStatistics();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return RnaSeqSampleStatisticsValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleStatistics();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return RnaSeqSampleStatisticsValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new TagBasedRnaSeqSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return TagBasedRnaSeqSampleImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new TagBasedRnaSeqSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return TagBasedRnaSeqSampleImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new TrackBasedExpressionSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return TrackBasedExpressionSampleImplValue2.class;
                    }
                })
                .and(new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        return new TranscriptLevelExpressionSampleImpl();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        return TranscriptLevelExpressionSampleImplValue.class;
                    }
                })
                .and(new Resolvable() {
                    @Override public Replaceable getReplaceable() {
                        return new VirtualTagsAnnotationArrayImpl();
                    }

                    @Override public Class<?> getValueObjectClass() {
                        return VirtualTagsAnnotationArrayImplValue.class;
                    }
                })
                .done();
    }

    @Override
    public TrackBasedExpressionSampleBuilder createTrackBasedExpressionSampleBuilder() {
        // Returns a new builder on each call, as the other builder factories do.
        return new TrackBasedExpressionSampleBuilderImpl();
    }

    /**
     * Returns the first non-null genome in sample order. It returns null when samples is empty or
     * no sample has a genome.
     */
    private static Genome getGenome(List<ExperimentalSample> samples) {
        for (ExperimentalSample sample : samples) {
            if (sample.getGenome() != null) {
                return sample.getGenome();
            }
        }
        return null;
    }
}
