/*
 * Fits generalized linear model ensembles to per-gene expression containers and turns the fitted
 * containers into statistical comparison results. A result is built as a track when the reference
 * provider's object is an expression track, and as a table otherwise. Each of the three public
 * entry points follows the same path: factorToReferenceGroup and a design matrix, then
 * calculateGlmEnsemble, then createStatisticalComparisonFromTagProvider for each comparison.
 * Builders and finished results are registered with a TemporaryObjectManager while work is in
 * progress and deregistered once they are done. Anything still registered when an exception
 * escapes is handed to disposeAll in the finally blocks.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableFactory;
import com.zalvevio.api.clc.math.stats.glm.DesignMatrix;
import com.zalvevio.api.clc.math.stats.glm.GlmEnsemble;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.glm.StatisticalCalculation;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Helper class for RNAseq analysis algorithms.
 */
public class RnaSeqAnalysisTools {

    /**
     * Target false discovery rate passed to the builders' independent-filtering finish methods,
     * used only when useFdrFiltering is set.
     */
    private static final double TARGET_FDR = 0.1;

    private final FactorGroupStructure.Factor referenceFactor;
    private final List<FactorGroupStructure.Factor> factors;
    private final List<TagProvider> tagProviders;
    private final TagProvider referenceTrack;
    /**
     * Group-to-sample-index mapping, passed unchanged to every gene's statistical item or table
     * entry creation.
     */
    private final Map<FactorGroupStructure.Group, List<Integer>> samplesOfGroups;
    /**
     * Per-gene containers that the GLM fit is run on before any comparison result is built from
     * them.
     */
    private final List<TagSpecificInfoContainer> geneResultList;
    private final NormalizationStrategy normalizer;
    private final boolean downweightOutliers;
    private final boolean useFdrFiltering;
    /**
     * Passed to GlmEnsemble, and in track creation a value above 1 switches to a fixed thread pool
     * with this many threads.
     */
    private final int availableThreads;
    private final Activity activity;
    private final OutputHandler handler;
    private final Algo algo;
    /**
     * Shared by every fit this instance runs, so the insufficient-coverage message is posted at
     * most once per instance, even if several fits fail the check.
     */
    private final AtomicBoolean hasReportedInsuffientCoverage = new AtomicBoolean(false);

    public RnaSeqAnalysisTools(FactorGroupStructure.Factor referenceFactor,
                               List<FactorGroupStructure.Factor> factors,
                               List<TagProvider> tagProviders,
                               TagProvider referenceTrack,
                               Map<FactorGroupStructure.Group, List<Integer>> samplesOfGroups,
                               List<TagSpecificInfoContainer> geneResultList,
                               NormalizationStrategy normalizer,
                               boolean downweightOutliers,
                               boolean useFdrFiltering,
                               int availableThreads,
                               Activity activity,
                               OutputHandler handler,
                               Algo algo) {
        // Fields hold the caller's lists and map as given, without copying, so later changes by
        // the caller are seen here.
        this.referenceFactor = referenceFactor;
        this.factors = factors;
        this.tagProviders = tagProviders;
        this.referenceTrack = referenceTrack;
        this.samplesOfGroups = samplesOfGroups;
        this.geneResultList = geneResultList;
        this.normalizer = normalizer;
        this.downweightOutliers = downweightOutliers;
        this.useFdrFiltering = useFdrFiltering;
        this.availableThreads = availableThreads;
        this.activity = activity;
        this.handler = handler;
        this.algo = algo;
    }

