package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolContainerValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds symbols in one of two forms: when bytes is non-null it is the whole sequence as one array;
 * when bytes is null, containers holds the blocks, each with its start position in the sequence as
 * its offset.
 */
public abstract class AbstractSymbolContainer implements SymbolContainer {
    protected transient byte[] bytes;
    protected SortedSet<SymbolBlock> containers;
    private int length;

    /**
     * Create an empty symbol container. After construction, the contained data can be filled by loading from a
     * SymbolContainerValue.
     */
    public AbstractSymbolContainer() {
        bytes = new byte[0];
        length = 0;
    }

    /**
     * Store symbols. Unless splitIntoBlocks is set, a sequence of at most 2000000 symbols is stored as a single
     * contiguous array. Otherwise, the symbols will be split into blocks of at most 2000000 symbols.
     *
     * @param symbols         the symbols to store
     * @param splitIntoBlocks true if the symbols should always be split into blocks
     */
    protected void storeSymbols(byte[] symbols, boolean splitIntoBlocks) {
        // The length is set before the split loop because the loop bound reads this field.
        length = symbols.length;
        // Example with splitting: 4500000 symbols become blocks at offsets 0, 2000000 and 4000000,
        // of 2000000, 2000000 and 500000 symbols. An empty array with splitIntoBlocks set leaves
        // containers empty.
        if (!splitIntoBlocks && symbols.length <= 2000000) {
            // Copy data out of original array
            bytes = symbols.clone();
        } else {
            bytes = null;
            containers = new TreeSet<SymbolBlock>();
            SymbolBlock container = null;
            byte[] containerSymbols = null;
            int symbolCount = 0;
            for (int i = 0; i < length; i = symbolCount) {
                if (symbols.length - symbolCount > 2000000) {
                    containerSymbols = new byte[2000000];
                } else {
                    containerSymbols = new byte[symbols.length - i];
                }
                System.arraycopy(symbols, symbolCount, containerSymbols, 0, containerSymbols.length);
                container = createContainer(containerSymbols);
                container.setOffset(symbolCount);
                containers.add(container);
                symbolCount = symbolCount + containerSymbols.length;
            }
        }
    }

    /**
     * The block returned here only serves as a lookup key for tailSet. It holds no symbols and is
     * never added to containers.
     */
    SymbolBlock createContainerAt(int position) {
        SymbolBlock block = new DefaultSubSymbolContainer();
        block.setOffset(position);
        return block;
    }

    @Override
    public int getLength() {
        return length;
    }

    /**
     * Fill an array of symbols from the position startPos (inclusive) to endPos (exclusive) into the byte array
     * symbols, starting at offset.
     *
     * @param startPos start position of symbols to fill - inclusive
     * @param endPos   end position of symbols to fill - exclusive
     * @param symbols  array of symbols to fill into
     * @param offset   offset of symbols
     */
    @Override
    public void fillSymbols(int startPos, int endPos, byte[] symbols, int offset) {
        // All argument checks run before the empty-interval return, so bad arguments throw even
        // when startPos equals endPos.
        if (endPos < startPos) {
            throw new IllegalArgumentException("endPos (" + endPos + ") before startPos (" + startPos + ")");
        }
        if(startPos < 0 || length < endPos) {
            throw new IndexOutOfBoundsException("startPos ("+startPos+") and/or endPos ("+endPos+
                                                ") outside valid interval [0.."+length+"]");
        }
        if(offset < 0 || symbols.length < offset) {
            throw new IndexOutOfBoundsException("offset ("+offset+") outside valid interval [0.."+symbols.length+"]");
        }
        if(endPos - startPos > symbols.length - offset) {
            throw new IllegalArgumentException("not room for "+(endPos-startPos)+" symbols in array of length "+symbols.length+" starting at offset "+offset);
        }
        if(startPos == endPos) {
            // Empty interval
            return;
        }
        if(bytes != null) {
            // All data are in the byte array - copy the range of data that is asked for over to symbols.
            System.arraycopy(bytes, startPos, symbols, offset, endPos-startPos);
        } else {
            // Only the first block visited may be entered part way. After it, remainingPos equals
            // the next block's offset, so blockOffset is 0. Example: for positions 1999998 to
            // 2000003 over blocks at 0 and 2000000, 2 symbols come from the first block and 3 from
            // the second.
            final SortedSet<SymbolBlock> blockIt = containers.tailSet(createContainerAt(startPos));
            int remainingPos = startPos;
            int pos = offset;
            // Iterate over the blocks...
            for(SymbolBlock block : blockIt) {
                if(pos >= offset+(endPos - startPos)) {
                    // Done.
                    break;
                }
                // Calculate offset into this block.
                final int blockOffset = remainingPos - block.getOffset();
                final byte[] blockSymbols = block.getSymbols();
                // Copies the rest of this block, or just what is still needed, whichever is less.
                final int bytesToCopy = Math.min(blockSymbols.length- blockOffset, offset + (endPos - startPos) - pos);
                System.arraycopy(blockSymbols, blockOffset, symbols, pos, bytesToCopy);
                remainingPos = block.getOffset() + block.getLength();
                // Calculate offset into output symbols
                pos += bytesToCopy;
            }
        }
    }

