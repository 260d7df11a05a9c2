package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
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
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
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
import com.zalvevio.api.main.base.data.experiment.HyperGeometricTestsResult;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SetupExperimentColumnPromotion;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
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
 * Implementation of ExperimentFactory.
 */
public final class ExperimentFactoryImpl extends ExperimentFactory {

    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, ExperimentFactoryImpl.class.getSimpleName());
    public static final int UNOBFUSCATED = 0;

    @Override
    public ExpressionArray createExpressionArray(int rows) {
        return new ExpressionArrayImpl(rows);
    }

    @Override
    public AnnotationArrayBuilder createAnnotationArrayBuilder(AnnotationColumnEnum columnEnum){
        return new AnnotationArrayBuilderImpl(columnEnum);
    }

    @Override
    public SmallRnaSampleBuilder createSmallRnaSampleBuilder() {
        return new SmallRnaSampleBuilderImpl();
    }

    @Override
    public SmallRnaAnnotatedSampleBuilder createSmallRnaAnnotatedSampleBuilder(SmallRnaSample radSample, boolean hasReference, boolean hasMatureSample) {
        // Only SmallRnaSampleImpl is accepted. A null sample also fails instanceof and is rejected
        // here.
        if (!(radSample instanceof SmallRnaSampleImpl)) {
            throw new IllegalArgumentException("Unknown implementation of SmallRnaSample: " + radSample);
        }
        return new SmallRnaAnnotatedSampleBuilderImpl((SmallRnaSampleImpl) radSample, hasReference, hasMatureSample);
    }

    @Override
    public SmallRnaAnnotatedExperimentBuilder createSmallRnaAnnotatedExperimentBuilder(Experiment radExperiment, boolean hasReference, boolean hasMatureSample) {
        // Every sample must be a SmallRnaSampleImpl; an experiment with no samples passes this
        // check.
        for (ExperimentalSample sample : radExperiment.getSamples()) {
            if (!(sample instanceof SmallRnaSampleImpl)) {
                throw new IllegalArgumentException("Unknown implementation of SmallRnaSample: " + sample);
            }
        }
        return new SmallRnaAnnotatedExperimentBuilderImpl(radExperiment, hasReference, hasMatureSample);
    }

    @Override
    public SmallRnaReferenceSampleBuilder createSmallRnaReferenceSampleBuilder(boolean hasMatureSample) {
        return new SmallRnaReferenceSampleBuilderImpl(hasMatureSample);
    }

    @Override
    public SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean hasReference) {
        return new SmallRnaMatureSampleBuilderImpl(hasReference);
    }

    @Override
    public SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean hasReference, ExpressionView.View isomirView) {
        return new SmallRnaMatureSampleBuilderImpl(hasReference, isomirView);
    }

    @Override
    public AnnotationArray createAnnotationArray(int size) {
        return new AnnotationArrayImpl(size);
    }

    @Override
    public AnnotationArray createVirtualTagsAnnotationArray(int size) {
        return new VirtualTagsAnnotationArrayImpl(size);
    }

    /**
     * Builds an experiment with one factor per name in listOfFactorNames, in that order. For each
     * factor, every sample must be mapped to a group name, and the groups follow that factor's
     * order list. Samples are not paired here, so each group gets an empty pair map.
     */
    public Experiment createUnpairedExperiment(List<ExperimentalSample> listOfSamples,
            List<String> listOfFactorNames,
            Map<String, Map<ExperimentalSample, String>> factorNameAndSampleToGroupNameMap,
            Map<String, List<String>> factorToListOfGroupNamesInOrderMap, Activity activity) throws InterruptedException {

        // A list such as ["time", "dose", "time"] gives a set of 2 against a list of 3 and is
        // rejected below.
        final Set<String> listOfFactorNamesAsSet = new HashSet<String>(listOfFactorNames);

        //check that factor names are unique
        if (listOfFactorNames.size() != listOfFactorNamesAsSet.size()) {
            throw new IllegalArgumentException("Duplicate factor names not allowed");
        }

        //check that the factor names in listOfFactorNames
        //is equal to the factors names in factorNameAndSampleToGroupNameMap and
        // factorToListOfGroupNamesInOrderMap
        if (!listOfFactorNamesAsSet.equals(factorNameAndSampleToGroupNameMap.keySet())) {
            throw new IllegalArgumentException("factor name mismatch between factorNames "
                    + listOfFactorNames
                    + " and factorNameAndSampleToGroupNameMap "
                    + factorNameAndSampleToGroupNameMap.keySet());
        }
        if (!listOfFactorNamesAsSet.equals(factorToListOfGroupNamesInOrderMap.keySet())) {
            throw new IllegalArgumentException("factor name mismatch between factorNames "
                    + listOfFactorNames
                    + " and factorToListOfGroupNamesInOrderMap "
                    + factorToListOfGroupNamesInOrderMap.keySet());
        }

        //check samples
        for (Map.Entry<String, Map<ExperimentalSample, String>> entry : factorNameAndSampleToGroupNameMap
                .entrySet()) {
            String factorName = entry.getKey();
            Map<ExperimentalSample, String> sampleToGroupNameMap = entry.getValue();


            // Together with the size check below, this requires the map's key set to hold exactly
            // the listed samples.
            if (!sampleToGroupNameMap.keySet().containsAll(listOfSamples)) {
                Set<ExperimentalSample> missingSamples = new HashSet<ExperimentalSample>(
                        listOfSamples);
                missingSamples.removeAll(sampleToGroupNameMap.keySet());
                throw new IllegalArgumentException(
                        "Some samples are not present as keys in sample to group names map for factor '"
                        + factorName
                        + "': "
                        + missingSamples);
            }
            // After containsAll has passed, a size difference can only mean extra keys, and those
            // are reported here.
            if (listOfSamples.size() != sampleToGroupNameMap.size()) {
                Set<ExperimentalSample> superfluousSamples = new HashSet<ExperimentalSample>(
                        sampleToGroupNameMap.keySet());
                superfluousSamples.removeAll(listOfSamples);
                throw new IllegalArgumentException(
                        "Superfluous samples appear as keys in sample to group names map for factor: '"
                        + factorName
                        + "': "
                        + superfluousSamples);
            }
        }

        // The experiment takes the first non-null genome in sample order.
        Genome theGenome = findGenome(listOfSamples);

        //now lets construct the experiment;
        //first lets construct the part describing the factors and groups
        List<ExperimentalFactor> theFactors = new ArrayList<ExperimentalFactor>();
        for (String factorName : listOfFactorNames) {
            Map<ExperimentalSample, String> sampleToGroupMap = factorNameAndSampleToGroupNameMap.get(
                    factorName);

            //first lets reverse the map
            Map<String, List<ExperimentalSample>> groupToSampleMap
                    = new HashMap<String, List<ExperimentalSample>>();
            // Samples are added to their group in the iteration order of the caller's map.
            for (Map.Entry<ExperimentalSample, String> entry : sampleToGroupMap.entrySet()) {
                String groupName = entry.getValue();
                List<ExperimentalSample> samplesForGroup
                        = groupToSampleMap.get(groupName);
                if (samplesForGroup == null) {
                    samplesForGroup = new ArrayList<ExperimentalSample>();
                    groupToSampleMap.put(groupName, samplesForGroup);
                }
                samplesForGroup.add(entry.getKey());
            }

            //construct from the reversed map
            //using the correct order of group names

            //first we need the list of experiment groups (in correct order)
            final List<ExperimentalGroup> theGroups = new ArrayList<ExperimentalGroup>();

            List<String> groupNamesForFactorInOrder = factorToListOfGroupNamesInOrderMap.get(
                    factorName);
            // Only names in the order list become groups. A listed name with no samples is skipped
            // rather than producing an empty group.
            for (int i = 0; i < groupNamesForFactorInOrder.size(); i++) {
                String groupName = factorToListOfGroupNamesInOrderMap.get(factorName).get(i);
                List<ExperimentalSample> samples = groupToSampleMap.get(groupName);
                if(samples!=null)
                {
                    final Map<String, ExperimentalSample> pairs = Collections.emptyMap();
                    final ExperimentalGroup g = createExperimentalGroup(groupName, samples, pairs);
                    theGroups.add(g);
                }

            }
            final ExperimentalFactor f = createExperimentalFactor(factorName, theGroups);
            theFactors.add(f);

        }

        //construct experiment
        Experiment experiment = createExperiment(theFactors, theGenome);
        installExperimentColumns(experiment, activity);
        return experiment;
    }

    /**
     * Builds a single-factor experiment in which each group holds one sample per pair name. Every
     * listed sample must be a key of both maps, and no other keys may appear. Group order follows
     * groupNamesInOrder.
     */
    public Experiment createPairedExperiment(List<ExperimentalSample> listOfSamples, String factorName, Map<ExperimentalSample, String> sampleToGroupNameMap, Map<ExperimentalSample, String> samplesToPairNameMap, List<String> groupNamesInOrder, Activity activity) throws InterruptedException {
        // Together with the size check below, this requires the key set to hold exactly the listed
        // samples.
        if (!sampleToGroupNameMap.keySet().containsAll(listOfSamples)) {
            Set<ExperimentalSample> missingSamples = new HashSet<ExperimentalSample>(listOfSamples);
            missingSamples.removeAll(sampleToGroupNameMap.keySet());
            throw new IllegalArgumentException("Some samples are not present as keys in sample to group names map: " + missingSamples);
        }
        if (listOfSamples.size() != sampleToGroupNameMap.size()) {
            Set<ExperimentalSample> superfluousSamples = new HashSet<ExperimentalSample>(sampleToGroupNameMap.keySet());
            superfluousSamples.removeAll(listOfSamples);
            throw new IllegalArgumentException("Superfluous samples appear as keys in sample to group names map: " + superfluousSamples);
        }
        if (!samplesToPairNameMap.keySet().containsAll(listOfSamples)) {
            Set<ExperimentalSample> missingSamples = new HashSet<ExperimentalSample>(listOfSamples);
            missingSamples.removeAll(samplesToPairNameMap.keySet());
            throw new IllegalArgumentException("Some samples are not present as keys in sample to pair map: " + missingSamples);
        }
        if (listOfSamples.size() != samplesToPairNameMap.size()) {
            Set<ExperimentalSample> superfluousSamples = new HashSet<ExperimentalSample>(samplesToPairNameMap.keySet());
            superfluousSamples.removeAll(listOfSamples);
            throw new IllegalArgumentException("Superfluous samples appear as keys in sample to pair map: " + superfluousSamples);
        }

        Genome theGenome = findGenome(listOfSamples);

        //first we construct helper datastructures
        int groupCount = new HashSet<String>(sampleToGroupNameMap.values()).size();
        int pairCount = new HashSet<String>(samplesToPairNameMap.values()).size();
        if (groupCount * pairCount != listOfSamples.size()) {
            throw new IllegalArgumentException("Sample count (" + listOfSamples.size() + ") must be equal to pair count x group count (" + pairCount + "x" + groupCount + ")");
        }
        Map<String, List<ExperimentalSample>> groupToSamples = new HashMap<String, List<ExperimentalSample>>(groupCount);
        Map<String, Map<String, ExperimentalSample>> pairToSamplePerGroup = new HashMap<String, Map<String, ExperimentalSample>>(groupCount);
        for (ExperimentalSample experimentalSample : listOfSamples) {
            //groupToSamples
            String group = sampleToGroupNameMap.get(experimentalSample);
            List<ExperimentalSample> samples = groupToSamples.get(group);
            if (samples == null) {
                samples = new ArrayList<ExperimentalSample>(pairCount);
                groupToSamples.put(group, samples);
            }
            samples.add(experimentalSample);

            //pairToSamplePerGroup
            Map<String, ExperimentalSample> pairToSample = pairToSamplePerGroup.get(group);
            if (pairToSample == null) {
                pairToSample = new HashMap<String, ExperimentalSample>(pairCount);
                pairToSamplePerGroup.put(group, pairToSample);
            }
            // Two samples of one group with the same pair name collide here, and the later
            // replaces the earlier. Such a group ends up with fewer than pairCount pairings.
            pairToSample.put(samplesToPairNameMap.get(experimentalSample), experimentalSample);
        }

        //now lets go build everything
        List<ExperimentalGroup> experimentGroups = new ArrayList<ExperimentalGroup>(groupCount);
        for (int i = 0; i < groupNamesInOrder.size(); i++) {
            String groupName = groupNamesInOrder.get(i);
            List<ExperimentalSample> samples = groupToSamples.get(groupName);
            // Catches uneven groups, for example 12 samples split 5/4/3 over 3 groups with 4
            // pairs.
            if (samples.size() != pairCount) {
                throw new IllegalArgumentException("Group " + groupName + " has wrong sample count. Expected " + pairCount + ", was " + samples.size() + ": " + samples);
            }
            Map<String, ExperimentalSample> pairing = pairToSamplePerGroup.get(groupName);
            // Catches a group whose samples repeat a pair name. pairNames lists the pair names the
            // group does have.
            if (pairing.size() != pairCount) {
                Set<String> pairNames = new HashSet<String>(samplesToPairNameMap.values());
                pairNames.retainAll(pairing.keySet());
                throw new IllegalArgumentException("Group " + groupName + " does not have samples with pairs " + pairNames);
            }
            experimentGroups.add(createExperimentalGroup(groupName, samples, pairing));
        }

        ExperimentalFactor factor = createExperimentalFactor(factorName, experimentGroups);

        Experiment experiment = createExperiment(Collections.singletonList(factor), theGenome);
        installExperimentColumns(experiment, activity);
        return experiment;

    }

    /**
     * Rebuilds the experiment's design on other samples. Each source sample is replaced by its
     * image in resamplingMap and keeps its group, pair name and factor. The map's keys must be
     * exactly the source samples. Half of the activity is handed to the rebuilding.
     */
    @Override
    public Experiment createResampledExperiment(Experiment experiment, Map<ExperimentalSample, ExperimentalSample> resamplingMap, final Activity activity)
            throws InterruptedException {
        final List<ExperimentalSample> source = experiment.getSamples();
        if (!(resamplingMap.size() == source.size() && resamplingMap.keySet().containsAll(source))) {
            throw new IllegalArgumentException("Resampling must contain entry for each source sample, and nothing else");
        }
        final List<ExperimentalSample> samples = new ArrayList<ExperimentalSample>(source.size());
        for (ExperimentalSample s : source) {
            // samples keeps the source order, with each sample replaced by its image.
            samples.add(resamplingMap.get(s));
        }
        final Map<?, ?> oldGroups = experiment.getGroupStructure();
        if (experiment.samplesArePaired()) {
            final ExperimentalFactor factor = experiment.getFactors().get(UNOBFUSCATED);
            // LinkedHashMaps keep the source sample order.
            final Map<ExperimentalSample, String> sampleToGroupName = new LinkedHashMap<ExperimentalSample, String>(samples.size());
            final Map<ExperimentalSample, String> samplesToPairName = new LinkedHashMap<ExperimentalSample, String>(samples.size());
            for (ExperimentalSample s : source) {
                final ExperimentalSample newSample = resamplingMap.get(s);
                // getGroupStructure is read as factor to (sample to group). The group is looked up
                // for the old sample and stored under its replacement.
                final ExperimentalGroup oldGroup = (ExperimentalGroup) ((Map<?, ?>) oldGroups.get(factor)).get(s);
                sampleToGroupName.put(newSample, oldGroup.getName());
                samplesToPairName.put(newSample, experiment.getPairing().get(s));
            }
            final List<String> groupsInOrder = MappedCollections.mapDetached(factor.getGroups(), new Mapper<ExperimentalGroup, String>() {

                @Override
                public String getMappingOf(ExperimentalGroup object) {
                    return object.getName();
                }
            });
            // The rebuilt paired factor is named "Implicit factor", whatever the old factor was
            // called.
            return createPairedExperiment(samples, "Implicit factor", sampleToGroupName, samplesToPairName, groupsInOrder, activity.getChildActivity(0.5));
        } else {
            final List<ExperimentalFactor> oldFactors = experiment.getFactors();
            final List<String> factorNames = new ArrayList<String>(oldFactors.size());
            final Map<String, Map<ExperimentalSample, String>> factorNameAndSampleToGroupNameMap = new LinkedHashMap<String, Map<ExperimentalSample, String>>(oldFactors.size());
            final Map<String, List<String>> factorToListOfGroupNamesInOrderMap = new LinkedHashMap<String, List<String>>(oldFactors.size());
            for (final ExperimentalFactor factor : oldFactors) {
                factorNames.add(factor.getName());
                final List<ExperimentalGroup> oldGroupList = factor.getGroups();
                final List<String> groupNames = new ArrayList<String>(oldGroupList.size());
                // Filled group by group, so the samples of each rebuilt group keep their old
                // order.
                final Map<ExperimentalSample, String> sampleToGroupName = new LinkedHashMap<ExperimentalSample, String>(source.size());
                for (final ExperimentalGroup group : oldGroupList) {
                    groupNames.add(group.getName());
                    for (ExperimentalSample oldSample : group.getSamples()) {
                        final ExperimentalSample newSample = resamplingMap.get(oldSample);
                        sampleToGroupName.put(newSample, group.getName());
                    }
                }
                factorToListOfGroupNamesInOrderMap.put(factor.getName(), groupNames);
                factorNameAndSampleToGroupNameMap.put(factor.getName(), sampleToGroupName);
            }
            return createUnpairedExperiment(samples, factorNames, factorNameAndSampleToGroupNameMap, factorToListOfGroupNamesInOrderMap, activity.getChildActivity(0.5));
        }
    }

    /**
     * Adds derived columns after construction, all inside one no-undo block. Promotions run first,
     * so total present counts, IQR values and mean and fold-change columns are computed on an
     * experiment that already has the promoted columns. 20% of the activity goes to promotions,
     * and progress jumps to 1.0 at the end.
     */
    private void installExperimentColumns(Experiment experiment, Activity activity) throws InterruptedException {
        experiment.startNoUndoBlock();

        //check that activity was *NOT* cancelled
        activity.checkStop();
        applyColumnPromotions(experiment, activity.getChildActivity(0.2));

        ExperimentalTools.installTotalPresentCount(experiment);

        ExperimentalTools.installIQRValues(experiment);
        ExperimentalTools.installMeanAndFoldChangeColumns(experiment);

        activity.checkStop();
        activity.setProgress(1.0);
        experiment.endNoUndoBlock();
    }

    /**
     * Applies the first sample's column promotions to the whole experiment; the promotions of
     * other samples are not consulted. Requires at least one sample, and every promotion gets the
     * same activity.
     */
    private void applyColumnPromotions(Experiment experiment, Activity activity)
            throws InterruptedException {
        experiment.startNoUndoBlock();

        final ExperimentalSample sample = experiment.getSamples().get(0);
        for (SetupExperimentColumnPromotion p : sample.getColumnPromotions()) {
            p.promoteSamplesOf(experiment, activity);
        }
        experiment.endNoUndoBlock();
    }

    /**
     * Iterates rows across the given columns of one sample, in column-list order. Every column
     * must be a DoubleColumn, or the cast throws ClassCastException.
     */
    public DoubleRowIterator createRowIterator(ExperimentalSample sample, List<SampleColumnEnum<Double>> columns) {
        final List<DoubleColumn> newColumns = new ArrayList<DoubleColumn>(columns.size());
        for (SampleColumnEnum<Double> sce : columns) {
            newColumns.add((DoubleColumn) sample.getSampleColumn(sce));
        }
        return new DoubleColumnRowIterator(newColumns);
    }

    /**
     * Column order is sample-major. For samples s1, s2 and columns c1, c2, c3 the iterator sees
     * s1c1, s1c2, s1c3, s2c1, s2c2, s2c3.
     */
    @Override
    public DoubleRowIterator createRowIterator(List<ExperimentalSample> samples, List<SampleColumnEnum<Double>> columns) {
        final List<DoubleColumn> newColumns = new ArrayList<DoubleColumn>(samples.size() * columns.size());
        for (ExperimentalSample sample : samples) {
            for (SampleColumnEnum<Double> sce : columns) {
                newColumns.add((DoubleColumn) sample.getSampleColumn(sce));
            }
        }
        return new DoubleColumnRowIterator(newColumns);
    }

    /**
     * Group-major order, as in the sample-list overload: all requested columns of the first group,
     * then those of the next group. Each column must be a DoubleColumn.
     */
    public DoubleRowIterator createGroupRowIterator(List<ExperimentalGroup> groups, List<GroupColumnEnum<Double>> columns) {
        final List<DoubleColumn> newColumns = new ArrayList<DoubleColumn>(groups.size() * columns.size());
        for (ExperimentalGroup group : groups) {
            for (GroupColumnEnum<Double> sce : columns) {
                newColumns.add((DoubleColumn) group.getGroupColumn(sce));
            }
        }
        return new DoubleColumnRowIterator(newColumns);
    }

    /**
     * Covers the group's samples in group order, sample-major. Each column must be a DoubleColumn.
     */
    public DoubleRowIterator createRowIterator(ExperimentalGroup group, List<SampleColumnEnum<Double>> columns) {
        final List<DoubleColumn> newColumns = new ArrayList<DoubleColumn>();
        for (ExperimentalSample sample : group.getSamples()) {
            for (SampleColumnEnum<Double> sce : columns) {
                newColumns.add((DoubleColumn) sample.getSampleColumn(sce));
            }
        }
        return new DoubleColumnRowIterator(newColumns);
    }

    /**
     * Covers all samples of the experiment, sample-major. Each column must be a DoubleColumn.
     */
    public DoubleRowIterator createRowIterator(Experiment experiment, List<SampleColumnEnum<Double>> columns) {
        final List<DoubleColumn> newColumns = new ArrayList<DoubleColumn>();
        for (ExperimentalSample sample : experiment.getSamples()) {
            for (SampleColumnEnum<Double> sce : columns) {
                newColumns.add((DoubleColumn) sample.getSampleColumn(sce));
            }
        }
        return new DoubleColumnRowIterator(newColumns);
    }

    /**
     * Reduces the samples to a common form. Each subsample keeps only the sample and custom
     * columns present in every input, plus the probe ids chosen below. The right side of the pair
     * is the sorted probe-id set filled while the inputs were combined. Throws
     * IncomparableSamplesException when no probe id remains.
     */
    public Pair<List<ExperimentalSample>, Set<String>> createComparableSamples(
            List<ExperimentalSample> samplesIn, boolean skipAnnotations, Activity activity)
            throws InterruptedException, IncomparableSamplesException {

        if (samplesIn.size() == UNOBFUSCATED) {
            return Pair.of(
                    Collections.<ExperimentalSample>emptyList(), Collections.<String>emptySet());
        }

        // Starts from the first sample's columns and keeps only those every sample has. With
        // columns {A, B, C}, {A, C} and {C, D}, only C survives.
        Set<SampleColumnEnum<?>> sampleColumnsInAll =
                new HashSet<SampleColumnEnum<?>>(samplesIn.get(UNOBFUSCATED).getSampleColumns().
                keySet());
        Set<String> customColumnsInAll = new HashSet<String>(samplesIn.get(UNOBFUSCATED).
                getCustomColumns().keySet());
        for (ExperimentalSample sample : samplesIn) {
            sampleColumnsInAll.retainAll(sample.getSampleColumns().keySet());
            customColumnsInAll.retainAll(sample.getCustomColumns().keySet());
        }

        ExperimentalSample sampleTemplate = samplesIn.get(UNOBFUSCATED);
        // Progress is split 10% for combining probe ids and 90% for building subsamples.
        Activity unionActivity = activity.getChildActivity(0.1);
        Activity subsampleComputationActivity = activity.getChildActivity(0.9);
        final ProbeIdSet probeIdSet;
        final Set<String> allProbeIds;
        // The first sample alone decides the mode. If a missing feature means not expressed, the
        // probe ids of all samples are united; otherwise only ids found in every sample are kept.
        if (sampleTemplate.missingFeatureMeansNotExpressed()) {
            Pair<ProbeIdSet, Set<String>> pair = unionProbeIds(samplesIn, unionActivity);
            probeIdSet = pair.left();
            allProbeIds = pair.right();
        } else {
            Pair<ProbeIdSet, Set<String>> pair = intersectProbeIds(samplesIn, unionActivity);
            probeIdSet = pair.left();
            allProbeIds = pair.right();
        }
        // An empty probe set, for example from samples that share no probe id in intersect mode,
        // makes the samples incomparable.
        if (probeIdSet.isEmpty()) {
            throw new IncomparableSamplesException();
        }
        //calculate subsamples
        final List<ExperimentalSample> subsamples = new ArrayList<ExperimentalSample>(samplesIn.
                size());
        for (ExperimentalSample experimentalSample : samplesIn) {
            // Each subsample gets an equal share of the 90%, 1/n of it for n samples.
            subsamples.add(
                    experimentalSample.createPermutedSubsample(
                    sampleColumnsInAll,
                    customColumnsInAll,
                    probeIdSet,
                    skipAnnotations,
                    subsampleComputationActivity.getChildActivity(1.0 / samplesIn.size())));
            // Cancellation is checked after each sample, so a stop request takes effect between
            // subsamples.
            activity.checkStop();
        }

        return Pair.of(subsamples, allProbeIds);
    }

    /**
     * Get list of unique names for the given samples. The resulting names will have optional
     * sequential numbers appended to produce unique names if needed.
     */
    public List<String> getUniqueSamplesNames(List<ExperimentalSample> samples) {
        final Set<String> nameSet = new LinkedHashSet<String>();
        boolean allUnique = true;
        // The first pass uses the container's name when the container is itself a sample, and the
        // sample's own name otherwise.
        for (ExperimentalSample sample : samples) {
            final ClcObject object;
            if (sample.getContainerObject() instanceof ExperimentalSample) {
                // If the container object is an ExperimentalSample, use its name
                object = (ExperimentalSample) sample.getContainerObject();
            } else {
                object = sample;
            }
            // allUnique stays true only if every add found a new name. nameSet keeps sample order,
            // so when there are no duplicates its list lines up with samples.
            allUnique &= nameSet.add(object.getName());
        }
        if (allUnique) {
            return new ArrayList<String>(nameSet);
        } else {
            // Check for uniqueness after fully qualifying the names
            List<String> qualifiedNames = getQualifiedSampleNames(samples);
            if (new HashSet<String>(qualifiedNames).size() < qualifiedNames.size()) {
                // If duplicates are present after fully qualifying the names, append a unique number to each name
                return getNumberedSampleNames(samples);
            } else {
                // Return the qualified names
                return qualifiedNames;
            }
        }
    }

    /**
     * Get list of names for the given samples. The resulting names will contain the name of
     * <code>ClcObject</code>'s parent, if it has one.
     */
    private static List<String> getQualifiedSampleNames(List<ExperimentalSample> sampleList) {
        return MappedCollections.<ClcObject, String>oneWayMappedList(sampleList, new Mapper<ClcObject, String>() {

            @Override
            public String getMappingOf(ClcObject object) {
                // A sample without a parent keeps its bare name, so qualified names can still
                // collide.
                PersistenceContainer container = object.getParent();
                if (container == null) {
                    return object.getName();
                } else {
                    return container.getName() + '_' + object.getName();
                }
            }
        });
    }

    /**
     * Get list of <i>auto</i>-numbered names for the given samples.
     */
    private static List<String> getNumberedSampleNames(List<ExperimentalSample> samples) {
        // Every sample is numbered, not just the duplicates: A, A, B become, B-3. The
        // counter rises with each mapping call.
        return MappedCollections.<ClcObject, String>mapDetached(samples, new Mapper<ClcObject, String>() {

            private int counter;

            @Override
            public String getMappingOf(ClcObject object) {
                return object.getName() + '-' + (++counter);
            }
        });
    }

    /**
     * Reads the PROBE_ID column of every sample in list order. The iterators are consumed only in
     * intersectProbeIdIterators.
     */
    private static Pair<ProbeIdSet, Set<String>> intersectProbeIds(List<ExperimentalSample> samplesIn, Activity unionActivity) throws InterruptedException {

        List<Iterator<String>> probeIdIterators = new ArrayList<Iterator<String>>(samplesIn.size());
        for (int i = UNOBFUSCATED, n = samplesIn.size(); i < n; i++) {
            ExperimentalSample experimentalSample = samplesIn.get(i);
            Iterator<String> probeIdIterator = experimentalSample.getSampleColumn(
                    SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
            probeIdIterators.add(probeIdIterator);
        }
        return intersectProbeIdIterators(probeIdIterators, unionActivity);
    }

    /**
     * Combines the iterators by intersection, keeping ids present in all of them. At least one
     * iterator is required, because the first seeds the set. The collect target, backed by a
     * sorted TreeSet, is passed to every fromIterator and intersect call and is returned as the
     * right side.
     */
    static Pair<ProbeIdSet, Set<String>> intersectProbeIdIterators(List<Iterator<String>> probeIdIterators, Activity unionActivity) throws InterruptedException {
        Set<String> allProbeIds = new TreeSet<String>();
        Target<String> collect = Targets.collectionTarget(allProbeIds);
        ProbeIdSet set = CaseInsensitiveProbeIdSet.fromIterator(probeIdIterators.get(0), collect);
        for (int i = 1, n = probeIdIterators.size(); i < n; i++) {
            unionActivity.checkStop();
            // Progress is set before merging iterator i of n. With 4 iterators this reports 0.25,
            // 0.5 and 0.75, then 1.0 after the loop.
            unionActivity.setProgress(i / (double) n);
            Iterator<String> iterator = probeIdIterators.get(i);
            set = set.intersect(CaseInsensitiveProbeIdSet.fromIterator(iterator, collect), collect);
        }
        unionActivity.setProgress(1.0);
        return Pair.of(set, allProbeIds);
    }

    /**
     * Reads the PROBE_ID column of every sample in list order for unionProbeIdIterators.
     */
    private static Pair<ProbeIdSet, Set<String>> unionProbeIds(List<ExperimentalSample> samplesIn, Activity unionActivity) throws InterruptedException {

        List<Iterator<String>> probeIdIterators = new ArrayList<Iterator<String>>(samplesIn.size());
        for (int i = UNOBFUSCATED, n = samplesIn.size(); i < n; i++) {
            ExperimentalSample experimentalSample = samplesIn.get(i);
            Iterator<String> probeIdIterator = experimentalSample.getSampleColumn(
                    SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
            probeIdIterators.add(probeIdIterator);
        }
        return unionProbeIdIterators(probeIdIterators, unionActivity);
    }

    /**
     * Like intersectProbeIdIterators, but keeps ids present in any iterator, and at least one
     * iterator is required. Only fromIterator feeds collect here, since union takes no target.
     */
    static Pair<ProbeIdSet, Set<String>> unionProbeIdIterators(List<Iterator<String>> probeIdIterators, Activity unionActivity) throws InterruptedException {
        Set<String> allProbeIds = new TreeSet<String>();
        Target<String> collect = Targets.collectionTarget(allProbeIds);
        ProbeIdSet set = CaseInsensitiveProbeIdSet.fromIterator(probeIdIterators.get(0), collect);
        for (int i = 1, n = probeIdIterators.size(); i < n; i++) {
            unionActivity.checkStop();
            unionActivity.setProgress(i / (double) n);
            Iterator<String> iterator = probeIdIterators.get(i);
            set = set.union(CaseInsensitiveProbeIdSet.fromIterator(iterator, collect));
        }
        unionActivity.setProgress(1.0);
        return Pair.of(set, allProbeIds);
    }

    /**
     * Mean and present-call-count columns are computed from the samples when the group is created,
     * inside one no-undo block together with the name.
     */
    private static ExperimentalGroup createExperimentalGroup(String groupName,
            List<ExperimentalSample> samples,
            Map<String, ExperimentalSample> subSamplePairsMap) {
        final ExperimentalGroupImpl g = new ExperimentalGroupImpl(samples, subSamplePairsMap);
        g.startNoUndoBlock();
        g.setName(groupName);
        GroupColumnCalculator.addMeanColumns(g);
        GroupColumnCalculator.addPresentCallCounts(g);
        g.endNoUndoBlock();
        return g;

    }

    /**
     * The name is set inside a no-undo block, so creating the factor records no undo step.
     */
    private static ExperimentalFactor createExperimentalFactor(String factorName,
            List<ExperimentalGroup> groups) {
        final ExperimentalFactor f = new ExperimentalFactorImpl(groups);
        f.startNoUndoBlock();
        f.setName(factorName);
        f.endNoUndoBlock();
        return f;
    }

    private static Experiment createExperiment(List<ExperimentalFactor> theFactors,
            Genome theGenome) {
        return new ExperimentImpl(theFactors, theGenome);
    }

    @Override
    public AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum column,
            List<? extends Experimental> experimentals, Object... otherIdentifiers) {
        return new AnalysisKeyImpl(experiment, column, experimentals, otherIdentifiers);
    }

    /**
     * A key with no experimentals and no other identifiers.
     */
    public AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum column) {
        return new AnalysisKeyImpl(experiment, column, Collections.<Experimental>emptyList());
    }

    static AnalysisKey rebindAnalysisKey(AnalysisKey analysisKey, Experiment experiment,
            Map<String, String> idMap) {
        if (analysisKey instanceof AnalysisKeyImpl) {
            AnalysisKeyImpl keyImpl = (AnalysisKeyImpl) analysisKey;
            return keyImpl.createObject(experiment, idMap);
        } else {
            //keys of other implementations are returned unchanged
            return analysisKey;
        }
    }

    @Override
    public <R, C> HeatMap createHeatMap(List<R> rowNames, int[] rowPermutation, List<C> columnNames, int[] columnPermutation, PartialFunction<C, String> columnToSampleMap, double[][] values, Clustering clustering) {
        // Delegates with no metadata table.
        return createHeatMap(rowNames, rowPermutation, columnNames, columnPermutation, columnToSampleMap, values, clustering, null);
    }

    @Override
    public <R, C> HeatMap createHeatMap(List<R> rowNames, int[] rowPermutation, List<C> columnNames, int[] columnPermutation, PartialFunction<C, String> columnToSampleMap, double[][] values, Clustering clustering, MetadataTable metaDataTable) {
        // Row and column names are copied into new lists. The double cast only drops the generic
        // types of columnToSampleMap. The clustering is turned into heat map metadata.
        return new HeatMapImpl(new ArrayList<Object>(rowNames), rowPermutation, new ArrayList<Object>(columnNames), columnPermutation, (PartialFunction<Object, Object>) (PartialFunction) columnToSampleMap, values,
                HeatMapClusteringMetaData.clusteringMetaData(clustering)
                , metaDataTable);
    }

    public ClcObject createGseaTestResult(final List<String> pathwayNames,
            final List<String> genesOfUnkownLabel,
            final List<Integer> degreesOfFreedom,
            final List<Double> d1,
            final List<Double> d2,
            final List<Double> d3) {
        return new GSEATestResult(pathwayNames, genesOfUnkownLabel, degreesOfFreedom, d1, d2, d3);
    }

    public ClcObject createHyperGeometricTestResult(List<String> pathwayNames, List<String> arrayOfStrings1, List<Integer> listOfIntegers1, List<Integer> listOfIntegers2, List<Integer> listOfIntegers3, List<Integer> listOfIntegers4, List<Double> listOfDoubles1) {
        return new HyperGeometricTestsResult(pathwayNames, arrayOfStrings1, listOfIntegers1, listOfIntegers2, listOfIntegers3, listOfIntegers4, listOfDoubles1);
    }

    static <T> Column<T> asLazyColumn(Column<T> column) {
        return createLazyColumn(null, column);
    }

    static <T> Column<T> asLazyColumn(LazyReference<?> lazyReference, Column<T> column) {
        return createLazyColumn(lazyReference, column);
    }

    @SuppressWarnings("unchecked")
    static <T> Column<T> createLazyColumn(LazyReference<?> reference, Column<T> column) {
        if (column == null) {
            return null;
        } else if (column instanceof DoubleColumn) {
            Column<T> lazyColumn = (Column<T>) LazyDoubleColumn.createFromColumn(reference, (DoubleColumn) column);
            return lazyColumn;
        } else if (column instanceof IntegerColumn) {
            Column<T> lazyColumn = (Column<T>) LazyIntegerColumn.createFromColumn(reference, (IntegerColumn) column);
            return lazyColumn;
        } else {
            return LazyColumn.createFromColumn(reference, column);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> Column<T> selectLazyColumn(LazyReference<?> lazyReference, final Column<T> column, final SortedSet<Integer> selection) {
        if (column == null) {
            return null;
        } else if (selection == null) {
            return createLazyColumn(lazyReference, column);
        } else if (column instanceof DoubleColumn) {
            Column<T> lazyColumn = (Column<T>) LazyDoubleColumn.createFromIterator(lazyReference, new DoubleIterator() {

                final MovableDoubleIterator movable = ((DoubleColumn) column).getMovableDoubleIterator();
                final Iterator<Integer> selected = selection.iterator();

                @Override
                public boolean hasNext() {
                    return selected.hasNext();
                }

                @Override
                public double next() {
                    Integer id = selected.next();
                    // Each selected id is a row index into the source column. The iterator moves
                    // there before reading one value.
                    movable.moveTo(id.intValue());
                    return movable.next();
                }
            }, selection.size());
            return lazyColumn;
        } else if (column instanceof IntegerColumn) {
            Column<T> lazyColumn = (Column<T>) LazyIntegerColumn.createFromIterator(lazyReference, new IntegerIterator() {

                final MovableIntegerIterator movable = ((IntegerColumn) column).getMovableIntegerIterator();
                final Iterator<Integer> selected = selection.iterator();

                @Override
                public boolean hasNext() {
                    return selected.hasNext();
                }

                @Override
                public int next() {
                    Integer id = selected.next();
                    movable.moveTo(id.intValue());
                    return movable.next();
                }
            }, selection.size());
            return lazyColumn;
        } else {
            return LazyColumn.createFromIterator(lazyReference, IteratorTools.getSelectionIterator(column.getMovableObjectIterator(), selection), selection.size());
        }
    }

    @SuppressWarnings("unchecked")
    static <T> Column<T> permuteLazyColumn(LazyReference<?> lazyReference, final Column<T> column, final Permutation p, final DefaultValueProvider<T> defaultValueProvider) {
        if (column == null) {
            return null;
        } else if (p.isIdentity()) {
            return createLazyColumn(lazyReference, column);
        } else {
            // newLength is the length after permuting and may differ from the source length. The
            // returned column always reports exactly newLength rows.
            final int newLength = p.getNewLength();
            final Permutation pInv = p.getInverse();
            if (column instanceof DoubleColumn) {
                Column<T> lazyColumn = (Column<T>) LazyDoubleColumn.createFromIterator(lazyReference, new DoubleIterator() {

                    final MovableDoubleIterator movable = ((DoubleColumn) column).getMovableDoubleIterator();
                    int position = UNOBFUSCATED;

                    @Override
                    public boolean hasNext() {
                        return position < newLength;
                    }

                    @Override
                    public double next() {
                        // pInv maps a new row to its original row. position is advanced here, so
                        // position - 1 below is the row being produced. For newLength 4 with pInv
                        // giving 2, -1, 0 and 1, the output is source[2], default(1), source[0],
                        // source[1].
                        final int originalPos = pInv.getNewId(position++);
                        // A negative original position means the new row has no source value.
                        if (originalPos < UNOBFUSCATED) {
                            Double defaultValue = (Double) defaultValueProvider.getDefaultValue(position - 1);
                            // A null default becomes 0.0, since a double column cannot hold null.
                            return defaultValue == null ? 0.0 : defaultValue.doubleValue();
                        }
                        movable.moveTo(originalPos);
                        return movable.next();
                    }
                }, newLength);
                return lazyColumn;
            } else if (column instanceof IntegerColumn) {
                Column<T> lazyColumn = (Column<T>) LazyIntegerColumn.createFromIterator(lazyReference, new IntegerIterator() {

                    final MovableIntegerIterator movable = ((IntegerColumn) column).getMovableIntegerIterator();
                    int position = UNOBFUSCATED;

                    @Override
                    public boolean hasNext() {
                        return position < newLength;
                    }

                    @Override
                    public int next() {
                        final int originalPos = pInv.getNewId(position++);
                        if (originalPos < UNOBFUSCATED) {
                            Integer defaultValue = (Integer) defaultValueProvider.getDefaultValue(position - 1);
                            // A null default becomes 0, since an int column cannot hold null.
                            return defaultValue == null ? 0 : defaultValue.intValue();
                        }
                        movable.moveTo(originalPos);
                        return movable.next();
                    }
                }, newLength);
                return lazyColumn;
            } else {
                return LazyColumn.createFromIterator(lazyReference, new Iterator<T>() {

                    final MovableObjectIterator<T> movable = column.getMovableObjectIterator();
                    int position = UNOBFUSCATED;

                    @Override
                    public boolean hasNext() {
                        try {
                            return position < newLength;
                        } catch (UnsupportedOperationException e) {
                            throw e;
                        }
                    }

                    @Override
                    public T next() {
                        final int pos = pInv.getNewId(position++);
                        try {
                            if (pos < UNOBFUSCATED) {
                                // Object columns pass the provider's value through unchanged, null
                                // included.
                                return defaultValueProvider.getDefaultValue(position - 1);
                            }
                        } catch (UnsupportedOperationException e) {
                            throw e;
                        }
                        movable.moveTo(pos);
                        return movable.next();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                }, newLength);
            }
        }
    }

    /**
     * Lists each persisted value class together with a factory for the object it is read into.
     * Several value classes share one implementation type; for example, ExperimentImplValue to
     * ExperimentImplValue4 all give an ExperimentImpl.
     */
    public static List<Resolvable> getResolvables() {
        try {
            // Class.forName initialises each of these classes, running their static initialisers
            // before the list is built. A missing class is only logged, and the list is still
            // returned.
            Class.forName(ExpressionAnnotationColumnEnum.class.getName());
            Class.forName(StatisticalAnalysisColumnEnum.class.getName());
            Class.forName(StatisticalAnalysisEnum.class.getName());
            Class.forName(ExperimentalTools.SetupExperimentAnalysisColumnEnum.class.getName());
            Class.forName(ExperimentalTools.SetupExperimentAnalysisEnum.class.getName());
            Class.forName(SmallRnaExperimentColumnEnum.class.getName());
            Class.forName(SmallRnaExperimentAnalysisEnum.class.getName());
        } catch (ClassNotFoundException ex) {
            log.error("", ex);
        }
        return CreateList.<Resolvable>with(
                new Resolvable() {

                    // Each call returns a new instance, so resolved objects never share one.
                    public Replaceable getReplaceable() {
                        return new AnalysisKeyImpl();
                    }

                    public Class getValueObjectClass() {
                        return AnalysisKeyImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new AnalysisKeyImpl();
                    }

                    public Class getValueObjectClass() {
                        return AnalysisKeyImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new AnnotationArrayImpl();
                    }

                    public Class getValueObjectClass() {
                        return AnnotationArrayImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new AnnotationArrayImpl();
                    }

                    public Class getValueObjectClass() {
                        return AnnotationArrayImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new CustomColumnsMap<ExperimentalSample>();
                    }

                    public Class getValueObjectClass() {
                        return CustomColumnsMapValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentalFactorImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentalFactorImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentalGroupImpl.GroupColumnsMap();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentalGroupColumnsMapValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentalGroupImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentalGroupImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new AbstractExperimentalSample.SampleColumnsMap();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentalSampleColumnsMapValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentImplValue3.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExperimentImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExperimentImplValue4.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExpressionArrayImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExpressionArrayImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new ExpressionArrayImpl();
                    }

                    public Class getValueObjectClass() {
                        return ExpressionArrayImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new GSEATestResult();
                    }

                    public Class getValueObjectClass() {
                        return GSEATestResultValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new HeatMapImpl();
                    }

                    public Class getValueObjectClass() {
                        return HeatMapImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new HyperGeometricTestsResult();
                    }

                    public Class getValueObjectClass() {
                        return HyperGeometricTestResultValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new LazyColumn<Object>();
                    }

                    public Class getValueObjectClass() {
                        return LazyColumnValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new LazyDoubleColumn();
                    }

                    public Class getValueObjectClass() {
                        return LazyDoubleColumnValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new LazyIntegerColumn();
                    }

                    public Class getValueObjectClass() {
                        return LazyIntegerColumnValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new SmallRnaSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return SmallRnaSampleValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new SmallRnaAnnotatedSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return SmallRnaAnnotatedSampleValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new SmallRnaReferenceSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return SmallRnaReferenceSampleValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new SmallRnaMatureSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return SmallRnaMatureSampleValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return RnaSeqExperimentImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return RnaSeqSampleValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleStatistics();
                    }

                    public Class getValueObjectClass() {
                        return RnaSeqSampleStatisticsValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new RnaSeqSampleStatistics();
                    }

                    public Class getValueObjectClass() {
                        return RnaSeqSampleStatisticsValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new TagBasedRnaSeqSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return TagBasedRnaSeqSampleImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new TagBasedRnaSeqSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return TagBasedRnaSeqSampleImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new TrackBasedExpressionSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return TrackBasedExpressionSampleImplValue2.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new TranscriptLevelExpressionSampleImpl();
                    }

                    public Class getValueObjectClass() {
                        return TranscriptLevelExpressionSampleImplValue.class;
                    }
                }).and(new Resolvable() {

                    public Replaceable getReplaceable() {
                        return new VirtualTagsAnnotationArrayImpl();
                    }

                    public Class getValueObjectClass() {
                        return VirtualTagsAnnotationArrayImplValue.class;
                    }
                }).done();
    }

    @Override
    public TrackBasedExpressionSampleBuilder createTrackBasedExpressionSampleBuilder() {
        return new TrackSampleBuilder();
    }

    /**
     * Returns the first non-null genome in list order, or null when no sample has one. The genomes
     * of the remaining samples are not compared.
     */
    private static Genome findGenome(List<ExperimentalSample> samples) {
        for (ExperimentalSample exp : samples) {
            if (exp.getGenome() != null) {
                return exp.getGenome();
            }
        }
        return null;
    }
}