    /**
     * Runs algorithm creating result tracks
     *
     * @param controlGroup groups to contrast against
     */
    public List<StatisticalComparison> performAnalysisAgainstReference(FactorGroupStructure.Group controlGroup) throws InterruptedException, AlgoException {

        // Progress is split 70/30 between the single model fit and building all result
        // comparisons.
        Activity calculationActivity = activity.getChildActivity(0.7);
        Activity resultActivity = activity.getChildActivity(0.3);

        List<StatisticalComparison> statResultList = new ArrayList<>();
        List<FactorGroupStructure.Group> groupList = referenceFactor.getGroups();

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
        // A single fit with controlGroup as the reference level of referenceFactor serves every
        // contrast in the loop below.
        createAndFitGlmEnsemble(referenceFactor, factors, tagProviders, geneResultList, controlGroup, availableThreads, calculationActivity, normalizer);

            // Every group except the control yields one Wald comparison against the control; with
            // groups A, B, C and control A this gives "B vs. A" and "C vs. A".
            for(FactorGroupStructure.Group groupOfInterest : groupList) {
                //skip control group
                if(!groupOfInterest.equals(controlGroup)) {
                    handler.postStatus("Performing analysis: " + referenceFactor.getName() + "=" + groupOfInterest.getName() + " vs. " + referenceFactor.getName() + "=" + controlGroup.getName(), algo);
                    String name = getPairwiseComparisonName(groupOfInterest.getName(), controlGroup.getName());
                    StatisticalComparison track = createStatisticalComparisonFromTagProvider(name, referenceTrack, StatisticalCalculation.WALD,
                            geneResultList, samplesOfGroups, referenceFactor, groupOfInterest, controlGroup, useFdrFiltering, availableThreads, tom, resultActivity);
                    statResultList.add(track);
                    // Registered so that if a later comparison throws, disposeAll also disposes
                    // the comparisons already built.
                    tom.registerClcObject(track);
                }
            }
            // Deregistered just before returning, so the disposeAll in the finally block leaves
            // the returned results alone.
            tom.deregisterClcObjects(statResultList);

            return statResultList;
        }
        finally {
            tom.disposeAll();
        }
    }

    /**
     * Runs algorithm creating result tracks
     */
    public List<StatisticalComparison> performAnalysisAllPairs() throws InterruptedException, AlgoException {
        List<StatisticalComparison> statResultList = new ArrayList<>();
        List<FactorGroupStructure.Group> groupList = referenceFactor.getGroups();
        List<TagSpecificInfoContainer> activeGeneResultList = geneResultList;
        TemporaryObjectManager tom = new TemporaryObjectManager();


        try {
            int numberOfGroups = groupList.size();
            // Each group except the last becomes the baseline in turn, and the model is refit for
            // it; with groups A, B, C this fits with A (B vs. A, C vs. A), then with B (C vs. B),
            // giving n(n-1)/2 = 3 comparisons.
            for(int i = 0; i<numberOfGroups-1; i++) {
                // Each baseline gets an equal share of the overall progress, for example 0.5 each
                // when there are 3 groups and therefore 2 baselines.
                Activity groupActivity = activity.getChildActivity(1.0/(numberOfGroups - 1));

                Activity calculationActivity = groupActivity.getChildActivity(0.7);
                Activity resultActivity = groupActivity.getChildActivity(0.3);

                FactorGroupStructure.Group baselineGroup = groupList.get(i);
                // From the second baseline on, the refit runs on new containers built with
                // createWithSharedData rather than on the containers the earlier comparisons were
                // built from; the first baseline uses geneResultList itself.
                if(i>0) {
                    activeGeneResultList = geneResultList.stream()
                            .map(x -> TagSpecificInfoContainer.createWithSharedData(x))
                            .collect(Collectors.toList());
                }
                createAndFitGlmEnsemble(referenceFactor, factors, tagProviders, activeGeneResultList, baselineGroup, availableThreads, calculationActivity, normalizer);

                for (int j=i+1; j<groupList.size(); j++) {
                    // Each comparison is given 1/(n(n-1)/2) of its baseline's result activity, for
                    // example 1/3 with 3 groups.
                    Activity oneTrackActivity = resultActivity.getChildActivity(1.0/(0.5*(numberOfGroups*(numberOfGroups-1))));

                    FactorGroupStructure.Group groupOfInterest = groupList.get(j);
                    handler.postStatus("Performing analysis: " + referenceFactor.getName() + ":" + groupOfInterest.getName() + " vs. " + referenceFactor.getName() + ":" + baselineGroup.getName(), algo);
                    String name = getPairwiseComparisonName(groupOfInterest.getName(), baselineGroup.getName());
                    StatisticalComparison track = createStatisticalComparisonFromTagProvider(name, referenceTrack, StatisticalCalculation.WALD,
                        activeGeneResultList, samplesOfGroups, referenceFactor, groupOfInterest, baselineGroup, useFdrFiltering, availableThreads, tom, oneTrackActivity);
                    // Registered so that a failure in a later comparison disposes the comparisons
                    // built so far; the whole list is deregistered after the loops.
                    tom.registerClcObject(track);
                    statResultList.add(track);
                }
            }
            tom.deregisterClcObjects(statResultList);
            return statResultList;
        }
        finally {
            tom.disposeAll();
        }
    }


    /**
     * Runs algorithm creating result tracks
     *
     */
    public List<StatisticalComparison> performLogLikelihoodAnalysis() throws InterruptedException, AlgoException {

        // Progress is split 35/35/30 between the full fit, the reduced fit and building the
        // result.
        Activity calculationActivityFull = activity.getChildActivity(0.35);
        Activity calculationActivityReduced = activity.getChildActivity(0.35);
        Activity resultActivity = activity.getChildActivity(0.3);

        //step 1: full model
        Map<FactorGroupStructure.Factor, FactorGroupStructure.Group> referenceGroups = factorToReferenceGroup(referenceFactor, referenceFactor.getGroups().get(0), factors);

        // Computed once from the full factor list and passed to both the full fit and the reduced
        // fit.
        int numberOfTreatmentGroups = getNumberOfTreatmentGroups(factors);

        // Full design matrix over all factors, using the first group of every factor, including
        // referenceFactor, as its reference level.
        DesignMatrix matrix = StatisticalAnalysisGlmTools.createDesignMatrix(tagProviders, factors, referenceGroups);
        calculateGlmEnsemble(geneResultList, availableThreads, calculationActivityFull, matrix, numberOfTreatmentGroups, false, normalizer);

        //step 2: reduced model
        List<FactorGroupStructure.Factor> nullFactors = new ArrayList<>(factors);
        // A copy of the list is edited so that factors itself is untouched; the reduced model
        // differs from the full one only by lacking referenceFactor.
        nullFactors.remove(referenceFactor);
        // The same referenceGroups map is reused; the entry for the removed factor is simply not
        // needed by this matrix.
        DesignMatrix nullHypothesisMatrix = StatisticalAnalysisGlmTools.createDesignMatrix(tagProviders, nullFactors, referenceGroups);

        handler.postStatus("Performing analysis: due to factor " + referenceFactor.getName(), algo);
        // The reduced fit runs on the same gene containers as the full fit, with isNullModel set
        // to true.
        calculateGlmEnsemble(geneResultList, availableThreads, calculationActivityReduced, nullHypothesisMatrix, numberOfTreatmentGroups, true, normalizer);

        String name = "Due to " + referenceFactor.getName();

        TemporaryObjectManager tom = new TemporaryObjectManager();
        StatisticalComparison result;
        try {
            // Null groups are passed because the likelihood ratio test covers the whole factor, so
            // no pairwise factor values are set on the builder.
            result = createStatisticalComparisonFromTagProvider(name, referenceTrack, StatisticalCalculation.LIKELIHOOD_RATIO,
                    geneResultList, samplesOfGroups, referenceFactor, null, null, useFdrFiltering, availableThreads, tom, resultActivity);
        }
        finally {
            // The result itself is never registered, so disposeAll here only affects a builder
            // left registered when creation throws.
            tom.disposeAll();
        }
        return Collections.singletonList(result);
    }

    /**
     * Fits GLM ensemble model to data.
     */
    private void createAndFitGlmEnsemble(FactorGroupStructure.Factor referenceFactor, List<FactorGroupStructure.Factor> factors,
                                         List<TagProvider> expressionTracks, List<TagSpecificInfoContainer> geneResultList, FactorGroupStructure.Group controlGroup,
                                         int availableThreads, Activity calculationActivity, NormalizationStrategy normalizer) throws AlgoException, InterruptedException {
        // referenceFactor is bound to controlGroup and every other factor to its first group,
        // which sets the reference columns of the design matrix.
        Map<FactorGroupStructure.Factor, FactorGroupStructure.Group> referenceGroups = factorToReferenceGroup(referenceFactor, controlGroup, factors);
        DesignMatrix matrix = StatisticalAnalysisGlmTools.createDesignMatrix(expressionTracks, factors, referenceGroups);
        int numberOfTreatmentGroups = getNumberOfTreatmentGroups(factors);
        calculateGlmEnsemble(geneResultList, availableThreads, calculationActivity, matrix, numberOfTreatmentGroups, false, normalizer);
    }

    /**
     * Runs analysis.
     * Creates the GLM ensemble and calculates tag-wise dispersions. You can use this method in the
     * reduced model hypothesis test to obtain a likelihood ratio test.
     */
    private void calculateGlmEnsemble(List<TagSpecificInfoContainer> geneResultList, int availableThreads, Activity calculationActivity,
                                     DesignMatrix matrix, int numberOfTreatmentGroups, boolean isNullModel, NormalizationStrategy normalizer) throws AlgoException, InterruptedException {

        // When the check fails, no fit is done: the message is posted once, progress is marked
        // complete and the method returns, and callers still go on to build results from the
        // unfitted containers.
        if(!GlmEnsemble.isStatisticalAnalysisPossible(geneResultList)) {
            if(hasReportedInsuffientCoverage.compareAndSet(false, true))
                handler.postMessage("Statistical analysis is not possible due to insufficient coverage.", algo);

            calculationActivity.setProgress(1.0);
            return;
        }

        calculationActivity.setCurrentActivity("Computing the statistical model");
        // The ensemble's own progress gets 90% of this activity; the rest is covered by the
        // setProgress(1.0) after dispersions are computed.
        GlmEnsemble glms = new GlmEnsemble(geneResultList, isNullModel, matrix, numberOfTreatmentGroups, availableThreads, normalizer, calculationActivity.getChildActivity(0.9));
        // Tag-wise dispersions are estimated with or without outlier downweighting, depending on
        // the flag given to the constructor.
        glms.calculateTagwiseDispersions(downweightOutliers);

        calculationActivity.setProgress(1.0);
    }

    /**
     * Creates basic statistical comparison from a tag provider, as a track if it is an expression track
     * and as a table otherwise.
     */
    private static StatisticalComparison createStatisticalComparisonFromTagProvider(String name, TagProvider reference, StatisticalCalculation statistics, List<TagSpecificInfoContainer> geneResultList,
                                                                     Map<FactorGroupStructure.Group, List<Integer>> samplesOfGroups, FactorGroupStructure.Factor factor, FactorGroupStructure.Group groupOfInterest,
                                                                     FactorGroupStructure.Group baselineGroup, boolean useFdrFiltering, int availableThreads, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        // The concrete type of the reference provider's object decides between building a
        // genome-based track and a table.
        TagProviderObject referenceObject = reference.getObject();
        if (referenceObject instanceof ExpressionTrack expressionTrack) {
            return createTrackBasedStatisticalComparison(name, expressionTrack, statistics, geneResultList, factor, samplesOfGroups, groupOfInterest, baselineGroup,
                    useFdrFiltering, availableThreads, tom, activity);
        }
        else {
            return createNonTrackBasedStatisticalComparison(name, referenceObject, statistics, geneResultList, factor, samplesOfGroups, groupOfInterest, baselineGroup,
                    useFdrFiltering, availableThreads, tom, activity);
        }

    }

    private static StatisticalComparison createNonTrackBasedStatisticalComparison(String name, TagProviderObject referenceObject, StatisticalCalculation statistics,
                                                                                   List<TagSpecificInfoContainer> geneResultList,
                                                                                   FactorGroupStructure.Factor factor, Map<FactorGroupStructure.Group, List<Integer>> samplesOfGroups,
                                                                                   FactorGroupStructure.Group groupOfInterest, FactorGroupStructure.Group baselineGroup,
                                                                                   boolean useFdrFiltering, int availableThreads, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        // Counts processed genes so that progress advances by one gene's share per iteration.
        int p = 0;
        activity.setCurrentActivity("Handling feature");
        StatisticalComparisonTableFactory comparisonFactory = StatisticalComparisonTableFactory.INSTANCE;
        StatisticalComparisonTableBuilder tableBuilder = comparisonFactory.createStatisticalComparisonTable();
        // Registered so that an exception before finish lets disposeAll clean up the unfinished
        // builder; it is deregistered once the table exists.
        tom.registerCleanupable(tableBuilder);
        tableBuilder.setName(name);
        // The view is set only when the reference object is ExpressionData; for other reference
        // objects the builder keeps whatever view it starts with.
        if (referenceObject instanceof ExpressionData) {
            String viewName = ((ExpressionData)referenceObject).getView();
            ExpressionView.View view = ExpressionView.View.valueOfName(viewName);
            tableBuilder.setView(view);
        }
        tableBuilder.factor(factor.getName());
        // Pairwise factor values are set only when both groups are given, which is not the case
        // for the likelihood ratio path, where both are null.
        if(groupOfInterest != null && baselineGroup != null)
            tableBuilder.pairwiseFactorValues(groupOfInterest.getName(), baselineGroup.getName());

        // Means are stored by index, in the same order as geneResultList, which is also the order
        // in which entries are added to the table.
        double[] geneMeans = new double[geneResultList.size()];
        for(int i=0; i<geneResultList.size(); i++) {
            TagSpecificInfoContainer gene = geneResultList.get(i);
            geneMeans[i] = gene.getMeanRawValues();

             gene.addStatisticalTableInputEntry(tableBuilder, statistics, factor, samplesOfGroups, groupOfInterest, baselineGroup);
            p++;
                // For example, with 200 genes the progress is 0.25 after the 50th gene.
                activity.setProgress((p+0.0)/geneResultList.size());
        }

        StatisticalComparisonTable table;
        // With filtering, the table is finished using TARGET_FDR and the per-gene means; otherwise
        // it is finished without filtering.
        if(useFdrFiltering)
            table = tableBuilder.finishWithIndependentFiltering(TARGET_FDR, geneMeans);
        else
            table = tableBuilder.finish();

        tom.deregisterCleanupable(tableBuilder);
        return table;

    }

    /**
     * For example, study "B" and control "A" give "B vs. A"; the same format is used by both
     * pairwise entry points.
     */
    public  static String getPairwiseComparisonName(String study, String control) {
        return study + " vs. " + control;
    }

    /**
     * Carries one gene's computed statistical item and raw mean out of a worker thread, so the
     * shared maps and lists are filled only on the calling thread.
     */
    private static abstract class StatCompItem {
        private final double meanRawValues;

        public StatCompItem(double meanRawValues) {
            this.meanRawValues = meanRawValues;
        }

        public double getMeanRawValues() {
            return meanRawValues;
        }

        public abstract StatisticalComparisonItem getStatisticalItem();
    }

    /**
     * Holder for a gene that has a chromosome; the chromosome is the key under which its item is
     * grouped into a tracklet.
     */
    private static class StatCompTrackItem extends StatCompItem {
        private final Chromosome chromosome;
        private final StatisticalComparisonTrackItem statisticalItem;

        public StatCompTrackItem(Chromosome chromosome, StatisticalComparisonTrackItem statisticalItem, double meanRawValues) {
            super(meanRawValues);
            this.chromosome = chromosome;
            this.statisticalItem = statisticalItem;
        }

        public Chromosome getChromosome() {
            return chromosome;
        }

        @Override
        public StatisticalComparisonTrackItem getStatisticalItem() {
            return statisticalItem;
        }
    }

    /**
     * Holder for a gene with no chromosome; its item is added to the track as a non-track item.
     */
    private static class StatCompNonTrackItem extends StatCompItem {
        private final StatisticalComparisonNonTrackItem statisticalItem;

        public StatCompNonTrackItem(StatisticalComparisonNonTrackItem statisticalItem, double meanRawValues) {
            super(meanRawValues);
            this.statisticalItem = statisticalItem;
        }

        @Override
        public StatisticalComparisonNonTrackItem getStatisticalItem() {
            return statisticalItem;
        }
    }

    /**
     * Creates basic statistical comparison from expression track.
     */
    private static StatisticalComparisonTrack createTrackBasedStatisticalComparison(String name, ExpressionTrack referenceTrack,
                                                                       StatisticalCalculation statistics,
                                                                       List<TagSpecificInfoContainer> geneResultList,
                                                                       FactorGroupStructure.Factor factor, Map<FactorGroupStructure.Group, List<Integer>> samplesOfGroups,
                                                                       FactorGroupStructure.Group groupOfInterest, FactorGroupStructure.Group baselineGroup,
                                                                       boolean useFdrFiltering, int availableThreads, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {

        StatisticalComparisonTrackFactory trackFactory = StatisticalComparisonTrackFactory.INSTANCE;
        Genome genome = referenceTrack.getGenome();
        // The view is taken from the reference track's view name and applies to the whole result
        // track.
        ExpressionView.View view = ExpressionView.View.valueOfName(referenceTrack.getView());
        StatisticalComparisonTrackBuilder trackBuilder = trackFactory.createStatisticalComparisonTrackBuilder(name, genome, view);
        // Registered so that a failure before the track is finished lets disposeAll clean up the
        // builder.
        tom.registerCleanupable(trackBuilder);
        trackBuilder.factor(factor.getName());
        if(groupOfInterest != null && baselineGroup != null)
            trackBuilder.pairwiseFactorValues(groupOfInterest.getName(), baselineGroup.getName());

        // Track items are grouped by chromosome for tracklet building, items without a chromosome
        // are kept apart, and every item's gene mean is recorded for FDR filtering.
        MapOfLists<Chromosome, StatisticalComparisonTrackItem> chrToTracklet = MapOfLists.createEmpty();
        Map<StatisticalComparisonItem, Double> statisticalItemToGeneMean = new HashMap<>();
        List<StatisticalComparisonNonTrackItem> nonTrackItems = new ArrayList<>();

        // With more than one thread, item creation runs in parallel; otherwise the same work is
        // done sequentially below.
        if (availableThreads>1) {
            ExecutorService threadPool = Executors.newFixedThreadPool(availableThreads);

            List<Callable<StatCompItem>> callables = new ArrayList<>();
            // One callable per gene; each callable reads only its own gene and returns a holder,
            // without writing to the shared collections.
            for (TagSpecificInfoContainer gene:geneResultList) {
                callables.add(
                        new Callable<StatCompItem>() {
                            @Override
                            public StatCompItem call() {
                                final StatisticalComparisonItem statisticalItem = gene.createStatisticalItem(statistics, factor, samplesOfGroups, groupOfInterest, baselineGroup);
                                final double meanRawValues = gene.getMeanRawValues();
                                final Chromosome chromosome = gene.getChromosome();
                                // In this branch, whether the gene has a chromosome decides the
                                // cast; the sequential branch decides by the item's runtime type
                                // instead.
                                if (chromosome != null) {
                                    return new StatCompTrackItem(chromosome, (StatisticalComparisonTrackItem)statisticalItem, meanRawValues);
                                }
                                else {
                                    return new StatCompNonTrackItem((StatisticalComparisonNonTrackItem)statisticalItem, meanRawValues);
                                }
                            }
                        });
            }

            // invokeAll blocks until every callable has finished and returns the futures in
            // submission order, so the merge below follows geneResultList order.
            List<Future<StatCompItem>> results = threadPool.invokeAll(callables);
            threadPool.shutdown();

            for (Future<StatCompItem> result:results) {
                try {
                    // get does not block here because every task has already completed; a task's
                    // exception surfaces as an ExecutionException.
                    StatCompItem statCompItem = result.get();
                    StatisticalComparisonItem item = statCompItem.getStatisticalItem();

                    if (statCompItem instanceof  StatCompTrackItem) {
                        StatCompTrackItem forTrack = (StatCompTrackItem)statCompItem;
                        chrToTracklet.add(forTrack.getChromosome(), (StatisticalComparisonTrackItem)item);
                    }
                    else {
                        nonTrackItems.add((StatisticalComparisonNonTrackItem)item);
                    }

                    statisticalItemToGeneMean.put(item, statCompItem.getMeanRawValues());
                } catch (ExecutionException e) {
                    // The first failed gene, in list order, aborts the whole comparison with an
                    // AlgoException.
                    throw new AlgoException("Error creating statistical comparison", e);
                }
            }


        }
        else {
            // Sequential path: each item goes into the chromosome map or the non-track list
            // according to its runtime type, and its gene mean is recorded.
            for (TagSpecificInfoContainer gene:geneResultList) {
                StatisticalComparisonItem statisticalItem = gene.createStatisticalItem(statistics, factor, samplesOfGroups, groupOfInterest, baselineGroup);
                if (statisticalItem instanceof StatisticalComparisonTrackItem) {
                    chrToTracklet.add(gene.getChromosome(), (StatisticalComparisonTrackItem)statisticalItem);
                }
                else {
                    nonTrackItems.add((StatisticalComparisonNonTrackItem)statisticalItem);
                }
                statisticalItemToGeneMean.put(statisticalItem, gene.getMeanRawValues());
            }
        }

        // Progress is split 90/10 between building tracklets and p-value correction.
        Activity createTrackletActivity = activity.getChildActivity(0.9);
        Activity pValueCorrectionActivity = activity.getChildActivity(0.1);

        // Tracklets are built per chromosome of the genome, in the genome's order, instead of per
        // key of the grouping map.
        for(Chromosome chromosome : referenceTrack.getGenome().getChromosomes()) {
            List<StatisticalComparisonTrackItem> itemList  = chrToTracklet.get(chromosome);
            // Each chromosome's share is (items + 1) divided by (genes + genome size), so even a
            // chromosome with no items gets some share; for example, with 1000 genes, a genome
            // size of 10 and 99 items on a chromosome, the share is 100/1010, about 0.099.
            Activity childActivity = createTrackletActivity.getChildActivity((itemList.size()+1.0)/(geneResultList.size()+referenceTrack.getGenome().size()));
            StatisticalComparisonTracklet tracklet = trackFactory.createStatisticalComparisonTracklet(chromosome, itemList.iterator(), itemList.size(), childActivity);
            trackBuilder.add(tracklet);
        }

        // Non-track items are added after all tracklets.
        if (nonTrackItems.size() > 0) {
            for(StatisticalComparisonNonTrackItem nonTrackItem : nonTrackItems) {
                trackBuilder.addNonTrackItem(nonTrackItem);
            }
        }

        final StatisticalComparisonTrack resultTrack;
        // With filtering, the correction uses TARGET_FDR and the item-to-mean map; otherwise a
        // plain p-value correction is applied.
        if(useFdrFiltering)
            resultTrack = trackBuilder.finishWithPValueCorrection(TARGET_FDR, statisticalItemToGeneMean, pValueCorrectionActivity);
        else
            resultTrack = trackBuilder.finishWithPValueCorrection(pValueCorrectionActivity);

        // Deregistered only after finishing succeeds; if an exception is thrown earlier, the
        // builder stays registered and is handed to disposeAll.
        tom.deregisterCleanupable(trackBuilder);

        return resultTrack;

    }

    /**
     * Factors are matched to the reference factor by name, not by identity; each other factor maps
     * to its first group, so each factor in the list needs at least one group.
     */
    private static Map<FactorGroupStructure.Factor, FactorGroupStructure.Group> factorToReferenceGroup(FactorGroupStructure.Factor referenceFactor, FactorGroupStructure.Group controlGroup,
                                                                                                       List<FactorGroupStructure.Factor> factors) {
        //bind reference factor to control group
        Map<FactorGroupStructure.Factor, FactorGroupStructure.Group> referenceGroups = new HashMap<>();
        for(FactorGroupStructure.Factor factor:factors) {
            if(referenceFactor.getName().equals(factor.getName()))
                referenceGroups.put(factor, controlGroup);
            else
                referenceGroups.put(factor, factor.getGroups().get(0));
        }
        return referenceGroups;
    }

    /**
     * Sums (groups - 1) over all factors; for example, factors with 3 and 2 groups give 5 - 2 = 3,
     * and an empty list gives 0.
     */
    private static int getNumberOfTreatmentGroups(List<FactorGroupStructure.Factor> factors) {
        int result = 0;
        for(FactorGroupStructure.Factor factor:factors) {
            result += factor.getGroups().size();
        }
        return result - factors.size();
    }
}
