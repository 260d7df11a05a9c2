/*
 * Builds the reference set for read mapping by walking every sequence of the reference objects in
 * step with the chromosomes of their genome and applying an optional masking track. When the index
 * can split chromosomes, each kept interval becomes its own named chromosome, read through a
 * wrapped subsequence. Otherwise masked bases are replaced with Ns and chromosomes keep their
 * identity. The masked genome is then grouped by circularity into one or two FilteredReferences
 * for the superclass. maskedIndexes and maskedOffsets map a masked reference index back to the
 * original chromosome index and start offset.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.DeltaCollections;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.MaskingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.ReferenceHashAnnotator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ReferencesImpl extends AbstractReferences {
	/**
	 * Below this masked genome length, a single reference of uniform circularity needs no index,
	 * as long as the variant lacks mixed-circularity support.
	 */
	private static final int MAX_REF_SIZE_NO_INDEX_NEEDED = 100000;

	private final List<ClcObject> referenceObjects;
	private final ReadMappingParameters.MaskingMode maskingMode;
	private final Genome maskedGenome;
	private final boolean definesGenome;
	/**
	 * Keys are the chromosomes actually mapped to (original, renamed or per-interval), in
	 * insertion order; this key order defines maskedGenome.
	 */
	private final Map<Chromosome, Source<SymbolSource>> sourceMap;
	/**
	 * Original chromosome to unmasked source, filled only when a masking track is present,
	 * including chromosomes dropped from sourceMap.
	 */
	private final Map<Chromosome, Source<SymbolSource>> origMaskedSourceMap;
	/**
	 * Start offset in the original chromosome of each sourceMap entry, parallel to maskedIndexes;
	 * both stay empty without a masking track.
	 */
	private int[] maskedOffsets;
	/**
	 * Index of the original chromosome for each sourceMap entry; several entries share one index
	 * when a chromosome is split into intervals.
	 */
	private int[] maskedIndexes;
	private final FeatureTrack maskingTrack;
	private final boolean maskByReplacingWithNs; // when the index cannot split chromosomes, masking is done by replacing bp with Ns.
	/**
	 * Circularity of the references as given, taken before any forced linearisation.
	 */
	private final Genome.Circularity actualCircularity;

	/**
	 * Pulls the references, masking mode and masking track out of the parameters and delegates to
	 * the main constructor.
	 */
	public ReferencesImpl(ReadMappingParameters readMappingParameters, boolean allowCircular, ApplicationContext context, final ReadMappingAlgoExecutableVariant executableVariant) {
		this(readMappingParameters.getAlgoParameters(),
				readMappingParameters.references.getClcObjects(context),
				readMappingParameters.maskingMode.get(),
				(FeatureTrack)readMappingParameters.maskingTrack.getClcObject(context),
				allowCircular,
				context,
				executableVariant);
	}

	public ReferencesImpl(AlgoParameters algoParameters, List<ClcObject> referenceObjects, ReadMappingParameters.MaskingMode maskingMode, FeatureTrack maskingTrack,
						  boolean allowCircular, ApplicationContext context, final ReadMappingAlgoExecutableVariant executableVariant) {
		this.referenceObjects = referenceObjects;
		this.maskingMode = maskingMode;
		// The variant's index capability decides between splitting chromosomes and N-replacement
		// for the rest of construction.
		maskByReplacingWithNs = !executableVariant.indexSupportsSplittingChromosomes();
		// With NO_MASKING the track is dropped, so every later maskingTrack check on the field
		// takes the unmasked path.
		if (maskingMode != ReadMappingParameters.MaskingMode.NO_MASKING)
			this.maskingTrack = maskingTrack;
		else
			this.maskingTrack = null;

		Genome genome = Genome.getReferenceGenome(referenceObjects);
		actualCircularity = genome.getCircularity();
		if (!allowCircular) {
			// Rebuilds each chromosome as linear; allowCircular is false on this path, so the
			// circular flag is always false.
			genome = new Genome(genome.getName(), CreateSet.from(IteratorTools.getMappedIterator(genome.iterator(), new Mapper<Chromosome, Chromosome>() {
				@Override
				public Chromosome getMappingOf(Chromosome source) {
					return new Chromosome(source.getName(), source.getLength(), allowCircular && source.isCircular());
				}
			})));
		}

		definesGenome = Genome.definesGenome(SequenceTools.getBasicSequenceIterator(SequenceType.REGULAR, referenceObjects));

		// Mutable holder so addFilteredChromosomes can advance one running chromosome counter
		// shared by all branches.
		final SingleInt chromosomeIndex = new SingleInt(0);
		IntegerList maskedOffsetsList = IntegerCollections.mutableListOf();
		IntegerList maskedIndexesList = IntegerCollections.mutableListOf();

		sourceMap = new LinkedHashMap<Chromosome, Source<SymbolSource>>(genome.size());
		origMaskedSourceMap = new LinkedHashMap<Chromosome, Source<SymbolSource>>();
		// Must run before maskedGenome is built, because maskedGenome is taken from the sourceMap
		// keys this call fills.
		addFilteredChromosomes(genome, maskedOffsetsList, maskedIndexesList, chromosomeIndex);

		maskedGenome = new Genome(genome.getName(), sourceMap.keySet());
		Genome.Circularity circ = maskedGenome.getCircularity();
		// Each array now has one entry per masked chromosome, in sourceMap order.
		maskedOffsets = (int[]) maskedOffsetsList.toArray();
		maskedIndexes = (int[]) maskedIndexesList.toArray();


		// Some check to not unnecessarily create the reference hash:
		String linearReferenceHash = null;
		String circularReferenceHash = null;
		String mixedReferenceHash = null;
		// The track tested here is the constructor argument rather than the field. Hashes are only
		// computed for a single reference object that already carries hashes; otherwise all three
		// stay null.
		if (
				// The references are not masked
				maskingTrack == null &&
				// only one reference
				referenceObjects.size() == 1 &&
				// the reference has reference hashes
				ReferenceHashAnnotator.hasHashes(referenceObjects.get(0))) {
			// Splits the sources by circularity so each FilteredReferences below can get the hash
			// matching its own subset.
			Stream<Source<SymbolSource>> linearSymbolSources = sourceMap
					.entrySet()
					.stream()
					.filter(m -> !m.getKey().isCircular())
					.map(m -> m.getValue());
			Stream<Source<SymbolSource>> circularSymbolSources = sourceMap
					.entrySet()
					.stream()
					.filter(m -> m.getKey().isCircular())
					.map(m -> m.getValue());
			Stream<Source<SymbolSource>> mixedSymbolSource = sourceMap.entrySet().stream().map(m -> m.getValue());
			linearReferenceHash = ReferenceHashAnnotator.getHash(referenceObjects.get(0), executableVariant, linearSymbolSources);
			circularReferenceHash = ReferenceHashAnnotator.getHash(referenceObjects.get(0), executableVariant, circularSymbolSources);
			mixedReferenceHash = ReferenceHashAnnotator.getHash(referenceObjects.get(0), executableVariant, mixedSymbolSource);
		}


		// An index is skipped only for one reference of uniform, known circularity shorter than
		// the threshold when the variant lacks mixed support. Example: one 50,000 bp all-linear
		// reference gives false.
		boolean indexNeeded = executableVariant.indexSupportsMixedCircularity() ||
				circ == Genome.Circularity.MIXED ||
				circ == Genome.Circularity.UNKNOWN ||
				referenceObjects.size() != 1 ||
				maskedGenome.getLength() >= MAX_REF_SIZE_NO_INDEX_NEEDED;



		List<FilteredReferences> filteredReferences = new ArrayList<FilteredReferences>(2);
		// Sets the possibly linearised genome first; the split MIXED case may replace it with a
		// reordered one.
		setGenome(genome);
		switch (circ) {
			case MIXED:
				if (executableVariant.indexSupportsMixedCircularity()) {
					// The index handles both kinds together, so one mixed set with the mixed hash
					// is enough.
					filteredReferences.add(new FilteredReferences(maskedGenome, () -> IteratorTools.getMappedIterator(maskedGenome.iterator(), (Chromosome chromosome) -> getMaskedSymbolSource(chromosome)), Genome.Circularity.MIXED, mixedReferenceHash, executableVariant));
				} else {
					// create two genomes instead
					filteredReferences.add(new FilteredReferences(maskedGenome, chromosome -> getMaskedSymbolSource((Chromosome) chromosome), false, linearReferenceHash, executableVariant));
					filteredReferences.add(new FilteredReferences(maskedGenome, chromosome -> getMaskedSymbolSource((Chromosome) chromosome), true, circularReferenceHash, executableVariant));
					// Iterating each FilteredReferences yields its chromosomes, so this set lists
					// linear ones before circular ones.
					Set<Chromosome> orderedChromosomes = new LinkedHashSet<Chromosome>();

					orderedChromosomes.addAll(CreateSet.from(filteredReferences.get(0))); // order: linear chromosomes first then circular ones
					orderedChromosomes.addAll(CreateSet.from(filteredReferences.get(1))); // order: linear chromosomes first then circular ones

					// Without masking there are no offset arrays to realign, so the genome itself
					// is reordered.
					if (maskingMode == ReadMappingParameters.MaskingMode.NO_MASKING) {
						setGenome(new Genome(genome.getName(), orderedChromosomes));
					} else {
						// Since we changed the order
						int[] permutedMaskedIndexes = new int[maskedIndexes.length];
						int[] permutedMaskedOffsets = new int[maskedOffsets.length];
						int i = 0;
						for (Chromosome chr : orderedChromosomes) {
							int originalIndex = maskedGenome.indexOf(chr);
							permutedMaskedIndexes[i] = maskedIndexes[originalIndex];
							permutedMaskedOffsets[i] = maskedOffsets[originalIndex];
							i++;
						}
						maskedIndexes = permutedMaskedIndexes;
						maskedOffsets = permutedMaskedOffsets;
					}

				}
				break;
			case ALL_LINEAR:
				filteredReferences.add(new FilteredReferences(maskedGenome, chromosome -> getMaskedSymbolSource(chromosome), false, linearReferenceHash, executableVariant));
				break;
			case ALL_CIRCULAR:
				filteredReferences.add(new FilteredReferences(maskedGenome, chromosome -> getMaskedSymbolSource(chromosome), true, circularReferenceHash, executableVariant));
				break;
			// No references are added; indexNeeded is already true for UNKNOWN.
			case UNKNOWN:
				break;
			default:
				throw new AssertionError();
		}

		// Hands the sets, the algorithm parameters and the index decision to AbstractReferences.
		setFilteredReferences(filteredReferences, FilteredReferences.GivenAlgoParametersSource.of(algoParameters), indexNeeded);
	}

	public Genome.Circularity getActualCircularity() {
		return actualCircularity;
	}

	/**
	 * Wraps the output handler as a message handler and delegates to the inherited prepareIndexes.
	 */
	public final void prepareIndexes(ApplicationContext context, Activity activity, OutputHandler outputHandler, Algo algo) throws InterruptedException, AlgoException {
		prepareIndexes(context, activity, new OutputHandlerAsMessageHandler(outputHandler, algo));
	}

	/**
	 * Fills sourceMap, origMaskedSourceMap and the offset/index lists for one genome. The running
	 * counter advances once per original chromosome.
	 */
	private void addFilteredChromosomes(Genome genome, IntegerList maskedOffsetsList, IntegerList maskedIndexesList, final SingleInt chromosomeIndex) {
		Iterator<Chromosome> chromosomeIt = genome.iterator();
		// Relies on the reference objects yielding exactly one source per genome chromosome, in
		// the same order; a shorter genome makes next() fail.
		for (final Source<SymbolSource> lazySymbolSource : getLazySymbolSource(referenceObjects)) {
			final Chromosome chr = chromosomeIt.next();
			// Without a track the chromosome passes through unchanged and no offset or index is
			// recorded.
			if (maskingTrack == null) {
				sourceMap.put(chr, lazySymbolSource);
				continue;
			}

			MaskIntervals maskIntervals = new MaskIntervals(chr);
			// Nothing is kept. With N-replacement the whole chromosome is turned into Ns so it
			// still occupies a slot; otherwise it disappears from the masked genome.
			if (maskIntervals.excludesEntireChromosome()) {
				if (maskByReplacingWithNs) {
					sourceMap.put(chr, () -> MaskingTools.mask(lazySymbolSource.get(), List.of(new Region(0, chr.getLength())).iterator()));
					maskedOffsetsList.add(0);
					maskedIndexesList.add(chromosomeIndex.n);
				}
				// Kept here even when dropped from sourceMap, so getMappingOf can still read the
				// original sequence.
				origMaskedSourceMap.put(chr, new Source<SymbolSource>() {
					@Override
					public SymbolSource get() {
						return lazySymbolSource.get();
					}
				});
				
				// Counted even when dropped, so recorded indexes stay positions among all original
				// chromosomes.
				chromosomeIndex.n++;
				continue;
			}

			if (maskIntervals.includesEntireChromosome()) {
				if (maskByReplacingWithNs) {
					sourceMap.put(chr, lazySymbolSource);
				}	else {
					// Split-capable indexes get a 1-based numeric name, e.g. the third chromosome
					// becomes "3", with its original length and circularity.
					sourceMap.put(new Chromosome(Integer.toString(chromosomeIndex.n+1), chr.getLength(), chr.isCircular()), lazySymbolSource);
				}
				maskedOffsetsList.add(0);
				maskedIndexesList.add(chromosomeIndex.n);
				chromosomeIndex.n++;
			} else {
				if (maskByReplacingWithNs) {
					// One chromosome with everything outside the kept intervals masked; offsets
					// are 0 because positions are unchanged.
					sourceMap.put(chr, () -> MaskingTools.maskExcept(lazySymbolSource.get(), List.of(new Region(IteratorTools.getList(maskIntervals.iterator()))).iterator()));
					maskedOffsetsList.add(0);
					maskedIndexesList.add(chromosomeIndex.n);
				} else {
					for (final Interval interval : maskIntervals) {
						// One linear chromosome per kept interval. Example: second chromosome,
						// interval starting at 500, gives the name "2-500".
						Chromosome intervalChr = new Chromosome(Integer.toString(chromosomeIndex.n+1)+"-"+interval.getFirstPos().getMin(), interval.getMaxLength());
						sourceMap.put(intervalChr, new Source<SymbolSource>() {
							@Override
							public SymbolSource get() {
								return getWrappedSubSequence(lazySymbolSource.get(), interval.getFirstPos().getMin(), interval.getLastPos().getMax());
							}
						});
						// Records where the interval starts so mapped positions can be shifted
						// back to the original chromosome.
						maskedOffsetsList.add(interval.getFirstPos().getMin());
						maskedIndexesList.add(chromosomeIndex.n);
					}
				}
				chromosomeIndex.n++;
			}
			origMaskedSourceMap.put(chr, lazySymbolSource);
		}
	}

	/**
	 * Reads [start, end) of a sequence, wrapping past its end to the origin. Example: length 100,
	 * start 90, end 110 reads 90..100 then 0..10, length 20.
	 */
	private static SymbolSource getWrappedSubSequence(final SymbolSource sequence, final int start, final int end) {
		return new SymbolSource() {
			@Override
			public String getName() {
				return sequence.getName();
			}

			@Override
			public int getLength() {
				return end-start;
			}

			@Override
			public boolean isLinear() {
				return true;
			}

			@Override
			public Alphabet getAlphabet() {
				return sequence.getAlphabet();
			}

			@Override
			public BulkByteIterator getSymbolIterator() {
				final BulkByteIterator symbolIt1;
				final BulkByteIterator symbolIt2;
				// An end beyond the sequence comes from a merged interval that wraps around a
				// circular chromosome.
				if (end > sequence.getLength()) {
					symbolIt1 = sequence.getSymbolIterator(start, sequence.getLength());
					symbolIt2 = sequence.getSymbolIterator(0, end-sequence.getLength());
				} else {
					symbolIt1 = sequence.getSymbolIterator(start, end);
					symbolIt2 = null;
				}
				// Only bulk fill and hasNext are supported; single-symbol access and seeking
				// throw.
				return new BulkByteIterator() {
					@Override
					public byte next() {
						throw new UnsupportedOperationException();
					}

					@Override
					public boolean hasNext() {
						return symbolIt1.hasNext() || (symbolIt2 != null && symbolIt2.hasNext());
					}

					@Override
					public void moveTo(int position) {
						throw new UnsupportedOperationException();
					}

					@Override
					public int getPosition() {
						throw new UnsupportedOperationException();
					}

					@Override
					public int fill(byte[] buffer, int offset, int count) {
						if (symbolIt2 == null)
							return symbolIt1.fill(buffer, offset, count);
						// Fills from the first part, then tops up from the start of the sequence
						// when the first part runs short.
						int filled = 0;
						if (symbolIt1.hasNext())
							filled += symbolIt1.fill(buffer, offset, count);
						if (filled < count && symbolIt2.hasNext())
							filled += symbolIt2.fill(buffer, offset+filled, count-filled);
						return filled;
					}

					@Override
					public int fill(byte[] buffer) {
						return fill(buffer, 0, buffer.length);
					}
				};
			}

			@Override
			public BulkByteIterator getSymbolIterator(int start, int end) {
				throw new UnsupportedOperationException();
			}

			@Override
			public BulkByteIterator getResidueIterator() {
				throw new UnsupportedOperationException();
			}

			@Override
			public BulkByteIterator getResidueIterator(int start, int end) {
				throw new UnsupportedOperationException();
			}
		};
	}


	/**
	 * Turns an indexed collection of a known size into an iterator of sources. The element is
	 * fetched by get only when next() is called.
	 */
	private abstract static class LazyIndexedIterator<T> implements Iterator<Source<T>> {
		private final int size;
		private int index;

		public LazyIndexedIterator(int size) {
			this.size = size;
		}

		abstract T get(int index);

		@Override
		public boolean hasNext() {
			return index < size;
		}

		@Override
		public Source<T> next() {
			return Sources.constant(get(index++));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Re-iterable view: each iterator() call starts a fresh walk over all reference objects.
	 */
	private static Iterable<Source<SymbolSource>> getLazySymbolSource(final List<ClcObject> clcObjects) {
		return new Iterable<Source<SymbolSource>>() {
			@Override
			public Iterator<Source<SymbolSource>> iterator() {
				return getLazySymbolSourceIterator(clcObjects);
			}
		};
	}

	private static Iterator<Source<SymbolSource>> getLazySymbolSourceIterator(List<ClcObject> clcObjects) {
		// Flattens the per-object iterators into one stream of sources in reference-object order.
		return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clcObjects.iterator(), new Mapper<ClcObject, Iterator<Source<SymbolSource>>>() {
			@Override
			public Iterator<Source<SymbolSource>> getMappingOf(ClcObject source) {
				return getLazySymbolSourceIterator(source);
			}
		}));
	}

	/**
	 * Sequences, sequence lists and symbol tracks are read element by element; any other object
	 * falls back to its basic sequences of all types.
	 */
	private static Iterator<Source<SymbolSource>> getLazySymbolSourceIterator(ClcObject clcObject) {
		if (clcObject instanceof Sequence)
			return getLazySymbolSourceIterator((Sequence)clcObject);
		if (clcObject instanceof SequenceList)
			return getLazySymbolSourceIterator((SequenceList)clcObject);
		if (clcObject instanceof SymbolTrack)
			return getLazySymbolSourceIterator((SymbolTrack)clcObject);
		return getSymbolSourceIterator(clcObject);
	}

	private static Iterator<Source<SymbolSource>> getLazySymbolSourceIterator(final Sequence sequence) {
		return IteratorTools.<Source<SymbolSource>>getSingletonIterator(Sources.<SymbolSource>constant(sequence));
	}

	private static Iterator<Source<SymbolSource>> getLazySymbolSourceIterator(final SequenceList sequenceList) {
		return new LazyIndexedIterator<SymbolSource>(sequenceList.size()) {
			@Override
			SymbolSource get(int index) {
				// Fetches the list view on each call and takes the element at that position.
				return sequenceList.asIoListofBasicSequences().get(index);
			}
		};
	}

	private static Iterator<Source<SymbolSource>> getLazySymbolSourceIterator(final SymbolTrack symbolTrack) {
		return new LazyIndexedIterator<SymbolSource>(symbolTrack.getGenome().size()) {
			@Override
			SymbolSource get(int index) {
				// Index i maps to the tracklet of the i-th chromosome of the track's own genome.
				return symbolTrack.getTracklet(symbolTrack.getGenome().chromosome(index)).asSymbolSource();
			}
		};
	}

	private static Iterator<Source<SymbolSource>> getSymbolSourceIterator(ClcObject clcObject) {
		return IteratorTools.getMappedIterator(SequenceTools.getBasicSequenceIterable(SequenceType.ALL, clcObject).iterator(), new Mapper<BasicSequence, Source<SymbolSource>>() {
			@Override
			public Source<SymbolSource> getMappingOf(BasicSequence source) {
				return Sources.constant(source);
			}
		});
	}


	/**
	 * Regions of one chromosome to keep after masking. A null region means nothing is kept, and a
	 * single interval spanning the chromosome length means everything is kept.
	 */
	private class MaskIntervals implements Iterable<Interval> {
		private final Chromosome chr;
		private final Region maskRegion;

		MaskIntervals(Chromosome chr) {
			this.chr = chr;
			// The raw region is computed first; circular chromosomes then get their
			// origin-spanning ends merged.
			maskRegion = handleWrappedInterval(getMaskRegion(maskingTrack, chr), chr);
		}

		public boolean excludesEntireChromosome() {
			return maskRegion == null;
		}

		public boolean includesEntireChromosome() {
			return includesEntireChromosome(maskRegion);
		}

		private boolean includesEntireChromosome(Region region) {
			return region != null && region.numIntervals() == 1 && region.getSize() == chr.getLength();
		}

		@Override
		public Iterator<Interval> iterator() {
			return maskRegion != null ? maskRegion.iterator() : IteratorTools.getEmptyIterator();
		}

		/**
		 * Merging applies only to circular chromosomes that are partly kept and split into
		 * intervals. N-replacement keeps coordinates, so it needs no merging.
		 */
		private Region handleWrappedInterval(Region maskRegion, Chromosome c) {
			if (maskRegion == null || !c.isCircular() || includesEntireChromosome(maskRegion) || maskByReplacingWithNs)
				return maskRegion;
			// if the region covers both position 0 and the last position of the circular chromosome,
			// the first and last intervals are merged into one interval wrapping around the origin.
			if (maskRegion.isInRegion(0, false) && maskRegion.isInRegion(c.getLength()-1, false)) {
				List<Interval> intervals = CreateList.from(maskRegion);
				Interval firstInterval = intervals.remove(0);
				Interval lastInterval = intervals.remove(intervals.size()-1);
				// The merged interval is appended last and runs past the chromosome length by the
				// first interval's length. getWrappedSubSequence reads it across the origin.
				Interval wrappedInterval = Interval.createSimple(lastInterval.getFirstPos().getMin(), lastInterval.getLastPos().getMax()+firstInterval.getMaxLength());
				intervals.add(wrappedInterval);
				return new Region(intervals);
			}
			return maskRegion;
		}

		/**
		 * Collects all feature regions of the chromosome into one ordered, non-overlapping region,
		 * null if there are no features. INCLUDE keeps the features; EXCLUDE keeps the gaps
		 * between them.
		 */
		private Region getMaskRegion(FeatureTrack maskingTrack, Chromosome c) {
			Iterator<Region> allRegionIt = getRegionIterator(maskingTrack.getTracklet(c));
			Region maskRegion = allRegionIt.hasNext() ? RegionTools.getOrderedRegionWithoutOverlaps(new Region(Comprehension.flatten(allRegionIt))) : null;
			switch(maskingMode) {
				case INCLUDE:
					return maskRegion;
				case EXCLUDE:
					// EXCLUDE with no features keeps the whole chromosome.
					if (maskRegion == null)
						return new Region(0, c.getLength());
					final List<DoubleInt> holes = RegionTools.getHoles(maskRegion, c.getLength());
					Collections.sort(holes);
					// Features covering the whole chromosome leave no gaps, so nothing is kept.
					if (holes.isEmpty())
						return null;
					Region reversedMask = new Region(IteratorTools.getMappedIterator(holes.iterator(), new Mapper<DoubleInt, Interval>() {
						@Override
						public Interval getMappingOf(DoubleInt source) {
							return Interval.createSimple(source.n1, source.n2);
						}
					}));
					return reversedMask;
				default:
					throw new AssertionError();
			}
		}

		/**
		 * Adapts the tracklet's feature cursor to an iterator of each feature's region.
		 */
		private Iterator<Region> getRegionIterator(FeatureTracklet maskingTracklet) {
			return new Iterator<Region>() {
				private final TrackCursor<Feature> inner = maskingTracklet.getCursor();

				@Override
				public boolean hasNext() {
					return inner.hasNext();
				}

				@Override
				public Region next() {
					return inner.next().get().getRegion();
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}


	@Override
	public Iterator<ClcObject> iterator() {
		// With a masking track, the iterated objects are the references together with the track.
		if (maskingTrack == null)
			return referenceObjects.iterator();

		return DeltaCollections.additionalElementList(referenceObjects, 0, maskingTrack).iterator();
	}

	@Override
	public SymbolSource getMappingOf(Chromosome c) {
		if (origMaskedSourceMap.containsKey(c))
			return origMaskedSourceMap.get(c).get();
		return sourceMap.get(c).get();
	}

	/**
	 * Looks up sourceMap only, so it accepts only chromosomes of the masked genome.
	 */
	public SymbolSource getMaskedSymbolSource(Chromosome c) {
		return sourceMap.get(c).get();
	}

	@Override
	public boolean definesGenome() {
		return definesGenome;
	}

	public Genome getMaskedGenome() {
		return maskedGenome;
	}

	/**
	 * Maps a position in the masked genome back to the index of its original chromosome.
	 */
	public int getUnmaskedReferenceIndex(int maskedReferenceIndex) {
		return maskedIndexes[maskedReferenceIndex];
	}

	/**
	 * Offset to add to a position in the masked reference to get the position in the original
	 * chromosome.
	 */
	public int getUnmaskedReferenceOffset(int maskedReferenceIndex) {
		return maskedOffsets[maskedReferenceIndex];
	}

	@Override
	public String getSizeDescription() {
		// Describes the current genome, which may be the reordered one set in the MIXED case.
		return formatSizeDescription(getGenome().size(), getGenome().getLength());
	}

	/**
	 * The length is printed with grouping separators for the default locale, e.g. 1234567 as
	 * "1,234,567bp" in parentheses.
	 */
	private String formatSizeDescription(int genomeSize, long genomeLength) {
		return String.format("%s (%,dbp)", StringTools.getCountString(genomeSize, "reference", "%,d"), genomeLength);
	}


}
