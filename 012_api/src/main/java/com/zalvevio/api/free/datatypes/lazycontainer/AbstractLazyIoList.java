/*
 * Stores a list as an ordered run of blocks, each reached through a LazyReference that loads and
 * stores it on demand, with a parallel list of mutable SingleInt sizes and a total size kept in
 * step with them. Reads find a block by summing sizes, helped by a per-thread cursor cache that
 * write methods clear first. Edits go through BlockCursor, which checks a block out, changes it,
 * updates the shared size holder and checks the block back in; afterwards small neighbouring
 * blocks are joined. Sorting uses one in-memory array when the estimated memory allows it.
 * Otherwise it sorts groups of blocks into LZ4-compressed temporary files and merges them, a few
 * at a time, back into the existing blocks; subclasses supply block creation and persistence of
 * the block layout.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferencePrefetch;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.lazycontainer.AbstractLazyIoListValue;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

import org.slf4j.Logger;

/**
 * Subclasses provide the concrete block type through the three abstract create methods; everything
 * else here works only through the block reference list, the size holders and LazyReference
 * check-out and check-in.
 */
public abstract class AbstractLazyIoList<E> extends AbstractIoList<E> implements LazyReferenceUser, SizeEstimateable {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, AbstractLazyIoList.class);

    private static final int KILO = 1024;

    private static final int MEGA = 1024 * 1024;

    /**
     * Size of the read buffer placed over each decompressed merge file, 2 MB.
     */
    private static final int IO_SORT_BUFFER_SIZE = 2 * MEGA;

    /**
     * Number of files merged in one pass: twice the processor count, kept between 4 and 16. With 1
     * processor it is 4, with 4 processors 8, with 12 processors 16.
     */
    private static final int MAX_MERGE_FAN_IN = Math.max(4, Math.min(16, 2 * Platform.getMaxProcessorCount()));

    /**
     * Block limit used by the no-argument constructor and by the copy constructor when the source
     * is not a lazy list.
     */
    private static final int DEFAULT_BLOCK_SIZE = 10000;

    /**
     * Set through setLazyReferenceParent and returned unchanged by getLazyReferenceParent;
     * transient, so default serialization does not carry it.
     */
    private transient LazyReference<?> lazyReferenceParent;

    /**
     * Upper bound on elements per block; add, fill and joinBlocks keep every block at or below it.
     */
    private int maxBlockSize;

    /*
     * The block sizes, one for each entry in LazyReferencesToBlocks
     */
    private List<SingleInt> blockSizes;

    /**
     * Total element count; it must equal the sum of all blockSizes entries, as checkInvariant
     * verifies. Write methods change it after their block edits, and the iterator reads it live.
     */
    private int size;

    /**
     * The lazy references to the blocks, together they represent the contents of the list in order
     */
    private List<LazyReference<AbstractLazyIoListBlock<E>>> lazyReferencesToBlocks;

    public AbstractLazyIoList() {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Possibility for subclasses to perform special operations on deserialized objects
     * 
     * @param o
     */
    protected void objectDeserialized(final E o) {
    }

    public AbstractLazyIoList(final Collection<? extends E> c) {
        // A copy of another lazy list keeps that list's block limit, so both follow the same
        // layout rules; the elements are then added with addAll.
        this(c instanceof AbstractLazyIoList<?> ? ((AbstractLazyIoList<?>) c).maxBlockSize : DEFAULT_BLOCK_SIZE);
        addAll(c);
    }

    /**
     * Create a new empty list with the given positive maxBlockSize.
     *
     * @param maxBlockSize
     *            The maximum allowed size of each block.
     */
    public AbstractLazyIoList(final int maxBlockSize) {
        // A limit of zero or less would leave no room in any block, so it is rejected before any
        // block exists.
        if (maxBlockSize <= 0) {
            throw new IllegalArgumentException("maxBlockSize must be positive");
        }
        this.maxBlockSize = maxBlockSize;
        this.lazyReferencesToBlocks = new ArrayList<LazyReference<AbstractLazyIoListBlock<E>>>(1);
        this.blockSizes = new ArrayList<SingleInt>(1);
        // The list always holds at least one block, even when empty; getBlockCursorFor maps index
        // size to the last block and replace appends after it, so both rely on a last block
        // existing.
        addEmptyBlocks(0, 1);
        this.size = 0;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Grows with the block count only: 2000 plus 50 per block, so a list of 4 blocks reports
        // 2200 bytes whatever its elements are.
        return 2000 + blockSizes.size() * 50;
    }

    @Override
    public final MovableObjectIterator<E> movableIterator(final int startIndex) {
        // startIndex may equal size, giving an iterator that is already positioned after the last
        // element.
        checkIndex(startIndex, true);

        return new MovableObjectIterator<E>() {

            // The iterator keeps its own BlockCursor and the global end index of that block, so
            // next() changes block only when it crosses blockEnd instead of searching from block 0
            // each time.
            private BlockCursor iteratorBlockCursor = getBlockCursorFor(startIndex);

            private int blockEnd = iteratorBlockCursor.blockOffset + iteratorBlockCursor.size();

            private int prevIndex = -1;

            private int nextIndex = startIndex;

            @Override
            public void moveTo(final int position) {
                checkIndex(position, true);
                // A move within the current block, or to size when this block ends the list,
                // reuses the cursor; any other target is found by a fresh scan from block 0.
                // prevIndex is reset, so remove() needs another next() first.
                if (!iteratorBlockCursor.containsIndexIncludeEnd(position)) {
                    // The requested index is not in the current cursor, change current cursor to cursor for the
                    // requested index
                    iteratorBlockCursor = getBlockCursorFor(position);
                    blockEnd = iteratorBlockCursor.blockOffset + iteratorBlockCursor.size();
                }
                nextIndex = position;
                prevIndex = -1;
            }

            @Override
            public int getPosition() {
                return nextIndex;
            }

            @Override
            public boolean hasNext() {
                // Reads the outer list's size each time, so removals made through remove() are
                // taken into account.
                return nextIndex < size;
            }

            @Override
            public E next() {
                if (nextIndex == size) {
                    throw new NoSuchElementException();
                }
                prevIndex = nextIndex;
                nextIndex++;
                // Crossing into the following block: with blocks of sizes [10,10], after returning
                // index 9 blockEnd is 10, so the call for index 10 moves to the next cursor and
                // blockEnd becomes 20.
                if (blockEnd <= prevIndex) {
                    iteratorBlockCursor = iteratorBlockCursor.next();
                    blockEnd += iteratorBlockCursor.size();
                }
                return iteratorBlockCursor.get(prevIndex);
            }

            @Override
            public void remove() {
                if (prevIndex < 0) {
                    throw new IllegalStateException("next has not been called");
                }
                // Removal shifts later elements left, so the cursor is rebuilt for prevIndex and
                // the iterator repositioned there; the element that followed the removed one is
                // returned by the next call to next().
                AbstractLazyIoList.this.remove(prevIndex);
                iteratorBlockCursor = getBlockCursorFor(prevIndex);
                blockEnd = iteratorBlockCursor.blockOffset + iteratorBlockCursor.size();
                moveTo(prevIndex);
            }
        };
    }

    /**
     * Linear scan that sums block sizes until the block holding index is reached; index equal to
     * size is mapped to the last block so appends and end positions get a cursor. With sizes
     * [10,10,5], index 14 stops at block 1, offset 10, and index 25 stops at block 2, offset 20.
     * The returned cursor has already checked out its block.
     */
    BlockCursor getBlockCursorFor(final int index) {
        int offset = 0;
        final int n = blockSizes.size();
        for (int i = 0; i < n; i++) {
            final int blockSize = getBlockSize(i);
            if (index - offset < blockSize || index == size && i == n - 1) {
                return new BlockCursor(i, offset);
            }
            offset += blockSize;
        }
        // Reaching this point means the recorded block sizes no longer cover the index, so the
        // layout and size disagree.
        throw new AssertionError("block size invariant violated: index=" + index + ", size=" + size + ", block sizes=" + blockSizes);
    }

    private int getBlockSize(final int blockIndex) {
        return blockSizes.get(blockIndex).n;
    }

    @Override
    public final int size() {
        return size;
    }

    public final int getMaxBlockSize() {
        return maxBlockSize;
    }

    /**
     * Keys are the blocks' unique ids in list order and values their recorded sizes; LinkedHashMap
     * keeps that order in the result.
     */
    public final Map<String, Integer> getBlockSizes() {
        final int n = blockSizes.size();
        final Map<String, Integer> result = new LinkedHashMap<String, Integer>(n);
        for (int i = 0; i < n; i++) {
            result.put(lazyReferencesToBlocks.get(i).getUniqueId(), blockSizes.get(i).n);
        }
        return result;
    }

    /**
     * Each block is checked out only when the iterator reaches it; the pair holds the block object
     * itself, seen as a List, together with its reference's unique id.
     */
    protected final Iterator<Pair<String, List<E>>> getBlocks() {
        return IteratorTools.getMappedIterator(lazyReferencesToBlocks.iterator(),
                new Mapper<LazyReference<AbstractLazyIoListBlock<E>>, Pair<String, List<E>>>() {
                    @Override
                    public Pair<String, List<E>> getMappingOf(final LazyReference<AbstractLazyIoListBlock<E>> lr) {
                        return Pair.of(lr.getUniqueId(), (List<E>) lr.checkOut());
                    }
                });
    }

    /**
     * Per-thread cache of the cursor last used by get, stored with its global range [offset,
     * offset + size). The SoftReference lets the collector drop a cached cursor and its block
     * under memory pressure, and ConcurrentHashMap lets threads look up their own entries
     * concurrently.
     */
    private transient Map<Thread, SoftReference<Pair<DoubleInt, BlockCursor>>> currentIndexCursors = new ConcurrentHashMap<Thread, SoftReference<Pair<DoubleInt, BlockCursor>>>();

    /**
     * To be called by all write methods
     */
    protected void invalidateIndexCursors() {
        // A write may change offsets, sizes or the block objects themselves, after which a cached
        // range would map indices to the wrong block; dropping the entries of all threads forces
        // fresh lookups.
        currentIndexCursors.clear();
    }

    private BlockCursor getIndexCursor(final int index) {
        // Lists of zero or one element skip the cache, since a scan over one block costs no more
        // than the lookup.
        if (size <= 1) {
            return getBlockCursorFor(index);
        }

        final Thread thread = Thread.currentThread();

        final SoftReference<Pair<DoubleInt, BlockCursor>> softRef = currentIndexCursors.get(thread);

        Pair<DoubleInt, BlockCursor> cachedPair = null;
        BlockCursor cursor = null;
        if (softRef != null) {
            cachedPair = softRef.get();
        }

        BlockCursor newCursor;
        if (cachedPair != null) {

            // this index cursor may still be applicable, find range it covers
            final DoubleInt range = cachedPair.left();
            cursor = cachedPair.right();

            // With blocks [10,10,10] and a cached cursor on block 1, range [10,20): index 15
            // reuses it, index 5 lies in [0,10) and steps back with prev(), index 25 lies in
            // [20,30) and steps forward with next(). Index 0 with a cached cursor on block 2
            // matches neither neighbour and falls back to a full scan.
            if (range.n1 <= index && index < range.n2) {
                // cursor is up to date
                newCursor = cursor;
            } else if (0 <= cursor.blockIndex - 1 &&
                    // either previous block
                    range.n1 - blockSizes.get(cursor.blockIndex - 1).n <= index &&

                    index < range.n1) {
                newCursor = cursor.prev();
            } else if (cursor.blockIndex + 1 < blockSizes.size() &&
                    // or next block
                    range.n2 <= index &&

                    index < range.n2 + blockSizes.get(cursor.blockIndex + 1).n) {
                newCursor = cursor.next();
            } else {
                // range is too far away from requested, produce up to date
                // cursor
                newCursor = getBlockCursorFor(index);
            }

        } else {
            newCursor = getBlockCursorFor(index);
        }

        // Only a changed cursor is stored, with its new range, for this thread; when the cached
        // one still fits nothing is written, and cachedPair.right() is that same cursor.
        if (newCursor != cursor) {
            // index of cursor has changed, store new range in cursor
            cachedPair = Pair.of(new DoubleInt(newCursor.blockOffset, newCursor.blockOffset + newCursor.size()), newCursor);

            currentIndexCursors.put(thread, new SoftReference<Pair<DoubleInt, BlockCursor>>(cachedPair));
        }
        return cachedPair.right();
    }

    @Override
    public final E get(final int index) {
        // checkIndex runs only on an out-of-range index, where it throws
        // IndexOutOfBoundsException; in-range reads skip the call.
        if (index < 0 || size <= index) {
            checkIndex(index, false);
        }
        final BlockCursor cursor = getIndexCursor(index);
        return cursor.get(index);
    }

    @Override
    public final int indexOf(final Object o) {
        // Scans blocks front to back; BlockCursor.indexOf already adds the block offset, so the
        // first hit is a list index. During long scans next() can start prefetching the following
        // blocks.
        BlockCursor cursor = getBlockCursorFor(0);
        while (true) {
            final int localIndexOf = cursor.indexOf(o);
            if (0 <= localIndexOf) {
                return localIndexOf;
            }
            if (cursor.hasNext()) {
                cursor = cursor.next();
            } else {
                return -1;
            }
        }
    }

    @Override
    public final int lastIndexOf(final Object o) {
        // Starts from the cursor for size, which is always the last block, and walks backwards so
        // the highest matching index is met first.
        BlockCursor cursor = getBlockCursorFor(size);
        while (true) {
            final int localIndexOf = cursor.lastIndexOf(o);
            if (0 <= localIndexOf) {
                return localIndexOf;
            }
            if (cursor.hasPrev()) {
                cursor = cursor.prev();
            } else {
                return -1;
            }
        }
    }

    @Override
    public final void reverse(final Activity pm) throws InterruptedException {
        invalidateIndexCursors();

        // Both parallel lists are reversed together so each size holder stays with its block; then
        // each block's contents are reversed in place and checked back in. Blocks [1,2] and [3]
        // become [3] and [2,1].
        Collections.reverse(this.lazyReferencesToBlocks);
        Collections.reverse(this.blockSizes);
        final int n = lazyReferencesToBlocks.size();
        for (int i = 0; i < n; i++) {
            setProgress(pm, 0, i, n, 1);
            final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = lazyReferencesToBlocks.get(i);
            final AbstractLazyIoListBlock<E> block = lazyReference.checkOut();
            Collections.reverse(block);
            lazyReference.checkIn(block);
        }
        modCount++;
    }

    @Override
    public final void modifyAll(final Modifier<? super E, ? extends E> modifier, final int start, final int end, final Activity pm)
            throws InterruptedException {
        invalidateIndexCursors();

        checkIndex(start, true);
        checkIndex(end, true);
        if (end < start) {
            throw new IllegalArgumentException("end (" + end + ") less than start + (" + start + ")");
        }

        if (start == end) {
            // nothing to do
            return;
        }

        int blockOffset = 0;
        int blockIndex = 0;
        // Whole blocks ending at or before start are skipped. With blocks [10,10,10], start 15 and
        // end 25: block 0 is skipped, block 1 at offset 10 is changed at local 5..9, block 2 at
        // offset 20 at local 0..4, and the loop stops at offset 30.
        while (blockOffset + getBlockSize(blockIndex) <= start) {
            blockOffset += getBlockSize(blockIndex);
            blockIndex++;
        }
        try {
            while (blockOffset < end) {
                final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = lazyReferencesToBlocks.get(blockIndex);
                final AbstractLazyIoListBlock<E> block = lazyReference.checkOut();

                // Subclasses can see the block being changed through bulkUpdateBlock while modify
                // runs; the finally resets it to null even when the modifier throws.
                setBulkUpdateBlock(block);
                int i = Math.max(start - blockOffset, 0);
                final int n = Math.min(end - blockOffset, block.size());
                while (i < n) {
                    // The modifier gets the global index and the current element, and its result
                    // replaces that element; block sizes do not change, so blockSizes needs no
                    // update.
                    final E o = modifier.modify(blockOffset + i, block.get(i));

                    block.set(i, o);
                    i++;
                }
                lazyReference.checkIn(block);
                // Progress is the share of the range [start, end) whose blocks have been passed so
                // far.
                setProgress(pm, 0, blockOffset - start, end - start, 1);

                blockOffset += getBlockSize(blockIndex);
                blockIndex++;
            }
            modCount++;
        } finally {
            setBulkUpdateBlock(null);
        }
    }

    /**
     * Sets the block currently under bulk update; called by modifyAll before and after updating each block.
     *
     * @param block
     */
    void setBulkUpdateBlock(final AbstractLazyIoListBlock<E> block) {
        this.bulkUpdateBlock = block;
    }

    /**
     * Non-null only while modifyAll runs, holding the block currently being changed.
     */
    protected AbstractLazyIoListBlock<E> bulkUpdateBlock = null;

    @Override
    public final boolean filter(final Filter<? super E> filter, final Collection<? super E> removedObjects) {
        // An empty list has nothing to remove, so it returns before invalidating cursors or
        // counting a modification.
        if (isEmpty()) {
            return false;
        }

        invalidateIndexCursors();

        int firstModified = Integer.MAX_VALUE;
        int lastModified = Integer.MIN_VALUE;

        List<Integer> emptyBlockIndices = new ArrayList<Integer>(); // indices
                                                                    // of
                                                                    // empty
                                                                    // blocks
        int n = lazyReferencesToBlocks.size();
        for (int i = 0; i < n; i++) {
            LazyReference<AbstractLazyIoListBlock<E>> lazyReference = lazyReferencesToBlocks.get(i);
            List<E> block = lazyReference.checkOut();
            // size is adjusted block by block: the old block size is taken off and the number kept
            // is added back, so after the loop it again equals the sum of the blocks.
            size -= block.size();

            // Kept elements are copied into a fresh block bound to the same reference, with the
            // old size as a hint; a block that lost nothing is not checked in again.
            AbstractLazyIoListBlock<E> tmpBlock = createBlock(lazyReference, block.size());
            int m = block.size();
            for (int j = 0; j < m; j++) {
                final E o = block.get(j);
                if (filter.accept(o)) {
                    tmpBlock.add(o);
                } else if (removedObjects != null) {
                    removedObjects.add(o);
                }
            }
            size += tmpBlock.size();

            // Only blocks that lost elements are recorded. An emptied block after the first is
            // queued for removal and its size entry left, since it is dropped next; block 0 is
            // kept with size 0, so at least one block remains.
            if (tmpBlock.size() < block.size()) {
                // block has been modified
                firstModified = Math.min(i, firstModified);
                lastModified = i;

                if (tmpBlock.isEmpty() && i > 0) {
                    // this block will be empty, add it for later removal
                    emptyBlockIndices.add(i);
                } else {
                    blockSizes.get(i).n = tmpBlock.size();
                }

                // Save the new block
                lazyReference.checkIn(tmpBlock);
            }
        }

        // remove any blocks that are now empty
        removeEmptyBlocks(emptyBlockIndices);

        // join blocks that need joining
        if (firstModified < Integer.MAX_VALUE) {
            // Each removed block shifts the later ones down by one, so the last modified index is
            // reduced by the number removed before neighbours in that range are joined.
            joinBlocks(firstModified, lastModified - emptyBlockIndices.size());
        }

        modCount++;

        // Returns true when at least one element was rejected by the filter.
        return firstModified < Integer.MAX_VALUE; // true if blocks have been
                                                  // modified, false otherwise
    }

    @Override
    public final void replace(final int start, final int end, final int newObjectsCount,
            final Iterator<? extends E> newObjectsIterator, final Collection<? super E> oldObjects) {
        // Replaces list range [start, end) with newObjectsCount new objects. objectsToAdd and
        // objectsToRemove are counters shared with every BlockCursor call and decremented there,
        // so each phase below (overwrite in place, insert leftovers, delete leftovers, join small
        // blocks) knows how much work remains.
        invalidateIndexCursors();

        checkIndex(start, true);
        checkIndex(end, true);
        if (end < start) {
            throw new IllegalArgumentException("end less than start: " + end + "<" + start);
        }

        if (newObjectsIterator == null) {
            throw new NullPointerException("null newObjects iterator");
        }

        final SingleInt objectsToAdd = new SingleInt(newObjectsCount);
        final SingleInt objectsToRemove = new SingleInt(end - start);

        final int blockCount = blockSizes.size();

        // Appending to a full last block: ceil(count / maxBlockSize) empty blocks are added after
        // it. Adding 25 objects with a limit of 10 gives 25 / 10 + 1 = 3 blocks, which the loop
        // below fills with 10, 10 and 5.
        if (start == end && start == size() && 0 < newObjectsCount && blockSizes.get(blockCount - 1).n == maxBlockSize) {
            // special case: appending to end of list and last block is
            // full, just make
            // new blocks for the new objects to avoid reading and
            // checking in full block

            addEmptyBlocks(blockCount, objectsToAdd.n / maxBlockSize + (objectsToAdd.n % maxBlockSize == 0 ? 0 : 1));

            // The first new block starts at index blockCount and at list offset size().
            BlockCursor cursor = new BlockCursor(blockCount, size());

            cursor.block.ensureCapacity(maxBlockSize);

            // fill stops when its block is full, so the cursor moves on only while the iterator
            // still has objects.
            while (newObjectsIterator.hasNext()) {
                cursor.fill(newObjectsIterator, objectsToAdd);
                if (newObjectsIterator.hasNext()) {
                    cursor = cursor.next();
                }
            }
        } else {
            // Create the cursor for the first block that needs replacement
            BlockCursor cursor = getBlockCursorFor(start);

            // Overwrite phase: while both counters are positive, positions in [start, end) receive
            // new objects one by one, block after block.
            if (0 < objectsToAdd.n && 0 < objectsToRemove.n) {
                // Replace values in first block
                cursor.replace(start, end, newObjectsIterator, oldObjects, objectsToAdd, objectsToRemove);
            }

            while (0 < objectsToAdd.n && 0 < objectsToRemove.n) {
                // Replace values in blocks following the first
                cursor = cursor.next();
                cursor.replace(start, end, newObjectsIterator, oldObjects, objectsToAdd, objectsToRemove);
            }

            // Blocks from this index on may end up small; the range grows as later phases move
            // right and is passed to joinBlocks at the end.
            int firstPossiblySmallBlock = cursor.blockIndex;
            int lastPossiblySmallBlock = cursor.blockIndex;

            // Insert phase: leftover new objects are inserted at end in the current block up to
            // maxBlockSize, and elements pushed past it come back as excessOldObjects, counted
            // again in objectsToAdd. Example, limit 10, sizes [10,10,5], replace(12,14) with 5
            // objects: 2 are overwritten, 3 inserted at local index 4, block 1 grows to 13, and
            // its last 3 are cut off to be placed.
            if (0 < objectsToAdd.n) {
                // Add the objects we could not replace to the block
                // of the last replaced value
                final List<E> excessOldObjects = cursor.add(end, newObjectsIterator, objectsToAdd);
                // New blocks go right after the current one, enough for the remaining count. In
                // the example one empty block is added at index 2; the loop enters it, fill does
                // nothing because the iterator is exhausted, and the 3 cut-off elements are filled
                // in, giving [10,10,3,5].
                if (0 < objectsToAdd.n) {
                    // Create blocks to hold the objects that could not be
                    // added to the current block
                    addEmptyBlocks(cursor.blockIndex + 1, objectsToAdd.n / maxBlockSize +
                            (objectsToAdd.n % maxBlockSize == 0 ? 0 : 1));

                    /*
                     * Move "right": put the non-added objects and the
                     * objects-removed-when-adding into the next blocks
                     */
                    do {
                        // The do-while enters at least one new block, because the excess elements
                        // must go after the current block even when no new objects are left.
                        cursor = cursor.next();
                        lastPossiblySmallBlock++;

                        cursor.fill(newObjectsIterator, objectsToAdd);
                    } while (newObjectsIterator.hasNext());

                    final Iterator<E> excessOldObjectsIterator = excessOldObjects.iterator();
                    cursor.fill(excessOldObjectsIterator, objectsToAdd);

                    // Excess elements that the last filled block could not take continue into the
                    // block after it.
                    if (excessOldObjectsIterator.hasNext()) {
                        cursor = cursor.next();
                        lastPossiblySmallBlock++;

                        cursor.fill(excessOldObjectsIterator, objectsToAdd);
                    }
                }
            }

            // Delete phase: when fewer objects were supplied than the range held, the rest is
            // removed. It starts at start + newObjectsCount, since the overwritten positions stay
            // in the list.
            if (0 < objectsToRemove.n) {
                /*
                 * Remove the old objects that were not replaced by new ones,
                 * moving on to the following blocks as needed
                 */
                cursor.remove(start + newObjectsCount, start + newObjectsCount + objectsToRemove.n, oldObjects,
                        objectsToRemove);

                // Each later cursor's offset already reflects earlier removals, and the end
                // argument is recomputed from the remaining count. Example, sizes [10,10,5],
                // replace(5,18) with 2 objects: 5 and 6 are overwritten, block 0 loses local 7..9,
                // then the cursor at offset 7 removes range [7,15), local 0..7 of block 1, leaving
                // [7,2,5].
                while (0 < objectsToRemove.n) {
                    cursor = cursor.next();
                    lastPossiblySmallBlock++;
                    cursor.remove(start + newObjectsCount, start + newObjectsCount + objectsToRemove.n, oldObjects,
                            objectsToRemove);
                }

                /*
                 * Remove blocks that have become empty.
                 */
                final int firstEmptyBlock = getBlockSize(firstPossiblySmallBlock) == 0 ? firstPossiblySmallBlock
                        : firstPossiblySmallBlock + 1;
                final int lastEmptyBlock = getBlockSize(lastPossiblySmallBlock) == 0 ? lastPossiblySmallBlock
                        : lastPossiblySmallBlock - 1;
                if (firstEmptyBlock <= lastEmptyBlock) {
                    for (int b = firstEmptyBlock; b <= lastEmptyBlock; b++) {
                        lazyReferencesToBlocks.get(b).discard();
                    }

                    deleteRange(blockSizes, firstEmptyBlock, lastEmptyBlock + 1);
                    deleteRange(lazyReferencesToBlocks, firstEmptyBlock, lastEmptyBlock + 1);

                    lastPossiblySmallBlock -= lastEmptyBlock - firstEmptyBlock + 1;
                }
                // If every block was removed, one empty block is restored so the list keeps its
                // last block.
                if (blockSizes.size() == 0) {
                    addEmptyBlocks(0, 1);
                }
            }

            // Possibly join blocks
            joinBlocks(firstPossiblySmallBlock, lastPossiblySmallBlock);
        }
        // size is updated once from the requested counts, after all block edits. In the insert
        // example joinBlocks turns [10,10,3,5] into [10,10,8] and size goes from 25 to 28; in the
        // delete example [7,2,5] becomes [9,5] and size goes from 25 to 14.
        size += (newObjectsCount - (end - start));
        modCount++;
    }

    /**
     * Expects indices in ascending order, as filter collects them. A single index is removed in
     * place; several are handled by copying the runs between them into new lists, so the lists are
     * not shifted once per removal.
     */
    private void removeEmptyBlocks(final List<Integer> emptyBlockIndices) {
        if (emptyBlockIndices.isEmpty()) {
            return;
        }

        if (emptyBlockIndices.size() == 1) {
            // The Integer is unboxed to int, so List.remove(int) removes by position rather than
            // searching for an equal element.
            final int emptyBlockIndex = (Integer) emptyBlockIndices.get(0);
            this.blockSizes.remove(emptyBlockIndex);
            final LazyReference<AbstractLazyIoListBlock<E>> lr = this.lazyReferencesToBlocks.remove(emptyBlockIndex);
            lr.discard();
        } else {
            // many empty blocks at different places

            // datastructures for the new data that results from removing empty
            // blocks
            List<SingleInt> tmpBlockSizes = new ArrayList<SingleInt>(this.blockSizes.size() - emptyBlockIndices.size());
            List<LazyReference<AbstractLazyIoListBlock<E>>> tmpLazyRefs = new ArrayList<LazyReference<AbstractLazyIoListBlock<E>>>(
                    this.lazyReferencesToBlocks.size() - emptyBlockIndices.size());

            int afterLastEmptyBlockIndex = 0;
            int n = emptyBlockIndices.size();
            for (int i = 0; i < n; i++) {
                int emptyBlockIndex = (Integer) emptyBlockIndices.get(i);
                final LazyReference<AbstractLazyIoListBlock<E>> lr = this.lazyReferencesToBlocks.get(emptyBlockIndex);
                lr.discard();

                // Copies the run of blocks before this empty one; for sizes [5,0,7,0,3] and
                // indices [1,3] the runs are [5] and [7], and the tail [3] is added after the
                // loop.
                tmpBlockSizes.addAll(this.blockSizes.subList(afterLastEmptyBlockIndex, emptyBlockIndex));
                tmpLazyRefs.addAll(this.lazyReferencesToBlocks.subList(afterLastEmptyBlockIndex, emptyBlockIndex));

                afterLastEmptyBlockIndex = emptyBlockIndex + 1;
            }

            tmpBlockSizes.addAll(this.blockSizes.subList(afterLastEmptyBlockIndex, this.blockSizes.size()));
            tmpLazyRefs
                    .addAll(this.lazyReferencesToBlocks.subList(afterLastEmptyBlockIndex, this.lazyReferencesToBlocks.size()));

            // set new data as existing data
            this.blockSizes = tmpBlockSizes;
            this.lazyReferencesToBlocks = tmpLazyRefs;
        }
    }

    /**
     * Merges a block into its left neighbour when their sizes sum to at most maxBlockSize. The
     * scan starts one block before firstModified, since a shrunken block may fit into its
     * predecessor, and stays on the same left block after a merge so it can take more. Example,
     * limit 10, sizes [4,3,2,9]: 4+3 gives [7,2,9], 7+2 gives [9,9], and 9+9 is too large.
     */
    private void joinBlocks(final int firstModified, final int lastModified) {
        if (blockSizes.size() == 1) {
            // only one block, nothing to join
            return;
        }

        final int start = Math.max(0, firstModified - 1);
        // end is the last left index that has a right neighbour; it drops by one after each merge
        // because both lists shift left.
        int end = Math.min(blockSizes.size() - 2, lastModified);

        int left = start;
        while (left <= end) {
            final int right = left + 1;

            final int combinedBlockSize = getBlockSize(left) + getBlockSize(right);

            if (combinedBlockSize <= maxBlockSize) {
                final LazyReference<AbstractLazyIoListBlock<E>> leftReference = lazyReferencesToBlocks.get(left);
                final AbstractLazyIoListBlock<E> leftBlock = leftReference.checkOut();

                final LazyReference<AbstractLazyIoListBlock<E>> rightReference = lazyReferencesToBlocks.get(right);
                final AbstractLazyIoListBlock<E> rightBlock = rightReference.checkOut();

                // The right block's elements are appended to the left block, which is checked in;
                // the right reference is discarded and its entries removed from both lists.
                leftBlock.addAll(rightBlock);

                blockSizes.get(left).n += rightBlock.size();
                leftReference.checkIn(leftBlock);
                rightReference.discard();

                // Remove the joined block
                blockSizes.remove(right);
                lazyReferencesToBlocks.remove(right);

                end--;
            } else {
                left++;
            }
        }
    }

    /**
     * Delete the elements with indices in [start, end[ from the list.
     *
     * @param <T>
     *            The type of the list.
     *
     * @param list
     *            The list to delete from.
     * @param start
     *            The start index of the deleted range.
     * @param end
     *            The end index of the deleted range.
     * @return The removed elements.
     */
    private static <T> List<T> deleteRange(final List<T> list, final int start, final int end) {
        // Rebuilds the list from copies instead of removing elements one by one. With [a,b,c,d,e],
        // start 1 and end 3 the list becomes [a,d,e] and [b,c] is returned. Used both on the
        // block-level lists and on block contents.
        final List<T> tmp = new ArrayList<T>(list.size() - (end - start));
        tmp.addAll(list.subList(0, start));
        final List<T> result = new ArrayList<T>(list.subList(start, end));
        tmp.addAll(list.subList(end, list.size()));
        list.clear();
        list.addAll(tmp);
        return result;
    }

    /**
     * Add blockCount empty blocks to blockSizes and lazyReferencesToBlocks, starting at index.
     *
     * @param index
     *            The start index.
     * @param blockCount
     *            The number of blocks to add.
     */
    private void addEmptyBlocks(final int index, final int blockCount) {
        // Each new block gets a size holder of 0 and a lazy reference under a freshly generated
        // unique id; both lists receive the same number of entries at the same index, so they stay
        // parallel.
        final List<SingleInt> newBlockSizes = new ArrayList<SingleInt>(blockCount);
        final List<LazyReference<AbstractLazyIoListBlock<E>>> newLazyRefs = new ArrayList<LazyReference<AbstractLazyIoListBlock<E>>>(
                blockCount);

        for (int i = 0; i < blockCount; i++) {
            final SingleInt blockSize = new SingleInt(0);
            newBlockSizes.add(blockSize);

            final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = createLazyReferenceToBlock(LazyReference
                    .getNewUniqueId());
            newLazyRefs.add(lazyReference);
        }
        blockSizes.addAll(index, newBlockSizes);
        lazyReferencesToBlocks.addAll(index, newLazyRefs);
    }

    /**
     * The reference builds its block on demand through createBlock(this), so the subclass decides
     * the concrete block type; restoreStateLazyIoList also uses this with stored ids.
     */
    protected LazyReference<AbstractLazyIoListBlock<E>> createLazyReferenceToBlock(final String uniqueID) {
        return new LazyReference<AbstractLazyIoListBlock<E>>(this, uniqueID) {
            private static final long serialVersionUID = 1L;

            @Override
            protected AbstractLazyIoListBlock<E> createObject() {
                return AbstractLazyIoList.this.createBlock(this);
            }
        };
    }

    @Override
    public final void clear() {
        // Every block reference is discarded before the lists are emptied, and a single empty
        // block is then created so the list keeps one block.
        invalidateIndexCursors();

        this.size = 0;
        blockSizes.clear();
        final int n = lazyReferencesToBlocks.size();
        for (int i = 0; i < n; i++) {
            final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = lazyReferencesToBlocks.get(i);
            lazyReference.discard();
        }
        lazyReferencesToBlocks.clear();

        addEmptyBlocks(0, 1);
        modCount++;
    }

    @Override
    public void sort(final Comparator<? super E> c) {
        // This variant cannot throw InterruptedException, so an interruption from the sort is
        // wrapped in a RuntimeException.
        try {
            sort(c, NullActivity.INSTANCE);
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void sort(final Comparator<? super E> comparator, final Activity progressMeasurer) throws InterruptedException {
        sort(comparator, null, progressMeasurer);
    }

    @Override
    public final void sort(final Comparator<? super E> comparator, final SortingVisitor<? super E> sortingVisitor,
            final Activity progressMeasurer) throws InterruptedException {
        // Only non-null arguments are passed on; anything left out keeps the builder's default.
        final IoListSortInput.Builder<E> builder = IoListSortInput.begin();
        if (comparator != null) {
            builder.comparator(comparator);
        }
        if (sortingVisitor != null) {
            builder.sortingVisitor(sortingVisitor);
        }
        if (progressMeasurer != null) {
            builder.activity(progressMeasurer);
        }
        final IoListSortInput<E> sortListInput = builder.finish();
        sort(sortListInput);
    }

    @Override
    public void sort(final IoListSortInput<E> sortListInput) throws InterruptedException {
        // The visitor gets visitStart before the first element and visitEnd after the last. I/O
        // and class-loading failures on temporary files are rethrown as
        // PersistenceExceptionUnchecked.
        invalidateIndexCursors();

        try {
            final SortingVisitor<? super E> sortingVisitor = sortListInput.getSortingVisitor();
            if (sortingVisitor != null) {
                sortingVisitor.visitStart();
            }
            sort2(sortListInput);
            if (sortingVisitor != null) {
                sortingVisitor.visitEnd();
            }
        } catch (final ClassNotFoundException e) {
            throw new PersistenceExceptionUnchecked(e);
        } catch (final IOException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
        modCount++;
    }

    private final void sort2(final IoListSortInput<E> sortListInput) throws IOException, ClassNotFoundException,
            InterruptedException {
        // The timer restarts so debug lines show milliseconds since this sort began.
        final boolean debug = ApplicationContext.DEBUGMODE;
        resetTime();
        if (debug) {
            print(0, "Sorting list of size " + size() + " with " + blockSizes.size() + " blocks of max size " + maxBlockSize
                    + "...");
        }

        // A single block is sorted in place with Collections.sort, where a null comparator means
        // natural ordering. The visitor sees each element once unsorted, then, after visitMid,
        // each with its sorted position.
        if (blockSizes.size() == 1) {
            final LazyReference<AbstractLazyIoListBlock<E>> reference = lazyReferencesToBlocks.get(0);
            final AbstractLazyIoListBlock<E> block = reference.checkOut();

            final SortingVisitor<? super E> sortingVisitor = sortListInput.getSortingVisitor();
            if (sortingVisitor != null) {
                final int n = block.size();
                for (int i = 0; i < n; i++) {
                    sortingVisitor.visitUnsorted(block.get(i));
                }
            }

            final Comparator<? super E> comparator = sortListInput.getComparator();
            Collections.sort(block, comparator);

            if (sortingVisitor != null) {
                sortingVisitor.visitMid();

                final int n = block.size();
                for (int i = 0; i < n; i++) {
                    sortingVisitor.visitSorted(i, block.get(i));

                }
            }

            reference.checkIn(block);

            if (debug) {
                print(0, "Sorted 1 block in memory.");
            }

            final Activity pm = sortListInput.getActivity();
            if (pm != null) {
                pm.setProgress(1);
            }
        } else {
            // We have > 1 block
            multiBlockMergeSort(sortListInput, debug);
        }

    }

    /**
     * Decides between sorting all blocks in one array and an external merge sort, depending on how
     * many blocks the estimated free memory can hold.
     */
    private final void multiBlockMergeSort(final IoListSortInput<E> sortListInput, final boolean debug) throws IOException,
            ClassNotFoundException, InterruptedException {
        int estimatedSize = 0;
        int itemCount = 0;
        // estimate the item size from the last two blocks
        final List<LazyReference<AbstractLazyIoListBlock<E>>> lazyReferencesToBlocksReversed = new ArrayList<LazyReference<AbstractLazyIoListBlock<E>>>(
                this.lazyReferencesToBlocks);
        // The reversed copy puts the last blocks first; the size estimate and later check-outs use
        // this order, and positions are turned back with blockCount - b - 1.
        Collections.reverse(lazyReferencesToBlocksReversed);
        final LazyReference<AbstractLazyIoListBlock<E>> reference0 = lazyReferencesToBlocksReversed.get(0);
        final AbstractLazyIoListBlock<E> block0 = reference0.checkOut();
        itemCount += block0.size();
        estimatedSize += block0.getWorstCaseEstimateSizeInBytes();

        final LazyReference<AbstractLazyIoListBlock<E>> reference1 = lazyReferencesToBlocksReversed.get(1);
        final AbstractLazyIoListBlock<E> block1 = reference1.checkOut();
        itemCount += block1.size();
        estimatedSize += block1.getWorstCaseEstimateSizeInBytes();

        // Average worst-case bytes per element over the two last blocks, plus two references; this
        // path has at least two blocks. Example: 20,000 elements taking 1,000,000 bytes give 50
        // bytes plus two references.
        final int estimatedItemSize = estimatedSize / itemCount + SizeUnit.REFERENCES.toBytes(2);

        final LazyReferenceCache cache = LazyReferenceCache.INSTANCE;
        final Long existingReservation = cache.getReservedMemory();
        // An existing reservation on the shared cache is used as the budget; otherwise the cache's
        // maximum reservable amount.
        final long memoryAvailable = existingReservation == null ? cache.getMaxReservable() : existingReservation;
        // Blocks that fit the budget, and the group size for external sorting at three quarters of
        // it. With 400,000,000 bytes, a limit of 10,000 and 100 bytes per element, 400 blocks fit
        // and groups hold 300. Both are at least 1 and the group size never exceeds the first, so
        // the external path always writes at least two files.
        final int maxBlocksToCombine = Math.max(1, (int) (memoryAvailable / maxBlockSize / estimatedItemSize));
        final int blocksToCombine = Math.max(1, (int) (3 * memoryAvailable / 4 / maxBlockSize / estimatedItemSize));
        if (debug) {
            print(1, "Max sorting buffer size: " + memoryAvailable + " bytes");
            print(1, "Estimated item size: " + estimatedItemSize + " bytes");
            print(1, "Max number of blocks to combine in memory: " + maxBlocksToCombine);
        }

        // Check that we have not aborted
        final Activity pm = sortListInput.getActivity();
        if (pm != null) {
            pm.checkStop();
        }

        final int blockCount = this.blockSizes.size();
        // Takes a block for sorting and at once checks in the block from createPerishableBlock
        // under the same reference; the caller keeps the original block object as a sort buffer.
        final LazyReferencePrefetch.CheckOutStrategy<AbstractLazyIoListBlock<E>> checkOutStrategy = new LazyReferencePrefetch.CheckOutStrategy<AbstractLazyIoListBlock<E>>() {
            @Override
            public AbstractLazyIoListBlock<E> checkOut(final LazyReference<AbstractLazyIoListBlock<E>> ref) {
                final AbstractLazyIoListBlock<E> block = ref.checkOut();
                ref.checkIn(createPerishableBlock(ref));
                return block;
            }
        };
        if (blockCount <= maxBlocksToCombine) {
            // fully in memory sort
            Long bytesReserved;
            // Memory is reserved and allocated only when no reservation was held already, for the
            // lesser of the budget and all blocks at full size; otherwise bytesReserved stays
            // null, so the finally releases only what was taken here.
            if (existingReservation == null) {
                bytesReserved = Math.min(memoryAvailable, (long) maxBlockSize * (long) blockCount * (long) estimatedItemSize);
                cache.reserveMemory(bytesReserved);
                cache.allocateMemory(bytesReserved);
            } else {
                bytesReserved = null;
            }
            try {
                if (debug) {
                    print(1, "Using in-memory sorting...");
                }

                // prefetch the blocks
                if (debug) {
                    print(2, "Checking out " + blockCount + " blocks to combine in memory...");
                }

                // Background check-outs start for every block, last block first; each is awaited
                // in that order and stored at its forward position.
                final List<Future<AbstractLazyIoListBlock<E>>> futures = LazyReferencePrefetch.startCheckOut(
                        lazyReferencesToBlocksReversed, checkOutStrategy);
                final List<AbstractLazyIoListBlock<E>> blocks = new ArrayList<AbstractLazyIoListBlock<E>>(Collections.nCopies(
                        blockCount, null));
                final SortingVisitor<? super E> sortingVisitor = sortListInput.getSortingVisitor();
                for (int b = 0; b < blockCount; b++) {
                    // 40% of progress
                    setProgress(pm, 0, b, blockCount, .4);
                    final AbstractLazyIoListBlock<E> block = LazyReferencePrefetch.endCheckOut(futures.get(b));
                    if (sortingVisitor != null) {
                        for (final E e : block) {
                            sortingVisitor.visitUnsorted(e);
                        }
                    }
                    int i = blockCount - b - 1;
                    blocks.set(i, block);
                }

                final E[] combinedBlock = combineAndSortBlocksInMemory(sortListInput, blocks, size, debug);

                if (sortingVisitor != null) {
                    sortingVisitor.visitMid();
                }

                // restore blocks from combined block
                int c = 0;
                if (debug) {
                    print(2, "Checking in " + blockCount + " sorted blocks...");
                }
                // Sorted elements are written back into the same block objects in list order, each
                // keeping its size, so blockSizes stays valid. Array slots are nulled as they are
                // copied, so the array does not hold elements alongside the blocks.
                for (int b = 0; b < blockCount; b++) {
                    // 40% of progress
                    setProgress(pm, .6, b, blockCount, 1);
                    final AbstractLazyIoListBlock<E> block = blocks.get(b);
                    final int n = block.size();
                    for (int i = 0; i < n; i++) {
                        final E e = combinedBlock[c];
                        combinedBlock[c] = null;// Help the garbage collector
                        block.set(i, e);
                        if (sortingVisitor != null) {
                            sortingVisitor.visitSorted(c, e);
                        }
                        c++;
                    }
                    // blocks is in forward order, so block b goes back under the forward reference
                    // at index b.
                    lazyReferencesToBlocks.get(b).checkIn(block);
                }

                if (debug) {
                    print(0, "Sorted " + blockCount + " blocks in memory.");
                }
            } finally {
                if (bytesReserved != null) {
                    LazyReferenceCache.INSTANCE.releaseMemory(bytesReserved);
                    LazyReferenceCache.INSTANCE.unreserveMemory(bytesReserved);
                }
            }
        } else {
            // some blocks in memory

            final ArrayDeque<File> files = new ArrayDeque<File>();
            // files collects every group file; the outer finally deletes those still present and
            // falls back to deleteOnExit.
            try {
                final SortingVisitor<? super E> sortingVisitor = sortListInput.getSortingVisitor();
                final Long bytesReserved;
                if (existingReservation == null) {
                    // External sorting keeps to three quarters of the budget, matching the group
                    // size.
                    bytesReserved = Math.min(3 * memoryAvailable / 4, (long) maxBlockSize * (long) blockCount
                            * (long) estimatedItemSize);
                    cache.reserveMemory(bytesReserved);
                    cache.allocateMemory(bytesReserved);
                } else {
                    bytesReserved = null;
                }
                try {
                    if (debug) {
                        print(1, "Using external sorting...");
                    }

                    // sort groups of blocksToCombine blocks in memory and write
                    // each sorted group to a temporary file
                    for (int bb = 0; bb < blockCount; bb += blocksToCombine) {
                        // 40% of progress
                        setProgress(pm, 0, bb, blockCount, .4);

                        // bb counts through the reversed reference list, so the first group holds
                        // the last blocks. With 7 blocks and groups of 3: reversed positions 0..2
                        // are list blocks 6..4, then blocks 3..1, then block 0.
                        final int startBlock = bb;
                        final int endBlock = Math.min(blockCount, bb + blocksToCombine);
                        final int blockRange = endBlock - startBlock;

                        final List<LazyReference<AbstractLazyIoListBlock<E>>> lazyRefs = lazyReferencesToBlocksReversed
                                .subList(startBlock, endBlock);
                        final List<Future<AbstractLazyIoListBlock<E>>> futures = LazyReferencePrefetch.startCheckOut(
                                lazyRefs, checkOutStrategy);
                        final List<AbstractLazyIoListBlock<E>> blocks = new ArrayList<AbstractLazyIoListBlock<E>>(Collections
                                .nCopies(blockRange, null));
                        int combinedBlockSize = 0;

                        // prefetch the blocks
                        if (debug) {
                            print(2, "Checking out " + blockRange + " blocks to combine in memory...");
                        }
                        for (int i = 0; i < blockRange; i++) {
                            final AbstractLazyIoListBlock<E> block = LazyReferencePrefetch.endCheckOut(futures.get(i));
                            // Writing at blockRange - i - 1 turns the group back into forward list
                            // order before it is combined.
                            blocks.set(blockRange - i - 1, block);
                            combinedBlockSize += block.size();
                            if (sortingVisitor != null) {
                                for (final E e : block) {
                                    sortingVisitor.visitUnsorted(e);
                                }
                            }
                        }

                        // combine blocks
                        E[] combinedBlock = combineAndSortBlocksInMemory(sortListInput, blocks, combinedBlockSize, debug);
                        blocks.clear(); // Just for our memory

                        // write it to file
                        final File file = createMergeSortTmpFile();
                        // Adding each file at the front reverses the group order again, so the
                        // deque runs from the group with the first blocks to the group with the
                        // last.
                        files.addFirst(file);
                        final BytePackingOutputStream bpos = createOutputStream(file);
                        // Each file begins with its element count, which MergeFileReader reads
                        // before any element.
                        bpos.packNonNegativeInt(combinedBlockSize);
                        if (debug) {
                            print(2, "Writing " + combinedBlock.length + " sorted elements to temporary file...");
                        }
                        for (int i = 0; i < combinedBlock.length; i++) {
                            final E e = combinedBlock[i];
                            combinedBlock[i] = null; // Help the garbage
                                                     // collector
                            bpos.packObject(e, false);
                        }
                        // Help the GC
                        combinedBlock = null;
                        bpos.close();
                    }
                } finally {
                    if (bytesReserved != null) {
                        LazyReferenceCache.INSTANCE.releaseMemory(bytesReserved);
                        LazyReferenceCache.INSTANCE.unreserveMemory(bytesReserved);
                    }
                }

                if (debug) {
                    print(1, "Merging files...");
                }

                if (sortingVisitor != null) {
                    sortingVisitor.visitMid();
                }

                final Comparator<? super E> comparator = sortListInput.getComparator();
                // The final merge hands elements in order to this consumer, which refills the
                // existing references front to back with fresh blocks of the recorded sizes, so
                // the block layout and blockSizes stay as they were.
                streamMergeSort(files, comparator, sortingVisitor, new Consumer<E>() {
                    private int blockIndex = 0;

                    private LazyReference<AbstractLazyIoListBlock<E>> reference = lazyReferencesToBlocks.get(blockIndex);

                    private int spaceLeftInBlock = getBlockSize(blockIndex);

                    private AbstractLazyIoListBlock<E> block = createBlock(reference, spaceLeftInBlock);

                    @Override
                    public void consume(final E object) throws InterruptedException {
                        // A block is started only when the next element arrives, and checked in as
                        // soon as its last slot is filled, after contentsDeserialized has been
                        // called on it.
                        if (spaceLeftInBlock == 0) {
                            stepBlock();
                        }
                        block.add(object);
                        spaceLeftInBlock--;
                        if (spaceLeftInBlock == 0) {
                            block.contentsDeserialized();
                            reference.checkIn(block);

                            // progress in percent 40%-100%
                            setProgress(pm, .4, blockIndex, blockSizes.size(), 1);
                        }
                    }

                    private void stepBlock() {
                        blockIndex++;
                        reference = lazyReferencesToBlocks.get(blockIndex);
                        spaceLeftInBlock = getBlockSize(blockIndex);
                        block = createBlock(reference, spaceLeftInBlock);
                    }

                }, debug);
                modCount++;

                if (debug) {
                    print(0, "Sorted " + blockCount + " blocks externally.");
                }
            } finally {
                // be sure to clear temporary files
                for (final File f : files) {
                    // A file that cannot be deleted now is deleted when the JVM exits.
                    if (!f.delete()) {
                        f.deleteOnExit();
                    }
                }
            }
        }
    }

    private File createMergeSortTmpFile() throws IOException {
        // Temporary files are created under the folder given by FileUtil.getTempRootFolder.
        return File.createTempFile("mergesort", "tmp", FileUtil.getTempRootFolder());
    }

    /**
     * Copies the blocks in order into one Object array, used as E[], and sorts it; copyToArray
     * returns how many it copied, which advances the write position. combinedBlockSize must equal
     * the total of the block sizes.
     */
    private E[] combineAndSortBlocksInMemory(final IoListSortInput<E> sortListInput,
            final List<AbstractLazyIoListBlock<E>> blocks, final int combinedBlockSize, final boolean debug)
            throws InterruptedException {
        @SuppressWarnings("unchecked")
        final E[] result = (E[]) new Object[combinedBlockSize];
        int c = 0;
        for (final AbstractLazyIoListBlock<E> block : blocks) {
            c += block.copyToArray(result, c);
        }
        if (debug) {
            print(3, "Sorting " + combinedBlockSize + " elements in memory... ");
        }
        sort(result, sortListInput);
        return result;
    }

    /**
     * Merges sorted files in passes of up to MAX_MERGE_FAN_IN files taken from the front of
     * fileQueue; each result goes to mergedFileQueue until fileQueue runs low, then merged files
     * move back in front. Once every remaining file fits one merge, that merge feeds the consumer.
     * Example with fan-in 16 and 20 files: 16 merge into one file, then those 5 files merge into
     * the list.
     */
    private void streamMergeSort(final ArrayDeque<File> fileQueue, final Comparator<? super E> comparator,
            final SortingVisitor<? super E> sortingVisitor, final Consumer<E> consumer, final boolean debug)
            throws IOException, ClassNotFoundException, InterruptedException {
        int d = MAX_MERGE_FAN_IN;
        // readers and items are allocated once for the largest fan-in and reused every pass;
        // items[j] always carries reader index j.
        final MergeFileReader[] readers = new MergeFileReader[d];
        final PriorityQueue<MergeSortItem<E>> objects = new PriorityQueue<MergeSortItem<E>>(d);
        final List<MergeSortItem<E>> items = new ArrayList<MergeSortItem<E>>(d);
        for (int i = 0; i < d; i++) {
            items.add(new MergeSortItem<E>(i, comparator));
        }

        final ArrayDeque<File> mergedFileQueue = new ArrayDeque<File>();

        // Runs while two or more files wait; the pass that feeds the consumer takes every file,
        // leaving the queue empty.
        while (1 < fileQueue.size()) {
            // reading

            // If all remaining files fit within the fan-in, merge them
            // directly into the list blocks
            final boolean useConsumer = fileQueue.size() + mergedFileQueue.size() <= AbstractLazyIoList.MAX_MERGE_FAN_IN;
            if (useConsumer) {
                moveMergedFilesToFileQueue(mergedFileQueue, fileQueue);
            }
            d = Math.min(MAX_MERGE_FAN_IN, fileQueue.size());
            if (debug) {
                print(2, "Merging " + d + " files into " + (useConsumer ? "list" : "new temporary file") + "...");
            }

            int count = 0;

            for (int j = 0; j < d; j++) {
                final File file = fileQueue.removeFirst();
                // Each reader reads its file's count header when created; the counts add up to the
                // number of elements this pass must emit.
                readers[j] = new MergeFileReader(file, maxBlockSize);
                count += readers[j].itemsInFile;
            }

            // writing
            File outFile = null;
            BytePackingOutputStream oos = null;
            if (!useConsumer) {
                outFile = createMergeSortTmpFile();
                oos = createOutputStream(outFile);
                oos.packNonNegativeInt(count);
            }

            // Each reader's first element is placed in the priority queue under that reader's
            // item, after the objectDeserialized hook has seen it.
            for (int j = 0; j < d; j++) {
                if (!readers[j].isEmpty()) {
                    @SuppressWarnings("unchecked")
                    final E objectRead = (E) readers[j].take();
                    objectDeserialized(objectRead);
                    final MergeSortItem<E> item = items.get(j);
                    item.element = objectRead;
                    objects.offer(item);
                }
            }
            int written = 0;

            // Takes the smallest head element, writes it out and refills from the same reader, so
            // the queue holds at most one element per reader.
            while (written < count) {
                final MergeSortItem<E> minItem = objects.remove();
                final E minObject = minItem.element;
                final int minIndex = minItem.index;
                if (useConsumer) {
                    consumer.consume(minObject);
                    // The consumer pass emits the whole list in order starting at 0, so written is
                    // the element's final position.
                    if (sortingVisitor != null) {
                        sortingVisitor.visitSorted(written, minObject);
                    }
                } else {
                    oos.packObject(minObject, false);
                }
                written++;
                if (debug && written % 1000000 == 0) {
                    print(3, "Merged " + written + " of " + count + " elements");
                }

                if (!readers[minIndex].isEmpty()) {
                    @SuppressWarnings("unchecked")
                    final E objectRead = (E) readers[minIndex].take();
                    objectDeserialized(objectRead);
                    minItem.element = objectRead;
                    objects.offer(minItem);
                }
            }
            if (!useConsumer) {
                oos.close();
                mergedFileQueue.addLast(outFile);
            }

            // cleanup stops each reader and deletes its input file, which is no longer needed once
            // merged.
            for (int j = 0; j < d; j++) {
                readers[j].cleanup();
            }

            // When at most one unmerged file is left, the merged outputs are put ahead of it so
            // the next pass merges them with it.
            if (fileQueue.size() <= 1) {
                moveMergedFilesToFileQueue(mergedFileQueue, fileQueue);
            }
        }
    }

    /**
     * Walking mergedFileQueue backwards while adding at the front keeps its order: merged [A,B]
     * and queue [C] give [A,B,C].
     */
    private void moveMergedFilesToFileQueue(final ArrayDeque<File> mergedFileQueue, final ArrayDeque<File> fileQueue) {
        final Iterator<File> it = mergedFileQueue.descendingIterator();
        while (it.hasNext()) {
            fileQueue.addFirst(it.next());
            it.remove();
        }
    }

    private static interface Consumer<T> {
        void consume(T object) throws InterruptedException;
    }

    /**
     * Reads one merge file on a background thread in chunks of blockSize objects, handing them
     * over through a queue of capacity two, so reading runs at most two chunks ahead of merging.
     * take() serves from the current chunk and waits on the queue only when that chunk is used up.
     */
    private static final class MergeFileReader implements Cleanupable {

        /**
         * Put on the queue after the last chunk; taking it means the file holds no more elements.
         */
        private static final Object END_OF_QUEUE = new Object();

        private final File file;

        private final int blockSize;

        private final BlockingQueue<Object> queue;

        private int itemsInFile;

        private BytePackingInputStream inputStream;

        private Thread thread;

        private volatile boolean stopped;

        private Object[] readAheadBlock;

        private int readAheadIndex;

        public MergeFileReader(final File file, final int blockSize) throws IOException {
            this.file = file;
            this.blockSize = blockSize;
            inputStream = createInputStream(file);
            // The count header is read here, on the calling thread, before any reading thread
            // exists.
            itemsInFile = inputStream.unpackNonNegativeInt();
            queue = new ArrayBlockingQueue<Object>(2);
        }

        public Object take() throws InterruptedException, IOException, ClassNotFoundException {
            if (readAheadBlock != null && readAheadIndex < readAheadBlock.length) {
                return readAheadBlock[readAheadIndex++];
            }

            return takeLonger();
        }

        public boolean isEmpty() {
            // itemsInFile counts elements not yet handed over in chunks, so the reader is empty
            // only when no chunk remains and the current one is used up.
            return itemsInFile == 0 && (readAheadBlock == null || readAheadIndex == readAheadBlock.length);
        }

        /**
         * The reading thread is started on first need. Failures while reading are put on the queue
         * and rethrown here on the merging thread with their original type.
         */
        private Object takeLonger() throws InterruptedException, IOException, ClassNotFoundException {
            if (thread == null) {
                final Runnable job = new Runnable() {
                    private int todo = itemsInFile;

                    @Override
                    public void run() {
                        try {
                            try {
                                while (!stopped && 0 < todo) {
                                    final int doNow = Math.min(blockSize, todo);
                                    final Object[] block = new Object[doNow];
                                    for (int i = 0; i < block.length; i++) {
                                        block[i] = inputStream.unpackObject();
                                    }
                                    queue.put(block);
                                    todo -= doNow;
                                }
                                queue.put(END_OF_QUEUE);
                            } catch (final IOException e) {
                                queue.put(e);
                            } catch (final ClassNotFoundException e) {
                                queue.put(e);
                            } catch (final RuntimeException e) {
                                queue.put(e);
                            } catch (final Error e) {
                                queue.put(e);
                            }
                        } catch (final InterruptedException e) {
                            // ok, done
                        }
                    }
                };
                thread = new Thread(job, "ExternalSortReader");
                thread.start();
            }

            final Object o = queue.take();
            if (o instanceof Object[]) {
                final Object[] objects = (Object[]) o;
                readAheadBlock = objects;
                // The count drops as soon as a chunk is handed over, not per element taken.
                itemsInFile -= objects.length;
                readAheadIndex = 0;
                return take();
            } else if (o == END_OF_QUEUE) {
                throw new NoSuchElementException();
            } else if (o instanceof IOException) {
                throw (IOException) o;
            } else if (o instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) o;
            } else if (o instanceof InterruptedException) {
                throw (InterruptedException) o;
            } else if (o instanceof RuntimeException) {
                throw (RuntimeException) o;
            } else if (o instanceof Error) {
                throw (Error) o;
            }
            throw new AssertionError("Unexpected queue object " + o);
        }

        @Override
        public void cleanup() {
            // stopped lets the reading thread end at its next check; the stream is closed and the
            // file deleted, ignoring close failures.
            stopped = true;
            try {
                inputStream.close();
            } catch (final IOException e) {
                // ignore
            }
            file.delete();
        }
    }

    /**
     * Priority-queue entry pairing a reader index with that reader's current element; a null
     * comparator falls back to natural ordering. Equal elements are ordered by reader index, so
     * the element from the earlier file comes first: with equal keys from readers 2 and 0, reader
     * 0 is emitted first.
     */
    private static final class MergeSortItem<T> implements Comparable<MergeSortItem<T>> {
        public final int index;

        public final Comparator<? super T> comparator;

        public T element;

        public MergeSortItem(final int index, final Comparator<? super T> comparator) {
            this.index = index;
            this.comparator = comparator;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(final MergeSortItem<T> o) {
            int c;
            if (comparator == null) {
                // unchecked cast, results in ClassCastException being thrown
                // if the elements are not comparable
                c = ((Comparable<T>) element).compareTo(o.element);
            } else {
                c = comparator.compare(element, o.element);
            }
            return c == 0 ? index - o.index : c;
        }
    }

    /**
     * Time of the last resetTime call, used by debug output.
     */
    private long start;

    private void print(final int indent, final String s) {
        // Logs only in debug mode and for lists of at least 10,000 elements. Elapsed milliseconds
        // are right-aligned in 10 characters, followed by indent * 3 + 1 spaces: indent 2 pads an
        // empty string to width 7.
        if (ApplicationContext.DEBUGMODE && 10000 <= size()) {
            LOGGER.debug(String.format("%10dms:%" + (indent * 3 + 1) + "s%s", getTime(), "", s));
        }
    }

    private void resetTime() {
        start = System.currentTimeMillis();
    }

    private long getTime() {
        final long now = System.currentTimeMillis();
        return now - start;
    }

    /**
     * Mirrors createOutputStream: LZ4 block decompression, a 2 MB buffer on top, and unpacking
     * through BytePackingInputStream with ApplicationContext.PLUGIN_CLASS_LOADER.
     */
    private static BytePackingInputStream createInputStream(final File f) throws IOException {
        final FileInputStream fis = new FileInputStream(f);
        final BufferedInputStream bis = new BufferedInputStream(new LZ4BlockInputStream(fis), IO_SORT_BUFFER_SIZE);
        return new BytePackingInputStream(bis, ApplicationContext.PLUGIN_CLASS_LOADER);
    }

    private static BytePackingOutputStream createOutputStream(final File f) throws IOException {
        final FileOutputStream fos = new FileOutputStream(f);
        return new BytePackingOutputStream(new LZ4BlockOutputStream(fos));
    }

    /**
     * Check whether index is within the bounds of this collection
     *
     * @param index
     *            The index to check
     * @param includeEnd
     *            If true, the index can equal size()
     */
    private void checkIndex(final int index, final boolean includeEnd) {
        // With size 5, index 5 passes only when includeEnd is true, and 6 or -1 always fail; the
        // message shows the range as [0..5] or [0..5[ to match.
        if (0 <= index) {
            if (includeEnd) {
                if (size >= index) {
                    return;
                }
            } else if (size - 1 >= index) {
                return;
            }
        }
        throw new IndexOutOfBoundsException("Index " + index + " is out of bounds " + "[" + 0 + ".." + size + (includeEnd ? "]"
                : "["));
    }

    /**
     * Maps done / all into the range from start to end after checkStop. Example: start 0.4, end 1,
     * 3 of 10 done gives 0.6 * 0.3 + 0.4 = 0.58.
     */
    private void setProgress(final Activity pm, final double start, final int done, final int all, final double end)
            throws InterruptedException {
        if (pm != null) {
            pm.checkStop();
            pm.setProgress((end - start) * done / all + start);
        }
    }

    /**
     * Position on one block together with its global offset; the block stays checked out while the
     * cursor lives, and edit methods check it back in after changing it.
     */
    final class BlockCursor {
        private final LazyReference<AbstractLazyIoListBlock<E>> lazyReference;

        private LazyReferencePrefetch.Prefetcher<AbstractLazyIoListBlock<E>> prefetcher;

        /**
         * Block index where a chain of next or prev calls began; handed on so the distance
         * travelled can decide when to prefetch.
         */
        private int blockIteratorStart;

        /**
         * Time this cursor was created, compared in next and prev before prefetching starts.
         */
        private long blockCreationTime;

        /**
         * Index of this block in blockSizes list
         */
        private int blockIndex;

        /**
         * The offset of this block in the list
         */
        private int blockOffset;

        /**
         * The size of this block
         */
        private SingleInt blockSizeHolder;

        /**
         * the cached block
         */
        private AbstractLazyIoListBlock<E> block;

        /**
         * Checks out the block at once. The size holder is the same SingleInt object as in
         * blockSizes, so size changes made through the cursor update the list's record directly.
         */
        public BlockCursor(final int blockIndex, final int blockOffset) {
            this.lazyReference = lazyReferencesToBlocks.get(blockIndex);
            this.blockIteratorStart = blockIndex;
            this.blockCreationTime = System.currentTimeMillis();
            this.blockIndex = blockIndex;
            this.blockOffset = blockOffset;
            this.blockSizeHolder = blockSizes.get(blockIndex);
            this.block = this.lazyReference.checkOut();
        }

        private BlockCursor(final int blockIndex, final int blockOffset,
                final LazyReferencePrefetch.Prefetcher<AbstractLazyIoListBlock<E>> prefetcher, final int blockIteratorStart) {
            this.prefetcher = prefetcher;
            this.blockIteratorStart = blockIteratorStart;
            this.blockCreationTime = System.currentTimeMillis();
            this.lazyReference = lazyReferencesToBlocks.get(blockIndex);
            this.blockIndex = blockIndex;
            this.blockOffset = blockOffset;
            this.blockSizeHolder = blockSizes.get(blockIndex);
            // An interrupt while waiting for the prefetcher falls back to a direct check-out and
            // sets the thread's interrupt flag again.
            if (prefetcher != null) {
                try {
                    this.block = prefetcher.checkOut(this.lazyReference);
                } catch (final InterruptedException e) {
                    this.block = this.lazyReference.checkOut();
                    Thread.currentThread().interrupt();
                }
            } else {
                this.block = this.lazyReference.checkOut();
            }
        }

        public boolean hasNext() {
            return blockIndex < blockSizes.size() - 1;
        }

        public AbstractLazyIoList<E>.BlockCursor next() {
            // Prefetching starts only after the chain has moved more than two blocks from where it
            // began; the prefetcher covers all following blocks and is passed to every later
            // cursor in the chain.
            if (prefetcher == null && 2 < blockIndex - blockIteratorStart &&
                    // We do no prefetching if iterating up to this block takes more
                    // than 200 ms

                    System.currentTimeMillis() - blockCreationTime < 200 &&
                    // We do no prefetching if the next block has not been stored
                    // to disk
                    lazyReferencesToBlocks.get(blockIndex + 1).exists()) {
                prefetcher = LazyReferencePrefetch.getPrefetcher(lazyReferencesToBlocks.subList(blockIndex + 1,
                        lazyReferencesToBlocks.size()));
            }
            // The next block's offset is this offset plus this block's current size.
            return new BlockCursor(blockIndex + 1, blockOffset + blockSizeHolder.n, prefetcher, blockIteratorStart);
        }

        public boolean hasPrev() {
            return blockIndex > 0;
        }

        /**
         * For backward travel the references before this block are reversed, so the prefetcher
         * loads them nearest first.
         */
        public AbstractLazyIoList<E>.BlockCursor prev() {
            if (prefetcher == null && 2 < blockIteratorStart - blockIndex &&
                    // We do no prefetching if iterating up to this block takes more
                    // than 200 ms
                    System.currentTimeMillis() - blockCreationTime < 200 &&
                    // We do no prefetching if the previous block has not been stored
                    // to disk
                    lazyReferencesToBlocks.get(blockIndex - 1).exists()) {
                final List<LazyReference<AbstractLazyIoListBlock<E>>> lazyRefs = new ArrayList<LazyReference<AbstractLazyIoListBlock<E>>>(
                        lazyReferencesToBlocks.subList(0, blockIndex));
                Collections.reverse(lazyRefs);
                prefetcher = LazyReferencePrefetch.getPrefetcher(lazyRefs);
            }
            return new BlockCursor(blockIndex - 1, blockOffset - getBlockSize(blockIndex - 1), prefetcher, blockIteratorStart);
        }

        public boolean containsIndex(final int index) {
            return 0 <= index - blockOffset && index - blockOffset < blockSizeHolder.n;
        }

        public boolean containsIndexIncludeEnd(final int index) {
            // Also accepts index size when this block ends the list: with sizes [10,5] and size
            // 15, the cursor on block 1 accepts 15 but the one on block 0 does not.
            return index == size && blockOffset + blockSizeHolder.n == size || containsIndex(index);
        }

        public E get(final int index) {
            return block.get(index - blockOffset);
        }

        public int size() {
            return block.size();
        }

        public int indexOf(final Object o) {
            final int index = block.indexOf(o);
            if (0 <= index) {
                return index + blockOffset;
            }
            return -1;
        }

        public int lastIndexOf(final Object o) {
            final int index = block.lastIndexOf(o);
            if (0 <= index) {
                return index + blockOffset;
            }
            return -1;
        }

        public void checkIn() {
            lazyReference.checkIn(block);
        }

        public E set(final int index, final E element) {
            return block.set(index - blockOffset, element);
        }

        /**
         * Overwrites positions where [start, end) overlaps this block, while new objects remain,
         * lowering both counters per element; the old elements go to oldObjects when it is
         * non-null.
         */
        private void replace(final int start, final int end, final Iterator<? extends E> newObjectsIterator,
                final Collection<? super E> oldObjects, final SingleInt objectsToAdd, final SingleInt objectsToRemove) {
            int blockStart = Math.max(start - blockOffset, 0);
            int blockEnd = Math.min(end - blockOffset, block.size());

            while (blockStart < blockEnd && newObjectsIterator.hasNext()) {
                // Replace objects that are in both sets of objects
                // with the common ones
                final E oldObject = block.set(blockStart, newObjectsIterator.next());
                if (oldObjects != null) {
                    oldObjects.add(oldObject);
                }
                blockStart++;
                objectsToAdd.n--;
                objectsToRemove.n--;
            }

            lazyReference.checkIn(block);
        }

        /**
         * Inserts new objects at a global index in this block and returns the elements pushed past
         * maxBlockSize; these are added back to objectsToAdd because they still need a place.
         */
        private List<E> add(final int index, final Iterator<? extends E> newObjectsIterator, final SingleInt objectsToAdd) {
            // Nothing is inserted when the local index equals maxBlockSize, when the iterator is
            // empty or when the counter is zero; the caller then gets an empty list.
            if (index - blockOffset != maxBlockSize && newObjectsIterator.hasNext() && objectsToAdd.n != 0) {
                /*
                 * There's room for more objects in this block. Insert new objects
                 * at the index until the block is full; objects pushed beyond the
                 * max block size are returned.
                 */
                final List<E> newOnBlock = new ArrayList<E>();
                // New objects are capped at maxBlockSize minus the local index, which can still
                // push existing tail elements past the limit; those are cut off below.
                while (newObjectsIterator.hasNext() && index - blockOffset + newOnBlock.size() < maxBlockSize) {
                    newOnBlock.add(newObjectsIterator.next());
                }
                block.addAll(index - blockOffset, newOnBlock);
                blockSizeHolder.n += newOnBlock.size();
                objectsToAdd.n -= newOnBlock.size();

                final List<E> excessOldObjects;
                if (maxBlockSize < block.size()) {
                    excessOldObjects = new ArrayList<E>(deleteRange(block, maxBlockSize, block.size()));
                    blockSizeHolder.n -= excessOldObjects.size();
                    objectsToAdd.n += excessOldObjects.size();
                } else {
                    excessOldObjects = Collections.emptyList();
                }

                lazyReference.checkIn(block);
                return excessOldObjects;
            }
            return Collections.emptyList();
        }

        /**
         * Appends objects until the block is full or the iterator is empty; a full block or an
         * empty iterator returns without checking in.
         */
        private void fill(final Iterator<? extends E> newObjectsIterator, final SingleInt objectsToAdd) {
            if (block.size() == maxBlockSize || !newObjectsIterator.hasNext()) {
                return;
            }
            // fill in blocks
            while (block.size() < maxBlockSize && newObjectsIterator.hasNext()) {
                block.add(newObjectsIterator.next());
                blockSizeHolder.n++;
                objectsToAdd.n--;
            }

            lazyReference.checkIn(block);
        }

        private void remove(final int start, final int end, final Collection<? super E> oldObjects,
                final SingleInt objectsToRemove) {
            // Deletes the overlap of [start, end) with this block, collects the removed elements
            // into oldObjects when given, and lowers the size holder and the remaining count by
            // the same number.
            int blockStart = Math.max(start - blockOffset, 0);
            int blockEnd = Math.min(end - blockOffset, block.size());

            final List<E> deleted = deleteRange(block, blockStart, blockEnd);

            if (oldObjects != null) {
                oldObjects.addAll(deleted);
            }

            blockSizeHolder.n -= (blockEnd - blockStart);
            objectsToRemove.n -= (blockEnd - blockStart);
            lazyReference.checkIn(block);
        }

        @Override
        public String toString() {
            return "BlockCursor[" + blockIndex + ", " + blockSizeHolder + "]";
        }
    }

    /*
     * Methods for implementing the LazyReferenceUser interface
     */

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // Returns the block reference list itself through a raw cast, so callers see later changes
        // to it.
        return (List) lazyReferencesToBlocks; // raw type
    }

    @Override
    public final LazyReference<?> getLazyReferenceParent() {
        return lazyReferenceParent;
    }

    @Override
    public final void setLazyReferenceParent(final LazyReference<?> lazyReferenceParent) {
        this.lazyReferenceParent = lazyReferenceParent;
    }

    @Override
    public final String toString() {
        return "AbstractLazyIoList[" + size + ", " + blockSizes + "]";
    }

    protected abstract AbstractLazyIoListBlock<E> createBlock(LazyReference<AbstractLazyIoListBlock<E>> lr);

    protected abstract AbstractLazyIoListBlock<E> createBlock(LazyReference<AbstractLazyIoListBlock<E>> lr,
            final int sizeHint);

    protected abstract AbstractLazyIoListBlock<E> createPerishableBlock(LazyReference<AbstractLazyIoListBlock<E>> reference);

    /**
     * Finds the reference by a linear search and sums the sizes of the blocks before it; -1 if it
     * does not belong to this list.
     */
    protected final int getOffset(final LazyReference<AbstractLazyIoListBlock<E>> reference) {
        final int index = lazyReferencesToBlocks.indexOf(reference);
        if (index < 0) {
            return -1;
        }
        int result = 0;
        for (int i = 0; i < index; i++) {
            result += getBlockSize(i);
        }
        return result;
    }

    /**
     * External methods for io
     */
    protected final void restoreStateLazyIoList(final AbstractLazyIoListValue value) {
        // Rebuilds both parallel lists from the stored arrays, index by index, giving each
        // reference its stored unique id and id; the blocks themselves are loaded later on demand.
        maxBlockSize = value.maxBlockSize;
        size = value.size;
        final int n = value.blockSizes.length;
        lazyReferencesToBlocks = new ArrayList<>(n);
        blockSizes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            blockSizes.add(new SingleInt(value.blockSizes[i]));
            final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = createLazyReferenceToBlock(value.lazyReferenceUIDs[i]);
            lazyReference.setId(value.lazyReferenceIds[i]);
            lazyReferencesToBlocks.add(lazyReference);
        }
    }

    /**
     * Writes the layout into parallel arrays, where entry i describes block i;
     * restoreStateLazyIoList reads the same arrays back.
     */
    protected final void writeReplaceLazyIoList(final AbstractLazyIoListValue value) {
        value.maxBlockSize = maxBlockSize;
        value.size = size;
        final int n = blockSizes.size();
        value.blockSizes = new int[n];
        value.lazyReferenceUIDs = new String[n];
        value.lazyReferenceIds = new int[n];
        for (int i = 0; i < n; i++) {
            value.blockSizes[i] = getBlockSize(i);
            // Set lazy reference uids
            final LazyReference<AbstractLazyIoListBlock<E>> lazyReference = lazyReferencesToBlocks.get(i);
            value.lazyReferenceUIDs[i] = lazyReference.getUniqueId();
            value.lazyReferenceIds[i] = lazyReference.getId();
        }
    }

    /**
     * Checks out every block to print its contents, so all blocks are loaded.
     */
    String toLongString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lazyReferencesToBlocks.size(); i++) {
            final AbstractLazyIoListBlock<E> block = lazyReferencesToBlocks.get(i).checkOut();
            sb.append('\n').append(block.toString());
        }
        return "LazyIndexedClcContainer[" + size + ", " + blockSizes + sb.toString() + "]";
    }

    /**
     * Checks that both lists have the same length and at least one entry, that sizes add up to
     * size, that no non-last block exceeds the limit, that no two neighbours could be joined, that
     * a non-empty list has no empty block, and that each loaded block matches its recorded size.
     */
    void checkInvariant() {

        if (blockSizes.size() != lazyReferencesToBlocks.size()) {
            throw new AssertionError("blockSizes.size() != lazyReferencesToBlocs.size(): " + toLongString());
        }
        if (blockSizes.isEmpty()) {
            throw new AssertionError("Zero blocks: " + toLongString());
        }

        int sizeSum = 0;
        for (int i = 0; i < blockSizes.size(); i++) {
            sizeSum += getBlockSize(i);
        }
        if (sizeSum != size) {
            throw new AssertionError("Size sum invariant violated: " + toLongString());
        }

        for (int i = 0; i < blockSizes.size() - 1; i++) {
            final int blockSize = getBlockSize(i);
            if (maxBlockSize < blockSize) {
                throw new AssertionError("Maximum block size invariant violated: " + toLongString());
            }
            final int nextBlockSize = getBlockSize(i + 1);
            // With a limit of 10, neighbours of sizes 4 and 5 fail because joinBlocks would merge
            // them; 4 and 6 pass.
            if (blockSize + nextBlockSize < maxBlockSize) {
                throw new AssertionError("Minimum block size invariant violated: " + toLongString());
            }
        }

        for (int i = 0; i < blockSizes.size(); i++) {
            if (getBlockSize(i) == 0 && size != 0) {
                throw new AssertionError("Empty block in non-empty container: " + toLongString());
            }
        }

        for (int i = 0; i < lazyReferencesToBlocks.size(); i++) {
            final AbstractLazyIoListBlock<E> block = lazyReferencesToBlocks.get(i).checkOut();
            if (block.size() != getBlockSize(i)) {
                throw new AssertionError("Actual block size differs from blockSizes at index " + i + ": " + toLongString());
            }
        }
    }

    private void sort(final E[] array, final IoListSortInput<E> sortListInput) {
        final Comparator<? super E> cmp = sortListInput.getComparator();
        // Arrays.sort with a comparator is stable; when stability is not required the array is
        // sorted with Arrays.parallelSort, run as a task of SORT_POOL.
        if (sortListInput.isMustBeStable()) {
            Arrays.sort(array, cmp);
        } else {
            SORT_POOL.invoke(ForkJoinTask.adapt((Runnable) () -> Arrays.parallelSort(array, cmp)));
        }
    }

    /**
     * Pool from Platform in which unstable in-memory sorts are invoked.
     */
    private static final ForkJoinPool SORT_POOL = Platform.getCommonForkJoinPool();
}
