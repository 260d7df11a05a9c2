/*
 * Runs GLM-based differential expression tests for one factor of an experimental design and
 * returns the results as StatisticalComparison objects. The three public methods follow one
 * pattern. They fit a GlmEnsemble over a list of per-tag containers, using a design matrix built
 * from a chosen baseline group per factor. Then they hand those same containers to
 * createComparison, which reads the fit into a comparison table or, for an ExpressionTrack source,
 * a per-chromosome track. The fit must therefore run before the comparison it feeds. Progress is
 * split across child activities of the shared activity.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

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
import java.util.stream.Collectors;

/**
 * Holds one factor's analysis inputs so that the public methods can be called on it without
 * repeating arguments; the static helpers below receive everything through parameters.
 */
public class FactorComparisonAnalysis {
    /**
     * The factor whose groups are compared or whose effect is tested; it must also appear in
     * factors for the design to include it.
     */
    private final Factor factor;
    /**
     * All factors of the design; the full model and every group model use all of them.
     */
    private final List<Factor> factors;
    /**
     * Passed only to design matrix creation.
     */
    private final List<TagProvider> tagProviders;
    /**
     * Its object decides whether results become a track or a table.
     */
    private final TagProvider tagProvider;
    /**
     * Sample indices per group, passed through to each container when a result entry is built.
     */
    private final Map<Group, List<Integer>> samplesOfGroups;
    /**
     * One container per tag; fitting and comparison both work on this list.
     */
    private final List<TagSpecificInfoContainer> containers;
    private final NormalizationStrategy normalization;
    /**
     * Passed to the ensemble fit; in track creation a value above 1 also enables a thread pool of
     * this size.
     */
    private final int threads;
    private final Activity activity;
    private final OutputHandler outputHandler;
    private final Algo algo;

    /**
     * Stores the references as given, without checks or copies.
     */
    public FactorComparisonAnalysis(Factor factor,
                                    List<Factor> factors,
                                    List<TagProvider> tagProviders,
                                    TagProvider tagProvider,
                                    Map<Group, List<Integer>> samplesOfGroups,
                                    List<TagSpecificInfoContainer> containers,
                                    NormalizationStrategy normalization,
                                    int threads,
                                    Activity activity,
                                    OutputHandler outputHandler,
                                    Algo algo) {
        this.factor = factor;
        this.factors = factors;
        this.tagProviders = tagProviders;
        this.tagProvider = tagProvider;
        this.samplesOfGroups = samplesOfGroups;
        this.containers = containers;
        this.normalization = normalization;
        this.threads = threads;
        this.activity = activity;
        this.outputHandler = outputHandler;
        this.algo = algo;
    }

    /**
     * Compares each of the other groups of the factor to the given baseline group.
     * @param baselineGroup the baseline to calculate the comparison to
     * @return A statistical comparison for each group != baselineGroup in the factor.
     * @throws InterruptedException if the calculation is canceled
     */
    public List<StatisticalComparison> compareGroupToOthers(final Group baselineGroup) throws InterruptedException, AlgoException {
        List<StatisticalComparison> results = new ArrayList<>();
        // Seventy percent of progress goes to the single model fit, thirty percent to building the
        // comparisons.
        Activity fitModelActivity = activity.getChildActivity(.7);
        Activity calculateDiffActivity = activity.getChildActivity(.3);
        List<Group> groups = factor.getGroups();


        // The model is fitted once with baselineGroup as the reference level of factor, and every
        // comparison below reads that same fit; for groups {A, B, C} with baseline A this yields
        // "B vs. A" and "C vs. A".
        fitGroupModel(factor, factors, tagProviders, containers, baselineGroup, threads, fitModelActivity, normalization);

        for (Group group : groups) {
            // The baseline is skipped, so a factor with only one group returns an empty list after
            // the fit.
            if (!group.equals(baselineGroup)) {
                outputHandler.postStatus("Performing analysis: " + factor.getName() + "=" + group.getName() + " vs. " + factor.getName() + "=" + baselineGroup.getName(), algo);
                results.add(createComparison(group.getName() + " vs. " + baselineGroup.getName(), tagProvider, StatisticalCalculation.WALD, containers, samplesOfGroups, factor, group, baselineGroup, threads, calculateDiffActivity));
            }
        }

        return results;
    }

