package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The IoList specifies reading and modification of a list using blocks.
 * It is used by IoListBuffer.
 * It uses a filter in order to determine what elements from the IoList to
 * extract and collect values into a collection.
 * A replace operation replaces the elements between two indices and
 * inserts new elements.
 * A sorting interface makes sorting of an IoList simple.
 */
public interface IoList<E> extends List<E>, Cleanupable {

	/**
	 * Ask for an iterator that can be advanced in separate steps,
	 * starting at the given index.
	 */
	public MovableObjectIterator<E> movableIterator(final int index);

	/**
	 * Checks each element with acceptor and collects the accepted
	 * ones in the collection.
	 * Use this method to conditionally extract elements.
	 *
	 * @param acceptor an element acceptor
	 * @param collection the destination of the filtered elements
	 * @return whether any element was accepted or not
	 */
	public boolean filter(final Filter<? super E> acceptor, final Collection<? super E> collection);

	/**
	 * Modifies values of elements between the given indexes.
	 *
	 * @param modifier the modifier to use
	 * @param fromIndex low endpoint (inclusive) of the subList
	 * @param toIndex high endpoint (exclusive) of the subList
	 * @param activity the activity to use
	 */
	public void modifyAll(final Modifier<? super E, ? extends E> modifier, final int fromIndex, final int toIndex, final Activity activity) throws InterruptedException;

	/**
	 * Replaces elements between fromIndex and toIndex, and inserts the
	 * new elements of the iterator at the given index.
	 * This is useful when trying to extract elements from the list to insert elements in another place.
	 *
	 * @param fromIndex low endpoint (inclusive) of the subList
	 * @param toIndex high endpoint (exclusive) of the subList
	 * @param insertionIndex the insertion index in the list
	 * @param iterator an iterator for new elements
	 * @param replacedElements the container for replaced elements
	 */
	public void replace(final int fromIndex, final int toIndex, final int insertionIndex, final Iterator<? extends E> iterator, final Collection<? super E> replacedElements);

	/**
	 * Sorts the elements in the list.
	 */
	public void sort(final IoListSortInput<E> input) throws InterruptedException;

	/**
	 * Sorts the elements in the list.
	 */
	public void sort(final Comparator<? super E> comparator, final Activity activity) throws InterruptedException;

	/**
	 * Sorts the elements in the list.
	 */
	public void sort(final Comparator<? super E> comparator, final SortingVisitor<? super E> sortingVisitor, final Activity activity) throws InterruptedException;

	/**
	 * Reverses the list.
	 *
	 * @param activity the activity to use
	 */
	public void reverse(final Activity activity) throws InterruptedException;

	/**
	 * The SortingVisitor is used when sort an IoList.
	 * The sort method call the visitStart method before the sorting is started. Then
	 * for all elements in the IoList the visitUnsorted method is called. Then the
	 * visitMid method is called. After the elements are sorted in the IoList the
	 * visitSorted method is called for all elements in sorted order. Finally the
	 * visitEnd method is called.
	 */
	public static interface SortingVisitor<T> {

		/**
		 * Called when the sort method is used.
		 */
		public void visitStart();

		/**
		 * Called for each element in the list in unsorted order.
		 */
		public void visitUnsorted(final T element);

		/**
		 * Called after all elements have been visited in unsorted order.
		 */
		public void visitMid();

		/**
		 * Called for each element in the list in sorted order.
		 */
		public void visitSorted(final int elementIndex, final T element);

		/**
		 * Called when sorting is done.
		 */
		public void visitEnd();

	}

	/**
	 * Filter element objects based on some criterion.
	 */
	public static interface Filter<T> {

		/**
		 * Checks whether the element is accepted.
		 *
		 * @param element the element to test
		 * @return whether the element is accepted or not
		 */
		public boolean accept(final T element);

	}

	/**
	 * Interface for modifying elements in an IoList.
	 */
	public static interface Modifier<S, T> {

		/**
		 * Modifies the old value from the list to a new value.
		 *
		 * @param index the index of the value
		 * @param oldValue the value from the IoList
		 * @return the new value that will be written back into the list
		 */
		public T modify(final int index, final S oldValue);

	}

}
