package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollection;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterators;
import java.util.function.BiPredicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.iterators.PeekingIterator;

/**
 * Utilities for iterators and iterator transformers
 * 
 */
public final class IteratorTools {

	public static IntegerIterator getIntegers(final int start, final int end) {
		return new IntegerIterator() {

			private int index = start;

			@Override
			public boolean hasNext() {
				// A start at or past end gives an empty iterator.
				return index < end;
			}

			@Override
			public int next() {
				if (index == end) {
					throw new UnsupportedOperationException();
				} else {
					return index++;
				}
			}

			@Override
			public String toString() {
				return "IntegerIterator(" + start + ", " + end + ") at " + index; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		};
	}

	/**
	 * Decorates the given iterator as an instance of {@link IntegerIterator}.
	 */
	public static IntegerIterator asIntegerIterator(final Iterator<Integer> it) {
		return new IntegerIterator() {
			private final Iterator<Integer> inner = it;

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public int next() {
				return inner.next().intValue();
			}
		};
	}

	/** 
	 * Given a movable iterator and an array of movable iterator positions, 
	 * this method returns a new iterator that moves over the underlying iterator for each given position.
	 * The semantics for the new iterator are that of the given iterator. E.g. an Iterator of primitives
	 * returns objects through autoboxing, and an underlying MovableIterator of objects would select
	 * the objects at the given positions. 
	 * 
	 * <code>
	 *   Iterator<String> it = getSelectionIterator(getArrayIterator(stringArray), new int[] {4, 43, 1, 4, 27, 15, 7});
	 * </code>
	 * 
	 * @param iterator Any movable iterator of complex primitive object that support {@link MovableIterator#remove()} semantics
	 */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final int[] positions) {
		return new Iterator<E>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < positions.length;
			}