    /**
     * Compare all group pairs for the given factor e.g. for factor color: {red, green, black, white} compares red-green, red-black, red-white, green-black, green-white, black-white
     * @return a list of StatisticalComparisons. Each comparison item is equivalent to an item in the return list of {@link #compareGroupToOthers(Group)}
     * @throws InterruptedException is the calculation was canceled
     * @throws AlgoException
     */
    public List<StatisticalComparison> compareAllGroupPairs() throws InterruptedException, AlgoException {
        List<StatisticalComparison> results = new ArrayList<>();
        List<Group> groups = factor.getGroups();
        // The first baseline reuses the given containers; later baselines replace this reference
        // inside the loop.
        List<TagSpecificInfoContainer> preparedContainers = containers;
        int N = groups.size();

        // The last group is never a baseline because no later group remains to pair it with; for N
        // = 4 the baselines are groups 0, 1 and 2, giving 3 + 2 + 1 = 6 pairs, which is N(N-1)/2.
        for (int g=0; g<groups.size()-1; g++) {
            // Each baseline takes 1/(N-1) of the progress, so N = 4 gives a third each; with fewer
            // than two groups the loop body never runs.
            Activity pairActivity = activity.getChildActivity(1./(N-1));
            Activity fitModelActivity = pairActivity.getChildActivity(.7);
            Activity calculateDiffActivity = pairActivity.getChildActivity(.3);
            Group baselineGroup = groups.get(g);
            if (g > 0) {
                // Each later baseline is fitted on a new list built from the original containers
                // with createWithSharedData, not on the list already fitted and read for the
                // previous baseline.
                preparedContainers = containers.stream().map(tsic -> TagSpecificInfoContainer.createWithSharedData(tsic)).collect(Collectors.toList());
            }
            // Refitting is needed per baseline because the design matrix encodes which group is
            // the reference level.
            fitGroupModel(factor, factors, tagProviders, preparedContainers, baselineGroup, threads, fitModelActivity, normalization);

            for (int q=g+1; q<groups.size(); q++) {
                // Each pair takes 1/(N(N-1)/2) of this baseline's difference activity; for N = 4
                // that is one sixth.
                Activity groupPairActivity = calculateDiffActivity.getChildActivity(1./(.5*(N*(N-1))));
                Group group = groups.get(q);
                outputHandler.postStatus("Performing analysis: " + factor.getName() + ":" + group.getName() + " vs. " + factor.getName() + ":" + baselineGroup.getName(), algo);
                results.add(createComparison(group.getName() + " vs. " + baselineGroup.getName(), tagProvider, StatisticalCalculation.WALD, preparedContainers, samplesOfGroups, factor, group, baselineGroup, threads, groupPairActivity));
            }
        }
        return results;
    }

    /**
     * Tests the effect of the factor by fitting the full model and a model without the factor.
     * @return a list with a single element.
     * @throws InterruptedException if the calculation was canceled
     * @throws AlgoException
     */
    public List<StatisticalComparison> analyzeFactorEffect() throws InterruptedException, AlgoException {
        // Splits progress 35/35/30 between the full fit, the reduced fit and building the result.
        Activity fitFullModelActivity = activity.getChildActivity(.35);
        Activity fitReducedModelActivity = activity.getChildActivity(.35);
        Activity createResultActivity = activity.getChildActivity(.3);

        // Every factor, including the tested one, uses its first group as baseline.
        Map<Factor, Group> baselineGroups = mapFactorsToGroup(factor, factor.getGroups().get(0), factors);
        // The same residual count is used for both fits, computed from the full factor list.
        int residualDegrees = countResidualDegrees(factors);

        //full model
        DesignMatrix fullDesign = StatisticalAnalysisGlmTools.createDesignMatrix(
                tagProviders, factors, baselineGroups);
        // Fitted with reduced=false into the same containers that the reduced fit uses next.
        fitGlmEnsemble(containers, threads, fitFullModelActivity, fullDesign, residualDegrees, false, normalization);

        //reduced model
        List<Factor> reducedFactors = new ArrayList<>(factors);
        // Removes by equals; baselineGroups still holds an entry for the removed factor and is
        // passed unchanged.
        reducedFactors.remove(factor);
        DesignMatrix reducedDesign = StatisticalAnalysisGlmTools.createDesignMatrix(
                tagProviders, reducedFactors, baselineGroups);

        outputHandler.postStatus("Performing analysis: due to factor " + factor.getName(), algo);
        // Fitted with reduced=true on the same containers, so both fits are available when the
        // likelihood ratio result is built from them.
        fitGlmEnsemble(containers, threads, fitReducedModelActivity, reducedDesign, residualDegrees, true, normalization);

        //calculate effect
        String name = "Due to " + factor.getName();
        // Group and baseline are null because the test concerns the factor as a whole rather than
        // one pair of groups.
        Group group = null;
        Group baselineGroup = null;
        return Collections.singletonList(createComparison(name, tagProvider, StatisticalCalculation.LIKELIHOOD_RATIO, containers, samplesOfGroups, factor, group, baselineGroup, threads, createResultActivity));
    }

