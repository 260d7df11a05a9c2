package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValue;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValue2;

import java.io.ObjectStreamException;

/**
 * A block of elements in a lazy IoList.
 */
public final class LazyIoListBlock<E> extends AbstractLazyIoListBlock<E> implements Replaceable {
	private static final long serialVersionUID = 4219924826605583628L;

	/**
	 * Creates an initially empty block with the given capacity.
	 */
	public static <T> LazyIoListBlock<T> createBlock(final int maxBlockSize) {
		return new LazyIoListBlock<T>(maxBlockSize);
	}

	/**
	 * Creates an initially empty block with the default capacity.
	 */
	public static <T> LazyIoListBlock<T> createBlock() {
		// 10 is the default initial capacity.
		return new LazyIoListBlock<T>(10);
	}

	/**
	 * Creates a perishable block, constructed with a negative capacity.
	 */
	public static <T> LazyIoListBlock<T> createPerishableBlock() {
		// -1 goes to the superclass constructor, which decides what a negative capacity means.
		return new LazyIoListBlock<T>(-1);
	}

	/** Constructs block with a capacity. */
	private LazyIoListBlock(final int initialCapacity) {
		super(initialCapacity);
	}

	/** Constructs an empty block. */
	public LazyIoListBlock() {
	}

	/** Restores state. */
	@SuppressWarnings("unchecked")
	public void restoreState(Object o) throws ObjectStreamException {
		// This supports both version1 and version2
		if (o instanceof LazyIoListBlockValue2) {
			super.restoreStateAbstractLazyIoListBlock((LazyIoListBlockValue2)o);
		} else {
			// Any value that is not a LazyIoListBlockValue2 is treated as the version 1 type;
			// other types fail the cast.
			super.restoreStateAbstractLazyIoListBlock((LazyIoListBlockValue)o);
		}
	}

	/** @see Replaceable#writeReplace()*/
      public Object writeReplace() throws ObjectStreamException {
		// Blocks are always written as LazyIoListBlockValue2, so a block restored from version 1
		// is written back as version 2.
		LazyIoListBlockValue2 newObject = new LazyIoListBlockValue2();
		super.writeReplaceAbstractLazyIoListBlock(newObject);
		return newObject;
      }
}
