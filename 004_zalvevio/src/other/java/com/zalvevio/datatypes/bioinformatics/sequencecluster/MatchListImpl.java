/*
 * Stores a list of aligned reads (scattered local alignments) in a block-based list that loads
 * lazily, plus a global alignment derived from those reads that is held in a second lazy
 * reference. Every access to the reads goes through checkOutMatches, and each checkout reattaches
 * this list, the block access strategy and the statistics listener to the returned store. The
 * global alignment is checked out, given the current sequence length, circularity and reads, and
 * then opened as a session. A nested builder buffers incoming reads and creates the list on its
 * first flush, choosing a block size from the average estimated read size. On finish the builder
 * checks the store in, sorts or visits the reads, installs the global alignment and adds the read
 * groups. The list exposes its reads as basic sequences, with paired-end reads grouped two per
 * entry, persists itself through a value object that carries only the lazy reference ids, and
 * forbids residue edits on the sequences it contains.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateHandle;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateSession;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockAccessStrategy;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListTools;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

final class MatchListImpl extends AbstractClcObject implements MatchList, Replaceable, SizeEstimateable, PermissionController
        , LazyReferenceClcObjectContainer, BasicSequenceContainer {

  /**
   * Orders alignments by start position. The builder uses it to detect whether reads arrived
   * already in order, and finish sorts with it.
   */
  private static final Comparator<ScatteredLocalAlignment> CMP = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;

  private static final long serialVersionUID = 302841439241863402L;

  /**
   * The size estimate reported for this object is this single constant, whatever the number of
   * reads.
   */
  private static final int BASE_SIZE = SizeUnit.OBJECTS.toBytes(1);
  /**
   * Target weight of one block: one reference's size times 1024 * 1024.
   */
  static final int PREFERRED_BLOCK_WEIGHT = SizeUnit.REFERENCES.toBytes(1) * 1024 * 1024;
  /**
   * Entries per block when no average read size is known: the preferred block weight divided by
   * one object's size. Both the builder (when it flushes with nothing pending) and restoreState
   * use it.
   */
  static final int DEFAULT_BLOCK_SIZE = PREFERRED_BLOCK_WEIGHT/SizeUnit.OBJECTS.toBytes(1);
  /**
   * Lets the block list reach the sequence held inside each alignment entry and put it back. Every
   * entry is cast to MutableScatteredLocalAlignment, so an entry of any other type throws
   * ClassCastException.
   */
  static final BlockAccessStrategy BLOCK_ACCESS_STRATEGY = new BlockAccessStrategy() {
    @Override
    public ClcObject getClcObjectFromBlockEntry(ClcObjectContainer blockEntryObject) {
      return ((MutableScatteredLocalAlignment) blockEntryObject).getSequenceDirect();
    }

    @Override
    public void setClcObjectInBlockEntry(ClcObjectContainer blockEntryObject, ClcObject clcObject) {
      ((MutableScatteredLocalAlignment)blockEntryObject).setSequenceDirect((Sequence) clcObject);
    }
  };
  /**
   * Package-visible so the builder and the update handle can reach the stored reads. restoreState
   * replaces it wholesale.
   */
  MatchesLazyReference matchesLazyReference;
  private GlobalAlignmentLazyReference globalAlignmentLazyReference;
  /**
   * Registered as the block change listener of every checked-out read list. Its paired-end count
   * drives the pair and single counts below.
   */
  private DefaultSequenceClusterStatistics statistics = new DefaultSequenceClusterStatistics();

  private int mainSequenceLength;
  private boolean isCircular;
  /**
   * Paired entries look read groups up 1-based, where index 0 means no group. Single entries index
   * this list directly, 0-based.
   */
  private List<ReadGroup> readGroups = new ArrayList<ReadGroup>();

  @Override
  public String getTypeName() {
    return "Read List";
  }


  /**
   * Compares reads pairwise in order, then read groups with equals. A size mismatch in either list
   * returns false at once. A reads reference that does not exist counts as an empty list.
   */
  @Override
  protected boolean sameContentsAsInner(AbstractClcObject childCandidate) {
    MatchListImpl other = (MatchListImpl) childCandidate;
    List<MutableScatteredLocalAlignment> myAlignments = matchesAsList();
    List<MutableScatteredLocalAlignment> theirAlignments = other.matchesAsList();
    if (myAlignments.size() != theirAlignments.size()) return false;

    for (Iterator<MutableScatteredLocalAlignment> i = myAlignments.iterator(), j = theirAlignments.iterator(); i.hasNext();)
      if (!i.next().sameContentsAs(j.next()))
        return false;

    final List<ReadGroup> myReadGroups = readGroups;
    final List<ReadGroup> theirReadGroups = other.readGroups;
    if (myReadGroups.size() != theirReadGroups.size()) return false;

    for (Iterator<ReadGroup> i=myReadGroups.iterator(), j=theirReadGroups.iterator(); i.hasNext();)
      if (!i.next().equals(j.next()))
        return false;

    return true;
  }


  /**
   * Returns an immutable empty list, instead of checking out and creating a store, when the reads
   * reference has no stored object.
   */
  private List<MutableScatteredLocalAlignment> matchesAsList() {
    return matchesLazyReference.exists() ? checkOutMatches() : Collections.<MutableScatteredLocalAlignment>emptyList();
  }

  
  /**
   * Each accessor keeps the list checked out when the accessor is created, and every count and
   * iterator reads from that list. ALL and REGULAR behave the same. SPECIAL always yields 0 or an
   * empty iterator, because no special sequences are held here.
   */
  @Override
  public BasicSequenceAccessor getBasicSequenceAccessor() {
    return new AbstractBasicSequenceAccessor() {
      private final IoList<MutableScatteredLocalAlignment> alignments = checkOutMatches();

      @Override
      public BasicSequenceAccessible getBasicSequenceAccessible() {
        return MatchListImpl.this;
      }

      @Override
      public long getBasicSequenceCount(SequenceType sequenceType) {
        try {
          switch(sequenceType) {
            case ALL:
            case REGULAR: return alignments.size();
            case SPECIAL: return 0;
            default: throw new IllegalArgumentException("Unknown SequenceType: " + sequenceType);
          }}
        catch(IllegalArgumentException e) { throw rethrowUnchecked(e); }
      }

      @Override
      public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType sequenceType) {
        try {
          switch(sequenceType) {
            case ALL:
            case REGULAR: return basicSequenceIterator();
            case SPECIAL: return IteratorTools.getEmptyIterator();
            default: throw new IllegalArgumentException("Unknown SequenceType: " + sequenceType);
          }}
        catch(IllegalArgumentException e) { throw rethrowUnchecked(e); }
      }

      @Override
      public Iterator<Sequence> getSequenceIterator(SequenceType sequenceType) {
        try {
          switch(sequenceType) {
            case ALL:
            case REGULAR: return sequenceIterator();
            case SPECIAL: return IteratorTools.getEmptyIterator();
            default: throw new IllegalArgumentException("Unknown SequenceType: " + sequenceType);
          }}
        catch(IllegalArgumentException e) { throw rethrowUnchecked(e); }
      }

      @Override
      public boolean knowsGroupedBasicSequenceCounts() {
        return true;
      }

      @Override
      public long getGroupedBasicSequenceCount(SequenceType sequenceType, int size) {
        // A paired-end entry holds two reads. With 10 entries of which 3 are paired, size 2 gives
        // 3, size 1 gives 7, and any other size gives 0.
        int pairedAlignmentCount = getStatistics().getPairedEndCount();
        // Equals getMatchCount() - pairedAlignmentCount.
        int singleAlignmentCount = alignments.size() - pairedAlignmentCount;
        try {
          switch(sequenceType) {
            case ALL:
            case REGULAR:
              return size == 2 ? pairedAlignmentCount
                   : size == 1 ? singleAlignmentCount : 0;
            case SPECIAL: return 0;
            default: throw new IllegalArgumentException("Unknown SequenceType: " + sequenceType);
          }}
        catch(IllegalArgumentException e) { throw rethrowUnchecked(e); }
      }

      @Override
      public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType sequenceType) {
        try {
          switch(sequenceType) {
            case ALL:
            case REGULAR: return groupedBasicSequenceIterator();
            case SPECIAL: return IteratorTools.getEmptyIterator();
            default: throw new IllegalArgumentException("Unknown SequenceType: " + sequenceType);
          }}
        catch(IllegalArgumentException e) { throw rethrowUnchecked(e); }
      }

      private Iterator<BasicSequence> basicSequenceIterator() {
        return IteratorTools.getMappedIterator(alignments.iterator(),
            new Mapper<MutableScatteredLocalAlignment, BasicSequence>() {
              @Override
              public BasicSequence getMappingOf(final MutableScatteredLocalAlignment match) {
                return match.getBasicSequence();
              }
        });
      }

      // Hands back the shared PAIR or SINGLETON holder and overwrites it for each element. A
      // caller must finish reading a group before advancing the iterator.
      private Iterator<BasicSequenceAccessor.BasicSequenceGroup> groupedBasicSequenceIterator() {
        return IteratorTools.getMappedIterator(alignments.iterator(),
            new Mapper<MutableScatteredLocalAlignment, BasicSequenceAccessor.BasicSequenceGroup>() {
              @Override
              public BasicSequenceGroup getMappingOf(final MutableScatteredLocalAlignment match) {
                if (match instanceof PairedEndLocalAlignment) {
                  final PairedEndLocalAlignment pairedEndLocalAlignment = (PairedEndLocalAlignment) match;
                  // The first segment always goes into the first slot.
                  if (!pairedEndLocalAlignment.getLeftLocalAlignment().getFlags().contains(AlignmentFlag.FIRST_SEGMENT)) {
                    PAIR.elements[1] = pairedEndLocalAlignment.getLeftSequence();
                    PAIR.elements[0] = pairedEndLocalAlignment.getRightSequence();
                  } else {
                    PAIR.elements[0] = pairedEndLocalAlignment.getLeftSequence();
                    PAIR.elements[1] = pairedEndLocalAlignment.getRightSequence();
                  }
                  // Counted as one group even though it carries two elements.
                  PAIR.sequenceCount = 1;
                  // Paired entries resolve the read group through the 1-based getReadGroup, so
                  // index 0 yields null.
                  PAIR.readGroup = getReadGroup(pairedEndLocalAlignment.getReadGroupIndex());
                  return PAIR;
                } else {
                  SINGLETON.sequenceCount = 1;
                  SINGLETON.elements[0] = match.getBasicSequence();

                  // Singles index readGroups directly and get null for an index past the end
                  // instead of throwing.
                  if (match.getReadGroupIndex() < readGroups.size())
                    SINGLETON.readGroup = readGroups.get(match.getReadGroupIndex());
                  else
                    SINGLETON.readGroup = null;
                  return SINGLETON;
                }
              }
            });
      }

      private Iterator<Sequence> sequenceIterator() {
        return IteratorTools.getMappedIterator(alignments.iterator(),
            new Mapper<MutableScatteredLocalAlignment, Sequence>() {
              @Override
              public Sequence getMappingOf(final MutableScatteredLocalAlignment match) {
                return match.getSequence();
              }
        });
      }

      // Returns the exception unchanged so callers can write throw rethrowUnchecked(e). The catch
      // blocks therefore rethrow the same IllegalArgumentException raised by the default branches.
      private IllegalArgumentException rethrowUnchecked(IllegalArgumentException e) {
        return e;
      }
    };
  }


  /**
   * Index 0 gives null and index k gives element k-1. An index above readGroups.size() throws
   * IndexOutOfBoundsException.
   */
  private ReadGroup getReadGroup(final int readGroupIndex) {
    return readGroupIndex == 0
         ? null
         : readGroups.get(readGroupIndex-1);
  }







  @Override
  public int getEstimatedSizeInBytes() {
    return BASE_SIZE;
  }


  @Override
  public SequenceClusterStatistics getStatistics() {
    return statistics;
  }





  // Lazy container interface 


  public List<LazyReference<?>> getLazyChildren() {
    // Returns the reads reference first, then the global alignment reference. No eager children
    // exist, which is why getEagerContainedObjects is empty and the eager-to-lazy transition does
    // nothing.
    final List<LazyReference<?>> result = new ArrayList<LazyReference<?>>();
    result.add(matchesLazyReference);
    result.add(globalAlignmentLazyReference);
    return result;
  }

  public List<ClcObject> getEagerContainedObjects() {
    return Collections.emptyList();
  }



  public void effectEagerToLazyTransition() {
    // Nothing to do.
  }


  // Lazy access

  ClcObjectIoList<MutableScatteredLocalAlignment> checkOutMatches() {
    // Every read accessor in this class goes through here. The overridden checkOut reattaches
    // context and the statistics listener each time.
    return matchesLazyReference.checkOut();
  }


  /**
   * Pushes the current length, circularity and freshly checked-out reads into the global alignment
   * before opening a session, so the session sees the reads as they are now.
   */
  public GlobalAlignment getGlobalAlignment() {
    MatchListGlobalAlignment globalAlignment = (MatchListGlobalAlignment) globalAlignmentLazyReference.checkOut();
    globalAlignment.setTransientData(mainSequenceLength, isCircular, checkOutMatches());
    return globalAlignment.createSession();
  }

  /**
   * With 8 matches of which 5 are paired, singleCount is 3 and the text is "10 reads in pairs, "
   * followed by the count string for 3 single reads. %,d inserts locale grouping separators, as in
   * 12,345.
   */
  public final String getSizeDescription() {
    SequenceClusterStatistics stats = getStatistics();
    final int pairedCount = stats.getPairedEndCount();
    final int singleCount = getMatchCount()-pairedCount;

    final String result;
    if(pairedCount == 0)
      result = StringTools.getCountString(singleCount, "single read", "%,d");
    else if(singleCount == 0)
      result = String.format("%,d reads in pairs", 2 * pairedCount);
    else
      result = String.format("%,d reads in pairs, %s",  2 * pairedCount, StringTools.getCountString(singleCount, "single read", "%,d"));
    return result;
  }


  @Override
  public int getMainSequenceLength() {
    return mainSequenceLength;
  }

  @Override
  public boolean isCircular() {
    return isCircular;
  }

  /**
   * Counts entries, so each paired-end entry counts once even though it holds two reads.
   */
  public int getMatchCount() {
    return checkOutMatches().size();
  }

  @Override
  public int getReadCount() {
    // Reads = 2 per paired entry + 1 per single entry. 3 pairs and 7 singles give 13.
    final BasicSequenceAccessor sequenceAccessor = getBasicSequenceAccessor();
    return (int) (2 * sequenceAccessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2) + sequenceAccessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
  }

  /**
   * Stamps the position onto the returned alignment so that getMatchNumber can later reuse it
   * without a search.
   */
  public ScatteredLocalAlignment getMatch(final int n) {
    ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
    MutableScatteredLocalAlignment retval = matches.get(n);
    retval.setIndex(n);
    return retval;
  }

  @Override
  public List<ScatteredLocalAlignment> getMatches() {
    // Returns a view on the list.
    return new MatchesListView(checkOutMatches());
  }

  public Iterator<ScatteredLocalAlignment> iterator() {
    return getMatches().iterator();
  }

  /**
   * Fast path: trusts the index stamped on the alignment only when this list owns it and the entry
   * at that index equals it. Otherwise it looks the alignment up by id.
   */
  public int getMatchNumber(ScatteredLocalAlignment match) {
    if (match.getContainerObject() == this && match instanceof MutableScatteredLocalAlignment) {
      int index = ((MutableScatteredLocalAlignment) match).getIndex();
      if (getMatch(index).equals(match))
        return index;
    }

    return getMatchNumber(match.getId());
  }

  /**
   * First tries the "matchIndex" transient annotation on the object the usage cache holds for this
   * id. The index is accepted only if it is in range and the entry there has the same id.
   * Otherwise this falls back to a scan.
   */
  public int getMatchNumber(String id) {
    ClcObject clcObject = UsageCache.getInstance().getCached(id);
    if (clcObject != null && clcObject.getContainerObject() == this) {
      final Integer matchNumber = (Integer) clcObject.getTransientAnnotation("matchIndex");
      if (matchNumber != null) {
        int item = matchNumber;
        if (
            0 <= item && item < getMatchCount() &&
            getMatch(item).getId().equals(id))
          return item;
      }
    }

    // Fall back to a linear search.
    IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
    // The scan stamps each visited entry with its position. On a hit it calls getSequence on the
    // entry, discarding the result, and returns the position. A miss returns -1.
    for (int m = 0, n = matches.size(); m < n; ++m) {
      final MutableScatteredLocalAlignment item = matches.get(m);
      item.setIndex(m);
      if (item.getId().equals(id)) {
        item.getSequence();
        return m;
      }
    }
    return -1;
  }


  /**
   * Returns the internal list itself, so changes made by a caller alter this object's read groups.
   */
  @Override
  public List<ReadGroup> getReadGroups() {
    return readGroups;
  }

  /**
   * An id that is not found (-1) yields null.
   */
  public Sequence getContainedObjectById(final String id) {
    final int matchNumber = getMatchNumber(id);
    return matchNumber < 0 ? null : getMatch(matchNumber).getSequence();
  }

  /**
   * Builds the global alignment over the reads in their current order, without sorting them.
   */
  private void installGlobalAlignment(Target<ScatteredLocalAlignment> outliers, Activity activity) throws InterruptedException {
    MatchListGlobalAlignment globalAlignment = new MatchListGlobalAlignment(mainSequenceLength, isCircular, checkOutMatches(), outliers, activity);
    globalAlignmentLazyReference.checkIn(globalAlignment);
  }

  /**
   * When globalAlignmentPrecomputed is true, the visitor only walks the reads and nothing is
   * reordered. Otherwise the reads are sorted by cmp while the visitor observes. The builder
   * passes its sorted flag here, so input that arrived in start order skips the sort. Constructing
   * the global alignment must fill outliersReference, because the reference is read right
   * afterwards.
   */
  private void sortMatchesAndInstallGlobalAlignment(Comparator<? super LocalAlignment> cmp, Target<ScatteredLocalAlignment> outliers, boolean globalAlignmentPrecomputed, Activity activity) throws InterruptedException {
    ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

    // The global alignment supplies the sorting visitor through this reference.
    final AtomicReference<IoList.SortingVisitor<MutableScatteredLocalAlignment>> outliersReference = new AtomicReference<IoList.SortingVisitor<MutableScatteredLocalAlignment>>();
    MatchListGlobalAlignment globalAlignment = new MatchListGlobalAlignment(mainSequenceLength, isCircular, matches, outliers, outliersReference);
    if (globalAlignmentPrecomputed) {
      IoListTools.visitSortingVisitor(matches, outliersReference.get(), activity);
    } else {
      matches.sort(cmp, outliersReference.get(), activity);
    }


    // Now we check things in.
    matchesLazyReference.checkIn(matches);
    // Both are checked in only after sorting, the reads first.
    globalAlignmentLazyReference.checkIn(globalAlignment);
  }



  /**
   * Any change to this object checks the current reads back into their reference, but only while
   * that reference's id is nonzero.
   */
  MatchListImpl() {
    addClcObjectListener(new ClcObjectListenerAdapter() {
      public void objectChanged(ClcObject cleanable) {
        if (matchesLazyReference.getId() != 0)
          matchesLazyReference.checkIn(checkOutMatches());
      }
    });
  }

  /**
   * Gives both references fresh unique ids. blockSize sets the entries per block of the new reads
   * list.
   */
  private MatchListImpl(int mainSequenceLength, boolean isCircular, final int blockSize) {
    this();
    this.mainSequenceLength = mainSequenceLength;
    this.isCircular = isCircular;
    matchesLazyReference = new MatchesLazyReference(LazyReference.getNewUniqueId(), blockSize);
    globalAlignmentLazyReference = new GlobalAlignmentLazyReference(LazyReference.getNewUniqueId());
  }

  // Persistence

  public Object writeReplace() throws ObjectStreamException {
    // Writes only the ids of the two lazy references, not the reads or the global alignment.
    // Statistics and read groups are stored as references to the live objects.
    MatchListValue v = new MatchListValue();
    super.writeReplaceClcObject(v);
    v.matchesUniqueId = matchesLazyReference.getUniqueId();
    v.matchesId = matchesLazyReference.getId();
    v.statistics = statistics;

    v.globalAlignmentUniqueId = globalAlignmentLazyReference.getUniqueId();
    v.globalAlignmentId = globalAlignmentLazyReference.getId();
    v.mainSequenceLength = mainSequenceLength;

    v.readGroups = readGroups;
    v.isCircular = isCircular;
    return v;
  }


  /**
   * Rebuilds both references from the stored ids. The reads always use DEFAULT_BLOCK_SIZE, because
   * the value carries no block size. When the value has no read groups, the initial empty list is
   * kept.
   */
  public void restoreState(Object state) throws ObjectStreamException {
    MatchListValue v = (MatchListValue) state;
    try {
      super.restoreStateClcObject(v);
      mainSequenceLength = v.mainSequenceLength;
      statistics = (DefaultSequenceClusterStatistics) v.statistics;

      matchesLazyReference = new MatchesLazyReference(v.matchesUniqueId, v.matchesId, DEFAULT_BLOCK_SIZE);
      globalAlignmentLazyReference = new GlobalAlignmentLazyReference(v.globalAlignmentUniqueId, v.globalAlignmentId);
      isCircular = v.isCircular;
      if (v.readGroups != null)
        readGroups = (List) v.readGroups;
    }
    catch(ObjectStreamException e) { throw rethrowStreamException(e); }
  }


  public String getClassKey() {
    return "com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchContainerImpl";
  }


  /**
   * Returns a read-only mapped view over the checked-out reads. Each element is computed from its
   * alignment when accessed.
   */
  public List<BasicSequence> getBasicSequences() {
    return Collections.unmodifiableList(MappedCollections.oneWayMappedList(checkOutMatches(), new Mapper<LocalAlignment, BasicSequence>() {
      @Override
      public BasicSequence getMappingOf(final LocalAlignment ma) {
        return ma.getBasicSequence();
      }
    }));
  }

  public boolean alwaysSequence(BasicSequence s) {
    return false;
  }

  /**
   * Contained objects are the full sequences of the reads, in list order, as a read-only mapped
   * view.
   */
  public List<ClcObject> getContainedObjects() {
    return Collections.unmodifiableList(MappedCollections.oneWayMappedList(checkOutMatches(), new Mapper<LocalAlignment, ClcObject>() {
      @Override
      public ClcObject getMappingOf(final LocalAlignment ma) {
        return ma.getSequence();
      }
    }));
  }


  // Permission controller

  public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
    // Sequences in this list may never have residues inserted, deleted or changed. No other
    // permission is restricted, warned about or reserved.
    return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
  }

  public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
    return Permissions.NO_PERMISSIONS;
  }

  public String getReason() {
    return "The sequence is part of the match list " + getName();
  }



  /**
   * Deep copy. The clone gets the same length, circularity and block size. Read groups and every
   * alignment are copied, the alignments are reparented to the clone, and the global alignment is
   * copied too. This all runs inside a no-undo block, and the clone is marked dirty at the end.
   */
  protected ClcObject createObjectInner() {
    ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
    final MatchListImpl clone = new MatchListImpl(mainSequenceLength, isCircular, matches.getMaxBlockSize());

    clone.startNoUndoBlock();
    {
      super.copyFields(clone);
      for (ReadGroup readGroup : this.readGroups) {
        clone.addReadGroup(readGroup.createObject());
      }
    }

    // Copy each match into the clone's list.
    final ClcObjectIoList<MutableScatteredLocalAlignment> cloneMatches = clone.checkOutMatches();
    // Copies each alignment only when replace pulls it and sets the clone as its container, so
    // copies stream into the clone's blocks one at a time.
    final Iterator<MutableScatteredLocalAlignment> cleanableIterator = new Iterator<MutableScatteredLocalAlignment>() {

      private final Iterator<MutableScatteredLocalAlignment> readableAlignments = matches.iterator();

      @Override
      public boolean hasNext() {
        return readableAlignments.hasNext();
      }

      @Override
      public MutableScatteredLocalAlignment next() {
        final MutableScatteredLocalAlignment cleanablAlignment = readableAlignments.next().createObject();
        cleanablAlignment.setContainerObject(clone);
        return cleanablAlignment;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
    // Inserts matches.size() entries at position 0 of the clone's still-empty list.
    cloneMatches.replace(0, 0, matches.size(), cleanableIterator, null);
    clone.matchesLazyReference.checkIn(cloneMatches);

    // Install a copy of this list's global alignment in the clone.
    final MatchListGlobalAlignment clonedGlobalAlignment = ((MatchListGlobalAlignment) getGlobalAlignment()).createObject();
    // The global alignment copy is checked in before the no-undo block ends.
    clone.globalAlignmentLazyReference.checkIn(clonedGlobalAlignment);
    clone.endNoUndoBlock();
    clone.setDirty(true);
    return clone;
  }

  /**
   * Update sessions work on this list's reads reference. sortMatchesAndInstallDerivatives always
   * runs a full sort, because it passes false for the precomputed flag.
   */
  MatchListUpdateHandle createUpdateHandle() {
    return new MatchListUpdateHandle() {
      @Override
      public MatchList getMatchList() {
        return MatchListImpl.this;
      }

      @Override
      public MatchListUpdateSession createUpdateSession() {
        return new MutableMatchListUpdateSession(matchesLazyReference);
      }

      @Override
      public void sortMatchesAndInstallDerivatives(Comparator<? super ScatteredLocalAlignment> cmp, Target<ScatteredLocalAlignment> outliers, Activity activity) throws InterruptedException {
        sortMatchesAndInstallGlobalAlignment(cmp, outliers, false, activity);
      }

    };
  }

  /**
   * Lazy reference to the block list of reads. blockSize is used only when a new empty list is
   * created.
   */
  final class MatchesLazyReference extends LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> {
    private static final long serialVersionUID = 1;
    private final int blockSize;

    MatchesLazyReference(String uniqueId, final int blockSize) {
      super(MatchListImpl.this, uniqueId);
      this.blockSize = blockSize;
    }

    /**
     * Used when restoring. It sets the stored id, whereas the two-argument constructor leaves the
     * id unset.
     */
    MatchesLazyReference(String uniqueId, int id, final int blockSize) {
      super(MatchListImpl.this, uniqueId);
      setId(id);
      this.blockSize = blockSize;
    }

    /**
     * Synchronized. Every returned list is re-given its owner, access strategy and statistics
     * listener, whether it was just created or was loaded.
     */
    @Override
    public synchronized ClcObjectIoList<MutableScatteredLocalAlignment> checkOut() throws PersistenceExceptionUnchecked {
      final ClcObjectIoList<MutableScatteredLocalAlignment> result = super.checkOut();
      // Enforce post-condition:
      result.setTransientContext(MatchListImpl.this, BLOCK_ACCESS_STRATEGY);
      result.setBlockChangeListener(statistics);
      return result;
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<MutableScatteredLocalAlignment> clcObject) throws PersistenceExceptionUnchecked {
      clcObject.setTransientContext(MatchListImpl.this, BLOCK_ACCESS_STRATEGY);
      clcObject.setBlockChangeListener(statistics);
    }

    /**
     * Creates an empty list with the configured block size and links it back to this reference.
     */
    @Override
    protected ClcObjectIoList<MutableScatteredLocalAlignment> createObject() {
      final ClcObjectIoList<MutableScatteredLocalAlignment> result = new ClcObjectIoList<MutableScatteredLocalAlignment>(MatchListImpl.this, BLOCK_ACCESS_STRATEGY, blockSize);
      result.setLazyReferenceParent(this);
      return result;
    }

  }

  /**
   * Lazy reference to the global alignment. A newly created one is empty until setTransientData or
   * construction with reads fills it.
   */
  private final class GlobalAlignmentLazyReference extends LazyReference<MatchListGlobalAlignment> {
    private static final long serialVersionUID = 1;

    GlobalAlignmentLazyReference(String uniqueId) {
      super(MatchListImpl.this, uniqueId);
    }

    GlobalAlignmentLazyReference(String uniqueId, int id) {
      super(MatchListImpl.this, uniqueId);
      setId(id);
    }

    @Override
    protected MatchListGlobalAlignment createObject() {
      return new MatchListGlobalAlignment();
    }
  }

  /**
   * Collects reads through shouldCount, buffering up to flushThreshold of them before appending to
   * the store, and tracks whether they arrived in start order. One of the finish methods must be
   * called exactly once, because each one clears matchList and the indexer.
   */
  final static class MatchListBuilderImpl extends AbstractMatchConsumer implements MatchListBuilder {

    private final int mainSequenceLength;
    private final boolean circular;
    private ReadGroupIndexer readGroupIndexer;
    private MatchListImpl matchList;
    /**
     * Null until the first flush. estimatedBytes accrues only while this is null.
     */
    private ClcObjectIoList<MutableScatteredLocalAlignment> matchStore;
    private int flushThreshold = 10000;
    private final List<MutableScatteredLocalAlignment> pendingMatches;
    private long estimatedBytes;
    private int pendingCount;
    private MutableScatteredLocalAlignment lastMatch;
    /**
     * Stays true only while every read compares no lower than the previous one under CMP.
     */
    private boolean sorted = true; // Stays true while matches arrive in order.


    MatchListBuilderImpl(final int mainSequenceLength, final boolean circular, final ReadGroupIndexer readGroupIndexer) {
      this.mainSequenceLength = mainSequenceLength;
      this.circular = circular;
      pendingMatches = new ArrayList<MutableScatteredLocalAlignment>();
      this.readGroupIndexer = readGroupIndexer;
    }

    /**
     * Throws IllegalArgumentException for a read owned by another container. Returns false, so the
     * read is not counted, when checkMatchBounds rejects it. When 10000 reads are already pending,
     * those are flushed before the new read is buffered.
     */
    @Override
    boolean shouldCount(MutableScatteredLocalAlignment match) {
      if (match.getContainerObject() != null && match.getContainerObject() != matchList)
        throw new IllegalArgumentException("Cannot add contained match to builder");

      // Check start and stop and set container.
      if (!checkMatchBounds(match, mainSequenceLength, circular)) {
        return false;
      } else {
        if (matchList != null)
          match.setContainerObject(matchList);
      }

      // Append match
      if (pendingCount == flushThreshold)
        flushPending();

      pendingMatches.add(match);
      ++pendingCount;
      // The size estimate only serves to pick the block size at the first flush, so it stops
      // accruing once the store exists.
      if (matchStore == null)
        estimatedBytes += EstimateSize.of(match);

      // Update sorted flag
      if (sorted && lastMatch != null && CMP.compare(lastMatch, match) > 0)
        sorted = false;

      // A single out-of-order pair clears sorted permanently.
      lastMatch = match;
      return true;
    }


    /**
     * On the first flush, block size = PREFERRED_BLOCK_WEIGHT / average estimated bytes per read,
     * with a floor of 10. For example, a preferred weight of 4,000,000 and an average of 200 bytes
     * give 20,000 entries per block, and an average above one tenth of the preferred weight gives
     * 10. With nothing pending, DEFAULT_BLOCK_SIZE is used. Reads buffered before the list existed
     * are then reparented to it.
     */
    private void flushPending() {
      if (matchList == null) {
        // The match list is created on the first flush, with a block size based on the average match size.
        int estimatedBlockSize;
        if (pendingCount == 0) {
          estimatedBlockSize = DEFAULT_BLOCK_SIZE;
        } else {
          final double averageAlignmentWeight = ((double) estimatedBytes) / pendingCount;
          final double preferredSize = PREFERRED_BLOCK_WEIGHT / averageAlignmentWeight;
          final int flushSize = 10;
          estimatedBlockSize = Math.max(flushSize, (int) preferredSize);
        }

        matchList = new MatchListImpl(mainSequenceLength, circular, estimatedBlockSize);
        matchStore = matchList.checkOutMatches();

        for (MutableScatteredLocalAlignment match : pendingMatches) {
          match.setContainerObject(matchList);
        }
      }

      // And then append the pending stuff
      if (0 < pendingCount) {
        // Appends the pending reads at the end of the store, then empties the buffer.
        matchStore.replace(matchStore.size(), matchStore.size(), pendingCount, pendingMatches.iterator(), null);
        pendingMatches.clear();
        pendingCount = 0;
      }
    }


    @Override
    public ReadGroupIndexer getReadGroupIndexer() {
      return readGroupIndexer;
    }


    /**
     * Flushes so buffered reads land in the list, takes and releases one usage on it, then drops
     * the builder's references.
     */
    @Override
    void onCleanup() {
      flushPending();
      if (matchList != null) {
        matchList.increaseUsage();
        matchList.decreaseUsage();
        matchList = null;
        readGroupIndexer = null;
      }
    }


    @Override
    public MatchList finish(final Activity activity) throws InterruptedException {
      return finish(Targets.<ScatteredLocalAlignment>nullTarget(), activity);
    }

    @Override
    public MatchList finish(final Target<ScatteredLocalAlignment> target, final Activity activity) throws InterruptedException {
      // flushPending creates the list even with zero reads, so matchList is non-null from here on.
      flushPending();
      matchList.matchesLazyReference.checkIn(matchStore);
      // Passes sorted as the precomputed flag, so reads that arrived in order are visited rather
      // than resorted.
      matchList.sortMatchesAndInstallGlobalAlignment(MatchListImpl.CMP, target, sorted, activity);
      // Read groups are added in the indexer's iteration order, after the global alignment is
      // installed.
      for (ReadGroup readGroup : readGroupIndexer) {
        matchList.addReadGroup(readGroup);
      }

      final MatchListImpl retval = this.matchList;
      this.matchList = null;
      this.readGroupIndexer = null;
      return retval;
    }


    @Override
    public MatchList finishUnsorted(final Activity activity) throws InterruptedException {
      // Keeps arrival order and builds the global alignment over it with a target that discards
      // outliers.
      flushPending();
      matchList.matchesLazyReference.checkIn(matchStore);
      matchList.installGlobalAlignment(Targets.<ScatteredLocalAlignment>nullTarget(ScatteredLocalAlignment.class), activity);
      for (ReadGroup readGroup : readGroupIndexer) {
        matchList.addReadGroup(readGroup);
      }

      final MatchListImpl retval = this.matchList;
      this.matchList = null;
      this.readGroupIndexer = null;
      return retval;
    }


    /**
     * Leaves the global alignment reference without any checked-in object.
     */
    public MatchList finishUnsortedWithoutGlobalAlignment(Activity activity) throws InterruptedException {
      flushPending();
      matchList.matchesLazyReference.checkIn(matchStore);
      for (ReadGroup readGroup : readGroupIndexer) {
        matchList.addReadGroup(readGroup);
      }

      final MatchListImpl retval = this.matchList;
      this.matchList = null;
      this.readGroupIndexer = null;
      return retval;
    }
  }

  /**
   * Appends without checking for duplicates. Both the clone and the builder add groups through
   * here.
   */
  private void addReadGroup(ReadGroup readGroup) {
    readGroups.add(readGroup);
  }

  /**
   * Same pattern as rethrowUnchecked: it returns the exception unchanged so restoreState can throw
   * it.
   */
  private static ObjectStreamException rethrowStreamException(ObjectStreamException e) {
    return e;
  }
}
