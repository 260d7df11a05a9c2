/*
 * Detects copy number variants in one case read mapping by comparing its target coverage with the
 * coverage of control mappings or coverage tables. calculate first gathers coverage for every
 * sample through computeCoverages and builds a baseline. It then turns each target into model
 * data, fits statistical models on targets from chromosomes judged normal, and tests every target.
 * Targets are joined into regions, which are written as target-level, region-level and optional
 * gene-level feature tracks, along with two reports. If too few usable targets remain,
 * terminatePrematurely posts placeholder outputs instead. checkParametersAndInput enforces the
 * input shape that calculate relies on, and alignParametersToChannelUse sets the flags that decide
 * which optional outputs are posted.
 */
package com.zalvevio.plugins.cnvdetection.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.FeatureTrackTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.ResourceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;
import com.zalvevio.api.genomics.base.algo.GenomicsAlgoFacade;
import com.zalvevio.api.genomics.base.gis.parameter.FilterBasedOnOverlapParameters;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvAlgoReportBuilder;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvReportBuilder;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvResultsReportBuilder;
import com.zalvevio.plugins.cnvdetection.algo.report.GenesAffectedByCnvsHelper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.cnv.impact.ImpactAnnotator;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.statistics.CnvStatisticalModel;
import com.zalvevio.plugins.cnvdetection.statistics.CnvStatisticalModelCalculator;
import com.zalvevio.plugins.cnvdetection.statistics.CnvTargetJoiningCalculator;
import com.zalvevio.plugins.cnvdetection.tools.CnvMathTools;
import com.zalvevio.plugins.cnvdetection.tools.CnvTrackTools;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeAnalysisCalculator;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfoBuilder;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfoTrsIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Implements the CNV algorithm.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class CnvDetectionAlgo extends Algo {
    /**
     * The id of the algorithm.
     */
    public static final String ID = "cnv_detection";
    /**
     * The name of the algorithm.
     */
    public static final String NAME = "Copy Number Variant Detection (CNVs)";
    /**
     * The version of the algorithm.
     */
    public static final double VERSION = 2.4;
    /**
     * The algoVersionUID for the algorithm.
     *
     * @serial
     */
    public static long algoVersionUID = -979485615121559955L;

    /**
     * The input channel : a read mapping.
     */
    public static final ChannelDescription<MatchTrack> READ_MAPPING_INPUT =
            new ChannelDescription<MatchTrack>("Reads Track", "Reads Track", MatchTrack.class,
                    "read-mappings", Multiplicity.ONE);

    /**
     * The output channel : An annotation track of the input data.
     */
    public static final ChannelDescription<FeatureTrack> TARGET_LEVEL_OUTPUT =
            new ChannelDescription<FeatureTrack>("Target-level Annotation Track", "Annotation track (all targets)",
                    FeatureTrack.class, "target-level-feature-track");

    /**
     * The output channel : An annotation track of the input data that are large.
     */
    public static final ChannelDescription<FeatureTrack> REGION_LEVEL_OUTPUT =
            new ChannelDescription<FeatureTrack>("Region-level CNV track", "Annotation track (region-level)",
                    FeatureTrack.class, "region-level-feature-track");

    /**
     * The output channel : An annotation track of the input data that are large. The overlap of targets with genes.
     */
    public static final ChannelDescription<FeatureTrack> GENE_LEVEL_OUTPUT =
            new ChannelDescription<FeatureTrack>("Gene-level CNV track", "Annotation track (gene intersection)",
                    FeatureTrack.class, "gene-level-feature-track");

    /**
     * Output channel for the results report; it is always posted when the analysis runs, on both
     * the normal and the premature path.
     */
    public static final ChannelDescription<Report> RESULTS_REPORT_OUTPUT =
            new ChannelDescription<Report>("Results report", "Report containing information relating to the data and results",
                    Report.class, "results-report");

    /**
     * Output channel for the algorithm report; alignParametersToChannelUse sets
     * createAlgoReportKey from whether this channel is used, and the report is disposed rather
     * than posted when it is not.
     */
    public static final ChannelDescription<Report> ALGO_REPORT_OUTPUT =
            new ChannelDescription<Report>("Algorithm Report", "Report containing information about the algorithm",
                    Report.class, "algorithm-report");

    /**
     * Shared factory used by every track and tracklet builder in this class, including the static
     * helpers.
     */
    protected static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();

    /**
     * Feature types declared on every output feature track and tracklet, so that features typed as
     * amplification or deletion can be added.
     */
    protected static final Set<String> FEATURE_TYPES = Set.of(FeatureTypes.AMPLIFICATION, FeatureTypes.DELETION);

    /**
     * Suffixes passed to AlgoOutputNamingTools.createRetaggedName together with the case mapping
     * name to name the output tracks.
     */
    public static final String REGION_LEVEL_SUFFIX = "Region CNVs";

    public static final String TARGET_LEVEL_SUFFIX = "Target CNVs";

    /**
     * The report suffixes have the same text that calculate appends to the mapping name when it
     * creates the two report builders.
     */
    public static final String RESULTS_REPORT_SUFFIX = "CNV results report";

    public static final String ALGORITHM_REPORT_SUFFIX = "CNV algorithm report";

    public static final String GENE_LEVEL_SUFFIX = "Gene CNVs";

    /**
     * Registers the CNV section builder.
     */
    static {
        // Runs once when the class loads, before any instance can calculate.
        CNVSectionBuilder.registerCnvSectionBuilder();
    }

    /**
     * Creates a new CnvDetectionAlgo.
     *
     * @param ctx the application context
     */
    public CnvDetectionAlgo(ApplicationContext ctx) {
        // Registers the single read-mapping input and the five output channels; the channel
        // descriptions are the same objects checked later in alignParametersToChannelUse.
        super(ctx);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(TARGET_LEVEL_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REGION_LEVEL_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(GENE_LEVEL_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(RESULTS_REPORT_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(ALGO_REPORT_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Objects that must be released are tracked in two places: tom disposes temporary objects, and
     * clcObjectsToDecrease holds objects whose usage count was raised here. The finally block
     * releases both on success, early return or exception.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        TemporaryObjectManager tom = new TemporaryObjectManager();
        List<ClcObject> clcObjectsToDecrease = new ArrayList<>();
        try {
            CnvDetectionParameters p = getInterpreter(getParameters());

            // With no controls there is nothing to compare against, so the run ends after a status
            // message and posts no outputs; checkParametersAndInput also stops validating in this
            // case.
            if (p.controlMappingsKey.getAll().isEmpty()) {
                handler.postStatus("Skipping CNV detection because no control mappings are given", this);
                return;
            }

            // Progress is split evenly between coverage collection and analysis, and the analysis
            // weights 0.08, 0.02, 0.1, 0.2, 0.4 and 0.2 sum to 1.0.
            Activity mainActivity = getActivity();
            mainActivity.setCurrentActivity("Initializing");

            // Initializing sub activities
            //
            Activity coverageActivity = mainActivity.getChildActivity(0.5);
            Activity analysisActivity = mainActivity.getChildActivity(0.5);

            Activity baselineActivity = analysisActivity.getChildActivity(0.08);
            Activity chromosomeAnalysisActivity = analysisActivity.getChildActivity(0.02);
            Activity generateModelDatasActivity = analysisActivity.getChildActivity(0.1);
            Activity contraActivity = analysisActivity.getChildActivity(0.2);
            Activity saraActivity = analysisActivity.getChildActivity(0.4);
            Activity resultsActivity = analysisActivity.getChildActivity(0.2);

            // Essential environment extraction
            //
            int preferredNumberOfBins = p.preferredNumberOfBins.get();
            // Flattening yields a new track whose usage is raised here and lowered in the finally
            // block, so it stays alive for the whole run.
            FeatureTrack targetTrack = (FeatureTrack) p.targetTrackKey.getClcObject(getApplicationContext());
            if (p.mergeOverlappingTargets.get()) {
                targetTrack = FeatureTrackTools.flatten(targetTrack);
                targetTrack.increaseUsage();
                clcObjectsToDecrease.add(targetTrack);
            }

            // The target track's genome drives every per-chromosome loop and output track below.
            Genome targetGenome = targetTrack.getGenome();

            // Collecting information on all samples: coverage in intervals and
            // on all chromosomes
            //

            CnvSampleCoverageInfo coverageInfo = computeCoverages(handler, coverageActivity, p, targetTrack, getApplicationContext(),
                    getInputObjectsIterator(), tom);
            // checkStop is called between major steps so that a cancelled run stops before
            // starting the next costly phase.
            mainActivity.checkStop();

            // The baseline must be built before any scaled region and baseline coverage is
            // requested in the target loop.
            coverageInfo.buildBaseline(baselineActivity);
            mainActivity.checkStop();

            // The case name prefixes the report titles and, via createRetaggedName, the output
            // track names.
            String mappingName = coverageInfo.getCaseName();
            CnvResultsReportBuilder resultsReportBuilder = new CnvResultsReportBuilder(mappingName + " CNV results report");
            CnvAlgoReportBuilder algoReportBuilder = new CnvAlgoReportBuilder(mappingName + " CNV algorithm report");

            // Both builders are handed to each analysis step so that each step can add its
            // sections to both reports.
            CnvReportBuilder[] reportBuilders = new CnvReportBuilder[]{resultsReportBuilder, algoReportBuilder};

            // perform a chromosome analysis to estimate overall CNV levels in chromosomes
            chromosomeAnalysisActivity.setCurrentActivity("Chromosomal analysis");
            CnvChromosomeCoverageInfo cnvChromosomeCoverageInfo = CnvChromosomeAnalysisCalculator.collectNormalChromosomes(mappingName,
                    chromosomeAnalysisActivity, targetTrack, coverageInfo, reportBuilders, p, handler, this);
            Set<Chromosome> normalChromosomes = cnvChromosomeCoverageInfo.getNormalChromosomes();
            // The case coverage scale is set from the chromosome analysis before the target loop,
            // which reads scaled coverage.
            coverageInfo.setCaseCoverageScale(CnvMathTools.calculateCaseScale(cnvChromosomeCoverageInfo));

            List<CnvTargetModelData> allTargetDatas = new ArrayList<>();

            analysisActivity.checkStop();

            // create target level consensus track by extracting log ratio estimates
            //
            analysisActivity.setCurrentActivity("Computing statistics");

            // collecting target data for each chromosome
            CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper =
                    new CnvChromosomeModelDataMapper<CnvTargetModelData>(targetGenome.getChromosomes());

            // Each chromosome's targets are read in cursor order, and featureId runs across all
            // chromosomes, so ids are unique genome-wide.
            coverageInfo.startingNewMapping();
            int featureId = 0; // this count consider *all* seed points in the whole genome!
            int progressCounter = 0;
            List<CnvTargetModelData> normalKaryotypeModelDatas = new ArrayList<>();

            for (Chromosome chr : targetGenome) {
                generateModelDatasActivity.checkStop();
                generateModelDatasActivity.setCurrentActivity("Computing statistics: chromosome " + chr.getName());

                TrackCursor<Feature> iterator = targetTrack.getTracklet(chr).getCursor();
                while (iterator.hasNext()) {
                    Feature f = iterator.next().get();
                    Region region = f.getRegion();
                    Pair<double[], double[]> targetCoverage = coverageInfo.getScaledRegionAndBaseLineCoverage(chr, region);
                    // rlr is the difference of the two log coverages; for example a log case
                    // coverage of 3.0 and a log baseline of 2.5 give rlr 0.5.
                    double[] logRatio = CnvMathTools.calculateLogRatio(targetCoverage);
                    double logCaseCoverage = CnvMathTools.calculateLogTargetCoverage(targetCoverage.left());
                    double logBaseCoverage = CnvMathTools.calculateLogTargetCoverage(targetCoverage.right());
                    double rlr = logCaseCoverage - logBaseCoverage;

                    CnvTargetModelData data
                            = new CnvTargetModelData(f, logCaseCoverage, logBaseCoverage, rlr, featureId, logRatio.length, chr);
                    allTargetDatas.add(data);
                    // Each target's data goes both into the flat list used for classification and
                    // reports, and into the per-chromosome mapper used for testing and output.
                    targetLevelCnvChromosomeDataMapper.addData(data);
                    featureId++;
                }
                // Progress advances by chromosome count, not by target count.
                generateModelDatasActivity.setProgress(progressCounter++, targetGenome.size());
            }
            generateModelDatasActivity.setProgress(1.0);
            coverageInfo.cleanup(); // garbage collect

            // A target is marked low-coverage when its baseline coverage is at or below the
            // cutoff, and it is marked by whether its chromosome is in the normal set.
            double lowCovCutoff = p.lowCovCutoffKey.get();
            for (CnvTargetModelData data : allTargetDatas) {
                data.setModelDataClass(isLowCoverage(data.getBaseCoverage(), lowCovCutoff), normalChromosomes.contains(data.getChromosome()));
                // Only targets that are statistically useful and lie on a normal chromosome feed
                // the statistical models; targets elsewhere are still tested later.
                if (data.isStatisticallyUseful() && normalChromosomes.contains(data.getChromosome()))
                    normalKaryotypeModelDatas.add(data);
            }

            // With 48 or fewer such targets the run posts placeholder outputs through
            // terminatePrematurely and returns; 49 or more continue.
            if (normalKaryotypeModelDatas.size() < 49) {
                String log = "Terminating analysis prematurely because sample coverage is too low.";
                String explanation = "The analysis was not performed because of insufficient sample coverage.";
                terminatePrematurely(handler, mappingName, p, targetGenome, targetLevelCnvChromosomeDataMapper,
                        resultsReportBuilder, algoReportBuilder, log, explanation);
                return;
            }

            // calculate the logRatio and the corresponding z-scores
            analysisActivity.checkStop();
            analysisActivity.setCurrentActivity("Computing statistical models");

            // The third argument is the larger of targets per preferred bin and 2000; for example
            // 10000 targets and 20 preferred bins give 500, so 2000 is used.
            CnvBinInfo binInfo = CnvBinInfo.create(normalKaryotypeModelDatas.size(), preferredNumberOfBins,
                    Math.max(normalKaryotypeModelDatas.size() / preferredNumberOfBins, 2000));
            CnvStatisticalModel models = CnvStatisticalModelCalculator.calculateStatisticalModels(mappingName,
                    normalKaryotypeModelDatas, binInfo, contraActivity.getChildActivity(0.5), reportBuilders, p, this);

            analysisActivity.setCurrentActivity("Identifying target-level outliers");
            // P-values are computed for every target in the mapper, including those on chromosomes
            // excluded from model fitting, using models fitted on normal-karyotype targets only.
            CnvStatisticalModelCalculator.calculatePValues(targetLevelCnvChromosomeDataMapper, models, contraActivity.getChildActivity(0.5));
            contraActivity.setProgress(1.0);

            // calculate a feature track with large cnvs
            analysisActivity.checkStop();
            analysisActivity.setCurrentActivity("Detecting CNV regions");
            // Region-level data is derived from the tested target-level mapper, using the
            // bandwidths of the chosen graining level and the configured thread count and
            // significance level.
            CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvChromosomeDataMapper
                    = CnvTargetJoiningCalculator.annotateBreakpoints(mappingName, targetLevelCnvChromosomeDataMapper,
                    p.grainingLevelKey.get().getBandwidths(), saraActivity, reportBuilders, p.availableThreadsKey.get(),
                    p.enhanceSingleTargetSensitivity.get(), p.significanceLevelKey.get(), p, this);
            saraActivity.setProgress(1.0);


            // impact determination
            //
            ImpactAnnotator.integrateCnvs(regionLevelCnvChromosomeDataMapper,
                    p.significanceLevelKey.get(),
                    p.minimumFoldChangeAmplificationKey.get(),
                    p.minimumFoldChangeDeletionKey.get()
            );

            // Format and post the output.
            //

            handler.postStatus("Statistical testing completed on " + targetLevelCnvChromosomeDataMapper.size() + " targets", this);

            // Analysis progress is set to complete only after impact annotation has finished.
            analysisActivity.checkStop();
            analysisActivity.setProgress(1.0);

            // Start creating output.
            //
            resultsActivity.checkStop();
            resultsActivity.setCurrentActivity("Generating output");

            // Both track builders are created before the tracklets are filled; each gets its name
            // from the case name plus its suffix.
            FeatureTrackBuilder targetLevelFeatureTrackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createRetaggedName(mappingName, TARGET_LEVEL_SUFFIX), targetGenome);
            FeatureTrackBuilder regionLevelFeatureTrackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createRetaggedName(mappingName, REGION_LEVEL_SUFFIX), targetGenome);

            // The report builders receive the same mappers after the tracklets are built, so
            // report data and track content come from the same model data.
            createTracklets(targetLevelCnvChromosomeDataMapper, regionLevelCnvChromosomeDataMapper, targetGenome, targetLevelFeatureTrackBuilder, regionLevelFeatureTrackBuilder, FEATURE_TYPES);
            for (CnvReportBuilder rb : reportBuilders)
                rb.addResultsEvaluationData(mappingName, allTargetDatas, targetLevelCnvChromosomeDataMapper, regionLevelCnvChromosomeDataMapper, targetGenome, p, this);

            resultsActivity.setCurrentActivity("Processing output");
            // The region-level track is always posted. The target-level track is always finished,
            // but it is disposed instead of posted when it was not requested.
            FeatureTrack regionLevelFeatureTrack = regionLevelFeatureTrackBuilder.finish(FEATURE_TYPES);
            addHistory(regionLevelFeatureTrack, p);
            post(REGION_LEVEL_OUTPUT, handler, regionLevelFeatureTrack);

            FeatureTrack targetLevelFeatureTrack = targetLevelFeatureTrackBuilder.finish(FEATURE_TYPES);
            addHistory(targetLevelFeatureTrack, p);
            if (p.createTargetLevelKey.get()) {
                post(TARGET_LEVEL_OUTPUT, handler, targetLevelFeatureTrack);
            } else {
                TemporaryObjectManager.triggerDispose(targetLevelFeatureTrack);
            }

            // The gene-level output is produced only when a gene track is given, and it is built
            // from the region-level track already posted.
            if (p.geneTrackKey.get() != null) {
                SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
                Algo filterAlgo = GenomicsAlgoFacade.getInstance().createFilterBasedOnOverlapAlgo(getApplicationContext());
                // The overlap filter is set to keep only gene annotations that overlap the target
                // track, so later steps see only genes covered by targets.
                FilterBasedOnOverlapParameters filterAlgoParams = new FilterBasedOnOverlapParameters(filterAlgo.createNewDefaultParameterObject());
                filterAlgoParams.key_keep_overlapping.put(FilterBasedOnOverlapParameters.KeepAnnotations.KEEP_ANNOTATION_THAT_OVERLAP);
                filterAlgoParams.key_parameter_track.put((ClcUrlBean) p.targetTrackKey.get());
                ResourceTools.assignOrOverwriteResourcesWithoutException(filterAlgo, filterAlgoParams.getAlgoParameters(), p.availableThreadsKey.get());

                // Any failure while loading the gene track or running the filter is rethrown as an
                // AlgoException with its cause kept.
                try {
                    FeatureTrack inputGenes = (FeatureTrack) p.geneTrackKey.getClcObject(getApplicationContext());
                    executer.executeAndThrowExceptions(filterAlgo, filterAlgoParams.getAlgoParameters(), CreateList.of(inputGenes), NullActivity.INSTANCE);
                } catch (Exception e) {
                    throw new AlgoException("Filtering the gene track based on overlap with the target track resulted in an error", e);
                }


                // The first output object of the filter run is taken as the filtered gene track.
                FeatureTrack filteredTrack = (FeatureTrack) executer.getOutputObjects().get(0);
                handler.postStatus("Gene track filtered based on overlap with target track", this);

                // The filtered track's usage is raised for the duration of the intersection and
                // lowered in the finally block, even if the intersection throws.
                filteredTrack.increaseUsage();
                FeatureTrack geneTrack = null;
                try {
                    GenesAffectedByCnvsHelper genesAffectedByCnvsHelper = new GenesAffectedByCnvsHelper();
                    geneTrack = CnvTrackTools.createGeneIntersectionTrack(regionLevelFeatureTrack, filteredTrack, GENE_LEVEL_SUFFIX, genesAffectedByCnvsHelper, NullActivity.INSTANCE);

                    resultsReportBuilder.addGeneInformation(genesAffectedByCnvsHelper);

                } finally {
                    filteredTrack.decreaseUsage();
                }
                // A gene-level track is posted only when the intersection returned one.
                if (geneTrack != null) {
                    handler.postStatus("Gene-level CNVs predicted", this);
                    addHistory(geneTrack, p);
                    post(GENE_LEVEL_OUTPUT, handler, geneTrack);
                }
            }

            // The results report is finished after gene information is added, so that gene
            // information appears in it.
            Report report = resultsReportBuilder.finish();
            addHistory(report, p);
            post(RESULTS_REPORT_OUTPUT, handler, report);

            // The algorithm report is always built, then posted or disposed according to the flag
            // set from channel use.
            Report algoReport = algoReportBuilder.finish();
            addHistory(algoReport, p);
            if (p.createAlgoReportKey.get())
                post(ALGO_REPORT_OUTPUT, handler, algoReport);
            else
                TemporaryObjectManager.triggerDispose(algoReport);

            resultsActivity.setProgress(1.0);
            mainActivity.setProgress(1.0);
        } finally {
            // Temporary objects are disposed before usage counts are lowered, and this runs on
            // every exit path.
            tom.disposeAll();
            for (ClcObject o : clcObjectsToDecrease)
                o.decreaseUsage();
        }
    }

    /**
     * Equality counts as low: a baseline of 5.0 with a cutoff of 5.0 returns true.
     */
    private static boolean isLowCoverage(double value, double cutoff) {
        return value <= cutoff;
    }

    /**
     * Builds one tracklet per genome chromosome for each output, even when a chromosome has no
     * data, so both tracks cover the whole genome.
     */
    private static void createTracklets(CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelDataMapper,
                                        CnvChromosomeModelDataMapper<CnvRegionModelData> largeCnvs,
                                        Genome targetGenome,
                                        FeatureTrackBuilder targetLevelFeatureTrackBuilder,
                                        FeatureTrackBuilder regionLevelFeatureTrackBuilder,
                                        Set<String> featureTypeSet) {
        Set<Chromosome> chromosomes = targetGenome.getChromosomes();
        for (Chromosome chr : chromosomes) {
            // Each chromosome gets a fresh pair of tracklet builders, which are finished and added
            // to the track builders at the end of the iteration.
            FeatureTrackletBuilder targetLevelFeatureTrackletBuilder = TF.createFeatureTrackletBuilder(chr, featureTypeSet);
            FeatureTrackletBuilder regionLevelFeatureTrackletBuilder = TF.createFeatureTrackletBuilder(chr, featureTypeSet);

            // create target level cnv track
            Iterator<CnvTargetModelData> iterator = targetLevelDataMapper.getModelDatas(chr).iterator();
            while (iterator.hasNext()) {
                CnvTargetModelData modelData = iterator.next();
                // Every target feature is added to the target-level tracklet, whatever its test
                // result.
                Feature smallFeature = modelData.getFeature();
                targetLevelFeatureTrackletBuilder.add(smallFeature);
            }

            // create region level cnv track
            Iterator<CnvRegionModelData> regionIterator = largeCnvs.getModelDatas(chr).iterator();
            while (regionIterator.hasNext()) {
                CnvRegionModelData modelData = regionIterator.next();
                // Only regions not marked as filtered reach the region-level track, and each is
                // added as the object returned by createObject on its feature.
                if (modelData.isNotFiltered()) {
                    Feature largeFeature = modelData.getFeature();
                    regionLevelFeatureTrackletBuilder.add(largeFeature.createObject());
                }
            }

            targetLevelFeatureTrackBuilder.add(targetLevelFeatureTrackletBuilder.finish());
            regionLevelFeatureTrackBuilder.add(regionLevelFeatureTrackletBuilder.finish());
        }
    }

    /**
     * Controls are registered before the case, and all of them feed one builder that computes
     * coverage over the target track.
     */
    private CnvSampleCoverageInfo computeCoverages(OutputHandler handler, Activity coverageActivity, CnvDetectionParameters p, FeatureTrack targetTrack, ApplicationContext context, KnownEndIterator<? extends ClcObject> inputIterator, TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        coverageActivity.setCurrentActivity("Initializing");

        CnvSampleCoverageInfoBuilder coverageInfoBuilder = new CnvSampleCoverageInfoBuilder();


        // Controls that are neither read mappings nor coverage tables are skipped here;
        // checkParametersAndInput rejects them before this point.
        List<ClcObject> list = p.controlMappingsKey.getClcObjects(context);
        for (ClcObject obj : list) {
            if (obj instanceof MatchTrack) {
                MatchTrack track = (MatchTrack) obj;
                coverageInfoBuilder.addInfo(track, CnvSampleCoverageInfoTrsIndex.SampleType.CONTROL);
            } else if (obj instanceof GeneralClcTabular) {
                GeneralClcTabular tab = (GeneralClcTabular) obj;
                coverageInfoBuilder.addInfo(tab, CnvSampleCoverageInfoTrsIndex.SampleType.CONTROL);
            }
        }

        // Only the first input object is read and cast to a read mapping; the validation allows
        // exactly one input and requires it to be a read mapping.
        coverageInfoBuilder.addInfo((MatchTrack) inputIterator.next(), CnvSampleCoverageInfoTrsIndex.SampleType.CASE);

        coverageActivity.setCurrentActivity("Collecting coverages");
        // Coverage collection follows the options for ignoring non-specific matches and broken
        // pairs, and uses the configured thread count.
        CnvSampleCoverageInfo coverageInfo = coverageInfoBuilder.buildCoverageInfo(targetTrack,
                p.ignoreNonSpecificMatches.get(), p.ignoreBrokenPairs.get(), p.availableThreadsKey.get(),
                coverageActivity, handler, this, tom);
        coverageActivity.setProgress(1.0);
        return coverageInfo;
    }

    /**
     * The history entry is added inside a no-undo block, so the change is not recorded as an
     * undoable edit.
     */
    private void addHistory(ClcObject object, CnvDetectionParameters p) {
        object.startNoUndoBlock();
        object.addHistory(AlgoHistoryTools.createEnrichedEntry(object, this));
        object.endNoUndoBlock();
    }

    @Override
    public CnvDetectionParameters getInterpreter(AlgoParameters params) {
        return new CnvDetectionParameters(params);
    }

    /**
     * Sets the target-level and algorithm-report flags from the channels in use, so calculate
     * posts those outputs only when they are connected.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,
                                            Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        CnvDetectionParameters p = getInterpreter(getParameters());
        p.createTargetLevelKey.put(usedChannels.contains(TARGET_LEVEL_OUTPUT));
        p.createAlgoReportKey.put(usedChannels.contains(ALGO_REPORT_OUTPUT));
    }

    /**
     * Each check adds one problem and returns, so at most one input or control problem is reported
     * at a time. Key-checker errors stop validation early.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        // check keys
        List<String> keyCheckerErrors = AlgoTools.getKeyCheckerErrors(this);
        if (!keyCheckerErrors.isEmpty()) {
            for (String error : keyCheckerErrors)
                problems.put(error);
            return;
        }

        CnvDetectionParameters p = getInterpreter(getParameters());

        // Without controls the remaining checks are skipped, matching calculate, which then does
        // nothing.
        if (p.controlMappingsKey.getAll().isEmpty())
            return;


        // check keys
        for (String error : AlgoTools.getKeyCheckerErrors(this)) {
            problems.put(error);
        }

        // The target track is loaded before the input count check, and it is cast to a feature
        // track without a type check.
        ClcObject targetObject = p.targetTrackKey.getClcObject(getApplicationContext());

        // check for 1 input mapping
        if (getInputObjectsCount() == 0) {
            problems.put("No input");
            return;
        }

        // check target track
        FeatureTrack targetTrack = (FeatureTrack) targetObject;

        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        ClcObject caseObject = null;
        int cnt = 0;
        // A second input object stops validation at once. The single input must be a read mapping
        // whose genome is compatible with the target track, and the target track must pass the
        // simple-region check.
        while (iterator.hasNext()) {
            ClcObject object = iterator.next();
            cnt++;
            if (cnt > 1) {
                problems.put("Invalid input: only one read mapping can be used");
                return;
            }
            if (object instanceof MatchTrack) {
                MatchTrack mt = (MatchTrack) object;
                if (!targetTrack.getGenome().isCompatible(mt.getGenome())) {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    return;
                }

                Optional<String> result = checkTargetTrackIsOnlySimpleRegions(targetTrack, p.mergeOverlappingTargets.get());
                if (result.isPresent()) {
                    problems.put(result.get());
                    return;
                }
                caseObject = object;
            } else {
                problems.put("Invalid input: should be a read mapping");
                return;
            }

        }

        // The inputs are also checked as a whole through ReadMappingTools.definesReadMapping, and
        // a negative result adds the reference and de-novo mixing message.
        if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
            problems.put("Cannot mix reference mappings with de-novo results");
            return;
        }

        // check input
        List<ClcObject> controlMappings = p.controlMappingsKey.getClcObjects(getApplicationContext());

        // Each control must be a read mapping or a coverage table. Read mappings need a compatible
        // genome, and tables need one row per target base.
        for (ClcObject controlMapping : controlMappings) {
            if (!(controlMapping instanceof MatchTrack ||
                    controlMapping instanceof GeneralClcTabular)) {
                problems.put("Invalid control: should be a read mapping or a coverage table");
                return;
            }
            if (controlMapping instanceof MatchTrack) {
                MatchTrack mt = (MatchTrack) controlMapping;
                if (!targetTrack.getGenome().isCompatible(mt.getGenome())) {
                    problems.put("Genome of target track is not compatible with control " + controlMapping.getName());
                    return;
                }
            }
            if (controlMapping instanceof GeneralClcTabular) {
                GeneralClcTabular ct = (GeneralClcTabular) controlMapping;
                // Example: two targets of 100 bp and 50 bp need a coverage table of exactly 150
                // rows.
                long totalTargetLength = FeatureTrackTools.countBases(targetTrack);
                if (totalTargetLength != ct.getRowCount()) {
                    problems.put("Coverage table does not match target. Total length of target region was " +
                            totalTargetLength + " the number of rows in coverage table was " +
                            ct.getRowCount() + " for coverage table: " + ct.getName());
                    return;
                }
            }

            // The identity comparison catches the case being listed among the controls when the
            // same object is returned for both.
            if (controlMapping == caseObject) {
                problems.put("The case must not be included in the controls");
                return;
            }
        }

        // A gene track's genome incompatibility is reported without returning, as it is the last
        // check.
        if (p.geneTrackKey.get() != null) {
            FeatureTrack geneTrack = (FeatureTrack) p.geneTrackKey.getClcObject(getApplicationContext());
            if (!targetTrack.getGenome().isCompatible(geneTrack.getGenome())) {
                problems.put("Genome of gene track is not compatible with targets genome");
            }
        }
    }

    /**
     * Returns the first problem found as a message, or empty when every target passes, which
     * includes a track with no features.
     */
    public static Optional<String> checkTargetTrackIsOnlySimpleRegions(FeatureTrack targetTrack,
                                                                       boolean canMergeOverlappingFeatures) {
        for (Chromosome chr : targetTrack.getGenome().getChromosomes()) {
            TrackCursor<Feature> iterator = targetTrack.getTracklet(chr).getCursor();
            // lastR and lastF are reset for each chromosome, so overlap is only checked between
            // consecutive features of one chromosome in cursor order.
            Region lastR = null;
            Feature lastF = null;
            while (iterator.hasNext()) {
                Feature f = iterator.next().get();
                Region r = f.getRegion();
                if (!r.isSimple()) {
                    return Optional.of("All targets must be simple regions. The target with name " + f.getName() +
                            " (region: " + r.toUserString() + ") defines a non-simple region.");
                }
                if (r.getSize() == 0) {
                    return Optional.of("All targets must cover at least 1 bp. The target with name " + f.getName() +
                            " (region:" + r.toUserString() + ") defines a zero-length region.");
                }
                // Overlap is allowed when merging is enabled, because calculate flattens the track
                // first in that case.
                if (!canMergeOverlappingFeatures && lastR != null && lastR.isIntersecting(r)) {
                    return Optional.of("All targets must be non-overlapping. The target with name " + f.getName() +
                            " (region: " + r.toUserString() + ") overlaps with target " + lastF.getName() +
                            " (region: " + lastR.toUserString() + ").");
                }
                lastR = r;
                lastF = f;
            }
        }
        return Optional.empty();
    }

    /**
     * Posts outputs on the same channels as a full run so that downstream steps still receive
     * them. The region track and any gene track are empty, and the reports carry an explanation.
     */
    private void terminatePrematurely(OutputHandler handler, String mappingName, CnvDetectionParameters p, Genome targetGenome,
                                      CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelDataMapper,
                                      CnvResultsReportBuilder resultsReportBuilder, CnvAlgoReportBuilder algoReportBuilder,
                                      String logMessage, String reportExplanation) throws AlgoException, InterruptedException {
        handler.postMessage(logMessage, this);

        // Create region track
        // -------------------
        String regionLevelTrackName = AlgoOutputNamingTools.createRetaggedName(mappingName, REGION_LEVEL_SUFFIX);
        FeatureTrack regionLevel = createEmptyFeatureTrack(regionLevelTrackName, targetGenome, FEATURE_TYPES);
        addHistory(regionLevel, p);
        post(REGION_LEVEL_OUTPUT, handler, regionLevel);

        // Create target track, copying targets from track used for coverage information
        // -----------------------------------------------------------------------------
        if (p.createTargetLevelKey.get()) {
            FeatureTrackBuilder targetLevelFeatureTrackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createRetaggedName(mappingName, TARGET_LEVEL_SUFFIX), targetGenome);
            Set<Chromosome> chromosomes = targetGenome.getChromosomes();
            for (Chromosome chr : chromosomes) {
                FeatureTrackletBuilder targetLevelFeatureTrackletBuilder = TF.createFeatureTrackletBuilder(chr, FEATURE_TYPES);
                for (CnvTargetModelData modelData : IteratorTools.foreach(targetLevelDataMapper.getModelDatas(chr).iterator())) {
                    modelData.setFoldChangeNaN(true);
                    modelData.setMeanEst(Double.NaN);
                    modelData.setStdEst(Double.NaN);
                    modelData.setPValue(Double.NaN);

                    Feature smallFeature = modelData.getFeature();
                    smallFeature.setType(FeatureTypes.DELETION);
                    smallFeature.addAnnotation("Comments", "Insufficient sample coverage");
                    targetLevelFeatureTrackletBuilder.add(smallFeature);
                }
                targetLevelFeatureTrackBuilder.add(targetLevelFeatureTrackletBuilder.finish());
            }

            FeatureTrack targetLevelFeatureTrack = targetLevelFeatureTrackBuilder.finish(FEATURE_TYPES);
            addHistory(targetLevelFeatureTrack, p);
            post(TARGET_LEVEL_OUTPUT, handler, targetLevelFeatureTrack);
        }

        // If gene track was wanted, we also create an (empty) output for that
        // -------------------------------------------------------------------
        if (p.geneTrackKey.get() != null) {
            String geneLevelTrackName = AlgoOutputNamingTools.createRetaggedName(mappingName, GENE_LEVEL_SUFFIX);
            FeatureTrack geneLevel = createEmptyFeatureTrack(geneLevelTrackName, targetGenome, FEATURE_TYPES);
            addHistory(geneLevel, p);
            post(GENE_LEVEL_OUTPUT, handler, geneLevel);
        }

        // Both reports are finished first and then get the explanation placed in every empty
        // composite element.
        Report resultsReport = resultsReportBuilder.finish();
        addHistory(resultsReport, p);
        addMissingContentExplanation(resultsReport, reportExplanation);
        post(RESULTS_REPORT_OUTPUT, handler, resultsReport);

        Report algoReport = algoReportBuilder.finish();
        addHistory(algoReport, p);
        addMissingContentExplanation(algoReport, reportExplanation);
        if (p.createAlgoReportKey.get())
            post(ALGO_REPORT_OUTPUT, handler, algoReport);
        else
            TemporaryObjectManager.triggerDispose(algoReport);
    }

    /**
     * Adds an empty tracklet for every genome chromosome, so the track has the full genome layout
     * but no features.
     */
    private static FeatureTrack createEmptyFeatureTrack(String name, Genome genome, Set<String> featureTypes) {
        FeatureTrackBuilder regionTrackBuilder = TF.createFeatureTrackBuilder(name, genome);
        for (Chromosome chr : genome) {
            regionTrackBuilder.add(TF.createFeatureTracklet(chr));
        }
        return regionTrackBuilder.finish(featureTypes);
    }

    /**
     * Only composite elements with no children receive the explanation; elements that already hold
     * content and non-composite elements are left unchanged.
     */
    private static void addMissingContentExplanation(Report report, String explanation) {
        report.accept(new ReportVisitor() {
            @Override
            public void visit(Report report) {
            }

            @Override
            public void visit(ReportElement element) {
                if (element instanceof ReportCompositeElement) {
                    ReportCompositeElement comp = (ReportCompositeElement) element;
                    if (comp.getReportElementList().isEmpty())
                        comp.addReportElement(new ReportStringElement(explanation));
                }
            }
        });

    }
}
