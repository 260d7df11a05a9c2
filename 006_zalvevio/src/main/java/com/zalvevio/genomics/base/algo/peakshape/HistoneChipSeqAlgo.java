/*
 * Classifies the regions of a chosen feature track as histone ChIP-Seq peaks by learning a peak
 * shape from the read mappings themselves. calculate prepares the experiment and optional control
 * inputs, extracts a fixed-bin profile for every region, and trains on up to 400 non-overlapping,
 * mid-length regions whose experiment signal is largest and at least matches control. It then
 * scores all regions with the learned filter and a threshold from the p-value parameter, and posts
 * the classified track. Depending on flags set by alignParametersToChannelUse, it also posts a QC
 * report, the filter plot and per-region shape graphlets.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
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
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The Histone ChIP-Seq peak shape filter algorithm.
 */
public class HistoneChipSeqAlgo extends Algo {

	/** The class key */
	private static final String CLASS_KEY = "histone_chip_seq";
	/** The name */
	public static final String NAME = "Histone ChIP-Seq";
	/** The VERSION */
	public static final double VERSION = 0.14;
	/** The algo version UID */
	public static long algoVersionUID = -4374045655382905647L;

	/** The minimum number of peaks needed in the training stage */
	private static final int TRAIN_MIN_PEAK_PER_BIN = 10;

	/**
	 * The input mapping channel
	 */
	public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CHIP_INPUT = PKSTools.CHIPSEQ_CHIP_INPUT;

	/**
	 * The filtered peaks (after peak shape)
	 */
	public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = new ChannelDescription<FeatureTrack>("Classified", "Classified", FeatureTrack.class, "classified", Multiplicity.ONE);

	/**
	 * The QC report output
	 */
	public static final ChannelDescription<Report> REPORT_OUTPUT = PKSTools.REPORT_OUTPUT;

	/**
	 * The learned peak shape template output
	 */
	public static final ChannelDescription<LineGraph> FILTER_OUTPUT = PKSTools.FILTER_OUTPUT;

	/**
	 * The peak shape graphlet output
	 */
	public static final ChannelDescription<GraphletTrack> SHAPE_OUTPUT = new ChannelDescription<GraphletTrack>("Peak shape", "Peak shape", GraphletTrack.class, "peak-shape");

