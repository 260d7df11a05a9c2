/*
 * Stores a column of ints as a list of blocks of at most 500 values, held in an IoList that is
 * taken with checkOutList and handed back with checkInList. The static factories split incoming
 * values into these blocks, and only the last block may be shorter than 500. toIntegerArray joins
 * the blocks into one array, keeps that array behind a soft reference and returns a copy. The
 * iterators move through the blocks with a block iterator plus an offset, so a position is the
 * block index times 500 plus the offset. Persistence goes through a LazyIntegerColumnValue object.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.plugins.microarray.object.value.LazyIntegerColumnValue;

import java.io.ObjectStreamException;
import java.lang.ref.SoftReference;
import java.util.NoSuchElementException;

final class LazyIntegerColumn extends AbstractLazyColumn<Integer, int[]> implements IntegerColumn {

    private static final long serialVersionUID = 2655689331760221256L;

    // <editor-fold defaultstate="collapsed" desc="Creation">
    /**
     * Create a column from an iterator.
     *
     * @param ref the parent LazyReference
     * @param iterator the values of the column
     * @param length the number of values the iterator must produce
     */
    public static IntegerColumn createFromIterator(
            LazyReference<?> ref,
            IntegerIterator iterator,
            final int length) {
        // The constructor records the expected length. The block list is then taken out, filled
        // and handed back with checkInList before the column is returned.
        LazyIntegerColumn c = new LazyIntegerColumn(ref, length);
        IoList<int[]> list = c.checkOutList();
        int addedCount = 0;
        while (iterator.hasNext()) {
            // Each block is allocated at full size and trimmed later if the iterator runs out
            // early. For example, 1203 values become blocks of 500, 500 and 203.
            int[] toAdd = new int[BLOCK_LENGTH];
            int i = 0;
            z:
            while (i < toAdd.length) {
                if (!iterator.hasNext())
                    break z;
                toAdd[i++] = iterator.next();
                // This counts every value taken, across all blocks, so the total can be checked
                // against length after the loop.
                addedCount++;
            }
            if (i < toAdd.length)
                toAdd = ArrayTools.newLength(toAdd, i);
            list.add(toAdd);
        }
        // On a mismatch the exception is thrown before checkInList, and no column is returned.
        if (length != addedCount)
            throw new IllegalArgumentException("Iterator produced "
                        + addedCount + " elements, expected " + length);
        c.checkInList(list);
        return c;
    }

    /**
     * Create a column from an int[] array.
     *
     * @param ref the parent LazyReference
     * @param intArray the values of the column
     */
    public static IntegerColumn createFromArray(LazyReference<?> ref,
                                                int[] intArray) {
        LazyIntegerColumn c = new LazyIntegerColumn(ref, intArray.length);
        IoList<int[]> list = c.checkOutList();
        // The index i only advances inside the inner loop. An empty array adds no blocks at all.
        for (int i = 0; i < intArray.length; ) {
            int[] toAdd = new int[BLOCK_LENGTH];
            int j;
            for (j = 0; j < toAdd.length; j++) {
                if (i >= intArray.length)
                    break;
                toAdd[j] = intArray[i++];
            }
            // This trims a final partial block to its real size, the same way createFromIterator
            // does with ArrayTools.newLength.
            if (j < toAdd.length) {
                int[] tmp = new int[j];
                System.arraycopy(toAdd, 0, tmp, 0, j);
                toAdd = tmp;
            }
            list.add(toAdd);
        }
        c.checkInList(list);
        return c;
    }

    /**
     * Create a column from an IntegerColumn.
     *
     * @param ref the parent LazyReference
     * @param column the column to copy
     */
    public static IntegerColumn createFromColumn(LazyReference<?> ref,
                                                 IntegerColumn column) {
        // The length is taken from the source column, so the count check in createFromIterator
        // passes only if the iterator yields exactly that many values.
        return createFromIterator(ref, column.getMovableIntegerIterator(),
                                  column.getLength());
    }
    // </editor-fold>

    private static final int BLOCK_LENGTH = 500;

    /**
     * Softly cached copy of the whole column, filled on demand by
     * {@link #toIntegerArray()}.
     */
    private transient SoftReference<int[]> cachedIntegerArray
            = new SoftReference<int[]>(null);

    /**
     * Only called from the static factory methods.
     */
    private LazyIntegerColumn(LazyReference<?> lazyReference,
                              int length) {
        super(lazyReference, 10, length);
    }

    @Override
    public int[] toIntegerArray() {
        // The garbage collector may clear the soft reference under memory pressure. When that
        // happens, the array is rebuilt here from the blocks.
        int[] ret = cachedIntegerArray.get();
        if (ret == null) {
            ret = new int[getLength()];
            fill(ret);
            cachedIntegerArray = new SoftReference<int[]>(ret);
        }
        // A copy is returned so that callers cannot change the cached array.
        return ret.clone();
    }

    /**
     * This copies the blocks in order into arr. It stops when arr is full or the blocks run out,
     * and Math.min keeps the last copy from running past the end of arr.
     */
    private void fill(int[] arr) {
        IoList<int[]> list = checkOutList();
        for (int d = 0, i = 0;
                    d < arr.length && i < list.size();
                    i++) {
            int[] in = list.get(i);
            int l = Math.min(in.length, arr.length - d);
            System.arraycopy(in, 0, arr, d, l);
            d += l;
        }
    }

    @Override
    public MovableObjectIterator<Integer> getMovableObjectIterator() {
        // This wraps the primitive iterator and boxes each value. Removal is not supported.
        return new MovableObjectIterator<Integer>() {
            final MovableIntegerIterator intIterator
                    = getMovableIntegerIterator();

            @Override
            public void moveTo(int position) {
                intIterator.moveTo(position);
            }

            @Override
            public boolean hasNext() {
                return intIterator.hasNext();
            }

            @Override
            public Integer next() {
                return intIterator.next();
            }

            @Override
            public int getPosition() {
                return intIterator.getPosition();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public MovableIntegerIterator getMovableIntegerIterator() {
        return new MovableIntegerIterator() {

            // Each iterator takes its own block list and block iterator. The initializer's
            // moveTo(0) then puts it on the first block, or sets currentBlock to null when there
            // are no blocks.
            final private
            IoList<int[]> blocks = checkOutList();
            final private
            MovableObjectIterator<int[]> blockIterator
                    = blocks.movableIterator(0);
            private
            int[] currentBlock;
            private int indexInBlock = 0;

            {
                moveTo(0);
            }

            @Override
            public final void moveTo(int position) {
                // With three blocks, for example, positions 0 to 1500 pass this first check. The
                // check on the block's real length below narrows that further.
                if (position < 0 || (blocks.size() * BLOCK_LENGTH) < position)
                    throw new IndexOutOfBoundsException(
                            "position " + position + " is out of bounds; "
                            + "iterator contains at most "
                            + (blocks.size() * BLOCK_LENGTH) +
                            " elements");
                // For position 1203, i is 2 and indexInBlock is 203. This works because every
                // block except the last holds exactly 500 values.
                int i = position / BLOCK_LENGTH;
                blockIterator.moveTo(i);
                if (!blockIterator.hasNext()) {
                    currentBlock = null;
                } else {
                    currentBlock = blockIterator.next();
                    indexInBlock = position % BLOCK_LENGTH;
                    // An index equal to the block's length is allowed. It leaves the iterator at
                    // the end, where hasNext reports false.
                    if (currentBlock.length < indexInBlock) {
                        throw new IndexOutOfBoundsException(
                                "position " + position
                                + " is out of bounds [0.." +
                                (((blocks.size() - 1) * BLOCK_LENGTH)
                                 + currentBlock.length) + "]");
                    }
                }
            }

            @Override
            public int getPosition() {
                return BLOCK_LENGTH * blockIterator.getPosition()
                        + indexInBlock;
            }

            @Override
            public boolean hasNext() {
                if (currentBlock == null)
                    return false;
                if (indexInBlock >= currentBlock.length)
                    return false;
                return true;
            }

            @Override
            public int next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // After a value is read, the iterator moves to the next block at once, or sets
                // currentBlock to null at the end. Because of this, hasNext only has to test
                // currentBlock and the index.
                int ret = currentBlock[indexInBlock++];
                if (indexInBlock == currentBlock.length) {
                    if (blockIterator.hasNext()) {
                        currentBlock = blockIterator.next();
                        indexInBlock = 0;
                    } else {
                        currentBlock = null;
                    }
                }
                return ret;
            }
        };
    }

    @Override
    public String toString() {
        return "LazyIntegerColumn[" + getLength() + "]";
    }

    // <editor-fold defaultstate="collapsed" desc="Persistence">
    LazyIntegerColumn() {
    }

    @Override
    public void restoreState(final Object value) throws ObjectStreamException {
        // The value must be a LazyIntegerColumnValue, or the cast throws ClassCastException.
        super.restoreStateAbstractLazyColumn((
            LazyIntegerColumnValue)value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this value object in place of the column. The superclass fills in
        // the fields it shares with other lazy columns.
        LazyIntegerColumnValue v= new LazyIntegerColumnValue();
        super.writeReplaceAbstractLazyColumn(v);
        return v;
    }
    // </editor-fold>
}