			@Override
			public E next() {
				if (index == positions.length) {
					throw new NoSuchElementException();
				}
				// Positions may come in any order and may repeat. Each call moves and then reads,
				// so remove acts on the element at the most recent position.
				iterator.moveTo(positions[index++]);
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/** 
	 * Given a movable iterator and a sorted set of movable iterator positions, 
	 * this method returns a new iterator that moves over the underlying iterator for each given position.
	 * The semantics for the new iterator are that of the given iterator. E.g. an Iterator of primitives
	 * returns objects through autoboxing, and an underlying MovableIterator of objects would select
	 * the objects at the given positions. 
	 * 
	 * <code>
	 *   Iterator<String> it = getSelectionIterator(getArrayIterator(stringArray), (SortedSet<Integer> integerSet));
	 * </code>
	 * 
	 * @param iterator Any movable iterator of complex primitive object that support {@link MovableIterator#remove()} semantics
	 */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final SortedSet<Integer> positions) {
		return new Iterator<E>() {
			// The set is iterated live, so changing it during iteration affects this iterator.
			final Iterator<Integer> inner = positions.iterator();

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public E next() {
				// Positions are visited in the set's order, each at most once.
				iterator.moveTo(inner.next().intValue());
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/** 
	 * Given a movable iterator and an integer iterator of movable iterator positions, 
	 * this method returns a new iterator that moves over the underlying iterator for each given position.
	 * The semantics for the new iterator are that of the given iterator. E.g. an Iterator of primitives
	 * returns objects through autoboxing, and an underlying MovableIterator of objects would select
	 * the objects at the given positions. 
	 * 
	 * <code>
	 *   Iterator<String> it = getSelectionIterator(getArrayIterator(stringArray), IteratorTools.getIntegers(0, stringArray.length));
	 * </code>
	 * 
	 * @param iterator Any movable iterator of complex primitive object that support {@link MovableIterator#remove()} semantics
	 */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final IntegerIterator positions) {
		return new Iterator<E>() {

			@Override
			public boolean hasNext() {
				return positions.hasNext();
			}

			@Override
			public E next() {
				iterator.moveTo(positions.next());
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/**
	 * Views an iterator of type T as an iterator of type E where T extends E. The given iterator
	 * itself is returned; no wrapper is created.
	 * 
	 * <code>
	 *    upcast(elements.iterator());
	 * </code>
	 * 
	 */
	public static <E> Iterator<E> upcast(final Iterator<? extends E> it) {
		// Returns the given iterator itself, so advancing either reference advances both.
		return cast(it);
	}

	/**
	 * Views an iterator of type SUPER as an iterator of type SUB where SUB extends SUPER. The given iterator
	 * itself is returned without any type checking, so elements that are not of type SUB cause class cast
	 * exceptions where they are used.
	 * 
	 * <code>
	 *    downcast(elements.iterator());
	 * </code>
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <SUPER, SUB extends SUPER> Iterator<SUB> downcast(final Iterator<? extends SUPER> it) {
		return (Iterator<SUB>) it;
	}

	/**
	 * Type unsafe cast of an iterator to an iterator of any element type.
	 * This method does no type checking. Any operation that attempts to assign underlying objects to incompatible
	 * types on the resulting iterator may result in a class cast exception.
	 * Use the methods {@link #downcast(Iterator)} or {@link #upcast(Iterator)} for limiting the type safety problems
	 * of this method.
	 */
	public static <T> Iterator<T> cast(final Iterator<?> it) {
		@SuppressWarnings("unchecked") // compiler warning: this cast is not checked and can cause class cast exceptions
		final Iterator<T> result = (Iterator<T>) it;
		return result;
	}

	/**
	 * Returns an iterator without any elements in it. There is no memory overhead for each use of this method!
	 */
	public static <E> Iterator<E> getEmptyIterator() {
		return Collections.<E>emptyList().iterator();
	}

	public static <E> Iterator<E> getConstantIterator(final E e, final int count) {
		return new Iterator<E>() {
			int index = 0;

			@Override
			public boolean hasNext() {
				return index < count;
			}

			@Override
			public E next() {
				if (index == count) {
					throw new NoSuchElementException();
				}
				index++;
				// The same instance is returned count times, and a count of zero or less gives an
				// empty iterator.
				return e;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static <E> Iterator<E> getConstantIterator(final E e, final long count) {
		return new Iterator<E>() {
			long index = 0;

			@Override
			public boolean hasNext() {
				return index < count;
			}

			@Override
			public E next() {
				if (index == count) {
					throw new NoSuchElementException();
				}
				index++;
				return e;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static <E extends Comparable<? super E>> Iterator<E[]> getMergingIterator(final Iterator<E> first, final Iterator<E> second, final Class<E> type) {
		return getMergingIteratorImpl(first, second, null, type);
	}

	public static <E> Iterator<E[]> getMergingIterator(final Iterator<E> first, final Iterator<E> second, final Comparator<? super E> cmp, final Class<E> type) {
		return getMergingIteratorImpl(first, second, cmp, type);
	}

	// Iterator returning pairs of elements from the two iterators. A pair holds the smaller of the next
	// elements on its side and null on the other, or both elements when they compare equal.
	// Elements are ordered according to the given comparator if not null or according to the 
	// natural element ordering. The same array instance is returned on every call to next().
	private static <E> Iterator<E[]> getMergingIteratorImpl(final Iterator<E> first, final Iterator<E> second, final Comparator<? super E> cmp, final Class<E> type) {
		return new Iterator<E[]>() {
			// A null peek marks that side as exhausted. A null element inside either input is
			// therefore taken as its end, and the elements after it are never returned.
			private E peekFirst = first.hasNext() ? first.next() : null;
			private E peekSecond = second.hasNext() ? second.next() : null;
			private E[] next = (E[]) Array.newInstance(type, 2);
			// current is the only array handed to callers and is overwritten on each next(), so
			// callers must copy its contents to keep them. next doubles as the end marker and
			// becomes null when both sides are drained.
			private final E[] current = next.clone();
			{
				// Prefetches the first pair so hasNext can answer from next alone.
				findNext();
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public E[] next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				current[0] = next[0];
				current[1] = next[1];
				findNext();
				return current;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			private void findNext() {
				if (peekFirst == null && peekSecond == null) {
					// both iterators are empty
					next = null;
				} else {
					int c;
					// Identical instances are paired as equal without calling the comparator or
					// compareTo.
					if (peekFirst == peekSecond) {
						// both refer to the same instance
						c = 0;
					} else if (peekFirst == null) {
						// first is null, second is not
						c = 1;
					} else if (peekSecond == null) {
						// first is not null, second is. So first is smaller than second
						c = -1;
					} else if (cmp != null) {
						// compare using comparator
						c = cmp.compare(peekFirst, peekSecond);
					} else {
						// compare elements naturally
						c = ((Comparable) peekFirst).compareTo(peekSecond);
					}
					// Only the side whose element was emitted advances, and on a tie both advance.
					// For example, [1, 3] and [1, 2] give {1, 1}, {null, 2}, {3, null}.
					if (c < 0) {
						next[0] = peekFirst;
						next[1] = null;
						peekFirst = first.hasNext() ? first.next() : null;
					} else if (0 < c) {
						next[0] = null;
						next[1] = peekSecond;
						peekSecond = second.hasNext() ? second.next() : null;
					} else {
						// c == 0: first and second are equal
						next[0] = peekFirst;
						next[1] = peekSecond;
						peekFirst = first.hasNext() ? first.next() : null;
						peekSecond = second.hasNext() ? second.next() : null;
					}
				}
			}
		};
	}

	public static <E> Iterator<E> getMeasuredIterator(final Iterator<E> it, final int elementCount, final Activity pm) {
		return new Iterator<E>() {
			int returned = 0;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				final E next = it.next();
				// Nothing is counted without an Activity, so returned stays 0 in that case.
				if (pm != null) {
					returned++;
					// The mask test is true only when elementCount is in 0..1023. For 5000
					// elements, progress is set at 1024, 2048, 3072 and 4096 returned elements, so
					// this iterator never reports 1.0.
					if ((elementCount & 0xFFFFFC00) == 0 || (returned & 0x3FF) == 0) { // below 1024 elements report every step, otherwise every 1024th
						pm.setProgress(((double) returned) / elementCount);
					}
				}
				return next;
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}

	/**
	 * Returns an iterator that alternately picks elements from the two input iterators
	 */
	public static <E> Iterator<E> getInterleavedIterator(final Iterator<? extends E> itLeft, final Iterator<? extends E> itRight) {
		return new Iterator<E>() {
			// Starting on the right when the left is empty lets an empty left yield the whole
			// right input.
			private boolean useLeftNext = itLeft.hasNext();
			private Iterator<? extends E> lastSource = null;

			@Override
			public boolean hasNext() {
				return useLeftNext ? itLeft.hasNext() : itRight.hasNext();
			}

			@Override
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				lastSource = useLeftNext ? itLeft : itRight;
				final E result = lastSource.next();
				// After a right element, go back to the left if it has more. After a left element,
				// go right unless the right is exhausted, and once the right is exhausted stay on
				// the left. For example, left [a, b, c] and right [x] give a, x, b, c.
				useLeftNext = lastSource == itRight && itLeft.hasNext() || !itRight.hasNext();
				return result;
			}

			@Override
			public void remove() {
				// remove is allowed once per next and is forwarded to whichever input supplied
				// that element.
				if (lastSource == null) {
					throw new IllegalStateException();
				}
				lastSource.remove();
				lastSource = null;
			}
		};
	}

	/**
	 * Iterator with no memory overhead for storing elements. The same predefined element will be returned once. 
	 * On end of iterator, a NoSuchElementException is thrown. Use isEmpty for finding whether calling next is interesting!
	 */
	public static <E> Iterator<E> getSingletonIterator(final E element) {
		return new Iterator<E>() {
			private boolean done = false;

			@Override
			public boolean hasNext() {
				return !done;
			}

			@Override
			public E next() {
				if (done) {
					throw new NoSuchElementException();
				}
				done = true;
				return element;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Iterator with no memory overhead for storing elements. The element supplied by the given source will be returned once. 
	 * On end of iterator, a NoSuchElementException is thrown. Use isEmpty for finding whether calling next is interesting!
	 */
	public static <E> Iterator<E> getSingletonIterator(final Source<E> element) {
		return new Iterator<E>() {
			private boolean done = false;

			@Override
			public boolean hasNext() {
				return !done;
			}

			@Override
			public E next() {
				if (done) {
					throw new NoSuchElementException();
				}
				done = true;
				// The source is asked only when next is called, and at most once.
				return element.get();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@SafeVarargs
	public static <E> Iterator<E> getIterator(final E... elements) {
		return getArrayIterator(elements);
	}

	public static <E> Iterator<E> getSourcedIterator(final Source<? extends Iterator<? extends E>> source) {
		return new Iterator<E>() {
			Iterator<? extends E> inner;

			@Override
			public boolean hasNext() {
				return getInner().hasNext();
			}

			@Override
			public E next() {
				return getInner().next();
			}

			@Override
			public void remove() {
				getInner().remove();
			}

			// obtains the underlying iterator from the source on first use
			private Iterator<? extends E> getInner() {
				if (inner == null) {
					// The source is queried on the first call of any method, and its iterator is
					// then kept.
					inner = source.get();
				}
				return inner;
			}

		};
	}

	/**
	 * Reads the given array directly rather than a copy, so later changes to its elements are
	 * seen.
	 */
	public static <E> MovableObjectIterator<E> getArrayIterator(final E[] objects) {
		return new MovableObjectIterator<E>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < objects.length;
			}

			@Override
			public E next() {
				if (index == objects.length) {
					throw new NoSuchElementException();
				}
				return objects[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void moveTo(final int position) {
				// The position is bounded by the array length, and the next call to next reads
				// from the new position.
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, objects.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableObjectIterator<Byte> getByteArrayIterator(final byte[] objects) {
		return new MovableObjectIterator<Byte>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < objects.length;
			}

			@Override
			public Byte next() {
				if (index == objects.length) {
					throw new NoSuchElementException();
				}
				return objects[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, objects.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableObjectIterator<Boolean> getBooleanArrayIterator(final boolean[] objects) {
		return new MovableObjectIterator<Boolean>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < objects.length;
			}

			@Override
			public Boolean next() {
				if (index == objects.length) {
					throw new NoSuchElementException();
				}
				return objects[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, objects.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableBooleanIterator getBooleanIterator(final boolean[] booleans) {
		return new MovableBooleanIterator() {
			private int index = 0;

			@Override
			public boolean next() {
				if (index == booleans.length) {
					throw new NoSuchElementException();
				}
				return booleans[index++];
			}

			@Override
			public boolean hasNext() {
				return index < booleans.length;
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, booleans.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableByteIterator getByteIterator(final byte[] bytes) {
		return new MovableByteIterator() {
			private int index = 0;

			@Override
			public byte next() {
				if (index == bytes.length) {
					throw new NoSuchElementException();
				}
				return bytes[index++];
			}

			@Override
			public boolean hasNext() {
				return index < bytes.length;
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, bytes.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableIntegerIterator getIntegerIterator(final int[] ints) {
		return new MovableIntegerIterator() {
			private int index = 0;

			@Override
			public int next() {
				if (index == ints.length) {
					throw new NoSuchElementException();
				}
				return ints[index++];
			}

			@Override
			public boolean hasNext() {
				return index < ints.length;
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, ints.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static MovableObjectIterator<Character> getCharArrayIterator(final char[] objects) {
		return new MovableObjectIterator<Character>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < objects.length;
			}

			@Override
			public Character next() {
				if (index == objects.length) {
					throw new NoSuchElementException();
				}
				return objects[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void moveTo(final int position) {
				IndexOutOfBoundsExceptions.checkIndexInclusive(position, 0, objects.length);
				index = position;
			}

			@Override
			public int getPosition() {
				return index;
			}
		};
	}

	public static final Filter<Object> NULL_FILTER = new Filter<Object>() {
		@Override
		public boolean doesInclude(final Object object) {
			return object != null;
		}
	};

	/**
	 * Returns an iterator that filters out null elements from the given iterator
	 */
	public static <E> Iterator<E> getNullFilterIterator(final Iterator<E> iterator) {
		return getFilteredIterator(iterator, NULL_FILTER);
	}

	public static <E> Iterator<E> getFilteredIterator(final Iterator<E> iterator, final Filter<? super E> filter) {
		return new Iterator<E>() {
			// found is set by the findNext call in the initializer of next. A field initializer
			// for found placed after that line would overwrite the value.
			private boolean found;
			// The source is read one matching element ahead, already during construction. It is
			// therefore always past the element this iterator last returned, and non-matching
			// elements before the prefetched one are consumed as well.
			private E next = findNext();

			@Override
			public boolean hasNext() {
				return found;
			}

			@Override
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				} else {
					final E result = next;
					next = findNext();
					return result;
				}
			}

			private E findNext() {
				while (iterator.hasNext()) {
					final E e = iterator.next();
					if (filter.doesInclude(e)) {
						found = true;
						return e;
					}
				}
				found = false;
				return null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static <S, T> Iterator<T> getMappedIterator(final Iterator<S> iterator, final Mapper<? super S, ? extends T> mapper) {
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return mapper.getMappingOf(iterator.next());
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	public static <S, T> Iterator<T> getMappedAndNullFilteredIterator(final Iterator<S> iterator, final Mapper<? super S, ? extends T> mapper) {
		// Mapping runs before filtering, so null results of the mapper are dropped. The filter
		// reads one element ahead, so the mapper also runs one element ahead.
		return IteratorTools.getNullFilterIterator(getMappedIterator(iterator, mapper));
	}

	public static <T> List<T> getList(final Iterator<? extends T> it) {
		final List<T> result = new ArrayList<>();
		addAll(it, result);
		return result;
	}

	/** Reads the content of the src iterator into the destination array */
	public static void fill(final IntegerIterator src, final int srcOffset, final int[] dst, final int dstOffset, final int count) {
		// The skipped elements are consumed, so src is advanced by srcOffset + count elements in
		// total.
		if (0 < srcOffset) {
			for (int i = 0; i < srcOffset; i++) {
				src.next();
			}
		}
		for (int i = 0; i < count; i++) {
			dst[dstOffset + i] = src.next();
		}
	}

	public static IntegerList getList(final IntegerIterator it) {
		final IntegerList result = IntegerCollections.mutableListOf();
		addAll(it, result);
		return result;
	}

	/**
	 * <p>return a LinkedHashSet of the iterator's elements in encounter order
	 *
	 *
	 * @param it a {@link java.util.Iterator} object
	 * @param <T> a T object
	 * @return Set<T>
	 */
	 public static <T> Set<T> getSet(final Iterator<? extends T> it) {
		final Set<T> result = new LinkedHashSet<>();
		while (it.hasNext()) {
			final T t = it.next();
			// A repeated element keeps the position of its first occurrence.
			if (!result.contains(t)) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Convert an iterator to a map, given functions for getting keys and getting
	 * values based on the objects from the iterator. The first value for a key is kept.
	 */
	public static <T, K, V> Map<K, V> getMap(final Iterator<? extends T> it, final Mapper<T, K> keyMapper, final Mapper<T, V> valueMapper) {
		final Map<K, V> result = new LinkedHashMap<>();
		while (it.hasNext()) {
			final T t = it.next();
			final K key = keyMapper.getMappingOf(t);
			// For a repeated key the value mapper is not called again, and the first value stays.
			if (!result.containsKey(key)) {
				result.put(key, valueMapper.getMappingOf(t));
			}
		}
		return result;
	}

	public static long count(final Iterator<?> iterator) {
		long count = 0;
		while (iterator.hasNext()) {
			// Exhausts the iterator.
			iterator.next();
			count++;
		}
		return count;
	}

	public static <T> T get(final Iterable<T> iterable, final int index) {
		return get(iterable.iterator(), index);
	}

	public static <T> T get(final Iterator<T> it, final int index) {
		// Consumes index + 1 elements, leaving the iterator just after the returned element.
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}

	/**
	 * Find the index of the first occurrence of an element in an iterator. A linear search is used. If nothing is found,
	 * -1 is returned.
	 */
	public static <T> int indexOf(final Iterator<? extends T> it, final T t) {
		int result = 0;
		while (it.hasNext()) {
			// Elements up to and including the match are consumed.
			if (Null.equals(t, it.next())) {
				return result;
			}
			result += 1;
		}
		return -1;
	}

	/**
	 * Add all elements from the iterator into the given collection. Iterates over all elements, so may be slow.
	 */
	public static <T> void addAll(final Iterator<? extends T> it, final Collection<T> c) {
		while (it.hasNext()) {
			c.add(it.next());
		}
	}

	public static void addAll(final IntegerIterator it, final IntegerCollection c) {
		while (it.hasNext()) {
			c.add(it.next());
		}
	}

	/**
	 * Iterate over all elements of the iterator and delete them from the given collection
	 */
	public static <T> void removeAll(final Iterator<? extends T> it, final Collection<T> c) {
		while (it.hasNext()) {
			c.remove(it.next());
		}
	}

	/**
	 * Null-safe abbreviation of !it.hasNext() which is much easier and faster on the eyes when dealing with iterators which may be empty
	 */
	public static boolean isEmpty(final Iterator<?> it) {
		// A null iterator counts as empty.
		return it == null || !it.hasNext();
	}

	/**
	 * Converts an iterator to an iterable that can be used in a for each statement, e.g.:
	 *
	 * <pre>
	 * for (MyObject o : foreach(myIterator)) {
	 * 	// my code here
	 * }
	 * </pre>
	 *
	 */
	public static <E> Iterable<E> foreach(final Iterator<E> iterator) {
		return new Iterable<E>() {
			@Override
			public Iterator<E> iterator() {
				// The same iterator is returned every time, so the Iterable can be traversed only
				// once and a second for-each sees no elements.
				return iterator;
			}
		};
	}

	/**
	 * Iterates over the given iterator and returns true on finding an object that equals the given object
	 */
	public static <T> boolean contains(final Iterator<? extends T> it, final T object) {
		while (it.hasNext()) {
			if (it.next().equals(object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first object in the given iterator that is an instance of the given class. 
	 * Returns null if no such object is found.
	 */
	public static <T> T getFirst(final Class<T> type, final Iterator<?> it) {
		while (it.hasNext()) {
			final Object t = it.next();
			if (type.isInstance(t)) {
				return type.cast(t);
			}
		}
		return null;
	}

	/**
	 * Returns a new iterator that notifies the given Target for each element it returns.
	 */
	public static <E> Iterator<E> getVisitingIterator(final Iterator<E> it, final Target<E> visitingTarget) {
		return new Iterator<E>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				final E next = it.next();
				// The target sees each element before the caller gets it.
				visitingTarget.put(next);
				return next;
			}

			@Override
			public void remove() {
				it.remove();
			}

		};
	}

	/**
	 * Returns an iterator that behaves as if all given underlying iterators were concatenated
	 */
	public static <E> Iterator<E> concat(final List<Iterator<E>> iterators) {
		return new ConcatenatedIterators<>(iterators);
	}

	/**
	 * Returns an iterator that behaves as if all given underlying iterators were concatenated
	 */
	@SafeVarargs
	public static <E> Iterator<E> concat(final Iterator<E>... iterators) {
		return new ConcatenatedIterators<>(Arrays.asList(iterators));
	}

	/**
	 * Returns a sequential, ordered stream over the elements of the given iterator.
	 */
	public static <E> Stream<E> stream(Iterator<E> iterator) {
		// 16 is Spliterator.ORDERED. The stream consumes the given iterator, so the iterator
		// should not be advanced separately afterwards.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 16), false);
	}

	/**
	 * Compares two iterators of comparables lexicographically. An iterator that is a prefix of the other is considered less.
	 */
	public static <T extends Comparable<T>> int compare(Iterator<T> a, Iterator<T> b) {
		return compare(a, b, Comparator.naturalOrder());
	}

	/**
	 * Compares two iterators lexicographically. An iterator that is a prefix of the other is considered less.
	 */
	public static <T> int compare(Iterator<T> a, Iterator<T> b, Comparator<T> comparator) {
		while (a.hasNext() && b.hasNext()) {
			// Both elements are consumed, even when the comparison is decided here.
			int compare = comparator.compare(a.next(), b.next());
			if (compare != 0)
				return compare;
		}
		// Reached when at least one side ran out. Boolean.compare(false, true) is -1, so the
		// shorter prefix sorts first, and equal lengths give 0.
		return Boolean.compare(a.hasNext(), b.hasNext());
	}

	private static class ConcatenatedIterators<T> implements Iterator<T> {

		final Queue<Iterator<T>> iterators;

		public ConcatenatedIterators(final List<Iterator<T>> iterators) {
			// The list is copied, so later changes to it do not affect this iterator. Drained
			// iterators are dropped from the copy only.
			this.iterators = new ArrayDeque<>(iterators);
			// Keeps the invariant that the head of the queue has a next element or the queue is
			// empty, which hasNext relies on.
			advanceToNextNonEmptyIterator();
		}

		private void advanceToNextNonEmptyIterator() {
			while (!iterators.isEmpty()) {
				if (iterators.peek().hasNext()) {
					return;
				} else {
					iterators.poll();
				}
			}
		}

		@Override
		public boolean hasNext() {
			return !iterators.isEmpty();
		}

		@Override
		public T next() {
			if (iterators.isEmpty()) {
				throw new NoSuchElementException();
			} else {
				final T next = iterators.peek().next();
				// Advancing right after each element keeps hasNext a plain emptiness check.
				advanceToNextNonEmptyIterator();
				return next;
			}
		}

	}

	public static class GroupNeighborsIterator<T> implements Iterator<Iterator<T>> {

		private final PeekingIterator<T> iterator;
		private final BiPredicate<T, T> doGroupNeighbors;
		/**
		 * One group iterator instance is reused for every group, so a group returned earlier is no
		 * longer valid once next is called again.
		 */
		private final GroupNeighborsGroupIterator matchingElementsIterator;

		public GroupNeighborsIterator(final Iterator<T> iterator, final BiPredicate<T, T> doGroupNeighbors) {
			this.iterator = new PeekingIterator<>(iterator);
			this.doGroupNeighbors = doGroupNeighbors;
			this.matchingElementsIterator = new GroupNeighborsGroupIterator();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Iterator<T> next() {
			// done starts as true, so the first call passes. Later calls pass only after the
			// previous group has reported that it has no more elements.
			if (!matchingElementsIterator.done) {
				throw new IllegalStateException("Must exhaust group iterator before next"); //$NON-NLS-1$
			} else {
				// The group's first element is only peeked here, so the group iterator returns it
				// as well. The predicate is always tested against this first element, never
				// against the previous one. For example, with |a - b| <= 1 over 1, 2, 3 the groups
				// are {1, 2} and {3}.
				matchingElementsIterator.element = iterator.peek();
				matchingElementsIterator.done = false;
				return matchingElementsIterator;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove"); //$NON-NLS-1$
		}

		private class GroupNeighborsGroupIterator implements Iterator<T> {

			private T element = null;
			private boolean done = true;

			@Override
			public boolean hasNext() {
				// At the start of a group this tests the first element against itself, so the
				// predicate must accept an element paired with itself. Otherwise the group is
				// empty, nothing is consumed, and every later group starts at the same element.
				boolean hasNext = iterator.hasNext() && doGroupNeighbors.test(element, iterator.peek());
				// done is set only here, so a caller must call hasNext on the group until it
				// returns false before asking the outer iterator for the next group.
				if (!hasNext)
					done = true;
				return hasNext;
			}

			@Override
			public T next() {
				return iterator.next();
			}
			
			@Override
			public void remove() {
				iterator.remove();
			}

		}

	}
}
