/*
 * Builds track lists, single-chromosome tracklets (symbols, features, expression, graph values,
 * matches, variants and graphlets) and the builders that combine tracklets into genome-wide
 * tracks. Several tracklet creators make an empty container first and fill it through initObject,
 * which runs the fill step inside a no-undo block and hands it an Activity for progress and
 * stopping. Convenience overloads run under NullActivity and turn an InterruptedException into an
 * AssertionError. The whole-track helpers, except the expression one, key tracklets by chromosome
 * and add them in the genome's chromosome order. Two static methods gather the Replacer and
 * Resolvable constants of the track, tracklet, variant and amino-acid classes into lists.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItemImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.NucleotideMappingInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AlphabetTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.aminoacid.AminoAcidSequenceImpl;
import com.zalvevio.datatypes.bioinformatics.cytoband.CytobandImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackFactoryImpl implements TrackFactory {

	/**
	 * Sets the name between startNoUndoBlock and endNoUndoBlock, so naming the new list happens
	 * inside a no-undo block.
	 */
	@Override
	public TrackList createTrackList(String name, Genome genome) {
		TrackList result = new TrackListImpl(genome);
		result.startNoUndoBlock();
		result.setName(name);
		result.endNoUndoBlock();
		return result;
	}

	/**
	 * Indexes the tracklets by chromosome, then walks the genome and adds one entry per genome
	 * chromosome, in the genome's order. If two tracklets share a chromosome, the one met later in
	 * the set's iteration replaces the earlier one. A tracklet whose chromosome is not in the
	 * genome is never added. A genome chromosome with no tracklet makes get return null, and that
	 * null is passed to builder.add as it is.
	 */
	private <I, T extends Track<I>, TL extends Tracklet<I>> void addTracklets(TrackBuilder<I, T, TL> builder,
			Genome genome, Set<? extends TL> tracklets) {
		Map<Chromosome, TL> trackletMap = new LinkedHashMap<Chromosome, TL>();
		for (TL tracklet : tracklets) {
			trackletMap.put(tracklet.getChromosome(), tracklet);
		}
		for (Chromosome chromosome : genome) {
			builder.add(trackletMap.get(chromosome));
		}
	}

	@Override
	public SymbolTrackBuilder createSymbolTrackBuilder(String name, Alphabet alphabet) {
		return new SymbolTrackBuilderImpl(name, null, alphabet);
	}

	@Override
	public SymbolTrackBuilder createSymbolTrackBuilder(String name, Genome genome, Alphabet alphabet) {
		return new SymbolTrackBuilderImpl(name, genome, alphabet);
	}

	/**
	 * The raw TrackBuilder cast lets the SymbolTrackBuilder go into the generic addTracklets
	 * together with the set of SymbolTracklet.
	 */
	public SymbolTrack createSymbolTrack(String name, Genome genome, Alphabet alphabet, Set<SymbolTracklet> tracklets) {
		SymbolTrackBuilder builder = createSymbolTrackBuilder(name, genome, alphabet);
		addTracklets((TrackBuilder) builder, genome, tracklets);
		return builder.finish();
	}

	/**
	 * Builds a genome-less track with one made-up chromosome per sequence. Each chromosome is
	 * named "chr" plus its zero-based index and is as long as its sequence. For example, "ACGT"
	 * and "AC" become chr0 of length 4 and chr1 of length 2.
	 */
	public SymbolTrack createSymbolTrack(String name, Alphabet alphabet, CharSequence... sequences) {
		SymbolTrackBuilder builder = createSymbolTrackBuilder(name, null, alphabet);
		try {
			for (int i = 0; i < sequences.length; i++) {
				Chromosome chromosome = new Chromosome("chr" + i, sequences[i].length());
				builder.add(createSymbolTracklet(chromosome, sequences[i], alphabet));
			}
			// cleanup in the finally block runs whether finish succeeds or any tracklet step
			// throws.
			return builder.finish(name);
		} finally {
			builder.cleanup();
		}
	}

	/**
	 * Converts the characters to the alphabet's byte codes with AlphabetTools, then builds from
	 * the byte array.
	 */
	public SymbolTracklet createSymbolTracklet(Chromosome chromosome, CharSequence sequence, Alphabet alphabet) {
		return createSymbolTracklet(chromosome, AlphabetTools.convertToBytes(sequence, alphabet), alphabet);
	}

	/**
	 * Runs under NullActivity, so an InterruptedException is treated as impossible and becomes an
	 * AssertionError instead of a checked exception for callers.
	 */
	public SymbolTracklet createSymbolTracklet(Chromosome chromosome, byte[] symbols, Alphabet alphabet) {
		try {
			return createSymbolTracklet(chromosome, new ByteArrayIterator(symbols), alphabet, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError();
		}
	}

	/**
	 * The container gets its chromosome and alphabet up front. It is then filled from the byte
	 * iterator inside initObject, with the activity passed on to initSymbols.
	 */
	@Override
	public SymbolTracklet createSymbolTracklet(final Chromosome chromosome, BulkByteIterator symbols,
			final Alphabet alphabet, final Activity activity) throws InterruptedException {
		final SymbolContainerTracklet result = new SymbolContainerTracklet(chromosome, alphabet);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initSymbols(symbols, activity);
			}
		});
	}

	/**
	 * No Chromosome object is given, so the container starts with a null chromosome. The name goes
	 * to initSymbolsAndChromosome together with the symbols.
	 */
	@Override
	public SymbolTracklet createSymbolTracklet(final String chromosomeName, BulkByteIterator symbols,
			final Alphabet alphabet, final Activity activity) throws InterruptedException {
		final SymbolContainerTracklet result = new SymbolContainerTracklet(null, alphabet);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initSymbolsAndChromosome(chromosomeName, symbols, activity);
			}
		});
	}

	/**
	 * Like the name overload, this starts with a null chromosome, but it passes the genome to
	 * initSymbolsAndChromosome instead of a name.
	 */
	@Override
	public SymbolTracklet createSymbolTracklet(final Genome genome, BulkByteIterator symbols, final Alphabet alphabet,
			final Activity activity) throws InterruptedException {
		final SymbolContainerTracklet result = new SymbolContainerTracklet(null, alphabet);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initSymbolsAndChromosome(genome, symbols, activity);
			}
		});
	}

	/**
	 * The alphabet comes from the SymbolSource itself, and the same source feeds initSymbols.
	 */
	@Override
	public SymbolTracklet createSymbolTracklet(final Chromosome chromosome, final SymbolSource symbols,
			final Activity activity) throws InterruptedException {
		final SymbolContainerTracklet result = new SymbolContainerTracklet(chromosome, symbols.getAlphabet());
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initSymbols(symbols, activity);
			}
		});
	}

	/**
	 * Delegates with the source's feature iterator and passes its feature count, boxed, as the
	 * known count.
	 */
	public FeatureTracklet createFeatureTracklet(Chromosome chromosome, FeatureSource features, Activity activity)
			throws InterruptedException {
		return createFeatureTracklet(chromosome, features.getFeatureIterator(),
						Integer.valueOf(features.getFeatureCount()), activity);
	}

	/**
	 * featureCountIfKnown may be null. It is passed to initFeatures along with the chromosome
	 * length and the activity.
	 */
	@Override
	public FeatureTracklet createFeatureTracklet(final Chromosome chromosome, final Iterator<Feature> features,
			final Integer featureCountIfKnown, final Activity activity) throws InterruptedException {
		final FeatureContainerTracklet result = new FeatureContainerTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result
						.initFeatures(features, featureCountIfKnown, chromosome.getLength(),
								activity);
			}
		});
	}

	@Override
	public BandTrackletBuilder createBandTrackletBuilder(Chromosome chromosome) {
		// The builder comes from BandFeatureContainerTracklet's own factory method for the given
		// chromosome.
		return BandFeatureContainerTracklet.createBuilder(chromosome);
	}

	@Override
	public BandTrackBuilder createBandTrackBuilder(String name, Genome genome) {
		return new BandTrackBuilderImpl(name, genome);
	}

	/**
	 * Follows the same pattern as createFeatureTracklet, but fills a
	 * FeatureContainerExpressionTracklet, which becomes the returned ExpressionTracklet.
	 */
	@Override
	public ExpressionTracklet createExpressionTracklet(final Chromosome chromosome, final Iterator<Feature> features,
			final Integer featureCountIfKnown, final Activity activity) throws InterruptedException {
		final FeatureContainerExpressionTracklet result = new FeatureContainerExpressionTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initFeatures(features, featureCountIfKnown, chromosome.getLength(), activity);
			}
		});
	}	

	@Override
	public ExpressionTrackBuilder createExpressionTrackBuilder(String name, Genome genome, ExpressionView.View view) {
		return new ExpressionTrackBuilderImpl(name, genome, view);
	}

	/**
	 * Unlike the other whole-track helpers, this adds tracklets in the set's own iteration order
	 * and does not line them up with the genome's chromosomes.
	 */
	public ExpressionTrack createExpressionTrack(String name, Genome genome, Set<ExpressionTracklet> tracklets,
			ExpressionView.View view) {
		ExpressionTrackBuilder builder = createExpressionTrackBuilder(name, genome, view);
		for (ExpressionTracklet tracklet : tracklets) {
			builder.add(tracklet);
		}
		return builder.finish();
	}

	@Override
	public FeatureTracklet createFeatureTracklet(Chromosome chromosome) {
		// An empty feature array yields a tracklet with no features and a known count of zero.
		return createFeatureTracklet(chromosome, new Feature[0]);
	}

	/**
	 * Each string is parsed with Feature.fromString as the mapped iterator is consumed. A string
	 * that fails to parse surfaces as an IllegalArgumentException wrapping the ParseException. The
	 * known count is the number of strings given.
	 */
	public FeatureTracklet createFeatureTracklet(Chromosome chromosome, String... features) {
		try {
			return createFeatureTracklet(chromosome, IteratorTools.getMappedIterator(
					Arrays.asList(features).iterator(), new Mapper<String, Feature>() {
						@Override
						public Feature getMappingOf(String source) {
							try {
								return Feature.fromString(source);
							} catch (ParseException e) {
								throw new IllegalArgumentException(e);
							}
						}
					}), Integer.valueOf(features.length), NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public FeatureTracklet createFeatureTracklet(Chromosome chromosome, Feature... features) {
		try {
			// The array iterator and its length go to the iterator-based overload under
			// NullActivity.
			return createFeatureTracklet(chromosome, IteratorTools.getArrayIterator(features), Integer
					.valueOf(features.length), NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Values are stored at Granularity.THOUSAND, the granularity every graph, coverage and stats
	 * builder in this class uses.
	 */
	@Override
	public GraphTracklet createDoubleTracklet(final Chromosome chromosome, final DoubleIterator doubles,
			final Activity activity) throws InterruptedException {
		final DoubleIoArrayTracklet result = new DoubleIoArrayTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initDoubles(doubles, Granularity.THOUSAND, activity);
			}
		});
	}

	/**
	 * This is the integer counterpart of createDoubleTracklet; it fills an IntIoArrayTracklet
	 * through initInts.
	 */
	public GraphTracklet createIntegerTracklet(final Chromosome chromosome, final IntegerIterator ints,
			final Activity activity) throws InterruptedException {
		final IntIoArrayTracklet result = new IntIoArrayTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			public void initialize() throws InterruptedException {
				result.initInts(ints, Granularity.THOUSAND, activity);
			}
		});
	}

	/**
	 * Splits the activity into two halves. The first half builds a symbol tracklet from the
	 * source's iterator, always tagged with the DNA alphabet from AlphabetTools. The second half
	 * computes statistics by evaluating the graph over the chromosome. createGraphStatsData calls
	 * getSymbolIterator again, so each step gets its own iterator call.
	 */
	@Override
	public GraphTracklet createSymbolGraphTracklet(final Chromosome chromosome, SymbolSource symbols,
			final SequenceGraph graph, final Activity activity) throws InterruptedException {
		SymbolTracklet tracklet = createSymbolTracklet(chromosome, symbols.getSymbolIterator(),
						AlphabetTools.getDnaAlphabet(), activity.getChildActivity(0.5));
		DoubleStatsData statsData = createGraphStatsData(chromosome, symbols, graph, activity
				.getChildActivity(0.5));
		return new SymbolGraphTracklet(tracklet, graph, statsData);
	}

	/**
	 * Delegates with ReadGroupIndexer.NO_READ_GROUPS, so read-group lookups go through that
	 * indexer.
	 */
	@Override
	public MatchTracklet createMatchListTracklet(Chromosome chromosome,
			Iterator<ScatteredLocalAlignment> matches, Integer matchCountIfKnown,
			SymbolSource reference, Activity activity) throws InterruptedException {
		return createMatchListTracklet(chromosome, matches, ReadGroupIndexer.NO_READ_GROUPS, matchCountIfKnown,
						reference, activity);
	}

	/**
	 * Streams the matches into a MatchListBuilder and computes coverage on the fly while the input
	 * stays sorted. The activity is split 0.4 for adding matches, 0.5 for finishing the list and
	 * 0.1 for the reference symbol tracklet, which sums to the whole.
	 */
	@Override
	public MatchTracklet createMatchListTracklet(Chromosome chromosome,
			Iterator<ScatteredLocalAlignment> matches, ReadGroupIndexer indexer, Integer matchCountIfKnown,
			SymbolSource reference, Activity activity) throws InterruptedException {
		// The match list builder is sized to the chromosome length and told whether the chromosome
		// is circular.
		MatchListBuilder mlb = FactoryManager.getInstance().getSequenceClusterFactory()
				.createMatchListBuilder(chromosome.getLength(), chromosome.isCircular());
		CoverageStatsCalculator coverageStatsCalculator = new CoverageStatsCalculator(chromosome,
				Granularity.THOUSAND);
		Activity adding = activity.getChildActivity(0.4);
		double todo = matchCountIfKnown == null ? Double.NaN : matchCountIfKnown.doubleValue();
		boolean isCircular = chromosome.isCircular();
		int done = 0;
		// fast case when matches are increasing
		int maxMainStart = 0;
		while (matches.hasNext()) {
			ScatteredLocalAlignment match = matches.next();
			// Once the calculator has been dropped, the order check is skipped for the rest of the
			// stream.
			if(coverageStatsCalculator != null) {
				int mainStart = match.getMainStartPosition();
				// Equal starts are accepted because the test is <=. For example, starts 10, 20, 20
				// all go into the calculator, but a next start of 15 is below 20, so the
				// calculator is discarded and coverage is rebuilt after the list is finished.
				if (maxMainStart <= mainStart) {
					coverageStatsCalculator.put(match);
					maxMainStart = mainStart;
				} else {
					coverageStatsCalculator = null;
				}
			}
			// On a circular chromosome, a match whose main coverage (including unaligned ends)
			// begins before 0 is added through the overload that also takes the chromosome length.
			// Every match is added as a clone, tagged with the read group the indexer returns for
			// its index.
			if(isCircular) {
				if(BasicLocalAlignmentTools.getMainCoverageWithUnalignedEnds(match).n1 < 0) { // Span position 0
					mlb.addCloneOf(match, chromosome.getLength(), indexer.getReadGroup(match.getReadGroupIndex()));
				} else {
					mlb.addCloneOf(match, indexer.getReadGroup(match.getReadGroupIndex()));
				}
			} else {
				mlb.addCloneOf(match, indexer.getReadGroup(match.getReadGroupIndex()));
			}
			done++;
			if ((done & 0x3FF) == 0) {
				adding.checkStop();
				adding.setProgress(done / todo);
			}
		}
		// Finishing the list gets half of the parent activity.
		MatchList matchList = mlb.finish(activity.getChildActivity(0.5));
		// The stream has already been consumed, so the second pass iterates the finished list's
		// matches and feeds each into a fresh calculator.
		if (coverageStatsCalculator == null) { // slow case... recalculate coverage
			coverageStatsCalculator = new CoverageStatsCalculator(chromosome,
					Granularity.THOUSAND);
			for (ScatteredLocalAlignment match : matchList.getMatches()) {
				coverageStatsCalculator.put(match);
			}
		}
		// The reference symbol tracklet is built last, from the reference's own alphabet and
		// iterator, using the remaining 0.1 of the activity.
		MatchTracklet result = new MatchListTracklet(chromosome, matchList,
				coverageStatsCalculator.finish(), createSymbolTracklet(chromosome, reference
						.getSymbolIterator(), reference.getAlphabet(), activity.getChildActivity(0.1)));
		return result;
	}

	/**
	 * Accepts only a MatchList with no parent and throws IllegalArgumentException otherwise.
	 * Coverage is computed in one pass over all the matches, using 0.9 of the activity; the
	 * remaining 0.1 builds the reference symbol tracklet. With zero matches the loop body never
	 * runs, and progress goes straight to 1.0.
	 */
	public MatchTracklet createMatchListTracklet(Chromosome chromosome, MatchList matchList,
			SymbolSource reference, Activity activity) throws InterruptedException {
		if (matchList.getParent() != null) {
			throw new IllegalArgumentException("matchList must be newly created");
		}
		CoverageStatsCalculator coverageStatsCalculator = new CoverageStatsCalculator(chromosome,
				Granularity.THOUSAND);
		Activity digesting = activity.getChildActivity(0.9);
		double todo = matchList.getMatchCount();
		int done = 0;
		for (ScatteredLocalAlignment match : matchList.getMatches()) {
			coverageStatsCalculator.put(match);
			done++;
			// Stopping is checked and progress reported every 1024 matches, as in the streaming
			// overload.
			if ((done & 0x3FF) == 0) {
				digesting.checkStop();
				digesting.setProgress(done / todo);
			}
		}
		// Progress is set to 1.0 here because the loop reports only at multiples of 1024. For
		// example, with 1500 matches the last report inside the loop is 1024/1500.
		digesting.setProgress(1.0);
		MatchTracklet result = new MatchListTracklet(chromosome, matchList,
				coverageStatsCalculator.finish(), createSymbolTracklet(chromosome, reference
						.getSymbolIterator(), reference.getAlphabet(), activity.getChildActivity(0.1)));
		return result;
	}

	/**
	 * Evaluates the graph across the whole chromosome in chunks and feeds every value into a stats
	 * accumulator at Granularity.THOUSAND. The buffer holds at most 0x80000 (524288) doubles, so a
	 * chromosome of 1,000,000 positions is done in chunks of 524288 and 475712. A zero-length
	 * chromosome gets an empty buffer, skips the loop and finishes an accumulator that received no
	 * values.
	 */
	private DoubleStatsData createGraphStatsData(Chromosome chromosome, SymbolSource symbols,
			SequenceGraph graph, Activity activity) throws InterruptedException {
		int n = chromosome.getLength();
		Alphabet alphabet = symbols.getAlphabet();
		DoubleStatsDataAccumulator acc = new DoubleStatsDataAccumulator(n, Granularity.THOUSAND);
		BulkByteIterator bbi = symbols.getSymbolIterator();
		double[] buffer = new double[Math.min(n, 0x80000)];
		int done = 0;
		while (done < n) {
			int doHere = Math.min(n - done, buffer.length);
			// Each call gets the start offset done, the single iterator bbi shared across chunks,
			// the total length n, and doHere slots of the buffer to fill from index 0.
			graph.fillValues(done, bbi, n, alphabet, buffer, 0, doHere);
			for (int i = 0; i < doHere; i++) {
				acc.accumulateValue(buffer[i]);
			}
			done += doHere;
			// Stopping is checked once per chunk, and progress is reported as the share of n done
			// so far.
			activity.checkStop();
			activity.setProgress(done / (double) n);
		}
		return acc.finish();
	}

	/**
	 * No activity is used here; the cluster is wrapped directly in a SequenceClusterMatchTracklet.
	 */
	@Override
	public MatchTracklet createByReferenceMatchTrackletInAlignmentCoordinates(Chromosome chromosome,
			SequenceCluster cluster) {
		return new SequenceClusterMatchTracklet(chromosome, cluster);
	}
	/**
	 * Returns an EmptyMatchTracklet built from the chromosome and sequence, with no initialization
	 * step.
	 */
	public MatchTracklet createEmptyMatchTracklet(Chromosome chromosome, Sequence sequence) {
		return new EmptyMatchTracklet(chromosome, sequence);
	}

	/**
	 * Fills a VariantFeatureContainerTracklet through initObject and passes null as initVariants'
	 * second argument.
	 */
	public VariantTracklet createVariantTracklet(final Chromosome chromosome, final Iterator<Variant> variants,
			final Activity activity) throws InterruptedException {
		final VariantFeatureContainerTracklet result = new VariantFeatureContainerTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			 public void initialize() throws InterruptedException {
				result.initVariants(variants, null, chromosome.getLength(), activity);
			}
		});
	}

	/**
	 * Runs over the array under NullActivity, so an InterruptedException is turned into an
	 * AssertionError.
	 */
	public VariantTracklet createVariantTracklet(Chromosome chromosome, Variant... variants) {
		try {
			return createVariantTracklet(chromosome, IteratorTools.getArrayIterator(variants), NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The iterator parameter named variants carries Graphlets. It is passed to initGraphlets with
	 * null as the second argument and the chromosome length.
	 */
	public GraphletTracklet createGraphletTracklet(final Chromosome chromosome, final Iterator<Graphlet> variants,
			final Activity activity) throws InterruptedException {
		final GraphletFeatureContainerTracklet result = new GraphletFeatureContainerTracklet(chromosome);
		return initObject(result, new ObjectInitializer() {
			 public void initialize() throws InterruptedException {
				result.initGraphlets(variants, null, chromosome.getLength(), activity);
			}
		});
	}

	@Override
	public FeatureTrackBuilder createFeatureTrackBuilder(String name, Genome genome) {
		return new FeatureTrackBuilderImpl(name, genome);
	}

	@Override
	public GraphTrackBuilder createGraphTrackBuilder(String name, Genome genome) {
		return new GraphTrackBuilderImpl(name, genome);
	}

	/**
	 * Assembles the graph track in genome order through addTracklets, using the same raw cast as
	 * the symbol track.
	 */
	public GraphTrack createGraphTrack(String name, Genome genome, Set<GraphTracklet> tracklets) {
		GraphTrackBuilder builder = createGraphTrackBuilder(name, genome);
		addTracklets((TrackBuilder) builder, genome, tracklets);
		return builder.finish();
	}

	@Override
	public MatchTrackBuilder createMatchTrackBuilder(String name, Genome genome) {
		return new MatchTrackBuilderImpl(name, genome);
	}

	/**
	 * Match tracklets are added in genome chromosome order, with a null added for any chromosome
	 * that has no tracklet.
	 */
	public MatchTrack createMatchTrack(String name, Genome genome, Set<MatchTracklet> tracklets) {
		MatchTrackBuilder builder = createMatchTrackBuilder(name, genome);
		addTracklets((TrackBuilder) builder, genome, tracklets);
		return builder.finish();
	}

	@Override
	public VariantTrackBuilder createVariantTrackBuilder(String name, Genome genome) {
		return new VariantTrackBuilderImpl(name, genome);
	}

	/**
	 * Variant tracklets go through the same genome-ordered addTracklets path.
	 */
	public VariantTrack createVariantTrack(String name, Genome genome, Set<VariantTracklet> tracklets) {
		VariantTrackBuilder builder = createVariantTrackBuilder(name, genome);
		addTracklets((TrackBuilder) builder, genome, tracklets);
		return builder.finish();
	}

	@Override
	public GraphletTrackBuilder createGraphletTrackBuilder(String name, Genome genome) {
		return new GraphletTrackBuilderImpl(name, genome);
	}

	/**
	 * The sequential and random-access integer builders both come from IntIoArrayTracklet at
	 * Granularity.THOUSAND; the double pair below does the same with DoubleIoArrayTracklet.
	 */
	@Override
	public SequentialIntegerGraphTrackletBuilder createSequentialIntegerGraphTrackletBuilder(
			Chromosome chromosome) {
		return IntIoArrayTracklet.createSequentialBuilder(chromosome, Granularity.THOUSAND);
	}

	@Override
	public RandomAccessIntegerGraphTrackletBuilder createRandomAccessIntegerGraphTrackletBuilder(
			Chromosome chromosome) {
		return IntIoArrayTracklet.createRandomAccessBuilder(chromosome, Granularity.THOUSAND);
	}

	@Override
	public SequentialDoubleGraphTrackletBuilder createSequentialDoubleGraphTrackletBuilder(
			Chromosome chromosome) {
		return DoubleIoArrayTracklet.createSequentialBuilder(chromosome, Granularity.THOUSAND);
	}

	public RandomAccessDoubleGraphTrackletBuilder createRandomAccessDoubleGraphTrackletBuilder(
			Chromosome chromosome) {
		return DoubleIoArrayTracklet.createRandomAccessBuilder(chromosome, Granularity.THOUSAND);
	}

	@Override
	public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome) {
		return FeatureContainerTracklet.createBuilder(chromosome);
	}

	/**
	 * The second argument, one featureType or a set of them, is passed straight to
	 * FeatureContainerTracklet.createBuilder.
	 */
	@Override
	public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome, String featureType) {
		return FeatureContainerTracklet.createBuilder(chromosome, featureType);
	}

	@Override
	public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome,
			Set<String> featureTypes) {
		return FeatureContainerTracklet.createBuilder(chromosome, featureTypes);
	}

	/**
	 * When no indexer is given, each builder gets its own new ReadGroupIndexerImpl instead of a
	 * shared one.
	 */
	@Override
	public MatchTrackletBuilder createMatchTrackletBuilder(Chromosome chromosome) {
		return MatchListTracklet.createBuilder(chromosome, Granularity.THOUSAND,
						new ReadGroupIndexerImpl());
	}

	@Override
	public MatchTrackletBuilder createMatchTrackletBuilder(Chromosome chromosome,
			ReadGroupIndexer readGroupIndexer) {
		return MatchListTracklet.createBuilder(chromosome, Granularity.THOUSAND,
						readGroupIndexer);
	}

	@Override
	public VariantTrackletBuilder createVariantTrackletBuilder(Chromosome chromosome) {
		return VariantFeatureContainerTracklet.createBuilder(chromosome);
	}

	@Override
	public GraphletTrackletBuilder createGraphletTrackletBuilder(Chromosome chromosome) {
		return GraphletFeatureContainerTracklet.createBuilder(chromosome);
	}

	/**
	 * Amino-acid tracklet builders and track builders follow the same per-chromosome and
	 * per-genome split as the other types.
	 */
	@Override
	public AminoAcidTrackletBuilder createAminoAcidTrackletBuilder(Chromosome chromosome) {
		return AminoAcidFeatureContainerTracklet.createBuilder(chromosome);
	}

	@Override
	public AminoAcidTrackBuilder createAminoAcidTrackBuilder(String name, Genome genome) {
		return new AminoAcidTrackBuilderImpl(name, genome);
	}

	/**
	 * Gathers the REPLACER constants into one list in the order written.
	 * NonTrackExpressionEntryImpl contributes two entries, REPLACER and REPLACER_2.
	 */
	public static List<Replacer<?>> getReplacers() {
		return CreateList.<Replacer<?>>with(ExpressionTrackImpl.REPLACER).and(FeatureContainerExpressionTracklet.REPLACER).and(FeatureTrackImpl.REPLACER)
				.and(VariantTrackImpl.REPLACER).and(SymbolTrackImpl.REPLACER).and(NonTrackExpressionEntryImpl.REPLACER)
				.and(NonTrackExpressionEntryImpl.REPLACER_2).and(StatisticalComparisonTrackType.REPLACER)
				.and(StatisticalComparisonTrackImpl.REPLACER).and(StatisticalComparisonTrackItemImpl.REPLACER)
				.and(StatisticalComparisonNonTrackItemImpl.REPLACER)
				.and(AminoAcidTrackImpl.REPLACER).and(MatchTrackImpl.REPLACER).and(BandTrackImpl.REPLACER).and(GraphletTrackImpl.REPLACER)
				.and(GraphTrackImpl.REPLACER).done();
	}

	/**
	 * Gathers Resolvable constants from track lists, tracks, tracklets, stats data, track types,
	 * reference getter strategies, variants, linkage groups, amino-acid classes and cytobands.
	 * Several classes contribute more than one entry, such as MatchListTracklet with three and
	 * DoubleIoArrayTracklet with two.
	 */
	public static List<Resolvable> getResolvables() {
		return CreateList.<Resolvable>with(TrackListImpl.RESOLVABLE).and(SymbolTrackImpl.RESOLVABLE)
				.and(MatchTrackImpl.RESOLVABLE).and(GraphTrackImpl.RESOLVABLE).and(
						FeatureContainerTracklet.RESOLVABLE).and(SequenceFeatureTracklet.RESOLVABLE).and(
								SequenceSymbolTracklet.RESOLVABLE).and(SymbolContainerTracklet.RESOLVABLE).and(
								DoubleIoArrayTracklet.RESOLVABLE).and(DoubleIoArrayTracklet.RESOLVABLE2).and(
										DoubleStatsData.RESOLVABLE).and(IntIoArrayTracklet.RESOLVABLE).and(
												IntIoArrayTracklet.RESOLVABLE2).and(IntStatsData.RESOLVABLE).and(
														MatchListTracklet.RESOLVABLE).and(MatchListTracklet.RESOLVABLE2).and(
																MatchListTracklet.RESOLVABLE3).and(SequenceClusterGraphTracklet.RESOLVABLE).and(
																		SequenceGraphTracklet.RESOLVABLE).and(SymbolGraphTracklet.RESOLVABLE).and(
																				SymbolGraphTracklet.RESOLVABLE2).and(MatchGraphTracklet.RESOLVABLE).and(
																						FeatureTrackType.resolvable).and(MatchTrackType.resolvable)
																						.and(AlphabetTrackType.resolvable).and(GraphTrackType.resolvable).and(
																								SequenceReferenceGetterStrategy.RESOLVABLE).and(
																										SymbolTrackletReferenceGetterStrategy.RESOLVABLE).and(
																												EmptyMatchTracklet.RESOLVABLE).and(
																														OldSequenceClusterMatchTracklet.RESOLVABLE).and(
																																OldMatchListTracklet.RESOLVABLE).and(
																																		BandTrackImpl.RESOLVABLE).and(
																																				BandFeatureContainerTracklet.RESOLVABLE).and(
																																						BandTrackType.resolvable)
																																						.and(ExpressionTrackImpl.RESOLVABLE).and(FeatureContainerExpressionTracklet.RESOLVABLE)
																																						.and(FeatureTrackImpl.RESOLVABLE)																																	.and(ExpressionTrackType.resolvable).and(
																																						StatisticalComparisonFeatureContainerTracklet.RESOLVABLE)
																																						.and(
																																								VariantTrackImpl.RESOLVABLE).and(VariantFeatureContainerTracklet.RESOLVABLE).and(
																																										VariantTrackType.resolvable)
																																										.and(GraphletTrackImpl.RESOLVABLE).and(GraphletFeatureContainerTracklet.RESOLVABLE).and(
																																												GraphletTrackType.resolvable)
																																												.and(Snv.resolvable).and(Insertion.resolvable).and(Deletion.resolvable).and(Replacement.resolvable)
																																												.and(ReferenceSnv.resolvable).and(ReferenceInsertion.resolvable).and(ReferenceMnv.resolvable)
																																												.and(Mnv.resolvable).and(LinkageGroupImpl.resolvable).and(MappingVariant.resolvable).and(MappingVariant.RESOLVABLE_2)
																																												.and(AminoAcidFeatureContainerTracklet.RESOLVABLE).and(AminoAcidTrackImpl.RESOLVABLE).and(AminoAcidTrackType.resolvable)
																																												.and(AminoAcidSequenceImpl.resolvable).and(CytobandImpl.resolvable)
																																												.and(AminoAcidDeletion.resolvable).and(AminoAcidFrameshift.resolvable).and(NucleotideMappingInfo.resolvable)
																																												.and(AminoAcidInsertion.resolvable).and(AminoAcidDuplication.resolvable).and(AminoAcidReplacement.resolvable)
																																												.and(AminoAcidSynonymous.resolvable).and(AminoAcidUnknown.resolvable).and(AminoAcidVariantImpl.resolvable).done();
	}
	
	/**
	 * This is the fill step that initObject runs between its no-undo calls. It may throw
	 * InterruptedException, so a stop request during filling propagates to the caller.
	 */
	@FunctionalInterface
	private interface ObjectInitializer {
		void initialize() throws InterruptedException;
	}
	
	/**
	 * Calls startNoUndoBlock, runs the initializer, calls endNoUndoBlock and returns the same
	 * object it was given. If the initializer throws InterruptedException, the object's usage
	 * count is raised and then lowered once before the exception is rethrown. Other exceptions
	 * pass through without that step.
	 */
	private static <T extends ClcObject> T initObject(T object, com.zalvevio.datatypes.bioinformatics.gis.track.TrackFactoryImpl.ObjectInitializer initializer) throws InterruptedException {
		try {
			object.startNoUndoBlock();
			initializer.initialize();
			object.endNoUndoBlock();
			return object;
		} catch (InterruptedException e) {
			object.increaseUsage();
			object.decreaseUsage();
			throw e;
		}
	}
}
