/*
 * Encodes a stream of per-position alignment events (matches, deletes, done markers and
 * alignment-start markers) into a compact byte format, stores the bytes in a list of fixed-size
 * blocks, and replays them through iterators. Each event goes through writeEvent, which picks a
 * long form (marker 0xff, flags, position delta from the previous event, sub-position) or a short
 * form (one index byte into a 128-slot cache of recent position/sub-position pairs). The inner
 * Iterator keeps an identical cache and the same previous-position state, so it must read events
 * in exactly the order they were written. It also reads the outer collector's start and collect
 * flags, which decide which extra fields follow each event. allDone must run before
 * createIterator, because readers only see blocks that the output stream has already flushed.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Default implementation
 *
 */
public class PositionInfoCollectorImpl implements PositionInfoCollector {

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PositionInfoCollectorImpl");

    /**
     * Number of bytes per storage block; only the final block of a closed list may be shorter.
     */
    private final static int DEFAULT_BLOCK_SIZE = 500000;

    /**
     * Number of cache slots; it must stay a power of two so the mask gives a slot, and below 128
     * so a short-form index byte keeps its high bit clear and cannot be taken for the 253–255
     * marker bytes.
     */
    private final static int BUFFER_SIZE = 128;
    private final static int BUFFER_SIZE_MASK = BUFFER_SIZE - 1;
    /**
     * Stored codes must fit in three bits: 5 is written for a delete and for an alternative symbol
     * of -1, and 6 for an alternative of -2 and for done events.
     */
    private final static byte WRITE_SYMBOL_GAP = 5;
    private final static byte WRITE_SYMBOL_IGNORE = 6;
    /**
     * Same value as WRITE_SYMBOL_IGNORE, so a done event written with that symbol is reported by
     * the iterator's isDone.
     */
    final static byte EVENT_DONE =  6;
    /**
     * When the low three bits of a long-form flag byte equal 7, a second flag byte follows that
     * carries the real symbol plus the multi and alternative-symbol flags.
     */
    private final static byte EVENT_SPECIAL = 7;
    /**
     * Marker bytes from 253 up have the high bit set, which is how the iterator tells them apart
     * from short-form index bytes 0..127.
     */
    final static int LONG_FORM_SYMBOL = 255;
    final static int SCATTERED_ALIGNMENT_START_SYMBOL = 254;
    final static int BASIC_ALIGNMENT_START_SYMBOL = 253;
    /**
     * Iterator position values that mean "alignment start marker" rather than a real position; -1
     * means the stream is exhausted.
     */
    final static int POSITION_START_SCATTERED = -3;
    final static int POSITION_START_BASIC = -2;

    /** Range start */
    private int start;

    /** Range end */
    private int end;

    /** Output bytes */
    private BlockedByteIoListOutputStream outStream;

    /** Caches of earlier occurrences of positions */
    private int[] oldPositions;
    /**
     * Slot i holds the position and sub-position that short-form events may refer to; -1 in
     * oldPositions marks an empty slot, and only oldPositions is checked for emptiness.
     */
    private int[] oldSubPositions;

    /** Last position written */
    private int lastPosition;

    /** Collect read position and length */
    private boolean collectReadPositions;

    /** Collect alignment start and end */
    private boolean collectAlignEnds;

    /** Reference sequence length */
    private int referenceLength;

    /** Don't write last insert for a position */
    private boolean skipLastInsert;

    /** Output */
    private BlockedByteIoList content;

    /** Requirement information */
    private RequirementInfo basicRequirementInfo;
    /**
     * Each of the two decides whether its alignment-start marker is never written, written every
     * time, or written once per run of consecutive calls.
     */
    private RequirementInfo scatteredRequirementInfo;

    /** Status of last write to this collector */
    private WriteType lastWrite;

    @SuppressWarnings("unused")
    private PositionInfoCollectorImpl() {

    }

    /**
     * A new position range.
     */
    public PositionInfoCollectorImpl(int start, int end, boolean skipLastInsert, int referenceLength, boolean collectReadPositions, boolean collectAlignEnds, RequirementInfo basicRequirementInfo, RequirementInfo scatteredRequirementInfo) {
        this.start = start;
        this.end = end;
        this.skipLastInsert = skipLastInsert;
        this.collectReadPositions = collectReadPositions;
        this.collectAlignEnds = collectAlignEnds;
        this.referenceLength = referenceLength;
        this.basicRequirementInfo = basicRequirementInfo;
        this.scatteredRequirementInfo = scatteredRequirementInfo;
        // The iterator builds its own cache with the same size and empty value, and both must stay
        // in step.
        oldPositions = new int[BUFFER_SIZE];
        oldSubPositions = new int[BUFFER_SIZE];
        Arrays.fill(oldPositions, -1);
        // The first event's delta is taken from the range start, and the iterator begins from the
        // same start, so both must see the same value.
        lastPosition = start;
        content = new BlockedByteIoList();
        // Bytes go into content block by block; a block becomes readable only when it fills up or
        // the stream is closed.
        outStream = new BlockedByteIoListOutputStream(content, DEFAULT_BLOCK_SIZE);
    }