    /**
     * Get an iterator over all symbols in this symbol container.
     *
     * @return an iterator over all symbols in this symbol container.
     */
    @Override
    public final BulkByteIterator getSymbolIterator() {
        return getSymbolIterator(0, length);
    }

    /**
     * Get an iterator of symbols from start to end
     *
     * @param start the first symbol (i.e. first position)
     * @param end   last symbol (i.e. last position + 1)
     * @return an iterator of symbols from start to end
     */
    @Override
    public final BulkByteIterator getSymbolIterator(int start, int end) {
        // The iterator type follows the current storage form, so an iterator should not be kept
        // across a replaceSymbols call that switches forms.
        if (bytes != null) {
            return new ByteArrayIterator(bytes, start, end);
        } else {
            return new RangeSymbolIterator(null, start, end);
        }
    }

    /**
     * Get an iterator over all residues in this symbol container.
     *
     * @param alphabet the alphabet to map symbols to residues
     * @return an iterator over all residues in this symbol container
     */
    @Override
    public final BulkByteIterator getResidueIterator(final Alphabet alphabet) {
        return getResidueIterator(alphabet, 0, length);
    }

    /**
     * Get an iterator of symbols from start to end wrapping symbols into residues using the given alphabet.
     *
     * @param alphabet the alphabet to map symbols to residues
     * @param start    the first symbol (i.e. first position)
     * @param end      last symbol (i.e. last position + 1)
     * @return an iterator of symbols from start to end
     */
    @Override
    public final BulkByteIterator getResidueIterator(final Alphabet alphabet, final int start, final int end) {
        if (bytes != null) {
            return new AbstractMappedByteArrayIterator(bytes, start, end) {
                protected byte map(byte input) {
                    return alphabet.getResidueIndex(input);
                }
            };
        } else {
            return new RangeSymbolIterator(alphabet, start, end);
        }
    }

    /**
     * Get a iterator over the symbols in the container in reverse order
     *
     * @return a iterator over the symbols in the container in reverse order
     */
    @Override
    public final BulkByteIterator getReverseSymbolIterator() {
        if (bytes != null) {
            return new ReverseByteArrayIterator(bytes);
        }
        return new ReverseSymbolIterator();
    }

    /**
     * Walks the blocks from the last symbol back to position 0, looking up the block again each
     * time the current block iterator runs out.
     */
    private class ReverseSymbolIterator extends AbstractBulkByteIterator {
        int position;
        MovableByteIterator current;

        public ReverseSymbolIterator() {
            // An empty container gets no starting block, and hasNext then reports false.
            if (AbstractSymbolContainer.this.getLength() > 0) {
                moveTo(AbstractSymbolContainer.this.getLength() - 1);
            }
        }

        /**
         * Skips blocks that end at or before pos, so the block returned contains pos, or is null
         * when no block does.
         */
        private SymbolBlock findBlock(int pos) {
            Iterator<SymbolBlock> iter = containers.tailSet(createContainerAt(pos)).iterator();
            SymbolBlock block = null;
            while (block == null && iter.hasNext()) {
                block = iter.next();
                if (block.getOffset() + block.getLength() <= pos) {
                    block = null;
                }
            }
            return block;
        }

        @Override
        public void moveTo(int pos) {
            SymbolBlock block = findBlock(pos);
            current = block.getReverseSymbolIterator();
            current.moveTo(pos - block.getOffset());

            position = pos;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public boolean hasNext() {
            return position >= 0 && AbstractSymbolContainer.this.getLength() > 0;
        }

        @Override
        public byte next() {
            if (!current.hasNext()) {
                // The current block is used up, so position (already decremented) now lies in the
                // previous block.
                moveTo(position);
            }
            position--;
            return current.next();
        }
    }

