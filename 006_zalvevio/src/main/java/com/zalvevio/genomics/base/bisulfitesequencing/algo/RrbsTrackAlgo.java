/*
 * Splits every chromosome of a DNA genome track into fragments between restriction-enzyme cut
 * sites, and writes each fragment whose length lies within a configured range as a region feature
 * of a new feature track. calculate reads the parameters and the input, creates the track builder,
 * and then starts one worker task per thread. The workers pull chromosome indices from a shared
 * counter and run calculateChromosome, which puts one finished tracklet per chromosome into the
 * shared builder and adds the kept fragment sizes to a shared atomic total. After every worker has
 * returned, the track is finished, given a history entry built from that total, and posted.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.AlphabetMatcherPositionIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.AlphabetMatcherPositionMergeIterator;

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
public class RrbsTrackAlgo extends Algo {

	// the algorithm version
	private static final double VERSION = 0.1;
	// the stable algoVersionUID
	@SuppressWarnings("WeakerAccess")
	public static long algoVersionUID = 489073263837L;

	// convenience
	private static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();
	/**
	 * Alphabet against which every enzyme recognition pattern is compiled.
	 */
	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
	/**
	 * Every output feature gets this type, and finishTrackBuilder declares it as the track's only
	 * feature type.
	 */
	private static final String FEATURE_TYPE = FeatureTypes.REGION;

	// channel declarations
	public static final ChannelDescription<SymbolTrack> INPUT_TRACK = new ChannelDescription<>(
			"Genome Track",
			"Genome Track",
			SymbolTrack.class,
			"genome-track",
			Multiplicity.ONE);

	public static final ChannelDescription<FeatureTrack> OUTPUT_TRACK = new ChannelDescription<>(
			"Fragment track",
			"Fragment track",
			FeatureTrack.class,
			"fragment-track",
			Multiplicity.ONE);

	private RrbsTrackParameters algoParameters;
	// input
	private Set<SequenceCutter> pEnzymes;
	/**
	 * Inclusive fragment-length bounds read by createFeature, for example the defaults 40 and 220.
	 */
	private int pMinFragmentLength;
	private int pMaxFragmentLength;
	private SymbolTrack inputTrack;
	private Genome genome;
	/**
	 * Total genome length, used as the denominator for per-chromosome activity weights and for the
	 * percentage in the history entry.
	 */
	private long genomeLength;
	/**
	 * Number of chromosomes, which is the exclusive upper bound of the indices that the workers
	 * pull.
	 */
	private int genomeSize;
	private String baseOutputName;
	// output
	private AtomicLong sizeCounter;
	// helpers
	private TemporaryObjectManager temporaryObjectManager;
	/**
	 * Shared by all worker threads; each chromosome's tracklet is put under that chromosome's own
	 * index.
	 */
	private FeatureTrackBuilder outputTrackBuilder;
	/**
	 * Stored so that appendHistory can post its status line through the same handler.
	 */
	private OutputHandler handler;


	/**
	 * Constructor.
	 *
	 * @param pContext Application context of the session in which the algo is used.
	 */
	public RrbsTrackAlgo(ApplicationContext pContext) {
		super(pContext);
		addInputChannel(INPUT_TRACK.createDefaultInputChannel());
		addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
	}


	@Override
	public String getName() {
		return "Create RRBS-fragment Track";
	}


	@Override
	public String getClassKey() {
		return "bisulfite_create_rrbs_track";
	}


	@Override
	public double getVersion() {
		return VERSION;
	}


	@Override
	protected RrbsTrackParameters getInterpreter(AlgoParameters pParams) {
		return new RrbsTrackParameters(pParams);
	}


	/**
	 * Checks the parameters and the input objects.
	 *
	 * @param pMsgs Target receiving the error messages.
	 */
	@Override
	public void checkParametersAndInput(Target<String> pMsgs) {
		super.checkParametersAndInput(pMsgs);
		// A non-null return is an error message; it is forwarded to pMsgs and the check ends
		// there.
		String inputCheckErrMsg = RrbsTrackInputChecker.checkAlgoInput(getInputObjectsIteratorProvider());
		if (inputCheckErrMsg != null) { pMsgs.put(inputCheckErrMsg); return; }
	}


	@Override
	public void calculate(OutputHandler pHandler, CallableExecutor pObjModExecutor) throws AlgoException, InterruptedException {
		handler = pHandler;
		// Order matters: initTrackBuilder reads pEnzymes from initAlgoParameters, and genome and
		// baseOutputName from initAlgoInputs.
		initAlgoParameters();
		initAlgoInputs();
		initTrackBuilder();

		// initialize counter for output
		sizeCounter = new AtomicLong();

		// prepare the concurrency stuff
		boolean singleThreaded = false;
		// Because singleThreaded is fixed to false, one worker is started for each processor that
		// Platform reports.
		int threadCount = singleThreaded ? 1 : Platform.getMaxProcessorCount();

		ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
		CompletionService<Object> completionService = new ExecutorCompletionService<Object>(executorService);

		// declared outside the try block so it can be posted afterwards
		final FeatureTrack outputTrack;
		try {

			// prepare output
			final AtomicInteger threadIndexer = new AtomicInteger(0);
			final AtomicInteger chromosomeIndexer = new AtomicInteger(0);

			// Exactly threadCount tasks are submitted; each loops until the chromosome counter
			// passes genomeSize. With 3 chromosomes and 8 threads, five tasks draw an index of 3
			// or more on their first pull and return at once.
			for (int t = 0; t < threadCount; t++) {
				completionService.submit(new Callable<Object>() {
					@Override
					public FeatureTracklet call() throws Exception {
						Thread.currentThread().setName("RrbsTrackAlgoWorker-" + threadIndexer.getAndIncrement());
						while (true) {
							// get chromosome index
							int chromoIndex = chromosomeIndexer.getAndIncrement();
							// getAndIncrement hands out each index once, so no chromosome is
							// processed twice.
							if (chromoIndex >= genomeSize) { return null; }
							// do actual work
							calculateChromosome(chromoIndex);
						}
					}
				});
			}

			// shutdown and wait for threads
			executorService.shutdown();
			// One take for each submitted task; get rethrows a worker's failure wrapped in an
			// ExecutionException, which the catch block unwraps into an AlgoException.
			for (int t = 0; t < threadCount; t++) {
				completionService.take().get(); // Future<Object> -> Object
			}

			// finish matches and features
			outputTrack = finishTrackBuilder();
		}
		catch (Exception e) {
			// ensure worker threads stop
			executorService.shutdownNow();
			// shutdownNow interrupts the running workers, and the wait of up to 60 seconds lets
			// them end before the exception is rethrown.
			executorService.awaitTermination(60, TimeUnit.SECONDS);

			// special handling for InterruptedException
			if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			}
			else if (e instanceof ExecutionException) {
				throw new AlgoException(((ExecutionException) e).getCause());
			}
			else {
				throw new AlgoException(e);
			}
		}
		finally {
			// clear any temporary object not yet deregistered
			temporaryObjectManager.disposeAll();
		}

		// Reached only on success, because every catch branch rethrows; that is what makes
		// outputTrack definitely assigned here.
		OutputChannels.postSingleton(getOutputChannel(OUTPUT_TRACK), outputTrack);
		pHandler.postOutputObjects(outputTrack, this);
	}


	private void appendHistory(ClcObject pClcObject, RrbsTrackParameters pAlgoParameters) {
		// total fragment size and its share of the genome
		double perc = (double) sizeCounter.get() / (double) genomeLength * 100.0;
		// Example: a total of 2,000,000 bp in a genome of 100,000,000 bp gives 2.0, which "#.##"
		// formats as "2"; a share of one third of a percent becomes "0.33".
		String percString = new DecimalFormat("#.##").format(perc);
		String size = NumberFormat.getNumberInstance().format(sizeCounter.get());

		String status = "RRBS genome size " + size + " bp (" + percString + "% of genome)";
		HistoryEntry enrichedEntry = AlgoHistoryTools.createEnrichedEntry(pClcObject, this);
		handler.postStatus(status, this);
		enrichedEntry.setComment(status);
		pClcObject.addHistory(enrichedEntry);
	}


	// methods to initialize and handle algorithm parameter values and inputs
	private void initAlgoParameters() {
		algoParameters = new RrbsTrackParameters(getParameters());
		pEnzymes = new HashSet<SequenceCutter>();
		// Names are resolved through the case-insensitive enzyme map, and duplicate cutters
		// collapse in the HashSet.
		for (String enzymeName : algoParameters.restrictionEnzymes.getAll()) {
			pEnzymes.add(RrbsTrackParameters.RestrictionEnzymes.get(enzymeName));
		}
		pMinFragmentLength = algoParameters.minFragmentLength.get();
		pMaxFragmentLength = algoParameters.maxFragmentLength.get();
	}

	private void initAlgoInputs() {
		// single reference genome
		@SuppressWarnings("unchecked") KnownEndIteratorProvider<? extends ClcObject> inputIteratorProvider = super.getInputObjectsIteratorProvider();
		// Only the first input object is used; the input checker rejects more than one.
		inputTrack = (SymbolTrack) inputIteratorProvider.iterator().next();
		genome = inputTrack.getGenome();
		genomeLength = genome.getLength();
		genomeSize = genome.size();
		baseOutputName = inputTrack.getName();
	}


	private void initTrackBuilder() {
		// helper to keep track of resources
		temporaryObjectManager = new TemporaryObjectManager();

		// create output track builder
		String suffix = pEnzymes.size() == 1 ? pEnzymes.iterator().next().getName() : "RRBS-fragments";
		String trackName = AlgoOutputNamingTools.createTaggedName(baseOutputName, suffix);
		outputTrackBuilder = TF.createFeatureTrackBuilder(trackName, genome);
		// Registered so that the disposeAll in calculate releases the builder if finish is never
		// reached.
		temporaryObjectManager.registerCleanupable(outputTrackBuilder);
	}


	private FeatureTrack finishTrackBuilder() {
		// finish output track
		FeatureTrack outputTrack = outputTrackBuilder.finish(CreateSet.of(FEATURE_TYPE));
		// Deregistered once it is finished, so the later disposeAll leaves the finished track
		// alone.
		temporaryObjectManager.deregisterCleanupable(outputTrackBuilder);

		// update history
		outputTrack.startNoUndoBlock();
		appendHistory(outputTrack, algoParameters);
		outputTrack.endNoUndoBlock();
		return outputTrack;
	}


	// calculates results for a particular chromosome
	private void calculateChromosome(int chromoIndex) throws InterruptedException {
		// extract chromosome information
		Chromosome chromosome = genome.chromosome(chromoIndex);
		final int chromoLength = (int) chromosome.getLength();
		// Example: a 50 Mbp chromosome in a 100 Mbp genome gets a child activity weighted 0.5.
		double activityFraction = (double) chromoLength / (double) genomeLength;
		Activity chromoActivity = getActivity().getChildActivity(activityFraction);

		// we need a symbol source
		SymbolTracklet inputTracklet = inputTrack.getTracklet(chromosome);
		SymbolSource inputSymbolSource = inputTracklet.asSymbolSource();

		// build the output tracklet chromosome-wise
		FeatureTrackletBuilder outputTrackletBuilder = TF.createFeatureTrackletBuilder(chromosome);
		// Registered so that a failure part-way through a chromosome leaves the builder to
		// disposeAll.
		temporaryObjectManager.registerCleanupable(outputTrackletBuilder);

		List<AlphabetMatcherPositionIterator> matcherIterators = new ArrayList<AlphabetMatcherPositionIterator>();
		for (SequenceCutter enzyme : pEnzymes) {
			// restriction enzyme pattern
			AlphabetPattern dnaPattern = AlphabetPattern.compile(
				enzyme.getPattern(),
				DNA,
				AlphabetPattern.MatchMode.GTE,
				Region.Strand.PLUS);
			// Each matcher takes its own symbol iterator, so the matchers advance independently of
			// one another.
			AlphabetMatcher dnaMatcher = dnaPattern.matcher(inputSymbolSource.getSymbolIterator(), chromoLength, false);
			matcherIterators.add(new AlphabetMatcherPositionIterator(dnaMatcher));

			// reverse complement pattern (not needed for palindromic enzymes)
			if (!enzyme.isPalindromic()) {
				AlphabetPattern dnaPattern2 = AlphabetPattern.compile(
					enzyme.getPattern(),
					DNA,
					AlphabetPattern.MatchMode.GTE,
					Region.Strand.MINUS);
				AlphabetMatcher dnaMatcher2 = dnaPattern2.matcher(inputSymbolSource.getSymbolIterator(), chromoLength, false);
				matcherIterators.add(new AlphabetMatcherPositionIterator(dnaMatcher2));
			}
		}

		// iterate over all cut positions
		int previousMainPosition = 0;
		AlphabetMatcherPositionMergeIterator matcherMergeIterator = new AlphabetMatcherPositionMergeIterator(matcherIterators);
		while (matcherMergeIterator.hasNext()) {
			// The merge iterator yields a list index; calling next on that list entry moves it
			// onto its match before the position is read.
			AlphabetMatcherPositionIterator matcherIter = matcherIterators.get(matcherMergeIterator.next());
			matcherIter.next(); // advance to the actual match
			int patternLength = matcherIter.getAlphabetPattern().length();

			// the cut position is taken as the middle of the recognition site
			int cutOffset = patternLength/2;
			// Example: a match at main position 100 with a pattern of length 4 gives cutOffset 2
			// and a cut at 102; with the previous cut at 60, the fragment 60..102 has length 42
			// and is kept under the defaults.
			int currentMainPosition = matcherIter.getMainPosition() + cutOffset;

			// Two iterators that cut at the same point give a fragment of length 0, which is
			// dropped unless the minimum length is 0.
			Feature feature = createFeature(previousMainPosition, currentMainPosition);
			if (feature != null) {
				sizeCounter.addAndGet(feature.getRegion().getSize());
				outputTrackletBuilder.add(feature);
			}
			// Advanced even when the fragment is dropped, so every fragment spans only
			// neighbouring cuts.
			previousMainPosition = currentMainPosition;

			// update progress
			chromoActivity.setProgress((double) currentMainPosition / (double) chromoLength);
			// checkStop lets a cancelled run end inside a chromosome instead of only between
			// chromosomes.
			chromoActivity.checkStop();
		}

		// final nucleotides
		Feature feature = createFeature(previousMainPosition, chromoLength);
		if (feature != null) {
			sizeCounter.addAndGet(feature.getRegion().getSize());
			outputTrackletBuilder.add(feature);
		}

		// finish the tracklet and put it into the track under the chromosome's index
		outputTrackBuilder.put(chromoIndex, outputTrackletBuilder.finish());
		temporaryObjectManager.deregisterCleanupable(outputTrackletBuilder);

		chromoActivity.setProgress(1f);
	}


	private Feature createFeature(int pMainStart, int pMainEnd) {

		Feature feature;

		int fragmentLength = pMainEnd - pMainStart;

		// Both bounds are inclusive: with 40 and 220, lengths 40 and 220 are kept, while 39 and
		// 221 are dropped.
		if (pMinFragmentLength <= fragmentLength && fragmentLength <= pMaxFragmentLength) {
			feature = new Feature("Region", new Region(pMainStart, pMainEnd), FEATURE_TYPE);
		}
		else {
			// fragment length outside the allowed range
			feature = null;
		}

		return feature;
	}
}
