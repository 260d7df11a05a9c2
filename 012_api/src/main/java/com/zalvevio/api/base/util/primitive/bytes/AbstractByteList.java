/*
 * Implements most ByteList behaviour on top of five subclass hooks: size, fastGet, fastSet,
 * addRange and removeRange. Public methods check indexes and then call the unchecked hooks.
 * Insertion first calls addRange to open a gap and then fills it with fastSet. Bulk removal moves
 * the kept elements forward with fastSet and then makes a single removeRange call. Reverse, sort
 * and permute copy the elements out to an array, rearrange it and write it back, so the size stays
 * the same.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Partial implementation of {@link ByteList}.
 */
abstract class AbstractByteList implements ByteList {

    /**
     * Sets the byte at the specified index without checking that the index is valid.
     * @see #fastGet(int)
     */
    protected abstract void fastSet(int index, byte value);

    /**
     * Gets the byte at <code>index</code> without checking that the index is valid.
     * @see #fastSet(int, byte)
     */
    protected abstract byte fastGet(int index);

    /**
     * Removes the specified range of data, without checking any of the parameters.
     */
    protected abstract void removeRange(int start, int size);

    /**
     * Makes room for <code>size</code> number of insertions from <code>start</code>,
     * without checking any of the parameters.
     * @see #fastSet(int, byte)
     */
    protected abstract void addRange(int start, int size);

    public abstract int size();

    /**
     * Always throws, so callers use it as a statement and the line after it runs only for valid
     * indexes.
     */
    protected final void outOfBounds(int index) {
        throw new IndexOutOfBoundsException("index "+index+" is out of bounds with list of size "+size());
    }

    /* ByteList implementation */

    public byte get(int index) {
        if (index < 0 || size() <= index)
            outOfBounds(index);
        return fastGet(index);
    }

    public byte set(int index, byte value) {
        if (index < 0 || size() <= index)
            outOfBounds(index);
        byte result = fastGet(index);
        fastSet(index, value);
        return result;
    }

