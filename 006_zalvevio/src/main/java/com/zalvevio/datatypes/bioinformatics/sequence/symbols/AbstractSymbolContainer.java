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
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An abstract implementation of SymbolContainer which keeps short sequences in a single byte array and longer ones
 * in SubSymbolContainer instances.
 * With subcontainers, "insert symbols at position X" doesn't require copying the data "behind" the insert point
 * (only the affected subcontainer is copied).
 */
public abstract class AbstractSymbolContainer implements SymbolContainer {


    /**
     * Sequences up to 2 * SUB_BLOCK_LENGTH (2,000,000) symbols stay in one array. Longer ones are
     * cut into blocks of that size; later edits merge blocks under 500,000 and split blocks over
     * 2,000,000.
     */
    static final int SUB_BLOCK_LENGTH = 1000000;
    private int length;
    /**
     * A null value switches the container to subcontainer mode: every read path tests it first and
     * otherwise uses subContainers. It is transient because writeReplace stores it packed.
     */
    protected transient byte[] fastAccessSymbols = new byte[0];
    protected SortedSet<SubSymbolContainer> subContainers;

    public AbstractSymbolContainer() {
        length = 0;
    }

    /**
     * Initialize the fields of the class from the provided byte array<br>
     * May be overwritten to initialize the container based on another kind of data
     * @param symbols the byte-coded symbols
     * @param forceSubContainers used to ensure that we don't have a mixture of fast access sequence and subcontainers.
     */
    protected void initialize(byte[] symbols, boolean forceSubContainers) {
        length = symbols.length;

        // Small sequences are packed simply in one byte array
        if(forceSubContainers || symbols.length > SUB_BLOCK_LENGTH*2) {
            fastAccessSymbols = null;
            subContainers = new TreeSet<SubSymbolContainer>();
            int added = 0;
            byte[] subSymbols;
            while(added < length) {
                if(symbols.length - added <= SUB_BLOCK_LENGTH *2) { // Copy everything if the rest fits in one block
                    subSymbols = new byte[symbols.length-added];
                }
                else {
                    subSymbols = new byte[SUB_BLOCK_LENGTH *2];
                }
                System.arraycopy(symbols, added, subSymbols, 0, subSymbols.length);

                SubSymbolContainer ssc = createContainer(subSymbols);
                ssc.setStart(added);
                subContainers.add(ssc);
                added+=subSymbols.length;
            }
        }
        else {
            // The caller's array is cloned, so later changes to it do not reach this container.
            fastAccessSymbols = (byte[]) symbols.clone();
        }
    }

    /**
     * Returns an empty key container starting at the given position, used to look up subcontainers in the sorted set
     * @param start the position
     * @return the key container
     */
    SubSymbolContainer getKey(int start) {
        // Lookups rely on the end-position ordering: with an empty key, tailSet(getKey(p)) begins
        // at the first container whose end is at least p, which may be one ending exactly at p.
        MemorySubSymbolContainer ssc = new MemorySubSymbolContainer();
        ssc.setStart(start);
        return ssc;
    }

    public int getLength() {
        return length;
    }

