/*
 * Stores a set of boolean values as an EnumSet of Bool constants. Each boolean is converted with
 * Bool.of on the way in, and the b field of each constant is read on the way out. Queries and
 * conversions delegate to that inner set. Every mutating method throws
 * UnsupportedOperationException here, but MutableBooleanSet extends this class and overrides them
 * to change the same inner field. So a BooleanSet reference is unchangeable only when its runtime
 * class is this one.
 */
package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.iterator.BooleanIterator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Immutable {@link BooleanSet} which omits false/true duplicates.
 * 
 *
 * @see MutableBooleanSet
 */
class ImmutableBooleanSet implements BooleanSet {

    /**
     * Shared constants for the four possible sets; BOTH uses the two-argument constructor.
     */
    public static final BooleanSet EMPTY = new ImmutableBooleanSet();
    public static final BooleanSet TRUE  = new ImmutableBooleanSet(true);
    public static final BooleanSet FALSE = new ImmutableBooleanSet(false);
    public static final BooleanSet BOTH  = new ImmutableBooleanSet(false, true);

    /**
     * Package-private and final, so MutableBooleanSet can change its contents but can never
     * replace it.
     */
    final Set<Bool> inner;

    /* Constructors */

    public ImmutableBooleanSet() {
        inner = EnumSet.noneOf(Bool.class);
    }

    public ImmutableBooleanSet(boolean value) {
        // A call with one boolean argument picks this constructor over the varargs one, because
        // Java prefers fixed arity.
        inner = EnumSet.of(Bool.of(value));
    }

    public ImmutableBooleanSet(boolean value1, boolean value2) {
        // EnumSet.of drops duplicates, so passing true twice gives a one-element set.
        inner = EnumSet.of(Bool.of(value1), Bool.of(value2));
    }

    public ImmutableBooleanSet(boolean... bs) {
        inner = Bool.of(bs);
    }

    public ImmutableBooleanSet(Collection<Boolean> c) {
        inner = Bool.of(c);
    }

    public ImmutableBooleanSet(BooleanCollection c) {
        inner = Bool.of(c);
    }

    /* BooleanSet implementation */

    @Override
    public boolean add(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(BooleanCollection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(boolean value) {
        return inner.contains(Bool.of(value));
    }

    @Override
    public boolean containsAll(BooleanCollection c) {
        // The collection is converted to Bool values first; an empty c gives true, following the
        // Set contract.
        return inner.containsAll(Bool.of(c));
    }

    @Override
    public void complement() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BooleanIterator iterator() {
        // Walks the inner set and unwraps each Bool constant to its b field.
        return new BooleanIterator() {
            private final Iterator<Bool> it = inner.iterator();
            public boolean hasNext() {
                return it.hasNext();
            }

            public boolean next() {
                return it.next().b;
            }
        };
    }

    @Override
    public boolean remove(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(BooleanCollection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(BooleanCollection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /* Collection implementation */

    @Override
    public boolean isEmpty() {
        return inner.isEmpty();
    }

    @Override
    public int size() {
        return inner.size();
    }

    @Override
    public boolean[] toArray() {
        return Bool.toArray(inner);
    }

    @Override
    public List<Boolean> toList() {
        return Bool.toWrapperList(inner);
    }

    @Override
    public Set<Boolean> toSet() {
        return Bool.toWrapperSet(inner);
    }

}
