/*
 * Keeps a fixed byte sequence in an array that a constructor assigns once; the size is the array
 * length and fastGet indexes the array directly. All other read logic comes from AbstractByteList.
 * Every write hook and sort, reverse and permute throw UnsupportedOperationException. So inherited
 * mutators such as add, and even clear on an empty list, fail.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.ByteIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable {@link ByteList}.
 * @see MutableByteList
 * @see ImmutableByteSet
 */
final class ImmutableByteList extends AbstractByteList implements ByteList, ByteArrayAccess {

    /**
     * Shared empty instance, which ByteCollections exposes as EMPTY_LIST.
     */
    static final ImmutableByteList EMPTY = new ImmutableByteList();

    /**
     * array() returns this same array, which lets AbstractByteList.addAll copy from it with a
     * single arraycopy.
     */
    final byte[] array;

    /* Constructor */

    ImmutableByteList() {
        this.array = new byte[0];
    }

    ImmutableByteList(byte value) {
        this.array = new byte[] { value };
    }

    ImmutableByteList(byte[] values, boolean clone) {
        // With clone false the caller's array is wrapped directly, as
        // ByteCollections.immutableListWrapping does, so later writes to it show through.
        this.array = clone ? values.clone() : values;
    }

    ImmutableByteList(Collection<Byte> c) {
        // Iterates exactly size times; a null element fails on unboxing.
        this.array = new byte[c.size()];
        Iterator<Byte> it = c.iterator();
        for (int i = 0; i < array.length; i++)
            array[i] = it.next();
    }

    ImmutableByteList(ByteCollection c) {
        this.array = new byte[c.size()];
        ByteIterator it = c.iterator();
        for (int i = 0; i < array.length; i++)
            array[i] = it.next();
    }

    /* ByteArrayAccess implementation */

    public byte[] array() {
        return array;
    }

    /* AbstractByteList implementation */

    protected byte fastGet(int index) {
        return array[index];
    }

    /* ByteList implementation */
    @Override
    public int size() {
        return array.length;
    }

    /* ByteList overrides */

    @Override
    public byte[] toArray() {
        return array.clone();
    }

    @Override
    public List<Byte> toList() {
        return ArrayTools.toList(array);
    }

    /* Object overrides */

    @Override
    public int hashCode() {
        // Gives the same value as AbstractByteList.hashCode for equal contents, since both use the
        // 31-based formula.
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        return Arrays.toString(array);
    }

    /* Unsupported operations */

    protected void removeRange(int start, int size) {
        throw new UnsupportedOperationException();
    }

    protected void addRange(int start, int size) {
        throw new UnsupportedOperationException();
    }

    protected void fastSet(int index, byte value) {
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
