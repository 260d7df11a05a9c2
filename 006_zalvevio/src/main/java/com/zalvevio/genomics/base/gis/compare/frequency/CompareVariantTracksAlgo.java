package com.zalvevio.genomics.base.gis.compare.frequency;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.variation.conversion.VariationInfoConversionTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.comparevariantswithingroup.CompareVariantTracksParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A CompareVariantTracksAlgo is a Algo that produces a new track with all variants shared by the input tracks 
 * with an occurrence above a threshold.
 *
 */
@Exclusive
public class CompareVariantTracksAlgo extends Algo {
	static public final String NAME = "Identify Shared Variants";
	static public final String NAME_KEY = "compare_variants_within_group_name";
	static public final String ORIGIN_TRACK_ANNOTATION_KEY = "Origin tracks";
	static public final String SAMPLE_COUNT_KEY = "Sample count";
	static public final String SAMPLE_TOTAL_COUNT_KEY = "Total number of samples";
	static public final String SAMPLE_FREQUENCY_KEY = "Sample frequency";
	static public final String HOMOZYGOUS_FREQUENCY_KEY = "Homozygous sample frequency";
	static public final String HETEROZYGOUS_FREQUENCY_KEY = "Heterozygous sample frequency";
	static public final String ALLELE_FREQUENCY_KEY = "Mean allele frequency";

	private static final String ID = "compare_variants_within_group";

	private static final double VERSION = 1.3;

	/**
	 * Variable holding the version UID of this algo.
	 */
	public static long algoVersionUID = 6950062L;

	/** Public input channel description */
	public static final ChannelDescription<VariantTrack> INPUT_TRACK = new ChannelDescription("Variant Tracks",
			"Variant Tracks", VariantTrack.class, "input-compare-variant-track", Multiplicity.AT_LEAST_ONE);

	/** Public output channel description */
	public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription("Merged Track",
			"Merged Track", VariantTrack.class, "merged-compare-variant-track");

	/** The temporary object manager used to store temporary objects */
	final TemporaryObjectManager tom = new TemporaryObjectManager();

	/** The threshold for variation in percent. */
	private int frequencyThreshold;

	/**
	 * Creates a CompareVariantTracksAlgo with the given localizable.
	 *
	 * @param applicationContext the application context
	 * @param localizable the localizable
	 */
	public CompareVariantTracksAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
		super(applicationContext, localizable);