    /** {@inheritDoc}  */
    public int getStart() {
        return start;
    }

    /** {@inheritDoc}  */
    public int getEnd() {
        return end;
    }

    /** {@inheritDoc}  */
    public boolean skipLastInsert() {
        return skipLastInsert;
    }

    /**
     * Writes the m low-order bytes of a, least significant first; m of 0 writes nothing. Example:
     * a = 300, m = 2 writes 0x2C then 0x01, which readInt(2) reads back as 300.
     */
    private void writeInt(int a, int m) {
        for(int i = 0; i < m; ++i) {
            outStream.write(a & 255);
            a >>>= 8;
        }
    }

    /**
     * Variable-length code for non-negative values below 2^28: the high nibble of the first byte
     * gives the length (0xd for 2 bytes, 0xe for 3, 0xf for 4) and its low nibble holds the top
     * value bits. Negative or too-large values throw IllegalArgumentException.
     */
    private void writeFlexInt(int a) {
        if(a < 0)
            throw new IllegalArgumentException("Value should be non-negative");
        if(a < 0xd0)
            outStream.write(a);   // values below 0xd0 fit in a single byte
        else if(a < (1 << 12)) {
            outStream.write(0xd0 | (a >> 8));
            outStream.write(a & 255);
        } else if(a < (1 << 20)) {
            outStream.write(0xe0 | (a >> 16));
            outStream.write((a >> 8) & 255);
            outStream.write(a & 255);
        } else {
            // The first byte has only four free bits, so 28 bits is the largest value this format
            // can hold.
            if(a >= (1 << 28))
                throw new IllegalArgumentException("Value should be less than " + (1 << 28));
            outStream.write(0xf0 | (a >> 24));
            outStream.write((a >> 16) & 255);
            outStream.write((a >> 8) & 255);
            outStream.write(a & 255);
        }
    }

    /**
     * Returns the smallest byte count whose zero-extended value equals a, or 0 for a = 0. Example:
     * 255 gives 1, 256 gives 2, and any negative value gives 4, since with no shift the check
     * always holds.
     */
    private int getUnsignedByteCount(int a) {
        int shift = 32 - 8;
        if(a == 0)
            return 0;
        for(int i = 0; i < 4; ++i) {
            if(((a << shift) >>> shift) == a)
                return i + 1;
            shift -= 8;
        }
        throw new IllegalStateException("Shift error");
    }

    /**
     * Like getUnsignedByteCount but with sign extension, so deltas can be negative. Example: -1
     * gives 1, 127 gives 1, 200 gives 2 because 200 in one byte sign-extends to -56.
     */
    private int getSignedByteCount(int a) {
        int shift = 32 - 8;
        if(a == 0)
            return 0;
        for(int i = 0; i < 4; ++i) {
            if(((a << shift) >> shift) == a)
                return i + 1;
            shift -= 8;
        }
        throw new IllegalStateException("Shift error");
    }

