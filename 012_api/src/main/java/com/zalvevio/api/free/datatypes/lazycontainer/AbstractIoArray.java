/*
 * Holds a fixed-length array of values split into blocks of blockSize elements, each behind its
 * own lazy reference so that blocks can be stored and loaded one at a time. A block is made on its
 * first write, either filled with the subclass defaults or taken from the eagerBlocks copied at
 * construction. Reading a block that was never written fills the destination with defaults and
 * creates nothing. Sessions give access to a [start, end) window: they cache one checked-out block
 * and check it back in on commit, which their bulk reads, writes, iterator and close run first.
 * Subclasses supply the component type, default filling and aggregate math, and state can be
 * written to and restored from an AbstractIoArrayValue.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.AbstractIoArrayValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

// The different basic arrays such as IntIoArray has a lot of logic in common. Most of it
// is put into this class.

abstract class AbstractIoArray<T extends Cloneable> implements IoArray.Base<T>, LazyReferenceUser, Replaceable {

    private static final long serialVersionUID = 1652382491881529025L;

    /**
     * Total element count; together with blockSize it fixes the number of blocks and the size of
     * the last one.
     */
    private int length;

    /**
     * One reference per block in index order, so position i always holds block i; cleanup empties
     * it.
     */
    private List<ArrayBlockLazyReference> lazyReferencesToBlocksInternal;
    /**
     * Read-only view over the same list, handed out by getLazyChildren; it is rebuilt whenever the
     * internal list is replaced.
     */
    private List<LazyReference<?>> lazyReferencesToBlocksPublic; // unmodifiable wrapper

    // parent for backend purpose
    private LazyReference<?> lazyReferenceParent;

    // null marks a block that holds only default values; getBlock returns it
    // for blocks that were never written and have no eager values.
    final T BLOCK_OF_DEFAULTS = null;

    // values given at construction time, handed over block by block
    // the first time a block is created.
    T[] eagerBlocks;

    // parameter set at construction time
    int blockSize;

    /**
     * Element class passed to Array.newInstance for blocks and copy buffers; the result is cast to
     * T, so it must match T's component type.
     */
    abstract Class<?> getComponentType();

    // method that fill in the array with the default values
    // provided by the subclasses.
    abstract void fillDefault(final T array, final int offset, final int length, boolean dummy);

    /**
     * Subclasses put an entry for each aggregate they compute; an empty map makes getAggregates
     * return at once without reading any block.
     */
    abstract void initializeAggregates(final Map<Aggregate, Number> optionMap);

    /**
     * Folds elements [start, end) of one block into the map; blockArr is BLOCK_OF_DEFAULTS (null)
     * for a block that was never written, since getAggregates passes getBlock's result straight
     * through.
     */
    abstract void updateAggregates(final Map<Aggregate, Number> optionMap, final T blockArr, final int start, final int end);

    /**
     * Reference to one block; blockIndex lets createObject size and fill the right block when the
     * block is first made.
     */
    private final class ArrayBlockLazyReference extends LazyReference<PackedObject<T>> {

        private static final long serialVersionUID = -5694483716257971711L;
        private final int blockIndex;

        /**
         * Used for a new array: each block gets a fresh unique id.
         */
        ArrayBlockLazyReference(final int blockIndex) {
            super(AbstractIoArray.this, LazyReference.getNewUniqueId());

            this.blockIndex = blockIndex;
        }

        /**
         * Used when restoring: keeps the stored unique id and id so the reference points at the
         * block stored before.
         */
        ArrayBlockLazyReference(final int blockIndex, final String uniqueId, final int id) {
            super(AbstractIoArray.this, uniqueId);
            setId(id);
            this.blockIndex = blockIndex;
        }

        @Override
        protected PackedObject<T> createObject() {
            // The first creation takes the eager values for this block if present, otherwise a
            // default-filled array.
            return new PackedObject<T>(createBlock(blockIndex));
        }

        @Override
        public synchronized PackedObject<T> checkOut() throws PersistenceExceptionUnchecked {
            // The stored object may come back wrapped or as the bare array once loaded; the bare
            // array is wrapped so callers always receive a PackedObject.
            final Object object = super.checkOut();
            if (object instanceof PackedObject<?>) {
                return (PackedObject<T>) object;
            }
            // object in loaded form is only the array, without its length
            return new PackedObject<T>((T) object);
        }

    }

    /**
     * Equals blockSize except for the last block: length 10, blockSize 4 gives block 2 a size of
     * min(4, 10 - 8) = 2.
     */
    final int getBlockSize(final int blockIndex) {
        return Math.min(blockSize, length - blockIndex * blockSize);
    }

    /**
     * Eager values are handed over once: the slot is cleared so eagerBlocks no longer keeps that
     * block.
     */
    private T createBlock(final int blockIndex) {
        final T res;
        if (eagerBlocks == null) {
            res = (T) Array.newInstance(getComponentType(), getBlockSize(blockIndex));
            fillDefault(res, 0, getBlockSize(blockIndex), true);
        } else {
            res = eagerBlocks[blockIndex];
            eagerBlocks[blockIndex] = null;
        }
        return res;
    }

    public AbstractIoArray() {
    }

    /**
     * Copies values[offset .. offset + length) into one array per block, held in eagerBlocks until
     * each block is first made. With length 10, blockSize 4 and offset 3, the blocks get
     * values[3..7), [7..11) and [11..13).
     */
    AbstractIoArray(final int blockSize, final T values, final int offset, final int length) {
        this(length, blockSize);

        final Class<?> cl = values.getClass();

        final Class<?> elementType = cl.getComponentType();

        // One slot per block, each slot an array of the same class as values.
        eagerBlocks = (T[]) Array.newInstance(cl, lazyReferencesToBlocksInternal.size());
        int startIndex = offset;
        for (int i = 0; i < eagerBlocks.length; ++i) {
            final int size = getBlockSize(i);
            eagerBlocks[i] = (T) Array.newInstance(elementType, size);
            System.arraycopy(values, startIndex, eagerBlocks[i], 0, size);
            startIndex += size;
        }

    }

    /**
     * Checks the arguments, then creates one lazy reference per block; no block contents are made
     * here.
     */
    AbstractIoArray(final int length, final int blockSize) {
        if (length < 0) {
            throw new IllegalArgumentException("negative length " + length);
        }
        if (blockSize <= 0) {
            throw new IllegalArgumentException("non-positive block size " + blockSize);
        }

        this.length = length;
        this.blockSize = blockSize;

        // initializing lazy containers
        final int nBlocks = length / blockSize + (length % blockSize == 0 ? 0 : 1);
        // nBlocks rounds length / blockSize up: length 10, blockSize 4 gives 2 + 1 = 3 blocks, and
        // length 0 gives none.
        lazyReferencesToBlocksInternal = new ArrayList<ArrayBlockLazyReference>(nBlocks);
        for (int i = 0; i < nBlocks; ++i) {
            final ArrayBlockLazyReference lr = new ArrayBlockLazyReference(i);
            lazyReferencesToBlocksInternal.add(lr);
        }
        lazyReferencesToBlocksPublic = Collections.unmodifiableList(lazyReferencesToBlocksInternal);
    }

    /*
     * Copies count elements of this array, starting at sourceOffset, into dst
     * starting at destinationOffset. Blocks holding only defaults are filled in
     * with the default values instead of being created.
     */
    private final void arrayCopy(final int sourceOffset, final T dst, final int destinationOffset, final int count, final boolean dummy) {
        // Checked against this array's length and dst's length before anything is copied.
        checkArraycopyParameters(length, sourceOffset, Array.getLength(dst), destinationOffset, count);

        int countSoFar = 0;
        // sourceOffset 6 with blockSize 4 starts in block 1 at index 2.
        int blockIndex = sourceOffset / blockSize;
        int sourceIndex = sourceOffset - (blockIndex * blockSize);
        for (; countSoFar < count; ++blockIndex, sourceIndex = 0) {
            // Each step copies up to the end of the current block: count 5 from offset 6 copies 2
            // from block 1, then 3 from block 2 starting at index 0.
            final int copied = Math.min(count - countSoFar, blockSize - sourceIndex);
            final T current = getBlock(blockIndex);
            // Default blocks are written as defaults with the caller's dummy flag, so reading
            // never creates a block.
            if (current == BLOCK_OF_DEFAULTS) {
                fillDefault(dst, destinationOffset + countSoFar, copied, dummy);
            } else {
                System.arraycopy(current, sourceIndex, dst, destinationOffset + countSoFar, copied);
            }
            countSoFar += copied;
        }
    }

    // getBlock on the lazyReferencesToBlocks
    private T getBlock(final int index) {
        final ArrayBlockLazyReference lr = lazyReferencesToBlocksInternal.get(index);
        // A nonzero id is taken as the block having been stored, and only then is it checked out;
        // otherwise the eager values, if any, or BLOCK_OF_DEFAULTS stand for it.
        if (lr.getId() != 0) {
            return (T) ((PackedObject<T>) lr.checkOut()).getUnpacked();
        } else if (eagerBlocks != null) {
            return eagerBlocks[index];
        } else {
            return BLOCK_OF_DEFAULTS;
        }
    }

    /**
     * Copies length elements of src, starting at sourceOffset, into this IoArray
     * starting at destinationOffset.
     *
     */
    private final void arrayCopy(final T src, final int sourceOffset, final int destinationOffset, final int length) {
        // Checked against src's length and this array's length.
        checkArraycopyParameters(Array.getLength(src), sourceOffset, this.length, destinationOffset, length);

        int countSoFar = 0;
        int blockIndex = destinationOffset / blockSize;
        int destinationIndex = destinationOffset - (blockIndex * blockSize);
        for (; countSoFar < length; ++blockIndex, destinationIndex = 0) {
            final int count = Math.min(length - countSoFar, blockSize - destinationIndex);
            T current = getBlock(blockIndex);
            if (current == BLOCK_OF_DEFAULTS) {
                // A default block is made in full before the write, so the rest of a partly
                // written block keeps its defaults or eager values.
                current = createBlock(blockIndex);
            }
            System.arraycopy(src, sourceOffset + countSoFar, current, destinationIndex, count);
            // Each touched block is checked in right after its slice is copied, so one call may
            // store several blocks.
            lazyReferencesToBlocksInternal.get(blockIndex).checkIn(new PackedObject<T>(current));
            countSoFar += count;
        }
    }

    /**
     * Checks run in this order and the first failure decides: offsets outside [0..length] throw
     * IndexOutOfBoundsException, ranges running past the end throw IllegalArgumentException. An
     * offset equal to the length passes when count is 0.
     */
    private final void checkArraycopyParameters(final int sourceLength, final int sourceOffset, final int destinationLength,
            final int destinationOffset, final int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count cannot be negative: " + count);
        }
        if (destinationOffset < 0
                || destinationLength < destinationOffset) {
            throw new IndexOutOfBoundsException("dstOffset (" + destinationOffset + ") out of bounds: [0.." + destinationLength + "]");
        }
        if (destinationLength < destinationOffset + count) {
            throw new IllegalArgumentException("dstOffset (" + destinationOffset + ") + count (" + count + ") exceeds dst length (" + destinationLength + ")");
        }
        if (sourceOffset < 0
                || sourceLength < sourceOffset) {
            throw new IndexOutOfBoundsException("srcOffset (" + sourceOffset + ") out of bounds: [0.." + sourceLength + "]");
        }
        if (sourceLength < sourceOffset + count) {
            throw new IllegalArgumentException("srcOffset (" + sourceOffset + ") + count (" + count + ") exceeds src length (" + sourceLength + ")");
        }
    }

    @Override
    public final void arrayCopy(final int sourceOffset, final IoArray.Base<T> destination, final int destinationOffset, final int count) {
        checkArraycopyParameters(this.length, sourceOffset, destination.length(), destinationOffset, count);

        // Each chunk goes through the sessions' arrayCopy, which commits any pending session
        // change first.
        final IoArray.Session.Base<T> srcSession = createSession(), destSession = destination.createSession();
        // The buffer holds min(blockSize, count) elements; with count 0 it is empty and the loop
        // does not run.
        final T temp = (T) Array.newInstance(getComponentType(), Math.min(blockSize, count));

        int countSoFar = 0;

        while (countSoFar < count) {
            // Chunks are blockSize long and not aligned to block edges: count 10 with blockSize 4
            // moves 4, 4, then 2.
            final int copied = Math.min(blockSize, count - countSoFar);
            srcSession.arrayCopy(countSoFar + sourceOffset, temp, 0, copied);
            destSession.arrayCopy(temp, 0, countSoFar + destinationOffset, copied);
            countSoFar += copied;
        }

        srcSession.close();
        destSession.close();
    }

    /**
     * Walks [start, end) block by block, letting the subclass fold each slice into the map.
     */
    private final Map<Aggregate, Number> getAggregates(final int start, final int end) {
        final Map<Aggregate, Number> optionMap = new EnumMap<Aggregate, Number>(Aggregate.class);

        initializeAggregates(optionMap);

        if (optionMap.isEmpty()) {
            return optionMap;
        }

        for (int index = start; index < end;) {

            final int blockIndex = index / blockSize;
            final T relevant = getBlock(blockIndex);
            final int actualSize = getBlockSize(blockIndex);
            // Only the first visited block can start mid-block.
            final int startInArray = index == start ? (start % blockSize) : 0;

            // With blockSize 4, start 6, end 13 and length 16, the slices are block 1 [2, 4),
            // block 2 [0, 4) and block 3 [0, 1), since 13 < 12 + 4 stops at 13 % 4 = 1.
            final int endInArray = end < index + (actualSize - startInArray) ? end % blockSize : actualSize;

            updateAggregates(optionMap, relevant, startInArray, endInArray);

            // update index
            index += endInArray - startInArray;
        }

        // AVERAGE is derived from SUM only when the subclass did not set it and the range is
        // non-empty, so there is no division by zero.
        if (start < end && optionMap.containsKey(Aggregate.SUM) && !optionMap.containsKey(Aggregate.AVERAGE)) {
            final double sum = optionMap.get(Aggregate.SUM).doubleValue();
            optionMap.put(Aggregate.AVERAGE, Double.valueOf(sum / (end - start)));
        }

        return optionMap;
    }

    /**
     * Window [start, end) over the array, addressed with indices relative to start, that caches
     * one checked-out block at a time.
     */
    abstract class AbstractSession implements IoArray.Session.Base<T> {

        // Put in variables for neater code
        // cited from enclosing class

        final List<ArrayBlockLazyReference> lazyReferencesToBlocksInternal;
        final int blockSize;
        /**
         * Captured at construction; a later restoreStateAbstractIoArray on the array replaces the
         * array's list, which an existing session does not see.
         */
        final T[] eagerBlocks;

        // index of the block in the internal array
        private int blockIndex = -1;
        /**
         * When true, commit checks the cached block back in at blockIndex and clears the flag.
         */
        boolean isDirty;
        T block;
        /**
         * Session-relative index range covered by the cached block, or -1 when no block is cached.
         */
        int low = -1, high = -1;
        int start, end;

        /**
         * Requires 0 <= start <= end <= length; an empty window is allowed.
         */
        public AbstractSession(final int start, final int end) {
            if (start < 0 || length < start) {
                throw new IndexOutOfBoundsException("Session start " + start + " is out of bounds [0.." + length + "]");
            }
            if (end < 0 || length < end) {
                throw new IndexOutOfBoundsException("Session end " + end + " is out of bounds [0.." + length + "]");
            }
            if (end < start) {
                throw new IllegalArgumentException("Session end (" + end + ") cannot be before session start + (" + start + ")");
            }
            this.start = start;
            this.end = end;

            lazyReferencesToBlocksInternal = AbstractIoArray.this.lazyReferencesToBlocksInternal;
            blockSize = AbstractIoArray.this.blockSize;
            eagerBlocks = AbstractIoArray.this.eagerBlocks;
        }

        @Override
        public final Iterator<T> iterator() {
            // Committing first lets the iterator, which reads through the array itself, see the
            // session's pending change.
            commit();
            return new IoArrayBlockIterator(start, end);
        }

        @Override
        public final void arrayCopy(final int index, final T dest, final int destOffset, final int length) {
            // commit pending changes before reading
            commit();
            // index is relative to the session, so it is shifted by start before the array-level
            // copy.
            AbstractIoArray.this.arrayCopy(index + start, dest, destOffset, length, false);
        }

        @Override
        public final void arrayCopy(final T src, final int srcPos, final int index, final int length) {
            commit();
            AbstractIoArray.this.arrayCopy(src, srcPos, index + start, length);
        }

        @Override
        public T toArray() {
            commit();
            // The result covers the whole window, with never-written blocks given as defaults.
            final T result = (T) Array.newInstance(getComponentType(), end - start);
            AbstractIoArray.this.arrayCopy(start, result, 0, end - start, true);
            return result;
        }

        @Override
        public Map<Aggregate, Number> getAggregates() {
            commit();
            return AbstractIoArray.this.getAggregates(start, end);
        }

        /**
         * A session must always be closed or disposed when work is done!
         *
         * Closing a session checks in the changed block and resets the
         * session's working state.
         */
        @Override
        public final void close() {

            // Commits the cached block before the working state is reset, so a pending change is
            // not lost.
            commit();

            // invalidate session working parameters
            blockIndex = -1;
            block = null;
            low = -1;
            high = -1;

        }

        private void commit() {
            if (this.isDirty) {
                // write the changed block back
                lazyReferencesToBlocksInternal.get(blockIndex).checkIn(new PackedObject<T>(block));
                this.isDirty = false;
            }
        }

        /**
         * Discards every block reference of the whole array, not only this window, and does not
         * commit first.
         */
        public final void dispose() {
            AbstractIoArray.this.cleanup();
        }

        @Override
        public final int length() {
            return end - start;
        }

        /**
         * index is session-relative; the block counts as created when its reference has a nonzero
         * id.
         */
        final boolean blockCreatedFor(final int index) {
            if (index < 0 || end - start <= index) {
                fail(index);
            }
            final int blockIndex = (index + start) / blockSize;
            final boolean blockCreated = lazyReferencesToBlocksInternal.get(blockIndex).getId() != 0;
            return blockCreated;
        }

        /**
         * Makes the cached block the one holding index, committing the previously cached block
         * first if it changed.
         */
        final void moveBlock(final int index) {
            if (index < 0 || end - start <= index) {
                fail(index);
            }

            final int newBlockIndex = (index + start) / blockSize;

            if (newBlockIndex == blockIndex) {
                return; // data already loaded
            } else {
                commit();

                blockIndex = newBlockIndex;

                block = lazyReferencesToBlocksInternal.get(blockIndex).checkOut().getUnpacked();

                // low is relative to the session start, so session index i sits at position i -
                // low in block: blockSize 4, start 6 and index 0 give block 1, low -2 and high 2.
                low = blockIndex * blockSize - start;

                high = low + getBlockSize(blockIndex);
            }

        }

        private void fail(final int index) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of bounds [0.." + (end - start) + "]");
        }

    }

    /*
     * Iterates over the range [start, end[ block by block, returning a copy of
     * the part of each block that lies in the range.
     */
    final class IoArrayBlockIterator implements Iterator<T> {

        /**
         * Bounds are absolute array indices, not session-relative.
         */
        private final int start, end;
        private int currentIndex;

        public IoArrayBlockIterator(final int start, final int end) {
            this.start = start;
            this.end = end;
            currentIndex = start;
        }

        @Override
        public boolean hasNext() {
            return currentIndex < end;
        }

        @Override
        public T next() {
            // Past the last block throws instead of returning an empty array.
            if (end == currentIndex) {
                throw new NoSuchElementException();
            }
            final int blockIndex = currentIndex / blockSize;
            final int actualSize = getBlockSize(blockIndex);
            final int startInBlock = currentIndex == start ? (start % blockSize) : 0;
            // Same slicing as getAggregates: the first slice may start mid-block and the last may
            // stop at end % blockSize.
            final int endInBlock = end < currentIndex + (actualSize - startInBlock) ? end % blockSize : actualSize;
            final T result = (T) Array.newInstance(getComponentType(), endInBlock - startInBlock);
            // Copies the slice so callers never receive the stored block itself.
            AbstractIoArray.this.arrayCopy(currentIndex, result, 0, endInBlock - startInBlock, true);
            currentIndex += endInBlock - startInBlock;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final List<LazyReference<?>> getLazyChildren() {
        // Returns the live read-only view, so changes to the internal list show through it.
        return lazyReferencesToBlocksPublic;
    }

    @Override
    public void cleanup() {
        // Each reference is discarded with its children, then the list is emptied, so the array
        // keeps its length but has no block references.
        for (final ArrayBlockLazyReference lr : lazyReferencesToBlocksInternal) {
            lr.discardWithChildren();
        }
        lazyReferencesToBlocksInternal.clear();
    }

    @Override
    public final int length() {
        return length;
    }

    @Override
    public final void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        this.lazyReferenceParent = lazyReferenceParent;
    }

    @Override
    public final LazyReference<?> getLazyReferenceParent() {
        return lazyReferenceParent;
    }

    /**
     * Rebuilds one reference per stored id pair with the stored unique ids; lazyRefUniqueIds must
     * have at least as many entries as lazyRefIds.
     */
    public void restoreStateAbstractIoArray(final AbstractIoArrayValue abstractIoArrayValue) {
        blockSize = abstractIoArrayValue.blockSize;
        length = abstractIoArrayValue.length;
        lazyReferencesToBlocksInternal = new ArrayList<ArrayBlockLazyReference>(abstractIoArrayValue.lazyRefIds.length);
        for (int i = 0; i < abstractIoArrayValue.lazyRefIds.length; i++) {
            ArrayBlockLazyReference lr = new ArrayBlockLazyReference(i, abstractIoArrayValue.lazyRefUniqueIds[i], abstractIoArrayValue.lazyRefIds[i]);
            lazyReferencesToBlocksInternal.add(lr);
        }
        lazyReferencesToBlocksPublic = Collections.unmodifiableList(lazyReferencesToBlocksInternal);

    }

    /**
     * Records blockSize, length and each block reference's unique id and id in index order, the
     * form restoreStateAbstractIoArray reads back.
     */
    public void writeReplaceAbstractIoArray(AbstractIoArrayValue abstractIoArrayValue) {
        abstractIoArrayValue.blockSize = blockSize;
        abstractIoArrayValue.length = length;
        final int n = lazyReferencesToBlocksInternal.size();
        abstractIoArrayValue.lazyRefUniqueIds = new String[n];
        abstractIoArrayValue.lazyRefIds = new int[n];
        for (int i = 0; i < n; i++) {
            abstractIoArrayValue.lazyRefUniqueIds[i] = lazyReferencesToBlocksInternal.get(i).getUniqueId();
            abstractIoArrayValue.lazyRefIds[i] = lazyReferencesToBlocksInternal.get(i).getId();

        }
    }
}