		// Setup input/output
		addInputChannel(INPUT_TRACK.createDefaultInputChannel());
		addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
	}

	public CompareVariantTracksAlgo(ApplicationContext applicationContext) {
		this(applicationContext, null);
	}

	/**
	 * Feature tracks qualify only when they contain variation features. calculate converts them
	 * before comparing.
	 */
	private boolean isVariantTrack(ClcObject track) {
		return track instanceof VariantTrack //
				|| (track instanceof FeatureTrack && ((FeatureTrack) track).getFeatureTypes().contains(
						FeatureTypes.VARIATION));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getInterpreter(com.zalvevio.api.base
	 * .algorithm.parameter.AlgoParameters)
	 */
	@Override
	protected CompareVariantTracksParameters getInterpreter(AlgoParameters parameters) {
		return new CompareVariantTracksParameters(parameters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvevio.api.base.algorithm.Algo#checkParametersAndInput(com.zalvevio.
	 * api.base.math.misc.Target)
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		// check that all inputs are variant tracks on compatible genomes
		KnownEndIterator<? extends ClcObject> inputObjectsIterator = this.getInputObjectsIterator();
		Genome genome = null;
		while (inputObjectsIterator.hasNext()) {
			ClcObject next = inputObjectsIterator.next();
			if (!isVariantTrack(next)) {
				problems.put("Invalid input (only accepts variant tracks)");
				// Stops at the first non-variant input so it is never cast to Track.
				break;
			}
			Track<?> track = (Track<?>) next;
			// The first track's genome is the reference; every other input must be compatible with
			// it.
			if (genome == null) {
				genome = track.getGenome();
			}
			if (!genome.isCompatible(track.getGenome())) {
				problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getName()
	 */
	@Override
	public String getName() {
		return getString("compare_variants_within_group_name", NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getClassKey()
	 */
	@Override
	public String getClassKey() {
		return ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getVersion()
	 */
	@Override
	public double getVersion() {
		return VERSION;
	}

	/**
	 * Sets the frequency limit value for inclusion of a variant in the output
	 * track.
	 * 
	 * @param frequencyThreshold
	 *            value for variant frequency limit in percent
	 * @see #getParameters()
	 */
	public void setFrequencyThreshold(int frequencyThreshold) {
		this.frequencyThreshold = frequencyThreshold;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#calculate(com.zalvevio.api.base.algorithm
	 * .OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor)
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
			InterruptedException {
		Activity act = getActivity();
		List<VariantTrack> inputTracks = new ArrayList<VariantTrack>();
		{
			// get input tracks
			KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
			while (inputIterator.hasNext()) {
				ClcObject inputTrack = inputIterator.next();
				if (!isVariantTrack(inputTrack)) {
					throw new AlgoException("Invalid input (only accepts variant tracks)");
				}
				VariantTrack realTrack;
				if (inputTrack instanceof FeatureTrack) {
					// Feature tracks holding variation features are wrapped as variant tracks. The
					// wrapper is registered with the temporary object manager, which disposes it
					// when calculate ends.
					realTrack = new VariationInfoConversionTrack((FeatureTrack) inputTrack);
					realTrack.increaseUsage();
					tom.registerClcObject(realTrack);
				} else {
					realTrack = (VariantTrack) inputTrack;
				}
				inputTracks.add(realTrack);
			}
		}

		try {
			act.setCurrentActivity("Comparing Variant tracks");
			// The threshold is read from the parameters on every run, replacing any value set
			// earlier through setFrequencyThreshold.
			this.setFrequencyThreshold(new CompareVariantTracksParameters(this.getParameters()).getThreshold());
			VariantTrack mergedTrack = compareVariants(inputTracks, act.getChildActivity(0.9));
			// Add history to the output track
			mergedTrack.startNoUndoBlock();
			HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(mergedTrack, this);
			mergedTrack.addHistory(historyEntry);
			mergedTrack.endNoUndoBlock();

			handler.postOutputObjects(CreateList.of(mergedTrack), this);
			postToChannel(OUTPUT_TRACK, mergedTrack);

			// Disposes the converted wrappers once the output is posted. The finally block
			// disposes everything left on any exit.
			tom.disposeAll(VariantTrack.class);
			act.setProgress(1.0);
		} finally {
			tom.disposeAll();
		}
	}

	/**
	 * Compares all the variants from all the tracks to each other to find those
	 * variants that are common, i.e. present in at least the threshold
	 * percentage of the input tracks.
	 * 
	 * @param inputTracks
	 *            the variant tracks to compare
	 * @param activity
	 *            the activity used for progress and cancellation
	 * @return the newly created variant track containing only the common
	 *         variants
	 * @throws AlgoException
	 *             if a worker fails
	 * @throws InterruptedException
	 *             if the comparison is interrupted
	 */
	public VariantTrack compareVariants(final List<VariantTrack> inputTracks, Activity activity) throws AlgoException,
			InterruptedException {
		// Relies on at least one input track. The first track supplies both the genome and the
		// output name.
		final Genome genome = inputTracks.get(0).getGenome();
		String name = inputTracks.get(0).getName() + " (compared)";
		final VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory()
				.createVariantTrackBuilder(name, genome);
		tom.registerCleanupable(trackBuilder);
		final AtomicInteger chromosomeIndexer = new AtomicInteger(0);
		boolean singleThreaded = false;
		int threadCount = singleThreaded ? 1 : Platform.getMaxProcessorCount();
		ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
		CompletionService<Object> completionService = new ExecutorCompletionService<Object>(executorService);
		final AtomicInteger threadId = new AtomicInteger(0);
		for (int t = 0; t < threadCount; t++) {
			completionService.submit(new Callable<Object>() {
				public Object call() throws Exception {
					Thread.currentThread().setName("CompareVariantTracksAlgoWorker-" + threadId.getAndIncrement());
					doCompareVariants(genome, inputTracks, chromosomeIndexer, trackBuilder, activity);
					return null;
				}
			});
		}
		// No further tasks are accepted, but the submitted workers keep running.
		executorService.shutdown();

		for (int t = 0; t < threadCount; t++) {
			try {
				// One take per submitted worker, so this loop returns only after every worker has
				// ended.
				completionService.take().get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// On any failure the other workers are interrupted and awaited before rethrowing,
				// so none still writes to the builder.
				executorService.shutdownNow();
				executorService.awaitTermination(365, TimeUnit.DAYS);
				// Handle interrupt if the cause of the execution exception.
				if (!(cause instanceof InterruptedException)) {
					// the cause could also be any RuntimeException so, we
					// must handle AlgoException different.
					if (cause instanceof AlgoException) {
						throw (AlgoException) cause;
					}
					// Non-AlgoException causes, including RuntimeExceptions, are wrapped so the
					// method only throws AlgoException or InterruptedException.
					throw new AlgoException(cause);
				}
				// An interrupted worker restores the interrupt flag on this thread.
				Thread.currentThread().interrupt();
			}
		}

		VariantTrack mergedVariantTrack = trackBuilder.finish();
		// Deregistered after finish so the temporary object manager does not clean up the builder
		// behind the returned track.
		tom.deregisterCleanupable(trackBuilder);
		return mergedVariantTrack;
	}

	private void doCompareVariants(Genome genome, final List<VariantTrack> inputTracks,
			AtomicInteger chromosomeIndexer, VariantTrackBuilder trackBuilder, Activity activity)
			throws InterruptedException {
		int genomeSize = genome.size();
		long genomeLength = genome.getLength();
		while (true) {
			activity.checkStop();
			// The shared counter hands each chromosome to exactly one worker. A worker stops once
			// the index passes the last chromosome.
			int chromoIndex = chromosomeIndexer.getAndIncrement();
			if (chromoIndex >= genomeSize) {
				// done processing
				break;
			}

			Chromosome chromosome = genome.chromosome(chromoIndex);
			long chromoLength = chromosome.getLength();
			// Each chromosome's progress weight is its share of the genome length, e.g. 50 Mb of a
			// 200 Mb genome gets 0.25.
			Activity chromoActivity = activity.getChildActivity(((double) chromoLength) / genomeLength);

			/**
			 * Pair of variant and origin track
			 */
			List<Pair<Variant, String>> includeList = new ArrayList<Pair<Variant, String>>();
			/**
			 * For the sliding window we need a cursor per track
			 */
			List<VariantTrackletWindow> vtbl = new ArrayList<VariantTrackletWindow>(inputTracks.size());
			/**
			 * Create a tracklet builder that builds the resulting variant
			 * tracklet, filtering out homozygous reference variants
			 */
			VariantTrackletBuilder trackletBuilder = new FilterHomozygousReferenceVariants(FactoryManager.getInstance()
					.getTrackFactory().createVariantTrackletBuilder(chromosome));
			// Registered so the builder is cleaned up if this worker fails before finishing. It is
			// deregistered once the tracklet is built.
			tom.registerCleanupable(trackletBuilder);
			/**
			 * Setup a priority queue for the merge operation. This sorts the
			 * input tracks
			 */
			VariantMergePriorityQueue pqueue = new VariantMergePriorityQueue(inputTracks, chromosome);
			/**
			 * Setup the sliding window for each track
			 */
			vtbl.clear();
			for (VariantTrack vt : inputTracks) {
				// One window per input track, in input order, even when the track has no tracklet
				// on this chromosome. vtbl.size() is therefore always the input track count, and
				// empty tracks still count in the frequency denominator.
				vtbl.add(new VariantTrackletWindow(vt.getTracklet(chromosome)));
			}
			final VariantBucketMerger bucket = new VariantBucketMerger();
			byte progressTicker = 0;
			while (pqueue.hasNext()) {
				Variant currentVariant = pqueue.next().get();
				int trackletsContainingCurrentSequenceAlteration = 0;
				int trackletsContainingCurrentSequenceAlterationHomozygous = 0;
				int trackletsContainingCurrentSequenceAlterationHeterozygous = 0;
				double totalAlleleFrequency = 0.0;
				progressTicker++;
				// The byte counter wraps from 127 through -128 back to 0, so cancellation and
				// progress are checked once every 256 variants rather than on each one.
				if (progressTicker == 0) {
					chromoActivity.checkStop();
					chromoActivity.setProgress(currentVariant.getSequenceAlteration().getStart(), chromoLength);
				}
				// A single matching variant without an allele frequency makes the mean annotation
				// null for this output variant.
				boolean hasAlleleFrequency = true;
				includeList.clear();
				for (VariantTrackletWindow vtb : vtbl) {
					// Check each track to see if the current sequence
					// alteration is included in the track at th same position.
					// Return the variant in the track that matched, if any
					Variant includeVariant = vtb.includes(currentVariant);
					if (includeVariant != null) {
						String trackName = vtb.getName();
						// If the variant is contained keep it in a temp
						// 'bucket'
						includeList.add(Pair.of(includeVariant, trackName));
						trackletsContainingCurrentSequenceAlteration++;
						// Store statistics about the current common variant
						if (Zygosity.Homozygous == includeVariant.getZygosity()) {
							trackletsContainingCurrentSequenceAlterationHomozygous++;
						}
						if (Zygosity.Heterozygous == includeVariant.getZygosity()) {
							trackletsContainingCurrentSequenceAlterationHeterozygous++;
						}
						Double alleleFrequency = getFrequency(includeVariant);
						if (alleleFrequency == null) {
							hasAlleleFrequency = false;
						} else {
							totalAlleleFrequency += alleleFrequency;
						}
					}
				}
				// Calculate the frequency and check against the limit. Pass if
				// the frequency is at least the threshold
				double frequency = (100 * trackletsContainingCurrentSequenceAlteration) / (double) vtbl.size();
				// The priority queue yields the same variant once for each track that holds it, so
				// an alteration with the same zygosity that is still waiting in the bucket is
				// skipped rather than emitted twice.
				if ((frequency >= frequencyThreshold) && !bucket.contains(currentVariant)) {
					// Create an output variant. Setup the metadata and
					// statistics.
					MappingVariant includeVariant = new MappingVariant(currentVariant.getSequenceAlteration(),
							currentVariant.getZygosity(), LinkageGroupImpl.createLinkageGroupNone());
					// Cross-references are gathered from every matching variant, not only the
					// current one.
					for (Pair<Variant, String> v : includeList) {
						for (String dbXref : v.left().getDbXrefs()) {
							includeVariant.addDbXref(dbXref);
						}
					}
					// Add the track names of the contained variants
					for (Pair<Variant, String> variant : includeList) {
						// One origin annotation per matching track, so the number of values equals
						// the sample count.
						includeVariant.addAnnotation(ORIGIN_TRACK_ANNOTATION_KEY, variant.right());
					}
					// Store statistics about the current common variant
					includeVariant.addAnnotation(SAMPLE_COUNT_KEY, trackletsContainingCurrentSequenceAlteration);
					includeVariant.addAnnotation(SAMPLE_TOTAL_COUNT_KEY, vtbl.size());
					includeVariant.addAnnotation(SAMPLE_FREQUENCY_KEY, frequency);
					// Homozygous and heterozygous shares are taken among the matching tracks only.
					// For example, 1 homozygous of 3 matching gives 33.3.
					includeVariant.addAnnotation(HOMOZYGOUS_FREQUENCY_KEY, (100d
							* trackletsContainingCurrentSequenceAlterationHomozygous)
							/ (double) trackletsContainingCurrentSequenceAlteration);
					includeVariant.addAnnotation(HETEROZYGOUS_FREQUENCY_KEY, (100d
							* trackletsContainingCurrentSequenceAlterationHeterozygous)
							/ (double) trackletsContainingCurrentSequenceAlteration);
					if (hasAlleleFrequency) {
						// The summed allele frequency is divided by the number of all input
						// tracks. For example, 40 and 60 from two of four tracks gives 25.
						includeVariant.addAnnotation(ALLELE_FREQUENCY_KEY, totalAlleleFrequency / inputTracks.size());
					} else {
						includeVariant.addAnnotation(ALLELE_FREQUENCY_KEY, null);
					}
					// Add the variant to the bucket merger
					Collection<Variant> variantsToInclude = bucket.add(includeVariant);
					// If the merge was able to return any finished (merged)
					// variants, add them to the builder
					for (Variant variantToInclude : variantsToInclude) {
						trackletBuilder.add(variantToInclude);
					}
				}
			}
			// Flush all final merged results in the bucket and store them in
			// the tracklet builder
			for (Variant variantToInclude : bucket.flush()) {
				trackletBuilder.add(variantToInclude);
			}

			VariantTracklet tracklet = trackletBuilder.finish();
			tom.deregisterCleanupable(trackletBuilder);
			// All workers put finished tracklets into one shared builder, so access to it is
			// serialized.
			synchronized (trackBuilder) {
				trackBuilder.put(chromoIndex, tracklet);
			}
			chromoActivity.setProgress(1.0);
		}
	}

	/**
	 * Only MappingVariant carries an allele frequency. Any other type yields null.
	 */
	private static Double getFrequency(Variant variant) {
		if (variant instanceof MappingVariant) {
			return ((MappingVariant) variant).getFrequency();
		} else {
			return null;
		}
	}

	/**
	 * Creates a new 'merged' variant from a list of source Variants. Uses the
	 * variant with the lowest start position (and the longest one on equal
	 * starts) for the data.
	 * 
	 * @param variants
	 *            The source variants
	 * @return a new Variant with merged data, or null if the list is empty
	 */
	public static Variant newMergedVariant(List<Variant> variants) {
		// An empty list gives null rather than a variant.
		if (variants.size() == 0) {
			return null;
		}
		Variant firstVariant = variants.get(0);
		Variant safestVariant = firstVariant;
		Zygosity mergedZygosity = firstVariant.getZygosity();
		// Find variant that is 'safest' to report, based on the one that has
		// the lowest start position, preferring the longest on equal starts
		for (Variant v : variants) {
			// Strict comparisons mean the earliest variant in the list wins a full tie on start
			// and end.
			if (v.getSequenceAlteration().getStart() < safestVariant.getSequenceAlteration().getStart()
					|| //
					(v.getSequenceAlteration().getStart() == safestVariant.getSequenceAlteration().getStart() //
							&& v.getSequenceAlteration().getEnd() > safestVariant.getSequenceAlteration().getEnd())) {
				safestVariant = v;
			}
			// Zygosity becomes Unknown as soon as any source variant differs from the first.
			if (mergedZygosity != v.getZygosity()) {
				mergedZygosity = Zygosity.Unknown;
			}
		}
		// Create the new variant
		Variant out = new MappingVariant(safestVariant.getSequenceAlteration().createObject(), mergedZygosity,
				LinkageGroupImpl.createLinkageGroupNone());
		// Collect the db xrefs of all source variants
		for (Variant v : variants) {
			for (String dbXref : v.getDbXrefs()) {
				out.addDbXref(dbXref);
			}
		}
		// Copy the correct annotations
		Set<Object> annotationKeys = safestVariant.getAnnotationKeys();
		// Only the count, total, frequency and origin annotations are carried over, and only from
		// safestVariant.
		if (annotationKeys.contains(SAMPLE_COUNT_KEY)) {
			out.addAnnotation(SAMPLE_COUNT_KEY, safestVariant.getFirstAnnotation(SAMPLE_COUNT_KEY));
		}
		if (annotationKeys.contains(SAMPLE_TOTAL_COUNT_KEY)) {
			out.addAnnotation(SAMPLE_TOTAL_COUNT_KEY, safestVariant.getFirstAnnotation(SAMPLE_TOTAL_COUNT_KEY));
		}
		if (annotationKeys.contains(SAMPLE_FREQUENCY_KEY)) {
			out.addAnnotation(SAMPLE_FREQUENCY_KEY, safestVariant.getFirstAnnotation(SAMPLE_FREQUENCY_KEY));
		}
		
			
		if (annotationKeys.contains(ORIGIN_TRACK_ANNOTATION_KEY)) {
			Object[] originAnnotations = safestVariant.getAnnotation(ORIGIN_TRACK_ANNOTATION_KEY);
			if (originAnnotations != null) {
				for (Object originAnnotation : originAnnotations) {
					out.addAnnotation(ORIGIN_TRACK_ANNOTATION_KEY, originAnnotation);
				}
			}
		}
		return out;
	}

	/**
	 * This class implements a sliding window over a {@link VariantTracklet}
	 * that can give a variant from the internal cache that includes the
	 * position at the given input.
	 * 
	 */
	public static final class VariantTrackletWindow {
		private final List<Variant> window = new LinkedList<Variant>();
		private final TrackCursor<Variant> cursor;
		private int currentStart = -1;
		private final String name;

		public VariantTrackletWindow(VariantTracklet tracklet) {
			// A track without a tracklet on this chromosome gets no cursor, so includes always
			// returns null and the name is empty.
			if (tracklet != null) {
				name = tracklet.getTrack().getName();
				cursor = tracklet.getCursor();
			} else {
				cursor = null;
				name = "";
			}

		}

		public String getName() {
			return name;
		}

		/**
		 * Calls must come in non-decreasing start order. The cursor only moves forward, and
		 * variants ending before the queried start are dropped for good.
		 */
		public Variant includes(Variant variant) {
			Variant result = null;
			if (cursor == null) {
				return result; // No variants in the wrapped tracklet
			}
			int start = variant.getSequenceAlteration().getStart();
			int end = variant.getSequenceAlteration().getEnd();
			// While the current start is within the limits of the current input
			// window, read, add and update the cursor
			while ((end >= currentStart) && cursor.hasNext()) {
				TrackItem<Variant> nextVariant = cursor.next();
				window.add(nextVariant.get());
				currentStart = nextVariant.getStart();
			}
			// Find the first variant in the window that includes the given one
			for (Variant variantFromWindow : window) {
				if (SequenceAlterationTools.includes(variantFromWindow.getSequenceAlteration(), variant
						.getSequenceAlteration())) {
					result = variantFromWindow;
					break;
				}
			}
			// Drop all the outdated
			Iterator<Variant> it = window.iterator();
			while (it.hasNext()) {
				Variant elm = it.next();
				// A dropped variant cannot include any later query, because later queries start at
				// or after this start.
				if (elm.getSequenceAlteration().getEnd() < start) {
					it.remove();
				}
			}
			return result;
		}
	}

	/**
	 * A helper class to calculate chunks of common variants. The basic idea is
	 * that all variants with the same start and end position will be available
	 * as a merged variant, however, the problem of finding overlapping
	 * variants, for example insertions where the same position is included but
	 * the lengths or strings are different.
	 * 
	 * <p>
	 * The class is implemented as four (or three if we count the same type as
	 * overlapping) bucket merges, all working at staggered speeds. An inserted
	 * variant is first stored in a bucket for a given variant type. It will not
	 * move into a merge operation until all variants with a lower start
	 * position has moved into the merger. An element will remain in the merger
	 * until all variants with a lower start position has been visited, and all
	 * elements that end before the current element is ready to merged with.
	 * This produces a 'waterfall' of variants that flow down the pipeline and
	 * merge 'just in time', in the order that they enter the pipeline.
	 * </p>
	 * In practice this setup will ensure that the merged variants from all
	 * types can be resolved in a stable streaming manner.
	 * 
	 * 
	 */
	static final class VariantBucketMerger {
		private final EndVariantComparator endVariantComparator = new EndVariantComparator();
		private final StartVariantComparator startVariantComparator = new StartVariantComparator();
		private final TreeSet<Variant> deletionBucket = new TreeSet<Variant>(endVariantComparator);
		private final TreeSet<Variant> insertionBucket = new TreeSet<Variant>(endVariantComparator);
		private final TreeSet<Variant> replacementBucket = new TreeSet<Variant>(endVariantComparator);
		private final TreeSet<Variant> substitutionBucket = new TreeSet<Variant>(endVariantComparator);
		private final List<Variant> result = new ArrayList<Variant>();
		private final TreeSet<Variant> merged = new TreeSet<Variant>(startVariantComparator);
		private final TreeSet<Variant> waitingForMerge = new TreeSet<Variant>(startVariantComparator);
		private final TreeSet<Variant> undecided = new TreeSet<Variant>(startVariantComparator);
		private int lastStart = -1;
		Map<Variant, Long> stableSortingIndex = new HashMap<Variant, Long>(64);
		private long variantCounter = 0;

		/**
		 * Only variants not yet moved into a type bucket are checked. The match needs an equal
		 * alteration and the same zygosity.
		 */
		public boolean contains(Variant variant) {
			boolean result = false;
			for (Variant existing : waitingForMerge) {
				if (existing.getSequenceAlteration().equals(variant.getSequenceAlteration())
						&& existing.getZygosity() == variant.getZygosity()) {
					result = true;
					break;
				}
			}
			return result;
		}

		public Collection<Variant> add(Variant variant) {
			// The result list is reused, so the caller must consume the returned collection before
			// the next add.
			result.clear();
			/**
			 * First we add the variant to the waiting for merge and undecided
			 * buckets
			 */
			stableSortingIndex.put(variant, variantCounter++);
			waitingForMerge.add(variant);
			undecided.add(variant);

			/**
			 * The merge of the bucket is only started when the start value of
			 * the incoming variant make it safe to do so
			 */
			int start = variant.getSequenceAlteration().getStart();
			// Merging only runs when the start advances. Variants sharing a start wait until a
			// higher start arrives.
			if (lastStart != start) {
				/**
				 * First, we move all 'borderline' elements into the merge
				 * buckets so we can be sure that all variants that can have an
				 * interaction is represented in the appropriate bucket
				 */
				while (waitingForMerge.size() > 0 && waitingForMerge.first().getSequenceAlteration().getStart() < start) {
					/**
					 * Move a variant to the appropriate type
					 */
					Variant variantToAdd = waitingForMerge.pollFirst();
					getBucket(variantToAdd.getSequenceAlteration().getType()).add(variantToAdd);
				}
				/**
				 * We cycle through all the buckets and run a merge on each
				 * bucket
				 */
				merge(deletionBucket, start);
				merge(insertionBucket, start);
				merge(replacementBucket, start);
				merge(substitutionBucket, start);
				/**
				 * As long as elements in the merged bucket have a start value
				 * lower that the first unmergable variant (at least thats the
				 * idea) they can be merged our of the bucket even if the windows
				 * haven't been null-ed out yet
				 */
				int lowestStart = undecided.first().getSequenceAlteration().getStart();
				// Merged variants starting before every unsettled variant are emitted in start
				// order and leave the index map.
				while (merged.size() > 0 && merged.first().getSequenceAlteration().getStart() < lowestStart) {
					Variant mergedVariant = merged.pollFirst();
					result.add(mergedVariant);
					stableSortingIndex.remove(mergedVariant);
				}
				lastStart = start;
			}
			return result;
		}

		/**
		 * Reference SNV/MNV share the substitution bucket and reference insertions share the
		 * insertion bucket, so they can merge with their non-reference forms.
		 */
		private Collection<Variant> getBucket(SequenceAlterationType type) {
			Collection<Variant> bucket = null;
			switch (type) {
			case DELETION:
				bucket = deletionBucket;
				break;
			case REFERENCE_INSERTION:
			case INSERTION:
				bucket = insertionBucket;
				break;
			case REFERENCE_MNV:
			case REFERENCE_SNV:
			case MNV:
			case SNV:
				bucket = substitutionBucket;
				break;
			case REPLACEMENT:
				bucket = replacementBucket;
				break;
			default:
				ClcLogger.getLogger(ClcLogger.Algo, CompareVariantTracksAlgo.class).warn("Unhandled type: " + type);
				break;
			}
			return bucket;
		}

		public Collection<Variant> flush() {
			/**
			 * We flush by moving all variants waiting for merge into their
			 * type buckets and then merge all the buckets until there are no
			 * borderline elements left
			 */
			while (waitingForMerge.size() > 0) {
				Variant variant = waitingForMerge.pollFirst();
				getBucket(variant.getSequenceAlteration().getType()).add(variant);
			}
			merge(deletionBucket, Integer.MAX_VALUE);
			merge(insertionBucket, Integer.MAX_VALUE);
			merge(replacementBucket, Integer.MAX_VALUE);
			merge(substitutionBucket, Integer.MAX_VALUE);
			// Every element ends before Integer.MAX_VALUE, so all buckets empty. The internal
			// merged set itself is returned, ordered by start.
			return merged;
		}

		private void merge(TreeSet<Variant> bucket, int endWindow) {
			// Elements leave in end order, shortest first on equal ends. If a later element in the
			// same bucket matches, the polled one is dropped and the match keeps it, with zygosity
			// set to Unknown on disagreement. Only the first match is changed.
			while (bucket.size() > 0 && bucket.first().getSequenceAlteration().getEnd() < endWindow) {
				Variant elementToMerge = bucket.pollFirst();
				undecided.remove(elementToMerge);
				boolean foundMoreGeneric = false;
				for (Variant checkVariant : bucket) {
					if (checkVariant.getSequenceAlteration().matches(elementToMerge.getSequenceAlteration())) {
						if (checkVariant.getZygosity() != elementToMerge.getZygosity()) {
							checkVariant.setZygosity(Zygosity.Unknown);
						}
						foundMoreGeneric = true;
						break;
					}
				}
				if (!foundMoreGeneric) {
					merged.add(elementToMerge);
				} else {
					// Dropped variants never reach merged, so their index entry is removed here
					// instead of on output.
					stableSortingIndex.remove(elementToMerge);
				}
			}
		}

		private final class EndVariantComparator implements Comparator<Variant> {
			@Override
			public int compare(Variant o1, Variant o2) {
				if (o1 == o2) {
					return 0;
				}
				// Ordered by end ascending, then start descending, so on equal ends the shorter
				// alteration is merged first. Entry order settles full ties.
				int endDiff = o1.getSequenceAlteration().getEnd() - o2.getSequenceAlteration().getEnd();
				if (endDiff != 0) {
					return endDiff;
				}
				int startDiff = o2.getSequenceAlteration().getStart() - o1.getSequenceAlteration().getStart();
				if (startDiff != 0) {
					return startDiff;
				}
				// We keep the order of entry to preserve stability across
				// implementations
				return stableSortingIndex.get(o1).compareTo(stableSortingIndex.get(o2));
			}
		}

		private final class StartVariantComparator implements Comparator<Variant> {
			@Override
			public int compare(Variant o1, Variant o2) {
				int startDiff = o1.getSequenceAlteration().getStart() - o2.getSequenceAlteration().getStart();
				if (startDiff != 0) {
					return startDiff;
				}
				int endDiff = o1.getSequenceAlteration().getEnd() - o2.getSequenceAlteration().getEnd();
				if (endDiff != 0) {
					return endDiff;
				}
				// Equal variants compare as 0 and collapse to one entry in the start-ordered sets.
				if (o1.equals(o2)) {
					return 0;
				}
				// We keep the order of entry to preserve stability across
				// implementations
				return stableSortingIndex.get(o1).compareTo(stableSortingIndex.get(o2));
			}
		}
	}

	/**
	 * A wrapper class that is used to merge sort variants from a number of
	 * variant tracks
	 */
	private static final class VariantMergePriorityQueue {
		private final PriorityQueue<VariantMergeCursor> pqueue;

		public VariantMergePriorityQueue(List<VariantTrack> tracks, Chromosome chromosome) {
			this.pqueue = new PriorityQueue<VariantMergeCursor>();
			for (VariantTrack track : tracks) {
				VariantTracklet tracklet = track.getTracklet(chromosome);
				// Tracks with no tracklet or no variants on this chromosome add no cursor.
				if (tracklet != null) {
					TrackCursor<Variant> cursor = tracklet.getCursor();
					if (cursor.hasNext()) {
						TrackItem<Variant> item = cursor.next();
						pqueue.add(new VariantMergeCursor(item, cursor));
					}
				}
			}
		}

		public boolean hasNext() {
			return !pqueue.isEmpty();
		}

		/**
		 * The polled cursor is advanced and re-queued, so the queue yields every variant of every
		 * track on the chromosome, merged by start.
		 */
		public TrackItem<Variant> next() {
			VariantMergeCursor ret = pqueue.poll();
			if (ret != null && ret.cursor.hasNext()) {
				TrackItem<Variant> next = ret.cursor.next();
				pqueue.add(new VariantMergeCursor(next, ret.cursor));
			}
			return ret != null ? ret.item : null;
		}
	}

	private static final class VariantMergeCursor implements Comparable<VariantMergeCursor> {
		private final int start;
		public final TrackCursor<Variant> cursor;
		public final TrackItem<Variant> item;

		public VariantMergeCursor(TrackItem<Variant> item, TrackCursor<Variant> cursor) {
			this.item = item;
			this.start = item.getStart();
			this.cursor = cursor;
		}

		/**
		 * Orders cursors by their head item's start, then end. Heads from different tracks with
		 * equal start and end come out in unspecified order.
		 */
		public int compareTo(VariantMergeCursor o) {
			int dist = start - o.start;
			if (dist == 0) {
				dist = item.getEnd() - o.item.getEnd();
			}
			return dist;
		}

	}
}
