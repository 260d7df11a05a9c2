/*
 * Implements a read mapping of reads against a single main sequence, with the match list kept
 * behind a lazy reference and a global alignment cached in a second one. Reads of the matches go
 * through checkOutMatches, which reuses the last checked-out list unless getLazyChildren has
 * flagged it as possibly outdated. Methods that change the matches check the list out, change it,
 * check it back in through matchesLazyReference, mark the object dirty and fire a
 * SequenceClusterChangedEvent; most of them also post an undoable edit. Changes to the matches or
 * the main sequence call invalidateGlobalAlignment, which swaps an installed alignment for a
 * NullGlobalAlignment and bumps globalAlignmentVersion, and getGlobalAlignment rebuilds one on
 * demand. Nested edit classes capture the old state of each kind of change, and writeReplace and
 * restoreState convert to and from value objects.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.DeltaCollections;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateSession;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AbstractSequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterBaseTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConsensusCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchScoringScheme;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensus;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.LazySequenceClusterValue;
import com.zalvevio.data.bioinformatics.sequencecluster.SequenceClusterValue;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoableEdit;

/**
 * Single-contig read mapping: one main sequence, an optional consensus alignment, a list of read
 * groups and a lazily loaded match list. It serves as its own MatchList, ReadMappingObject and
 * container of the sequences it holds. Through the PermissionController methods it denies residue
 * and circularity edits on sequences that register it.
 */
final class LazySequenceCluster extends AbstractSequenceCluster implements Replaceable, AssemblySequenceCluster, SizeEstimateable, PermissionController, LazyReferenceClcObjectContainer, BasicSequenceContainer {

    /**
     * Fixed share of getEstimatedSizeInBytes for this object itself, counted as ten object units;
     * the sizes of the main sequence and the consensus are added on top.
     */
    private static final int BASE_SIZE = SizeUnit.OBJECTS.toBytes(10);

    static int blockSize = 10000;

    /**
     * Key of the transient annotation holding the index of a match within this read mapping.
     * The annotated value may be outdated and is therefore verified before use.
     */
    static final String MATCH_INDEX_KEY = "matchIndex";

    @SuppressWarnings("UnusedDeclaration")
    private static final long serialVersionUID = 302841439241863402L;

    /**
     * The sequence the matches are placed against. setMainSequence and restoreState make this
     * cluster its container object. Several getters dereference it without a null check, so they
     * need it to be set.
     */
    private Sequence mainSequence;
    // matches last checked out from matchesLazyReference
    private transient ClcObjectIoList<MutableScatteredLocalAlignment> matches;
    // marks that <code> matches</code> may differ from the cached list in <code>matchesLazyReference</code>
    private transient boolean cachedMatchesMayBeOutdated;

    /**
     * Read groups referred to by a match's read group index, offset by one: index 0 means no group
     * and index k maps to element k-1 (see getReadGroup).
     */
    private List<ReadGroup> readGroups = new ArrayList<>();
    /**
     * Alignment of the consensus sequence, or null for a de novo result. setConsensus and
     * restoreState give it the index -2, while each match carries its list position as index.
     */
    private MutableScatteredLocalAlignment consensus;
    /**
     * Facade returned by getConsensus. Edits through it go to the private consensus methods, so
     * they post undo edits and fire change events, while reads go straight to the consensus field.
     * Being transient, it is not part of the serialized state.
     */
    private final transient SequenceClusterConsensus sequenceClusterConsensus = new SequenceClusterConsensus() {
        public boolean changeLocalAlignment(int startPos, int endPos, boolean[] newMainResidues, boolean[] newMatchResidues) {
            return changeConsensusAlignment(startPos, endPos, newMainResidues, newMatchResidues);
        }

        public LocalAlignment getLocalAlignment() {
            return consensus;
        }

        public Sequence getSequence() {
            return consensus.getSequence();
        }

        public int setLocalAlignmentMainStartPosition(int startPos) {
            return setConsensusMainStartPosition(startPos);
        }

        public int setLocalAlignmentMatchStartPosition(int startPos) {
            return setConsensusMatchStartPosition(startPos);
        }
    };
    /**
     * Holds either a NullGlobalAlignment, meaning nothing is installed, or a
     * LazySequenceClusterGlobalAlignment; the methods below tell the two apart with instanceof.
     */
    private GlobalAlignmentLazyReference globalAlignmentLazyReference;
    // a simply running count of the number of times the global alignment has been de-/installed (used for cache consistency checks). Starts at zero when the LazySequenceCluster is created.
    private long globalAlignmentVersion;  // must be set in restoreState / writeReplace
    /**
     * Counts kept for the cluster. A version of 1 or above means the paired-end count is stored
     * and can be read instead of scanning the matches.
     */
    private DefaultSequenceClusterStatistics statistics;
    private MatchScoringScheme matchScoringScheme;
    /**
     * Set by modifyMatches while it edits the matches in place, so the listener registered in the
     * constructor skips its check-in during that time; modifyMatches checks the list in once when
     * it is done.
     */
    private boolean isDoingBulkUpdate = false;

    /**
     * Starts an empty cluster with fresh unique ids for both lazy references. restoreState later
     * replaces the matches reference, and possibly the global alignment reference, with ones
     * carrying stored ids.
     */
    public LazySequenceCluster() {
        statistics = new DefaultSequenceClusterStatistics();
        matchesLazyReference = new MatchesLazyReference(this, LazyReference.getNewUniqueId());
        globalAlignmentLazyReference = new GlobalAlignmentLazyReference(LazyReference.getNewUniqueId());
        addClcObjectListener(new ClcObjectListenerAdapter(){
            @Override
            public void objectChanged(ClcObject o) {
                // outside of bulk updates, check the matches back in so the change reaches the lazy reference
                if (!isDoingBulkUpdate && matchesLazyReference.getId() != 0) {
                    matchesLazyReference.checkIn(matchesLazyReference.checkOut());
                }
            }
        });
    }

    /**
     * A cluster without a consensus alignment counts as de novo. getSizeDescription reflects the
     * same case by calling the main sequence a consensus sequence.
     */
    public boolean isDeNovoResult() {
        return consensus == null;
    }

    public String getTypeName() {
        return "Read Mapping";
    }

    public int getMainSequenceLength() {
        return mainSequence.getLength();
    }

    /**
     * Circular exactly when the main sequence is not linear. A circular cluster takes the extra
     * placement checks in realign, and the sort-and-install methods turn off sliding collection
     * for it.
     */
    public boolean isCircular() {
        return !mainSequence.isLinear();
    }

    public int[] getMainSequenceLengths() {
        return new int[] {mainSequence.getLength()};
    }

    /**
     * Presents this cluster as a read mapping with exactly one entry. getMainSequence,
     * getMatchList and getObject reject any index other than 0 with an IndexOutOfBoundsException.
     */
    public ReadMapping asSequenceMapping() {
        return new ReadMapping() {
            public int size() {
                return 1;
            }

            public long getReadCount() {
                return LazySequenceCluster.this.getReadCount();
            }

            public ReadMappingObject getObject() {
                return LazySequenceCluster.this;
            }

            public boolean isDeNovo() {
                return isDeNovoResult();
            }

            public boolean isBasedOnPairedData() {
                final Object o = LazySequenceCluster.this.getAnnotation("assembly_contains_paired_end_data");
                if (o instanceof Boolean) {
                    return (Boolean) o;
                }
                // assume paired data when the annotation is missing
                return true;
            }

            public SymbolSource getMainSequence(int index) {
                checkIndex(index);
                return LazySequenceCluster.this.getMainSequence();
            }

            public MatchList getMatchList(int index) {
                checkIndex(index);
                return LazySequenceCluster.this;
            }

            public ClcObject getObject(int index) {
                checkIndex(index);
                return LazySequenceCluster.this;
            }

            public Chromosome getChromosome(int index) {
                return Chromosome.fromSequence(LazySequenceCluster.this.getMainSequence());
            }

            private void checkIndex(int index) {
                if (index != 0) {
                    throw new IndexOutOfBoundsException("0 < " + index);
                }
            }
        };
    }

