/*
 * Stores one block of a lazy list whose elements are LazyReferenceUser objects, and lets the block
 * itself act as a LazyReferenceUser by delegating to those elements. getLazyChildren merges the
 * children of all non-null elements. The parent getter reads only the first non-null element,
 * while the setter gives the same reference to every non-null element, which keeps the two
 * consistent. Blocks come from the static factories, and serialization passes through
 * LazyReferenceUserIoListBlockValue2 rather than default field writing.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyReferenceUserIoListBlockValue2;

import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A block of an {@link AbstractLazyIoList}. */
public final class LazyReferenceUserIoListBlock<E extends LazyReferenceUser> extends AbstractLazyIoListBlock<E>
                                                                         implements LazyReferenceUser, Replaceable {
    
    private static final long serialVersionUID = 4219924826605583628L;

    public static <T extends LazyReferenceUser> LazyReferenceUserIoListBlock<T> createBlock(int initCapacity) {
        return new LazyReferenceUserIoListBlock<T>(initCapacity);
    }
    
    public static <T extends LazyReferenceUser> LazyReferenceUserIoListBlock<T> createBlock() {
        // Ten is the initial capacity used for ordinary blocks.
        return new LazyReferenceUserIoListBlock<T>(10);
    }
    
    public static <T extends LazyReferenceUser> LazyReferenceUserIoListBlock<T> createPerishableBlock() {
        // A capacity of -1 marks a perishable block; AbstractLazyIoListBlock interprets it.
        return new LazyReferenceUserIoListBlock<T>(-1);
    }
    
    /** Constructs an empty list. */
    private LazyReferenceUserIoListBlock(int initCapacity) {
        super(initCapacity);
    }

    public LazyReferenceUserIoListBlock() {}
    
    /** {@inheritDoc} */
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // An empty block returns the shared immutable empty list, so callers cannot add to the
        // result in that case. Otherwise a new ArrayList is built and null elements are skipped.
        // For example, two elements with 2 and 3 children give a list of 5 references.
        if (size() == 0) {
            return Collections.<LazyReference<?>>emptyList();
        }
        List<LazyReference<?>> lst = new ArrayList<LazyReference<?>>();
        for (int i = 0; i < size(); ++i) {
            E e = get(i);
            if (e != null) {
                lst.addAll(e.getLazyChildren());
            }
        }
        return lst;
    }
    
    /** {@inheritDoc} */
    @Override
    public LazyReference<?> getLazyReferenceParent() {
        // Only the first non-null element is consulted, relying on setLazyReferenceParent having
        // given all elements the same parent. The result is null when the block is empty or holds
        // only nulls.
        for (int i = 0; i < size(); i++) {
            E e = get(i);
            if (e != null) {
                return e.getLazyReferenceParent();
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void setLazyReferenceParent(LazyReference<?> ref) {
        // Null slots are skipped, so an element stored later does not inherit the parent until
        // this method is called again.
        for (int i = 0; i < size(); i++) {
            E e = get(i);
            if (e != null) {
                e.setLazyReferenceParent(ref);
            }
        }
    }
    
    private void writeObject(ObjectOutputStream out) {
        // Default serialization is refused; writeReplace below supplies the serialized form
        // instead.
        throw new IllegalStateException();
    }
    
    // Boilerplate code
    
    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        // The cast requires the state object that writeReplace produces.
        super.restoreStateAbstractLazyIoListBlock((LazyReferenceUserIoListBlockValue2)stateReceiver);
    }
    
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazyReferenceUserIoListBlockValue2 stateProvider = new LazyReferenceUserIoListBlockValue2();
        super.writeReplaceAbstractLazyIoListBlock(stateProvider);
        return stateProvider;
    }
    
}