    /**
     * Fills the destination array with the symbols in the given interval of this.
     * The array is filled starting at offset, and the symbol at startPos is places in destination[offset].
     *
     * @param startPos the position of the first symbol to fetch
     * @param endPos the position of the first symbol that will NOT be fetched
     * @param destination the array in which the symbols will be placed
     * @param offset the offset into destination where the first symbol will be placed
     */
    public void fillSymbols(int startPos, int endPos, byte[] destination, int offset) {

        if (endPos < startPos) {
            throw new IllegalArgumentException("endPos (" + endPos + ") before startPos (" + startPos + ')');
        }
        if (startPos < 0 || length < endPos) {
            throw new IndexOutOfBoundsException("startPos (" + startPos + ") and/or endPos (" + endPos
                    + ") outside valid interval [0.." + length + ']');
        }
        // offset may equal destination.length, which is valid only for an empty interval; the next
        // check enforces that.
        if (offset < 0 || destination.length < offset) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") outside valid interval [0.." + destination.length + ']');
        }
        if (endPos - startPos > destination.length - offset) {
            throw new IllegalArgumentException("not room for " + (endPos - startPos) + " symbols in array of length " + destination.length +
                    " starting at offset " + offset);
        }
        if (startPos == endPos) {
            return; // nothing to do
        }
        if (fastAccessSymbols != null) {
            System.arraycopy(fastAccessSymbols, startPos, destination, offset, endPos - startPos);
        } else { // handle subcontainers
            // Subcontainers are contiguous, so after the first one every copy starts at source
            // offset 0. Example: blocks [0,2,000,000) and [2,000,000,4,000,000) with interval
            // 1,500,000..2,500,000 copy 500,000 from offset 1,500,000, then 500,000 from offset 0.
            // A block ending exactly at startPos contributes a zero-length copy.
            final SortedSet<SubSymbolContainer> tail = subContainers.tailSet(getKey(startPos));
            int dstOffset = offset;
            int srcOffset = startPos;
            for (Iterator<SubSymbolContainer> it = tail.iterator(); it.hasNext() && dstOffset < offset + endPos - startPos;) {
                final SubSymbolContainer ct = it.next();
                final int count;
                srcOffset -= ct.getStart();
                final byte[] source = ct.getSymbols();
                count = Math.min(source.length - srcOffset, offset + endPos - startPos - dstOffset);
                System.arraycopy(source, srcOffset, destination, dstOffset, count);
                dstOffset += count;
                srcOffset = ct.getStart() + ct.getLength();
            }
        }

    }

    /**
     * Returns an iterator over the symbols in this.
     *
     * @return the iterator
     */
    public final BulkByteIterator getSymbolIterator() {
        return getSymbolIterator(0, length);
    }

    /**
     * Returns an iterator over symbols within an interval this.
     *
     * @param startpos the position of the first symbol in the iterator
     * @param endpos   the position after the last symbol in the iterator
     * @return the iterator
     */
    public final BulkByteIterator getSymbolIterator(int startpos, int endpos) {
        if (fastAccessSymbols != null) {
            return new ByteArrayIterator(fastAccessSymbols, startpos, endpos);
        }
        // A null alphabet tells SymbolIterator to return raw symbols instead of residue indices.
        return new SymbolIterator(null, startpos, endpos);
    }

    /**
     * Returns an iterator over the residue indices of the symbols in this.
     * This is equal to getResidueIterator(0,getLength()).
     *
     * @param alphabet the alphabet used to determine the residue index
     * @return the iterator
     */
    public final BulkByteIterator getResidueIterator(final Alphabet alphabet) {
        return getResidueIterator(alphabet, 0, length);
    }

    /**
     * Returns an iterator over the residue indices of the symbols within an interval this.
     *
     * @param alphabet the alphabet used to determine the residue index
     * @param startpos the position of the first symbol in the iterator
     * @param endpos   the position after the last symbol in the iterator
     * @return the iterator
     */
    public final BulkByteIterator getResidueIterator(final Alphabet alphabet, int startpos, int endpos) {
        if (fastAccessSymbols != null) {
            // Residue indices are computed per symbol at read time through the alphabet.
            return new AbstractMappedByteArrayIterator(fastAccessSymbols, startpos, endpos) {
                @Override
                protected byte map(byte original) {
                    return alphabet.getResidueIndex(original);
                }

            };
        }
        return new SymbolIterator(alphabet, startpos, endpos);
    }

    /**
     * Returns an iterator over the symbols in this, in reverse order of that in #getSymbolIterator().
     * The first call of next() returns the get(length()-1), and the result of the 'getLength()'th' call to next() is get(0).
     *
     * @return the iterator
     */
    public final BulkByteIterator getReverseSymbolIterator() {
        if (fastAccessSymbols != null) {
            return new ReverseByteArrayIterator(fastAccessSymbols);
        }
        return new ReverseSymbolIterator();
    }


    /**
     * Replaces the symbols from start (inclusive) to end (exclusive) with the given bytes.
     * This method is a generalization of insert, delete and replace.
     * To replace everything after start, use end = length,
     * to insert new symbols, specify start=end,
     * to delete, specify symbolsStart=symbolsEnd.
     *
     * @param start the start position (inclusive), from which elements are replaced.
     * @param end the end position (exclusive), up to which elements are replaced.
     * @param symbols the replacement symbols.
     * @param symbolsStart the first symbol index to replace with
     * @param symbolsEnd the index after the last symbol index to replace with
     */
    public void replaceSymbols(int start, int end, byte symbols[], int symbolsStart, int symbolsEnd) {

        // Filling an empty container with a whole array goes through initialize, so a large first
        // load is split into blocks directly. In this method, this is also the only way a
        // container in subcontainer mode returns to a single array.
        if (length == 0 && start == 0 && end == 0 && symbolsStart == 0 && symbolsEnd == symbols.length) {
            initialize(symbols, false);
        } else if (start == 0 && end == length && symbols.length == 0 && symbolsStart == 0 && symbolsEnd == 0) {
            length = 0;
            if (fastAccessSymbols != null) {
                fastAccessSymbols = new byte[0];
            } else {
                for (Iterator<SubSymbolContainer> it = subContainers.iterator(); it.hasNext(); ) {
                    final AbstractSubSymbolContainer ssc = (AbstractSubSymbolContainer) it.next();
                    ssc.delete();
                    it.remove();
                }
            }
        } else {
            if (start < 0 || end < start || length < end || symbolsStart < 0 || symbolsEnd < symbolsStart || symbols.length < symbolsEnd) {
                throw new IllegalArgumentException("start = '"
                        + start + "', end = '"
                        + end + ", length = '"
                        + length + "', symbols.length = '"
                        + symbols.length + "', symbolsStart = '"
                        + symbolsStart + "', symbolsEnd = '"
                        + symbolsEnd + "'");
            }

            // Example: length 10, replacing [2,5) with 4 symbols gives 10 + 4 - 3 = 11.
            final int newLength = length + (symbolsEnd - symbolsStart) - (end - start);

            // If small: Fast Access Symbols
            if (fastAccessSymbols != null && newLength <= SUB_BLOCK_LENGTH *2) {
                final byte[] newSymbols = new byte[newLength];
                // Three copies are made: the prefix before start, the replacement, and the suffix
                // from end, shifted by the size change.
                System.arraycopy(fastAccessSymbols, 0, newSymbols, 0, start);
                System.arraycopy(symbols, symbolsStart, newSymbols, start, symbolsEnd - symbolsStart);
                System.arraycopy(fastAccessSymbols, end, newSymbols, start + symbolsEnd - symbolsStart, length - end);
                fastAccessSymbols = newSymbols;
                length = newLength;
            } else { // If large or already populated with sub containers

                // A) Handle relevant sub-containers
                if (fastAccessSymbols != null) { // Convert fas to sub-containers
                    // Converting keeps length, since the whole current array is passed in.
                    initialize(fastAccessSymbols, true);
                }

                int currentSymbolsStart = symbolsStart;
                // The lookups below need at least one container, for example after a clear or a
                // forced empty initialize left the set empty.
                if (subContainers.size() == 0) {
                    final SubSymbolContainer ssc = createContainer();
                    ssc.setStart(0);
                    subContainers.add(ssc);
                }
// add new subsymbol container at the end if necessary
                SortedSet<SubSymbolContainer> set;
                set = subContainers.tailSet(getKey(start));
                // An append that would grow the last block past SUB_BLOCK_LENGTH (1,000,000 here,
                // not 2,000,000) goes into a new block instead. Smaller appends fall through and
                // extend the last block.
                if (start == length) { // add new subcontainer at the end
                    SubSymbolContainer ssc = set.last();
                    int diff = symbolsEnd - currentSymbolsStart;
                    if (ssc.getLength() + diff > SUB_BLOCK_LENGTH) { // we have to create a new container
                        SubSymbolContainer ssc2 = createContainer();
                        ssc2.setStart(start);
                        ssc2.replaceSymbols(0, 0, symbols, currentSymbolsStart, symbolsEnd);
                        subContainers.add(ssc2);
                        length += diff;
                        rearrangeSubContainers(); // thereby update the set
                        return; // done!
                    }
                }

                // the start position changes in the subcontainers with every insert/remove
                int currentStart = start;
                // diff is the size change made in the previous container, and oldDiff is the sum
                // over all earlier ones. Each container is shifted by oldDiff only after it has
                // been edited, so all positions in this loop stay in pre-edit coordinates.
                int diff = 0;
                int oldDiff = diff;
                for (Iterator<SubSymbolContainer> i = set.iterator(); i.hasNext();) {
                    final SubSymbolContainer ssc = i.next();
                    oldDiff += diff;
                    int currentEnd = ssc.getStart() + ssc.getLength();
                    // Containers ending at or before start are skipped, except the last one, which
                    // receives appends at the very end.
                    if (start >= currentEnd && i.hasNext()) {
                        continue;
                    }
                    if (end < currentEnd) {
                        currentEnd = end;
                    }
                    // This always equals symbolsEnd, so the whole replacement goes into the first
                    // affected container; later ones only lose their part of [start, end).
                    final int currentSymbolsEnd = currentSymbolsStart + (symbolsEnd - currentSymbolsStart);
                    // Containers starting after end keep their data and are only shifted.
                    if (ssc.getStart() <= end) {
                        replaceSubSymbols(ssc, currentStart, currentEnd, symbols, currentSymbolsStart, currentSymbolsEnd);

                        diff = (currentSymbolsEnd - currentSymbolsStart) - (currentEnd - currentStart);
                        currentStart = currentEnd;
                        currentSymbolsStart = currentSymbolsEnd;
                        length += diff;
                    } else {
                        diff = 0; // means that the data didn't change.
                    }
                    final int saveStart = ssc.getStart();
                    ssc.setStart(saveStart + oldDiff);
                }

                // B) merge, split and drop subcontainers
                rearrangeSubContainers();
            }
        }
    }

    /**
     * Empty blocks are dropped. A block under 500,000 absorbs the whole next block; the last block
     * is never merged forward. A block over 2,000,000 is split at its middle, e.g. 2,400,000 at
     * start 0 becomes [0,1,200,000) and [1,200,000,2,400,000).
     */
    private void rearrangeSubContainers() {
        final List<SubSymbolContainer> newContainers = new ArrayList<SubSymbolContainer>();
        for (Iterator<SubSymbolContainer> i = subContainers.iterator(); i.hasNext();) {
            final AbstractSubSymbolContainer ssc = (AbstractSubSymbolContainer) i.next();
            final int len = ssc.getLength();
            if (len == 0) { // drop empty containers
                i.remove();
                ssc.delete();
            } else if (len < SUB_BLOCK_LENGTH /2 && i.hasNext() /*try to merge the next, not the last container*/) {
                final AbstractSubSymbolContainer ssc2 = (AbstractSubSymbolContainer) i.next();
                ssc.replaceSymbols(ssc.getLength(), ssc.getLength(), ssc2.getSymbols(), 0, ssc2.getLength());
                ssc2.delete();
                i.remove();
            }

            // split oversized containers in two
            if (len > SUB_BLOCK_LENGTH *2) {
                SubSymbolContainer ssc2 = createContainer();
                int mid = ssc.getStart() + ssc.getLength() / 2;
                ssc2.setStart(mid);
                ssc2.replaceSymbols(0, 0, ssc.getSymbols(), mid - ssc.getStart(), ssc.getLength());
                ssc.replaceSymbols(mid - ssc.getStart(), ssc.getLength(), new byte[0], 0, 0);
                newContainers.add(ssc2);
            }
        }

        // New halves are added after the loop because adding to a TreeSet while iterating over it
        // makes the iterator fail.
        subContainers.addAll(newContainers);
    }

    /**
     * Replaces a subinterval in the sub symbol container with new symbols.
     * @param ssc the subSymbolContainer
     * @param start the start position (inclusive), from which elements are replaced in the global coordinate system.
     * @param end the end position (exclusive), up to which elements are replaced in the global coordinate system.
     * @param symbols the replacement symbols.
     * @param symbolsStart the first symbol index to replace with
     * @param symbolsLength the index after the last symbol index to replace with
     */
    private void replaceSubSymbols(final SubSymbolContainer ssc, final int start, final int end, final byte[] symbols, final int symbolsStart, final int symbolsLength) {
        // Global positions become the container's own; e.g. 2,000,010 in a block starting at
        // 2,000,000 becomes 10. The last parameter is an end index, not a length.
        int tmpStart = start - ssc.getStart();
        int tmpEnd = end - ssc.getStart();
        ssc.replaceSymbols(tmpStart, tmpEnd, symbols, symbolsStart, symbolsLength);
    }


    protected abstract AbstractSubSymbolContainer createContainer();
    protected abstract AbstractSubSymbolContainer createContainer(byte[] symbols);
    protected abstract AbstractSubSymbolContainer createContainer(SubSymbolContainer subContainer);

    private class ReverseSymbolIterator extends AbstractBulkByteIterator {
        int nextPos;

        MovableByteIterator curReverseIterator;

        public ReverseSymbolIterator() {
            // An empty container leaves nextPos at 0, and hasNext then reports false through the
            // length test.
            if (getLength() > 0) {
                moveTo(getLength() - 1);
            }
        }

        private SubSymbolContainer getSubSymbolContainer(int position) {
            SortedSet<SubSymbolContainer> set = subContainers.tailSet(getKey(position));
            Iterator<SubSymbolContainer> it = set.iterator();
            SubSymbolContainer res = null;
            while (res == null && it.hasNext()) {
                res = it.next();
                // Skips a container ending exactly at position, which the end-ordered tailSet can
                // return first.
                if (res.getStart() + res.getLength() <= position) {
                    res = null;
                }
            }
            return res;
        }

        public void moveTo(int position) {
            SubSymbolContainer ssc = getSubSymbolContainer(position);
            curReverseIterator = ssc.getReverseSymbolIterator();
            // The inner iterator works in the container's own coordinates.
            curReverseIterator.moveTo(position - ssc.getStart());
            nextPos = position;
        }

        public int getPosition() {
            return nextPos;
        }

        public boolean hasNext() {
            return !(nextPos < 0) && getLength() > 0;
        }

        public byte next() {
            // The inner iterator runs out after the first symbol of its container. nextPos is then
            // the last symbol of the previous container, which moveTo looks up.
            if (!curReverseIterator.hasNext()) {
                moveTo(nextPos);
            }
            nextPos--;
            return curReverseIterator.next();
        }
    }

    private class SymbolIterator extends AbstractBulkByteIterator {
        private final Alphabet alphabet;
        private final int startpos;
        private final int endpos;
        private int nextpos;

        private Iterator<SubSymbolContainer> setIterator = null;
        private int curIteratorStart;
        private int curIteratorEnd;
        private BulkByteIterator currentIterator = null;

        public SymbolIterator(Alphabet alph, int start, int end) {
            alphabet = alph;
            startpos = start;
            endpos = end;
            nextpos = start;
            // Only the set iterator is prepared here; the per-container iterator is created on
            // first use.
            final SortedSet<SubSymbolContainer> set = subContainers.tailSet(getKey(start));
            setIterator = set.iterator();
        }


        public void moveTo(int position) {
            // Both bounds start at 0, so the first call always takes the lookup. If the container
            // found ends exactly at position, its iterator starts exhausted and the next read
            // moves on. setIterator is left just after that container so reads continue in order.
            if (position < curIteratorStart || position >= curIteratorEnd) {
                final SortedSet<SubSymbolContainer> set = subContainers.tailSet(getKey(position));
                setIterator = set.iterator();
                final SubSymbolContainer ssc = setIterator.next();
                currentIterator = (alphabet == null) ? ssc.getSymbolIterator() : ssc.getResidueIterator(alphabet);
                curIteratorStart = ssc.getStart();
                curIteratorEnd = ssc.getStart() + ssc.getLength();
            }
            currentIterator.moveTo(position - curIteratorStart);
            nextpos = position;
        }

        /**
         * {@inheritDoc}
         */
        public int getPosition() {
            return nextpos;
        }

        @Override
        public int fill(byte[] buffer, int offset, int count) {
            if (currentIterator == null) {
                moveTo(startpos);
            }
            // never fill beyond the end position of this iterator
            final int maxFilled = Math.min(count, endpos - nextpos);
            int filled = 0;
            while (filled < maxFilled && (currentIterator.hasNext() || setIterator.hasNext())) {
                if (!currentIterator.hasNext()) {
                    final SubSymbolContainer ssc = setIterator.next();
                    currentIterator = (alphabet == null) ? ssc.getSymbolIterator() : ssc.getResidueIterator(alphabet);
                    curIteratorStart = ssc.getStart();
                    curIteratorEnd = ssc.getStart() + ssc.getLength();
                }
                filled += currentIterator.fill(buffer, offset + filled, maxFilled - filled);
            }
            nextpos += filled;
            return filled;
        }

        /**
         * {@inheritDoc}
         */
        public byte next() {
            // next() does not check endpos; callers rely on hasNext.
            if (currentIterator == null) {
                moveTo(startpos);
            }

            if (!currentIterator.hasNext()) {
                final SubSymbolContainer ssc = setIterator.next();
                currentIterator = (alphabet == null) ? ssc.getSymbolIterator() : ssc.getResidueIterator(alphabet);
                curIteratorStart = ssc.getStart();
                curIteratorEnd = ssc.getStart() + ssc.getLength();
            }
            nextpos++;
            byte b = currentIterator.next();
            return b;
        }

        public boolean hasNext() {
            if (currentIterator == null) {
                // Without this check, an empty container would make moveTo call next() on an empty
                // set iterator and throw NoSuchElementException.
                if (!setIterator.hasNext()) {
                    return false;
                }
                moveTo(startpos);
            }
            return nextpos < endpos && (currentIterator.hasNext() || setIterator.hasNext());
        }
    }


    public void writeReplace(SymbolContainerValue val) {
        val.length = length;
        // The set itself is handed over, not a copy, so the value and this container share the
        // same subcontainers.
        val.subContainers = subContainers;
        val.fastAccessSymbols = SymbolPacker.pack(fastAccessSymbols);
    }
                                              

    public void restoreState(SymbolContainerValue val) {
        length = val.length;
        fastAccessSymbols = SymbolPacker.unpack(val.fastAccessSymbols);
        subContainers = val.subContainers;
    }

    /**
     * Copies another container's mode and content, duplicating each subcontainer through
     * createContainer with its start kept. If checkStop throws InterruptedException, length is
     * already set and only some subcontainers have been added.
     */
    public void fastInitialize(AbstractSymbolContainer container, Activity activity) throws InterruptedException {
        length = container.length;
        if(container.fastAccessSymbols != null) {
            fastAccessSymbols = (byte[]) container.fastAccessSymbols.clone();
            activity.checkStop();
            activity.setProgress(1d);
        }
        else {
            fastAccessSymbols = null;
            subContainers = new TreeSet<SubSymbolContainer>();
            int numberOfContainers = container.subContainers.size();

            for (SubSymbolContainer subContainer : container.subContainers) {
                SubSymbolContainer ssc = createContainer(subContainer);
                ssc.setStart(subContainer.getStart());
                subContainers.add(ssc);
                activity.checkStop();
                activity.setProgress(subContainers.size(),numberOfContainers);
            }
            activity.setProgress(1d);
        }
    }

}
