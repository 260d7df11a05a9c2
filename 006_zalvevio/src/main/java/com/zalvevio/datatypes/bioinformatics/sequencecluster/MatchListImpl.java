/*
 * Holds the reads aligned against one main sequence of a given length, which may be circular. The
 * matches live in a lazily loaded block list, next to a lazily loaded global alignment and a list
 * of read groups. Matches are only reached through checkOutMatches, which attaches this object as
 * transient context and the statistics as block change listener. The nested builder buffers
 * incoming matches, sizes blocks from the first batch, appends each batch, and on finish sorts the
 * matches or visits them in place, installs the global alignment and copies the read groups.
 * Persistence swaps the object for a MatchListValue that refers to both lazy children by id.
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
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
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

/**
 * Sequences held by matches are exposed as contained objects, and the permission methods below
 * deny any residue edits on them.
 */
final class MatchListImpl
	extends
		AbstractClcObject
	implements
		MatchList,
		Replaceable,
		SizeEstimateable,
		PermissionController,
		LazyReferenceClcObjectContainer,
		BasicSequenceContainer {

	/**
	 * Order used twice: to detect whether matches arrived already sorted, and to sort them when a
	 * builder finishes.
	 */
	private final static Comparator<ScatteredLocalAlignment> CMP = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;

	private static final long serialVersionUID = 302841439241863402L;

	/**
	 * The size estimate counts only this object itself; matches and the global alignment are lazy
	 * children and are not included.
	 */
	private final static int BASE_SIZE = SizeEstimateable.SizeUnit.OBJECTS.toBytes(1);
	private final static String MATCH_INDEX_KEY = "matchIndex";

	/**
	 * Target weight of one block in bytes, the reference unit times 1024 * 1024; flushBuffer
	 * divides it by the average match size to get matches per block.
	 */
	final static int PREFERRED_BLOCK_WEIGHT = SizeEstimateable.SizeUnit.REFERENCES.toBytes(1) * 1024 * 1024;
	/**
	 * Block size used when no size sample exists, namely an empty builder flush or restoring from
	 * persisted state.
	 */
	final static int DEFAULT_BLOCK_SIZE = PREFERRED_BLOCK_WEIGHT / SizeEstimateable.SizeUnit.OBJECTS.toBytes(1); // Approximate the number of matches

	/**
	 * Lets the block list read and replace the sequence held in each entry directly; the casts
	 * require every entry to be a MutableScatteredLocalAlignment and every object to be a
	 * Sequence.
	 */
	static final BlockAccessStrategy BLOCK_ACCESS_STRATEGY = new BlockAccessStrategy() {

		public ClcObject getClcObjectFromBlockEntry(ClcObjectContainer entry) {
			return ((MutableScatteredLocalAlignment) entry).getSequenceDirect();
		}

		public void setClcObjectInBlockEntry(ClcObjectContainer entry, ClcObject object) {
			((MutableScatteredLocalAlignment) entry).setSequenceDirect((Sequence) object);
		}
	};

	/**
	 * Package-visible because the builder and the update session check matches in and out through
	 * it directly.
	 */
	MatchesLazyReference matchesLazyReference;
	private GlobalAlignmentLazyReference globalAlignmentLazyReference;
	/**
	 * Also registered as the block change listener on every checkout; the paired-end count used
	 * for read and group counts is read from here.
	 */
	private DefaultSequenceClusterStatistics statistics = new DefaultSequenceClusterStatistics();
	private int mainSequenceLength;
	private boolean isCircular;
	/**
	 * Matches refer to these with one-based indexes, where 0 means no read group.
	 */
	private List<ReadGroup> readGroups = new ArrayList<ReadGroup>();

	/**
	 * Calling this() runs the instance initializer, so the change listener is registered; both
	 * lazy references get fresh unique ids and start empty.
	 */
	private MatchListImpl(int mainSequenceLength, boolean isCircular, int blockSize) {
		this();
		this.mainSequenceLength = mainSequenceLength;
		this.isCircular = isCircular;

		matchesLazyReference = new MatchesLazyReference(LazyReference.getNewUniqueId(), blockSize);
		globalAlignmentLazyReference = new GlobalAlignmentLazyReference(LazyReference.getNewUniqueId());
	}

	@Override
	public String getTypeName() {
		return "Read List";
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object) {
		final MatchListImpl other = (MatchListImpl) object;

		List<MutableScatteredLocalAlignment> matches1 = matchesAsList();
		List<MutableScatteredLocalAlignment> matches2 = other.matchesAsList();

		if (matches1.size() != matches2.size())
			return false;

		Iterator<MutableScatteredLocalAlignment> it1 = matches1.iterator();
		Iterator<MutableScatteredLocalAlignment> it2 = matches2.iterator();

		while (it1.hasNext())
			if (!it1.next().sameContentsAs(it2.next()))
				return false;

		List<ReadGroup> readGroups1 = this.readGroups;
		List<ReadGroup> readGroups2 = other.readGroups;

		if (readGroups1.size() != readGroups2.size())
			return false;

		Iterator<ReadGroup> itRG1 = readGroups1.iterator();
		Iterator<ReadGroup> itRG2 = readGroups2.iterator();

		while (itRG1.hasNext()) 
			if (!itRG1.next().equals(itRG2.next()))
				return false;

		return true;

	}

	/**
	 * Returns an empty list when the reference reports that nothing exists, so a comparison does
	 * not create an empty match list as a side effect.
	 */
	private List<MutableScatteredLocalAlignment> matchesAsList() {
		return matchesLazyReference.exists() ? checkOutMatches() : Collections.<MutableScatteredLocalAlignment> emptyList();
	}

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor() {
		// The matches are checked out once, when the accessor is built, and every count and
		// iterator of this accessor reads that same list; the SPECIAL type is always empty.
		return new AbstractBasicSequenceAccessor() {

			private final IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return MatchListImpl.this;
			}

			@Override
			public long getBasicSequenceCount(SequenceType type) {
				switch (type) {
					case ALL:
					case REGULAR:
						return matches.size();
					case SPECIAL:
						return 0;
				}

				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}

			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
				switch (type) {
					case ALL:
					case REGULAR:
						return getMatchesIterator();
					case SPECIAL:
						return IteratorTools.getEmptyIterator();
				}
				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}

			@Override
			public Iterator<Sequence> getSequenceIterator(SequenceType type) {
				switch (type) {
					case ALL:
					case REGULAR:
						return getMatchesSequenceIterator();
					case SPECIAL:
						return IteratorTools.getEmptyIterator();
				}
				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}

			@Override
			public boolean knowsGroupedBasicSequenceCounts() {
				return true;
			}

			@Override
			public long getGroupedBasicSequenceCount(SequenceType type, int maxGroupSize) {
				int pairedCount = getStatistics().getPairedEndCount();
				int singleCount =  matches.size() - pairedCount;
				switch (type) {
					case ALL:
					case REGULAR:
						return maxGroupSize == 2 ? pairedCount : maxGroupSize == 1 ? singleCount : 0;
					case SPECIAL:
						return 0;
				}
				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}

			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
				switch (type) {
					case ALL:
					case REGULAR:
						return getMatchesGroupedIterator();
					case SPECIAL:
						return IteratorTools.getEmptyIterator();
				}
				throw new IllegalArgumentException("Unknown SequenceType: " + type);
			}


			private Iterator<BasicSequence> getMatchesIterator() {
				return IteratorTools.getMappedIterator(matches.iterator(), new Mapper<MutableScatteredLocalAlignment, BasicSequence>() {
					@Override
					public BasicSequence getMappingOf(MutableScatteredLocalAlignment source) {
						return source.getBasicSequence();
					}
				});
			}

			// Every paired match is mapped to the one shared PAIR object and every other match to
			// the shared SINGLETON, which are overwritten on each next call, so a group must be
			// used before the iterator advances.
			private Iterator<BasicSequenceGroup> getMatchesGroupedIterator() {
				return IteratorTools.getMappedIterator(matches.iterator(), new Mapper<MutableScatteredLocalAlignment, BasicSequenceGroup>() {
					@Override
					public BasicSequenceGroup getMappingOf(MutableScatteredLocalAlignment source) {
						if (source instanceof PairedEndLocalAlignment) {
							PairedEndLocalAlignment pla = (PairedEndLocalAlignment) source;
							// Orders the pair by segment: when the left alignment is not flagged
							// as the first segment, the right sequence goes into slot 0, so slot 0
							// always holds the first segment.
							if (!pla.getLeftLocalAlignment().getFlags().contains(AlignmentFlag.FIRST_SEGMENT)) {
								PAIR.elements[1] = pla.getLeftSequence();
								PAIR.elements[0] = pla.getRightSequence();
							} else {
								PAIR.elements[0] = pla.getLeftSequence();
								PAIR.elements[1] = pla.getRightSequence();
							}
							// A pair also counts as one sequence group, like a singleton.
							PAIR.sequenceCount = 1;
							PAIR.readGroup = getReadGroup(pla.getReadGroupIndex());
							return PAIR;
						}
						SINGLETON.sequenceCount = 1;
						SINGLETON.elements[0] = source.getBasicSequence();
						// Unlike getReadGroup, which is used for pairs, this lookup is
						// bounds-checked, so an index of 0 or one above the list size gives no
						// read group instead of an exception.
						if (source.getReadGroupIndex() != 0 && source.getReadGroupIndex() <= readGroups.size()) 
							SINGLETON.readGroup = readGroups.get(source.getReadGroupIndex() - 1);
						else
							SINGLETON.readGroup = null;
						return SINGLETON;
					}
				});
			}

			private Iterator<Sequence> getMatchesSequenceIterator() {
				return IteratorTools.getMappedIterator(matches.iterator(), new Mapper<MutableScatteredLocalAlignment, Sequence>() {
					@Override
					public Sequence getMappingOf(MutableScatteredLocalAlignment source) {
						return source.getSequence();
					}
				});
			}
		};
	}

	/**
	 * Index 0 means no read group; any other index is one-based, so 1 maps to the first entry, and
	 * an out-of-range index makes List.get throw.
	 */
	private ReadGroup getReadGroup(int readGroupIndex) {
		if (readGroupIndex == 0) return null;
		return this.readGroups.get(readGroupIndex - 1);
	}

	@Override
	public int getEstimatedSizeInBytes() {
		return BASE_SIZE;
	}

	@Override
	public SequenceClusterStatistics getStatistics() {
		return statistics;
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		List<LazyReference<?>> result = new ArrayList<LazyReference<?>>();
		result.add(matchesLazyReference);
		result.add(globalAlignmentLazyReference);
		return result;
	}

	@Override
	public List<ClcObject> getEagerContainedObjects() {
		return Collections.emptyList();
	}

	@Override
	public void effectEagerToLazyTransition() {
		// No-op
	}

	/**
	 * Every internal read of the matches goes through here, so the block list always has its
	 * context and statistics listener attached before use.
	 */
	ClcObjectIoList<MutableScatteredLocalAlignment> checkOutMatches() {
		return matchesLazyReference.checkOut();
	}

	@Override
	public GlobalAlignment getGlobalAlignment() {
		MatchListGlobalAlignment ga = globalAlignmentLazyReference.checkOut();
		ga.setTransientData(mainSequenceLength, isCircular, checkOutMatches());
		return ga.createSession();
	}

	@Override
	public final String getSizeDescription() {
		int pairedCount = getStatistics().getPairedEndCount();
		int singleCount = getMatchCount() - pairedCount;

		final String matchCountString;

		if (pairedCount == 0)
			matchCountString = StringTools.getCountString(singleCount, "single read", "%,d");
		else if (singleCount == 0)
			matchCountString = String.format("%,d reads in pairs", 2 * pairedCount);
		else
			matchCountString = String.format("%,d reads in pairs, %s", 2 * pairedCount, StringTools.getCountString(singleCount, "single read", "%,d"));

		return matchCountString;
	}

	@Override
	public int getMainSequenceLength() {
		return mainSequenceLength;
	}

	@Override
	public boolean isCircular() {
		return isCircular;
	}

	@Override
	public int getMatchCount() {
		IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
		return matches.size();
	}

	@Override
	public int getReadCount() {
		BasicSequenceAccessor bsa = getBasicSequenceAccessor();
		return (int) (2 * bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2) + bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
	}

	@Override
	public ScatteredLocalAlignment getMatch(int index) {
		IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
		MutableScatteredLocalAlignment match = matches.get(index);
		match.setIndex(index);
		return match;
	}

	@Override
	public List<ScatteredLocalAlignment> getMatches() {
		return new IndexingMatchList(checkOutMatches());
	}

	@Override
	public Iterator<ScatteredLocalAlignment> iterator() {
		return getMatches().iterator();
	}

	@Override
	public int getMatchNumber(ScatteredLocalAlignment match) {
		if (match.getContainerObject() == this && match instanceof MutableScatteredLocalAlignment) {
			int index = ((MutableScatteredLocalAlignment) match).getIndex();
			if (getMatch(index).equals(match)) return index;
		}
		return getMatchNumber(match.getId());
	}

	/**
	 * First tries an index kept as a transient annotation on a cached object owned by this list,
	 * and accepts it only if it is in range and the match there has the same id. Otherwise it
	 * scans linearly, recording each visited match's index, and returns -1 when no id matches.
	 */
	public int getMatchNumber(String id) {
		ClcObject cached = UsageCache.getInstance().getCached(id);
		if (cached != null && cached.getContainerObject() == this) {
			Integer annotation = (Integer) cached.getTransientAnnotation(MATCH_INDEX_KEY);
			if (annotation != null) {
				int result = annotation;
				if (0 <= result && result < getMatchCount() && getMatch(result).getId().equals(id)) return result;
			}
		}

		IoList<MutableScatteredLocalAlignment> list = checkOutMatches();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			MutableScatteredLocalAlignment match = list.get(i);
			match.setIndex(i);
			if (match.getId().equals(id)) {
				// The sequence of the found match is fetched before returning, for its side effect
				// only; the value is discarded.
				match.getSequence();
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<ReadGroup> getReadGroups() {
		return readGroups;
	}

	@Override
	public Sequence getContainedObjectById(String uniqueId) {
		int index = getMatchNumber(uniqueId);
		return index < 0 ? null : getMatch(index).getSequence();
	}

	/**
	 * Builds the global alignment from the matches in their current order, without sorting; only
	 * finishUnsorted uses this.
	 */
	private void installGlobalAlignment(Target<ScatteredLocalAlignment> target, Activity activity) throws InterruptedException {
		MatchListGlobalAlignment globalAlignment = new MatchListGlobalAlignment(mainSequenceLength, isCircular, checkOutMatches(), target, activity);
		globalAlignmentLazyReference.checkIn(globalAlignment);
	}

	/**
	 * The holder is handed to the global alignment constructor and then read. The visitor it holds
	 * is fed the matches either by a plain in-order visit when they are already sorted, or by the
	 * sort itself. Both references are checked in only after that pass, so the stored alignment
	 * reflects the final order.
	 */
	private void sortMatchesAndInstallGlobalAlignment(Comparator<? super LocalAlignment> comparator, Target<ScatteredLocalAlignment> target, boolean matchesAreAlreadySorted, Activity activity) throws InterruptedException {
		ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();
		AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>> sortingVistorHolder = new AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>>();
		MatchListGlobalAlignment globalAlignment = new MatchListGlobalAlignment(mainSequenceLength, isCircular, matches, target, sortingVistorHolder);

		if (matchesAreAlreadySorted) {
			IoList.SortingVisitor<ScatteredLocalAlignment> sortingVisitor = sortingVistorHolder.get();
			IoListTools.visitSortingVisitor(matches, sortingVisitor, activity);
		} else {
			matches.sort(comparator, sortingVistorHolder.get(), activity);
		}

		matchesLazyReference.checkIn(matches);
		globalAlignmentLazyReference.checkIn(globalAlignment);
	};

	/**
	 * Both checkOut and setContextOn reattach the transient context and the statistics listener.
	 * createObject makes an empty block list with this reference's block size, whose parent is
	 * this reference.
	 */
	final class MatchesLazyReference extends LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> {

		private static final long serialVersionUID = 1L;

		private final int blockSize;

		MatchesLazyReference(String uniqueId, int blockSize) {
			super(MatchListImpl.this, uniqueId);
			this.blockSize = blockSize;
		}

		/**
		 * Used when restoring, so the reference keeps its persisted id.
		 */
		MatchesLazyReference(String uniqueId, int id, int blockSize) {
			super(MatchListImpl.this, uniqueId);
			setId(id);
			this.blockSize = blockSize;
		}

		@Override
		public synchronized ClcObjectIoList<MutableScatteredLocalAlignment> checkOut() throws PersistenceExceptionUnchecked {
			ClcObjectIoList<MutableScatteredLocalAlignment> list = super.checkOut();
			list.setTransientContext(MatchListImpl.this, BLOCK_ACCESS_STRATEGY);
			list.setBlockChangeListener(statistics);
			return list;
		}

		@Override
		public synchronized void setContextOn(ClcObjectIoList<MutableScatteredLocalAlignment> list) throws PersistenceExceptionUnchecked {
			list.setTransientContext(MatchListImpl.this, BLOCK_ACCESS_STRATEGY);
			list.setBlockChangeListener(statistics);
		}

		@Override
		protected ClcObjectIoList<MutableScatteredLocalAlignment> createObject() {
			ClcObjectIoList<MutableScatteredLocalAlignment> list = new ClcObjectIoList<MutableScatteredLocalAlignment>(MatchListImpl.this, BLOCK_ACCESS_STRATEGY, blockSize);
			list.setLazyReferenceParent(this);
			return list;
		}
	}

	/**
	 * createObject yields an empty alignment; its length, circularity and matches are supplied
	 * later by getGlobalAlignment.
	 */
	private final class GlobalAlignmentLazyReference extends LazyReference<MatchListGlobalAlignment> {

		private static final long serialVersionUID = 1L;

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
	 * Matches come in through addMatchInner and are collected in batches. Each finish variant
	 * flushes, checks the matches in, copies the read groups and clears matchList and indexer, so
	 * one builder yields at most one list.
	 */
	static final class MatchListBuilderImpl
		extends
			AbstractMatchConsumer
		implements
			MatchListBuilder {

		private final int mainSequenceLength;
		private final boolean isCircular;
		private ReadGroupIndexer indexer;
		private MatchListImpl matchList;
		private ClcObjectIoList<MutableScatteredLocalAlignment> matches;
		/**
		 * Number of matches held before they are appended to the block list in one replace call.
		 */
		private int bufferSize = 10000;
		private final List<MutableScatteredLocalAlignment> buffer;
		/**
		 * Grows only while no block list exists, so it samples just the first batch, which sets
		 * the block size.
		 */
		private long estimatedSizeInBuffer;
		private int matchesInBuffer;
		private MutableScatteredLocalAlignment prevMatch;
		/**
		 * Starts true and is cleared for good at the first out-of-order pair, letting finish skip
		 * the sort when the input was already in CMP order.
		 */
		private boolean isSorted = true;

		MatchListBuilderImpl(int mainSequenceLength, boolean isCircular, ReadGroupIndexer indexer) {
			this.mainSequenceLength = mainSequenceLength;
			this.isCircular = isCircular;
			buffer = new ArrayList<MutableScatteredLocalAlignment>();
			this.indexer = indexer;
		}

		@Override
		boolean addMatchInner(MutableScatteredLocalAlignment match) {
			ClcObject container = match.getContainerObject();
			if (container != null && container != matchList) throw new IllegalArgumentException("Cannot add contained match to builder");

			if (!checkMatchBounds(match, mainSequenceLength, isCircular)) return false;

			if (matchList != null) {
				match.setContainerObject(matchList);
			}

			if (matchesInBuffer == bufferSize) {
				flushBuffer();
			}

			buffer.add(match);
			matchesInBuffer++;
			if (matches == null) {
				estimatedSizeInBuffer += EstimateSize.of(match);
			}

			if (isSorted && prevMatch != null) {
				if (0 < CMP.compare(prevMatch, match)) {
					isSorted = false;
				}
			}
			prevMatch = match;
			return true;
		}

		/**
		 * The first call creates the list and its block list; each call then appends the buffered
		 * batch at the end by replacing the empty range at size().
		 */
		private void flushBuffer() {
			if (matchList == null) {
				// Reached only when a flush happens before any match was added, such as finishing
				// an empty builder, so no average exists and the default block size is used.
				if (matchesInBuffer == 0) {
					matchList = new MatchListImpl(mainSequenceLength, isCircular, DEFAULT_BLOCK_SIZE);
				} else {
					double averageSize = (double) estimatedSizeInBuffer / matchesInBuffer;
					// For example, with an average of 1,000 bytes per match, a block holds
					// PREFERRED_BLOCK_WEIGHT / 1,000 matches, but never fewer than 10 however
					// large the matches are.
					matchList = new MatchListImpl(mainSequenceLength, isCircular, Math.max(10, (int) (PREFERRED_BLOCK_WEIGHT / averageSize)));
				}
				matches = matchList.checkOutMatches();

				// Matches buffered before the list existed had no container yet; matches added
				// later get it in addMatchInner.
				for (MutableScatteredLocalAlignment match : buffer) {
					match.setContainerObject(matchList);
				}
			}
			if (0 < matchesInBuffer) {
				matches.replace(matches.size(), matches.size(), matchesInBuffer, buffer.iterator(), null);
				buffer.clear();
				matchesInBuffer = 0;
			}
		}

		@Override
		public ReadGroupIndexer getReadGroupIndexer() {
			return indexer;
		}

		@Override
		void disposeInner() {
			flushBuffer();

			if (matchList != null) {
				matchList.increaseUsage();
				matchList.decreaseUsage();
				matchList = null;
				indexer = null;
			}
		}

		@Override
		public MatchList finish(Activity activity) throws InterruptedException {
			return finish(Targets.<ScatteredLocalAlignment> nullTarget(), activity);
		}

		@Override
		public MatchList finish(Target<ScatteredLocalAlignment> target, Activity activity) throws InterruptedException {

			flushBuffer();
			matchList.matchesLazyReference.checkIn(matches);
			matchList.sortMatchesAndInstallGlobalAlignment(CMP, target, isSorted, activity);
			for (ReadGroup readGroup : indexer)
				matchList.addReadGroup(readGroup);
			MatchListImpl result = matchList;
			matchList = null;
			indexer = null;
			return result;
		}

		@Override
		public MatchList finishUnsorted(Activity activity) throws InterruptedException {

			flushBuffer();
			matchList.matchesLazyReference.checkIn(matches);
			matchList.installGlobalAlignment(Targets.<ScatteredLocalAlignment> nullTarget(ScatteredLocalAlignment.class), activity);
			for (ReadGroup readGroup : indexer)
				matchList.addReadGroup(readGroup);
			MatchListImpl result = matchList;
			matchList = null;
			indexer = null;
			return result;
		}

		/**
		 * Leaves the global alignment reference as the constructor created it; nothing is checked
		 * in for it.
		 */
		public MatchList finishUnsortedWithoutGlobalAlignment(Activity activity) throws InterruptedException {
			flushBuffer();
			matchList.matchesLazyReference.checkIn(matches);
			for (ReadGroup readGroup : indexer)
				matchList.addReadGroup(readGroup);
			MatchListImpl result = matchList;
			matchList = null;
			indexer = null;
			return result;
		}

	}

	private void addReadGroup(ReadGroup readGroup) {
		readGroups.add(readGroup);
	}

	{
		// Runs for every constructor. On any change it checks the current matches back in, but
		// only when the matches reference has a nonzero id.
		addClcObjectListener(new ClcObjectListenerAdapter() {
			public void objectChanged(ClcObject object) {
				if (matchesLazyReference.getId() != 0) matchesLazyReference.checkIn(checkOutMatches());
			}
		});
	}

	/**
	 * Leaves both lazy references null until restoreState sets them.
	 */
	MatchListImpl() {
		// No-op except for listener set above
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		MatchListValue value = new MatchListValue();
		super.writeReplaceClcObject(value);
		value.matchesUniqueId = matchesLazyReference.getUniqueId();
		value.matchesId = matchesLazyReference.getId();
		value.statistics = statistics;
		value.globalAlignmentUniqueId = globalAlignmentLazyReference.getUniqueId();
		value.globalAlignmentId = globalAlignmentLazyReference.getId();
		value.mainSequenceLength = mainSequenceLength;
		value.readGroups = readGroups;
		value.isCircular = isCircular;
		return value;
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		MatchListValue value = (MatchListValue) obj;
		super.restoreStateClcObject(value);

		mainSequenceLength = value.mainSequenceLength;
		statistics = (DefaultSequenceClusterStatistics) value.statistics;
		matchesLazyReference = new MatchesLazyReference(value.matchesUniqueId, value.matchesId, DEFAULT_BLOCK_SIZE);
		globalAlignmentLazyReference = new GlobalAlignmentLazyReference(value.globalAlignmentUniqueId, value.globalAlignmentId);
		isCircular = value.isCircular;

		if (value.readGroups != null)
			readGroups = (List<ReadGroup>) value.readGroups;
	}

	@Override
	public String getClassKey() {
		// A fixed key string, not derived from this class's name.
		return "com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchContainerImpl";
	}

	@Override
	public List<BasicSequence> getBasicSequences() {
		IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

		List<BasicSequence> readList = MappedCollections.oneWayMappedList(matches, new Mapper<LocalAlignment, BasicSequence>() {
			@Override
			public BasicSequence getMappingOf(LocalAlignment match) {
				return match.getBasicSequence();
			}
		});
		return Collections.unmodifiableList(readList);
	}

	@Override
	public boolean alwaysSequence(BasicSequence bs) {
		return false;
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		IoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

		List<ClcObject> readList = MappedCollections.oneWayMappedList(matches, new Mapper<LocalAlignment, ClcObject>() {
			@Override
			public ClcObject getMappingOf(LocalAlignment match) {
				return match.getSequence();
			}
		});
		return Collections.unmodifiableList(readList);
	}

	/**
	 * Sequences inside matches may not have residues inserted, deleted or changed; getReason
	 * supplies the message for this.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "The sequence is part of the match list " + getName();
	}

	/**
	 * Makes a deep copy with the same maximum block size inside a no-undo block. Read groups and
	 * matches are copied one by one, and each copied match is assigned to the clone. All copies go
	 * in with one replace call, then the global alignment is copied from this list's session, and
	 * the clone is marked dirty.
	 */
	protected ClcObject createObjectInner() {

		ClcObjectIoList<MutableScatteredLocalAlignment> matches = checkOutMatches();

		MatchListImpl clone = new MatchListImpl(mainSequenceLength, isCircular, matches.getMaxBlockSize());
		clone.startNoUndoBlock();
		super.copyFields(clone);
		for (ReadGroup readGroup : readGroups) {
			clone.addReadGroup(readGroup.createObject());
		}

		ClcObjectIoList<MutableScatteredLocalAlignment> cloneMatches = clone.checkOutMatches();

		Iterator<MutableScatteredLocalAlignment> cloningIterator = new Iterator<MutableScatteredLocalAlignment>() {

			private final Iterator<MutableScatteredLocalAlignment> inner = matches.iterator();

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public MutableScatteredLocalAlignment next() {
				// Each match is copied lazily as the replace call pulls it, so the copies are
				// never gathered in an extra list.
				MutableScatteredLocalAlignment result = inner.next().createObject();
				result.setContainerObject(clone);
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};

		cloneMatches.replace(0, 0, matches.size(), cloningIterator, null);
		clone.matchesLazyReference.checkIn(cloneMatches);

		// The session returned by getGlobalAlignment is cast back to MatchListGlobalAlignment so
		// that it can be copied.
		MatchListGlobalAlignment cloneGlobalAlignment = ((MatchListGlobalAlignment) getGlobalAlignment()).createObject();
		clone.globalAlignmentLazyReference.checkIn(cloneGlobalAlignment);

		clone.endNoUndoBlock();
		clone.setDirty(true);

		return clone;
	}

	/**
	 * Update sessions work directly on the matches reference; sortMatchesAndInstallDerivatives
	 * always does a full sort, since it passes false for already sorted.
	 */
	MatchListUpdateHandle createUpdateHandle() {
		return new MatchListUpdateHandle() {
			@Override
			public MatchList getMatchList() {
				return MatchListImpl.this;
			}

			@Override
			public MatchListUpdateSession createUpdateSession() {
				return new MatchListUpdateSessionImpl(matchesLazyReference);
			}

			@Override
			public void sortMatchesAndInstallDerivatives(Comparator<? super ScatteredLocalAlignment> comparator, Target<ScatteredLocalAlignment> target, Activity activity) throws InterruptedException {
				sortMatchesAndInstallGlobalAlignment(comparator, target, false, activity);
			}
		};
	}
}
