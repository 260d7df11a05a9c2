/*
 * Models a genome as a name plus an insertion-ordered, duplicate-free set of chromosomes, built
 * from sequences, read mappings or reference objects. Factory methods collect ChromosomeSpec
 * entries and pass them to createChromosomeSet, which renames duplicates first by Latin name and
 * then by a zero-padded counter. Equal instances can be pooled through a weakly held cache.
 * Instances answer lookups by index, by chromosome or by length and name, and test compatibility
 * with another genome by chromosome lengths. Persistence goes through GenomeValue, and the
 * transient length and lookup tables are rebuilt after restoreState.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GenomeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** A general genome: A sequence of chromosomes
 */
public final class Genome implements Iterable<Chromosome>, Replaceable {
  /**
   * Result of getCircularity; UNKNOWN is returned only for a genome with no chromosomes.
   */
  public enum Circularity {
    ALL_LINEAR, ALL_CIRCULAR, MIXED, UNKNOWN
  }

  /**
   * Cache of Genome instances (by equals() semantics). Synchronize on instance access.
   * We keep weak references because we don't want to keep Genome instances that are no longer used
   * anywhere.
   */
  private static final Map<Genome, WeakReference<Genome>> INSTANCE_CACHE = new WeakHashMap<Genome, WeakReference<Genome>>();

  /**
   * @param genome
   * @return a pooled instance equivalent to the specified instance. Note that the pooled instance may
   * be the specified instance.
   */
  public static Genome cache(Genome genome) {
    // Optimization: retrieve hashCode to avoid subsequent repeated computation:
    genome.hashCode();
    // WeakHashMap is not thread-safe, so every read and write goes through this lock. The value is
    // a WeakReference so the map does not itself keep its key alive.
    synchronized (INSTANCE_CACHE) {
      WeakReference<Genome> cachedRef = INSTANCE_CACHE.get(genome);
      if (cachedRef != null) {
        Genome cached = cachedRef.get();
        if (cached != null) {
          return cached;
        }
      }
      // Reached when nothing was cached or the referent was already collected; the given genome
      // becomes the pooled instance.
      INSTANCE_CACHE.put(genome, new WeakReference<Genome>(genome));
      return genome;
    }
  }
  
  public static final String AMBIGUOUS_GENOME_MESSAGE = "Ambiguous sequence names will be made unique in track output";
  /**
   * True only when no two sequences produce equal chromosomes (same name, length and circularity),
   * because asGenome returns null at the first repeat.
   */
  public static boolean definesGenome(Iterator<? extends SymbolSource> sequences) {
    return asGenome(sequences) != null;
  }

  public static boolean definesGenome(ReadMapping readMapping) {
    return asGenome(readMapping) != null;
  }

