/*
 * Keeps a fixed boolean sequence in an array that a constructor assigns once; the size is the
 * array length and reads index the array directly. toArray and toList hand out copies, while
 * array() hands out the array itself. Every write hook and the sort, reverse and permute methods
 * throw UnsupportedOperationException.
 */
package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BooleanIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable {@link BooleanList}.
 * @see MutableBooleanList
 * @see ImmutableBooleanSet
 */
final class ImmutableBooleanList extends AbstractBooleanList implements BooleanList, BooleanArrayAccess {

    /**
     * Shared instances for the empty list and the two one-element lists, so these common cases
     * need no new allocation.
     */
    static final ImmutableBooleanList EMPTY = new ImmutableBooleanList();
    static final ImmutableBooleanList FALSE = new ImmutableBooleanList(false);
    static final ImmutableBooleanList TRUE  = new ImmutableBooleanList(true);

    private final boolean[] array;

    /* Constructor */

    ImmutableBooleanList() {
        this.array = new boolean[0];
    }

    ImmutableBooleanList(boolean value) {
        this.array = new boolean[] { value };
    }

    ImmutableBooleanList(boolean[] values, boolean clone) {
        // With clone false the caller's array is kept as it is, so later writes to that array show
        // through this list.
        this.array = clone ? values.clone() : values;
    }

    ImmutableBooleanList(Collection<Boolean> c) {
        // The size is read first and the iterator is advanced exactly that many times; a null
        // element fails on unboxing with NullPointerException.
        this.array = new boolean[c.size()];
        Iterator<Boolean> it = c.iterator();
        for (int i = 0; i < array.length; i++)
            array[i] = it.next();
    }

    ImmutableBooleanList(BooleanCollection c) {
        this.array = new boolean[c.size()];
        BooleanIterator it = c.iterator();
        for (int i = 0; i < array.length; i++)
            array[i] = it.next();
    }

    /* BooleanArrayAccess implementation */

    public boolean[] array() {
        // Returns the backing array without copying it, unlike toArray below.
        return array;
    }

    /* AbstractBooleanList implementation */

    protected boolean fastGet(int index) {
        return array[index];
    }

    /* BooleanList implementation */
    @Override
    public int size() {
        return array.length;
    }

    /* BooleanList overrides */
    // (these are also overridden in MutableBooleanList)

    @Override
    public boolean[] toArray() {
        return array.clone();
    }

    @Override
    public List<Boolean> toList() {
        return ArrayTools.toList(array);
    }

    /* Object overrides */

    @Override
    public int hashCode() {
        // Uses the element-wise 31-based list formula over the whole array, which has no spare
        // slots.
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        // Produces the form "[true, false]".
        return Arrays.toString(array);
    }

    /* Unsupported operations */

    protected void removeRange(int start, int size) {
        throw new UnsupportedOperationException();
    }

    protected void addRange(int start, int size) {
        throw new UnsupportedOperationException();
    }

    protected void fastSet(int index, boolean value) {
        throw new UnsupportedOperationException();
    }

    public void sort() {
        throw new UnsupportedOperationException();
    }

    public void reverse() {
        throw new UnsupportedOperationException();
    }

    public void permute(Permutation p) {
        throw new UnsupportedOperationException();
    }

}
