package com.zalvevio.api.base.util;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tool class for iterating. Supports flattening of collections and iterators.
 * <p>
 * The flattening {@link Iterator}s offer {@link Iterator#remove()} by delegating to the wrapped iterator. If this is
 * attempted where {@code next()} has not first been called OR {@code remove()} has already been called since the
 * last {@code next()}, an {@link IllegalStateException} is thrown.
 * </p>
 */
public final class Comprehension {

	private Comprehension() {
	}

	/**
	 * Returns a flattening of {@code collection1} and {@code collection2}, in that order.
	 */
	public static <E> Iterator<E> flatten(Collection<? extends E> collection1, Collection<? extends E> collection2) {
		List<Collection<? extends E>> collections = new ArrayList<Collection<? extends E>>(2);
		collections.add(collection1);
		collections.add(collection2);
		return flatten(collections.iterator());
	}

	/** As {@link #flatten(Collection, Collection)} for three input collections. */
	public static <E> Iterator<E> flatten(Collection<? extends E> collection1,
			Collection<? extends E> collection2,
			Collection<? extends E> collection3) {
		List<Collection<? extends E>> collections = new ArrayList<Collection<? extends E>>(3);
		collections.add(collection1);
		collections.add(collection2);
		collections.add(collection3);
		return flatten(collections.iterator());
	}

	/**
	 * Returns a flattening of {@code iterables}.
	 */
	public static <E> Iterator<E> flatten(Iterable<? extends Iterable<? extends E>> iterables) {
		return flatten(iterables.iterator());
	}

	/**
	 * Returns a flattening of {@code iterableIterator}.
	 */
	@SuppressWarnings("unchecked")
	public static <E> Iterator<E> flatten(Iterator<? extends Iterable<? extends E>> iterableIterator) {
		return flattenIteratorOfIterators(new Iterator<Iterator<? extends E>>() {
			@Override
			public boolean hasNext() {
				return iterableIterator.hasNext();
			}

			@Override
			public Iterator<? extends E> next() {
				// Each iterable's iterator is created lazily, only when the flattening reaches it.
				return (Iterator<? extends E>)iterableIterator.next().iterator();
			}

			@Override
			public void remove() {
				// Never called: removal goes through the inner iterators.
				throw new AssertionError();
			}
		});
	}

	/**
	 * Returns a flattening of {@code it1} and {@code it2}, in that order.
	 */
	public static <E> Iterator<E> flattenIterators(Iterator<? extends E> it1, Iterator<? extends E> it2) {
		List<Iterator<? extends E>> iterators = new ArrayList<Iterator<? extends E>>(2);
		iterators.add(it1);
		iterators.add(it2);
		return flattenIteratorOfIterators(iterators.iterator());
	}

	/**
	 * Returns a flattening of {@code collections}.
	 */
	public static <E> Iterator<E> flattenCollectionOfIterators(Collection<? extends Iterator<? extends E>> collections) {
		return flattenIteratorOfIterators(collections.iterator());
	}

	/**
	 * Returns a flattening of {@code iterators}.
	 */
	public static <E> Iterator<E> flattenIteratorOfIterators(final Iterator<? extends Iterator<? extends E>> iterators) {
		return new Iterator<E>() {
			Iterator<? extends Iterator<? extends E>> outer = iterators;
			Iterator<? extends E> inner = null;
			Iterator<? extends E> removeIterator = null;
			boolean hasNextBeenChecked = false;

			@Override
			public boolean hasNext() {
				// Caches the answer until next() is called, so repeated hasNext() calls do not
				// advance outer. A null inner means exhausted.
				if (hasNextBeenChecked) return (inner != null);
				hasNextBeenChecked = true;

				// Skip all iterators that have no elements.
				if (inner != null && inner.hasNext()) return true;
				// Loops past empty iterators until one has an element.
				while (outer.hasNext()) {
					inner = outer.next();
					if (inner.hasNext()) return true;
				}
				// Stored as null so later hasNext() calls return false through the cached path.
				inner = null;
				return false;
			}

			@Override
			public E next() {
				if (hasNext()) {
					// Remembers the iterator that produced the element, because a later hasNext()
					// may move inner on before remove() is called.
					removeIterator = inner;
					hasNextBeenChecked = false;
					return inner.next();
				}
				throw new NoSuchElementException();
			}

			@Override
			public void remove() {
				if (removeIterator == null) throw new IllegalStateException();
				removeIterator.remove();

				// Cleared so a second remove() without a next() in between throws.
				removeIterator = null;
			}
		};
	}

	/**
	 * Returns a flattening of all iterators, where all iterators in {@code iterators} are assumed to provide integer
	 * values.
	 */
	public static IntegerIterator flattenIteratorOfIntegerIterators(final Iterator<? extends IntegerIterator> iterators) {
		return new IntegerIterator() {
			Iterator<? extends IntegerIterator> outer = iterators;
			IntegerIterator inner = null;

			@Override
			public boolean hasNext() {
				nextOuterIfNecessary();
				return inner != null && inner.hasNext();
			}

			@Override
			public int next() {
				if (hasNext()) return inner.next();
				throw new NoSuchElementException();
			}

			private void nextOuterIfNecessary() {
				// Skips empty iterators. inner stays null only until outer yields its first
				// iterator. These primitive versions cache nothing and offer no remove().
				while ((inner == null || !inner.hasNext()) && outer.hasNext()) {
					inner = outer.next();
				}
			}
		};
	}

	/**
	 * Returns a flattening of all iterators, where all iterators in {@code iterators} are assumed to provide double
	 * values.
	 */
	public static DoubleIterator flattenIteratorOfDoubleIterators(final Iterator<? extends DoubleIterator> iterators) {
		return new DoubleIterator() {
			Iterator<? extends DoubleIterator> outer = iterators;
			DoubleIterator inner = null;

			@Override
			public boolean hasNext() {
				nextOuterIfNecessary();
				return inner != null && inner.hasNext();
			}

			@Override
			public double next() {
				if (hasNext()) return inner.next();
				throw new NoSuchElementException();
			}

			private void nextOuterIfNecessary() {
				// Same skipping as in the integer version.
				while ((inner == null || !inner.hasNext()) && outer.hasNext()) {
					inner = outer.next();
				}
			}
		};
	}

	/**
	 * Returns a flattening of all iterators, where all iterators in {@code iterators} are assumed to provide byte
	 * values.
	 */
	public static ByteIterator flattenIteratorOfByteIterators(final Iterator<? extends ByteIterator> iterators) {
		return new ByteIterator() {
			Iterator<? extends ByteIterator> outer = iterators;
			ByteIterator inner = null;

			@Override
			public boolean hasNext() {
				nextOuterIfNecessary();
				return inner != null && inner.hasNext();
			}

			@Override
			public byte next() {
				if (hasNext()) return inner.next();
				throw new NoSuchElementException();
			}

			private void nextOuterIfNecessary() {
				// Same skipping as in the integer version.
				while ((inner == null || !inner.hasNext()) && outer.hasNext()) {
					inner = outer.next();
				}
			}
		};
	}

}
