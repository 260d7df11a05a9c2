package com.zalvevio.api.free.datatypes.lazycontainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The IoList searcher is a class for a fast binary search in an IoList.
 * The first element of each block is cached, and the search within a
 * block is delegated to a sublist.
 */
public class IoListSearcher<T> {

	/**
	 * The list to search in.
	 */
	private final IoList<T> list;

	/**
	 * The block size to use.
	 */
	private final int blockSize;

	/**
	 * The comparator to search with.
	 */
	private final Comparator<? super T> comparator;

	/**
	 * The list of block starts.
	 */
	private final List<BlockStart> blockStarts;


	/**
	 * Creates a IoListSearcher for a list with comparable objects.
	 *
	 * @param list the list to search
	 */
	public static <T extends Comparable<? super T>> IoListSearcher<T> createSearcher(final IoList<T> list) {
		return new IoListSearcher<T>(list, null);
	}

	/**
	 * Creates a IoListSearcher for a list and a comparator.
	 *
	 * @param list the list to search
	 * @param comparator the comparator to use
	 */
	public static <T> IoListSearcher<T> createSearcher(final IoList<T> list, final Comparator<? super T> comparator) {
		return new IoListSearcher<T>(list, comparator);
	}

	/**
	 * Returns the assigned list.
	 */
	public IoList<T> getList() {
		return list;
	}

	/**
	 * Creates the Searcher with the given comparator.
	 */
	private IoListSearcher(final IoList<T> list, final Comparator<? super T> comparator) {
		this.list = list;
		if (list instanceof AbstractLazyIoList) {
			this.blockSize = ((AbstractLazyIoList<?>)list).getMaxBlockSize();
		} else {
			// Without a list-provided block size, blocks hold at least 1024 elements and grow so
			// there are about 1024 blocks at most. For example, 5000000 elements give blocks of
			// 4882.
			this.blockSize = Math.max(1024, list.size() / 1024);
		}
		this.comparator = comparator;
		this.blockStarts = new ArrayList<BlockStart>(1 + list.size() / this.blockSize);
		// Entries record only indices. The element at each index is read on its first comparison,
		// so a search touches only the block starts it compares.
		for (int i = 0, n = list.size(); i < n; i += blockSize) {
			this.blockStarts.add(new BlockStart(i));
		}
	}

	/**
	 * Searches for key.
	 * This search only loads as much data as it must.
	 * If several elements are equal to the key, it is undefined which one is found.
	 */
	public int binarySearch(final T key) {
		// This requires the list to be sorted by the same ordering. A null comparator means
		// natural ordering via Comparable.
		final int blockIndex = Collections.binarySearch(blockStarts, new BlockStart(key));
		if (0 <= blockIndex) {
			return blockIndex * this.blockSize;
		} else {
			// ~blockIndex is the insertion point among block starts, so the key falls in the block
			// before it. An insertion point of 0 gives a negative offset.
			final int offset = this.blockSize * (~blockIndex - 1);
			if (offset < 0) {
				// -1 encodes insertion point 0: the key is below the first element. An empty list
				// also ends here.
				return -1;
			}
			final int result = Collections.binarySearch(list.subList(offset, Math.min(list.size(), offset + this.blockSize)), key, comparator);
			// For a miss, offset 2048 and sublist result -6 (insertion point 5) return ~(2048 + 5)
			// = -2054.
			if (0 <= result) {
				return offset + result;
			} else {
				// Translate the insertion point of the sublist to the whole list
				return ~(offset + ~result);
			}
		}
	}

	/**
	 * The start of a block.
	 */
	private final class BlockStart implements Comparable<BlockStart> {

		/**
		 * The index of the element.
		 */
		private final int index;

		/**
		 * Whether value has been read or not.
		 */
		private boolean fetched;

		/**
		 * The value corresponding to index.
		 */
		private T element;

		/**
		 * Creates a BlockStart for indexed value.
		 */
		BlockStart(final int index) {
			this.index = index;
		}

		/**
		 * Creates a block start with a real value
		 */
		BlockStart(final T element) {
			this.index = -1;
			this.fetched = true;
			this.element = element;
		}

		/**
		 * Gets the value.
		 */
		T get() {
			if (!this.fetched) {
				// Read once and cached. The key's BlockStart is created already fetched with index
				// -1, so list.get is never called with -1.
				this.element = list.get(index);
				this.fetched = true;
			}
			return this.element;
		}

		/**
		 * Compares the values as BlockStart
		 */
		public int compareTo(final BlockStart o) {
			final T first = get();
			final T second = o.get();
			// With no comparator, elements are cast to Comparable, and a non-comparable element
			// throws ClassCastException.
			return (IoListSearcher.this.comparator == null) ? ((Comparable<T>)first).compareTo(second) : IoListSearcher.this.comparator.compare(first, second);
		}
	}
}