    /**
     * Encodes one event. A null info marks a done event, which carries no flags, quality or
     * trailing fields. After the event bytes come the optional read-position and alignment-end
     * fields, written in the same order that Iterator.step reads them.
     */
    private void writeEvent(int position, int subPosition, PositionInfo info, byte symbol) {
        int index = -1;
        int multiCount = 1;
        boolean isConflict = false;
        boolean hasAltSyms = false;
        if(info != null) {
            isConflict = info.isConflict();
            multiCount = info.getRemainingAlignmentsAtPosition();
            // Alternative symbols are flagged when either one differs from the main symbol;
            // otherwise both are left out and the reader copies the main symbol into them.
            hasAltSyms = info.getSymbol() != info.getAlternativeSymbol1() || info.getSymbol() != info.getAlternativeSymbol2();
        }
        // A count of 1 means a single alignment; any other count is stored as count - 2 in one
        // byte, and the reader adds 2 back.
        boolean isMulti = multiCount != 1;

        // Example: position 130, sub-position -1 hashes to 129 & 127 = 1.
        int indexHash = (position + subPosition) & BUFFER_SIZE_MASK;
        // The short form is used only when the slot holds exactly this pair; a collision with
        // another pair falls back to the long form.
        if(oldPositions[indexHash] == position && oldSubPositions[indexHash] == subPosition)
            index = indexHash;
        if(index == -1) {
            // Long form: relative position and sub-position written explicitly
            int posByteCount = getSignedByteCount(position - lastPosition);
            // Sub-position is stored plus one, so the common -1 needs zero bytes.
            int subByteCount = getUnsignedByteCount(subPosition + 1);
            int countMode = 7;
            // The count modes have no zero-byte position, so a zero delta still costs one byte.
            if(posByteCount == 0) {
                posByteCount = 1;
            }
            // Only the pairs (1–4 position bytes, no sub bytes) and (1–3 position bytes, one sub
            // byte) have their own modes; anything else becomes 4 and 4 under mode 7.
            if(subByteCount > 1 || (posByteCount == 4 && subByteCount == 1)) {
                posByteCount = 4;
                subByteCount = 4;
            }
            // Mode 0–3 means 1–4 position bytes and no sub bytes; mode 4–6 means 1–3 position
            // bytes and one sub byte. Example: delta 300 with sub-position 0 gives 2 position
            // bytes, 1 sub byte, mode 5.
            if(subByteCount == 0) {
                countMode = posByteCount - 1;
            } else if(subByteCount == 1) {
                countMode = posByteCount + 3;
            }
            outStream.write(LONG_FORM_SYMBOL);
            // Write first byte, with compact flexible count size
            byte b = (byte)(symbol | (countMode << 5));
            if(info == null) {
                outStream.write(b);
            } else {
                // Setting the symbol bits to 7 (EVENT_SPECIAL) tells the reader that the real
                // symbol is in the next byte.
                if(isMulti || hasAltSyms)
                    b |= 0x7;
                if(info.isReverse())
                    b |= 0x8;
                if(isConflict)
                    b |= 0x10;
                outStream.write(b);
                if(isMulti || hasAltSyms) {
                    byte c = symbol;
                    if(isMulti)
                        c |= 0x8;
                    if(hasAltSyms)
                        c |= 0x10;
                    outStream.write(c);
                    if(isMulti)
                        outStream.write(multiCount - 2);
                    if(hasAltSyms) {
                        byte alt1 = info.getAlternativeSymbol1();
                        byte alt2 = info.getAlternativeSymbol2();
                        // Alternative symbols -1 and -2 are mapped to the 3-bit codes 5 and 6;
                        // alt1 takes bits 0–2 and alt2 bits 3–5 of one byte.
                        if(alt1 == -1)
                            alt1 = WRITE_SYMBOL_GAP;
                        else if(alt1 == -2)
                            alt1 = WRITE_SYMBOL_IGNORE;
                        if(alt2 == -1)
                            alt2 = WRITE_SYMBOL_GAP;
                        else if(alt2 == -2)
                            alt2 = WRITE_SYMBOL_IGNORE;
                        outStream.write(alt1 | (alt2 << 3));
                    }
                }
                // Quality is written for every event that has info; the reader skips it only for
                // the done symbol, which is written with null info.
                outStream.write(info.getQuality());
            }
            // Delta and sub-position + 1 use the byte counts already stored in the count mode, so
            // the reader can size its reads.
            writeInt(position - lastPosition, posByteCount);
            writeInt(subPosition + 1, subByteCount);
            if (info != null) {
                // Only the first pair to reach an empty slot is cached, and the iterator applies
                // the same rule; later pairs hashing there stay in long form until a done event
                // frees the slot.
                if (oldPositions[indexHash] == -1) {
                    oldPositions[indexHash] = position;
                    oldSubPositions[indexHash] = subPosition;
                }
            }
        } else {
            // The slot index alone replaces position and sub-position; it is always 0..127.
            outStream.write(indexHash);
            // Simple case with one flag byte: symbol plus the reverse bit. A done event (null
            // info) also lands here and writes just the done symbol.
            if (!isMulti && !isConflict && !hasAltSyms) {
                /* Reverse in bit 3rd position */
                byte b = symbol;
                if (info != null && info.isReverse()) {
                    b |= 0x8;
                }
                outStream.write(b);
            } else {
                // isMulti, isConflict and hasAltSyms can only be true when info is non-null, so
                // info is never null in this branch.
                byte b = symbol;
                if (info.isReverse()) {
                    b |= 0x8;
                }
                if (isConflict) {
                    b |= 0x10;
                }
                if (isMulti) {
                    b |= 0x20;
                }
                if (hasAltSyms) {
                    b |= 0x40;
                }
                outStream.write(b);
                if (isMulti) {
                    outStream.write(multiCount - 2);
                }
                if (hasAltSyms) {
                    byte alt1 = info.getAlternativeSymbol1();
                    byte alt2 = info.getAlternativeSymbol2();
                    if (alt1 == -1) {
                        alt1 = WRITE_SYMBOL_GAP;
                    } else if (alt1 == -2) {
                        alt1 = WRITE_SYMBOL_IGNORE;
                    }
                    if (alt2 == -1) {
                        alt2 = WRITE_SYMBOL_GAP;
                    } else if (alt2 == -2) {
                        alt2 = WRITE_SYMBOL_IGNORE;
                    }
                    outStream.write(alt1 | (alt2 << 3));
                }
            }
            // A done event on a cached pair frees its slot, and the iterator clears the same slot
            // when it reads the done symbol.
            if(info != null) {
                outStream.write(info.getQuality());
            } else {
                oldPositions[indexHash] = -1;
            }
        }
        // Updated for every event in either form, so the next long-form delta is relative to it;
        // alignment-start markers leave it unchanged.
        lastPosition = position;
        // Both values go through writeFlexInt, so each must be in 0..2^28-1 or the write throws.
        if(collectReadPositions && info != null) {
            writeFlexInt(info.getReadPosition());
            writeFlexInt(info.getReadLength());
        }
        if(collectAlignEnds && info != null) {
            // The distance back to the alignment start is made non-negative by adding the
            // reference length when the start lies after the position, as for an alignment that
            // wraps around the reference end.
            int p = position - info.getAlignmentStartPosition();
            if(p < 0)
                p += referenceLength;
            // The low bit carries the unaligned-start flag. Example: position 100, start 90,
            // unaligned start gives (10 << 1) | 1 = 21.
            p <<= 1;
            if(info.hasUnalignedStart())
                p |= 1;
            writeFlexInt(p);
            // The end distance uses the same layout with the unaligned-end flag; writeFlexInt
            // throws if the end lies before the position.
            p = (info.getAlignmentEndPosition() - position) << 1;
            if(info.hasUnalignedEnd())
                p |= 1;
            writeFlexInt(p);
        }
    }

