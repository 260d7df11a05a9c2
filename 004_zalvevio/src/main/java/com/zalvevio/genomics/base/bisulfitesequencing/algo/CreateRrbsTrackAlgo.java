/*
 * Splits each chromosome of one DNA reference track at restriction-enzyme cut sites and outputs a
 * feature track holding the fragments whose lengths fall within a configured range. calculate runs
 * initParameters, loadInputTrack and createTrackBuilder in that order, because each later step
 * reads fields the earlier ones set. Worker threads then claim chromosome indices from a shared
 * atomic counter. Each worker builds its own tracklet, stores it in the shared track builder, and
 * adds the sizes of the fragments it keeps to a shared atomic total. After every worker returns,
 * finishTrack seals the track and records that total as a share of the genome in the status and
 * the history.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern.MatchMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MergedIntegerIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.PatternMatchIterator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class CreateRrbsTrackAlgo extends Algo {
	
	public static long algoUid = 489073263837l;
	
	private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
	
	private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
	
	/**
	 * Every fragment feature gets this type, and finishTrack declares it as the finished track's
	 * only feature type.
	 */
	private static final String featureType = FeatureTypes.REGION;
	
	/**
	 * The single input; checkParametersAndInput rejects anything other than exactly one DNA symbol
	 * track, and loadInputTrack reads its first object.
	 */
	public static final ChannelDescription<SymbolTrack> genomeTrackChannel = new ChannelDescription<SymbolTrack>(
			"Genome Track", "Genome Track", SymbolTrack.class, "genome-track", Multiplicity.ONE
	);
	
	/**
	 * Posted once, at the end of a successful calculate.
	 */
	public static final ChannelDescription<FeatureTrack> fragmentTrackChannel = new ChannelDescription<FeatureTrack>(
			"Fragment track", "Fragment track", FeatureTrack.class, "fragment-track", Multiplicity.ONE
	);
	
	private RrbsTrackParameters trackParameters;
	/**
	 * Built from the selected enzyme names by initParameters; on every chromosome each cutter adds
	 * one match iterator, or two when it is not palindromic.
	 */
	private Set<SequenceCutter> cutters;
	/**
	 * Inclusive bounds on fragment size, applied by createFragment.
	 */
	private int minFragmentLength, maxFragmentLength;
	
	// Track and genome data
	private SymbolTrack inputTrack;
	private Genome genome;
	/**
	 * Denominator for both the per-chromosome progress share and the final percentage. Both
	 * divisions are in double, so a zero length gives NaN or infinity rather than an exception.
	 */
	private long genomeLength;
	private int chromosomeCount;
	private String trackName;

	/**
	 * Shared by all worker threads; addAndGet keeps concurrent additions from being lost, and
	 * calculate replaces the counter on each run.
	 */
	private AtomicLong fragmentBases;
	
	// Temporary objects registered here are cleaned up when the calculation ends
	private TemporaryObjectManager tempObjects;
	/**
	 * Shared by all workers; each worker puts its finished tracklet under its own chromosome
	 * index.
	 */
	private FeatureTrackBuilder trackBuilder;
	
	/**
	 * Kept in a field so that reportGenomeSize, reached through finishTrack, can post a status
	 * message.
	 */
	private OutputHandler outputHandler;
	
	
	public CreateRrbsTrackAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(genomeTrackChannel.createDefaultInputChannel());
		addOutputChannel(fragmentTrackChannel.createDefaultOutputChannel());
	}
	
	@Override
	public String getName() {
		return "Create RRBS-fragment Track";
	}
	
	@Override
	public String getClassKey() {
		return AlgoKeys.rrbsTrackKey;
	}

	@Override
	public double getVersion() {
		return 0.1;
	}
	
	/**
	 * Hook that getInterpreter delegates to; a subclass can override it to return its own
	 * parameter interpreter.
	 */
	protected RrbsTrackParameters createRrbsTrackParameters(AlgoParameters parameters) {
		return new RrbsTrackParameters(parameters);
	}

	@Override
	public void checkParametersAndInput(Target<String> target) {
		// Runs the base checks first; the reference-genome checker then adds at most one message.
		super.checkParametersAndInput(target);
		
		String checkMessage = ReferenceGenomeChecker.checkReferenceGenome(getInputObjectsIteratorProvider());
		if (checkMessage != null) {
			target.put(checkMessage);
			return;
		}
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
		
		// Must be set before finishTrack runs, because reportGenomeSize posts its status through
		// this handler.
		this.outputHandler = outputHandler;
		
		// Initialize parameters
		initParameters();
		
		// Load input track data and prepare output track
		loadInputTrack();
		// Needs the cutters for the output name and the genome for the builder, so it must follow
		// the two calls above.
		createTrackBuilder();
		
		fragmentBases = new AtomicLong();
		
		// Process all genome tracklets to find fragment tracklets
		int totalThreads = Platform.getProcessorCount();
		// One pool thread per processor. If there are fewer chromosomes than threads, the extra
		// workers find the counter already past the end and return at once.
		ExecutorService threadPool = Executors.newFixedThreadPool(totalThreads);
		CompletionService<Object> threadRunner = new ExecutorCompletionService<Object>(threadPool);
		
		FeatureTrack track;
		try {
			// threadIndexer only numbers the thread names. chromosomeIndexer hands each index to
			// exactly one worker: with 4 threads and 3 chromosomes, the workers take 0, 1 and 2,
			// and the fourth reads 3 and returns null.
			final AtomicInteger threadIndexer = new AtomicInteger(0);
			final AtomicInteger chromosomeIndexer = new AtomicInteger(0);
			
			for (int i = 0; i < totalThreads; ++i) {
				threadRunner.submit(new Callable<Object>() {
					@Override
					public FeatureTracklet call() throws Exception {
						Thread.currentThread().setName("RrbsTrackAlgoWorker-" + threadIndexer.getAndIncrement());
						for (;;) {
							int chrIndex = chromosomeIndexer.getAndIncrement();
							if (chrIndex >= chromosomeCount) {
								return null;
							}
							processChromosome(chrIndex);
						}
					}
				});
			}
			// Stops the pool from accepting new tasks; tasks already submitted keep running.
			threadPool.shutdown();
			
			// Waits for one completion per submitted worker. get rethrows any worker failure
			// wrapped in an ExecutionException, which the catch below unwraps.
			for (int i = 0; i < totalThreads; ++i) {
				threadRunner.take().get();
			}
			
			// Finish track
			track = finishTrack();
		}
		catch (Exception t) {
			// Interrupts the remaining workers and waits up to 60 seconds, so that they stop
			// before the finally block disposes the builders they may still hold.
			threadPool.shutdownNow();
			threadPool.awaitTermination(60, TimeUnit.SECONDS);
			
			if (t instanceof InterruptedException) { throw (InterruptedException) t; }
			if (t instanceof ExecutionException) { throw new AlgoException(((ExecutionException) t).getCause()); }
			throw new AlgoException(t);
		}
		finally {
			// Disposes every builder still registered. On success, finishTrack and
			// processChromosome have already deregistered theirs; after a failure, this includes
			// the track builder and any tracklet builders left unfinished.
			tempObjects.disposeAll();
		}
		
		// Reached only on success, because every caught exception is rethrown.
		OutputChannels.postSingleton(getOutputChannel(fragmentTrackChannel), track);
		outputHandler.postOutputObjects(track, this);
	}
	

	private void reportGenomeSize(ClcObject obj, RrbsTrackParameters trackParameters) {
		// Set / append history and track info
		double size = ((double) fragmentBases.get()) / ((double) genomeLength) * 100;
		String sizeString = new DecimalFormat("#.##").format(size);
		// Uses the default locale's digit grouping for the base count.
		String sizeSB = NumberFormat.getNumberInstance().format(fragmentBases.get());
		StringBuilder msg = new StringBuilder();
		msg.append("RRBS genome size ").append(sizeSB).append(" bp (").append(sizeString).append("% of genome)");
		
		HistoryEntry algoEntry = 
            AlgoHistoryTools.createEnrichedEntry(obj, this);
        
        outputHandler.postStatus(msg.toString(), this);
    	algoEntry.setComment(msg.toString());
        obj.addHistory(algoEntry);
	}
	
	private void initParameters() {
		trackParameters = new RrbsTrackParameters(getParameters());
		
		cutters = new HashSet<SequenceCutter>();
		// Maps each selected enzyme name to its SequenceCutter.
		for (String name : trackParameters.restrictionEnzymes.getAll()) {
			cutters.add(RrbsTrackParameters.RestrictionEnzymes.get(name));
		}
		
		minFragmentLength = trackParameters.minFragmentLength.get();
		maxFragmentLength = trackParameters.maxFragmentLength.get();
	}
	
	private void loadInputTrack() {
		// Load the input track
		inputTrack = (SymbolTrack) super.getInputObjectsIteratorProvider().iterator().next();
		
		genome = inputTrack.getGenome();
		genomeLength = genome.getLength();
		chromosomeCount = genome.size();
		trackName = inputTrack.getName();
	}
	
	private void createTrackBuilder() {
		tempObjects = new TemporaryObjectManager();
		// A single enzyme names the track after itself; several enzymes get a generic tag.
		String cutterName = cutters.size() == 1 ? cutters.iterator().next().getName() : "RRBS-fragments";
		String name = AlgoOutputNamingTools.createTaggedName(trackName, cutterName);
		trackBuilder = trackFactory.createFeatureTrackBuilder(name, genome);
		tempObjects.registerCleanupable(trackBuilder);
	}
	
	private FeatureTrack finishTrack() {
		// Finalize track
		FeatureTrack track = trackBuilder.finish(CreateSet.of(featureType));
		// Deregistered once finished, so that the disposeAll in the finally block no longer
		// handles this builder.
		tempObjects.deregisterCleanupable(trackBuilder);
		
		// Add comments to history
		track.startNoUndoBlock();
		reportGenomeSize(track, trackParameters);
		track.endNoUndoBlock();
		
		return track;
	}
	
	/**
	 * Cuts one chromosome at the center of every enzyme match and adds each piece that passes the
	 * length filter to this chromosome's tracklet. Fragments run from 0 to the first cut, between
	 * consecutive cuts, and from the last cut to the chromosome end.
	 */
	private void processChromosome(final int chrIndex) throws InterruptedException {
		Chromosome chr = genome.chromosome(chrIndex);
		int length = chr.getLength();
		// This chromosome's share of overall progress, weighted by its length.
		double progressProportion = ((double) length) / genomeLength;
		Activity chrActivity = getActivity().getChildActivity(progressProportion);
		
		SymbolSource symbolSource = inputTrack.getTracklet(chr).asSymbolSource();
		FeatureTrackletBuilder trackletBuilder = trackFactory.createFeatureTrackletBuilder(chr);
		// Registered so that a failure partway through the chromosome leaves the builder for
		// disposeAll in calculate to clean up.
		tempObjects.registerCleanupable(trackletBuilder);
		
		List<PatternMatchIterator> cutterIterators = new ArrayList<PatternMatchIterator>();
		for (SequenceCutter cutter : cutters) {
			// + strand
			AlphabetMatcher plusMatcher = AlphabetPattern.compile(cutter.getPattern(),
					dnaAlphabet, MatchMode.GTE, Strand.PLUS).matcher(symbolSource.getSymbolIterator(), length, false);
			cutterIterators.add(new PatternMatchIterator(plusMatcher));
			
			// - strand
			if (!cutter.isPalindromic()) {
				// negate pattern, not sequence matching
				AlphabetMatcher minusMatcher = AlphabetPattern.compile(cutter.getPattern(),
						dnaAlphabet, MatchMode.GTE, Strand.MINUS).matcher(symbolSource.getSymbolIterator(), length, false);
				cutterIterators.add(new PatternMatchIterator(minusMatcher));
			}
		}
		MergedIntegerIterator mergedIterator = new MergedIntegerIterator(cutterIterators);
		int segmentStart = 0;
		while (mergedIterator.hasNext()) {
			// The merged iterator returns the list index of a match iterator; that iterator is
			// then advanced to read its match.
			int next = mergedIterator.next();
			PatternMatchIterator patternIt = cutterIterators.get(next);
			patternIt.next();
			// The cut lies at the middle of the match: a 4-base pattern found at position 100
			// gives half = 2 and a cut at 102.
			int half = patternIt.getPattern().length() / 2;
			int patternCenter = patternIt.getPosition() + half;
			Feature segment = createFragment(segmentStart, patternCenter);
			if (segment != null) {
				fragmentBases.addAndGet(segment.getRegion().getSize());
				trackletBuilder.add(segment);
			}
			// The next fragment starts at this cut. Two cuts with the same center give a
			// zero-length fragment, which is dropped unless the minimum length is zero or less.
			segmentStart = patternCenter;
			chrActivity.setProgress(patternCenter / (double) length);
			chrActivity.checkStop();
		}
		// Last segment, after the final cut site
		Feature lastSegment = createFragment(segmentStart, length);
		if (lastSegment != null) {
			fragmentBases.addAndGet(lastSegment.getRegion().getSize());
			trackletBuilder.add(lastSegment);
		}
		
		// Create feature tracklet and add to genome builder
		FeatureTracklet tracklet = trackletBuilder.finish();
		// Stored by chromosome index, so the order in which the workers finish does not affect
		// where each tracklet is placed.
		trackBuilder.put(chrIndex, tracklet);
		tempObjects.deregisterCleanupable(trackletBuilder);
		
		chrActivity.setProgress(1);
	}
	
	/**
	 * Returns a feature only when end minus start lies within the inclusive bounds, otherwise
	 * null. For example, with bounds 40 to 220, the span from 102 to 300 (198 bases) is kept and
	 * the span from 102 to 130 (28 bases) is dropped.
	 */
	private Feature createFragment(int start, int end) {
		int size = end - start;
		if (minFragmentLength <= size && size <= maxFragmentLength) {
			return new Feature("Region", new Region(start, end), featureType);
		} else {
			return null;
		}
	}
	
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createRrbsTrackParameters(parameters);
	}
}