    /* fits a model to the TagSpecificInfoContainers with baselineGroup as the baseline group of baselineFactor.
     */
    private static void fitGroupModel(Factor baselineFactor, List<Factor> factors,
                                      List<TagProvider> tagProviders,
                                      List<TagSpecificInfoContainer> containers,
                                      Group baselineGroup,
                                      int threads,
                                      Activity activity,
                                      NormalizationStrategy normalizationStrategy) throws AlgoException, InterruptedException {
        // The given factor gets baselineGroup as reference and every other factor its first group.
        Map<Factor, Group> baselineGroups = mapFactorsToGroup(baselineFactor, baselineGroup, factors);
        DesignMatrix design = StatisticalAnalysisGlmTools.createDesignMatrix(tagProviders, factors, baselineGroups);
        final int df = countResidualDegrees(factors);
        fitGlmEnsemble(containers, threads, activity, design, df, false, normalizationStrategy);
    }

    /**
     * Builds the ensemble and computes tagwise dispersions. The reduced flag marks whether this is
     * the fit without the tested factor.
     */
    private static void fitGlmEnsemble(List<TagSpecificInfoContainer> containers, int threads, Activity activity, DesignMatrix design, int df, boolean reduced, NormalizationStrategy normalizationStrategy) throws AlgoException, InterruptedException {
        activity.setCurrentActivity("Computing the statistical model");
        // The ensemble reports into ninety percent of this activity; the rest is filled by the
        // setProgress call below.
        GlmEnsemble ensemble = new GlmEnsemble(containers, reduced, design, df, threads, normalizationStrategy, activity.getChildActivity(.9));
        ensemble.calculateTagwiseDispersions();
        // Marks this fit complete even if the ensemble's child activity did not reach its end.
        activity.setProgress(1.);
    }

    /**
     * Any source object that is an ExpressionTrack becomes a track; every other object becomes a
     * table.
     */
    private static StatisticalComparison createComparison(String name, TagProvider tagProvider,
                                                          StatisticalCalculation statistics, List<TagSpecificInfoContainer> containers,
                                                          Map<Group, List<Integer>> samplesOfGroups, Factor baseLineFactor,
                                                          Group group, Group baseLine, int threads,
                                                          Activity activity) throws AlgoException, InterruptedException {
        TagProviderObject data = tagProvider.getObject();
        if (data instanceof ExpressionTrack) {
            return createComparisonTrack(name, (ExpressionTrack)data, statistics, containers, baseLineFactor,
                    samplesOfGroups, group, baseLine, threads, activity);
        } else {
            return createComparisonTable(name, data, statistics, containers, baseLineFactor,
                    samplesOfGroups, group, baseLine, threads, activity);
        }
    }

    private static StatisticalComparison createComparisonTable(String name, TagProviderObject data,
                                                               StatisticalCalculation calc, List<TagSpecificInfoContainer> containers,
                                                               Factor factor, Map<Group, List<Integer>> samplesOfGroups,
                                                               Group group, Group baseline, int threads,
                                                               Activity activity) throws AlgoException, InterruptedException {
        activity.setCurrentActivity("Handling feature");
        // Table results are assembled in a builder and produced by finish().
        StatisticalComparisonTableBuilder statisticalComparisonTable = StatisticalComparisonTableFactory.INSTANCE.createStatisticalComparisonTable();
        statisticalComparisonTable.setName(name);

        // The view is copied only for ExpressionData sources; other objects keep the builder's
        // default.
        if (data instanceof ExpressionData) {
            statisticalComparisonTable.setView(ExpressionView.View.valueOfName(((ExpressionData)data).getView()));
        }

        // Progress is c/size after each container; for 4 containers it steps 0.25, 0.5, 0.75, 1.
        // An empty list skips the loop, so no division by zero occurs.
        int c = 0;
        for (TagSpecificInfoContainer container : containers) {
            container.addStatisticalTableInputEntry(statisticalComparisonTable, calc, factor, samplesOfGroups, group, baseline);
            c++;
            activity.setProgress((0.+c)/containers.size());
        }

        return statisticalComparisonTable.finish();
    }

