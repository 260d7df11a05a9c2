/*
 * Holds LazyReferenceUser elements in a lazy list whose storage blocks are always
 * LazyReferenceUserIoListBlock instances, which the three block factory overrides create for the
 * superclass. Default field-by-field serialization is refused. The list's state instead travels as
 * a LazyReferenceUserIoListValue: writeReplace fills it through the superclass helper, and
 * restoreState reads it back through the matching helper.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyReferenceUserIoListValue;

import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;

/** An {@link java.util.List} that supports saving of {@link com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser}
 * elements during serialization.
 * @param <E> the type of elements in this list */
public class LazyReferenceUserIoList<E extends LazyReferenceUser> extends AbstractLazyIoList<E> implements Replaceable {

    public LazyReferenceUserIoList() {}

    public LazyReferenceUserIoList(Collection<? extends E> c) {
        super(c);
    }
    
    public LazyReferenceUserIoList(int maxBlockSize) {
        super(maxBlockSize);
    }

    /**
     * Unlike the collection-only constructor, this one first calls the size-only superclass
     * constructor and then adds the elements with addAll, so they are added under the given
     * maxBlockSize.
     */
    public LazyReferenceUserIoList(Collection<? extends E> c, int maxBlockSize) {
        super(maxBlockSize);
        addAll(c);
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractLazyIoListBlock<E> createBlock(LazyReference<AbstractLazyIoListBlock<E>> containerRef) {
        // containerRef is not used here; every ordinary block starts with an initial capacity of
        // 10, set by the block's factory.
        return LazyReferenceUserIoListBlock.<E>createBlock();
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractLazyIoListBlock<E> createBlock(LazyReference<AbstractLazyIoListBlock<E>> containerRef,
                                                     int initCapacity) {
        return LazyReferenceUserIoListBlock.<E>createBlock(initCapacity);
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractLazyIoListBlock<E> createPerishableBlock(LazyReference<AbstractLazyIoListBlock<E>> containerRef) {
        // The block factory builds perishable blocks with capacity -1; AbstractLazyIoListBlock
        // decides what that value means.
        return LazyReferenceUserIoListBlock.<E>createPerishableBlock();
    }
    
    /**
     * Any attempt at default serialization fails here. ObjectOutputStream consults writeReplace
     * before writeObject, so the normal path writes the value object and never reaches this
     * method.
     */
    private void writeObject(ObjectOutputStream out) {
        throw new IllegalStateException();
    }
    
    // Boilerplate
    
    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        // The receiver must be a LazyReferenceUserIoListValue, the type writeReplace produces; any
        // other type raises ClassCastException.
        super.restoreStateLazyIoList((LazyReferenceUserIoListValue)stateReceiver);
    }
    
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazyReferenceUserIoListValue stateProvider = new LazyReferenceUserIoListValue();
        super.writeReplaceLazyIoList(stateProvider);
        return stateProvider;
    }
}
