package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValueLong;

import java.io.ObjectStreamException;

/**
 * The LazyIoListBlockLong is a long specific version of the generic
 * AbstractLazyIoListBlock<Long>, stored as a long array when serialized.
 */
public final class LazyIoListBlockLong extends AbstractLazyIoListBlock<Long> implements Replaceable {

	private static final long serialVersionUID = 4219924826605583628L;

	/**
	 * Creates an initially empty block with the given capacity.
	 */
	public static LazyIoListBlockLong createBlock(final int maxBlockSize) {
		return new LazyIoListBlockLong(maxBlockSize);
	}

	/**
	 * Creates an initially empty block with the default capacity.
	 */
	public static LazyIoListBlockLong createBlock() {
		return new LazyIoListBlockLong(10);
	}

	/**
	 * Creates a Block that is not meant to be saved. This is done by setting
	 * elementData to null.
	 */
	public static LazyIoListBlockLong createPerishableBlock() {
		return new LazyIoListBlockLong(-1);
	}

	/** Constructs an empty block. */
	public LazyIoListBlockLong() {
	}

	/** Constructs block with a capacity. */
	private LazyIoListBlockLong(final int initialCapacity) {
		if (initialCapacity < 0) {
			// A null elementData marks the block as perishable.
			elementData = null;
		} else {
			elementData = new Long[initialCapacity];
		}
	}

	/**
	 * Increases the capacity, if necessary, to ensure that it can hold at least
	 * the number of components specified by the minimum capacity argument.
	 *
	 * @param   minCapacity   the desired minimum capacity.
	 */
	@Override
	void ensureCapacity(final int minCapacity) {
		// modCount is incremented on every call, even when no growth happens.
		modCount++;
		final int oldCapacity = elementData.length;
		if (minCapacity > oldCapacity) {
			final Object oldData[] = elementData;
			// Growth is by half plus one: capacity 10 becomes 16. A request for 40 at capacity 10
			// gives exactly 40.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			elementData = new Long[newCapacity];
			// Only the first size slots hold elements, so only those are carried over.
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}

	/** Restores state. */
      public void restoreState(Object o) throws ObjectStreamException {
		final LazyIoListBlockValueLong valueObj = (LazyIoListBlockValueLong)o;
		size = valueObj.elements.length;
		// The restored array is sized exactly to the element count, leaving no spare capacity.
		elementData = new Long[size];
		for (int i = 0; i < size; i++) {
			elementData[i] = valueObj.elements[i];
		}
      }

	/** @see Replaceable#writeReplace() */
      public Object writeReplace() throws ObjectStreamException {
		final LazyIoListBlockValueLong newObject = new LazyIoListBlockValueLong();
		newObject.elements = new long[size];
		// A perishable block has no element data, so it is written as size zeros.
		if (elementData != null) {
			for (int i = 0; i < size; i++) {
				// Each Long is unboxed into the primitive array.
				newObject.elements[i] = elementData[i];
			}
		}
		return newObject;
      }
}
