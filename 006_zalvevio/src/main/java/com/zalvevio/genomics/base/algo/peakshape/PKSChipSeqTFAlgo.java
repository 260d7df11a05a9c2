/*
 * Calls transcription-factor ChIP-seq peaks by learning a peak-shape filter from the data itself.
 * calculate prepares bounded inputs for the experiment mappings and any control mappings. It then
 * scores with a basic Gaussian filter to find initial positive regions and, only when controls
 * exist, uses a modified filter to find negative regions. Profiles around both sets train a
 * discriminative filter, which is run over every input at the user's p-value to call the final
 * peaks. The peak track is always posted. The QC report, filter plot and score track are posted
 * only when their flags are set, and alignParametersToChannelUse sets those flags from the output
 * channels in use. A permission holder guards inputs and intermediate tracks and is closed in
 * finally together with the DSP cache.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSOptimizePositiveAndNegatives;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Peak shape peak calling algorithm.
 * Data must be: ChIP-seq.
 *
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class PKSChipSeqTFAlgo extends Algo {

    //amount of peaks to find when training the filter per bin
    private static final int TRAIN_MIN_PEAK_PER_BIN = 10;
    /**
     * The max limit is multiplied by nbins when used (100 * 20 = 2000 training peaks). The min
     * limit is compared directly with the number of positive profiles.
     */
    private static final int TRAIN_MAX_PEAK_PER_BIN = 100;
    private static final String CLASS_KEY = "peak_shape_chip_seq_analysis";
    public static final String NAME = "Transcription Factor ChIP-Seq";

    /** Constructor */
    public PKSChipSeqTFAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(CHIPSEQ_CHIP_INPUT.createDefaultInputChannel());
        addOutputChannel(PEAK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(FILTER_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(SCORE_OUTPUT.createDefaultOutputChannel());
    }


    @Override
    public void alignParametersToChannelUse(
            Set<? extends ChannelDescription<?>> usedChannels,
            Target<String> alignmentProblems) {
        // Writes through a fresh interpreter over this algorithm's parameters. An output channel
        // that is not connected turns off its flag, so calculate skips building that output.
        PKSChipSeqTFInterpreter p = new PKSChipSeqTFInterpreter(getParameters());
        p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
        p.saveFilter.put(usedChannels.contains(FILTER_OUTPUT));
        p.saveScore.put(usedChannels.contains(SCORE_OUTPUT));
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return 2.0;
    }

    @Override
    protected PKSChipSeqTFInterpreter getInterpreter(AlgoParameters parameters) {
        return new PKSChipSeqTFInterpreter(parameters);
    }

    public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CHIP_INPUT = PKSTools.CHIPSEQ_CHIP_INPUT;
    public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = PKSTools.PEAK_OUTPUT;
    public static final ChannelDescription<Report> REPORT_OUTPUT = PKSTools.REPORT_OUTPUT;
    public static final ChannelDescription<LineGraph> FILTER_OUTPUT = PKSTools.FILTER_OUTPUT;
    public static final ChannelDescription<GraphTrack> SCORE_OUTPUT = PKSTools.SCORE_OUTPUT;

    public static long algoVersionUID = -4319348252254767241L;

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        PKSFacade pks = PKSFacade.getInstance();
        Activity activity = super.getActivity();
        PKSChipSeqTFInterpreter params = getInterpreter(getParameters());

        int nbins = 20;
        // Training searches always use the fixed 0.05 quantile. Only the final call uses the
        // user's p-value.
        double initialThresholdCall = MachineLearningUtils.getZtestQuantile(0.05);
        int initialMinPeaks = 200;
        int initialMaxPeaks = 2000;
        double finalPvalCall = MachineLearningUtils.getZtestQuantile(params.pval.get());

        List<ClcObject> objExp = CreateList.from(this.getInputObjectsIterator());
        List<ClcObject> objCtr = CreateList.from(params.control.getClcObjects(getApplicationContext()));
        List<ClcObject> objAll = CreateList.asConcatenationOf(objExp, objCtr);
        // Requires at least one experiment object, otherwise get(0) throws. All output names
        // derive from the first one.
        final String resultName = objExp.get(0).getName();

        final ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
        permissions.addController(objAll);

        // Total progress weight: 1.5 for input preparation, 3 per region search (a second search
        // only with controls), 0.2 for learning, 2 for calling, and 3 for the optional score
        // track. For example, with controls and no score track the total is 1.5 + 6 + 0.2 + 2 =
        // 9.7. Each stage subtracts its weight after it runs, so the value passed to
        // getChildActivity is the weight still remaining.
        double activitiesToDo = 1.5 + (objCtr.isEmpty() ? 1 : 2) * 3.0 + 0.2 + 2.0 + (params.saveScore.get() ? 3.0 : 0);
        try {
            // The 1.5 preparation share is split between experiment and control by object count.
            // For example, with 2 experiment objects and 1 control at a total of 9.7, the
            // experiment share is 1.5 / 9.7 * 2 / 3 ≈ 0.103.
            PKSBoundedInputMapping exp = pks.prepareInput()
                    .ofTranscriptionFactorChIPseq(objExp)
                    .activity(activity.getChildActivity(1.5 / activitiesToDo * objExp.size() / objAll.size()))
                    .call();
            PKSBoundedInputMapping ctr = pks.prepareInput()
                    .ofTranscriptionFactorChIPseq(objCtr)
                    .activity(objCtr.isEmpty() ? NullActivity.INSTANCE : activity.getChildActivity(1.5 / activitiesToDo * objCtr.size() / objAll.size()))
                    .call();
            // Experiment entries come first and control entries follow. The filter negation below
            // relies on this order by indexing the first nbins * experimentCount coefficients.
            PKSBoundedInputMapping all = PKSBoundedInputTools.concatenate(exp, ctr);
            List<PKSBoundedInput> inpAll = CreateList.asConcatenationOf(exp.getBoundedInputs(), ctr.getBoundedInputs());
            List<PKSChIPSeqStats> statAll = CreateList.asConcatenationOf(exp.getStats(), ctr.getStats());
            activitiesToDo -= 1.5;

            Genome genome = inpAll.get(0).getGenome(); //Use the GIS of the first read mapping.

            // windowSize is the largest suggested window over all experiment and control stats. It
            // stays 0 if none suggests a positive size.
            int windowSize = 0;
            for( PKSChIPSeqStats stat : statAll ){
                int sws = stat.getSuggestedWindowSize();
                if( sws > windowSize ){
                    windowSize = sws;
                }
            }
            // Ceiling division of windowSize by nbins, so nbins * binSize covers the whole window.
            // For example, 250 gives 1 + 249 / 20 = 13, and 13 * 20 = 260 ≥ 250. A windowSize of 0
            // gives 1 + (-1) / 20 = 1 because integer division truncates toward zero.
            int binSize = 1 + (windowSize - 1) / nbins; //binSize is at least 1

            activity.setCurrentActivity("Finding positive regions");
            // Built from experiment stats only, because the positive search scores only the
            // experiment inputs.
            DSPChunk baseFilterExp = PKSTools.getBasicGaussianFilter(
                    exp.getStats(),
                    nbins,
                    binSize);
            // Searches only the experiment inputs at the training threshold. The final limit
            // argument is TRAIN_MAX_PEAK_PER_BIN * nbins = 2000.
            FeatureTrack initialPos = PKSTools.findBestCenters(resultName,
                    nbins,
                    binSize,
                    genome,
                    exp.getBoundedInputs(),
                    PKSTools.Mode.FIXED_AROUND_CENTER,
                    baseFilterExp,
                    nbins * binSize, //minimum distance = nbins * binSize which is the filter length
                    initialThresholdCall,
                    400,
                    TRAIN_MAX_PEAK_PER_BIN * nbins,
                    PKSTools.getChildActivity(activity, activitiesToDo, 3.0));
            // Marked in use only while profiles are extracted. Profiles are taken from all inputs,
            // controls included, at the positive centers.
            permissions.increaseUsage(initialPos);
            ProfileList posProfiles = PKSTools.extractProfiles(nbins, binSize, initialPos, inpAll);
            permissions.doneWith(initialPos);
            activitiesToDo -= 3.0;

            //check that we got sufficient amount of peaks to train the filter here
            int initPeaks = posProfiles.size();
            // Too few positive profiles to train on. The method posts a message, completes
            // progress, optionally posts the QC report, and returns without any peak output. The
            // finally block still releases permissions.
            if (initPeaks < TRAIN_MIN_PEAK_PER_BIN) {
                handler.postMessage("The algorithm could not find an initial set of peaks to train the filter.", this);
                activity.setProgress(1.0);
                if(params.createReport.get()){
                    List<ReportElement> qcReport = CreateList.of();
                    // Experiment stats contribute the transcription-factor variant of the report
                    // element, while controls contribute the generic one.
                    for( PKSChIPSeqStats ss : exp.getStats()){
                        qcReport.add(ss.getTranscriptionFactorReportElement());
                    }
                    for( PKSChIPSeqStats ss : ctr.getStats()){
                        qcReport.add(ss.getReportElement());
                    }
                    Report report = new SimpleReport(qcReport, "ChipSeqQCReport");
                    // Renaming and adding history happen inside a no-undo block, so they are not
                    // recorded as undoable edits.
                    report.startNoUndoBlock();
                    report.setName(resultName + " (QC Report)");
                    report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report,
                            this, params.getKeysToIgnoreInHistory()));
                    report.endNoUndoBlock();
                    handler.postOutputObjects(report, this);
                    postToChannel(REPORT_OUTPUT, report);
                }
                return;
            }

            /*Extract negative profiles from controls*/
            ProfileList negProfiles = null;
            // Without controls, negProfiles stays null and the optimizer is given null negatives.
            if (objCtr.size() > 0) {
                activity.setCurrentActivity("Finding negative regions");

                // Built from all stats, so the coefficient array has an experiment part and a
                // control part.
                DSPChunk baseFilterInp = PKSTools.getBasicGaussianFilter(
                        statAll,
                        nbins,
                        binSize);
                //Negate negative filter's coefficients
                final double maxExpF = LinearAlgebra.max(baseFilterInp.data, 0, nbins * exp.getBoundedInputs().size());
                LinearAlgebra.add(baseFilterInp.data, -maxExpF, 0, nbins * exp.getBoundedInputs().size());
                Arrays.fill(baseFilterInp.data, nbins * exp.getBoundedInputs().size(), baseFilterInp.data.length, maxExpF);

                //Find regions in the controls
                FeatureTrack initialNeg = PKSTools.findBestCenters(resultName,
                        nbins,
                        binSize,
                        genome,
                        inpAll,
                        PKSTools.Mode.FIXED_AROUND_CENTER,
                        baseFilterInp,
                        nbins * binSize, //minimum distance = nbins * binSize which is the filter length
                        initialThresholdCall,
                        800,
                        2000,
                        PKSTools.getChildActivity(activity, activitiesToDo, 3.0));
                permissions.increaseUsage(initialNeg);
                activitiesToDo -= 3.0;
                negProfiles = PKSTools.extractProfiles(nbins, binSize, initialNeg, inpAll);
                permissions.doneWith(initialNeg);
            }

            /*Learn the discriminative filter*/
            activity.setCurrentActivity("Learning peak shape");
            Activity learnA = PKSTools.getChildActivity(activity, activitiesToDo, 0.2);
            PKSOptimizePositiveAndNegatives optPN = new PKSOptimizePositiveAndNegatives(
                    posProfiles,
                    negProfiles,
                    nbins,
                    objExp.size() * 2,
                    objCtr.size() * 2,
                    200);
            // The learned filter is used for the final peak calls, and for the plot and score
            // track when those are saved.
            DSPChunk hotellingObserver = optPN.optimizeExpCtr();
            learnA.setProgress(1.0);
            activitiesToDo -= 0.2;

            //CALL THE PEAKS FOR THE REAL THING
            Activity callA = PKSTools.getChildActivity(activity, activitiesToDo, 2.0);
            activity.setCurrentActivity("Calling peaks");
            // The minimum distance between peaks now comes from the learned filter instead of the
            // fixed filter length.
            int maxPeakSize = PKSTools.getDefaultDistanceBetweenPeaks(hotellingObserver, binSize, nbins);
            // Scans all inputs at the user's p-value quantile. It passes 0 and Integer.MAX_VALUE
            // where the training searches passed 400/800 and 2000.
            FeatureTrack hotellingPeaks = PKSTools.findBestCenters(resultName,
                    nbins,
                    binSize,
                    genome,
                    inpAll,
                    PKSTools.Mode.FIXED_AROUND_CENTER,
                    hotellingObserver,
                    maxPeakSize,
                    finalPvalCall,
                    0,
                    Integer.MAX_VALUE,
                    callA);
            // Registered with addController like the inputs, not with the increaseUsage/doneWith
            // pair used for the temporary training tracks.
            permissions.addController(hotellingPeaks);
            activitiesToDo -= 2.0;

            //Best set of peaks:
            FeatureTrack finalPeaks = hotellingPeaks;
            DSPChunk finalFilter = hotellingObserver;

            activity.setCurrentActivity("Saving results");
            // An empty result only triggers a message. The empty track is still named, posted and
            // sent to the channel.
            if (PKSTools.countPeaks(finalPeaks) == 0) {
                handler.postMessage("Could not identify any ChIP-seq peak. Please try using a higher p-value threshold.", this);
            }

            finalPeaks.startNoUndoBlock();
            finalPeaks.setName(resultName + " (Peaks)");
            finalPeaks.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(finalPeaks,
                    this, params.getKeysToIgnoreInHistory()));
            finalPeaks.endNoUndoBlock();

            handler.postOutputObjects(finalPeaks, this);
            postToChannel(PKSTools.PEAK_OUTPUT, finalPeaks);

            if(params.createReport.get()){
                List<ReportElement> qcReport = CreateList.of();
                for( PKSChIPSeqStats ss : exp.getStats()){
                    qcReport.add(ss.getTranscriptionFactorReportElement());
                }
                for( PKSChIPSeqStats ss : ctr.getStats()){
                    qcReport.add(ss.getReportElement());
                }
                Report report = new SimpleReport(qcReport, "ChipSeqQCReport");
                {
                    report.startNoUndoBlock();
                    report.setName(resultName + " (QC Report)");
                    report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report,
                            this, params.getKeysToIgnoreInHistory()));
                    report.endNoUndoBlock();
                    handler.postOutputObjects(report, this);
                    postToChannel(REPORT_OUTPUT, report);
                }
            }

            if (params.saveFilter.get()) {
                // Plotted against the concatenated mapping and binSize so that the coefficients
                // can be laid out per input.
                LineGraph filterPlot = PKSTools.saveAsPlot(resultName + " (Peak shape filter)", finalFilter, all, binSize, PKSTools.Mode.FIXED_AROUND_CENTER);
                {
                    filterPlot.startNoUndoBlock();
                    filterPlot.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(filterPlot,
                            this, params.getKeysToIgnoreInHistory()));
                    filterPlot.endNoUndoBlock();
                    handler.postOutputObjects((ClcObject) filterPlot, (Algo) this);
                    postToChannel(PKSTools.FILTER_OUTPUT, filterPlot);
                }
            }

            if (params.saveScore.get()) {
                Activity saveA = PKSTools.getChildActivity(activity, activitiesToDo, 3.0);
                activity.setCurrentActivity("Saving Peak shape score track");
                // Applies the learned filter over all inputs to produce a per-position score. The
                // score track is the only output that has its own progress share.
                GraphTrack score = PKSTools.applyFilter(resultName + " (Peak shape score)",
                        nbins,
                        binSize,
                        genome,
                        inpAll,
                        hotellingObserver,
                        0.0,
                        saveA);
                {
                    score.startNoUndoBlock();
                    score.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(score,
                            this, params.getKeysToIgnoreInHistory()));
                    score.endNoUndoBlock();
                    handler.postOutputObjects(score, this);
                    postToChannel(SCORE_OUTPUT, score);
                }
            }

            activity.setProgress(1);
        } finally {
            // Runs on normal completion, on the early return and on exceptions, so permissions are
            // always closed and the DSP cache is always cleared.
            permissions.close();
            DSPChunk.clearCache();
        }
    }

}
