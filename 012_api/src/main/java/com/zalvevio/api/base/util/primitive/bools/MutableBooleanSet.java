/*
 * Makes ImmutableBooleanSet changeable by overriding its throwing methods so they act on the
 * inherited inner set. Each add, remove and bulk method returns whatever that set reports about
 * whether it changed.
 */
package com.zalvevio.api.base.util.primitive.bools;

import java.util.Collection;

/**
 * Mutable boolean set.
 * 
 *
 * @see ImmutableBooleanSet
 * @see MutableBooleanList
 */
final class MutableBooleanSet extends ImmutableBooleanSet  {

    /* Constructors */

    public MutableBooleanSet() {}

    public MutableBooleanSet(boolean value) {
        super(value);
    }

    public MutableBooleanSet(boolean value1, boolean value2) {
        super(value1, value2);
    }

    public MutableBooleanSet(boolean... bs) {
        super(bs);
    }

    public MutableBooleanSet(Collection<Boolean> c) {
        super(c);
    }

    public MutableBooleanSet(BooleanCollection c) {
        super(c);
    }

    /* Overrides to implement mutable set */

    @Override
    public boolean add(boolean value) {
        return inner.add(Bool.of(value));
    }

    @Override
    public boolean addAll(BooleanCollection c) {
        return inner.addAll(Bool.of(c));
    }

    @Override
    public void complement() {
        // Toggles membership of every Bool constant, so {true} becomes {false} and an empty set
        // gains every constant.
        for (Bool b : Bool.values()) {
            if (inner.contains(b))
                inner.remove(b);
            else
                inner.add(b);
        }
    }

    @Override
    public boolean remove(boolean value) {
        return inner.remove(Bool.of(value));
    }

    @Override
    public boolean removeAll(BooleanCollection c) {
        return inner.removeAll(Bool.of(c));
    }

    @Override
    public boolean retainAll(BooleanCollection c) {
        // Keeps only values also present in c, after converting c to Bool values.
        return inner.retainAll(Bool.of(c));
    }

    @Override
    public void clear() {
        inner.clear();
    }
}