    /**
     * With a null alphabet it yields raw symbols, otherwise residue indexes. The first block is
     * looked up lazily on first use.
     */
    private class RangeSymbolIterator extends AbstractBulkByteIterator {
        private final Alphabet alphabet;
        private final int start, end;
        private int position;
        private Iterator<SymbolBlock> blockIterator = null;
        private int blockStart, blockEnd;
        private BulkByteIterator currentIterator = null;

        RangeSymbolIterator(Alphabet alphabet, int start, int end) {
            this.alphabet = alphabet;
            this.start = start;
            this.end = end;
            position = start;
            blockIterator = containers.tailSet(createContainerAt(start)).iterator();
        }

        @Override
        public void moveTo(int pos) {
            // blockStart and blockEnd start at 0, so the first moveTo always looks up a block.
            // Later moves within the same block reuse its iterator.
            if (pos < blockStart || pos >= blockEnd) {
                blockIterator = containers.tailSet(createContainerAt(pos)).iterator();
                SymbolBlock block = blockIterator.next();
                currentIterator = alphabet == null ?
                        block.getSymbolIterator() :
                        block.getResidueIterator(alphabet);
                blockStart = block.getOffset();
                blockEnd = block.getOffset() + block.getLength();
            }
            currentIterator.moveTo(pos - blockStart);
            position = pos;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public int fill(byte[] output, int offset, final int length) {
            if (currentIterator == null) {
                moveTo(start);
            }
            // Never reads past end, even when the blocks go further.
            final int capacity = Math.min(length, end - position);
            int filled = 0;
            // One fill call can cross block boundaries, taking the next block whenever the current
            // one runs out.
            while (filled < capacity && (currentIterator.hasNext() || blockIterator.hasNext())) {
                if (!currentIterator.hasNext()) {
                    final SymbolBlock block = blockIterator.next();
                    currentIterator = alphabet == null ? block.getSymbolIterator() : block.getResidueIterator(alphabet);
                    blockStart = block.getOffset();
                    blockEnd = block.getOffset() + block.getLength();
                }
                filled += currentIterator.fill(output, offset + filled, capacity - filled);
            }
            position += filled;
            return filled;
        }

        @Override
        public byte next() {
            if (currentIterator == null) {
                moveTo(start);
            }
            if (!currentIterator.hasNext()) {
                final SymbolBlock block = blockIterator.next();
                currentIterator = alphabet == null ? block.getSymbolIterator() : block.getResidueIterator(alphabet);
                blockStart = block.getOffset();
                blockEnd = block.getOffset() + block.getLength();
            }
            position++;
            return currentIterator.next();
        }

        @Override
        public boolean hasNext() {
            if (currentIterator == null) {
                // With no blocks from start onwards, returning here avoids calling next on an
                // empty block iterator in moveTo.
                if (!blockIterator.hasNext()) {
                    return false;
                }
                moveTo(start);
            }
            return position < end && (currentIterator.hasNext() || blockIterator.hasNext());
        }
    }

