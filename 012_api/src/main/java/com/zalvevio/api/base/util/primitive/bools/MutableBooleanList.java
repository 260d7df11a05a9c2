/*
 * Growable boolean list backed by an array plus a separate size count: only the first size slots
 * are elements, and the rest is spare capacity. addRange grows the array when needed and opens a
 * gap by shifting the tail right; removeRange closes a gap by shifting the tail left. Slots in an
 * opened gap keep stale values until fastSet fills them. Conversions copy only the live prefix,
 * while array() exposes the whole backing array.
 */
package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BooleanIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable {@link BooleanList}.
 * @see ImmutableBooleanList
 * @see MutableBooleanSet
 */
final class MutableBooleanList extends AbstractBooleanList implements BooleanList, BooleanArrayAccess {

    private boolean[] array;
    private int size;

    /* Constructors */

    public MutableBooleanList() {
        this.array = new boolean[10];
    }

    public MutableBooleanList(boolean value) {
        array = new boolean[11];
        array[0] = value;
        size = 1;
    }

    public MutableBooleanList(boolean[] values) {
        size = values.length;
        // Capacity is 110% of the size, computed in long so it cannot overflow and clamped to
        // Integer.MAX_VALUE: size 100 gives 110, size 5 gives 5.
        int capacity = (int) Math.min(size * 110L / 100L, (long) Integer.MAX_VALUE);
        array = new boolean[capacity];
        System.arraycopy(values, 0, array, 0, values.length);
    }

    public MutableBooleanList(BooleanCollection c) {
        size = c.size();
        int capacity = (int) Math.min(size * 110L / 100L, (long) Integer.MAX_VALUE);
        array = new boolean[capacity];
        BooleanIterator it = c.iterator();
        for (int i = 0; i < size; i++)
            array[i] = it.next();
    }

    public MutableBooleanList(Collection<Boolean> c) {
        size = c.size();
        int capacity = (int) Math.min(size * 110L / 100L, (long) Integer.MAX_VALUE);
        array = new boolean[capacity];
        Iterator<Boolean> it = c.iterator();
        for (int i = 0; i < size; i++)
            array[i] = it.next();
    }

    /* BooleanArrayAccess implementation */

    @Override
    public boolean[] array() {
        return this.array;
    }

    /* AbstractBooleanList implementation */

    protected void removeRange(int start, int size) {
        if (size == 0)
            return;
        // When the range reaches the end, nothing follows it and only the count shrinks. For size
        // 5, removeRange(1, 2) copies elements 3 and 4 to slots 1 and 2 and leaves size 3.
        if (start+size < this.size)
            System.arraycopy(array, (start+size), array, start, this.size-(start+size));
        this.size -= size;
    }

    protected void addRange(int start, int size) {
        if (size == 0)
            return;
        ensureCapacity(this.size + size);
        // For size 3, addRange(1, 2) copies elements 1 and 2 to slots 3 and 4 and sets size 5;
        // slots 1 and 2 still hold their old values.
        if (start < this.size)
            System.arraycopy(array, start, array, start+size, this.size-start);
        this.size += size;
    }

    protected boolean fastGet(int index) {
        return array[index];
    }

    protected void fastSet(int index, boolean value) {
        array[index] = value;
    }

    /* BooleanList implementation */

    @Override
    public boolean[] toArray() {
        return ArrayTools.getSubArray(array, 0, size);
    }

    @Override
    public List<Boolean> toList() {
        return ArrayTools.toList(array, 0, size);
    }

    public int size() {
        return size;
    }

    /* MutableBooleanList specific methods */

    private void ensureCapacity(int capacity) {
        if (array.length < capacity) {
            // Grows to the larger of the needed size and 1.5 times the length plus one: length 10
            // needing 11 becomes 16, and length 0 needing 1 becomes 1.
            this.array = ArrayTools.newLength(array, Math.max(capacity, (3 * array.length / 2) + 1));
        }
    }

}
