package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollection;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

/** Static methods related to iterator implementations. */
public final class IteratorTools {
	/** Predefined filter that accepts non-null values. */
	public static final Filter<Object> NULL_FILTER = new Filter<Object>() {
		public boolean doesInclude(final Object object) {
			return object != null;
		}
	};

	/** Returns an int iterator on the int range given (including lower, excluding upper). */
	public static IntegerIterator getIntegers(final int start, final int end) {
		final String[] strings = new String[] { "", "", "" };
		return new IntegerIterator() {
			private int index = start;
			@Override
			public boolean hasNext() {
				return index < end;
			}

			@Override
			public int next() {
				if (index == end) {
					throw new UnsupportedOperationException();
				}
				return index++;
			}

			@Override
			public String toString() {
				return strings[2] + start + strings[1] + end + strings[0] + index;
			}
		};
	}
	/** Returns an integer iterator wrapping the one given. */
	public static IntegerIterator asIntegerIterator(final Iterator<Integer> it) {
		return new IntegerIterator() {
			private Iterator<Integer> inner = it;

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public int next() {
				return inner.next();
			}
		};
	}
	/** Returns an iterator that provides selected elements from the source iterator based on
	 * the position array that is indexed by the call sequence to produce the selection iterator.
	 * @param iterator the underlying iterator
	 * @param selectedPositions the position numbers identifying the elements of the underlying that
	 * should be selected, in the call order, via this new iterator
	 * @return an iterator containing the selected elements */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final int[] selectedPositions) {
		return new Iterator<E>() {
			private int index = 0;
			@Override
			public boolean hasNext() {
				return index < selectedPositions.length;
			}

			@Override
			public E next() {
				if (index == selectedPositions.length) {
					throw new NoSuchElementException();
				}
				iterator.moveTo(selectedPositions[index++]);
				return (E)((Iterator)iterator).next();
			}

			@Override
			public void remove() {
				((Iterator)iterator).remove();
			}
		};
	}

	/** Returns a selection iterator that elements in an iterator given the positions of the elements
	 * specified in a set of positions that are iterated through. */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final SortedSet<Integer> positions) {
		return new Iterator<E>() {
			final Iterator<Integer> inner = positions.iterator();
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public E next() {
				iterator.moveTo(inner.next());
				return ((Iterator<E>)iterator).next();
			}

			@Override
			public void remove() {
				((Iterator<E>)iterator).remove();
			}
		};
	}
	/** Returns a selection iterator that elements in an iterator given the positions of the elements
	 * specified by an int iterator. */
	public static <E, I extends MovableIterator & Iterator<E>> Iterator<E> getSelectionIterator(final I iterator, final IntegerIterator positions) {
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return positions.hasNext();
			}

			@Override
			public E next() {
				iterator.moveTo(positions.next());
				return ((Iterator<E>)iterator).next();
			}

			@Override
			public void remove() {
				((Iterator<E>)iterator).remove();
			}
		};
	}
	/** Hides one conversion detail that isn't possible natively.
	 * Upcasts the iterator to a supertype of the elements. */
	@SuppressWarnings("unchecked")
	public static <E> Iterator<E> upcast(final Iterator<? extends E> iterator) {
		return (Iterator<E>)iterator;
	}
	/** Hides one conversion detail that isn't possible natively.
	 * Downcasts the iterator to a subtype of the elements. */
	@SuppressWarnings("unchecked")
	public static <SUPER, SUB extends SUPER> Iterator<SUB> downcast(final Iterator<? extends SUPER> iterator) {
		return (Iterator<SUB>)iterator;
	}
	/** Iterator with no elements. */
	public static <E> Iterator<E> getEmptyIterator() {
		return Collections.<E>emptyList().iterator();
	}
	/** Returns an iterator that returns a constant value for as many elements as specified. */
	public static <E> Iterator<E> getConstantIterator(final E value, final int count) {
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
				return value;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/** Returns an iterator that returns a constant value for as many elements as specified. */
	public static <E> Iterator<E> getConstantIterator(final E value, final long count) {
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
				return value;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/** Returns an iterator that merges sorted input from two iterators in a natural order. */
	public static <E extends Comparable<? super E>> Iterator<E[]> getMergingIterator(final Iterator<E> i1, final Iterator<E> i2, final Class<E> elementClass) {
		return getMergingIteratorImpl(i1, i2, (Comparator<? super E>)null, elementClass);
	}
	/** Returns an iterator that merges sorted input from two iterators using the comparator given. */
	public static <E> Iterator<E[]> getMergingIterator(final Iterator<E> i1, final Iterator<E> i2, final Comparator<? super E> comparator, final Class<E> elementClass) {
		return getMergingIteratorImpl(i1, i2, comparator, elementClass);
	}
	/** Returns an iterator that merges sorted input from two iterators using the comparator given.
	 * This iterator returns tuples with one or both elements as long as one of the input iterators
	 * have more elements. */
	@SuppressWarnings("unchecked")
	private static <E> Iterator<E[]> getMergingIteratorImpl(final Iterator<E> i1, final Iterator<E> i2, final Comparator<? super E> comparator, final Class<E> elementClass) {
		return new Iterator<E[]>() {
			private boolean hasLeft = i1.hasNext();
			private E left = hasLeft ? i1.next() : null;
			private boolean hasRight = i2.hasNext();
			private E right = hasRight ? i2.next() : null;

			@Override
			public boolean hasNext() {
				return hasLeft || hasRight;
			}

			@Override
			public E[] next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				final E[] tuple = (E[])Array.newInstance(elementClass, 2);
				final int comparison;
				if (!hasRight) {
					comparison = -1;
				}
				else if (!hasLeft) {
					comparison = 1;
				}
				else {
					comparison = comparator != null ? comparator.compare(left, right) : ((Comparable<? super E>)left).compareTo(right);
				}
				// equal elements are returned together in the same tuple
				if (comparison <= 0) {
					tuple[0] = left;
					hasLeft = i1.hasNext();
					left = hasLeft ? i1.next() : null;
				}
				if (comparison >= 0) {
					tuple[1] = right;
					hasRight = i2.hasNext();
					right = hasRight ? i2.next() : null;
				}
				return tuple;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/** Iterator decorator that provides activity updates based on consumption of elements
	 * from an underlying iterator. */
	public static <E> Iterator<E> getMeasuredIterator(final Iterator<E> iterator, final int elementCount, final Activity activity) {
		return new MeasuredIterator<E>(iterator, activity, elementCount);
	}

	/** Returns an iterator that merges all elements from both iterators. */
	public static <E> Iterator<E> getInterleavedIterator(final Iterator<? extends E> left, final Iterator<? extends E> right) {
		return new InterleavedIterator<E>(left, right);
	}

	/** This iterator returns the value given in that call and nothing after that. */
	public static <E> Iterator<E> getSingletonIterator(final E element) {
		return new Iterator<E>() {
			private boolean done = false;
			public boolean hasNext() {
				return !done;
			}
	
			public E next() {
				if (done) {
					throw new NoSuchElementException();
				}
				done = true;
				return element;
			}
	
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/** This iterator returns the value given in that call and nothing after that and retrieves the value only when
	 * the first call to fetch more elements is requested.
	 * Useful when you want to create chains that retrieve the first element in the chain only when it is needed. */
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
				return element.get();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	/** This creates an iterator that returns the elements in the array. */
	public static <E> Iterator<E> getIterator(final E... elements) {
		return getArrayIterator(elements);
	}
	/** This fetches an iterator from another object that is resolved during the first call to one
	 * of the iteration methods. Useful for iterators that are resolved in non-generic ways, e.g., lists
	 * of elements that must be filtered or is tuples that owners don't want to convert to iterators of a
	 * specific type until they know they need iterators.
	 * The iterator is only resolved the first time a call is made. */
	public static <E> Iterator<E> getSourcedIterator(final Source<? extends Iterator<? extends E>> source) {
		return new Iterator<E>() {
			Iterator<? extends E> inner = null;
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

			private Iterator<? extends E> getInner() {
				if (inner == null) {
					inner = source.get();
				}
				return inner;
			}
		};
	}
	/** This iterator will iterate over the array given. */
	public static <E> MovableObjectIterator<E> getArrayIterator(final E[] elements) {
		return new ObjectArrayIterator<E>(elements);
	}
	/** This iterator will iterate over the array given. */
	public static Iterator<Byte> getByteArrayIterator(final byte[] elements) {
		return new ByteArrayIterator(elements);
	}
	/** This iterator will iterate over the array given. */
	public static Iterator<Boolean> getBooleanArrayIterator(final boolean[] elements) {
		return new ObjectArrayIterator<Boolean>(new Boolean[elements.length]) {
			@Override
			public Boolean next() {
				Boolean next = super.next();
				next = elements[getPosition() - 1];
				return next;
			}
		};
	}

//region filtered iterator
	/** This function returns an iterator that filters null values out of the original iterator. */
	public static <E> Iterator<E> getNullFilterIterator(final Iterator<E> original) {
		return getFilteredIterator(original, NULL_FILTER);
	}
	/** This function returns an iterator that filters the elements excluded by the filter out of the original iterator. */
	public static <E> Iterator<E> getFilteredIterator(final Iterator<E> original, final Filter<? super E> filter) {
		return new FilteredIterator<E>(original, filter);
	}
//endregion

	/** Returns a decorator iterator that maps objects returned according to the mapper given. */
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
	/** Returns a decorator iterator that maps objects returned through the mapper given and filters out null elements. */
	public static <S, T> Iterator<T> getMappedAndNullFilteredIterator(final Iterator<S> iterator, final Mapper<? super S, ? extends T> mapper) {
		return getNullFilterIterator(getMappedIterator(iterator, mapper));
	}
	/** Returns a list backed by an array with all elements from the iterator. */
	public static <T> List<T> getList(final Iterator<? extends T> iterator) {
		final List<T> result = new ArrayList<T>();
		addAll(iterator, result);
		return result;
	}
	/** Returns a primitive int list with all elements from the iterator. */
	public static IntegerList getList(final IntegerIterator iterator) {
		final IntegerList result = IntegerCollections.mutableListOf();
		addAll(iterator, result);
		return result;
	}
	/** Returns a set with all elements from the iterator. Duplicate elements are ignored. */
	public static <T> Set<T> getSet(final Iterator<? extends T> iterator) {
		final Set<T> result = new LinkedHashSet<T>();
		while (iterator.hasNext()) {
			final T element = iterator.next();
			if (!result.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}
	/** Returns a linked map with all elements from the iterator. Duplicate key elements are ignored. */
	@SuppressWarnings("unchecked")
	public static <T, K, V> Map<K, V> getMap(final Iterator<? extends T> iterator, final Mapper<T, K> keyView, final Mapper<T, V> valueView) {
		final Map<K, V> result = new LinkedHashMap<K, V>();
		while (iterator.hasNext()) {
			final T element = iterator.next();
			final K key = keyView.getMappingOf(element);
			if (!result.containsKey(key)) {
				result.put(key, valueView.getMappingOf(element));
			}
		}
		return result;
	}
	/** Counts the number of elements in the iterator given. */
	public static long count(final Iterator<?> iterator) {
		long i = 0;
		while (iterator.hasNext()) {
			iterator.next();
			i++;
		}
		return i;
	}
	/** Returns the element at a specific position in the iterable. Note that this may require a full iteration.
	 * Use it only in exceptions cases where the collection given inherently cannot offer random access.
	 * Will throw if there are not enough elements. */
	public static <T> T get(final Iterable<T> iterable, final int position) {
		final Iterator<T> iterator = iterable.iterator();
		return get(iterator, position);
	}
	/** Returns the element at a specific position in the iterable. Note that this may require a full iteration.
	 * Use it only in exceptions cases where the iterator inherently cannot offer random access.
	 * Will throw if there are not enough elements. */
	public static <T> T get(final Iterator<T> iterator, final int position) {
		for (int i = 0; i < position; i++) {
			iterator.next();
		}
		return iterator.next();
	}
	/** Returns the position of the Object given in the iterable. If not, returns -1. */
	public static <T> int indexOf(final Iterable<? extends T> iterable, final T object) {
		final Iterator<? extends T> iterator = iterable.iterator();
		return indexOf(iterator, object);
	}
	/** Returns the position of the Object given in the iterator. If not, returns -1. */
	public static <T> int indexOf(final Iterator<? extends T> iterator, final T object) {
		int i = 0;
		while (iterator.hasNext()) {
			if (Null.equals(object, iterator.next())) {
				return i;
			}
			i++;
		}
		return -1;
	}
	/** Adds elements from the iterator to the list until the iterator has no more elements. */
	public static <T> void addAll(final Iterator<? extends T> iterator, final Collection<T> target) {
		while (iterator.hasNext()) {
			target.add(iterator.next());
		}
	}
	/** Adds elements from the iterator to the list until the iterator has no more elements. */
	public static void addAll(final IntegerIterator iterator, final IntegerCollection target) {
		while (iterator.hasNext()) {
			target.add(iterator.next());
		}
	}
	/** Removes elements from the collection until the iterator has no more elements. */
	public static <T> void removeAll(final Iterator<? extends T> iterator, final Collection<T> target) {
		while (iterator.hasNext()) {
			target.remove(iterator.next());
		}
	}
}