    /**
     * Replace a range of symbols from start to end with symbols from symbolsStart to symbolsEnd in the array of input
     * symbols.
     *
     * @param start        the position where replacing should start (inclusive). Equal to first position where
     *                     existing symbol may be changed.
     * @param end          the position where replacing should stop (exclusive). start == end means that no existing
     *                     symbol will be changed, just new input symbols may be inserted.
     * @param symbols      the symbols to replace with
     * @param symbolsStart the first symbol to copy from symbols
     * @param symbolsEnd   the end (exclusive) of symbols to copy (the length of replaced symbols is thus symbolsEnd -
     *                     symbolsStart)
     */
    @Override
    public void replaceSymbols(int start, int end, byte[] symbols, int symbolsStart, int symbolsEnd) {
        // These two shortcuts run before the argument check. The first stores a whole new sequence
        // into an empty container, splitting it into blocks if it has more than 2000000 symbols.
        if (length == 0 && start == 0 && end == 0 && symbolsStart == 0 && symbolsEnd == symbols.length) {
            // Full replace!
            storeSymbols(symbols, false);
            return;
        }
        // A full delete matches only when symbols is an empty array. Every block is deleted from
        // storage as well as removed from the set.
        if (start == 0 && end == length && symbols.length == 0 && symbolsStart == 0 && symbolsEnd == 0) {
            // Full delete!
            length = 0;
            if (bytes != null)
                bytes = new byte[0];
            else {
                for (Iterator iter = containers.iterator(); iter.hasNext();) {
                    SubSymbolContainer container = (SubSymbolContainer) iter.next();
                    container.delete();
                    iter.remove();
                }
            }
            return;
        }
        if(! (0 <= start && start <= end && end <= length && 0 <= symbolsStart && symbolsStart <= symbolsEnd
                && symbols.length >= symbolsEnd) ) {
            throw new IllegalArgumentException("start = '" + start + "', end = '" + end +
                    ", length = '" + length + "', symbols.length = '" + symbols.length +
                    "', symbolsStart = '" + symbolsStart + "', symbolsEnd = '"+symbolsEnd+"'");
        }
        // Calculate length of result
        final int newLength = length + (symbolsEnd - symbolsStart) - (end - start);
        // Check whether the result will be small.
        if (bytes != null && newLength <= 2000000) {
            // If it is, just modify the array and be done with it!
            // Modify buffer.
            final byte[] newSymbols = new byte[newLength];
            // Copies the kept prefix, then the inserted symbols, then the kept suffix, which is
            // shifted by the change in length.
            System.arraycopy(bytes, 0, newSymbols, 0, start);
            System.arraycopy(symbols, symbolsStart, newSymbols, start, symbolsEnd-symbolsStart);
            System.arraycopy(bytes, end, newSymbols, start+symbolsEnd-symbolsStart, length - end);
            // Assign new array so the result is visible!
            bytes = newSymbols;
            // Fix length
            length = newLength;
            // We're done.
            return;
        } else {
            // If bytes is the current representation, store it to
            // block
            if (bytes != null) {
                // Once the result would exceed 2000000 symbols, the array form is given up for
                // blocks, even when some blocks would be small. rebalance merges small blocks
                // afterwards.
                storeSymbols(bytes, true);
            }
            // Loop variable
            int i = symbolsStart;

            // Require at least one container.
            if (containers.size() == 0) {
                // Splitting an empty array yields no blocks, and the loop below needs at least one
                // block to write into.
                final SymbolBlock newContainer = createContainer();
                newContainer.setOffset(0);
                containers.add(newContainer);
            }

            // Find relevant containers
            final SortedSet<SymbolBlock> tailset = containers.tailSet(createContainerAt(start));
            // When appending would grow the last block past 1000000 symbols, the new symbols get a
            // block of their own at the end instead.
            if (start == this.length) {
                SymbolBlock container = tailset.last();
                if (container.getLength() + (symbolsEnd - i) > 1000000) {
                    // append
                    SymbolBlock newContainer = createContainer();
                    newContainer.setOffset(start);
                    newContainer.replaceSymbols(0, 0, symbols, i, symbolsEnd);
                    containers.add(newContainer);
                    // update length and balance tree
                    length += (symbolsEnd - i);
                    rebalance();
                    return;
                }
            }
            int currentBlockStart = start;
            int lengthDelta = 0;
            // Accumulated change in length from the blocks handled so far
            int offsetDelta = lengthDelta;
            // All inserted symbols go into the first block the range touches. After that, i equals
            // symbolsEnd, so later blocks in the range only lose their part of start..end.
            for (Iterator<SymbolBlock> itr = tailset.iterator(); itr.hasNext();) {
                SymbolBlock currentBlock = itr.next();
                // offsetDelta gathers the length change of the blocks before this one, which is
                // the amount this block must move.
                offsetDelta += lengthDelta;
                int currentBlockEnd = currentBlock.getOffset() + currentBlock.getLength();
                // Blocks ending at or before start are skipped, except the last one, which takes
                // symbols appended at the very end.
                if((start >= currentBlockEnd) && itr.hasNext()) {
                    continue;
                }

                currentBlockEnd = end < currentBlockEnd ? end : currentBlockEnd;

                // Find end of range
                int endOfRange = i + (symbolsEnd - i);
                // A block that starts after end is not edited; it is only shifted.
                if (currentBlock.getOffset() <= end) {
                    // Perform replacement
                    replaceInBlock(currentBlock, currentBlockStart, currentBlockEnd, symbols, i, endOfRange);

                    // Update length delta
                    lengthDelta = endOfRange - i - (currentBlockEnd - currentBlockStart);
                    currentBlockStart = currentBlockEnd;
                    // Update index to symbols to keep in sync with blocks
                    i = endOfRange;
                    // Update number of symbols in sequence
                    length += lengthDelta;
                } else {
                    lengthDelta = 0;
                }
                // Shift the block by the change in length before it
                currentBlock.setOffset(currentBlock.getOffset() + offsetDelta);
            }
            // Now only the correct range in the containers are altered
            rebalance();
        }
    }

