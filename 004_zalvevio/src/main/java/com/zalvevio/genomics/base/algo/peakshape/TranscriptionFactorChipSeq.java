/*
 * Calls transcription-factor ChIP-seq peaks with a peak-shape filter learned from the data itself.
 * ChIP inputs and optional controls are prepared, and a resolution is derived from the largest
 * suggested window size. A Gaussian filter then finds initial positive regions; when controls
 * exist, a reshaped filter finds negative regions. Profiles from both feed
 * PKSOptimizePositiveAndNegatives, whose filter calls the final peaks. Peaks are always posted;
 * the QC report, filter plot and score track follow flags set from connected channels. Fewer than
 * 10 positive profiles ends the run early, posting at most the QC report. The finally block
 * releases permissions and the DSPChunk cache.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputBuilder;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Limited to one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class TranscriptionFactorChipSeq extends Algo {
	public static final String algoName = "Transcription Factor ChIP-Seq";
	public static long serialVersionUID = -4319348252254776713L;
	public static final ChannelDescription< ReadMappingObject > chipSeqInput = PKSTools.CHIPSEQ_CHIP_INPUT;
	public static final ChannelDescription< FeatureTrack > peakOutput = PKSTools.PEAK_OUTPUT;
	public static final ChannelDescription< Report > reportOutput = PKSTools.REPORT_OUTPUT;
	public static final ChannelDescription< LineGraph > filterOutput = PKSTools.FILTER_OUTPUT;
	public static final ChannelDescription< GraphTrack > scoreOutput = PKSTools.SCORE_OUTPUT;

	public TranscriptionFactorChipSeq(ApplicationContext context) {
		super(context);
		addInputChannel(chipSeqInput.createDefaultInputChannel());
		addOutputChannel(peakOutput.createDefaultOutputChannel());
		addOutputChannel(reportOutput.createDefaultOutputChannel());
		addOutputChannel(filterOutput.createDefaultOutputChannel());
		addOutputChannel(scoreOutput.createDefaultOutputChannel());
	}

	@Override
	public void alignParametersToChannelUse( Set< ? extends ChannelDescription< ? > > channelsThatAreUsed, Target< String > p) {
		PKSChipSeqTFInterpreter pi = new PKSChipSeqTFInterpreter(getParameters());
		// Each output flag records whether its channel is connected, so calculate builds only the
		// outputs that someone will receive.
		pi.createReport.put(channelsThatAreUsed.contains(PKSTools.REPORT_OUTPUT));
		pi.saveFilter.put(channelsThatAreUsed.contains(PKSTools.FILTER_OUTPUT));
		pi.saveScore.put(channelsThatAreUsed.contains(PKSTools.SCORE_OUTPUT));
	}

	@Override
	public String getName() {
		return (algoName);
	}

	@Override
	public String getClassKey() {
		return "peak_shape_chip_seq_analysis";
	}

	@Override
	public double getVersion() {
		return 2.0;
	}

	protected PKSChipSeqTFInterpreter createInterpreter(AlgoParameters parms) {
		return new PKSChipSeqTFInterpreter(parms);
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor tasks)	throws AlgoException, InterruptedException {
		var tools = PKSFacade.getInstance();
		var activity = super.getActivity();
		var interpreter = createInterpreter(getParameters());
		// Parms
		final int N_BINS = 20;
		final double fdr = 0.05;
		// alpha comes from a fixed 0.05 and is used only for the initial positive and negative
		// searches; the final calling uses the user p-value instead.
		final double alpha = MachineLearningUtils.getZtestQuantile(fdr);
		final int dMatchPeaks = 200;
		final int dNonMatchControls = 2000;

		double PVAL = interpreter.pval.get();
		double pval = MachineLearningUtils.getZtestQuantile(PVAL);
		//-------------------------------------------------
		final List<ReadMappingObject> inputs = CreateList.from((Iterator<ReadMappingObject>) super.getInputObjectsIterator());
		// Controls come from a parameter, not an input channel, and may be empty.
		final List<ReadMappingObject> controls = CreateList.from((List<ReadMappingObject>) (List<?>) interpreter.control.getClcObjects(this.getApplicationContext()));
		final List<ReadMappingObject> inputs_controls = CreateList.asConcatenationOf(inputs, controls);
		// At least one ChIP input is needed, since get(0) throws on an empty list.
		final String resultName = inputs.get(0).getName();
		//permissions
		final int nlevels;
		final ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
		permissions.addController(inputs_controls);
		// nlevels counts the region searches: the positive search always runs, and the negative
		// search runs only with controls. Each search is weighted ACT_PEAKSEARCH / nlevels = 3.
		nlevels = (controls.isEmpty()) ? 1 : 2;

	
		
		//plan  (Activity)
		final double ACT_CHIPMAPPING = 1.5;
		final double ACT_PEAKSEARCH = 3 * nlevels;
		final double ACT_mlRANKING = 0.2;
		final double ACT_PEAKCALLING = 2;
		final double ACT_SCORE_TRACK = 3;
		// With controls and a score track, the total is 1.5 + 6 + 0.2 + 2 + 3 = 12.7. With no
		// controls and no score track, it is 1.5 + 3 + 0.2 + 2 = 6.7.
		double allActivity = ACT_CHIPMAPPING + ACT_PEAKSEARCH + ACT_mlRANKING + ACT_PEAKCALLING + (interpreter.saveScore.get() ? ACT_SCORE_TRACK : 0);
		try {		
				
			// The preparation weight is split by object count. For example, 2 inputs and 1 control
			// give the inputs 1.5/12.7 × 2/3 of the progress.
			final PKSBoundedInputMapping inputsMapping =
				tools
				.prepareInput()
				.ofTranscriptionFactorChIPseq(inputs)
				.activity(activity.getChildActivity(
						ACT_CHIPMAPPING / allActivity *  	// Proportional effort required
						inputs.size() / inputs_controls.size())) 
				.call();
				
			final PKSBoundedInputBuilder controlBuilder;
			Activity controlMappingActivity;
			{
				// The control builder is always created, because controlMapping feeds the
				// concatenations and the report loops. With no controls, NullActivity keeps it out
				// of the progress.
				controlBuilder = tools.prepareInput().ofTranscriptionFactorChIPseq(controls);
				if (controls.isEmpty()) {
					controlMappingActivity = NullActivity.INSTANCE;
				} else  {
					controlMappingActivity = activity.getChildActivity(
							ACT_CHIPMAPPING / allActivity *  	// Proportional effort required
							controls.size() / inputs_controls.size());
				}
			}
			 PKSBoundedInputMapping controlMapping = controlBuilder
						.activity(controlMappingActivity)
						.call();
					

			final PKSBoundedInputMapping all =
					PKSBoundedInputTools.concatenate(inputsMapping, controlMapping);
			// Inputs come before controls in these lists; the index ranges used in the negative
			// search depend on that order.
			final List< PKSBoundedInput > inputData = CreateList.asConcatenationOf(inputsMapping.getBoundedInputs(), controlMapping.getBoundedInputs());
			final List< PKSChIPSeqStats > allStats = CreateList.asConcatenationOf(inputsMapping.getStats(), controlMapping.getStats());
			// Activity still to be distributed among the remaining steps
			double remainingActivity = allActivity - ACT_CHIPMAPPING;
			//-------------------------------------------------
			final Genome genome = inputData.get(0).getGenome();
			int maxw = 0;
			for (PKSChIPSeqStats stats : allStats) {
				int x = stats.getSuggestedWindowSize();
				maxw = x > maxw ? x : maxw;
			}
			// Rounds maxw/N_BINS up. For example, maxw 301 gives 1 + 300/20 = 16, so 20 bins span
			// 320.
			int resolution = 1 + (int) ((maxw - 1) / N_BINS); 
			//=================================================
			activity.setCurrentActivity("Finding positive regions");
			DSPChunk pos_filter0 = PKSTools.getBasicGaussianFilter(inputsMapping.getStats(), N_BINS, resolution);
	
			// The positive search scans the ChIP inputs only, using the data-derived Gaussian
			// filter and alpha.
			FeatureTrack pos_vector_only_center =
					PKSTools.findBestCenters(
							resultName, N_BINS, resolution, genome, inputsMapping.getBoundedInputs(),
							PKSTools.Mode.FIXED_AROUND_CENTER,
							pos_filter0, N_BINS * resolution, alpha, 400, dNonMatchControls,
							PKSTools.getChildActivity(activity,
									remainingActivity, 
									ACT_PEAKSEARCH /nlevels));
			// increaseUsage and doneWith hold the temporary track only while profiles are
			// extracted from both ChIP and control data.
			permissions.increaseUsage(pos_vector_only_center);
			final ProfileList upProfiles = PKSTools.extractProfiles(N_BINS, resolution, pos_vector_only_center, inputData);
			permissions.doneWith(pos_vector_only_center);
			remainingActivity -= ACT_PEAKSEARCH / nlevels;
			
			//=================================================
			
			if (upProfiles.size() < 10) {
				outputHandler.postMessage("The algorithm could not find an initial set of peaks to train the filter.", this);
				activity.setProgress(1.0);
				if (!interpreter.createReport.get()) {
					return;
				}
				// ChIP stats contribute transcription-factor report elements, and control stats
				// contribute generic ones.
				final List qcReportElements = CreateList.of();
				for (PKSChIPSeqStats stats : inputsMapping.getStats()) {
					qcReportElements.add(stats.getTranscriptionFactorReportElement());
				}
				for (PKSChIPSeqStats stats : controlMapping.getStats()) {
					qcReportElements.add(stats.getReportElement());
				}

				Report report = new SimpleReport(qcReportElements, "ChipSeqQCReport");
				report.startNoUndoBlock();
				report.setName(resultName + " (QC Report)");
				report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report, this, interpreter.getKeysToIgnoreInHistory()));
				report.endNoUndoBlock();

				outputHandler.postOutputObjects(report, this);
				postToChannel(PKSTools.REPORT_OUTPUT, report);
				return;
			}
			// downProfiles stays null without controls and is passed to the optimizer as null.
			ProfileList downProfiles = null;
			//=================================================	
	
			if(controls.size() > 0) {
				activity.setCurrentActivity("Finding negative regions");
				DSPChunk filter0 = PKSTools.getBasicGaussianFilter(allStats,  N_BINS, resolution);
				// Takes the maximum over the ChIP part only, which is N_BINS entries per input: 40
				// entries for 2 inputs. It then shifts that part so its maximum becomes 0 and sets
				// every control entry to that maximum.
				double peak = LinearAlgebra.max(filter0.data, 0, N_BINS * inputsMapping.getBoundedInputs().size());
				LinearAlgebra.add(filter0.data, -peak, 0, N_BINS * inputsMapping.getBoundedInputs().size());
				Arrays.fill(
						filter0.data,
						 N_BINS * inputsMapping.getBoundedInputs().size(),
						filter0.data.length,
						peak);
		
				// The negative search runs over ChIP and control data together, with the reshaped
				// filter.
				FeatureTrack neg_vector_controls_only_peak =
						PKSTools.findBestCenters(
								resultName, N_BINS, resolution, genome, inputData,
								PKSTools.Mode.FIXED_AROUND_CENTER,
								filter0, N_BINS * resolution, alpha, 800, dNonMatchControls,
								PKSTools.getChildActivity(activity, remainingActivity, 
										ACT_PEAKSEARCH / nlevels ));
				permissions.increaseUsage(neg_vector_controls_only_peak);
				remainingActivity -= ACT_PEAKSEARCH / nlevels;
				downProfiles = PKSTools.extractProfiles(N_BINS, resolution, neg_vector_controls_only_peak, inputData);
				permissions.doneWith(neg_vector_controls_only_peak);
			}
			
			activity.setCurrentActivity("Learning peak shape");
			Activity activityMLPrepare = PKSTools.getChildActivity(activity, remainingActivity, ACT_mlRANKING);
			DSPChunk likelihoodFilter = new PKSOptimizePositiveAndNegatives(upProfiles, downProfiles, N_BINS, 
				inputs.size() * 2, controls.size() * 2, dMatchPeaks)
				.optimizeExpCtr();
			// The optimizer receives no activity, so its share of the progress is marked complete
			// once it returns.
			activityMLPrepare.setProgress(1.0);
			remainingActivity -= ACT_mlRANKING;
			
			Activity prog2 = PKSTools.getChildActivity(activity, remainingActivity, ACT_PEAKCALLING);
			activity.setCurrentActivity("Calling peaks");
			// Peak spacing is derived from the learned filter, not from the initial Gaussian one.
			int window = PKSTools.getDefaultDistanceBetweenPeaks(likelihoodFilter, resolution, N_BINS);
			// The final calling uses the learned filter, all inputData and the user p-value
			// quantile, not alpha.
			FeatureTrack peaks = PKSTools.findBestCenters(
					resultName,
					N_BINS,
					resolution,
					genome,
					inputData,
					PKSTools.Mode.FIXED_AROUND_CENTER,
					likelihoodFilter,
					window,
					pval,
					0,
					Integer.MAX_VALUE,
					prog2);
			// The peaks are kept as an output under the permission holder, unlike the two
			// temporary search tracks.
			permissions.addController(peaks);
			remainingActivity -= ACT_PEAKCALLING;

		activity.setCurrentActivity("Saving results");
		if (PKSTools.countPeaks(peaks) == 0) {
			outputHandler.postMessage(
				"Could not identify any ChIP-seq peak. Please try using a higher p-value threshold.", this);
		}
		peaks.startNoUndoBlock();
		// The name is set here because findBestCenters was given the bare resultName.
		peaks.setName(resultName + " (Peaks)");
		peaks.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(peaks, this, interpreter.getKeysToIgnoreInHistory()));
		peaks.endNoUndoBlock();
		outputHandler.postOutputObjects(peaks, this);
		postToChannel(PKSTools.PEAK_OUTPUT, peaks);
		//Save report
		if(interpreter.createReport.get()) {
			final List qcReportElements = CreateList.of();
			for (PKSChIPSeqStats stats : inputsMapping.getStats()) {
				qcReportElements.add(stats.getTranscriptionFactorReportElement());
			}
			for (PKSChIPSeqStats stats : controlMapping.getStats()) {
				qcReportElements.add(stats.getReportElement());
			}

			Report report = new SimpleReport(qcReportElements, "ChipSeqQCReport");
			report.startNoUndoBlock();
			report.setName(resultName + " (QC Report)");
			report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report, this, interpreter.getKeysToIgnoreInHistory()));
			report.endNoUndoBlock();

			outputHandler.postOutputObjects(report, this);
			postToChannel(PKSTools.REPORT_OUTPUT, report);
		}
		if(interpreter.saveFilter.get()) {
			// The plot is built from the combined mapping, so the ChIP and control layout of the
			// filter is available to it.
			LineGraph plotfilter = PKSTools.saveAsPlot(resultName + " (Peak shape filter)", likelihoodFilter, all, resolution, PKSTools.Mode.FIXED_AROUND_CENTER);
			plotfilter.startNoUndoBlock();
			plotfilter.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(plotfilter, this, interpreter.getKeysToIgnoreInHistory()));
			plotfilter.endNoUndoBlock();
			
			outputHandler.postOutputObjects(plotfilter, this);
			postToChannel(PKSTools.FILTER_OUTPUT, plotfilter);
		}
		//-------------------------------------------------	
		if(interpreter.saveScore.get()) {
			// At this point remainingActivity equals ACT_SCORE_TRACK, so the score track receives
			// all remaining progress.
			Activity prog3 = PKSTools.getChildActivity(activity, remainingActivity, ACT_SCORE_TRACK);
			activity.setCurrentActivity("Saving Peak shape score track");
			GraphTrack track = PKSTools.applyFilter(
					resultName + " (Peak shape score)",
					N_BINS,
					resolution,
					genome,
					inputData,
					likelihoodFilter,
					0,
					prog3);
			track.startNoUndoBlock();
			track.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(track, this, interpreter.getKeysToIgnoreInHistory()));
			track.endNoUndoBlock();
			
			outputHandler.postOutputObjects(track, this);
			postToChannel(PKSTools.SCORE_OUTPUT, track);
		}
		activity.setProgress(1.0);
		} finally {
			// Runs on every exit, including the early returns, releasing permissions and clearing
			// the DSPChunk cache.
			permissions.close();
			DSPChunk.clearCache();
		}
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parms) {
		return createInterpreter(parms);
	}
}
