/*
 * Calls peaks from read mappings with a peak-shape filter and, when saveScore is set, also writes
 * a score track. The filter comes from one of two places. If the user gave a filter plot, its bin
 * size is read from the "bin-size" annotation, its bin count from the length of series 0, and the
 * inputs are prepared to match it. Otherwise the inputs are prepared as transcription-factor
 * ChIP-seq, and a Gaussian filter is built from their statistics. The same filter, bin count and
 * resolution then drive both peak finding and the score track. Progress is shared out by fixed
 * weights, and the finally block releases permissions and the DSPChunk cache on every exit.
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
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class ApplyPeakShapeFilter extends Algo {
	public static long serialVersionUID = 183553417749882L;
	public static final String algoName = "Apply Peak Shape Filter";

	public static final ChannelDescription< ReadMappingObject > readMappingInput = PKSTools.READ_MAPPING_INPUT;
	public static final ChannelDescription< FeatureTrack > peakOutput = PKSTools.PEAK_OUTPUT;
	public static final ChannelDescription< GraphTrack > scoreOutput = PKSTools.SCORE_OUTPUT;

	public ApplyPeakShapeFilter(ApplicationContext context) {
		super(context);
		addInputChannel(readMappingInput.createDefaultInputChannel());
		addOutputChannel(peakOutput.createDefaultOutputChannel());
		addOutputChannel(scoreOutput.createDefaultOutputChannel());
	}

	@Override
	public void alignParametersToChannelUse(
			Set< ? extends ChannelDescription< ? > > channelsThatAreUsed,
			Target< String > param)
	{
		PKSApplyFilterInterpreter pi = new PKSApplyFilterInterpreter(getParameters());
		// Stores whether the score channel is connected in the saveScore parameter. calculate uses
		// it to decide whether to build the score track and whether that step counts in the
		// progress weights.
		pi.saveScore.put(channelsThatAreUsed.contains(scoreOutput));
	}

	@Override
	public String getName() {
		return algoName;
	}

	@Override
	public String getClassKey() {
		return "peak_shape_apply_filter";
	}

	@Override
	public double getVersion() {
		return 2.0;
	}

	protected PKSApplyFilterInterpreter createInterpreter(AlgoParameters parms) {
		return new PKSApplyFilterInterpreter(parms);
	}

	@Override
	public void checkParametersAndInput(Target< String > errors) {
		super.checkParametersAndInput(errors);
		PKSApplyFilterInterpreter interpreter = createInterpreter(getParameters());
		// The consistency check runs only for a user-chosen filter; with none, calculate derives a
		// filter from the data, so there is nothing to check.
		if(interpreter.filter.get() != null) {
			PKSFacade.getInstance().checkFilterParameterConsistent(interpreter.filter.getClcObject(getApplicationContext()), getInputObjectsIterator(), errors);
		}
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor tasks) throws AlgoException, InterruptedException {
		final PKSFacade tools = PKSFacade.getInstance();
		final Activity activity = super.getActivity();
		final PKSApplyFilterInterpreter interpreter = createInterpreter(getParameters());
		// Parms
		final List< ReadMappingObject > inputs = CreateList.from((Iterator<ReadMappingObject>) super.getInputObjectsIterator());
		// Outputs are named after the first input, so at least one input is needed; an empty list
		// makes get(0) throw.
		final String resultName = inputs.get(0).getName();
		// Converts the user p-value into a z-test quantile, which is the threshold handed to
		// findBestCenters.
		double zQuantile = MachineLearningUtils.getZtestQuantile(interpreter.pval.get());
		//permissions
		final ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
		// Inputs are registered with the permission holder, which the finally block closes.
		permissions.addController(inputs);

		//Calculation plan
		final double ACT_CHIPMAPPING = 1.5;
		final double ACT_PEAKCALLING = 2;
		final double ACT_SCORE_TRACK = 3;
		// Weights become fractions of allActivity. With the score track, the total is 1.5 + 2 + 3
		// = 6.5, so input preparation gets 1.5/6.5, about 0.23, of the progress. Without it, the
		// total is 3.5 and preparation gets about 0.43.
		final double allActivity = ACT_CHIPMAPPING + ACT_PEAKCALLING + (interpreter.saveScore.get() ? ACT_SCORE_TRACK : 0);
		try {			
			final PKSBoundedInputMapping mapping;
			final Genome genome;
			final int nbins;
			final int resolution;
			final DSPChunk filter;
				
			
			if(interpreter.filter.get() != null) {
				//Filter specified by user				
				Plot filterParm = (Plot) interpreter.filter.getClcObject(this.getApplicationContext());
				// The annotation must hold an Integer, or the cast throws ClassCastException.
				resolution = (Integer) filterParm.getAnnotation("bin-size");
				nbins = filterParm.getSeries(0).getLength();
				filter = DSPChunk.fromPlot(filterParm);
				//Filter in hand, now extract profiles.
				mapping =
					tools
					.prepareInput()
					.fromFilter(filterParm, inputs)
					.activity(activity.getChildActivity(ACT_CHIPMAPPING / allActivity))
					.call();
			} else {
				//No user specified filter
				mapping =
					tools
					.prepareInput()
					.ofTranscriptionFactorChIPseq(inputs)
					.activity(activity.getChildActivity(ACT_CHIPMAPPING / allActivity))
					.call();
				//Use filter derived automatically from data
				nbins = 20;
				int maxw = 0;
				for (PKSChIPSeqStats stats : mapping.getStats()) {
					int x = stats.getSuggestedWindowSize();
					maxw = x > maxw ? x : maxw;
				}
				// Rounds maxw/nbins up, so nbins bins cover the widest suggested window. For
				// example, maxw 300 gives 1 + 299/20 = 15, and maxw 301 gives 16. maxw 0 gives 1,
				// because integer division truncates -1/20 to 0.
				int binsize = 1 + (int) ((maxw - 1) / nbins); 
				resolution = binsize;
				filter = PKSTools.getBasicGaussianFilter(mapping.getStats(), nbins, binsize);
				double peak = LinearAlgebra.max(filter.data);
				// Rescales only a filter whose maximum is below 1, making that maximum exactly 1;
				// a filter peaking at 1 or more is left as is.
				if (peak < 1) {
					LinearAlgebra.divideVector(filter.data, peak);
				}
			}
			//-------------------------------------------------
			double remainingActivity = allActivity - ACT_CHIPMAPPING;
			// The genome for all outputs is taken from the first bounded input.
			genome = mapping.getBoundedInputs().get(0).getGenome();
			Activity peakCallingActivity = PKSTools.getChildActivity(activity, remainingActivity, ACT_PEAKCALLING);
			//=================================================
			activity.setCurrentActivity("Calling peaks");
			// The minimum spacing between called peaks is derived from the filter's shape and
			// scale, not set by the user.
			int window = PKSTools.getDefaultDistanceBetweenPeaks(filter, resolution, nbins);
			FeatureTrack peaks = PKSTools.findBestCenters(
					resultName + " (Peaks)",
					nbins,
					resolution,
					genome,
					mapping.getBoundedInputs(),
					PKSTools.Mode.FIXED_AROUND_CENTER,
					filter,
					window,
					zQuantile,
					0,
					Integer.MAX_VALUE,
					peakCallingActivity);
			// The new peak track joins the permission holder, so it is covered by the same close
			// in finally.
			permissions.addController(peaks);
		try {
			////-------------------------------------------------
			activity.setCurrentActivity("Saving results");
			if(PKSTools.countPeaks(peaks) == 0) {
				// Sums total reads over all stats as a long, to tell input with no mapped reads
				// apart from a p-value threshold that is too strict.
				if (mapping.getStats().stream().mapToLong(PKSChIPSeqStats::getTotalNumberOfReads).sum() == 0) {
					outputHandler.postMessage("Could not identify any ChIP-seq peak. No mapped reads were present in the input.", this);
				} else {
					outputHandler.postMessage("Could not identify any ChIP-seq peak. Please try using a higher p-value threshold.", this);
				}
			}
			// History is added inside a no-undo block, so adding it is not recorded as an undoable
			// edit.
			peaks.startNoUndoBlock();
			peaks.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(peaks, this, interpreter.getKeysToIgnoreInHistory()));
			peaks.endNoUndoBlock();

	
			outputHandler.postOutputObjects(peaks, this);
			postToChannel(PKSTools.PEAK_OUTPUT, peaks);

			if(interpreter.saveScore.get()) {
				// What remains after peak calling is exactly the score-track weight, so this child
				// activity gets the rest of the progress.
				Activity prog3 = PKSTools.getChildActivity(activity, remainingActivity - ACT_PEAKCALLING, ACT_SCORE_TRACK);
				activity.setCurrentActivity("Saving peak shape score track");
				GraphTrack ptrack = PKSTools.applyFilter(
						resultName + " (Peak shape score)",
						nbins,
						resolution,
						genome,
						mapping.getBoundedInputs(),
						filter,
						0,
						prog3);
				ptrack.startNoUndoBlock();
				ptrack.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(ptrack, this, interpreter.getKeysToIgnoreInHistory()));
				ptrack.endNoUndoBlock();
				outputHandler.postOutputObjects(ptrack, this);
				postToChannel(PKSTools.SCORE_OUTPUT, ptrack);
			}
			activity.setProgress(1.0);
		} catch (AlgoException e) {
			throw asAlgoException(e);
		}
		} finally {
			// Runs on success, exception or interruption, releasing the input and peak permissions
			// and clearing the shared DSPChunk cache.
			permissions.close();
			DSPChunk.clearCache();
		}
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parms) {
		return createInterpreter(parms);
	}

	private static AlgoException asAlgoException(AlgoException e) {
		return e;
	}
}
