/*
 * Wraps an iterable of mapped sources and, at construction, computes the set of excluded reference
 * names in one pass. Iteration then skips any source whose name is in that set. Static builders
 * turn cluster sources, a single cluster or a read mapping into iterables whose iterator() calls
 * each build a new pass. The wrapped iterable must allow more than one pass, because the
 * constructor, filteredIterator and hasUnnormalizedNames each call iterator() on it.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.genomics.base.algo.ngsimport.ReferenceNameTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds iterables of mapped sources and filters out sources with excluded names.
 */
public class MappedSourceFactory {
  private final Iterable<MappedSource> sources;
  /**
   * Filled once by the constructor; later changes to the sources are not reflected, and every
   * include test in filteredIterator reads this set.
   */
  private Set<String> excludedNames;

  public MappedSourceFactory(Iterable<MappedSource> sources) {
    this.sources = sources;
    // Consumes one full iterator of the sources, so a single-pass iterable would leave nothing for
    // later iteration.
    this.excludedNames = ReferenceNameTools.findExcludedNames(sources.iterator());
  }

  /**
   * Iterates over the sources whose names are not excluded
   */
  public Iterator<MappedSource> filteredIterator() {
    // Filtering is lazy: each source's name is checked only as the returned iterator advances.
    return IteratorTools.getFilteredIterator(sources.iterator(), new Filter<MappedSource>() {
      @Override
      public boolean doesInclude(MappedSource object) {
        return !excludedNames.contains(object.getName3());
      }
    });
  }

  /**
   * Adapts this factory to an iterable
   * @return Iterable object that can produce an iterator from this object
   */
  public Iterable<MappedSource> asIterable() {
    // Each iterator() call starts a new filtered pass, so the result can be traversed repeatedly
    // if the wrapped sources can.
    return new Iterable<MappedSource>() {
      @Override
      public Iterator<MappedSource> iterator() {
        return filteredIterator();
      }
    };
  }

  public boolean hasExcludedNames() {
    return !excludedNames.isEmpty();
  }

  public String excludedNamesText() {
    // Built from the set, so each excluded name appears only once in the text.
    return StringTools.concatenateSortedWithSeparator(", ", excludedNames);
  }

  /**
   * Checks whether any of the sources has a name that is not normalized
   *
   * @return boolean that tells whether the name of a source is not normalized
   */
  public boolean hasUnnormalizedNames() {
    // Walks the unfiltered sources, so excluded names are checked too, and returns at the first
    // mismatch.
    for (MappedSource source : sources) {
      final String name = source.getName3();
      // A name counts as unnormalized when normalizeName returns a different string for it.
      if (!name.equals(ReferenceNameTools.normalizeName(name))) {
        return true;
      }
    }
    return false;
  }

  public static Iterable<MappedSource> fromClusterSources(final List<AssemblySequenceClusterSource> clusters) {
    return new Iterable<MappedSource>() {
      @Override
      public Iterator<MappedSource> iterator() {
        // Each cluster source becomes its own iterator, and these are chained, so output follows
        // list order with each cluster source's entries kept together.
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<AssemblySequenceClusterSource, Iterator<MappedSource>>() {
          @Override
          public Iterator<MappedSource> getMappingOf(AssemblySequenceClusterSource argument) {
            return fromClusterSource(argument).iterator();
          }
        }));
      }
    };
  }

  /**
   * Get an iterable over cluster and/or singleton mapped source objects
   */
  public static Iterable<MappedSource> fromClusterSource(final AssemblySequenceClusterSource clusterSource) {
    return new Iterable<MappedSource>() {
      @Override
      public Iterator<MappedSource> iterator() {
        // The objects from getAllClusters are mapped by type, and anything else becomes null,
        // which this iterator drops; for example, a cluster, a plain sequence and an unrelated
        // object give two mapped sources.
        return IteratorTools.getMappedAndNullFilteredIterator(clusterSource.getAllClusters().iterator(), new Mapper<ClcObject, MappedSource>() {
          @Override
          public MappedSource getMappingOf(ClcObject object) {
            if (object instanceof SequenceCluster)
              return new ClusterMappedSource((SequenceCluster) object);
            if (object instanceof Sequence)
              return new SequenceMappedSource((Sequence) object);
            return null;  //Unsupported type
          }
        });
      }
    };
  }

  public static Iterable<MappedSource> fromCluster(SequenceCluster cluster) {
    // Unlike the other builders, the single ClusterMappedSource is created once here and is
    // returned on every pass.
    return CreateList.of(new ClusterMappedSource(cluster));
  }

  /**
   * Builds a mapped sequence iterable from a read mapping object
   */
  public static Iterable<MappedSource> fromReadMapping(final ReadMapping readMapping) {
    return new Iterable<MappedSource>() {
      @Override
      public Iterator<MappedSource> iterator() {
        // Each index from this iterator becomes one mapped source, which reads from readMapping by
        // that index only when one of its getters is called.
        final IntegerIterator it = IteratorTools.getIntegers(0, readMapping.size());
        return new Iterator<MappedSource>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public MappedSource next() {
            // Captured in a final local so the anonymous source below is bound to this one index.
            final int index = it.next();
            return new MappedSource() {
              @Override
              public List<ReadGroup> getReadGroups() {
                MatchList ml = readMapping.getMatchList(index);
                // A null match list for an index yields an empty list here, so callers of
                // getReadGroups never see null.
                return ml != null ? ml.getReadGroups() : new ArrayList<ReadGroup>(0);
              }

              @Override
              public String getName3() {
                return readMapping.getChromosome(index).getName();
              }

              @Override
              public MatchList getMatchList() {
                // Unlike getReadGroups, this returns null as-is when the index has no match list.
                return readMapping.getMatchList(index);
              }

              @Override
              public SymbolSource getSymbolSource() {
                return readMapping.getMainSequence(index);
              }

              @Override
              public int getLength2() {
                // Length comes from the chromosome at this index, not from the main sequence.
                return readMapping.getChromosome(index).getLength();
              }
            };
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }
}