    /**
     * Builds a new accessor on each call. At construction it captures the special sequences (main
     * sequence first, then the consensus sequence, each only if present) and the match list
     * returned by checkOutMatches; every count and iterator answers from these two references.
     */
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        return new AbstractBasicSequenceAccessor() {
            private final List<Sequence> special = getSpecial();
            private final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
            // Number of paired-end matches, computed at most once per accessor, on the first
            // grouped count that needs it; -1 means it has not been computed yet.
            private int pairedCount = -1;

            private List<Sequence> getSpecial() {
                final List<Sequence> result = new ArrayList<>(2);
                if (mainSequence != null) {
                    result.add(mainSequence);
                }
                if (consensus != null) {
                    result.add(consensus.getSequence());
                }
                return result;
            }

            public BasicSequenceAccessible getBasicSequenceAccessible() {
                return LazySequenceCluster.this;
            }

            // Counts each match once, whether it is paired or single; the grouped counts below
            // split pairs out.
            public long getBasicSequenceCount(SequenceType type) {
                switch (type) {
                    case ALL:
                        return (special.size() + matches.size());
                    case REGULAR:
                        return matches.size();
                    case SPECIAL:
                        return special.size();
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
                switch (type) {
                    case ALL:
                        // The special sequences come first, then one BasicSequence per match.
                        return Comprehension.flattenIterators(IteratorTools.upcast(special.iterator()),
                                getMatchesIterator());
                    case REGULAR:
                        return getMatchesIterator();
                    case SPECIAL:
                        return IteratorTools.upcast(special.iterator());
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
                switch (type) {
                    case ALL:
                        return Comprehension.flattenIterators(special.iterator(),
                                getMatchesSequenceIterator());
                    case REGULAR:
                        return getMatchesSequenceIterator();
                    case SPECIAL:
                        return special.iterator();
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            public boolean knowsGroupedBasicSequenceCounts() {
                // Grouped counts can come from the statistics only from version 1 on; with older
                // statistics getGroupedBasicSequenceCount scans all matches instead.
                return 1 <= getStatistics().getVersion();
            }

            public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
                // SPECIAL does not use the paired count, so it never starts the scan.
                if (pairedCount < 0 && type != SequenceType.SPECIAL) {
                    if (1 <= getStatistics().getVersion()) {
                        pairedCount = getStatistics().getPairedEndCount();
                    } else {
                        pairedCount = 0;
                        // Fallback for old statistics: every match is visited to count the
                        // paired-end ones, which walks the whole match list.
                        for (ScatteredLocalAlignment localAlignment : getMatches()) {
                            if (localAlignment instanceof PairedEndLocalAlignment) {
                                ++pairedCount;
                            }
                        }
                    }
                }
                // Each paired-end match forms one group of two and every other match a group of
                // one. Example: 10 matches of which 3 are paired give pairedCount 3 and
                // singleCount 7, so REGULAR returns 3 for groupSize 2, 7 for groupSize 1 and 0 for
                // any other size.
                final int singleCount = matches.size() - pairedCount;
                switch (type) {
                    case ALL:
                        // ALL adds the special sequences to the groups of one: with 2 special
                        // sequences and the numbers above, groupSize 1 gives 2 + 7 = 9.
                        return groupSize == 2 ? pairedCount : groupSize == 1 ? special.size() + singleCount : 0;
                    case REGULAR:
                        return groupSize == 2 ? pairedCount : groupSize == 1 ? singleCount : 0;
                    case SPECIAL:
                        return groupSize == 1 ? special.size() : 0;
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
                switch (type) {
                    case ALL:
                        return Comprehension.flattenIterators(getMappedToArrayIterator(special.iterator()),
                                getMatchesGroupedIterator());
                    case REGULAR:
                        return getMatchesGroupedIterator();
                    case SPECIAL:
                        return getMappedToArrayIterator(special.iterator());
                    default:
                        throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            private Iterator<BasicSequence> getMatchesIterator() {
                return IteratorTools.getMappedIterator(matches.iterator(),
                        new Mapper<MutableScatteredLocalAlignment, BasicSequence>() {
                            public BasicSequence getMappingOf(MutableScatteredLocalAlignment o) {
                                return o.getBasicSequence();
                            }
                        });
            }

            // Maps each match to either PAIR or SINGLETON, writing new values into that same
            // object on every call, so a caller must read a group before advancing the iterator.
            private Iterator<BasicSequenceGroup> getMatchesGroupedIterator() {
                return IteratorTools.getMappedIterator(matches.iterator(),
                        new Mapper<MutableScatteredLocalAlignment, BasicSequenceGroup>() {
                            public BasicSequenceGroup getMappingOf(MutableScatteredLocalAlignment o) {
                                if (o instanceof PairedEndLocalAlignment) {
                                    final PairedEndLocalAlignment pla = (PairedEndLocalAlignment) o;
                                    if (!pla.getLeftLocalAlignment().getFlags().contains(AlignmentFlag.FIRST_SEGMENT)) {
                                        // the first segment goes first in the pair
                                        PAIR.elements[1] = pla.getLeftSequence();
                                        PAIR.elements[0] = pla.getRightSequence();
                                    } else {
                                        PAIR.elements[0] = pla.getLeftSequence();
                                        PAIR.elements[1] = pla.getRightSequence();
                                    }
                                    PAIR.sequenceCount = 1;
                                    // A read group index of 0 yields a null read group here.
                                    PAIR.readGroup = getReadGroup(pla.getReadGroupIndex());
                                    return PAIR;
                                } else {
                                    SINGLETON.sequenceCount = 1;
                                    SINGLETON.elements[0] = o.getBasicSequence();
                                    SINGLETON.readGroup = getReadGroup(o.getReadGroupIndex());
                                    return SINGLETON;
                                }
                            }
                        });
            }

            private Iterator<Sequence> getMatchesSequenceIterator() {
                return IteratorTools.getMappedIterator(matches.iterator(),
                        new Mapper<MutableScatteredLocalAlignment, Sequence>() {
                            public Sequence getMappingOf(MutableScatteredLocalAlignment o) {
                                return o.getSequence();
                            }
                        });
            }
        };
    }

    /**
     * Read group indexes are one-based with 0 meaning none: index 0 returns null and index 2
     * returns readGroups.get(1). An index past the end of the list throws
     * IndexOutOfBoundsException from the list.
     */
    private ReadGroup getReadGroup(int readGroupIndex) {
        if (readGroupIndex == 0) {
            return null;
        }
        return readGroups.get(readGroupIndex - 1);
    }

    public List<AssemblySequenceCluster> getClusters() {
        return Collections.<AssemblySequenceCluster>singletonList(this);
    }

    /**
     * The estimate covers this object, the main sequence and the consensus only; the matches are
     * not counted. The cast requires the main sequence to implement SizeEstimateable.
     */
    public int getEstimatedSizeInBytes() {
        return BASE_SIZE +
                (mainSequence == null ? 0 : ((SizeEstimateable) mainSequence).getEstimatedSizeInBytes()) +
                (consensus == null ? 0 : consensus.getEstimatedSizeInBytes());
    }

    /**
     * The lazy references are handed to the caller, which may change what they hold, so the cached
     * match list is flagged and the next checkOutMatches fetches it from the reference again.
     */
    public List<LazyReference<?>> getLazyChildren() {
        cachedMatchesMayBeOutdated = true;
        final List<LazyReference<?>> result = new ArrayList<>();
        result.add(matchesLazyReference);
        result.add(globalAlignmentLazyReference);
        return result;
    }

    /**
     * Lists the objects held directly in memory: the read sequences only while the matches
     * reference has no id, then the main sequence and the consensus sequence when present.
     */
    @Override
    public List<ClcObject> getEagerContainedObjects() {
        final List<ClcObject> result = new ArrayList<>();
        if (matchesLazyReference.getId() == 0) {
            // list of matches is still unsaved in memory
            for (MutableScatteredLocalAlignment match : matchesLazyReference.eagerMatches) {
                result.add(match.getSequence());
            }
        }
        if (mainSequence != null){
            result.add(mainSequence);
        }
        if (consensus != null) {
            // evict the consensus sequence again unless the consensus was cached before
            final boolean usageCachedBefore = UsageCache.getInstance().isCached(consensus);
            final Sequence s = consensus.getSequence();
            result.add(s);
            if (!usageCachedBefore) {
                UsageCache.getInstance().evict(s);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Checking the matches out is all this transition does; the list is then also cached in the
     * matches field.
     */
    public void effectEagerToLazyTransition() {
        checkOutMatches();
    }

    /**
     * Read path for the match list: returns the cached list while it is current, otherwise checks
     * it out from matchesLazyReference and clears the outdated flag. A caller that changes the
     * list checks the same list back in afterwards so the reference sees the change.
     */
    ClcObjectIoList<MutableScatteredLocalAlignment> checkOutMatches() {
        if (matches == null || cachedMatchesMayBeOutdated) {
            matches = matchesLazyReference.checkOut();
            cachedMatchesMayBeOutdated = false;
        }
        return matches;
    }

    /**
     * Drops an installed global alignment: it is disposed, a NullGlobalAlignment is checked in and
     * globalAlignmentVersion goes up by one. When the reference already holds a
     * NullGlobalAlignment nothing changes and the version stays the same.
     */
    private void invalidateGlobalAlignment() {
        final GlobalAlignment ga = globalAlignmentLazyReference.checkOut();
        if (ga instanceof LazySequenceClusterGlobalAlignment) {
            ((LazySequenceClusterGlobalAlignment) ga).dispose();
            globalAlignmentLazyReference.checkIn(new NullGlobalAlignment());
            ++globalAlignmentVersion;
        }

    }

    /**
     * Builds a global alignment from the current state, checks it in and increments
     * globalAlignmentVersion. A null activity becomes NullActivity.INSTANCE, and
     * getGlobalAlignment relies on that case not being interrupted.
     */
    public GlobalAlignment installGlobalAlignment(Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        GlobalAlignment ga = new LazySequenceClusterGlobalAlignment(this, globalAlignmentLazyReference, activity);
        globalAlignmentLazyReference.checkIn(ga);
        ++globalAlignmentVersion;
        return ga;
    }

    /**
     * Returns NaN when no global alignment is installed rather than building one, unlike
     * getGlobalAlignment.
     */
    public double getAverageCoverage() {
        GlobalAlignment ga = globalAlignmentLazyReference.checkOut();

        if (ga instanceof LazySequenceClusterGlobalAlignment) {
            return ga.getAverageCoverage();
        } else {
            return Double.NaN;
        }
    }

    /**
     * Installs a global alignment on demand when only a NullGlobalAlignment is stored, then
     * refreshes this object in the holder's cache. The caller gets a new session created from the
     * alignment after the alignment is pointed at this cluster.
     */
    public GlobalAlignment getGlobalAlignment() {

        GlobalAlignment ga = globalAlignmentLazyReference.checkOut();

        if (ga instanceof NullGlobalAlignment) {
            try {
                ga = installGlobalAlignment(null);
                getObjectHolder().updateCache(this);
            } catch (InterruptedException e) {
                // installing with a null activity is not interrupted
                throw new AssertionError("Cannot happen");
            }
        }

        // The cast holds because this class only ever stores a NullGlobalAlignment or a
        // LazySequenceClusterGlobalAlignment in the reference, and the first case was replaced
        // just above.
        LazySequenceClusterGlobalAlignment lga = (LazySequenceClusterGlobalAlignment) ga;
        lga.setCluster(this);
        return lga.createSession();
    }


    /**
     * Lets callers notice that something derived from the global alignment is stale: the number
     * changes on each install and on each invalidation that drops an installed alignment.
     */
    public long getGlobalAlignmentVersion() {
        return globalAlignmentVersion;
    }

    public SequenceClusterStatistics getStatistics() {
        return statistics;
    }

    public void setMatchScoringScheme(MatchScoringScheme scheme) {
        this.matchScoringScheme = scheme;
    }

    public MatchScoringScheme getMatchScoringScheme() {
        return matchScoringScheme;
    }

    /**
     * Text is the main sequence's own size description, then " reference sequence, " or "
     * consensus sequence, ", then a match summary. From statistics version 1 on, pairs are
     * reported as reads: 3 paired and 7 other matches give "6 reads in pairs, " followed by the
     * single-read count text; older statistics only give the match count.
     */
    public final String getSizeDescription() {
        final String matchCountString;
        if (1 <= getStatistics().getVersion()) {
            final int pairedCount = getStatistics().getPairedEndCount();
            final int singleCount = getMatchCount() - pairedCount;
            if (pairedCount == 0) {
                matchCountString = StringTools.getCountString(singleCount, "single read", "%,d");
            } else if (singleCount == 0) {
                // Each paired-end match stands for two reads, hence the factor 2.
                matchCountString = String.format("%,d reads in pairs", 2 * pairedCount);
            } else {
                matchCountString = String.format("%,d reads in pairs, %s", 2 * pairedCount,
                        StringTools.getCountString(singleCount, "single read", "%,d"));
            }
        } else {
            matchCountString = StringTools.getCountString(getMatchCount(), "match", "%,d");
        }
        return mainSequence.getSizeDescription() +
                (consensus == null ? " consensus" : " reference") + " sequence, " + matchCountString;
    }

    public Sequence getMainSequence() {
        return mainSequence;
    }

    /**
     * Invalidates the global alignment first, then moves the container link from the old sequence
     * to the new one. The edit records the old sequence so undo can call this method again with
     * it. A null sequence is accepted here and only unhooks the old one.
     */
    public void setMainSequence(Sequence mainSequence) {
        invalidateGlobalAlignment();
        final Sequence oldMainSequence = this.mainSequence;
        if (oldMainSequence != null) {
            oldMainSequence.setContainerObject(null);
        }
        if (mainSequence != null) {
            mainSequence.setContainerObject(this);
        }
        this.mainSequence = mainSequence;
        postEdit(new SetMainSequenceEdit(oldMainSequence));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
        getObjectHolder().updateCache(this);
    }

    /**
     * Appends without an undo edit or event; the new group is reached through read group index
     * equal to its list position plus one, as getReadGroup expects.
     */
    void addReadGroup(ReadGroup readGroup) {
        readGroups.add(readGroup);
    }

    /**
     * Only a MutableScatteredLocalAlignment is accepted as a non-null consensus; other types throw
     * IllegalArgumentException. Null removes the consensus, after which the cluster counts as de
     * novo and getConsensus returns null. The global alignment is left as it is.
     */
    public void setConsensus(LocalAlignment consensus) {
        final MutableScatteredLocalAlignment oldConsensus = this.consensus;
        if (oldConsensus != null) {
            oldConsensus.setContainerObject(null);
        }
        if (consensus != null) {
            if (!(consensus instanceof MutableScatteredLocalAlignment)) {
                throw new IllegalArgumentException("consensus must be a MutableScatteredLocalAlignment");
            }
            consensus.setContainerObject(this);
        }
        this.consensus = (MutableScatteredLocalAlignment) consensus;
        if (this.consensus != null) {
            // Index -2 marks the consensus; matches carry their list position instead.
            this.consensus.setIndex(-2);
        }
        postEdit(new SetConsensusEdit(oldConsensus));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
        getObjectHolder().updateCache(this);
    }

    /**
     * Returns the shared facade, or null when there is no consensus.
     */
    public SequenceClusterConsensus getConsensus() {
        return (consensus == null) ? null : sequenceClusterConsensus;
    }

    public int getMatchCount() {
        final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        return matches.size();
    }

    /**
     * Counts reads, not matches: each paired-end match adds two. With 3 paired and 7 single
     * matches the result is 2*3 + 7 = 13. The long sum is cast to int.
     */
    public int getReadCount() {
        final BasicSequenceAccessor bsa = getBasicSequenceAccessor();
        return (int) (2 * bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2) +
            bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
    }

    /**
     * Storing the index on the match lets getMatchNumber check it later without a scan.
     */
    public LocalAlignment getMatch(int index) {
        final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final MutableScatteredLocalAlignment pla = matches.get(index);
        // remember the index on the match for faster lookups
        pla.setIndex(index);
        return pla;
    }

    /**
     * Wraps the list that checkOutMatches holds at the time of the call.
     */
    public List<ScatteredLocalAlignment> getMatches() {
        final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        return new IndexingMatchList(matches);
    }

    public Iterator<ScatteredLocalAlignment> iterator() {
        return getMatches().iterator();
    }

    /**
     * Fast path: a match contained here carries its last known index, which is confirmed by
     * fetching the match at that index and comparing with equals. If that fails, or the match
     * belongs elsewhere, the lookup falls back to the id.
     */
    public int getMatchNumber(ScatteredLocalAlignment match) {
        if (match.getContainerObject() == this && match instanceof MutableScatteredLocalAlignment) {
            final int index = ((MutableScatteredLocalAlignment) match).getIndex();
            if (getMatch(index).equals(match)) {
                return index;
            }
        }
        return getMatchNumber(match.getId());
    }

    /**
     * First tries the index stored as a transient annotation on a cached object, accepting it only
     * if it is in range and the match there still has this id. Otherwise scans all matches in
     * order and returns -1 when none has the id.
     */
    public int getMatchNumber(String id) {
        final ClcObject cached = UsageCache.getInstance().getCached(id);
        // Only an object contained in this cluster can carry an index annotation that refers to
        // this cluster's list.
        if (cached != null && cached.getContainerObject() == this) {
            Integer annotation = (Integer) cached.getTransientAnnotation(LazySequenceCluster.MATCH_INDEX_KEY);
            if (annotation != null) {
                int result = annotation;
                if (0 <= result && result < getMatchCount() && getMatch(result).getId().equals(id)) {
                    return result;
                }
            }
        }

        final IoList<MutableScatteredLocalAlignment> list = checkOutMatches();
        for (int i = 0, n = list.size(); i < n; i++) {
            final MutableScatteredLocalAlignment pla = list.get(i);
            // Every visited match gets its current position written as index, which speeds up
            // later lookups of those matches too.
            pla.setIndex(i);
            if (pla.getId().equals(id)) {
                pla.getSequence();  // cache sequence after this search
                return i;
            }
        }
        return -1;
    }

    public List<ReadGroup> getReadGroups() {
        return Collections.unmodifiableList(readGroups);
    }

    /**
     * Checks the main sequence, then the consensus, then the matches via getMatchNumber, and
     * returns null when no object has the id. The main sequence is dereferenced without a check,
     * so it must be set.
     */
    public Sequence getContainedObjectById(String id) {
        if (mainSequence.getId().equals(id)) {
            return mainSequence;
        }

        if (consensus != null && consensus.getId().equals(id)) {
            return consensus.getSequence();
        }

        int index = getMatchNumber(id);
        return (index < 0) ? null : getMatch(index).getSequence();
    }

    /**
     * Appends at the end (match number -1) and marks the match as foreign; any alignment that is
     * not a MutableScatteredLocalAlignment fails the cast with ClassCastException.
     */
    public void addMatch(ScatteredLocalAlignment match) {
        addMatch(-1, (MutableScatteredLocalAlignment) match, true);
    }

    /**
     * Inserts at matchNumber, or appends when it is -1, and stores the final position as the
     * match's index before checking the list in. AddMatchEdit redo and RemoveMatchUndo undo call
     * this with foreign false and the recorded position, so the match returns to the same place.
     */
    private void addMatch(int matchNumber, MutableScatteredLocalAlignment match, boolean foreign) {
        final MutableScatteredLocalAlignment pla = match;
        invalidateGlobalAlignment();
        pla.setContainerObject(this, foreign);

        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

        if (matchNumber == -1) {
            pla.setIndex(matches.size());
            matches.add(pla);
        } else {
            pla.setIndex(matchNumber);
            matches.add(matchNumber, pla);
        }
        matchesLazyReference.checkIn(matches);

        // The recorded index lets undo remove exactly this match again.
        postEdit(new AddMatchEdit(pla.getIndex(), match));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    /**
     * Checks every element's type before changing anything, so a wrong type leaves the cluster
     * untouched. Matches are appended in order with consecutive indexes, and the edit records the
     * old size so undo can remove everything from that position to the end.
     */
    public void addMatches(List<ScatteredLocalAlignment> matches) {
        for (ScatteredLocalAlignment match : matches) {
            if (!(match instanceof MutableScatteredLocalAlignment)) {
                throw new IllegalArgumentException("Cannot add LocaAlignment which is not an ScatteredLocalAlignmentInner");
            }
        }

        invalidateGlobalAlignment();

        final ClcObjectIoList<MutableScatteredLocalAlignment> internalMatches = checkOutMatches();
        final int matchesBeforeAdd = internalMatches.size();
        for (ScatteredLocalAlignment sla : matches) {
            MutableScatteredLocalAlignment match = (MutableScatteredLocalAlignment) sla;
            match.setContainerObject(this, true);
            match.setIndex(internalMatches.size());
            internalMatches.add(match);

        }
        matchesLazyReference.checkIn(internalMatches);

        postEdit(new AddMatchesEdit(matchesBeforeAdd, matches));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    /**
     * Sorts in place and invalidates the global alignment without installing a new one; no undo
     * edit is posted for the sort.
     */
    public void sortMatches(final Comparator<? super ScatteredLocalAlignment> comparator, final Activity pm)
            throws InterruptedException {
        invalidateGlobalAlignment();
        ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        matches.sort(comparator, pm);
        matchesLazyReference.checkIn(matches);
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    /**
     * Creates the new global alignment before sorting. Its constructor receives the
     * AtomicReference, and the visitor found in it afterwards is passed to the sort, or, when the
     * matches are already sorted, run over the list in one pass. Only then are the matches and the
     * alignment checked in.
     */
    void sortMatchesAndInstallGlobalAlignment(Comparator<? super ScatteredLocalAlignment> comparator,
            boolean  matchesAreAlreadySorted,
            Activity activity) throws InterruptedException {
        invalidateGlobalAlignment();
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>> sortingVistorHolder =
                new AtomicReference<>();
        // Sliding collection is only possible for a linear main sequence sorted with the very
        // ALIGNMENT_START_COMPARATOR instance; any other comparator object, even one that orders
        // the same way, turns it off.
        final boolean slidingCollectionPossible = !isCircular() &&
                comparator == SequenceClusterTools.ALIGNMENT_START_COMPARATOR;
        final LazySequenceClusterGlobalAlignment globalAlignment = new LazySequenceClusterGlobalAlignment(this,
                globalAlignmentLazyReference, sortingVistorHolder, null, slidingCollectionPossible);

        if (matchesAreAlreadySorted) {
            IoList.SortingVisitor<ScatteredLocalAlignment> sortingVisitor = sortingVistorHolder.get();
            IoListTools.visitSortingVisitor(matches, sortingVisitor, activity);
        } else {
            matches.sort(comparator, sortingVistorHolder.get(), activity);
        }
        matchesLazyReference.checkIn(matches);
        globalAlignmentLazyReference.checkIn(globalAlignment);
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }


    /**
     * The returned handle sorts and installs the global alignment alone when crm is null, and the
     * global alignment plus consensus otherwise, using the crm and annotateConflicts captured
     * here.
     */
    MatchListUpdateHandle createUpdateHandle(final ConflictResolutionMode crm, final boolean annotateConflicts) {
        return new MatchListUpdateHandle() {

            public MatchList getMatchList() {
                return LazySequenceCluster.this;
            }

            public MatchListUpdateSession createUpdateSession() {
                return new MatchListUpdateSessionImpl(matchesLazyReference);
            }

            public void sortMatchesAndInstallDerivatives(Comparator<? super ScatteredLocalAlignment> comparator,
                                                         Target<ScatteredLocalAlignment> target,
                                                         Activity activity) throws InterruptedException {
                if (crm == null) {
                    sortMatchesAndInstallGlobalAlignment(comparator, false, activity);
                } else {
                    sortMatchesAndInstallGlobalAlignmentAndConsensus(comparator, crm, annotateConflicts,
                            false, activity);
                }
                // After sorting, every match is put into the target in the new order; a null
                // target or the shared null target skips the loop.
                if (target != null && target != Targets.<ScatteredLocalAlignment>nullTarget()) {
                    for (ScatteredLocalAlignment match : LazySequenceCluster.this) {
                        target.put(match);
                    }
                }
            }
        };
    }

    public void sortMatchesAndInstallGlobalAlignment(
            Comparator<? super ScatteredLocalAlignment> comparator, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        sortMatchesAndInstallGlobalAlignment(comparator, false, activity);
    }

    /**
     * Follows the same steps as the global-alignment-only variant, with a consensus collector
     * attached to the new global alignment. Progress is split 80% for sorting and 20% for
     * installing the consensus, which runs once matches and alignment are checked in.
     */
    void sortMatchesAndInstallGlobalAlignmentAndConsensus(
            Comparator<? super ScatteredLocalAlignment> comparator,
            ConflictResolutionMode conflictResolutionMode,
            boolean annotateConflicts,
            boolean matchesAreAlreadySorted,
            Activity activity) throws InterruptedException {
        invalidateGlobalAlignment();
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>> sortingVistorHolder =
                new AtomicReference<>();
        final boolean slidingCollectionPossible = !isCircular() &&
                comparator == SequenceClusterTools.ALIGNMENT_START_COMPARATOR;
        final ConsensusCollector consensusCollector =
                SequenceClusterConsensusTools.createConsensusCollector(
                        conflictResolutionMode, slidingCollectionPossible, annotateConflicts,
                        TraceDataTools.hasOnlyTraceData(this));
        final LazySequenceClusterGlobalAlignment globalAlignment = new LazySequenceClusterGlobalAlignment(this,
                globalAlignmentLazyReference, sortingVistorHolder, consensusCollector, slidingCollectionPossible);

        // For input already in order, the visitor is run over the list without sorting it again.
        if (matchesAreAlreadySorted) {
            IoList.SortingVisitor<ScatteredLocalAlignment>  sortingVisitor = sortingVistorHolder.get();
            IoListTools.visitSortingVisitor(matches, sortingVisitor, activity.getChildActivity(0.8));
        } else {
            matches.sort(comparator, sortingVistorHolder.get(), activity.getChildActivity(.8));
        }
        matchesLazyReference.checkIn(matches);
        globalAlignmentLazyReference.checkIn(globalAlignment);
        // the matches have been installed now
        consensusCollector.installConsensus(this, activity.getChildActivity(.2));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    public void sortMatchesAndInstallGlobalAlignmentAndConsensus(
            Comparator<? super ScatteredLocalAlignment> comparator,
            ConflictResolutionMode conflictResolutionMode,
            boolean annotateConflicts, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        sortMatchesAndInstallGlobalAlignmentAndConsensus(comparator, conflictResolutionMode,
                annotateConflicts, false, activity);
    }

    /**
     * Runs the modifier over the matches from start to end, giving it one MatchAccess per match
     * that records whether anything changed and which indexes must go. shouldUndo is read once
     * before the loop and chooses the access type for all matches. Removals happen after the loop.
     */
    public void modifyMatches(final MatchModifier modifier, int start, int end, Activity activity) throws InterruptedException {
        // the alignment is only invalidated if some match was changed
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        // Filled by MatchAccessInner.remove with the index of each match to be removed.
        final List<Integer> removedIndices = new ArrayList<>();
        final SingleBool someMatchChanged = new SingleBool(false);

        final boolean shouldUndo = shouldUndo();
        // The finally block resets the flag even when the modifier throws.
        isDoingBulkUpdate = true;
        try {
            matches.modifyAll(new IoList.Modifier<MutableScatteredLocalAlignment, MutableScatteredLocalAlignment>() {
                public MutableScatteredLocalAlignment modify(int index, MutableScatteredLocalAlignment match) {
                    final MatchAccessInner matchAccess;
                    if (shouldUndo) {
                        matchAccess = new UndoableMatchAccess(someMatchChanged, match, index, removedIndices);
                    } else {
                        matchAccess = new NotUndoableMatchAccess(someMatchChanged, match, index, removedIndices);
                    }
                    modifier.modifyMatch(matchAccess);
                    return matchAccess.getMatch();
                }
            }, start, end, activity);
        } finally {
            isDoingBulkUpdate = false;
        }
        if (someMatchChanged.b) {
            invalidateGlobalAlignment();
        }
        // starting with largest positions because removal of smaller positions invalidates indexes
        for (int i = removedIndices.size() - 1; i >= 0; i--) {
            // With removedIndices [2, 5], index 5 is removed first, so index 2 still points to the
            // right match when its turn comes.
            final int indexToRemove = removedIndices.get(i);
            if (shouldUndo) {
                // removeMatch() posts an undoable edit
                removeMatch(indexToRemove);
            } else {
                // Without undo the list is changed directly, so no per-match event or edit is
                // posted.
                matches.remove(indexToRemove);
            }
        }

        matchesLazyReference.checkIn(matches);
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    /**
     * Pairs a removed match with its position in the list before filtering, which
     * FilterMatchesUndo uses to put it back.
     */
    private static class RemovedMatch {
        private int index;
        private MutableScatteredLocalAlignment match;

        public RemovedMatch(int index, MutableScatteredLocalAlignment match) {
            this.index = index;
            this.match = match;
        }
    }

    /**
     * Keeps only the matches the filter accepts. Each rejected match loses this cluster as
     * container and, when undo is on, is recorded with its position before filtering. Returns
     * whether anything was removed.
     */
    public boolean filterMatches(final IoList.Filter<ScatteredLocalAlignment> filter){
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

        final boolean shouldUndo = shouldUndo();
        final List<RemovedMatch> undoMatches = shouldUndo ? new ArrayList<RemovedMatch>() : null;

        final SingleBool someMatchRemoved = new SingleBool(false);

        matches.filter(new IoList.Filter<MutableScatteredLocalAlignment>() {
            // Counts every visited match, kept or not, so it equals the position before filtering
            // as long as accept sees the elements in list order.
            int index = 0;
            public boolean accept(final MutableScatteredLocalAlignment match) {
                final boolean accept = filter.accept(match);
                if (!accept) {
                    if (undoMatches != null) {
                        undoMatches.add(new RemovedMatch(index, match));
                    }
                    match.setContainerObject(null);
                    someMatchRemoved.b = true;
                }
                ++index;
                return accept;
            }
        }, null);
        if (someMatchRemoved.b) {
            invalidateGlobalAlignment();
        }
        if (shouldUndo) {
            // The edit is posted even when nothing was removed; its undo then inserts nothing.
            postEdit(new FilterMatchesUndo(undoMatches));
        }
        matchesLazyReference.checkIn(matches);
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
        return someMatchRemoved.b;
    }

    /**
     * Accepts only pure reorderings: the permutation must cover exactly the current number of
     * matches and insert or remove none, otherwise IllegalArgumentException. Undo applies the
     * inverse permutation through this same method.
     */
    public void rearrangeMatches(Permutation permutation) {
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        if (permutation.getOldLength() != matches.size()) {
            throw new IllegalArgumentException(
                    String.format("permutation has invalid size (should be %s): %s", matches.size(), permutation.getOldLength()));
        }
        if (0 < permutation.getInsertCount() || 0 < permutation.getRemoveCount()) {
            throw new IllegalArgumentException("permutation is not allowed to insert or remove matches: " + permutation);
        }
        invalidateGlobalAlignment();
        permutation.permute(matches);
        matchesLazyReference.checkIn(matches);
        postEdit(new RearrangeMatchesEdit(this, permutation));
        setDirty(true);
        fireEvent(new SequenceClusterChangedEvent(this));
    }

    /**
     * Reverse-complements the whole mapping. Gaps and conflict annotations are read from the
     * current global alignment first, since the alignment is invalidated before anything moves.
     * Then the main sequence, the consensus and every match are reversed and the list order
     * flipped, the annotations are flipped and added back, and a new global alignment is
     * installed.
     */
    public void reverse(Activity pm) throws InterruptedException {
        // the whole reversal is posted as a single undoable edit at the end
        final boolean wasDirty = isDirty();
        startEventBlock();
        startNoUndoBlock();

        // conflict annotations live on the consensus if there is one, else on the main sequence
        final Sequence conflictAnnotatedSequence;
        final ClusterSpecialLocator locator;
        if (consensus == null) {
            conflictAnnotatedSequence = mainSequence;
            locator = ClusterSpecialLocator.MAIN;
        }  else {
            conflictAnnotatedSequence = consensus.getSequence();
            locator = ClusterSpecialLocator.CONSENSUS;
        }

        // Indexer over the sequence chosen above, used to collect the conflict and resolved
        // annotations between alignment position 0 and the alignment length.
        final BasicIndexer indexer = new DefaultBasicIndexer(new SequenceClusterIndexer(this, true),
                (SequenceLocator) locator, 0);

        // The gaps array is cloned, then each entry is reduced by its own index: entries 3, 4 and
        // 8 become 3, 3 and 6.
        final int[] gaps = getGlobalAlignment().getGaps().clone();
        for (int i = 0; i < gaps.length; i++) {
            gaps[i] -= i;
        }
        final List<Feature> conflictAnnotations = new ArrayList<>(SequenceClusterConflictTools.getConflictAnnotations(indexer, 0, getGlobalAlignment().getLength(false)));
        final List<Feature> resolvedAnnotations = new ArrayList<>(SequenceClusterConflictTools.getResolvedAnnotations(indexer, 0, getGlobalAlignment().getLength(false)));
        // Everything needed from the old alignment has been read at this point.
        invalidateGlobalAlignment();
        conflictAnnotatedSequence.removeFeatures(conflictAnnotations);
        conflictAnnotatedSequence.removeFeatures(resolvedAnnotations);
        // the removed annotations are added again after reversal

        mainSequence.reverseComplement();
        final int mainLength =  mainSequence.getLength();

        if (consensus != null) {
            // The consensus keeps its marker index -2 while it is reversed with the new main
            // length and the adjusted gaps.
            consensus.reverse(mainLength, -2, gaps);
        }

        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final int matchCount = matches.size();
        matches.modifyAll(new IoList.Modifier<MutableScatteredLocalAlignment, MutableScatteredLocalAlignment>() {
                    public MutableScatteredLocalAlignment modify(int index, MutableScatteredLocalAlignment match) {
                        // Each match receives the index it will have once the list order is
                        // reversed below: with 5 matches, the match at 0 gets 4 and the one at 4
                        // gets 0.
                        match.reverse(mainLength, matchCount - index - 1, gaps);
                        return match;
                    }
                },
                0, matches.size(), pm == null ? null : pm.getChildActivity(0.45));
        // This pass and the modifyAll pass before it each take 45% of the progress.
        matches.reverse(pm == null ? null : pm.getChildActivity(0.45));
        matchesLazyReference.checkIn(matches);

        final int n = conflictAnnotations.size();
        for (int i = 0; i < n; i++) {
            final Feature conflictAnnotation =  conflictAnnotations.get(i);
            SequenceClusterConflictTools.reverseComplementConflictAnnotation(this, conflictAnnotation);
        }
        conflictAnnotatedSequence.addFeatures(conflictAnnotations);

        final int n1 = resolvedAnnotations.size();
        for (int i = 0; i < n1; i++) {
            final Feature resolvedAnnotation = resolvedAnnotations.get(i);
            SequenceClusterConflictTools.reverseComplementConflictAnnotation(this, resolvedAnnotation);
        }
        conflictAnnotatedSequence.addFeatures(resolvedAnnotations);

        // A null pm becomes NullActivity inside installGlobalAlignment.
        installGlobalAlignment(pm);
        
        endNoUndoBlock();
        fireEvent(new SequenceClusterChangedEvent(this));
        endEventBlock();
        // If the cluster was clean before, the dirty mark left by the internal changes is cleared;
        // it is set again below together with posting the edit.
        if (!wasDirty) {
            setDirty(false);

        }
        // One edit, posted outside the no-undo block, stands for the whole reversal.
        postEdit(new ReverseEdit(this));
        setDirty(true);
        if (pm != null) {
            pm.setProgress(1);
        }
    }


    /**
     * Removes by position and posts an edit holding the match and that position, so undo
     * re-inserts it at the same place. The edit captures the match's sequence before the match
     * loses this cluster as container.
     */
    public void removeMatch(int matchIndex) {
        invalidateGlobalAlignment();

        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final MutableScatteredLocalAlignment match = matches.remove(matchIndex);
        matchesLazyReference.checkIn(matches);

        postEdit(new RemoveMatchUndo(matchIndex, match));
        match.setContainerObject(null);
        fireEvent(new SequenceClusterChangedEvent(this));
        setDirty(true);
    }

    /**
     * Returns the previous start; the edit, event and dirty mark happen only when the value really
     * changes. The undo class calls this method with the stored value and keeps what it returns,
     * so each undo or redo swaps the two values.
     */
    private int setConsensusMainStartPosition(int startPos){
        int oldStartPosition = consensus.setMainStartPosition(startPos);
        if (startPos != oldStartPosition) {
            postEdit(new ConsensusMainStartPositionUndo(oldStartPosition));
            fireEvent(new SequenceClusterChangedEvent(this));
            setDirty(true);
        }
        return oldStartPosition;
    }

    /**
     * Same contract as setConsensusMainStartPosition, for the match start of the consensus.
     */
    private int setConsensusMatchStartPosition(int startPos){
        int oldStartPosition = consensus.setMatchStartPosition(startPos);
        if (startPos != oldStartPosition) {
            postEdit(new ConsensusMatchStartPositionUndo(oldStartPosition));
            fireEvent(new SequenceClusterChangedEvent(this));
            setDirty(true);
        }
        return oldStartPosition;
    }

    /**
     * Both residue arrays must have the same length. The edit from doChangeConsensusAlignment is
     * posted inside one named undo and event block. The return value reports whether the consensus
     * is null when the change is done.
     */
    private boolean changeConsensusAlignment(int startPos,int endPos,boolean[] newMainResidues, boolean[] newMatchResidues){
        if (newMainResidues.length != newMatchResidues.length) {
            throw new IllegalArgumentException("Replacing residue arrays should have the same length");
        }
        startUndoAndEventBlock("change local alignment");
        final UndoableEdit edit = doChangeConsensusAlignment(startPos, endPos, newMainResidues, newMatchResidues);
        if (edit != null) {
            postEdit(edit);
        }
        endUndoAndEventBlock();
        fireEvent(new SequenceClusterChangedEvent(this));
        setDirty(true);
        // true if there is no consensus
        return consensus == null;
    }



    /**
     * Replaces alignment columns startPos to endPos of the consensus with the given flags, where
     * true is a residue and false a gap in the main or match row. When the change touches the
     * consensus start or end with a gap, leading and trailing match-gap columns are cut from the
     * new arrays and the main start moves forward. Returns the undo edit, or null when undo is
     * off.
     */
    private UndoableEdit doChangeConsensusAlignment(int startPos, int endPos, boolean[] newMainResidues, boolean[] newMatchResidues) {
        final int len = newMainResidues.length;
        int startMatchGaps = 0;
        int startBothGaps = 0;
        int offset = 0;
        if (len > 0) {
            // Trimming only applies when the first new column sits at the consensus start with a
            // gap in either row, or the last column sits at its end with a gap in either row.
            if ((startPos == 0 && (!newMainResidues[0] || !newMatchResidues[0])) ||
                    (endPos == consensus.getMatchLength() && (!newMainResidues[len - 1] || !newMatchResidues[len - 1]))) {
                if (startPos == 0) {
                    // Example: startPos 0 with columns (main, match) = (residue, gap), (gap, gap),
                    // (residue, residue) gives startMatchGaps 1 and startBothGaps 1, so only the
                    // last column is kept and the main start moves forward by 1.
                    for (int i = 0; i < newMainResidues.length; i++) {
                        if (!newMainResidues[i] && !newMatchResidues[i]) {
                            ++startBothGaps;
                            ++offset;
                        } else if (newMatchResidues[i]) {
                            if (!newMainResidues[i]) {
                                startBothGaps -= offset;
                            }
                            break;
                        } else {
                            ++startMatchGaps;
                            offset = 0;
                        }
                    }
                }
                int startGap = startMatchGaps;
                int endGap = 0;
                // The end and extension handling only runs when the new match row keeps some
                // residue or the change does not begin at 0.
                if (ArrayTools.countOccurrences(newMatchResidues, true) > 0 || startPos != 0) {
                    // Trailing columns with a match gap are counted only when the change reaches
                    // the end of the consensus.
                    if (startGap < len && endPos == consensus.getMatchLength()) {
                        for (int i = newMainResidues.length - 1; i >= 0 && !newMatchResidues[i]; i--) {
                            ++endGap;
                        }
                    }
                    // When every new column is a leading match gap at position 0, the trimming
                    // continues past endPos into the existing alignment: following columns with a
                    // match gap are counted too and endPos advances until a match residue is
                    // found.
                    if (startGap == len) {
                        if (startPos == 0) {
                            // drag to consensus start
                            MovableIntegerIterator mainIter = consensus.getMainSequencePositionIterator();
                            MovableIntegerIterator matchIter = consensus.getMatchSequencePositionIterator();
                            mainIter.moveTo(endPos);
                            matchIter.moveTo(endPos);
                            while (mainIter.hasNext()) {
                                final int mainPos = mainIter.next();
                                final int matchPos = matchIter.next();
                                if (mainPos < 0 && matchPos < 0) {
                                    ++startBothGaps;
                                } else if (matchPos < 0)  {
                                    ++startMatchGaps;
                                } else {
                                    break;
                                }
                                ++endPos;
                            }
                        }
                    } else if (endGap == len) {
                        MovableIntegerIterator mainIter = consensus.getMainSequencePositionIterator();
                        MovableIntegerIterator matchIter = consensus.getMatchSequencePositionIterator();
                        while (startPos > 0) {
                            mainIter.moveTo(startPos - 1);
                            matchIter.moveTo(startPos - 1);
                            final int matchPos = matchIter.next();
                            if (matchPos < 0) {
                                --startPos;
                            } else {
                                break;
                            }
                        }
                    }
                }
                // The kept part starts after the leading match-gap and both-gap columns and stops
                // before the trailing match-gap columns.
                final int newLen = len - startGap - startBothGaps - endGap;
                boolean[] tmp = new boolean[newLen];
                System.arraycopy(newMainResidues, startGap + startBothGaps, tmp, 0, newLen);
                newMainResidues = tmp;
                tmp = new boolean[newLen];
                System.arraycopy(newMatchResidues, startGap + startBothGaps, tmp, 0, newLen);
                newMatchResidues = tmp;
                // Leading columns with a main residue but a match gap are dropped, so the main
                // start moves forward by their count.
                consensus.setMainStartPosition(consensus.getMainStartPosition() + startMatchGaps);
                consensus.setMatchStartPosition(consensus.getMatchStartPosition());
            }
        }
        // The old flags of the replaced range are read from the position iterators, where a
        // negative position marks a gap, so undo can restore them.
        final boolean[] oldMain = new boolean[endPos - startPos];
        MovableIntegerIterator mainIt = consensus.getMainSequencePositionIterator();
        mainIt.moveTo(startPos);
        for (int i = 0; i < oldMain.length; i++) {
            oldMain[i] = mainIt.next() >= 0;
        }

        final boolean[] oldMatch = new boolean[endPos - startPos];
        MovableIntegerIterator matchIt = consensus.getMatchSequencePositionIterator();
        matchIt.moveTo(startPos);
        for (int i = 0; i < oldMatch.length; i++) {
            oldMatch[i] = matchIt.next() >= 0;
        }

        consensus.replacePositions(startPos, endPos, newMainResidues, newMatchResidues);
        if (shouldUndo()) {
            // The edit records startMatchGaps as the main start change and 0 for the match start,
            // matching the shift made above.
            return new ChangeConsensusAlignmentUndo(startPos, startMatchGaps, 0, oldMain, oldMatch,
                    newMainResidues, newMatchResidues);
        } else {
            return null;
        }
    }

    /**
     * Replaces the match at matchIndex by its realignment into child alignments split at the given
     * read positions; there must be exactly one more child than separators, and children may be
     * null. On a circular main sequence the child starts are first brought into one round and the
     * read is checked not to wrap more than once.
     */
    public void realign(int matchIndex, BasicLocalAlignment[] childAlignments, int[] childSeparators) {
        if (childAlignments.length != childSeparators.length +  1) {
            throw new IllegalArgumentException("child alignment count/child separator count mismatch: "+childAlignments.length + "/" + childSeparators.length);
        }

        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final MutableScatteredLocalAlignment oldMatch = matches.get(matchIndex);

        if (isCircular()) {
            // child alignments are expected in order; if a child would start before the main sequence
            // start, all children are shifted by +mainLength

            final int mainLength = mainSequence.getLength();

            for (int i = 0; i < childAlignments.length; i++) {
                if (childAlignments[i] != null) {
                    final int mainStart = childAlignments[i].getMainStartPosition();
                    final int matchStart = childAlignments[i].getMatchStartPosition();
                    // Read bases before this child's match start, counted from the start of its
                    // segment, which is the previous separator or 0 for the first child. Example:
                    // separator 50 and match start 53 give a prefix of 3.
                    final int matchPrefixLength = matchStart - (i == 0 ? 0 : childSeparators[i - 1]);
                    // If the prefix would reach before main position 0, every child is moved one
                    // round forward, and the loop stops after that first shift.
                    if (mainStart < matchPrefixLength) {
                        for (int j = 0; j < childAlignments.length; j++) {
                            if (childAlignments[j] != null) {
                                childAlignments[j] = new BasicLocalAlignmentImpl(childAlignments[j],
                                        childAlignments[j].getMainStartPosition() + mainLength, childAlignments[j].getMatchStartPosition());
                            }
                        }
                        break;
                    }
                } 
            }
            // A placement whose children all start, prefix included, at mainLength or beyond is
            // moved back one round. Example with mainLength 1000: children starting at 1010 and
            // 1200 with prefix 0 move to 10 and 200.
            boolean allChildrenBeyondFirstRound = true;
            for (int i = 0; i < childAlignments.length; i++) {
                if (childAlignments[i] != null) {
                    final int mainStart = childAlignments[i].getMainStartPosition();
                    final int matchStart = childAlignments[i].getMatchStartPosition();
                    final int matchPrefixLength = matchStart - (i == 0 ? 0 : childSeparators[i - 1]);
                    if (mainStart - matchPrefixLength < mainLength) {
                        allChildrenBeyondFirstRound = false;
                        break;
                    }
                }
            }
            if (allChildrenBeyondFirstRound) {
                for (int i = 0; i < childAlignments.length; i++) {
                    if (childAlignments[i] != null) {
                        childAlignments[i] = new BasicLocalAlignmentImpl(childAlignments[i],
                        childAlignments[i].getMainStartPosition() - mainLength, childAlignments[i].getMatchStartPosition());
                    }
                }
            }

            // check that the combined read placement covers no more than the main sequence length
            int minMainPosCovered = mainLength;
            int maxMainPosCovered = 0;
            for (int i = 0; i < childAlignments.length; i++) {
                if (childAlignments[i] != null) {
                    final int matchPrefixLength = childAlignments[i].getMatchStartPosition() - (i == 0 ? 0 : childSeparators[i - 1]);
                    // The suffix runs from the child's match end to the next separator, or to the
                    // read length for the last child.
                    final int matchSuffixLength = (i == childSeparators.length ? oldMatch.getBasicSequence().getLength() : childSeparators[i]) - childAlignments[i].getMatchEndPosition();

                    final int mainStartWithPrefix = childAlignments[i].getMainStartPosition() - matchPrefixLength;
                    final int mainEndWithSuffix = childAlignments[i].getMainEndPosition() + matchSuffixLength;
                    minMainPosCovered = Math.min(mainStartWithPrefix, minMainPosCovered);
                    maxMainPosCovered = Math.max(mainEndWithSuffix, maxMainPosCovered);
                }
            }
            // Example with mainLength 1000: a read covering main positions 900 to 1000 in one
            // child and 1050 to 1950 in another spans 1050 and is rejected.
            if (mainLength < maxMainPosCovered - minMainPosCovered) {
                throw new IllegalArgumentException("Multi-wrapping detected during realignment");
            }
        }

        final MutableScatteredLocalAlignment newMatch = oldMatch.realign(childAlignments, childSeparators);
        // The edit keeps the old match so undo can swap it back into the same position.
        if (shouldUndo()) {
            postEdit(new RealignEdit(matchIndex, oldMatch));
        }
        matches.set(matchIndex, newMatch);
        matchesLazyReference.checkIn(matches);
        invalidateGlobalAlignment();
        fireEvent(new SequenceClusterChangedEvent(this));
        setDirty(true);
    }

    /**
     * Reference that owns the stored match list. Its eagerMatches hold the matches of an
     * old-format value while the list has no id, and restoreState replaces the whole reference for
     * the current format.
     */
    MatchesLazyReference matchesLazyReference;

    /**
     * Lazy reference for the global alignment. On load it yields the eager alignment handed over
     * by restoreState, at most once, and otherwise a NullGlobalAlignment, so getGlobalAlignment
     * builds a new one on first use.
     */
    private final class GlobalAlignmentLazyReference extends LazyReference<GlobalAlignment> {
        private static final long serialVersionUID = 1;

        GlobalAlignment eagerGlobalAlignment;

        GlobalAlignmentLazyReference(String uniqueId) {
            super(LazySequenceCluster.this, uniqueId);
            eagerGlobalAlignment = null;
        }

        /**
         * Used when restoring a stored reference, so its stored id is kept.
         */
        GlobalAlignmentLazyReference(String uniqueId, int id) {
            super(LazySequenceCluster.this, uniqueId);
            setId(id);
            eagerGlobalAlignment = null;
        }

        @Override
        protected GlobalAlignment createObject() {
            final GlobalAlignment ga;
            if (eagerGlobalAlignment == null) {
                ga = new NullGlobalAlignment();
            } else {
                ga = eagerGlobalAlignment;
                ((LazySequenceClusterGlobalAlignment) ga).setCluster(LazySequenceCluster.this);
                // let GC get rid of the earlier referred eagerGlobalAlignment
                eagerGlobalAlignment = null;
            }
            // Whichever object is produced gets this reference as its lazy parent when it can take
            // one.
            if (ga instanceof LazyReferenceUser) {
                ((LazyReferenceUser) ga).setLazyReferenceParent(this);
            }
            return ga;
        }
    }


    /**
     * Per-match view given to a MatchModifier inside modifyMatches. remove only records the index
     * for the removal pass after the loop; remove and realign both set the shared flag that makes
     * modifyMatches invalidate the global alignment. realign replaces the held match, which
     * modifyMatches writes back to the list.
     */
    private abstract class MatchAccessInner implements MatchAccess {
        final SingleBool someMatchChanged;
        final int index;
        final List<Integer> removedIndices;
        MutableScatteredLocalAlignment match;

        MatchAccessInner(SingleBool someMatchChanged, MutableScatteredLocalAlignment match, int index, List<Integer> removedIndices) {
            this.someMatchChanged = someMatchChanged;
            this.match = match;
            this.index = index;
            this.removedIndices = removedIndices;
        }
                            
        @Override
        public final int getIndex() {
            return index;
        }

        @Override
        public final MutableScatteredLocalAlignment getMatch() {
            return match;
        }

        @Override
        public final void remove() {
            someMatchChanged.b = true;
            removedIndices.add(index);
        }

        @Override
        public String toString() {
            return "'" + getClass().getSimpleName() + "' extends MatchAccessInner [someMatchChanged=" + someMatchChanged + ", index=" + index
                    + ", removedIndices=" + removedIndices + ", match=" + match + "]";
        }
    }

    /**
     * The edit is built from the match as it is before realignment; modifyMatches then writes the
     * realigned match back at the same index.
     */
    private final class UndoableMatchAccess extends MatchAccessInner {
        private UndoableMatchAccess(SingleBool someMatchChanged, MutableScatteredLocalAlignment match, int index,
                List<Integer> removedIndices) {
            super(someMatchChanged, match, index, removedIndices);
        }

        @Override
        public void realign(BasicLocalAlignment[] childAlignments, int[] childSeparators) {
            someMatchChanged.b = true;
            postEdit(new RealignEdit(index, match));
            match = match.realign(childAlignments, childSeparators);
        }
    }

    /**
     * Same as UndoableMatchAccess but posts no edit.
     */
    private final class NotUndoableMatchAccess extends MatchAccessInner {
        private NotUndoableMatchAccess(SingleBool someMatchChanged, MutableScatteredLocalAlignment match, int index,
                List<Integer> removedIndices) {
            super(someMatchChanged, match, index, removedIndices);
        }

        @Override
        public void realign(BasicLocalAlignment[] childAlignments, int[] childSeparators) {
            someMatchChanged.b = true;
            match = match.realign(childAlignments, childSeparators);
        }
    }




    /**
     * Serializes through a LazySequenceClusterValue. Matches and global alignment are written only
     * as reference ids and unique ids, while the main sequence, consensus, statistics, scoring
     * scheme, read groups and globalAlignmentVersion are written directly.
     */
    public Object writeReplace() throws ObjectStreamException {
        final LazySequenceClusterValue result = new LazySequenceClusterValue();
        super.writeReplaceClcObject(result);

        result.mainSequence = mainSequence;
        result.matchesUniqueId = matchesLazyReference.getUniqueId();
        result.matchesId = matchesLazyReference.getId();
        result.consensus = consensus;
        result.statistics = statistics;
        result.matchScoringScheme = matchScoringScheme;
        result.globalAlignmentUniqueId = globalAlignmentLazyReference.getUniqueId();
        result.globalAlignmentId = globalAlignmentLazyReference.getId();
        result.globalAlignmentVersion = globalAlignmentVersion;

        result.readGroups = readGroups;
        return result;
    }

    /**
     * Accepts two value formats. A SequenceClusterValue carries the matches as an eager list,
     * whose sequences are attached to this cluster and parked in
     * matchesLazyReference.eagerMatches. A LazySequenceClusterValue carries reference ids, from
     * which the lazy references are rebuilt, plus a global alignment when one was stored. Any
     * other type raises AssertionError.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Object obj) throws ObjectStreamException{
        super.restoreStateClcObject((CLCObjectImplValue) obj);
        if (obj instanceof SequenceClusterValue) {
            SequenceClusterValue value = (SequenceClusterValue) obj;
            this.mainSequence = (Sequence) value.mainSequence;

            // set the container objects and permission controllers of the matches' sequences
            for (Iterator<? extends LocalAlignment> it = value.referenceList.iterator(); it.hasNext();){
                LocalAlignment match = it.next();
                // Each read sequence gets this cluster as container and as permission controller,
                // so getDeniedPermissions applies to it.
                match.getSequence().getObjectHolder().setContainerObject(LazySequenceCluster.this,
                        match.getSequence(), false);
                match.getSequence().addPermissionController(LazySequenceCluster.this);
                match.setContainerObject(LazySequenceCluster.this);
            }
            this.matchesLazyReference.eagerMatches = value.referenceList;

        } else if (obj instanceof LazySequenceClusterValue) {
            LazySequenceClusterValue value = (LazySequenceClusterValue) obj;
            this.mainSequence = (Sequence) value.mainSequence;

            final MutableScatteredLocalAlignment consensus = (MutableScatteredLocalAlignment) value.consensus;
            if (consensus != null) {
                this.consensus = consensus;
                // The consensus gets the marker index -2 and is wired to this cluster like the
                // reads above.
                this.consensus.setIndex(-2);
                this.consensus.getSequence().getObjectHolder().setContainerObject(LazySequenceCluster.this,
                        this.consensus.getSequence(), false);
                this.consensus.getSequence().addPermissionController(LazySequenceCluster.this);
                this.consensus.setContainerObject(LazySequenceCluster.this);
            }
            this.matchesLazyReference = new MatchesLazyReference(LazySequenceCluster.this, value.matchesUniqueId,
                    value.matchesId);
            final LazySequenceClusterGlobalAlignment globalAlignment =
                    (LazySequenceClusterGlobalAlignment) value.globalAlignment;
            if (globalAlignment != null) {
                // A stored global alignment goes to the existing reference, which hands it out on
                // first load; without one, a reference carrying the stored ids is built instead.
                this.globalAlignmentLazyReference.eagerGlobalAlignment = globalAlignment;
            } else {
                this.globalAlignmentLazyReference = new GlobalAlignmentLazyReference(value.globalAlignmentUniqueId,
                        value.globalAlignmentId);
            }
            this.globalAlignmentVersion = value.globalAlignmentVersion;
            this.statistics = (DefaultSequenceClusterStatistics) value.statistics;
            this.matchScoringScheme = (MatchScoringScheme) value.matchScoringScheme;
            // A value without read groups leaves the empty list from construction in place.
            if (value.readGroups != null) {
                this.readGroups = (List<ReadGroup>) (List<?>) value.readGroups;
            }
        } else{
            throw new AssertionError("unrecognized value type " + obj.getClass());
        }
        // The main sequence is wired the same way for both formats.
        if (mainSequence != null) {
            mainSequence.getObjectHolder().setContainerObject(LazySequenceCluster.this, mainSequence, false);
            mainSequence.addPermissionController(LazySequenceCluster.this);
        }

    }
    @Override
    public String getClassKey(){
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SimpleSequenceCluster";
    }

    /**
     * Read-only view with the consensus sequence, if any, at index 0, then the main sequence, then
     * one basic sequence per match, mapped on access. The consensus is inserted last at position
     * 0, which is why it ends up first, unlike the special list in getBasicSequenceAccessor.
     */
    @Override
    public List<BasicSequence> getBasicSequences() {
        final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final List<BasicSequence> readList =
                MappedCollections.oneWayMappedList(matches, new Mapper<LocalAlignment, BasicSequence>() {
                    public BasicSequence getMappingOf(LocalAlignment match) {
                        return match.getBasicSequence();
                    }
                });
        List<BasicSequence> result = readList;
        if (mainSequence != null) {
            result = DeltaCollections.additionalElementList(result, 0, mainSequence);
        }
        if (consensus != null) {
            result = DeltaCollections.additionalElementList(result, 0, consensus.getSequence());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * True only for the main sequence and the consensus sequence, compared by identity.
     */
    @Override
    public boolean alwaysSequence(BasicSequence bs) {
        return bs == mainSequence ||
               consensus != null && bs == consensus.getSequence();
    }

    /**
     * Same order as getBasicSequences, but each match maps to its full sequence object.
     */
    @Override
    public List<ClcObject> getContainedObjects() {
        final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        List<ClcObject> readList = MappedCollections.oneWayMappedList(matches, new Mapper<LocalAlignment, ClcObject>() {
            public ClcObject getMappingOf(LocalAlignment match) {
                return match.getSequence();
            }
        });
        List<ClcObject> result = readList;
        if (mainSequence != null) {
            result = DeltaCollections.additionalElementList(result, 0, mainSequence);
        }
        if (consensus != null) {
            result = DeltaCollections.additionalElementList(result, 0, consensus.getSequence());
        }
        return Collections.unmodifiableList(result);
    }


    /**
     * Every sequence that has this cluster as permission controller is denied residue insertion,
     * deletion and change as well as a change of circularity; the arguments are not consulted.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_CHANGE_CIRCULARITY);
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "The sequence is part of the read mapping " + getName();
    }

    /**
     * Deep copy: main sequence, consensus, read groups and every match are copied and attached to
     * the clone, with undo blocked on the clone while it is built. The global alignment is copied
     * from this cluster's, which getGlobalAlignment installs first if needed.
     */
    @Override
    protected ClcObject createObjectInner() {
        final LazySequenceCluster clone = new LazySequenceCluster();
        clone.startNoUndoBlock();
        super.copyFields(clone);
        final Sequence mainClone = (Sequence) mainSequence.createObject();
        mainClone.setContainerObject(clone);
        clone.mainSequence = mainClone;
        if (consensus != null) {
            clone.consensus = (MutableScatteredLocalAlignment) consensus.createObject();
            clone.consensus.setContainerObject(clone);
        }

        clone.matchScoringScheme = matchScoringScheme;

        for (ReadGroup readGroup : readGroups) {
            clone.readGroups.add((ReadGroup)readGroup.createObject());
        }
        final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
        final ClcObjectIoList<MutableScatteredLocalAlignment> cloneMatches = clone.checkOutMatches();
        // Copies each match and attaches it to the clone only when replace pulls the next element.
        final Iterator<MutableScatteredLocalAlignment> cloningIterator = new Iterator<MutableScatteredLocalAlignment>() {
            private final Iterator<MutableScatteredLocalAlignment> inner = matches.iterator();
            public boolean hasNext() {
                return inner.hasNext();
            }

            public MutableScatteredLocalAlignment next() {
                final MutableScatteredLocalAlignment result =  (MutableScatteredLocalAlignment) inner.next().createObject();
                result.setContainerObject(clone);
                return result;
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        // Inserts matches.size() copied elements at position 0 of the clone's list in one call.
        cloneMatches.replace(0, 0, matches.size(), cloningIterator, null);
        clone.matchesLazyReference.checkIn(cloneMatches);

        // The session returned by getGlobalAlignment is cast and copied against the clone's global
        // alignment reference.
        final LazySequenceClusterGlobalAlignment cloneGlobalAlignment = ((LazySequenceClusterGlobalAlignment) getGlobalAlignment())
                .createObject(clone.globalAlignmentLazyReference);
        cloneGlobalAlignment.setCluster(clone);
        clone.globalAlignmentLazyReference.checkIn(cloneGlobalAlignment);
        clone.endNoUndoBlock();
        clone.setDirty(true);
        return clone;
    }

    /**
     * Undo and redo are the same swap: the current main sequence is exchanged with the stored one
     * through setMainSequence.
     */
    private class SetMainSequenceEdit extends ClcUndoableEdit {

        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = 3492102088967117483L;

        private Sequence oldMainSequence;

        public SetMainSequenceEdit(Sequence oldMainSequence) {
            super(LazySequenceCluster.this);
            this.oldMainSequence = oldMainSequence;
        }

        protected void performUndo() throws CannotRedoException {
            Sequence tmp = mainSequence;
            setMainSequence(oldMainSequence);
            oldMainSequence = tmp;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    /**
     * Undo and redo are the same swap of the current consensus with the stored one through
     * setConsensus.
     */
    private class SetConsensusEdit extends ClcUndoableEdit {

        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = 3492102088967117483L;

        private MutableScatteredLocalAlignment oldConsensus;

        public SetConsensusEdit(MutableScatteredLocalAlignment oldConsensus) {
            super(LazySequenceCluster.this);
            this.oldConsensus = oldConsensus;
        }

        protected void performUndo() throws CannotRedoException {
            MutableScatteredLocalAlignment tmp = consensus;
            setConsensus(oldConsensus);
            oldConsensus = tmp;
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    /**
     * Undo removes the match at the recorded position and redo inserts it there again as
     * non-foreign. Undo is refused while the read sequence's usage count is above zero.
     */
    private class AddMatchEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = 3649424161173041457L;

        private MutableScatteredLocalAlignment match;
        private Sequence sequence;
        private int matchIndex;

        public AddMatchEdit(int matchNumber, MutableScatteredLocalAlignment match) {
            super(LazySequenceCluster.this);
            this.matchIndex = matchNumber;
            this.match = match;
            this.sequence = (Sequence) match.getSequence();
        }

        protected void performUndo() throws CannotRedoException {
            removeMatch(matchIndex);
        }

        protected void performRedo() throws CannotRedoException {
            addMatch(matchIndex, match, false);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_INSERT_SEQUENCES;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_DELETE_SEQUENCES;
        }

        @Override
        protected String getReasonForDisallowingUndo() {
            if (0 < sequence.getUsage()) {
                return "Sequence " + sequence.getName() + " is in use and cannot be removed";
            } else {
                return null;
            }
        }

        @Override
        protected Object getPermissionSeeker() {
            return sequence;
        }
    }

    /**
     * Undo removes every match from matchIndexOffset to the current end through modifyMatches, so
     * it relies on the added matches still being last; redo appends the same list again. Undo is
     * refused while any added read is in use.
     */
    private class AddMatchesEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = -2164186909753666240L;

        private List<ScatteredLocalAlignment> matches;
        private int matchIndexOffset;

        /**
         * @param matchIndexOffset index of the first added match in the list of matches
         * @param matches the added matches
         */
        public AddMatchesEdit(int matchIndexOffset, List<ScatteredLocalAlignment> matches) {
            super(LazySequenceCluster.this);
            this.matchIndexOffset = matchIndexOffset;
            this.matches = matches;
        }

        protected void performUndo() throws CannotRedoException {
            try {
                modifyMatches(new MatchModifier() {
                    public void modifyMatch(MatchAccess matchAccess) {
                        matchAccess.remove();
                    }
                }, matchIndexOffset, getMatchCount(), NullActivity.INSTANCE);
            } catch (InterruptedException e) {
                // can't happen with a NullActivity
            }
        }

        protected void performRedo() throws CannotRedoException {
            addMatches(matches);
        }


        @Override
        protected String getReasonForDisallowingUndo() {
            for (ScatteredLocalAlignment match : matches) {
                if (match.hasSequence() && 0 < match.getSequence().getUsage()) {
                    return "Sequence " + match.getSequence().getName() + " is in use and cannot be removed";
                }
            }
            return null;
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_INSERT_SEQUENCES;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_DELETE_SEQUENCES;
        }
    }

    /**
     * Static, so it reaches the cluster through getObject; redo applies the permutation and undo
     * its inverse.
     */
    private static class RearrangeMatchesEdit extends ClcUndoableEdit {
        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = -5058577433790063063L;

        private final Permutation permutation;

        RearrangeMatchesEdit(LazySequenceCluster cluster, Permutation permutation) {
            super(cluster);
            this.permutation = permutation;
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            ((LazySequenceCluster) getObject()).rearrangeMatches(permutation);
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            ((LazySequenceCluster) getObject()).rearrangeMatches(permutation.getInverse());
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_REARRANGE_SEQUENCES;
        }

        @Override
        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_REARRANGE_SEQUENCES;
        }
    }

    /**
     * Redo calls reverse with a null activity and treats an InterruptedException there as
     * impossible.
     */
    private static class ReverseEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = -8603934521654694549L;

        ReverseEdit(LazySequenceCluster cluster) {
            super(cluster);
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            try {
                ((LazySequenceCluster) getObject()).reverse(null);
            } catch (InterruptedException e) {
                throw new AssertionError();
            }
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            // reversing is its own inverse
            performRedo();
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        @Override
        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    /**
     * Undo clears the read's selection and re-inserts the match at its old position; redo is
     * refused while the read's usage count is above zero.
     */
    private class RemoveMatchUndo extends ClcUndoableEdit {
        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = -8992185267575722411L;
        // position of the removed match
        private int matchIndex;
        private Sequence sequence;
        private MutableScatteredLocalAlignment match;

        public RemoveMatchUndo(int position, MutableScatteredLocalAlignment match) {
            super(LazySequenceCluster.this);
            this.matchIndex = position;
            this.match = match;
            this.sequence = (Sequence) match.getSequence();
        }

        protected void performUndo() throws CannotRedoException {
            sequence.getSelection().clear();
            addMatch(matchIndex, match,false);
        }

        protected void performRedo() throws CannotRedoException {
            removeMatch(matchIndex);
        }

        @Override
        protected String getReasonForDisallowingRedo() {
            if (0 < sequence.getUsage()) {
                return "Sequence " + sequence.getName() + " is in use and cannot be removed";
            } else {
                return null;
            }
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_DELETE_SEQUENCES;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_INSERT_SEQUENCES;
        }

        @Override
        protected Object getPermissionSeeker() {
            return sequence;
        }
    }

    /**
     * Holds the removed matches with their positions before filtering, in strictly ascending order
     * because the filter's counter only grows.
     */
    private class FilterMatchesUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 6554743181189407008L;
        private List<RemovedMatch> removedMatches;

        public FilterMatchesUndo(List<RemovedMatch> undoMatches) {
            super(LazySequenceCluster.this);
            this.removedMatches = undoMatches;
        }

        protected void performUndo() throws CannotRedoException {
            final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
            // insert runs of consecutive removed matches at their original positions

            int startListIndex = 0;
            // Splits the removed matches into runs of consecutive positions and inserts each run
            // with one replace call. Example: removed positions 2, 3 and 7 give runs [2, 3] and
            // [7]; after [2, 3] is inserted at 2, the later matches are back at their old
            // positions, so 7 is right for the second run.
            for (int i = 1; i < removedMatches.size(); i++) {
                int prevIndex = removedMatches.get(i - 1).index;
                int curIndex = removedMatches.get(i).index;
                if (prevIndex + 1 != curIndex) {
                    insertRemoved(matches, startListIndex,
                            i);
                    startListIndex = i;
                }
            }
            if (!removedMatches.isEmpty()) {
                insertRemoved(matches, startListIndex, removedMatches.size());
            }
            invalidateGlobalAlignment();
            matchesLazyReference.checkIn(matches);
            setDirty(true);
            fireEvent(new SequenceClusterChangedEvent(LazySequenceCluster.this));
        }

        private void insertRemoved(final ClcObjectIoList<MutableScatteredLocalAlignment> matches, int startListIndex,
                                   int endListIndex) {
            // The run goes in at the original position of its first match, which is valid again
            // because all earlier runs are already restored.
            int originalIndex = removedMatches.get(startListIndex).index;
            matches.replace(originalIndex, originalIndex, endListIndex - startListIndex, IteratorTools
                            .getMappedIterator(removedMatches.subList(startListIndex, endListIndex).iterator(), new Mapper<RemovedMatch, MutableScatteredLocalAlignment>() {
                                public MutableScatteredLocalAlignment getMappingOf(
                                        RemovedMatch rm) {
                                    // Each re-inserted match is attached as non-foreign and its
                                    // read's selection cleared.
                                    rm.match.setContainerObject(LazySequenceCluster.this, false);
                                    rm.match.getSequence().getSelection().clear();
                                    return rm.match;
                                }
                            }),
                    null);
        }

        /**
         * Replays the filter by position: a match is rejected exactly when its running index
         * equals the current recorded position. With nothing recorded, the current entry gets
         * index Integer.MAX_VALUE, which no position reaches, so every match is kept.
         */
        protected void performRedo() throws CannotRedoException {
            filterMatches(new IoList.Filter<ScatteredLocalAlignment>() {
                final Iterator<RemovedMatch> it = removedMatches.iterator();
                RemovedMatch currentRM = it.hasNext() ? it.next() :
                        new RemovedMatch(Integer.MAX_VALUE, null);
                int index = 0;

                public boolean accept(ScatteredLocalAlignment o) {
                    // Moves on once the current recorded position is behind the running index.
                    // Example with removed positions 2 and 5: indexes 0 and 1 are kept, 2 is
                    // dropped, at index 3 the entry moves to 5, and 5 is dropped.
                    if (currentRM.index < index && it.hasNext()) {
                        currentRM = it.next();
                    }
                    return currentRM.index != index++;
                }
            });
        }

        /**
         * Refused while any removed read's usage count is above zero.
         */
        protected String getReasonForDisallowingRedo() {
            for (RemovedMatch rm : removedMatches) {
                if (rm.match.hasSequence() && 0 < rm.match.getSequence().getUsage()) {
                    return "Sequence " + rm.match.getSequence().getName() + " is in use and cannot be removed";
                }
            }
            return null;
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_DELETE_SEQUENCES;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_INSERT_SEQUENCES;
        }


    }

    // ---------------------------------------------------------
    // Consensus position-tracking undos
    // ---------------------------------------------------------

    private final class ConsensusMainStartPositionUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = -4186420092237628118L;
        /**
         * Value to switch to next; each switch stores what setConsensusMainStartPosition returns,
         * so undo and redo alternate between the two starts.
         */
        private int oldStartPosition;

        public ConsensusMainStartPositionUndo(int oldStartPosition) {
            super(LazySequenceCluster.this);
            this.oldStartPosition = oldStartPosition;
        }

        protected void performUndo() {
            switchPosition();
        }

        protected void performRedo() {
            switchPosition();
        }

        private void switchPosition() {
            int newStartPosition = oldStartPosition;
            oldStartPosition = setConsensusMainStartPosition(newStartPosition);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    private final class ConsensusMatchStartPositionUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = -4186420092237628118L;
        /**
         * Alternates the consensus match start in the same way through
         * setConsensusMatchStartPosition.
         */
        private int oldStartPosition;

        public ConsensusMatchStartPositionUndo(int oldStartPosition) {
            super(LazySequenceCluster.this);
            this.oldStartPosition = oldStartPosition;
        }

        protected void performUndo() {
            switchPosition();
        }

        protected void performRedo() {
            switchPosition();
        }

        private void switchPosition() {
            int newStartPosition = oldStartPosition;
            oldStartPosition = setConsensusMatchStartPosition(newStartPosition);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    /**
     * Undo and redo both swap the stored match with the one at matchIndex, invalidate the global
     * alignment and fire an event; each swap keeps the displaced match for the next one.
     */
    private class RealignEdit extends ClcUndoableEdit {

        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = 3492102088967117483L;

        private final int matchIndex;
        private MutableScatteredLocalAlignment oldMatch;

        public RealignEdit(int matchIndex, MutableScatteredLocalAlignment oldMatch) {
            super(LazySequenceCluster.this);
            this.matchIndex = matchIndex;
            this.oldMatch = oldMatch;
        }

        protected void performUndo() throws CannotRedoException {
            final ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
            oldMatch = matches.set(matchIndex, oldMatch);
            matchesLazyReference.checkIn(matches);
            invalidateGlobalAlignment();
            fireEvent(new SequenceClusterChangedEvent(LazySequenceCluster.this));
        }

        protected void performRedo() throws CannotRedoException {
            performUndo();
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }


    /**
     * Undo restores the old flags over the range the new flags occupy and then reverses the start
     * shifts; redo applies the shifts first and then the new flags over the old range, the reverse
     * order of undo.
     */
    private final class ChangeConsensusAlignmentUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = -4186420092237628118L;

        private final int startPos;
        private final int mainStartPosChange;
        private final int matchStartPosChange;
        private final boolean[] oldMainResidues;
        private final boolean[] oldMatchResidues;
        private final boolean[] newMainResidues;
        private final boolean[] newMatchResidues;



        public ChangeConsensusAlignmentUndo(int startPos, int mainStartPosChange, int matchStartPosChange,boolean[] oldMainResidues,
                                            boolean[] oldMatchResidues, boolean[] newMainResidues,boolean[] newMatchResidues) {
            super(LazySequenceCluster.this);
            this.startPos = startPos;
            this.mainStartPosChange = mainStartPosChange;
            this.matchStartPosChange = matchStartPosChange;
            this.oldMainResidues = oldMainResidues;
            this.oldMatchResidues = oldMatchResidues;
            this.newMainResidues = newMainResidues;
            this.newMatchResidues = newMatchResidues;
        }

        protected void performUndo() {
            consensus.replacePositions(startPos, startPos + newMainResidues.length, oldMainResidues, oldMatchResidues);
            consensus.setMainStartPosition(consensus.getMainStartPosition() - mainStartPosChange);
            consensus.setMatchStartPosition(consensus.getMatchStartPosition() - matchStartPosChange);
            fireEvent(new SequenceClusterChangedEvent(LazySequenceCluster.this));
        }

        protected void performRedo() {
            consensus.setMainStartPosition(consensus.getMainStartPosition() + mainStartPosChange);
            consensus.setMatchStartPosition(consensus.getMatchStartPosition() + matchStartPosChange);
            consensus.replacePositions(startPos, startPos + oldMainResidues.length, newMainResidues, newMatchResidues);
            fireEvent(new SequenceClusterChangedEvent(LazySequenceCluster.this));
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    public List<ClcObject> getAllClusters() {
        return Collections.<ClcObject>singletonList(this);
    }

    public List<Sequence> getEmptyClusters() {
        return Collections.emptyList();
    }

    @Override
    public ClcTableModel getTableModel() {
        return AssemblySequenceClusterBaseTableModel.createWithRows(this);
    }

}
