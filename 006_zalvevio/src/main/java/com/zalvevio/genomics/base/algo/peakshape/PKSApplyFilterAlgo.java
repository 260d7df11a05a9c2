/*
 * Calls peaks on read mappings by scoring them against a peak-shape filter, then posts a peak
 * feature track and, if asked for, a per-position score graph track. The filter comes from a plot
 * the user selected or, when none is set, is built as a Gaussian filter from statistics of the
 * prepared inputs. calculate prepares the inputs, fixes the bin size and bin count, calls peaks
 * against a z-test threshold taken from the p-value, and saves the results. Progress is split into
 * weighted child activities. A permission holder and the DSP chunk cache are released in a finally
 * block.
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
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class PKSApplyFilterAlgo extends Algo {

    public static long algoVersionUID = 183553417749882L;

    private static final String CLASS_KEY = "peak_shape_apply_filter";
    public static final String NAME = "Apply Peak Shape Filter";

    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = PKSTools.READ_MAPPING_INPUT;
    public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = PKSTools.PEAK_OUTPUT;
    public static final ChannelDescription<GraphTrack> SCORE_OUTPUT = PKSTools.SCORE_OUTPUT;

    public PKSApplyFilterAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(PEAK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(SCORE_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public void alignParametersToChannelUse(
        Set<? extends ChannelDescription<?>> usedChannels,
        Target<String> alignmentProblems) {
        PKSApplyFilterInterpreter interpreter = new PKSApplyFilterInterpreter(getParameters());
        // Turns saveScore on exactly when the score output channel is wired up, so the channel
        // use, not the user's choice, decides whether the score track is built.
        interpreter.saveScore.put(usedChannels.contains(SCORE_OUTPUT));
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
        return 2;
    }

    @Override
    protected PKSApplyFilterInterpreter getInterpreter(AlgoParameters parameters) {
        return new PKSApplyFilterInterpreter(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // The filter is cross-checked against the inputs only when one has been selected, after
        // the base class checks.
        super.checkParametersAndInput(problems);
        PKSApplyFilterInterpreter params = getInterpreter(getParameters());
        if (params.filter.get() != null) {
            PKSFacade.getInstance().checkFilterParameterConsistent(
                params.filter.getClcObject(getApplicationContext()), getInputObjectsIterator(), problems);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
        throws AlgoException, InterruptedException {
        Activity activity = super.getActivity();
        PKSApplyFilterInterpreter params = getInterpreter(getParameters());
        // The first input's name prefixes both output names, so at least one input is needed,
        // since get(0) on an empty list throws.
        List<ClcObject> objAll = CreateList.from(getInputObjectsIterator());
        String resultName = objAll.get(0).getName();
        double finalThresholdCall = MachineLearningUtils.getZtestQuantile(params.pval.get());
        // Registers the inputs with the holder; it is closed in the finally block whatever
        // happens.
        ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
        permissions.addController(objAll);

        // Progress weights: input preparation 1.5, peak calling 2, optional score track 3
        double activitiesToDo = 1.5 + 2.0;
        // Weights are 1.5 for preparation, 2 for calling and 3 for scoring. Without scoring the
        // total is 3.5, so preparation gets 1.5/3.5 ≈ 0.43 of the progress; with scoring it gets
        // 1.5/6.5 ≈ 0.23.
        if (params.saveScore.get()) {
            activitiesToDo += 3.0;
        }
        try {
            int binSize;
            int nbins;
            DSPChunk filter;
            PKSBoundedInputMapping all;
            if (params.filter.get() != null) {
                // The selected plot must carry an Integer "bin-size" annotation, and its first
                // series length sets the bin count.
                Plot plot = (Plot) params.filter.getClcObject(getApplicationContext());
                binSize = (Integer) plot.getAnnotation("bin-size");
                nbins = plot.getSeries(0).getLength();
                filter = DSPChunk.fromPlot(plot);
                all = PKSFacade.getInstance()
                    .prepareInput()
                    .fromFilter(plot, objAll)
                    .activity(activity.getChildActivity(1.5 / activitiesToDo))
                    .call();
            } else {
                all = PKSFacade.getInstance()
                    .prepareInput()
                    .ofTranscriptionFactorChIPseq(objAll)
                    .activity(activity.getChildActivity(1.5 / activitiesToDo))
                    .call();
                // With no filter there are 20 bins, and the window is the largest suggested window
                // size over all input stats.
                nbins = 20;
                int winSize = 0;
                for (PKSChIPSeqStats stat : all.getStats()) {
                    int sws = stat.getSuggestedWindowSize();
                    if (sws > winSize) {
                        winSize = sws;
                    }
                }
                // Ceiling division by nbins: a window of 250 gives 1 + 249/20 = 13 and 240 gives
                // 12. If no stats are present, winSize stays 0 and integer division gives 1 + 0 =
                // 1.
                binSize = 1 + (winSize - 1) / nbins;
                filter = PKSTools.getBasicGaussianFilter(all.getStats(), nbins, binSize);

                double max = LinearAlgebra.max(filter.data);
                // Rescales the Gaussian filter so its peak is 1 only when the maximum is below 1;
                // a maximum of 1 or more is left as it is.
                if (max < 1) {
                    LinearAlgebra.divideVector(filter.data, max);
                }
            }
            // Leaves the remaining weight at 2, or at 5 with scoring, so the later child
            // activities share only what is left.
            activitiesToDo -= 1.5;
            // The genome is taken from the first bounded input, which must be a PKSBoundedInput.
            Genome genome = ((PKSBoundedInput) all.getBoundedInputs().get(0)).getGenome();
            Activity callA = PKSTools.getChildActivity(activity, activitiesToDo, 2);
            activity.setCurrentActivity("Calling peaks");
            // The maximum peak size is derived from the filter together with its bin size and
            // count, and is passed on to findBestCenters.
            int maxPeakSize = PKSTools.getDefaultDistanceBetweenPeaks(filter, binSize, nbins);
            FeatureTrack finalPeaks = PKSTools.findBestCenters(
                resultName + " (Peaks)",
                nbins, binSize, genome, all.getBoundedInputs(), PKSTools.Mode.FIXED_AROUND_CENTER,
                filter, maxPeakSize, finalThresholdCall, 0, Integer.MAX_VALUE, callA);
            permissions.addController(finalPeaks);
            activitiesToDo -= 2;
            activity.setCurrentActivity("Saving results");
            // When no peaks are found, the message tells an input with no mapped reads (total read
            // count 0) apart from a threshold that was too strict.
            if (PKSTools.countPeaks(finalPeaks) == 0) {
                if (all.getStats().stream().mapToLong(PKSChIPSeqStats::getTotalNumberOfReads).sum() == 0) {
                    handler.postMessage("Could not identify any ChIP-seq peak. No mapped reads were present in the input.", this);
                } else {
                    handler.postMessage("Could not identify any ChIP-seq peak. Please try using a higher p-value threshold.", this);
                }
            }

            // History is added inside a no-undo block, and it leaves out the keys named by
            // getKeysToIgnoreInHistory, here saveScore.
            finalPeaks.startNoUndoBlock();
            finalPeaks.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(finalPeaks, this, params.getKeysToIgnoreInHistory()));
            finalPeaks.endNoUndoBlock();
            handler.postOutputObjects(finalPeaks, this);
            postToChannel(PEAK_OUTPUT, finalPeaks);

            // Scores every position with the same filter, bins and genome as peak calling, using
            // 0.0 as the threshold and the last weight of 3.
            if (params.saveScore.get()) {
                Activity saveA = PKSTools.getChildActivity(activity, activitiesToDo, 3);
                activity.setCurrentActivity("Saving peak shape score track");
                GraphTrack score = PKSTools.applyFilter(resultName + " (Peak shape score)",
                    nbins, binSize, genome, all.getBoundedInputs(), filter, 0.0, saveA);
                score.startNoUndoBlock();
                score.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(score, this, params.getKeysToIgnoreInHistory()));
                score.endNoUndoBlock();
                handler.postOutputObjects(score, this);
                postToChannel(SCORE_OUTPUT, score);
            }
            activity.setProgress(1);
        } finally {
            permissions.close();
            DSPChunk.clearCache();
        }
    }

}