    private static StatisticalComparisonTrack createComparisonTrack(String name, ExpressionTrack tagProvider,
                                                           StatisticalCalculation statistics, List<TagSpecificInfoContainer> containers,
                                                           Factor baseLineFactor, Map<Group, List<Integer>> samplesOfGroups,
                                                           Group group, Group baseLine, int threads, Activity activity) throws AlgoException, InterruptedException {
        StatisticalComparisonTrackFactory factory = StatisticalComparisonTrackFactory.INSTANCE;
        StatisticalComparisonTrackBuilder builder = factory.createStatisticalComparisonTrackBuilder(name, tagProvider.getGenome(), ExpressionView.View.valueOfName(tagProvider.getView()));

        // Collect the statistical items per chromosome in a MapOfLists
        final MapOfLists<Chromosome, StatisticalComparisonTrackItem> allVals = MapOfLists.createEmpty();
        // With more than one thread the items are computed in parallel; otherwise one after
        // another in container order.
        if (threads > 1) {
            // Initialise a Threadpool for doing calculations
            ExecutorService executor = Executors.newFixedThreadPool(threads);
            List<Callable<Pair<Chromosome, StatisticalComparisonTrackItem>>> todo = new ArrayList<Callable<Pair<Chromosome, StatisticalComparisonTrackItem>>>();
            for (final TagSpecificInfoContainer gene : containers) {
                todo.add(new Callable<Pair<Chromosome, StatisticalComparisonTrackItem>>() {
                    @Override
                    public Pair<Chromosome, StatisticalComparisonTrackItem> call() throws Exception {
                        // Each task returns the container's chromosome with its item, so the
                        // result can be filed without touching the shared map from worker threads.
                        return Pair.of(gene.getChromosome(), (StatisticalComparisonTrackItem) gene.createStatisticalItem(statistics, baseLineFactor, samplesOfGroups, group, baseLine));
                    }
                });
            }
            List<Future<Pair<Chromosome, StatisticalComparisonTrackItem>>> futures = executor.invokeAll(todo);
            // All tasks are already done, so shutdown only releases the pool threads.
            executor.shutdown();
            for (Future<Pair<Chromosome, StatisticalComparisonTrackItem>> future : futures) {
                try {
                    // The future is complete, so calling get twice returns the same pair without
                    // waiting.
                    allVals.add(future.get().left(), future.get().right()); //Get the result back in the correct chromosome part of the MapOfList

                } catch (ExecutionException e) {
                    // The first failed task aborts the whole comparison; futures after it are not
                    // read.
                    throw new AlgoException("Error creating statistical comparison", e);
                }
            }
        } else {
            for (TagSpecificInfoContainer container : containers) {
                allVals.add(container.getChromosome(), (StatisticalComparisonTrackItem) container.createStatisticalItem(statistics, baseLineFactor, samplesOfGroups, group, baseLine));
            }
        }

        // Ninety percent of the remaining progress is for tracklet construction and ten percent
        // for p-value correction.
        Activity tableConstructionActivity = activity.getChildActivity(.9);
        Activity pvalActivity = activity.getChildActivity(.1);

        // Create the tracklet for each chromosome
        for (Chromosome chromosome : tagProvider.getGenome().getChromosomes()) {
            List<StatisticalComparisonTrackItem> stats = allVals.get(chromosome);
            // Each chromosome is weighted by its item count plus one. With 8 containers all on the
            // first of 2 chromosomes and a genome size of 2, the shares are 9/10 and 1/10.
            Activity creationActivity = tableConstructionActivity.getChildActivity((stats.size() + 1.) / (containers.size() + tagProvider.getGenome().size()));
            builder.add(factory.createStatisticalComparisonTracklet(chromosome, stats.iterator(), stats.size(), creationActivity));
        }

        // P-values are corrected over the whole track when it is finished, not per chromosome.
        return builder.finishWithPValueCorrection(pvalActivity);
    }

    /**
     * Gives every factor in the list a baseline entry, so the design matrix has a reference level
     * for each.
     */
    private static Map<Factor, Group> mapFactorsToGroup(Factor factor, Group group, List<Factor> factors) {
        Map<Factor, Group> baselineGroups = new HashMap<>();
        for (Factor f : factors) {
           // Factors are matched by name rather than by equals, so a differently built factor with
           // the same name still receives group.
           if (factor.getName().equals(f.getName())) {
               baselineGroups.put(f, group);
           } else {
               baselineGroups.put(f, f.getGroups().get(0));
           }
        }
        return baselineGroups;
    }

    /**
     * Returns the sum over factors of (group count - 1); factors with 3 and 2 groups give 5 - 2 =
     * 3, and an empty list gives 0.
     */
    private static int countResidualDegrees(List<Factor> factors) {
        int df = 0;
        for (Factor f: factors) {
            df += f.getGroups().size();
        }
        return df - factors.size();
    }
}