    /** {@inheritDoc}  */
    public void handleMatch(int position, int subPosition, PositionInfo info) {
        // The match symbol comes from info and is written in three bits, so it must be below 5 to
        // be told apart from the gap, done and special codes.
        writeEvent(position, subPosition, info, info.getSymbol());
        lastWrite = WriteType.MATCH;
    }

    /** {@inheritDoc}  */
    public void handleDelete(int position, int subPosition, PositionInfo info) {
        // Deletes are written with the gap code 5, which the iterator turns into symbol -1.
        writeEvent(position, subPosition, info, WRITE_SYMBOL_GAP);
        lastWrite = WriteType.DELETE;
    }

    /** {@inheritDoc}  */
    public void scatteredAlignmentStart() {
        if(scatteredRequirementInfo == RequirementInfo.NOT_REQUIRED)
            return;
        // In first-time mode, consecutive scattered starts with no other write between them
        // produce a single marker byte.
        if(scatteredRequirementInfo == RequirementInfo.REQUIRED_FIRST_TIME && lastWrite == WriteType.SCATTERED)
            return;
        outStream.write(SCATTERED_ALIGNMENT_START_SYMBOL);
        lastWrite = WriteType.SCATTERED;
    }

    /** {@inheritDoc}  */
    public void basicAlignmentStart() {
        if(basicRequirementInfo == RequirementInfo.NOT_REQUIRED)
            return;
        // Same collapsing rule as for scattered starts, tracked through the shared lastWrite.
        if(basicRequirementInfo == RequirementInfo.REQUIRED_FIRST_TIME && lastWrite == WriteType.BASIC)
            return;
        outStream.write(BASIC_ALIGNMENT_START_SYMBOL);
        lastWrite = WriteType.BASIC;
    }

    /** {@inheritDoc}  */
    public void done(int position, int subPosition) {
        // Written as an event with no info, so it carries only the done symbol and position, and
        // it frees any cache slot holding that pair.
        writeEvent(position, subPosition, null, WRITE_SYMBOL_IGNORE);
        lastWrite = WriteType.DONE;
    }

    /** {@inheritDoc}  */
    public void allDone() {
        // Flushes the partial last block; until then its bytes are invisible to iterators and
        // missing from the size count.
        outStream.close();
    }

    /**
     * Create iterator.
     *
     * @return the newly created iterator
     */
    public PositionInfoIterator createIterator(int round) {
        // Each call opens a new input stream over the same blocks, so several iterators can replay
        // the content independently; round is passed on to the handler callbacks.
        return new Iterator(new BlockedByteIoListInputStream(content), round);
    }

    /**
     * Byte content stored as a list of blocks.
     */
    public static class BlockedByteIoList implements Serializable {
        private static final long serialVersionUID = -3613860767087210501L;
        /** List of blocks */
        DefaultIoList<byte[]> ioList;
        /** Size of final block */
        int lastBlockSize;

        /**
         * Construct a new instance.
         */
        public BlockedByteIoList() {
            ioList = new DefaultIoList<>(1);
            // Shared by writer and reader: while writing it is the fill count of the current
            // block, and after close it is the length of the last stored block.
            lastBlockSize = 0;
        }

        /**
         * Clean up.
         */
        public void cleanup() {
            // Releases the blocks held by the IO list.
            ioList.cleanup();
        }
    }


    /**
     * Reads the bytes of a blocked list.
     */
    public static class BlockedByteIoListInputStream extends InputStream {

        /** List of blocks */
        private BlockedByteIoList list;

        /** Index into block */
        private int currentBlockIndex;
        /** Current block number */
        private int currentBlockNo;
        /** Current block */
        private byte[] currentBlock;

        /**
         * Construct a new instance.
         */
        public BlockedByteIoListInputStream(BlockedByteIoList list) {
            this.list = list;
            // Starting at block -1 with no current block makes the first read load block 0.
            currentBlockNo = -1;
            currentBlockIndex = 0;
        }