    public void clear() {
        removeRange(0, size());
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean add(byte value) {
        // The size is read before addRange grows the list, so it is the index of the new last
        // slot.
        int size = size();
        addRange(size, 1);
        fastSet(size, value);
        return true;
    }

    public void add(int index, byte value) {
        // An index equal to the size is allowed here and means an append.
        if (index < 0 || size() < index)
            outOfBounds(index);
        addRange(index, 1);
        fastSet(index, value);

    }

    public byte removeAt(int index) {
        // The value is read before removeRange, which shifts later elements into this index.
        byte result = fastGet(index);
        removeRange(index, 1);
        return result;
    }

    public MovableByteIterator iterator() {
        return new MovableByteIterator() {
            // The size is captured when the iterator is made; getPosition reports the index of the
            // next element and moveTo sets it.
            private final int size = AbstractByteList.this.size();
            private int index = 0;
            public boolean hasNext() {
                return index < size;
            }

            public byte next() {
                return AbstractByteList.this.fastGet(index++);
            }

            public int getPosition() {
                return index;
            }

            public void moveTo(int position) {
                index = position;
            }
        };
    }

    public void addAll(int index, ByteCollection c) {
        int size = size();
        if (index < 0 || size < index)
            outOfBounds(index);
        int n = c.size();
        if (n == 0)
            return;
        addRange(index, n);
        // When both lists expose backing arrays, the n bytes are copied in one call from the start
        // of the source. For [1, 2, 3] and addAll(1, [9, 8]), the gap at slots 1 and 2 gets 9 and
        // 8, giving [1, 9, 8, 2, 3].
        if (this instanceof ByteArrayAccess && c instanceof ByteArrayAccess) {
            byte[] src = ((ByteArrayAccess) c).array();
            byte[] dst = ((ByteArrayAccess) this).array();
            System.arraycopy(src, 0, dst, index, n);
        }
        else {
            ByteIterator it = c.iterator();
            while (it.hasNext())
                fastSet(index++, it.next());
        }
    }

    public byte[] toArray() {
        byte[] result = new byte[size()];
        for (int i = 0; i < result.length; i++)
            result[i] = fastGet(i);
        return result;
    }

    public List<Byte> toList() {
        int size = size();
        List<Byte> result = new ArrayList<Byte>(size);
        for (int i = 0; i < size; i++)
            result.add(fastGet(i));
        return result;
    }

    public Set<Byte> toSet() {
        Set<Byte> result = new LinkedHashSet<Byte>();
        ImmutableByteSet.fillCollection(ImmutableByteSet.bitSetFrom(this), result);
        return result;
    }

    public ByteList subList(int start, int end) {
        // The full range returns this list itself before any argument check; otherwise end < start
        // fails before the bounds are checked.
        if (start == 0 && end == size())
            return this;
        if (end < start)
            throw new IllegalArgumentException("end ("+end+") less than start ("+start+")");
        if (start < 0)
            outOfBounds(start);
        if (size() < end)
            outOfBounds(end);
        return new SubByteList(this, start, end);
    }

    /* Collection implementation */

    public boolean addAll(ByteCollection c) {
        addAll(size(), c);
        return !c.isEmpty();
    }

    public boolean contains(byte value) {
        int n = size();
        for (int i = 0; i < n; i++) {
            if (fastGet(i) == value)
                return true;
        }
        return false;
    }

    public int indexOf(byte value) {
        int n = size();
        for (int i = 0; i < n; i++) {
            if (fastGet(i) == value)
                return i;
        }
        return -1;
    }

    public int lastIndexOf(byte value) {
        for (int i = size()-1; 0 <= i; i--) {
            if (fastGet(i) == value)
                return i;
        }
        return -1;
    }

    public boolean remove(byte value) {
        int index = indexOf(value);
        if (index < 0)
            return false;
        removeAt(index);
        return true;
    }

    public boolean containsAll(ByteCollection c) {
        // Copying c into a set drops duplicates, and each matching list element removes its value
        // from that set. For list [7, 1, 5] and c [5, 5, 7], the set {5, 7} empties at index 2. An
        // empty c gives true.
        ByteSet set = new MutableByteSet(c);
        if (set.isEmpty())
            return true;
        int n = size();
        for (int i = 0; i < n; i++) {
            boolean changed = set.remove(fastGet(i));
            if (changed && set.isEmpty())
                return true;
        }
        return false;
    }

    public boolean removeAll(ByteCollection c) {
        int size = size();
        if (size == 0)
            return false;
        ByteSet set = new MutableByteSet(c);
        if (set.isEmpty())
            return false;
        // now we know size > 0 and c is not empty
        if (set.size() == 256) {
            clear();
            return true;
        }
        int toRemove = 0;
        for (int i = 0; i < size; i++) {
            if (set.contains(fastGet(i)))
                toRemove++;
        }
        if (toRemove == 0)
            return false;
        // Kept elements are written forward in order, which leaves the last toRemove slots stale.
        // For [1, 2, 1, 3] removing {1}, toRemove is 2, the pass writes 2 and 3 to slots 0 and 1,
        // and removeRange(2, 2) leaves [2, 3].
        int toIndex = 0;
        for (int i = 0; i < size; i++) {
            byte b = fastGet(i);
            if (!set.contains(b))
                fastSet(toIndex++, b);
        }
        removeRange(toIndex, toRemove);
        return true;
    }

    public boolean retainAll(ByteCollection c) {
        ByteSet set = new MutableByteSet(c);
        // Retaining c means removing everything outside it, so the copy is complemented before
        // removeAll.
        set.complement();
        return removeAll(set);
    }

    /* Object implementation */

    public int hashCode() {
        int result = 1;
        int n = size();
        // Uses the same 31-based formula as Arrays.hashCode(byte[]), so it agrees with the
        // ImmutableByteList override for equal contents.
        for (int i = 0; i < n; i++)
            result = 31 * result + fastGet(i);
        return result;
    }

    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ByteList))
            return false;
        ByteList other = (ByteList) obj;
        if (size() != other.size())
            return false;
        int n = size();
        for (int i = 0; i < n; i++) {
            // Compares against any ByteList through that list's checked get.
            if (fastGet(i) != other.get(i))
                return false;
        }
        return true;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        int n = size();
        for (int i = 0; i < n; i++) {
            // A separator goes before every element except the first, which is detected by the
            // builder holding more than "[". The output looks like "[1, -2]", matching
            // Arrays.toString.
            if (1 < sb.length())
                sb.append(", ");
            sb.append(fastGet(i));
        }
        sb.append("]");
        return sb.toString();
    }

    /* Permute interface */

    public void reverse() {
        byte[] b = toArray();
        ArrayTools.reverse(b);
        setFrom(b);
    }

    public void sort() {
        byte[] b = toArray();
        // Arrays.sort orders bytes as signed values, so -1 comes before 0.
        Arrays.sort(b);
        setFrom(b);
    }

    public void permute(Permutation p) {
        if (!p.isRearrangement())
            throw new IllegalArgumentException("Only rearrangements are supported");
        byte[] b = toArray();
        p.permute(b);
        setFrom(b);
    }

    private void setFrom(byte[] b) {
        // Writes only the first size values; b must be at least that long, which holds because
        // every caller builds it with toArray.
        int n = size();
        for (int i = 0; i < n; i++)
            fastSet(i, b[i]);
    }

}
