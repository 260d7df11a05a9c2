/*
 * Keeps an ordered list of basic sequences that is stored through a lazy reference and loaded only
 * when needed. It also exposes that list as a java.util.List, as an IoList and as a container of
 * full Sequence objects. Most list operations first check the list out, which reuses a cached copy
 * unless handing out the lazy reference has marked it stale, and each mutation checks the list
 * back in. Adding and removing whole sequences goes through two private helpers. They set which
 * object owns each sequence, record an undoable edit, mark the object dirty and fire a permutation
 * event that maps old positions to new ones. Basic elements become Sequence objects on demand;
 * each such object is cached with a transient index so that looking it up by id can skip a linear
 * scan. Event dispatch also tracks one active sequence, whose selection is cleared when another
 * sequence's selection changes.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.ListImplTools;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSortInput;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.sequences.list.AbstractLazySequenceListValue;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;

/**
 * The working list lives in the transient sequences field, and the persistent link to the stored
 * content is sequencesLazyReference. The two are kept in step by checkOutList and checkInList.
 */
abstract class AbstractSequenceList extends AbstractClcObject implements SequenceList, IoList<BasicSequence>,
		BasicSequenceContainer, LazyReferenceClcObjectContainer, SizeEstimateable, Tabular {

	/**
	 * Key of the transient annotation that records a Sequence's position in this list. getSequence
	 * and asSequence(bs, index) write it, and getSequenceNumber reads it before falling back to a
	 * scan.
	 */
	private static final String SEQUENCE_INDEX_KEY = "sequenceIndex";
	static final int BLOCK_SIZE_BASIC_SEQUENCES = 10000;
	static final int BLOCK_SIZE_SEQUENCES = 100;

	private static final long serialVersionUID = 2149876697109392783L;
	/**
	 * Transient, so it is looked up again from FactoryManager whenever an instance is built. It
	 * creates Sequence replacements for placeholder elements and the copies made during cloning.
	 */
	private transient SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
	private ReadGroup readGroup;

	/**
	 * The only serialized route to the contents; writeReplace stores its two ids rather than the
	 * sequences.
	 */
	private SequencesLazyReference sequencesLazyReference;
	/**
	 * Last list returned by the lazy reference. Mutations operate on this object and then check it
	 * back in.
	 */
	private transient ClcObjectIoList<BasicSequence> sequences;
	/**
	 * Set by getLazyChildren, because once the reference is handed out its content may be swapped;
	 * the next checkOutList then fetches the list again.
	 */
	private transient boolean cachedSequencesMayBeOutdated = false;

	DefaultSequenceListStatistics statistics = new DefaultSequenceListStatistics();

	/**
	 * Sequence whose selection currently has a region, or null. fireEvent keeps it up to date.
	 */
	private transient Sequence activeSequence;
	/**
	 * True only while fireEvent clears the previous active sequence's selection, so that the event
	 * this clearing fires back is dropped.
	 */
	private transient boolean selectionIsAdjusting = false;
	/**
	 * True during modifyAll, so the change listener registered in the default constructor does not
	 * re-check the list on every change.
	 */
	private boolean bulkUpdateInProgress = false;

	/**
	 * Creates an {@link AbstractSequenceList}. Unlike the
	 * {@linkplain #AbstractSequenceList() default constructor}, the
	 * {@link AbstractSequenceList} constructed by this
	 * {@linkplain #AbstractSequenceList(int, ReadGroup) constructor} is completely ok to use
	 * immediately.
	 */
	public AbstractSequenceList(int blockSize, ReadGroup readGroup) {
		// this() registers the change listener that re-checks the list in after any object change.
		this();
		this.readGroup = readGroup;
		this.sequencesLazyReference = new SequencesLazyReference(this, blockSize, LazyReference.getNewUniqueId());
	}

	@Override
	public String getTypeName() {
		return "Sequence List";
	}

	@Override
	public final BasicSequenceAccessor getBasicSequenceAccessor() {
		// The checked-out list is captured once when the accessor is created. A list fetched
		// later, for example after getLazyChildren marks the cache stale, is not seen by an
		// existing accessor.
		return new AbstractBasicSequenceAccessor() {
			// Use IoList interface in order to avoid sequence objects
			private final IoList<BasicSequence> sequences = checkOutList();

			@Override
			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return AbstractSequenceList.this;
			}

			@Override
			public long getBasicSequenceCount(SequenceType type) {
				return sequences.size();
			}

			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
				return sequences.iterator();
			}

			@Override
			public Iterator<Sequence> getSequenceIterator(SequenceType type) {

				// Converts each element to a Sequence and annotates it with a running index. The
				// index starts at 0 to match the inner iterator, which also starts at the first
				// element.
				return new Iterator<Sequence>() {

					private Iterator<BasicSequence> inner = sequences.iterator();
					private int index = 0;

					@Override
					public boolean hasNext() {
						return inner.hasNext();
					}

					@Override
					public Sequence next() {
						return asSequence(inner.next(), index++);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
				// A valid paired list counts pairs of adjacent elements: for example, 10 elements
				// give 5 groups of size 2, and any other group size gives 0.
				if (isPaired()) {
					if (groupSize == 2) {
						return sequences.size() / 2;
					}
					return 0;
				}
				return super.getGroupedBasicSequenceCount(type, groupSize);
			}

			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
				if (isPaired()) {
					return new Iterator<BasicSequenceGroup>() {
						final Iterator<BasicSequence> inner = sequences.iterator();

						@Override
						public boolean hasNext() {
							return inner.hasNext();
						}

						@Override
						public BasicSequenceGroup next() {
							// Reuse the shared PAIR object.
							PAIR.sequenceCount = 2;
							// Each call consumes two elements. Because PAIR is overwritten on
							// every call, a caller must take what it needs from one group before
							// asking for the next.
							PAIR.elements[0] = inner.next();
							PAIR.elements[1] = inner.next();
							PAIR.readGroup = readGroup;
							return PAIR;
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};
				}
				return new Iterator<BasicSequenceGroup>() {
					final Iterator<BasicSequence> inner = sequences.iterator();

					@Override
					public boolean hasNext() {
						return inner.hasNext();
					}

					@Override
					public BasicSequenceGroup next() {
						// Unpaired lists yield one element per group, again in a single object
						// that each call reuses.
						SINGLETON.sequenceCount = 1;
						SINGLETON.elements[0] = inner.next();
						SINGLETON.readGroup = readGroup;
						return SINGLETON;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			private boolean isPaired() {
				return PairedSequenceListTools.isValidPairedSequenceList(AbstractSequenceList.this);
			}

		};
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		// Two lists have the same contents when their contained sequences match and their read
		// groups are equal, treating two nulls as equal.
		final AbstractSequenceList other = (AbstractSequenceList) o;

		if (!sameContents(this.getContainedObjects(), other.getContainedObjects())) {
			return false;
		}

		if (!Null.equals(readGroup, other.readGroup)) {
			return false;
		}

		return true;
	}

	public final int getBlockSize() {
		// Relies on the checked-out list being an AbstractLazyIoList; any other list type makes
		// the cast throw ClassCastException.
		return ((AbstractLazyIoList<?>) checkOutList()).getMaxBlockSize();
	}

	@Override
	public final SequenceListStatistics getStatistics() {
		return statistics;
	}

	@Override
	public final void add(int index, BasicSequence element) {
		// Every mutating List method follows the same pattern: check out, change, check in, so the
		// lazy reference records the change. Read-only methods only check out.
		checkOutList().add(index, element);
		checkInList();
	}

	@Override
	public final boolean add(BasicSequence o) {
		boolean result = checkOutList().add(o);
		checkInList();
		return result;
	}

	@Override
	public final boolean addAll(Collection<? extends BasicSequence> c) {
		boolean result = checkOutList().addAll(c);
		checkInList();
		return result;
	}

	@Override
	public final boolean addAll(int index, Collection<? extends BasicSequence> c) {
		boolean result = checkOutList().addAll(index, c);
		checkInList();
		return result;
	}

	@Override
	public final void clear() {
		checkOutList().clear();
		checkInList();
	}

	@Override
	public final boolean contains(Object o) {
		return checkOutList().contains(o);
	}

	@Override
	public final boolean containsAll(Collection<?> c) {
		return checkOutList().containsAll(c);
	}

	@Override
	public final boolean filter(Filter<? super BasicSequence> filter,
			Collection<? super BasicSequence> removedObjects) {
		// The list is checked in only when filter returns normally; if it throws, the check-in is
		// skipped.
		boolean result = checkOutList().filter(filter, removedObjects);
		// TODO: Should also include the check in the finally block?
		checkInList();
		return result;
	}

	@Override
	public final BasicSequence get(int index) {
		return checkOutList().get(index);
	}

	@Override
	public final int indexOf(Object o) {
		return checkOutList().indexOf(o);
	}

	@Override
	public final boolean isEmpty() {
		return checkOutList().isEmpty();
	}

	@Override
	public final void cleanup() {
		// Increase and decrease usage to ensure the object is placed in the
		// usage cache
		// in order to be cleaned up when unused
		increaseUsage();
		decreaseUsage();
	}

	@Override
	public final Iterator<BasicSequence> iterator() {
		// Delegates to movableIterator so that removing through the iterator also checks the list
		// back in.
		return movableIterator(0);
	}

	@Override
	public final int lastIndexOf(Object o) {
		return checkOutList().lastIndexOf(o);
	}

	@Override
	public final ListIterator<BasicSequence> listIterator(final int index) {
		return new ListIterator<BasicSequence>() {
			// Only remove, add and set check the list in again; the navigation methods pass
			// straight through to the inner iterator.
			private final ListIterator<BasicSequence> inner = checkOutList().listIterator(index);

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public BasicSequence next() {
				return inner.next();
			}

			@Override
			public void remove() {
				inner.remove();
				checkInList();
			}

			@Override
			public void add(BasicSequence bs) {
				inner.add(bs);
				checkInList();
			}

			@Override
			public boolean hasPrevious() {
				return inner.hasPrevious();
			}

			@Override
			public int nextIndex() {
				return inner.nextIndex();
			}

			@Override
			public BasicSequence previous() {
				return inner.previous();
			}

			@Override
			public int previousIndex() {
				return inner.previousIndex();
			}

			@Override
			public void set(BasicSequence bs) {
				inner.set(bs);
				checkInList();
			}
		};
	}

	@Override
	public final ListIterator<BasicSequence> listIterator() {
		return listIterator(0);
	}

	@Override
	public final void modifyAll(Modifier<? super BasicSequence, ? extends BasicSequence> modifier, int start, int end,
			Activity progressMeasurer) throws InterruptedException {
		try {
			// The flag is raised before the bulk change and cleared in finally, so it is reset
			// even on InterruptedException. In that case checkInList is not reached.
			this.bulkUpdateInProgress = true;
			checkOutList().modifyAll(modifier, start, end, progressMeasurer);
			checkInList();
		} finally {
			this.bulkUpdateInProgress = false;
		}
	}

	@Override
	public final MovableObjectIterator<BasicSequence> movableIterator(final int index) {
		return new MovableObjectIterator<BasicSequence>() {
			// Wraps the inner iterator so that remove checks the list in; moveTo and reads are
			// delegated.
			private final MovableObjectIterator<BasicSequence> inner = checkOutList().movableIterator(index);

			@Override
			public void moveTo(int position) {
				inner.moveTo(position);
			}

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public BasicSequence next() {
				return inner.next();
			}

			@Override
			public int getPosition() {
				return inner.getPosition();
			}

			@Override
			public void remove() {
				inner.remove();
				checkInList();
			}
		};
	}

	@Override
	public final BasicSequence remove(int index) {
		BasicSequence result = checkOutList().remove(index);
		checkInList();
		return result;
	}

	@Override
	public final boolean remove(Object o) {
		boolean result = checkOutList().remove(o);
		checkInList();
		return result;
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		boolean result = checkOutList().removeAll(c);
		checkInList();
		return result;
	}

	@Override
	public final void replace(int start, int end, int newObjectsCount, Iterator<? extends BasicSequence> newObjects,
			Collection<? super BasicSequence> oldObjects) {
		checkOutList().replace(start, end, newObjectsCount, newObjects, oldObjects);
		checkInList();
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		boolean result = checkOutList().retainAll(c);
		checkInList();
		return result;
	}

	@Override
	public final void reverse(Activity pm) throws InterruptedException {
		checkOutList().reverse(pm);
		checkInList();
	}

	@Override
	public final BasicSequence set(int index, BasicSequence element) {
		BasicSequence result = checkOutList().set(index, element);
		checkInList();
		return result;
	}

	@Override
	public final int size() {
		return checkOutList().size();
	}

	@Override
	public final void sort(Comparator<? super BasicSequence> comparator, Activity pm) throws InterruptedException {
		checkOutList().sort(comparator, pm);
		checkInList();
	}

	@Override
	public final void sort(Comparator<? super BasicSequence> comparator,
			final SortingVisitor<? super BasicSequence> sortingVisitor, Activity pm) throws InterruptedException {
		checkOutList().sort(comparator, sortingVisitor, pm);
		checkInList();
	}

	@Override
	public final void sort(IoListSortInput<BasicSequence> sortListInput) throws InterruptedException {
		checkOutList().sort(sortListInput);
		checkInList();
	}

	@Override
	public final List<BasicSequence> subList(int fromIndex, int toIndex) {
		// The sub-list is built on this object rather than on the raw checked-out list.
		return ListImplTools.createSubList(this, fromIndex, toIndex);
	}

	@Override
	public final Object[] toArray() {
		return checkOutList().toArray();
	}

	@Override
	public final <T> T[] toArray(T[] a) {
		return checkOutList().toArray(a);
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// Fixed estimate of ten object units, however many sequences the list holds.
		return SizeUnit.CLC_OBJECTS.toBytes(10);
	}

	@Override
	public final List<LazyReference<?>> getLazyChildren() {
		// Once the reference is handed out, the cached list may no longer be current, so it is
		// flagged for refetching.
		cachedSequencesMayBeOutdated = true;
		return Collections.<LazyReference<?>> singletonList(sequencesLazyReference);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<ClcObject> getEagerContainedObjects() {
		// Exposes the lazy reference's own sequences field as a list of ClcObject through an
		// unchecked raw cast.
		return (List<ClcObject>) (List) sequencesLazyReference.sequences;
	}

	@Override
	public void effectEagerToLazyTransition() {
		// Checking out is enough to make the lazy reference load its list.
		checkOutList();
	}

	@Override
	public final Sequence getSequence(int index) {
		BasicSequence bs = getBasicSequence(index);
		final Sequence s = asSequence(bs);
		// The annotation and the cache entry let getSequenceNumber find this index later without
		// scanning.
		s.addTransientAnnotation(SEQUENCE_INDEX_KEY, index);
		UsageCache.getInstance().cache(s);
		return s;
	}

	@Override
	public BasicSequence getBasicSequence(int index) throws IndexOutOfBoundsException {
		return get(index);
	}

	@Override
	public ReadGroup getReadGroup() {
		return readGroup;
	}

	@Override
	public void setReadGroup(ReadGroup newReadGroup) {
		// performRedo applies the new read group at once; postEdit then registers the edit so it
		// can be undone.
		final ReadGroupUndo readGroupUndo = new ReadGroupUndo(getReadGroup(), newReadGroup);
		readGroupUndo.performRedo();
		postEdit(readGroupUndo);
	}

	private final class ReadGroupUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;
		private final ReadGroup oldReadGroup;
		private final ReadGroup newReadGroup;

		public ReadGroupUndo(ReadGroup oldReadGroup, ReadGroup newReadGroup) {
			super(AbstractSequenceList.this);
			// Each read group is passed through createObject before it is stored; a null argument
			// stays null.
			this.oldReadGroup = oldReadGroup != null ? oldReadGroup.createObject() : null;
			this.newReadGroup = newReadGroup != null ? newReadGroup.createObject() : null;
		}

		@Override
		protected void performUndo() {

			// Undo and redo both mark the list dirty and fire a fields-changed event after
			// swapping the value.
			AbstractSequenceList.this.readGroup = oldReadGroup;
			AbstractSequenceList.this.setDirty(true);
			AbstractSequenceList.this.fireFieldsChanged();

		}

		@Override
		protected void performRedo() {
			AbstractSequenceList.this.readGroup = newReadGroup;
			AbstractSequenceList.this.setDirty(true);
			AbstractSequenceList.this.fireFieldsChanged();
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo change read group";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo change read group";
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

	}

	@Override
	public final Sequence getContainedObjectById(String id) {
		int index = getSequenceNumber(id);
		// An id that is not found (-1) gives null instead of an exception.
		return index < 0 ? null : getSequence(index);
	}

	@Override
	public final int getSequenceNumber(String id) {
		// Fast path: use a cached Sequence owned by this list, but only if its stored index is
		// within range and the element at that index still has the same id. For example, a
		// sequence annotated 3 whose list then gets an insertion at 0 fails the id check, and the
		// scan below runs.
		final ClcObject cached = UsageCache.getInstance().getCached(id);
		if (cached != null && cached.getContainerObject() == this) {
			Integer annotation = (Integer) cached.getTransientAnnotation(SEQUENCE_INDEX_KEY);
			if (annotation != null && 0 <= annotation && annotation < size()
					&& get(annotation).getId().equals(id)) {
				return annotation;
			}
		}
		// Linear scan by id. A hit calls getSequence(i), which refreshes the annotation so the
		// next lookup takes the fast path.
		IoList<BasicSequence> list = checkOutList();
		final int n = list.size();
		for (int i = 0; i < n; i++) {
			final BasicSequence bs = list.get(i);
			if (bs.getId().equals(id)) {
				getSequence(i); // Just to cache the sequence
				return i;
			}
		}
		return -1;
	}

	private Sequence asSequence(BasicSequence sequence) {
		// Elements that are already Sequence objects are returned unchanged. Otherwise a cached
		// Sequence with the same id is reused, or the factory creates one, and it is set as the
		// placeholder's replacement.
		if (sequence instanceof Sequence) {
			return (Sequence) sequence;
		}
		String id = sequence.getId();
		Sequence replacement = (Sequence) UsageCache.getInstance().getCached(id);
		if (replacement == null) {
			replacement = factory.createSequenceReplacement(sequence, this);
		}
		((ClcObjectPlaceHolder) sequence).setReplacement(replacement);
		return replacement;
	}

	@Override
	public abstract boolean isNucleotide();

	@Override
	public final Alphabet getAlphabet() {
		final List<BasicSequence> sequences = checkOutList();
		// An empty list reports the default DNA or protein alphabet according to isNucleotide;
		// otherwise the first element's alphabet stands for the whole list.
		if (sequences.isEmpty()) {
			return isNucleotide() ? AlphabetTools.getDnaAlphabet() : AlphabetTools.getProteinAlphabet();
		}
		return sequences.get(0).getAlphabet();
	}

	@Override
	public String getSizeDescription() {
		return StringTools.getCountString(size(), "sequence", "%,d");
	}

	@Override
	public List<BasicSequence> getBasicSequences() {
		// Returns this object, so changes made through the result still pass through the check-in
		// wrappers.
		return this;
	}

	@Override
	public final void removeSequence(int index) {
		IoList<BasicSequence> sequences = checkOutList();
		// A single removal is the range [index, index + 1).
		removeSequencesLocal(sequences, index, index + 1);
	}

	@Override
	public final void addSequence(Sequence sequence) {
		IoList<BasicSequence> sequences = checkOutList();
		// Appending means inserting at the current size.
		addSequencesLocal(sequences, sequences.size(), Collections.singleton(sequence), true);
	}

	@Override
	public final void addSequence(int index, Sequence sequence) {
		IoList<BasicSequence> sequences = checkOutList();
		addSequencesLocal(sequences, index, Collections.singletonList(sequence), true);
	}

	@Override
	public final void addClcObjects(Collection<? extends Sequence> c) {
		IoList<BasicSequence> sequences = checkOutList();
		addSequencesLocal(sequences, sequences.size(), c, true);
	}

	private void addSequencesLocal(IoList<BasicSequence> sequences, int index,
			Collection<? extends Sequence> newSequences, boolean foreignSequences) {
		// index may equal size (append) but must not exceed it.
		checkIndex(sequences, index);

		for (final Sequence sequence : newSequences) {
			// Each new sequence loses its selection, must match the list's nucleotide or protein
			// kind, and gets this list as its container. Sequences passed in from outside use
			// setContainerObject; sequences re-added by undo or redo go through their object
			// holder.
			sequence.getSelection().clear();
			// A mismatch throws before the list changes, but sequences earlier in the collection
			// have already had their selection cleared and their container set.
			if (isNucleotide() != sequence instanceof NucleotideSequence) {
				throw new IllegalArgumentException(
						"SequenceLists can only contain sequences from one alphabet. Sequence " + sequence.getName()
								+ " has alphabet type " + sequence.getAlphabet());
			}
			if (foreignSequences) {
				sequence.setContainerObject(this);
			} else {
				sequence.getObjectHolder().setContainerObject(this, sequence, false);
			}
		}
		// The size before insertion sizes the old-to-new index map below.
		int oldSequenceSize = sequences.size();
		sequences.addAll(index, newSequences);
		checkInList();
		// The recorded range [index, index + count) is exactly what AddUndo removes on undo.
		postEdit(new AddUndo(index, index + newSequences.size(), newSequences));
		setDirty(true);

		// Maps each old position to its new position. For example, an old size of 4 with 2
		// sequences inserted at index 1 gives [0, 3, 4, 5] in a list of new size 6.
		int[] newIds = new int[oldSequenceSize];
		for (int i = 0; i < oldSequenceSize; i++) {
			if (i < index) {
				newIds[i] = i;
			} else {
				newIds[i] = i + newSequences.size();
			}
		}
		final Permutation permutation = PermutationTools.getPermutation(newIds, sequences.size());
		fireEvent(new SequenceListPermutedEvent(this, permutation));
	}

	private List<Sequence> removeSequencesLocal(IoList<BasicSequence> sequences, int start, int end) {
		// Both ends must lie in [0, size]; end is exclusive.
		checkIndex(sequences, start);
		checkIndex(sequences, end);

		int oldSequenceSize = sequences.size();
		int deleteCount = end - start;
		List<BasicSequence> replacedSequences = new ArrayList<BasicSequence>(deleteCount);
		// Replacing the range with an empty iterator deletes it and collects the removed elements
		// into replacedSequences.
		sequences.replace(start, end, 0, IteratorTools.<BasicSequence> getEmptyIterator(), replacedSequences);
		checkInList();
		List<Sequence> removedSequences = new ArrayList<Sequence>(deleteCount);
		// Removed elements are turned into Sequence objects and detached from this list. These
		// objects are what RemoveUndo adds back.
		for (BasicSequence replacedSequence : replacedSequences) {
			Sequence removedSequence = asSequence(replacedSequence);
			removedSequences.add(removedSequence);
			removedSequence.setContainerObject(null);
		}
		postEdit(new RemoveUndo(start, end, removedSequences));
		setDirty(true);

		// Removed positions map to -1. For example, an old size of 5 with [1, 3) removed gives [0,
		// -1, -1, 1, 2].
		int[] newIds = new int[oldSequenceSize];
		for (int i = 0; i < oldSequenceSize; i++) {
			if (i < start) {
				newIds[i] = i;
			} else if (i < end) {
				newIds[i] = -1;
			} else {
				newIds[i] = i - deleteCount;
			}
		}
		final Permutation permutation = PermutationTools.getPermutation(newIds, sequences.size());
		fireEvent(new SequenceListPermutedEvent(this, permutation));
		return removedSequences;
	}

	@Override
	public final IoList<BasicSequence> asIoListofBasicSequences() {
		return this;
	}

	@Override
	public final List<Sequence> asListOfSequences() {
		// A lazy reference with nothing stored yields an empty immutable list without a checkout.
		if (!sequencesLazyReference.exists()) {
			return List.of(); // An empty lazy reference has no list to check out
		}
		// Read-only view that converts each element to a Sequence only when it is accessed.
		return Collections.unmodifiableList(MappedCollections.oneWayMappedList(checkOutList(),
				new Mapper<BasicSequence, Sequence>() {
					@Override
					public Sequence getMappingOf(BasicSequence bs) {
						return asSequence(bs);
					}
				}));
	}

	@Override
	public final MovableSequenceIterator getSequenceIterator() {
		final IoList<BasicSequence> sequences = checkOutList();
		return new MovableSequenceIterator() {
			private final MovableObjectIterator<BasicSequence> iterator = sequences.movableIterator(0);
			// Tracks the index used for annotations; moveTo resets it so that annotations stay
			// correct after a jump.
			private int position;

			@Override
			public void moveTo(int position) {
				iterator.moveTo(position);
				this.position = position;
			}

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public int getPosition() {
				return iterator.getPosition();
			}

			@Override
			public Sequence next() {
				// The current position is used for the annotation and then advanced.
				return asSequence(iterator.next(), position++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}

	private Sequence asSequence(BasicSequence bs, int index) {
		// Shared by the iterators; this is the same annotate-and-cache step that getSequence
		// performs.
		Sequence s = asSequence(bs);
		s.addTransientAnnotation(SEQUENCE_INDEX_KEY, index);
		UsageCache.getInstance().cache(s);
		return s;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final List<ClcObject> getContainedObjects() {
		return (List<ClcObject>) (List) asListOfSequences();
	}

	@Override
	public final boolean alwaysSequence(@SuppressWarnings("unused") BasicSequence bs) {
		return false;
	}

	@Override
	public final Permissions getNecessaryPermissionsToAdd() {
		return Permissions.SEQUENCE_LIST_INSERT_SEQUENCES;
	}

	@Override
	public final Permissions getNecessaryPermissionsToRemove() {
		return Permissions.SEQUENCE_LIST_DELETE_SEQUENCES;
	}

	@Override
	public final void removeElmAt(int[] rowNum) {
		// Sorting ascending and removing from the highest index keeps the pending lower indices
		// valid. For example, rows {1, 4} remove 4 first and then 1. Each removal posts its own
		// undo edit and event; a repeated row number removes whatever has shifted into that index.
		Arrays.sort(rowNum);
		for (int i = rowNum.length - 1; i >= 0; i--) {
			removeSequence(rowNum[i]);
		}
	}

	@Override
	public final Sequence getElmAt(int rowNum) {
		return this.getSequence(rowNum);
	}

	/**
	 * Undo adds the removed Sequence objects back at start and remembers their ids; redo removes
	 * [start, end) again and keeps the objects. At any time only one of removed and added is
	 * filled.
	 */
	private final class RemoveUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 101099436853189531L;
		private final int start;
		private final int end;
		private final List<Sequence> removed;
		private final List<String> added;

		public RemoveUndo(int start, int end, Collection<Sequence> removed) {
			super(AbstractSequenceList.this);
			this.start = start;
			this.end = end;
			this.removed = new ArrayList<Sequence>(removed);
			this.added = new ArrayList<String>();
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo remove sequences";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo remove sequences";
		}

		@Override
		protected void performUndo() {
			IoList<BasicSequence> sequences = checkOutList();
			addSequencesLocal(sequences, start, removed, false);
			for (Sequence s : removed) {
				added.add(s.getId());
			}
			removed.clear();
		}

		@Override
		protected void performRedo() {
			IoList<BasicSequence> sequences = checkOutList();
			removed.addAll(removeSequencesLocal(sequences, start, end));
			added.clear();
		}

		@Override
		protected String getReasonForDisallowingRedo() {
			UsageCache usageCache = UsageCache.getInstance();
			for (String id : added) {
				if (usageCache.isCached(id)) {
					ClcObject cached = usageCache.getCached(id);
					if (cached.getUsage() > 0) {
						return "Sequence " + cached.getName() + " is in use and cannot be removed";
					}
				}
			}
			return null;
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_DELETE_SEQUENCES;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_INSERT_SEQUENCES;
		}

		@Override
		protected Object getPermissionSeeker() {
			// Permissions are checked against the first removed sequence when there is one,
			// otherwise against the default seeker.
			if (removed.isEmpty()) {
				return super.getPermissionSeeker();
			}
			return removed.iterator().next();
		}
	}

	/**
	 * Mirror of RemoveUndo: added holds the ids of the inserted sequences, undo removes [start,
	 * end) and keeps the objects in removed, and redo inserts them again.
	 */
	private final class AddUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = -1813167906614115240L;
		private final int start;
		private final int end;
		private final List<Sequence> removed;
		private final List<String> added;

		public AddUndo(int start, int end, Collection<? extends Sequence> added) {
			super(AbstractSequenceList.this);
			this.start = start;
			this.end = end;
			this.removed = new ArrayList<Sequence>();
			this.added = new ArrayList<String>(added.size());
			for (Sequence s : added) {
				this.added.add(s.getId());
			}
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo add sequences";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo add sequences";
		}

		@Override
		protected void performUndo() {
			IoList<BasicSequence> sequences = checkOutList();
			removed.addAll(removeSequencesLocal(sequences, start, end));
			added.clear();
		}

		@Override
		protected void performRedo() {
			IoList<BasicSequence> sequences = checkOutList();
			addSequencesLocal(sequences, start, removed, false);
			for (Sequence s : removed) {
				added.add(s.getId());
			}
			removed.clear();
		}

		@Override
		protected String getReasonForDisallowingUndo() {
			UsageCache usageCache = UsageCache.getInstance();
			for (String id : added) {
				if (usageCache.isCached(id)) {
					ClcObject cached = usageCache.getCached(id);
					if (cached.getUsage() > 0) {
						return "Sequence " + cached.getName() + " is in use and cannot be removed";
					}
				}
			}
			return null;
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_INSERT_SEQUENCES;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_DELETE_SEQUENCES;
		}

		@Override
		protected Object getPermissionSeeker() {
			// Uses the first held sequence after an undo; otherwise the sequence now at start, if
			// start is within the list; otherwise null.
			if (!removed.isEmpty()) {
				return removed.iterator().next();
			} else if (start < size()) {
				return getSequence(start);
			} else {
				return null;
			}
		}
	}

	@Override
	public final void fireEvent(ObjectEvent event) {
		// Inside an event block, events pass through without any active-sequence bookkeeping.
		if (isInEventBlock()) {
			super.fireEvent(event);
			return;
		}
		if (selectionIsAdjusting) {
			// A sequence selection change recursively calls this method,
			// firing a new SequenceSelectionEvent and we would end up with
			// more events than listeners. Therefore we ignore the event.
			return;
		}

		// We are now sure to fire only one SequenceSelectionEvent per real selection change
		if (event instanceof SequenceSelectionChangedEvent) {
			SequenceSelectionChangedEvent selectionEvent = (SequenceSelectionChangedEvent) event;
			// Clearing the previous active sequence's selection fires a selection event back into
			// this method; the flag makes that nested call return at once.
			selectionIsAdjusting = true;
			final Sequence s = selectionEvent.getSequence();
			if (activeSequence != null && activeSequence != s) {
				activeSequence.getSelection().clear();
			}
			selectionIsAdjusting = false;

			// The sequence becomes active only if its selection still has a region; an emptied
			// selection clears the active sequence.
			if (s.getSelection().getRegion() == null) {
				activeSequence = null;
			} else {
				activeSequence = s;
			}
		}
		if (event instanceof SequenceListPermutedEvent) {
			// After the list is rearranged, the active sequence is dropped if it no longer belongs
			// to this list or its id can no longer be found. The lookup may scan the whole list.
			if (activeSequence != null) {
				if (activeSequence.getContainerObject() != this) {
					activeSequence = null;
				} else {
					int seqNumber = getSequenceNumber(activeSequence.getId());
					if (seqNumber < 0) {
						activeSequence = null;
					}
				}
			}
		}

		super.fireEvent(event);
	}

	@Override
	public final Sequence getActiveSequence() {
		return activeSequence;
	}

	protected final void copyFields(AbstractSequenceList clone) {
		// Copies the sequences by default.
		copyFields(clone, true);
	}

	protected final void copyFields(AbstractSequenceList clone, boolean includeSequences) {
		super.copyFields(clone);
		if (includeSequences) {
			// The clone's list receives copies made by the factory, inserted at position 0. Copies
			// that are full Sequence objects get the clone as their container. The null collection
			// argument means replaced elements are not collected.
			final ClcObjectIoList<BasicSequence> originalSequences = checkOutList();
			final ClcObjectIoList<BasicSequence> clonedSequences = clone.checkOutList();
			Iterator<BasicSequence> cloningIterator = new Iterator<BasicSequence>() {
				private final Iterator<BasicSequence> inner = originalSequences.iterator();

				@Override
				public boolean hasNext() {
					return inner.hasNext();
				}

				@Override
				public BasicSequence next() {
					BasicSequence bs = inner.next();
					bs = factory.createBasicSequence(bs);
					if (bs instanceof Sequence) {
						((Sequence) bs).setContainerObject(clone);
					}
					return bs;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
			clonedSequences.replace(0, 0, originalSequences.size(), cloningIterator, null);
			// The clone's lazy reference checks in the filled list directly.
			clone.sequencesLazyReference.checkIn(clonedSequences);
		}
	}

	private void checkIndex(List<BasicSequence> sequences, int index) {
		// size itself is accepted, because insertion points and exclusive range ends may equal it.
		if (index < 0 || index > sequences.size()) {
			throw new IndexOutOfBoundsException("index out of bounds [0.." + sequences.size() + "]: " + index);
		}
	}

	private ClcObjectIoList<BasicSequence> checkOutList() {
		// The list is fetched again when none is cached yet or when getLazyChildren has marked it
		// stale.
		if (sequences == null || cachedSequencesMayBeOutdated) {
			sequences = sequencesLazyReference.checkOut();
			cachedSequencesMayBeOutdated = false;
		}
		return sequences;
	}

	private void checkInList() {
		// Checks in whatever list is cached, so checkOutList must have run first.
		sequencesLazyReference.checkIn(sequences);
	}

	@Override
	public SequenceListBaseTableModel getTableModel() {
		return new SequenceListBaseTableModel(this);
	}

	/**
	 * Leaves sequencesLazyReference unset. The other constructor or a restoreState method has to
	 * assign it before the list is used.
	 */
	AbstractSequenceList() {
		addClcObjectListener(new ClcObjectListenerAdapter() {
			@Override
			public void objectChanged(ClcObject o) {
				// On any object change, the list is checked out and back in, except while the
				// reference id is 0 or modifyAll is running.
				if (sequencesLazyReference.getId() != 0 && !bulkUpdateInProgress) {

					checkOutList();
					checkInList();

				}
			}
		});
	}

	/**
	 * Only the reference's two ids are written, together with the statistics and the read group;
	 * the sequences stay behind the lazy reference.
	 */
	protected final void writeReplace(AbstractLazySequenceListValue value) throws ObjectStreamException {
		super.writeReplaceClcObject(value);
		value.sequencesId = sequencesLazyReference.getId();
		value.sequencesUniqueId = sequencesLazyReference.getUniqueId();
		value.statistics = statistics;
		value.readGroup = readGroup;
	}

	/**
	 * Restores from an in-memory list: each sequence is attached to this list through its object
	 * holder and then wrapped in a new lazy reference with a fresh unique id.
	 */
	protected final void restoreState(CLCObjectImplValue value, List<Sequence> sequences) {
		super.restoreStateClcObject(value);
		for (int i = 0, n = sequences.size(); i < n; i++) {
			Sequence s = sequences.get(i);
			s.getObjectHolder().setContainerObject(this, s, false);
		}
		this.sequencesLazyReference = new SequencesLazyReference(this, LazyReference.getNewUniqueId(), sequences);
	}

	protected final void restoreState(AbstractLazySequenceListValue value) {
		super.restoreStateClcObject(value);
		// Rebuilds the lazy reference from the stored ids; the statistics and the read group are
		// cast back from the stored value.
		sequencesLazyReference = new SequencesLazyReference(this, value.sequencesUniqueId, value.sequencesId);
		statistics = (DefaultSequenceListStatistics) value.statistics;
		readGroup = (ReadGroup) value.readGroup;
	}

	void setExecutorService(ExecutorService executorService) {
		// The executor is passed on unchanged to the statistics object.
		statistics.setExecutorService(executorService);
	}

}