        /** {@inheritDoc}  */
        public int read() throws IOException {
            // Moves to the next block when none is loaded yet, the current block is used up, or
            // the last block has been read up to lastBlockSize.
            if(currentBlock == null || currentBlockIndex >= currentBlock.length || currentBlockNo + 1 == list.ioList.size() && currentBlockIndex >= list.lastBlockSize) {
                // An empty list, or the end of the last block, returns -1 at once.
                if(currentBlockNo + 1 >= list.ioList.size())
                    return -1; // Done
                // Next block...
                ++currentBlockNo;
                currentBlockIndex = 0;
                currentBlock = list.ioList.get(currentBlockNo);
            }
            // Masking to 0..255 keeps a stored 0xff from reading as -1, which callers would take
            // for end of stream.
            return (int)currentBlock[currentBlockIndex++] & 255;
        }

        /** {@inheritDoc}  */
        public void close() throws IOException {
            // Free up
            currentBlock = null;
            // Dropping the block reference lets it be freed while the stream object is still held.
            super.close();
        }
    }

    /**
     * Writes bytes into a blocked list.
     */
    public static class BlockedByteIoListOutputStream extends OutputStream {

        /** List of blocks */
        private BlockedByteIoList list;

        /** Current block */
        private byte[] currentBlock;

        /** Block size */
        private int blockSize;

        /**
         * Construct a new instance.
         */
        public BlockedByteIoListOutputStream(BlockedByteIoList list, int blockSize) {
            this.list = list;
            this.blockSize = blockSize;
            currentBlock = null;
            // Resetting lastBlockSize starts the list over, so one list should have only one
            // writer.
            list.lastBlockSize = 0;
        }

        /**
         * A partial block is trimmed to its filled length before being stored, so the last stored
         * block is never longer than its content.
         */
        private void flushBlock() {
            if(currentBlock != null) {
                // Complete block
                if(list.lastBlockSize < blockSize)
                    currentBlock = Arrays.copyOf(currentBlock, list.lastBlockSize);
                list.ioList.add(currentBlock);
                currentBlock = null;
            }
        }

        /** {@inheritDoc}  */
        @Override
        public void write(int b) {
            // A full block is stored before the next byte is written, and a new block is only
            // allocated when a byte arrives, so no empty block is ever stored.
            if(list.lastBlockSize >= blockSize) {
                // Flush
                flushBlock();
                list.lastBlockSize = 0;
            }
            if(currentBlock == null)
                currentBlock = new byte[blockSize];
            currentBlock[list.lastBlockSize] = (byte)(b & 255);
            ++list.lastBlockSize;
        }

        /** {@inheritDoc}  */
        @Override
        public void close() {
            // A second close adds nothing, because currentBlock is already null after the first
            // flush.
            if(list.lastBlockSize > 0) {
                // Flush if we have to
                flushBlock();
            }
        }

        /**
         * Joins all blocks into one array, assuming every block but the last holds exactly
         * blockSize bytes; it needs at least one stored block.
         */
        byte[] getBuffer() {
            byte[] buf = new byte[size()];
            int c = 0;
            for (int i = 0; i < list.ioList.size() - 1; ++i) {
                System.arraycopy(list.ioList.get(i), 0, buf, c, blockSize);
                c += blockSize;
            }
            System.arraycopy(list.ioList.get(list.ioList.size() - 1), 0, buf, c, list.lastBlockSize);
            c += list.lastBlockSize;
            assert c == size();
            return buf;
        }

        public int size() {
            // Counts the final list block as holding lastBlockSize bytes, which matches the stored
            // content once close has flushed the last partial block.
            return (list.ioList.size() - 1) * blockSize + list.lastBlockSize;
        }

        public long sizeLong() {
            // With no stored block the formula gives (0 - 1) * blockSize, which the max clamps to
            // 0.
            return Math.max(0, (list.ioList.size() - 1) * blockSize + list.lastBlockSize);
        }
    }

    /**
     * Decodes events one at a time: step loads the next event into the fields, the getters expose
     * it, and handleNext passes it to a handler and then steps again.
     */
    private class Iterator implements PositionInfoIterator {
        /** Input */
        private InputStream stream;
        /** Next position */
        private int position;
        private int subPosition;
        private boolean isReverse;
        private boolean isConflict;
        private byte symbol;
        private byte altSymbol1, altSymbol2;
        private byte quality;
        private int remaining;
        /** Last done position */
        private int lastDone;
        /** Caches of earlier occurrences of positions */
        private int[] oldPositions;
        private int[] oldSubPositions;
        /** Last position read */
        private int lastPosition;
        /** Round number */
        private int round;
        /** Read position and length */
        private int readPosition, readLength;
        /** Aligned start and end */
        private int alignmentStartPosition;
        private int alignmentEndPosition;
        /** Unaligned start and end */
        private boolean hasUnalignedStart;
        private boolean hasUnalignedEnd;

