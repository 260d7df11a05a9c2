package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.DefaultIoListValue;

import java.io.ObjectStreamException;
import java.util.Collection;

/**
 * The IoListLong is a long specific version of the generic IoList<Long>.
 */
public final class IoListLong extends AbstractLazyIoList<Long> implements Replaceable {

	private static final long serialVersionUID = 2032810994982556914L;

	/** Constructs an empty IoListLong. */
	public IoListLong() {
		// 250000 goes to the same superclass constructor that the int constructor uses for
		// maxBlockSize.
		super(250000);
	}

	/** Constructs an IoListLong containing the elements of the specified collection. */
	public IoListLong(final Collection<Long> c) {
		// This leaves the max block size to the superclass constructor that takes a collection.
		super(c);
	}

	/** Constructs an empty IoListLong with specific maxBlockSize. */
	public IoListLong(final int maxBlockSize) {
		super(maxBlockSize);
	}

	/** Constructs an IoListLong with specific maxBlockSize containing the elements of the specified collection. */
	public IoListLong(final Collection<Long> c, final int maxBlockSize) {
		super(maxBlockSize);
		// Elements are added only after super(maxBlockSize) has run, so the chosen block size is
		// already in effect for them.
		this.addAll(c);
	}

	/** @see AbstractLazyIoList#createBlock(LazyReference) */
	@Override
	protected LazyIoListBlockLong createBlock(final LazyReference<AbstractLazyIoListBlock<Long>> reference) {
		// The reference argument is not used; every block of this list is a LazyIoListBlockLong.
		return LazyIoListBlockLong.createBlock();
	}

	/** @see AbstractLazyIoList#createBlock(LazyReference,int) */
	@Override
	protected LazyIoListBlockLong createBlock(final LazyReference<AbstractLazyIoListBlock<Long>> reference, final int maxBlockSize) {
		return LazyIoListBlockLong.createBlock(maxBlockSize);
	}

	/** @see AbstractLazyIoList#createPerishableBlock(LazyReference) */
	@Override
 	protected LazyIoListBlockLong createPerishableBlock(final LazyReference<AbstractLazyIoListBlock<Long>> reference) {
		return LazyIoListBlockLong.createPerishableBlock();
	}

	/** Restores state. */
	public void restoreState(Object o) throws ObjectStreamException {
		// Only a DefaultIoListValue is accepted; any other object fails the cast with a
		// ClassCastException.
		super.restoreStateLazyIoList((DefaultIoListValue)o);
	}

	/** @see Replaceable#writeReplace() */
	public Object writeReplace() throws ObjectStreamException {
		DefaultIoListValue newObject = new DefaultIoListValue();
		super.writeReplaceLazyIoList(newObject);
		return newObject;
	}
}
