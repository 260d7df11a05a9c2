/*
 * Builds the reference set for read mapping from the reference objects, optionally cut down by a
 * masking feature track. Each chromosome is paired with a lazily fetched symbol source; with
 * masking, a chromosome is dropped, kept whole, or split into one linear piece per kept interval.
 * The pieces and the whole kept chromosomes form a filtered genome, and each entry records the
 * source counter and the start offset it came from. The constructor fills the maps in two passes,
 * linear chromosomes first and circular ones after, then passes one or two FilteredReferences to
 * the inherited caching manager.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MaskedReferences extends CachingReferences {

  /**
   * Reference objects in the order given; collectSources walks their sequences in this order
   * alongside the genome's chromosomes.
   */
  private final List<ClcObject> clcObjects;

  /**
   * Genome of the unmaskedSources keys: whole kept chromosomes plus the pieces of partly masked
   * ones, with linear entries added before circular ones.
   */
  private final Genome filteredGenome;

  private final boolean genomeDefined;

  /**
   * unmaskedSources maps each chromosome or piece that gets indexed to its source. maskedSources
   * keeps the full source for chromosomes that were dropped or split, so lookups by the original
   * chromosome still work. Both maps keep insertion order.
   */
  private final Map<Chromosome, Source<SymbolSource>> unmaskedSources, maskedSources;

  /**
   * Parallel arrays with one entry per unmaskedSources entry added while a masking track is set:
   * the source counter value and the piece's start position in its original sequence. Without a
   * masking track they stay empty.
   */
  private final int[] startOffsets, sourceIndexes;

  private final ReadMappingParameters parameters;

  /**
   * Null when the masking mode is NO_MASKING; whether it is set decides which path collectSources
   * takes.
   */
  private final FeatureTrack maskingTrack;

  /**
   * Circularity of the reference genome as read, captured before the rebuild below, so it is kept
   * even when combineCircular is false.
   */
  private final Genome.Circularity circularity;

  MaskedReferences(final ReadMappingParameters parameters, final boolean combineCircular, final ApplicationContext context, final ReadMappingAlgoExecutableVariant algo) {
    this.parameters = parameters;
    this.clcObjects = parameters.references.getClcObjects(context);

    maskingTrack = parameters.maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING ? (FeatureTrack) parameters.maskingTrack.getClcObject(context) : null;

    Genome genome = Genome.getReferenceGenome(clcObjects);
    this.circularity = genome.getCircularity();
    // Inside this branch combineCircular is false, so the mapper's flag is always false and every
    // chromosome is rebuilt as non-circular.
    if (!combineCircular) {
      genome = new Genome(genome.getName(), CreateSet.from(IteratorTools.getMappedIterator(genome.iterator(), new Mapper<Chromosome, Chromosome>() {
        @Override
        public Chromosome getMappingOf(Chromosome chomosome) {
          return new Chromosome(chomosome.getName(), chomosome.getLength(), combineCircular && chomosome.isCircular());
        }
      })));
    }
    // Computed from the reference objects with SequenceType.REGULAR, independent of masking.
    genomeDefined = Genome.definesGenome(SequenceTools.getSequenceIterator(SequenceType.REGULAR, clcObjects));

    // Counter shared by both collectSources passes; on the masked path it advances once per
    // original chromosome, not once per piece.
    SingleInt nextSourceIndex = new SingleInt(0);
    IntegerList startOffsets = IntegerCollections.mutableListOf();
    IntegerList sourceIndexes = IntegerCollections.mutableListOf();

    unmaskedSources = new LinkedHashMap<Chromosome, Source<SymbolSource>>(genome.size());
    maskedSources = new LinkedHashMap<Chromosome, Source<SymbolSource>>();
    // Linear chromosomes are added first. The circular pass runs only for MIXED or ALL_CIRCULAR
    // genomes, so in the LinkedHashMap, and therefore in the filtered genome, linear entries come
    // before circular ones.
    collectSources(genome, startOffsets, sourceIndexes, nextSourceIndex, false);
    if (genome.getCircularity() == Genome.Circularity.MIXED || genome.getCircularity() == Genome.Circularity.ALL_CIRCULAR) {
      collectSources(genome, startOffsets, sourceIndexes, nextSourceIndex, true);
    }

    filteredGenome = new Genome(genome.getName(), unmaskedSources.keySet());

    this.startOffsets = (int[]) startOffsets.toArray();
    this.sourceIndexes = (int[]) sourceIndexes.toArray();

    List<FilteredReferences> subReferences = new ArrayList<FilteredReferences>(2);
    // One FilteredReferences is created per circularity present. UNKNOWN adds none, so the caching
    // manager receives an empty list, and any other enum value fails at once.
    switch (filteredGenome.getCircularity()) {
    case MIXED:
      subReferences.add(new FilteredReferences(filteredGenome, this, false, algo));
      subReferences.add(new FilteredReferences(filteredGenome, this, true, algo));
      // The second sub-reference holds the circular chromosomes. The genome reported to callers
      // lists the remaining chromosomes in their original order, then the circular ones, matching
      // the order of the two sub-references.
      Set<Chromosome> circularChromosomes = CreateSet.from(subReferences.get(1));
      Set<Chromosome> sameChromOrder = new LinkedHashSet<Chromosome>(filteredGenome.size());
      for (Chromosome linearChromosome : genome) {
        if (!circularChromosomes.contains(linearChromosome)) {
          sameChromOrder.add(linearChromosome);
        }
      }
      sameChromOrder.addAll(circularChromosomes);
      setGenome(new Genome(genome.getName(), sameChromOrder));
      break;
    case ALL_LINEAR:
      subReferences.add(new FilteredReferences(filteredGenome, this, false, algo));
      setGenome(genome);
      break;
    case ALL_CIRCULAR:
      subReferences.add(new FilteredReferences(filteredGenome, this, true, algo));
      setGenome(genome);
      break;
    case UNKNOWN:
      setGenome(genome);
      break;
    default:
      throw new AssertionError();
    }

    createCachingManager(subReferences, parameters);
  }

  public Genome.Circularity getCircularity() {
    return circularity;
  }
  
  // Fills the source maps for the chromosomes whose circularity equals onlyCircular; masked chromosomes are split into one source per unmasked interval
  private void collectSources(Genome genome, IntegerList startOffsets, IntegerList sourceIndexes, SingleInt nextSourceIndex, final boolean onlyCircular) {
    // Chromosomes and sources advance in step, so the genome must list chromosomes in the same
    // order in which the reference objects yield sequences; a source without a matching chromosome
    // makes it.next() throw.
    final Iterator<Chromosome> it = genome.iterator();
    for (final Source<SymbolSource> lazySymbolSource : sourcesOf(clcObjects)) {
      final Chromosome chromosome = it.next();
      if (maskingTrack != null) {
        ChromosomeMask mask = new ChromosomeMask(chromosome);
        // Nothing is kept: the chromosome is stored only as a full source for lookups and is never
        // indexed.
        if (mask.isExcluded()) {
          maskedSources.put(chromosome, new Source<SymbolSource>() {
            @Override
            public SymbolSource get() {
              return lazySymbolSource.get();
            }
          });
          nextSourceIndex.n++;
          continue;
        } else if (mask.isWholeChromosome()) {
          if (chromosome.isCircular() == onlyCircular) {
            unmaskedSources.put(chromosome, lazySymbolSource);
            startOffsets.add(0);
            sourceIndexes.add(nextSourceIndex.n);
            nextSourceIndex.n++;
          }
          continue;
        }
        // A partly kept chromosome is cut into linear pieces, so it is handled only in the linear
        // pass, whatever its own circularity.
        if (onlyCircular) {
          continue;
        }
        for (final Interval interval : mask) {
          // Each piece is named after the number of entries already in unmaskedSources, so a third
          // entry is named 2. Its length is the interval's maximum length, and all pieces of one
          // chromosome share one source counter value.
          Chromosome newChromosome = new Chromosome(Integer.toString(unmaskedSources.size()), interval.getMaxLength());
          unmaskedSources.put(newChromosome, new Source<SymbolSource>() {
            @Override
            public SymbolSource get() {
              // The slice is built only when this source's get is called, which is also the point
              // at which the underlying source is fetched.
              return sliceSymbolSource(lazySymbolSource.get(), interval.getFirstPos().getMin(), interval.getLastPos().getMax());
            }
          });
          startOffsets.add(interval.getFirstPos().getMin());
          sourceIndexes.add(nextSourceIndex.n);
        }
        // The original chromosome keeps its full, unsliced source under its own key.
        maskedSources.put(chromosome, new Source<SymbolSource>() {
          @Override
          public SymbolSource get() {
            return lazySymbolSource.get();
          }
        });
        nextSourceIndex.n++;
      } else {
        if (chromosome.isCircular() == onlyCircular) {
          unmaskedSources.put(chromosome, lazySymbolSource);
        }
      }
    }
  }

  // Linear view of [from, to); a range past the end continues from the start of the source
  private static SymbolSource sliceSymbolSource(final SymbolSource symbolSource, final int from, final int to) {
    return new SymbolSource() {
      @Override
      public String getName() {
        return symbolSource.getName();
      }

      @Override
      public int getLength() {
        return to - from;
      }

      @Override
      public boolean isLinear() {
        return true;
      }

      @Override
      public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
      }

      @Override
      public BulkByteIterator getSymbolIterator() {
        final BulkByteIterator symbolIt1, symbolIt2;
        // Example: with source length 100, from 90 and to 110, the first iterator covers 90 to 100
        // and the second covers 0 to 10, giving the 20 symbols that getLength reports.
        if (to > symbolSource.getLength()) {
          symbolIt1 = symbolSource.getSymbolIterator(from, symbolSource.getLength());
          symbolIt2 = symbolSource.getSymbolIterator(0, to - symbolSource.getLength());
        } else {
          symbolIt1 = symbolSource.getSymbolIterator(from, to);
          symbolIt2 = null;
        }
        // The returned iterator supports only hasNext and fill; next, moveTo and getPosition
        // throw.
        return new BulkByteIterator() {
          @Override
          public byte next() {
            throw new UnsupportedOperationException();
          }

          @Override
          public boolean hasNext() {
            return symbolIt1.hasNext() || symbolIt2 != null && symbolIt2.hasNext();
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
          public int fill(byte[] buf, int offset, int maxLength) {
            // Without wrap-around the first iterator fills directly. Otherwise the part of buf
            // left after the first iterator is filled from the start of the source.
            if (symbolIt2 == null) {
              return symbolIt1.fill(buf, offset, maxLength);
            }
            int n = 0;
            if (symbolIt1.hasNext()) {
              n += symbolIt1.fill(buf, offset, maxLength);
            }
            if (n < maxLength && symbolIt2.hasNext()) {
              n += symbolIt2.fill(buf, offset + n, maxLength - n);
            }
            return n;
          }

          @Override
          public int fill(byte[] buf) {
            return fill(buf, 0, buf.length);
          }
        };
      }

      // A slice offers no ranged or residue access.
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
   * Yields Sources.constant of elementAt(0) through elementAt(size - 1); each element is fetched
   * when next is called, not when the source is later used.
   */
  private abstract static class IndexedSourceIterator<T> implements Iterator<Source<T>> {

    private final int size;
    private int index;
    
    public IndexedSourceIterator(int size) {
      this.size = size;
    }
    
    abstract T elementAt(int index);
    
    @Override
    public boolean hasNext() {
      return index < size;
    }

    @Override
    public Source<T> next() {
      return Sources.constant(elementAt(index++));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Each call returns a fresh iterator, so collectSources can walk the sequences again in its
   * second pass.
   */
  private static Iterable<Source<SymbolSource>> sourcesOf(final List<ClcObject> clcObjects) {
    return new Iterable<Source<SymbolSource>>() {
      @Override
      public Iterator<Source<SymbolSource>> iterator() {
        return iteratorOfSources(clcObjects);
      }
    };
  }

  private static Iterator<Source<SymbolSource>> iteratorOfSources(List<ClcObject> clcObjects) {
    // Concatenates the per-object iterators, keeping the order of clcObjects.
    return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clcObjects.iterator(), new Mapper<ClcObject, Iterator<Source<SymbolSource>>>() {
      @Override
      public Iterator<Source<SymbolSource>> getMappingOf(final ClcObject clcObject) {
        return sourceIteratorOf(clcObject);
      }
    }));
  }

  private static Iterator<Source<SymbolSource>> sourceIteratorOf(final ClcObject clcObject) {
    // The specific types are checked first; any other object is expanded through SequenceTools
    // with SequenceType.ALL.
    if (clcObject instanceof Sequence) {
      return sequenceSources((Sequence) clcObject);
    } else if (clcObject instanceof SequenceList) {
      return sequenceListSources((SequenceList) clcObject);
    } else if (clcObject instanceof SymbolTrack) {
      return symbolTrackSources((SymbolTrack) clcObject);
    } else {
      return basicSequenceSources(clcObject);
    }
  }

  private static Iterator<Source<SymbolSource>> sequenceSources(final Sequence sequence) {
    return IteratorTools.<Source<SymbolSource>>getSingletonIterator(Sources.<SymbolSource>constant(sequence));
  }

  private static Iterator<Source<SymbolSource>> sequenceListSources(final SequenceList sequenceList) {
    return new IndexedSourceIterator<SymbolSource>(sequenceList.size()) {
      @Override
      SymbolSource elementAt(int index) {
        return sequenceList.asIoListofBasicSequences().get(index);
      }
    };
  }

  private static Iterator<Source<SymbolSource>> symbolTrackSources(final SymbolTrack symbolTrack) {
    // One source per chromosome of the track's own genome, looked up by index.
    return new IndexedSourceIterator<SymbolSource>(symbolTrack.getGenome().size()) {
      @Override
      SymbolSource elementAt(int index) {
        return symbolTrack.getTracklet(symbolTrack.getGenome().chromosome(index)).asSymbolSource();
      }
    };
  }

  private static Iterator<Source<SymbolSource>> basicSequenceSources(final ClcObject unknownClcObject) {
    return IteratorTools.getMappedIterator(SequenceTools.getBasicSequenceIterable(SequenceType.ALL, unknownClcObject).iterator(), new Mapper<BasicSequence, Source<SymbolSource>>() {
      @Override
      public Source<SymbolSource> getMappingOf(BasicSequence element) {
        return Sources.constant(element);
      }
    });
  }

  /**
   * The kept part of one chromosome under the masking track: a null region means nothing is kept;
   * otherwise its intervals are the parts to index.
   */
  private class ChromosomeMask implements Iterable<Interval> {

    private final Chromosome chromosome;
    private final Region region;

    ChromosomeMask(Chromosome chromosome) {
      this.chromosome = chromosome;
      // Circular ends are joined after the masking mode has been applied, so a kept interval can
      // wrap past the chromosome end.
      this.region = joinCircularEnds(maskRegion(maskingTrack, chromosome), chromosome);
    }

    public boolean isExcluded() {
      return region == null;
    }

    public boolean isWholeChromosome() {
      return coversWholeChromosome(region);
    }

    private boolean coversWholeChromosome(final Region region) {
      // Whole means exactly one interval whose size equals the chromosome length.
      return region != null && region.numIntervals() == 1 && region.getSize() == chromosome.getLength();
    }

    @Override
    public Iterator<Interval> iterator() {
      return region != null ? region.iterator() : IteratorTools.<Interval>getEmptyIterator();
    }

    // On a circular chromosome, merges the intervals touching both ends into one interval that wraps past the end
    private Region joinCircularEnds(Region region, Chromosome chromosome) {
      if (region == null || !chromosome.isCircular() || coversWholeChromosome(region)) {
        return region;
      }
      // When both end positions are kept, the first interval is folded onto the last. Example: on
      // a chromosome of length 100, a last interval starting at 80 with maximum end 99 and a first
      // interval of maximum length 10 become createSimple(80, 99 + 10).
      if (region.isInRegion(0, false) && region.isInRegion(chromosome.getLength() - 1, false)) {
        List<Interval> intervals = CreateList.from(region);
        Interval first = intervals.remove(0);
        Interval last = intervals.remove(intervals.size() - 1);
        intervals.add(Interval.createSimple(last.getFirstPos().getMin(), last.getLastPos().getMax() + first.getMaxLength()));
        return new Region(intervals);
      } else {
        return region;
      }
    }

    private Region maskRegion(FeatureTrack maskingTrack, final Chromosome chromosome) {
      FeatureTracklet maskingTracklet = maskingTrack.getTracklet(chromosome);
      Iterator<Region> regions = featureRegions(maskingTracklet);
      // All feature regions of the tracklet are merged into one region, which is then ordered with
      // overlaps removed; with no features the region is null.
      Region unorderedRegion = regions.hasNext() ? new Region(Comprehension.flatten(regions)) : null;
      Region region = unorderedRegion != null ? RegionTools.getOrderedRegionWithoutOverlaps(unorderedRegion) : null;
      // INCLUDE keeps the feature regions, so a chromosome with no features is dropped. EXCLUDE
      // keeps the holes between features, so with no features the whole chromosome is kept, and
      // features covering all of it drop the chromosome.
      switch (parameters.maskingMode.get()) {
      case INCLUDE:
        return region;
      case EXCLUDE:
        if (region == null) {
          return new Region(0, chromosome.getLength());
        }
        List<DoubleInt> holes = RegionTools.getHoles(region, chromosome.getLength());
        Collections.sort(holes);
        if (holes.isEmpty()) {
          return null;
        }
        return new Region(IteratorTools.getMappedIterator(holes.iterator(), new Mapper<DoubleInt, Interval>() {
          @Override
          public Interval getMappingOf(DoubleInt doubleInt) {
            return Interval.createSimple(doubleInt.n1, doubleInt.n2);
          }
        }));
      default:
        throw new AssertionError();
      }
    }

    private Iterator<Region> featureRegions(final FeatureTracklet maskingTracklet) {
      return new Iterator<Region>() {
        // The cursor is opened when this iterator is created and read lazily, one feature region
        // per call to next.
        private final TrackCursor<Feature> cursor = maskingTracklet.getCursor();

        @Override
        public boolean hasNext() {
          return cursor.hasNext();
        }

        @Override
        public Region next() {
          return cursor.next().get().getRegion();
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
    // With masking, the masking track is added to the objects listed alongside the references.
    return maskingTrack == null ? clcObjects.iterator() : DeltaCollections.additionalElementList(clcObjects, 0, maskingTrack).iterator();
  }

  @Override
  public SymbolSource getMappingOf(Chromosome chromosome) {
    // Masked entries are checked first, so a split chromosome still maps to its full sequence;
    // pieces and whole kept chromosomes come from unmaskedSources.
    return maskedSources.containsKey(chromosome) ? maskedSources.get(chromosome).get() : unmaskedSources.get(chromosome).get();
  }

  @Override
  public boolean definesGenome() {
    return genomeDefined;
  }

  public Genome getFilteredGenome() {
    return filteredGenome;
  }

  public int getSourceIndex(int chromosomeIndex) {
    // The index counts unmaskedSources entries in the order they were added under masking.
    return sourceIndexes[chromosomeIndex];
  }

  public int getStartOffset(int chromosomeIndex) {
    return startOffsets[chromosomeIndex];
  }

  @Override
  public String getSizeDescription() {
    // Describes the genome reported by getGenome, which holds the original chromosomes rather than
    // the filtered pieces.
    return describeSize(getGenome().size(), getGenome().getLength());
  }

  private String describeSize(int size, long totalLength) {
    // The %,d format groups digits, so 1234567 bases print as (1,234,567bp) in an English locale.
    return String.format("%s (%,dbp)", StringTools.getCountString(size, "reference", "%,d"), totalLength);
  }

}