        /**
         * Cache and lastPosition start exactly as the writer's did, and step preloads the first
         * event so hasNext is valid right away.
         */
        public Iterator(InputStream stream, int round) {
            this.stream = stream;
            this.round = round;
            oldPositions = new int[BUFFER_SIZE];
            oldSubPositions = new int[BUFFER_SIZE];
            Arrays.fill(oldPositions, -1);
            lastPosition = start;
            step();
        }

        /**
         * Little-endian read of m bytes, the reverse of writeInt; m of 0 returns 0.
         */
        private int readInt(int m) throws IOException {
            int value = 0;
            for(int i = 0; i < m; ++i)
                value |= stream.read() << (i * 8);
            return value;
        }

        /**
         * Reverse of writeFlexInt. Example: 0xD1, 0x2C has start nibble 13, so the value is (1 <<
         * 8) | 0x2C = 300.
         */
        private int readFlexInt() throws IOException {
            int value = stream.read();
            int startNibble = value >> 4;
            if(startNibble < 13) {
                // Single byte value below 0xd0
                return value;
            }
            value &= 0xf;
            if(startNibble == 13) {
                // 1 next
                value <<= 8;
                value |= stream.read();
                return value;
            } else if(startNibble == 14) {
                // 2 next
                value <<= 8;
                value |= stream.read();
                value <<= 8;
                value |= stream.read();
                return value;
            }
            // 3 next
            value <<= 8;
            value |= stream.read();
            value <<= 8;
            value |= stream.read();
            value <<= 8;
            value |= stream.read();
            return value;
        }