  public static Genome getReferenceGenome(List<? extends ClcObject> referenceObjects) {

    // An empty input gives a genome named "empty" with no chromosomes instead of an error.
    if (referenceObjects.size() == 0) {
      return new Genome("empty", Collections.<Chromosome>emptySet());
    }

    Genome referenceGenome;
    // Only the first object decides the path. If it is a Track, its genome is used and the rest of
    // the list is ignored.
    if (referenceObjects.get(0) instanceof Track) {
      referenceGenome = ((Track<?>) referenceObjects.get(0)).getGenome();
    } else {
      referenceGenome = Genome.fromSequences(SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, referenceObjects));
    }
    return referenceGenome;
  }

  /**
   * Track-backed mappings reuse the track's genome; otherwise one spec is made per mapping index.
   * Both results go through the shared cache.
   */
  public static Genome fromReadMapping(final ReadMapping readMapping) {
    if (readMapping.getObject() instanceof Track) {
      return cache(((Track) readMapping.getObject()).getGenome());
    }
    // The anonymous Iterable returns a fresh iterator on each call. This matters because
    // createChromosomeSet may walk its input up to three times.
    return cache(new Genome("Genome", createChromosomeSet(new Iterable<ChromosomeSpec>() {
      public Iterator<ChromosomeSpec> iterator() {
        return new Iterator<ChromosomeSpec>() {
          private int n = readMapping.size(), i = 0;

          public boolean hasNext() {
            return i < n;
          }

          public ChromosomeSpec next() {
            if (i == n) {
              throw new NoSuchElementException();
            }
            final int index = i++;
            // The Latin name is fetched lazily, so getMainSequence is called only if duplicates
            // force createChromosomeSet to try Latin-name expansion.
            return new ChromosomeSpec(readMapping.getChromosome(index), index, new Source<String>() {
              public String get() {
                SymbolSource main = readMapping.getMainSequence(index);
                if (main instanceof Sequence) {
                  return ((Sequence) main).getLatinName();
                }
                return null;
              }
            });
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    })));
  }

  /**
   * Indices follow iteration order and are what the counter-based renaming uses to return each
   * spec its assigned name.
   */
  public static Genome fromSequences(Iterable<? extends SymbolSource> sequences) {
    List<ChromosomeSpec> specs = new ArrayList<ChromosomeSpec>();
    {
      int index = 0;
      for (final SymbolSource sequence : sequences) {
        specs.add(new ChromosomeSpec(Chromosome.fromSequence(sequence), index++, new Source<String>() {
          public String get() {
            return sequence instanceof Sequence ? ((Sequence) sequence).getLatinName() : null;
          }
        }));
      }
    }
    // The sequences are iterated a second time here for the name, so the Iterable must support
    // repeated iteration.
    return new Genome(getGenomeName(sequences.iterator()), createChromosomeSet(specs));
  }

  /**
   * Bundles a raw chromosome with its input position and a lazy Latin-name supplier used only when
   * names must be made unique.
   */
  private static final class ChromosomeSpec {
    final Chromosome chromosome;
    final int index;
    final Source<String> latinName;

    private ChromosomeSpec(Chromosome chromosome, int index, Source<String> latinName) {
      this.chromosome = chromosome;
      this.index = index;
      this.latinName = latinName;
    }
  }

  /**
   * Gives "chr1 (Homo sapiens)" style names. The result is always linear, so the base's
   * circularity is not kept.
   */
  private static Chromosome getUniqueChromosome(Chromosome base, String organism) {
    return new Chromosome(String.format("%s (%s)", base.getName(), organism), base.getLength());
  }

  /**
   * With fieldLength 2 and index 0 this gives "chr1-01". The counter is 1-based, and the result is
   * linear as in the other overload.
   */
  private static Chromosome getUniqueChromosome(Chromosome base, int fieldLength, int index) {
    return new Chromosome(String.format("%s-%0" + fieldLength + "d", base.getName(), index + 1), base.getLength());
  }
  
  /**
   * No sequences give the default name and exactly one gives its own name. Several give the first
   * one's non-empty Latin name, or the default if there is none.
   */
  public static String getGenomeName(Iterator<? extends SymbolSource> sequences) {
    if (!sequences.hasNext()) {
      return DEFAULT_GENOME_NAME;
    }
    SymbolSource first = sequences.next();
    // Consumes up to two elements of the passed iterator.
    if (!sequences.hasNext()) {
      return first.getName();
    }
    String latin = first instanceof Sequence ? ((Sequence) first).getLatinName() : null;
    return latin != null && 0 < latin.length() ? latin : DEFAULT_GENOME_NAME;
  }

  public Genome sortedByName() {
    // The comparator falls back to length and circularity when names tie, so the TreeSet drops no
    // chromosome that the original set held apart.
    Set<Chromosome> sortedChromosomes = new TreeSet<Chromosome>(new ChromosomeNameComparator());
    sortedChromosomes.addAll(chromosomes);

    return new Genome(name, sortedChromosomes);
  }

  /**
   * Returns null at the first repeated chromosome, so callers can treat a null result as "has
   * duplicates".
   */
  private static Set<Chromosome> asGenome(Iterator<? extends SymbolSource> sequences) {
    Set<Chromosome> chromosomes = new LinkedHashSet<Chromosome>();
    while (sequences.hasNext()) {
      Chromosome chromosome = Chromosome.fromSequence(sequences.next());
      if (!chromosomes.add(chromosome)) {
        return null;
      }
    }
    return chromosomes;
  }

  /**
   * For a Track-backed mapping, the track genome's set is returned as-is and never yields null.
   */
  private static Set<Chromosome> asGenome(ReadMapping readMapping) {
    if (readMapping.getObject() instanceof Track) {
      return ((Track) readMapping.getObject()).getGenome().getChromosomes();
    }

    Set<Chromosome> chromosomes = new LinkedHashSet<Chromosome>();
    for (int n = readMapping.size(), i = 0; i < n; i++) {
      Chromosome chromosome = readMapping.getChromosome(i);
      if (!chromosomes.add(chromosome)) {
        return null;
      }
    }
    return chromosomes;
  }

  /**
   * Makes chromosome names unique in up to three passes and returns the first result with one
   * entry per spec. Pass one keeps the chromosomes unchanged if they are already distinct. Pass
   * two appends each spec's Latin name when it has one. Pass three numbers each duplicate group.
   * The input is iterated once per pass attempted.
   */
  private static Set<Chromosome> createChromosomeSet(Iterable<ChromosomeSpec> chromosomes) {
    // Ideal case, no duplicates:
    Set<Chromosome> uniqueChromosomes = new LinkedHashSet<Chromosome>();
    // Specs with equal chromosomes gather under one key; pass three reads each group from here.
    MapOfLists<Chromosome, ChromosomeSpec> collisionsByChromosome = MapOfLists.createEmpty();
    int chromosomeCount = 0;
    for (ChromosomeSpec spec : chromosomes) {
      uniqueChromosomes.add(spec.chromosome);
      collisionsByChromosome.add(spec.chromosome, spec);
      chromosomeCount++;
    }
    if (uniqueChromosomes.size() == chromosomeCount) {
      return uniqueChromosomes;
    }
    
    // Possibility: all duplicates have latin names, so expand names, ex:
    // (name (latinName))
    Set<Chromosome> uniqueChromosomesWithLatinNames = new LinkedHashSet<Chromosome>();
    // Specs with no Latin name keep their bare chromosome, so two such duplicates still collide
    // and this pass fails.
    for (ChromosomeSpec spec : chromosomes) {
      String latinName = spec.latinName.get();
      Chromosome hopefullyUnique = StringTools.isEmptyOrNull(latinName) ? spec.chromosome : getUniqueChromosome(spec.chromosome, latinName);
      if (!uniqueChromosomesWithLatinNames.add(hopefullyUnique)) {
        // One collision is enough to reject this pass. Stopping early leaves the set smaller than
        // chromosomeCount, which the size check below detects.
        break;
      }
    }
    if (uniqueChromosomesWithLatinNames.size() == chromosomeCount) {
      return uniqueChromosomesWithLatinNames;
    }

    // Otherwise, give each duplicate a sequential number attached, ex:
    // (name-1 ... name-n)
    Map<Integer, Chromosome> assignedChromosomes = new HashMap<Integer, Chromosome>();
    Set<Chromosome> result = new LinkedHashSet<Chromosome>(chromosomeCount);
    for (ChromosomeSpec spec : chromosomes) {
      // Later members of an already-numbered group pick up the name stored for their index when
      // the group's first member was handled.
      Chromosome assignedChromosome = assignedChromosomes.remove(spec.index);
      if (assignedChromosome != null) {
        result.add(assignedChromosome);
        continue;
      }
      // Find a counter that gives complete uniqueness
      List<ChromosomeSpec> collisions = collisionsByChromosome.remove(spec.chromosome);
      int n = collisions.size();
      if (n == 1) {
        result.add(spec.chromosome);
      } else {
        // The counter width grows until no generated name equals an input chromosome. Two "chr1"
        // of 100 give "chr1-1" and "chr1-2", but if the input already held a linear "chr1-1" of
        // 100, the width becomes 2 and the names become "chr1-01" and "chr1-02".
        int fieldLength = 1;
        fieldLength: for (;;) {
          for (int i = 0; i < n; i++) {
            // Checked against uniqueChromosomes, which holds every distinct input chromosome.
            // Numbering inside the group follows the group's order in the input.
            if (uniqueChromosomes.contains(getUniqueChromosome(collisions.get(i).chromosome, fieldLength, i))) {
              // At least one collision; all attempts at this value for fieldLength will fail:
              fieldLength++;
              continue fieldLength;
            }
          }
          // Nothing to disturb us; populate the collisions map.
          for (int i = 0; i < n; i++) {
            ChromosomeSpec collision = collisions.get(i);
            assignedChromosomes.put(collision.index, getUniqueChromosome(collision.chromosome, fieldLength, i));
          }
          // The current spec is the first of its group, so its own name is taken out at once and
          // the remaining names wait for later specs.
          result.add(assignedChromosomes.remove(spec.index));
          break;
        }
      }
    }
    return result;
  }

  private String name;
  private Set<Chromosome> chromosomes;
  /**
   * Sum of chromosome lengths kept as a long, since many int-sized chromosomes can overflow an
   * int.
   */
  private transient long length;
  /**
   * Built lazily by indexOf; the AtomicReference lets concurrent callers publish one map without
   * locking.
   */
  private transient AtomicReference<Map<Chromosome, Integer>> chromosome2Index = new AtomicReference<Map<Chromosome, Integer>>();
  private transient AtomicReference<List<Chromosome>> index2Chromosome = new AtomicReference<List<Chromosome>>();
  /**
   * Zero means "not computed"; the value is derived from the name and the chromosome set.
   */
  private int cachedHashCode;

  public Genome(String name, Set<Chromosome> chromosomes) {
    if (name == null) {
      throw new IllegalArgumentException("Genome name was null");
    } else if (chromosomes == null) {
      throw new IllegalArgumentException("chromosomes was null");
    }
    this.name = name;
    // A defensive LinkedHashSet copy keeps the caller's order, and the unmodifiable wrapper lets
    // getChromosomes hand out the set directly.
    this.chromosomes = Collections.unmodifiableSet(new LinkedHashSet<Chromosome>(chromosomes));
    length = calculateLength();
  }

  public String getName() {
    return name;
  }

  public Iterator<Chromosome> iterator() {
    return chromosomes.iterator();
  }

  public int size() {
    return chromosomes.size();
  }

  public boolean isEmpty() {
    return chromosomes.isEmpty();
  }

  public long getLength() {
    return length;
  }

  private long calculateLength() {
    long length = 0;
    for (Chromosome c : chromosomes) {
      length += c.getLength();
    }
    return length;
  }

  public Chromosome chromosome(int index) {
    if (index < 0 || size() <= index) {
      throw new IndexOutOfBoundsException("Chromosome index " + index + " is out of bounds [0.." + size() + "[");
    }
    // If two threads race, compareAndSet keeps only the first list, and both then read the
    // published one.
    if (index2Chromosome.get() == null) {
      index2Chromosome.compareAndSet(null, new ArrayList<Chromosome>(chromosomes));
    }
    return index2Chromosome.get().get(index);
  }

  public int indexOf(Chromosome c) {
    // Maps each chromosome to its position in set order, so indexOf and chromosome(int) agree. A
    // chromosome that is not present gives -1.
    if (chromosome2Index.get() == null) {
      Map<Chromosome, Integer> map = new LinkedHashMap<Chromosome, Integer>(chromosomes.size());
      int index = 0;
      for (Chromosome chr : chromosomes) {
        map.put(chr, index++);
      }
      chromosome2Index.compareAndSet(null, map);
    }
    Integer result = chromosome2Index.get().get(c);
    return result == null ? -1 : result;
  }

  /**
   * Stops at the first point where both kinds have been seen; with no chromosomes at all, neither
   * flag is set and the result is UNKNOWN.
   */
  public Circularity getCircularity() {
    boolean seenLinear = false;
    boolean seenCircular = false;
    for (Chromosome c : chromosomes) {
      if (c.isCircular()) {
        seenCircular = true;
        if (seenLinear) {
          return Circularity.MIXED;
        }
      } else {
        seenLinear = true;
        if (seenCircular) {
          return Circularity.MIXED;
        }
      }
    }
    if (seenLinear) {
      return Circularity.ALL_LINEAR;
    }
    if (seenCircular) {
      return Circularity.ALL_CIRCULAR;
    }
    return Circularity.UNKNOWN;
  }

  public Set<Chromosome> getChromosomes() {
    return chromosomes;
  }

  @Override
  public String toString() {
    return "Genome[" + name + ", " + chromosomes + "]";
  }

  /**
   * Set.hashCode does not depend on order while equals does, which is consistent: equal genomes
   * always share a hash.
   */
  public int hashCode() {
    if (cachedHashCode == 0) {
      int hash = 19;
      hash = 31 * hash + name.hashCode();
      hash = 31 * hash + chromosomes.hashCode();
      cachedHashCode = hash;
    }
    return cachedHashCode;
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Genome)) {
      return false;
    }
    Genome other = (Genome) obj;
    if (!name.equals(other.name)) {
      return false;
    } else if (chromosomes.size() != other.chromosomes.size()) {
      return false;
    }
    // Sizes are already equal, so otherIt cannot run out. Order matters here, so the same
    // chromosomes in another order are not equal.
    Iterator<Chromosome> thisIt = chromosomes.iterator();
    Iterator<Chromosome> otherIt = other.chromosomes.iterator();
    while (thisIt.hasNext()) {
      if (!thisIt.next().equals(otherIt.next())) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the two genomes can be matched chromosome by chromosome on length, with names needed
   * only where a length repeats. After quick checks on identity, null, total length, count and
   * equality, both sets are sorted by length, circularity and name and paired up. Every pair must
   * have equal lengths. Within a run of equal lengths, any name mismatch fails once the run has a
   * second member. Thus {a:100, b:200} matches {x:100, y:200}, but {a:100, b:100} does not match
   * {a:100, c:100}.
   */
  public boolean isCompatible(Genome other) {
    // Simple comparisons to avoid doing the more complicated comparison below
    if (other == this) {
      return true;
    } else if (other == null) {
      return false;
    } else if (getLength() != other.getLength()) {
      return false;
    } else if (size() != other.size()) {
      return false;
    } else if (equals(other)) {
      return true;
    }

    // For the other checks, we want to do size O(n lg n) operations and not O(n^2). We do
    // that as follows:

    // Loop over this genome and other genome in order of length.
    // When a chromosome of different length than the previous one is seen,
    // Note that we have seen a chromosome with this length and clear the flag
    // about multiple different names. If the length is the same but the name differs,
    // set the flag of multiple chromosomes with different names. When the other link in the
    // chain are compatible, we should not have a length seen of which at least two different
    // names are associated.
    Set<Chromosome> thisSortedChromosomes = new TreeSet<Chromosome>(chromosomes);
    // The TreeSets use Chromosome.compareTo, which is 0 only for equal chromosomes, so no element
    // is lost.
    Set<Chromosome> otherSortedChromosomes = new TreeSet<Chromosome>(other.getChromosomes());
    Iterator<Chromosome> otherIterator = otherSortedChromosomes.iterator();
    // -1 cannot equal a real length, so the first chromosome always starts a new run.
    int previousLength = -1;
    boolean lengthHasUnmatchedName = false;
    for (Chromosome chromosome : thisSortedChromosomes) {
      if (!otherIterator.hasNext()) {
        return false;
      }
      Chromosome otherChromosome = otherIterator.next();
      if (!chromosome.isCompatible(otherChromosome)) {
        return false;
      }
      int chromosomeLength = chromosome.getLength();
      if (chromosomeLength != previousLength) {
        lengthHasUnmatchedName = false;
      }
      if (!chromosome.getName().equals(otherChromosome.getName())) {
        lengthHasUnmatchedName = true;
      }
      // The first member of a run can differ in name, but a second member of the same run fails if
      // any name in the run has differed.
      if (chromosomeLength == previousLength && lengthHasUnmatchedName) {
        return false;
      }
      previousLength = chromosomeLength;
    }
    return true;
  }

  /**
   * Matches on length first. A single length match is returned whatever its name. Several need an
   * exact name match. No match, or several with none named alike, throws IllegalArgumentException.
   */
  public Chromosome getCompatibleChromosome(Chromosome chromosome) {
    if (chromosome == null) {
      throw new IllegalArgumentException("Chromosome was null");
    }
    Set<Chromosome> matchingLengthChromosomes = new HashSet<Chromosome>();
    for (Chromosome candidateChromosome : chromosomes) {
      if (candidateChromosome.getLength() == chromosome.getLength()) {
        matchingLengthChromosomes.add(candidateChromosome);
      }
    }
    if (matchingLengthChromosomes.size() == 1) {
      return matchingLengthChromosomes.iterator().next();
    } else if (matchingLengthChromosomes.size() > 1) {
      for (Chromosome matchingLengthChromosome : matchingLengthChromosomes) {
        if (matchingLengthChromosome.getName().equals(chromosome.getName())) {
          return matchingLengthChromosome;
        }
      }
      throw new IllegalArgumentException(INCOMPATIBLE_CHROMOSOME_AMBIGUOUS_LENGTH_MATCH);
    } else {
      throw new IllegalArgumentException(INCOMPATIBLE_CHROMOSOME_NO_LENGTH_MATCH);
    }
  }

  /**
   * Prefers a chromosome matching both length and name. Otherwise it returns the first one in set
   * order with that length, or null if no length matches.
   */
  public Chromosome firstMatchingChromosome(int length, String name) {
    Chromosome firstMatch = null;
    for (Chromosome c : chromosomes) {
      if (c.getLength() == length) {
        if (c.getName().equals(name)) {
          return c;
        }
        if (firstMatch == null) {
          firstMatch = c;
        }
      }
    }
    return firstMatch;
  }

  static final String INCOMPATIBLE_CHROMOSOME_NO_LENGTH_MATCH = "No chromosome of matching length in genome";
  static final String INCOMPATIBLE_CHROMOSOME_AMBIGUOUS_LENGTH_MATCH = "Multiple chromosomes of matching length in genome, but none of them with matching name";

  public static final String DEFAULT_GENOME_NAME =
    "Genome";

  // Serialization: ----------------------------------------------------------

  private Genome() {
  }

  public static final Resolvable resolvable = new Resolvable() {
    public Class<?> getValueObjectClass() {
      return GenomeValue.class;
    }
    public Replaceable getReplaceable() {
      return new Genome();
    }
  };

  /**
   * The lazy lookup tables and the hash are not set here and are built on first use. The length is
   * transient, so it is recomputed.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    GenomeValue value = (GenomeValue)o;
    this.name = value.name;
    this.chromosomes = value.chromosomes;
    this.length = calculateLength();
  }

  /**
   * Only the name and the chromosome set are written; the length, lookup tables and hash are
   * derived again after restoring.
   */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    GenomeValue value = new GenomeValue();
    value.name = this.name;
    value.chromosomes = this.chromosomes;
    return value;
  }
}