    /**
     * Perform a rebalancing by removing empty blocks, joining blocks with fewer than 500000 symbols with the following
     * block and splitting blocks with more than 2000000 symbols.
     */
    private void rebalance() {
        // New blocks from splits are collected here and added after the loop, since adding to the
        // TreeSet while iterating over it would throw ConcurrentModificationException.
        ArrayList<SymbolBlock> blocks = new ArrayList<SymbolBlock>();
        for (Iterator iter = containers.iterator(); iter.hasNext();) {
            SubSymbolContainer current = (SubSymbolContainer) iter.next();
            final int currentLength = current.getLength();
            if (currentLength == 0) {
                // Remove from collection and storage
                iter.remove();
                current.delete();
            } else if (currentLength < 500000 && iter.hasNext()) {
                // Join small blocks.
                // If the last block is too small it is not joined
                SubSymbolContainer next = (SubSymbolContainer) iter.next();
                current.replaceSymbols(current.getLength(), current.getLength(), next.getSymbols(), 0, next.getLength());
                next.delete();
                iter.remove();
            }

            // The test uses the length read before any join, so a block grown by a join in this
            // pass is not split in this pass.
            if (currentLength > 2000000) {
                // Split blocks
                SymbolBlock newBlock = createContainer();
                // Splits at the midpoint. Example: a block at offset 0 with 3000000 symbols keeps
                // 1500000, and a new block at offset 1500000 takes the other 1500000.
                int offset = current.getOffset() + current.getLength() / 2;
                newBlock.setOffset(offset);
                newBlock.replaceSymbols(0, 0, current.getSymbols(), (offset - current.getOffset()), current.getLength());
                current.replaceSymbols((offset - current.getOffset()), current.getLength(), new byte[0], 0, 0);
                blocks.add(newBlock);
            }
        }
        containers.addAll(blocks);
    }

    /**
     * Converts start and end from sequence positions to positions within the block. The local
     * length shadows the field.
     */
    private void replaceInBlock(SymbolBlock symbolBlock, int start, int end, byte[] symbols, int offset, int stopOffset) {
        int adjustedStart = start - symbolBlock.getOffset();
        int length = end - start;
        symbolBlock.replaceSymbols(adjustedStart, adjustedStart + length, symbols, offset, stopOffset);
    }

    protected abstract SubSymbolContainer createContainer();

    protected abstract SubSymbolContainer createContainer(byte[] symbols);

    protected abstract SubSymbolContainer createContainer(SymbolBlock symbolBlock);

    /**
     * Load symbol container state from given value.
     *
     * @param containerValue value to load from
     */
    public void loadFrom(SymbolContainerValue containerValue) {
        // The block set is taken by reference, so this container and containerValue share it
        // afterwards. saveTo does the same.
        length = containerValue.length;
        bytes = NucleotideCodec.decompress(containerValue.fastAccessSymbols);
        containers = containerValue.subContainers;
    }

    /**
     * Save symbol container state to given container value.
     *
     * @param containerValue value to save state to
     */
    public void saveTo(SymbolContainerValue containerValue) {
        containerValue.length = length;
        containerValue.subContainers = containers;
        containerValue.fastAccessSymbols = NucleotideCodec.compress(bytes);
    }

    /**
     * Copy symbols from another container.
     *
     * @param other    the other container to copy from
     * @param activity the activity to report to
     * @throws InterruptedException if the activity is stopped
     */
    public void copyFrom(AbstractSymbolContainer other, Activity activity) throws InterruptedException {
        length = other.length;
        if (other.bytes != null) {
            bytes = (byte[]) other.bytes.clone();
            activity.checkStop();
            activity.setProgress(1.0);
        } else {
            bytes = null;
            containers = new TreeSet<SymbolBlock>();
            // Progress is reported per block copied. Each copy keeps the source block's offset.
            int count = other.containers.size();

            for (final SymbolBlock fromBlock : other.containers) {
                final SymbolBlock toBlock = createContainer(fromBlock);
                toBlock.setOffset(fromBlock.getOffset());
                containers.add(toBlock);
                activity.checkStop();
                activity.setProgress(containers.size(), count);
            }
            activity.setProgress(1.0);
        }
    }
}