        /**
         * Reads one event, or one marker, and mirrors the writer's steps: long form, short form or
         * marker byte, then the optional read-position and alignment-end fields.
         */
        private void step() {
            try {
                int b;
                b = stream.read();
                if(b == -1) {
                    position = -1;
                    return;
                } else if(b == 0xff) {
                    // 8 cannot come from a 3-bit code, so it marks that no alternative symbols
                    // were read; it is replaced further down.
                    altSymbol1 = 8;
                    altSymbol2 = 8;
                    int posByteCount = 4;
                    int subByteCount = 4;
                    b = stream.read();
                    isReverse = (b & 0x8) != 0;
                    isConflict = (b & 0x10) != 0;
                    // b is 0..255 here, so shifting by 5 leaves only the 3-bit count mode.
                    int countMode = b >>> 5;
                    symbol = (byte)(b & 0x7);
                    remaining = 1;
                    // Symbol bits equal to 7 mean a second flag byte holds the real symbol, the
                    // multi flag (0x8) and the alternative flag (0x10).
                    if(symbol == EVENT_SPECIAL) {
                        b = stream.read();
                        symbol = (byte)(b & 0x7);
                        if((b & 0x8) != 0) {
                            remaining = stream.read() + 2;
                        }
                        if((b & 0x10) != 0) {
                            byte altSyms = (byte)stream.read();
                            altSymbol1 = (byte)(altSyms & 0x7);
                            altSyms >>= 3;
                            altSymbol2 = (byte)(altSyms & 0x7);
                            if(altSymbol1 == WRITE_SYMBOL_GAP)
                                altSymbol1 = (byte)-1;
                            else if(altSymbol1 == WRITE_SYMBOL_IGNORE)
                                altSymbol1 = (byte)-2;
                            if(altSymbol2 == WRITE_SYMBOL_GAP)
                                altSymbol2 = (byte)-1;
                            else if(altSymbol2 == WRITE_SYMBOL_IGNORE)
                                altSymbol2 = (byte)-2;
                        }
                    }
                    // Done events have no quality byte, matching the writer, which writes none
                    // when info is null.
                    if(symbol != WRITE_SYMBOL_IGNORE)
                        quality = (byte)stream.read();
                    // Reverse of the writer's count-mode table; mode 7 keeps the default of 4 and
                    // 4.
                    if(countMode < 4) {
                        posByteCount = countMode + 1;
                        subByteCount = 0;
                    } else if(countMode < 7) {
                        posByteCount = countMode - 3;
                        subByteCount = 1;
                    }
                    position = readInt(posByteCount);
                    // Shifting left and then arithmetically right sign-extends the delta. Example:
                    // one byte 0xF6 becomes -10, so with lastPosition 1000 the position is 990.
                    position <<= (4 - posByteCount) * 8;
                    position >>= (4 - posByteCount) * 8;
                    position += lastPosition;
                    // Subtracting one undoes the writer's +1, so zero sub bytes give sub-position
                    // -1.
                    subPosition = readInt(subByteCount) - 1;
                    // Fills an empty slot exactly as the writer did, so later short-form indexes
                    // point to the same pair.
                    if(symbol != WRITE_SYMBOL_IGNORE) {
                        // Remember long-form position
                        int indexHash = (position + subPosition) & BUFFER_SIZE_MASK;
                        if(oldPositions[indexHash] == -1) {
                            oldPositions[indexHash] = position;
                            oldSubPositions[indexHash] = subPosition;
                        }
                    }
                } else if((b & 128) == 0) {
                    // Short form: b is the slot index and the next byte holds the flags, with
                    // multi at 0x20 and alternatives at 0x40, unlike the long-form layout.
                    altSymbol1 = 8;
                    altSymbol2 = 8;
                    int index = b;
                    remaining = 1;
                    b = stream.read();
                    symbol = (byte)(b & 0x7);
                    isConflict = (b & 0x10) != 0;
                    if((b & 0x20) != 0) {
                        remaining = stream.read() + 2;
                    }
                    if((b & 0x40) != 0) {
                        byte altSyms = (byte)stream.read();
                        altSymbol1 = (byte)(altSyms & 0x7);
                        altSyms >>= 3;
                        altSymbol2 = (byte)(altSyms & 0x7);
                        if(altSymbol1 == WRITE_SYMBOL_GAP)
                            altSymbol1 = (byte)-1;
                        else if(altSymbol1 == WRITE_SYMBOL_IGNORE)
                            altSymbol1 = (byte)-2;
                        if(altSymbol2 == WRITE_SYMBOL_GAP)
                            altSymbol2 = (byte)-1;
                        else if(altSymbol2 == WRITE_SYMBOL_IGNORE)
                            altSymbol2 = (byte)-2;
                    }
                    isReverse = (b & 8) != 0;
                    if(symbol != WRITE_SYMBOL_IGNORE)
                        quality = (byte)stream.read();
                    // Position and sub-position come entirely from the cache; a desynchronised
                    // cache would give wrong positions here.
                    position = oldPositions[index];
                    subPosition = oldSubPositions[index];
                    // Frees the slot as the writer did for a done event.
                    if(symbol == WRITE_SYMBOL_IGNORE) {
                        // Dropped
                        oldPositions[index] = -1;
                    }
                } else {
                    // Special: Use -2, -3 as internal indicators
                    if(b == BASIC_ALIGNMENT_START_SYMBOL) {
                        // Markers return before lastPosition changes, since the writer does not
                        // move it for them either.
                        position = -2;
                        return;
                    }
                    if(b == SCATTERED_ALIGNMENT_START_SYMBOL) {
                        position = -3;
                        return;
                    }
                }
                // Delete events leave step with symbol -1; when no alternative byte was read, the
                // alternatives become -1 too, since the copy below runs after this.
                if(symbol == WRITE_SYMBOL_GAP)
                    symbol = -1;
                // With no alternative byte in the stream, both alternatives equal the main symbol,
                // matching the writer's rule for leaving them out.
                if(altSymbol1 == 8) {
                    altSymbol1 = symbol;
                    altSymbol2 = symbol;
                }
                lastPosition = position;
                // These blocks read the fields in the writer's order, using the outer collector's
                // flags, which must match the ones used when writing.
                if(collectReadPositions && symbol != WRITE_SYMBOL_IGNORE) {
                    readPosition = readFlexInt();
                    readLength = readFlexInt();
                }
                if(collectAlignEnds && symbol != WRITE_SYMBOL_IGNORE) {
                    int p = readFlexInt();
                    hasUnalignedStart = (p & 1) != 0;
                    // The start is the position minus the stored distance; a distance the writer
                    // wrapped by the reference length is not unwrapped here.
                    alignmentStartPosition = position - (p >> 1);
                    p = readFlexInt();
                    hasUnalignedEnd = (p & 1) != 0;
                    alignmentEndPosition = position + (p >> 1);
                }
            } catch(IOException e) {
                // The exception is logged and not rethrown, so the fields keep whatever values had
                // been set before the failure.
                LOGGER.error("", e);
            }
        }

        /** {@inheritDoc}  */
        public byte getForwardSymbol() {
            byte symbol = this.symbol;
            // For codes 0..3 on a reverse alignment, XOR 3 swaps 0 with 3 and 1 with 2; gap, done
            // and other codes pass through unchanged.
            if(isReverse && symbol >= 0 && symbol <= 3)
                symbol ^= 3;
            return symbol;
        }

        /** {@inheritDoc}  */
        public byte getSymbol() {
            return symbol;
        }

        /** {@inheritDoc}  */
        public void setAlternativeSymbol12(byte symbol) {
            // Decoded events cannot be changed, so both setters always throw.
            throw new IllegalArgumentException("Invalid method");
        }

        /** {@inheritDoc}  */
        public byte getAlternativeSymbol1() {
            return altSymbol1;
        }

        /** {@inheritDoc}  */
        public void setAlternativeSymbol2(byte symbol) {
            throw new IllegalArgumentException("Invalid method");
        }

        /** {@inheritDoc}  */
        public byte getAlternativeSymbol2() {
            return altSymbol2;
        }

        /** {@inheritDoc}  */
        public int getQuality() {
            return quality;
        }

        /** {@inheritDoc}  */
        public int getReadPosition() {
            // Read position and length exist only if the collector was built with
            // collectReadPositions set.
            if(collectReadPositions)
                return readPosition;
            throw new IllegalArgumentException("Read position unavailable, enable in constructor");
        }

