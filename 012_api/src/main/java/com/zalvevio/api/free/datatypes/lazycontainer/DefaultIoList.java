/*
 * Provides a lazily loaded, block-based list for arbitrary elements with no per-element hooks.
 * Blocks are plain LazyIoListBlock instances, and the lazy reference passed to each factory is not
 * used. It serializes through a DefaultIoListValue.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.DefaultIoListValue;

import java.io.ObjectStreamException;
import java.util.Collection;

public final class DefaultIoList<E>
		extends AbstractLazyIoList<E>
        implements Replaceable {
	private static final long serialVersionUID = 2032810994982556914L;
	
	
	public DefaultIoList() { }
	
	public DefaultIoList(Collection<? extends E> c) {
		super(c);
	}
	
	public DefaultIoList(int maxBlockSize) {
		super(maxBlockSize);
	}
	/**
	 * The block size is fixed before the elements are added, so they are split into blocks of that
	 * size.
	 */
	public DefaultIoList(Collection<? extends E> c, int maxBlockSize) {
		super(maxBlockSize);
		addAll(c);
	}
	
	protected AbstractLazyIoListBlock<E> createBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference) {
		return LazyIoListBlock.createBlock();
	}

	protected AbstractLazyIoListBlock<E> createBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference, int capacity) {
		return LazyIoListBlock.createBlock(capacity);
	}

	protected AbstractLazyIoListBlock<E> createPerishableBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference) {
		return LazyIoListBlock.createPerishableBlock();
	}
	
	/**
	 * Anything other than a DefaultIoListValue fails the cast.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		super.restoreStateLazyIoList((DefaultIoListValue)obj);
	}
	
	public Object writeReplace() throws ObjectStreamException {
		DefaultIoListValue value = new DefaultIoListValue();
		super.writeReplaceLazyIoList(value);
		return value;
	}
}
