/*
 * Builds SamWritable views over cluster sources, single clusters, plain sequences and read
 * mappings, and wraps a collection of them to handle reference names that clash once converted to
 * SAM form. The factory methods return lazy iterables whose iterator() starts a fresh pass on each
 * call. The wrapper relies on this, because its constructor scans the writables once for
 * duplicates and later iterations scan them again. getIterator and getIterable hide the clashing
 * writables, while hasDuplicateNames, getDuplicateNames and haveToRenameReference let callers
 * report a clash or a needed renaming.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SamWritables {

    private final Iterable<SamWritable> writables;
    /**
     * Original, unconverted names whose converted SAM name was already taken by an earlier
     * writable; computed once in the constructor and used to filter every later iteration.
     */
    private Set<String> duplicateNames;

    public SamWritables(Iterable<SamWritable> writables) {
        this.writables = writables;
        // This uses up one iterator at construction, so a single-pass Iterable would leave nothing
        // for getIterator afterwards.
        duplicateNames = getDuplicateNames(writables.iterator());
    }

    /**
     * Find names that occur more than once when the reference name is converted to SAM/BAM.
     */
    public static Set<String> getDuplicateNames(Iterator<? extends SamWritable> writables) {
        Set<String> invalidWritables = new HashSet<String>();
        Set<String> names = new HashSet<String>();
        while (writables.hasNext()) {
            SamWritable writable = writables.next();

            // A collision is judged on the name after conversion by SamTools.checkReferenceName,
            // not on the raw name.
            String name = SamTools.checkReferenceName(writable.getName());
            if (!names.add(name)) {
                // The later writable's original name is recorded, not the converted one. If two
                // writables share the same original name, that name is recorded and getIterator
                // drops both; if their names differ only before conversion, only the later name is
                // recorded and the earlier writable stays.
                invalidWritables.add(writable.getName());
            }
        }
        return invalidWritables;
    }

    /**
     * Get an iterator over the writables that have a unique reference name.
     */
    public Iterator<SamWritable> getIterator() {
        return IteratorTools.getFilteredIterator(writables.iterator(), new Filter<SamWritable>() {
            @Override
            public boolean doesInclude(SamWritable writable) {
                // Filtering is by original name, which matches what getDuplicateNames recorded.
                return !duplicateNames.contains(writable.getName());
            }
        });
    }

    /**
     * Get an iterable over the writables that have a unique reference name.
     */
    public Iterable<SamWritable> getIterable() {
        return new Iterable<SamWritable>() {
            @Override public Iterator<SamWritable> iterator() {
                return getIterator();
            }
        };
    }

    public boolean hasDuplicateNames() {
        return !duplicateNames.isEmpty();
    }

    public String getDuplicateNames() {
        // The names are sorted and joined with ", " so the message is easy to read.
        return StringTools.concatenateSortedWithSeparator(", ", duplicateNames);
    }

    /**
     * Returns true at the first writable whose converted name differs from its original; returns
     * false for empty input or when every name comes through conversion unchanged.
     */
    public boolean haveToRenameReference() {
        // we have to rename if the sam ref name is not the same as the original name
        for (Iterator<SamWritable> iterator = writables.iterator(); iterator.hasNext();) {
            String name = iterator.next().getName();
            String newName = SamTools.checkReferenceName(name);
            if (!name.equals(newName)) {
                return true;
            }
        }
        return false;
    }

    public static Iterable<SamWritable> createIterable(final List<AssemblySequenceClusterSource> clusters) {
        return new Iterable<SamWritable>() {
            @Override public Iterator<SamWritable> iterator() {
                // Flattens the sources in list order, expanding each one with
                // createIterable(source); each iterator() call starts over from the first list
                // element.
                return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new Mapper<AssemblySequenceClusterSource,Iterator<SamWritable>>() {
                    @Override public Iterator<SamWritable> getMappingOf(AssemblySequenceClusterSource source) {
                        return createIterable(source).iterator();
                    }
                }));
            }
        };
    }

    public static Iterable<SamWritable> createIterable(final AssemblySequenceClusterSource clusterSource) {
        return new Iterable<SamWritable>() {
            @Override public Iterator<SamWritable> iterator() {
                // Clusters become SamWritableFromCluster, with the source passed along for its
                // bisulfite check, and plain sequences become SamWritableFromSequence; any other
                // object maps to null.
                return IteratorTools.getMappedAndNullFilteredIterator(clusterSource.getAllClusters().iterator(), new Mapper<ClcObject,SamWritable>() {
                    @Override public SamWritable getMappingOf(ClcObject source) {
                        if (source instanceof SequenceCluster) {
                            return new SamWritableFromCluster((SequenceCluster)source, clusterSource);
                        } else if (source instanceof Sequence) {
                            return new SamWritableFromSequence((Sequence)source);
                        } else {
                            return null;
                        }
                    }
                });
            }
        };
    }

    public static Iterable<SamWritable> createIterableFromCluster(final SequenceCluster cluster) {
        // Passing a null source makes the single writable report that it is not bisulfite.
        return CreateList.of(new SamWritableFromCluster(cluster, null));
    }

    public static Iterable<SamWritable> createIterableFromReadMapping(final ReadMapping readMapping) {
        return new Iterable<SamWritable>() {
            @Override public Iterator<SamWritable> iterator() {
                // Each writable keeps only its index and reads readMapping afresh on every call,
                // so nothing is cached and the values follow the mapping.
                final IntegerIterator it = IteratorTools.getIntegers(0, readMapping.size());
                return new Iterator<SamWritable>() {
                    @Override public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override public SamWritable next() {
                        final int index = it.next();
                        return new SamWritable() {
                            @Override public List<ReadGroup> getReadGroups() {
                                MatchList matchList = readMapping.getMatchList(index);
                                // A missing match list gives an empty read-group list rather than
                                // null.
                                return matchList != null ? matchList.getReadGroups() : new ArrayList<ReadGroup>(0);
                            }

                            @Override public String getName() {
                                return readMapping.getChromosome(index).getName();
                            }

                            @Override public MatchList getMatchList() {
                                return readMapping.getMatchList(index);
                            }

                            @Override public SymbolSource getMainSequence() {
                                return readMapping.getMainSequence(index);
                            }

                            @Override public int getLength() {
                                return readMapping.getChromosome(index).getLength();
                            }

                            @Override public boolean isCircular() {
                                return readMapping.getChromosome(index).isCircular();
                            }

                            @Override public boolean isBisulfite() {
                                ReadMappingObject rmo = readMapping.getObject();
                                // Without a backing object the mapping is not treated as
                                // bisulfite; otherwise the BISULFITE annotation decides.
                                if (rmo == null) {
                                    return false;
                                } else {
                                    return rmo.hasAnnotation("BISULFITE");
                                }
                            }
                        };
                    }

                    @Override public void remove() {
                        // Removal is rejected, because each writable is built on demand from an
                        // index and has no stored element behind it.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