        /** {@inheritDoc}  */
        public int getReadOrientedPosition() {
            // Not implemented
            throw new IllegalArgumentException("Invalid method");
        }

        /** {@inheritDoc}  */
        public int getReadLength() {
            if(collectReadPositions)
                return readLength;
            throw new IllegalArgumentException("Read position unavailable, enable in constructor");
        }

        /** {@inheritDoc}  */
        public int getSegmentPosition() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public int getSegmentStart() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public int getSegmentEnd() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public byte[] getReadSymbols() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public byte[] getQualities() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isReverse() {
            return isReverse;
        }

        /** {@inheritDoc}  */
        public boolean isPaired() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isFromBrokenPair() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isFirstSegment() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isLastSegment() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isFromNonSpecificMatch() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isDelete() {
            // After step, a delete's symbol is already -1; 5 is also checked here.
            return symbol == WRITE_SYMBOL_GAP || symbol == -1;
        }

        /** {@inheritDoc}  */
        public byte getReadOrientedSymbol(byte symbol) {
            if(isReverse && symbol >= 0 && symbol <= 3)
                symbol ^= 3;
            return symbol;
        }

        /** {@inheritDoc}  */
        public boolean isConflict() {
            return isConflict;
        }

        /** {@inheritDoc}  */
        public int getRemainingAlignmentsAtPosition() {
            return remaining;
        }

        /** {@inheritDoc}  */
        public boolean isUnalignedEndBeforePosition() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean isUnalignedEndAfterPosition() {
            // Not implemented
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public int getAlignmentPosition() {
            throw new IllegalArgumentException("Unavailable data");
        }

        /** {@inheritDoc}  */
        public boolean hasNext() {
            // Markers (-2 and -3) count as a next element; only -1 marks the end.
            return position != -1;
        }

        /** {@inheritDoc}  */
        public int getNextPosition() {
            return position;
        }

        /** {@inheritDoc}  */
        public int getNextSubPosition() {
            return subPosition;
        }

        /** {@inheritDoc}  */
        public boolean isBasicAlignmentStart() {
            return position == POSITION_START_BASIC;
        }

        /** {@inheritDoc}  */
        public boolean isScatteredAlignmentStart() {
            return position == POSITION_START_SCATTERED;
        }

        /** {@inheritDoc}  */
        public boolean isDone() {
            // Done events keep their symbol 6, because step only remaps the gap code.
            return symbol == EVENT_DONE;
        }

        /** {@inheritDoc}  */
        public void handleNext(PositionHandler handler) {
            // Markers are skipped without a handler call, but the iterator still advances past
            // them.
            if(position != POSITION_START_BASIC && position != POSITION_START_SCATTERED) {
                if(symbol == EVENT_DONE) {
                    if(handler != null)
                        handler.done(round);
                    // lastDone keeps the largest done position seen so far and starts at 0.
                    if(position > lastDone)
                        lastDone = position;
                } else {
                    if(handler != null) {
                        if(symbol == -1) {
                            handler.handleDelete(this, round);
                        } else {
                            handler.handleMatch(this, round);
                        }
                    }
                }
            }
            // Advancing after dispatch means the handler sees the current event's fields before
            // step overwrites them.
            step();
        }

        /** {@inheritDoc}  */
        public int getLastDonePosition() {
            return lastDone;
        }

        /** {@inheritDoc}  */
        public boolean hasUnalignedStart() {
            // Alignment fields exist only if the collector was built with collectAlignEnds set.
            if(collectAlignEnds)
                return hasUnalignedStart;
            throw new IllegalArgumentException("Alignment position unavailable, enable in constructor");
        }

        /** {@inheritDoc}  */
        public boolean hasUnalignedEnd() {
            if(collectAlignEnds)
                return hasUnalignedEnd;
            throw new IllegalArgumentException("Alignment position unavailable, enable in constructor");
        }

        /** {@inheritDoc}  */
        public int getAlignmentStartPosition() {
            if(collectAlignEnds)
                return alignmentStartPosition;
            throw new IllegalArgumentException("Alignment position unavailable, enable in constructor");
        }

        /** {@inheritDoc}  */
        public int getAlignmentEndPosition() {
            if(collectAlignEnds)
                return alignmentEndPosition;
            throw new IllegalArgumentException("Alignment position unavailable, enable in constructor");
        }

    }

    /** Type of the last write to this collector */
    enum WriteType {
        /**
         * Only BASIC and SCATTERED are compared against lastWrite; any other value lets the next
         * start marker be written again.
         */
        DONE,
        DELETE,
        MATCH,
        BASIC,
        SCATTERED,
        OTHER;
    }

    /** {@inheritDoc}  */
    public long getNumberOfBytesWritten() {
         // Counts only flushed content correctly; call allDone first for a complete total.
         return outStream.sizeLong();
    }

    /** {@inheritDoc}  */
    public void cleanup() {
        // Delete IO
        content.cleanup();
    }
}