	/**
	 * Instantiate a new algorithm
	 * 
	 * @param applicationContext the context to use
	 */
	public HistoneChipSeqAlgo(ApplicationContext applicationContext) {
		// Registers one input channel and four outputs; later code posts to these by the same
		// channel descriptions.
		super(applicationContext);
		addInputChannel(CHIPSEQ_CHIP_INPUT.createDefaultInputChannel());
		addOutputChannel(PEAK_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(FILTER_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(SHAPE_OUTPUT.createDefaultOutputChannel());
	}

	/**
	 * Get the interpreter
	 */
	@Override
	protected HistoneChipSeqInterpreter getInterpreter(AlgoParameters parameters) {
		return new HistoneChipSeqInterpreter(parameters);
	}

	/**
	 * Return the name of this algorithm
	 * 
	 * @return The name of the algorithm
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Return the class key of the algorithm.
	 * 
	 * @return The class key of the algorithm
	 */
	public String getClassKey() {
		return CLASS_KEY;
	}

	/**
	 * Provides the version number of the algorithm
	 * 
	 * @return The version number of the algorithm
	 */
	public double getVersion() {
		return VERSION;
	}

	/**
	 * Check that the parameters of the Algorithm define an algorithm that can be
	 * run
	 * 
	 * @param problems
	 *            The reasons why the parameters of the algorithms cannot run the
	 *            algorithm
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		// A problem is recorded for each input object whose genome is incompatible with the region
		// track, so several inputs can add the same message more than once.
		HistoneChipSeqInterpreter params = getInterpreter(getParameters());
		FeatureTrack regions = params.geneTrack.getClcObject(getApplicationContext());
		if(regions != null) {
			Genome tgenome = regions.getGenome();
			
			for(ClcObject obj : CreateList.from(getInputObjectsIterator())) {
				ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
				if(!tgenome.isCompatible(rmag.genome)) {
					problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
				}
			}
		} else {
			problems.put("No region to apply the filter was specified");
		}
	}

	/**
	 * Turns the optional outputs on only when their channels are used, so unconnected report,
	 * filter or shape outputs are never computed; saveScore also changes the progress total in
	 * calculate.
	 */
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		HistoneChipSeqInterpreter params = getInterpreter(getParameters());
		params.createReport.put(usedChannels.contains(REPORT_OUTPUT));
		params.saveFilter.put(usedChannels.contains(FILTER_OUTPUT));
		params.saveScore.put(usedChannels.contains(SHAPE_OUTPUT));
	}
	
	/**
	 * Executes the algorithm
	 * 
	 * @param handler                    The object that can handle the output of the algorithm
	 * @param objectModificationExecutor The executor that can be used to run the algorithm in
	 *                                   parallel
	 * @throws AlgoException A problem in the execution of the algorithm
	 * @throws InterruptedException Thrown if algorithm is invoked and cannot complete due to interrupt
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		Activity activity = super.getActivity();
		PKSFacade pks = PKSFacade.getInstance();
		
		HistoneChipSeqInterpreter params = getInterpreter(getParameters());

		final FeatureTrack geneTrack = params.geneTrack.getClcObject(getApplicationContext());
		final Genome genome = geneTrack.getGenome();
		
		// Each region profile has 20 bins per input, so its length is 20 times the number of
		// experiment plus control inputs.
		int nbins = 20;
		int initialMinPeaks = 200;

		List<ClcObject> objExp = CreateList.from(getInputObjectsIterator());
		List<ClcObject> objCtr = CreateList.from(params.control.getClcObjects(getApplicationContext()));
		final List<ClcObject> objAll = CreateList.asConcatenationOf(objExp, objCtr);
		
		// Needs at least one experiment input, since the first one's name is part of every output
		// name.
		final String resultName = geneTrack.getName() + " - " + objExp.get(0).getName();

		ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
		permissions.addController(objAll);
		permissions.addController(geneTrack);

		// Matches the child activities below: 1.5 for input preparation split by object count, 0.2
		// for profile extraction and 2.0 for scoring give 3.7, plus 3.0 when graphlets are saved.
		double totalActivity = 1.7 + 2.0 + (params.saveScore.get() ? 3.0 : 0.0);
		try {
			// Experiment and control are prepared separately so their bounded inputs and stats
			// stay apart; an empty control list runs with a null activity.
			final PKSBoundedInputMapping exp = pks.prepareInput()
					.ofBroadPeakChIPseq(objExp)
					.activity(activity.getChildActivity(1.5 / totalActivity * (double)objExp.size() / (double)objAll.size()))
					.call();

			final PKSBoundedInputMapping ctr = pks.prepareInput()
					.ofBroadPeakChIPseq(objCtr)
					.activity(objCtr.isEmpty() ? NullActivity.INSTANCE : activity.getChildActivity(1.5 / totalActivity * (double)objCtr.size() / (double)objAll.size()))
					.call();

			// Combined mapping used only for the filter plot and the graphlet types; profiles and
			// scoring use inpAll, which keeps experiment inputs before control ones.
			final PKSBoundedInputMapping all = PKSBoundedInputTools.concatenate(exp, ctr);
			
			permissions.increaseUsage(geneTrack);
			List<PKSChIPSeqStats> statExp = exp.getStats();
			List<PKSChIPSeqStats> statCtr = ctr.getStats();
			List<PKSBoundedInput> inpAll = CreateList.asConcatenationOf(exp.getBoundedInputs(), ctr.getBoundedInputs());

			permissions.increaseUsage(geneTrack);
			// Profiles come back in track order, one per region, which the cursor loop below
			// relies on by pairing each region with the next profile.
			ProfileList expProfiles = PKSFacade.getInstance().extractProfiles().input(inpAll).regions(geneTrack).extractResize(nbins).activity(activity.getChildActivity(0.2 / totalActivity)).call();
			int initPeaks = expProfiles.size();

			// With fewer than 10 profiles the run stops early with a message and an optional
			// report; the finally block still releases permissions.
			if (initPeaks < TRAIN_MIN_PEAK_PER_BIN) {
				handler.postMessage("The algorithm could not find an initial set of peaks to train the filter.", this);
				activity.setProgress(1.0);
				if (params.createReport.get()) {
					createReport(handler, params, resultName, statExp, statCtr);
				}
				return;
			}

			//Select regions with as many as possible reads and the highest peak shape score -> sum of profile.
			activity.setCurrentActivity("Learning peak shapes");
			// Lengths are sorted, so with 10 regions the quartiles are the values at index 2 and
			// index 7.
			List<Integer> geneLengths = getGeneLengths(geneTrack);
			int firstQuartileLength = geneLengths.get(geneLengths.size() / 4);
			int thirdQuartileLength = geneLengths.get(3 
					* geneLengths.size() / 4);

			// Sorted ascending by experiment sum, so first() is always the weakest candidate.
			SortedSet<ExtendedProfile> largeProfileSums = new TreeSet<ExtendedProfile>();
			Iterator<double[]> profileIt = expProfiles.iterator();
			ExtendedProfile overlapChecker = null;
			// The set may grow to 401 during the scan, one spare entry beyond this size; the trim
			// after the loop brings it back to at most 400, keeping the largest sums.
			int trainingSetSize = 400;
			for (Chromosome chr : genome.getChromosomes()) {
				// Positions are only comparable within one chromosome
				overlapChecker = null;
				// The profile iterator is shared across chromosomes, so regions must be visited in
				// the same order the profiles were extracted.
				Tracklet<Feature> tracklet = geneTrack.getTracklet(chr);
				TrackCursor<Feature> cursor = tracklet.getCursor();
				while (cursor.hasNext()) {
					TrackItem<Feature> next = cursor.next();
					// Median smoothing with window 5 runs over the whole profile, experiment and
					// control bins alike.
					final double[] profile = smoothProfile(profileIt.next());
					// Experiment bins come first: with 2 experiment inputs, bins 0 to 39 count as
					// experiment and the rest as control.
					double profileSumExp = LinearAlgebra.sum(profile, 0, nbins * exp.getBoundedInputs().size());
					double profileSumCtr = LinearAlgebra.sum(profile, nbins * exp.getBoundedInputs().size(), profile.length);
					ExtendedProfile nextProfile = new ExtendedProfile(profile, next.get(), chr, profileSumExp);
					int featureLength = nextProfile.getEnd() - nextProfile.getStart();
					// overlapChecker is the region reaching furthest right so far on this
					// chromosome; an overlapping region is not added and the checker is dropped as
					// well, so neither trains the filter. Otherwise the region must be between the
					// quartile lengths and have at least the per-input mean control signal, unless
					// there is no control.
					if (nextProfile.overlaps(overlapChecker)) {
						largeProfileSums.remove(overlapChecker);
					} else if ( (ctr.getBoundedInputs().size() == 0 || profileSumExp / exp.getBoundedInputs().size() >= profileSumCtr / ctr.getBoundedInputs().size())
							&& featureLength >= firstQuartileLength && featureLength <= thirdQuartileLength) {
						// Add non-overlapping profile
						largeProfileSums.add(nextProfile);
						// TreeSet removal uses compareTo, so entries with equal value, start and
						// name hash count as one.
						if (largeProfileSums.size() > trainingSetSize + 1) {
							largeProfileSums.remove(largeProfileSums.first());
						}
					}
					// Advancing only when the new region ends further keeps a long region as the
					// checker across several short ones it covers.
					if (overlapChecker == null || nextProfile.getEnd() > overlapChecker.getEnd()) {
						overlapChecker = nextProfile;
					}
				}
			}
			if (largeProfileSums.size() > trainingSetSize) {
				largeProfileSums.remove(largeProfileSums.first());
			}
			// Each training profile has inpAll.size() times 20 values, matching the extracted
			// profiles.
			ProfileList.ProfileListBuilder builder = new ProfileList.ProfileListBuilder(inpAll.size() * nbins);
			for (ExtendedProfile ep : largeProfileSums)
				builder.add(ep.getProfile());
			
			ProfileList posProfiles = builder.done();
			ProfileList negProfiles = null;
			// Too few candidates after the overlap and length filters also ends the run early,
			// with an optional report.
			if (posProfiles.size() < TRAIN_MIN_PEAK_PER_BIN) {
				handler.postMessage("The algorithm could not find an initial set of non-overlapping regions to train the filter.", this);
				activity.setProgress(1.0);
				if (params.createReport.get()) {
					createReport(handler, params, resultName, statExp, statCtr);
				}
				return;
			}

			// optimize
			PKSOptimizePositiveAndNegatives optPN = new PKSOptimizePositiveAndNegatives(posProfiles, negProfiles, nbins, exp.getBoundedInputs().size(), ctr.getBoundedInputs().size(), initialMinPeaks);
			// The optimizer returns the learned filter as a vector of the same length as one
			// profile.
			DSPChunk hotellingObserver = optPN.optimizeExpCtr();
			double[] learningVector = hotellingObserver.done();
			// The minimum is taken before any rescaling, and p1 is the 1-norm of the raw filter.
			double minFilterVal = LinearAlgebra.min(learningVector);
			double p1 = LinearAlgebra.pNorm(learningVector, 0, learningVector.length, 1.0);
			// If the mean absolute weight exceeds 10, the filter is scaled so its 1-norm becomes
			// 10.
			if (p1 / learningVector.length > 10.0)
				LinearAlgebra.multiplyVector(learningVector, 10.0 / p1);

			// A negative filter is shifted by twice its most negative value and then rescaled to
			// 1-norm p1: for [-1, 3], the shift by 2 gives [1, 5], p2 is 6, and scaling by 4/6
			// gives about [0.67, 3.33].
			if (minFilterVal < 0.0) {
				LinearAlgebra.add(learningVector, -2.0 * Math.min(LinearAlgebra.min(learningVector), 0.0), 0, learningVector.length);
				double p2 = LinearAlgebra.pNorm(learningVector, 0, learningVector.length, 1.0);
				LinearAlgebra.multiplyVector(learningVector, p1 / p2);
			}

			// The p-value parameter becomes a z-test quantile, passed below as the minimum score a
			// region needs.
			double scoreThreshold = MachineLearningUtils.getZtestQuantile(params.pval.get());

			// All regions of the gene track are scored with the same input order used to train the
			// filter.
			FeatureTrack peakTrack = PKSFacade.getInstance()
							.scoreRegions()
							.input(inpAll)
							.filterResize(learningVector)
							.regions(geneTrack)
							.minScore(scoreThreshold)
							.name(resultName + " (Classified)")
							.activity(activity.getChildActivity(2.0/totalActivity))
							.history(this)
							.call();
			
			post(PEAK_OUTPUT, handler, peakTrack);
			
			
			// The report is written only after the peak track is posted, so it comes last also on
			// the early-return paths.
			if (params.createReport.get()) {
				createReport(handler, params, resultName, statExp, statCtr);
			}

			// The filter plot gets a history entry that ignores the parameter keys the interpreter
			// lists.
			if (params.saveFilter.get()) {
				final LineGraph filterPlot = PKSTools.saveAsPlot(resultName + " (Peak shape filter)", DSPChunk.wrap(learningVector), all, 1, PKSTools.Mode.REGION);
				filterPlot.startNoUndoBlock();
				filterPlot.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(filterPlot, this, params.getKeysToIgnoreInHistory()));
				filterPlot.endNoUndoBlock();
				post(FILTER_OUTPUT, handler, filterPlot); 
			}

			// Graphlets are built from the same 20-bin profiles, and each returned track is
			// renamed with a Peak Shape suffix.
			if (params.saveScore.get()) {
				List<GraphletTrack> graphlets = pks.saveGraphlet()
						.name(geneTrack.getName())
						.input(inpAll, all.getTypes())
						.regions(geneTrack)
						.extractResize(nbins)
						.activity(activity.getChildActivity(3.0 / totalActivity))
						.historyIgnoring(this, params.getKeysToIgnoreInHistory())
						.call();
				for (ClcObject o : graphlets) {
					o.startNoUndoBlock();
					o.setName(o.getName() + " (Peak Shape)");
					o.endNoUndoBlock();
				}
				post(SHAPE_OUTPUT, handler, graphlets);
			}
			
			activity.setProgress(1.0);
		} finally {
			// Runs on every exit, including early returns and exceptions, so permissions are
			// released and the DSP cache is emptied.
			permissions.close();
			DSPChunk.clearCache();
		}
	}

	/**
	 * Experiment inputs contribute their broad-peak report elements and control inputs their
	 * ordinary ones, in that order.
	 */
	private void createReport(OutputHandler handler, HistoneChipSeqInterpreter params, String resultName, List<PKSChIPSeqStats> statExp, List<PKSChIPSeqStats> statCtr)
			throws InterruptedException, AlgoException {
		List<ReportElement> qcReport = CreateList.of();
		for (PKSChIPSeqStats ss : statExp) 
			qcReport.add(ss.getBroadPeakReportElement());
		for (PKSChIPSeqStats ss : statCtr)
			qcReport.add(ss.getReportElement());
		
		Report report = new SimpleReport(qcReport, "ChipSeqQCReport");
		report.startNoUndoBlock();
		report.setName(resultName + " (QC Report)");
		report.addHistory(AlgoHistoryTools.createEnrichedEntryIgnoring(report, this, params.getKeysToIgnoreInHistory()));
		report.endNoUndoBlock();
		post(REPORT_OUTPUT, handler, report);
	}

	/**
	 * Collects the end minus start of every region on every chromosome and returns the lengths
	 * sorted ascending for the quartile lookup.
	 */
	private List<Integer> getGeneLengths(FeatureTrack geneTrack) {
		List<Integer> geneLengths = new ArrayList<Integer>();
		for (Chromosome chr : geneTrack.getGenome().getChromosomes()) {
			Tracklet<Feature> tracklet = geneTrack.getTracklet(chr);
			TrackCursor<Feature> cursor = tracklet.getCursor();
			while (cursor.hasNext()) {
				TrackItem<Feature> next = cursor.next();
				geneLengths.add(next.getEnd() - next.getStart());
			}
		}
		Collections.sort(geneLengths);
		return geneLengths;
	}

	
	/**
	 * Returns the smoothed array from the wrapped chunk, with a median window of 5 values.
	 */
	final static double[] smoothProfile(final double[] expProfile) {
		return DSPChunk.wrap(expProfile).smoothMedian(5).done();
	}

}
