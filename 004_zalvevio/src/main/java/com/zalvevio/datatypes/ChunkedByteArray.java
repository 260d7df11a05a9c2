/*
 * Stores bytes in a list of equal-size chunks so that indexes can run past the int range of a
 * single chunk. A session keeps one chunk session open at a time. Each read or write moves that
 * window only when the index falls outside it, and the previous chunk session is closed when it
 * moves. Missing chunks are created through the factory when an access lands past the last chunk.
 * The size field is shared by every session of one array and grows to one past the highest index
 * written.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte storage split into fixed-size chunks, with a long index space.
 */
final class ChunkedByteArray
{
    /**
     * Number of indexes each chunk covers; index i lives in chunk i / chunkSize at offset i %
     * chunkSize.
     */
    private final int chunkSize;
    /**
     * getChunks returns this field itself, so callers share the live list.
     */
    private final List<IoArray.Byte> chunks;
    /**
     * Upper bound for any index. In the factory constructor it is Integer.MAX_VALUE chunks of
     * chunkSize, about 2^61 with the default size, and it is computed in long so the product does
     * not overflow int.
     */
    private final long capacity;
    /**
     * Null when the array is built from an existing chunk list.
     */
    private final ChunkFactory factory;
    /**
     * One past the highest index written, which is not the number of bytes actually written.
     */
    private long size;

    ChunkedByteArray(ChunkFactory factory)
    {
        // The default chunk size is 2^30 bytes.
        this(1024 * 1024 * 1024, factory);
    }

    ChunkedByteArray(int chunkSize, ChunkFactory factory)
    {
        Null.check(factory);
        this.chunkSize = chunkSize;
        this.chunks = new ArrayList<IoArray.Byte>();
        size = 0;
        this.factory = factory;
        // One chunk is created up front so that a new session always has chunk 0 to open.
        chunks.add(factory.createChunk(chunkSize));
        capacity = ((long) Integer.MAX_VALUE) * chunkSize;
    }

    /**
     * Wraps existing chunks. The list must be non-empty, and every chunk but the last is taken to
     * be as long as the first. For chunks of 1024, 1024 and 300 bytes, size is 2 * 1024 + 300 =
     * 2348, and capacity is fixed at that size, so no later index is accepted.
     */
    ChunkedByteArray(List<IoArray.Byte> chunks)
    {
        this.chunks = chunks;
        this.chunkSize = chunks.get(0).length();
        int i = chunks.size();
        long l = ((long) (i - 1)) * chunkSize;
        size = l + chunks.get(i - 1).length();
        this.factory = null;
        this.capacity = size;
    }

    List<IoArray.Byte> getChunks()
    {
        return chunks;
    }

    ByteSession createSession2()
    {
        return new ByteSession()
        {
            // The session caches the current chunk index and the [chunkStart, chunkEnd) window it
            // covers, so accesses inside that window skip ensureChunk.
            private int chunkIndex = 0;
            private IoArray.Session.Byte chunk = chunks.get(0).createSession();
            private long chunkStart = 0;
            // The first window ends at chunk 0's own length.
            private long chunkEnd = chunk.length();

            @Override
            public byte get(long i)
            {
                // Reads are bounded only by capacity through ensureChunk and not by size.
                if (i < chunkStart || chunkEnd <= i)
                {
                    ensureChunk(i);
                }
                return chunk.get((int) (i - chunkStart));
            }

            @Override
            public ByteSession set(long i, byte b)
            {
                if (i < chunkStart || chunkEnd <= i)
                {
                    ensureChunk(i);
                }
                chunk.set((int) (i - chunkStart), b);
                // Grows the shared size: writing index 99 into an empty array sets size to 100
                // even though indexes 0 to 98 were never written.
                if (size < i + 1)
                {
                    size = i + 1;
                }
                return this;
            }

            @Override
            public long length3()
            {
                return size;
            }

            @Override
            public long capacity()
            {
                return capacity;
            }

            @Override
            public ByteSession putBytes(byte[] src, int srcOff, long dstOff, int count)
            {
                // The destination is checked against capacity rather than size, so a copy may
                // extend the array.
                checkRange(src.length, srcOff, capacity, dstOff, count);
                int numCopied = 0;
                // Copies piece by piece, each piece ending at the current chunk's end. With
                // chunkSize 1024, dstOff 1000 and count 100, the first pass copies 24 bytes into
                // chunk 0 at offset 1000, and the second copies 76 bytes into chunk 1 at offset 0.
                while (numCopied < count)
                {
                    ensureChunk(dstOff + numCopied);
                    int numToCopy = (int) Math.min(count - numCopied, chunkEnd - (dstOff + numCopied));
                    chunk.arrayCopy(src, srcOff + numCopied, (int) (dstOff - chunkStart + numCopied), numToCopy);
                    numCopied += numToCopy;
                }
                if (size < dstOff + count)
                {
                    size = dstOff + count;
                }
                return this;
            }

            @Override
            public ByteSession getBytes(long srcOff, byte[] dst, int dstOff, int count)
            {
                // The source range is checked against capacity, not size.
                checkRange(capacity, srcOff, dst.length, dstOff, count);
                int numCopied = 0;
                while (numCopied < count)
                {
                    ensureChunk(srcOff + numCopied);
                    int numToCopy = (int) Math.min(count - numCopied, chunkEnd - (srcOff + numCopied));
                    chunk.arrayCopy((int) (srcOff - chunkStart + numCopied), dst, dstOff + numCopied, numToCopy);
                    numCopied += numToCopy;
                }
                return this;
            }

            // Moves the open session to the chunk holding index i, creating missing chunks on the way.
            private void ensureChunk(long i)
            {
                IndexOutOfBoundsExceptions.checkIndex(i, capacity);
                // With chunkSize 1024 and i = 2500, ci is 2, the window becomes [2048, 3072)
                // capped at capacity, and callers use in-chunk offset 452.
                int ci = (int) (i / chunkSize);
                if (chunkIndex == ci)
                {
                    return;
                }
                // Only one chunk session is kept open, so the old one is closed before switching.
                chunk.close();
                chunkIndex = ci;
                // Adds every missing chunk up to ci, so a jump ahead also creates the chunks in
                // between.
                while (chunks.size() <= chunkIndex)
                {
                    chunks.add(factory.createChunk(chunkSize));
                }
                chunk = chunks.get(chunkIndex).createSession();
                chunkStart = ((long) chunkIndex) * chunkSize;
                chunkEnd = Math.min(capacity, chunkStart + chunkSize);
            }

            @Override
            public void close()
            {
                // Closes only the chunk session now open; earlier ones were closed when the window
                // moved.
                chunk.close();
            }

            // Throws on a negative count, an offset outside [0, length], or an offset plus count
            // past either length. A zero count at an offset equal to the length passes.
            private final void checkRange(long srcLength, long srcOffset, long dstLength, long dstOffset, int count)
            {
                if (count < 0)
                {
                    throw new IllegalArgumentException("count cannot be negative: " + count);
                }
                if (dstOffset < 0 || dstLength < dstOffset)
                {
                    throw new IndexOutOfBoundsException("dstOffset (" + dstOffset + ") out of bounds: [0.." + dstLength + "]");
                }
                if (dstLength < dstOffset + count)
                {
                    throw new IllegalArgumentException("dstOffset (" + dstOffset + ") + count (" + count + ") exceeds dst length (" + dstLength + ")");
                }
                if (srcOffset < 0 || srcLength < srcOffset)
                {
                    throw new IndexOutOfBoundsException("srcOffset (" + srcOffset + ") out of bounds: [0.." + srcLength + "]");
                }
                if (srcLength < srcOffset + count)
                {
                    throw new IllegalArgumentException("srcOffset (" + srcOffset + ") + count (" + count + ") exceeds src length (" + srcLength + ")");
                }
            }
        };
    }

    public long getSize()
    {
        return size;
    }

    public long getCapacity()
    {
        return capacity;
    }

    /**
     * Long-indexed view over the chunks. set, putBytes and getBytes return the session for
     * chaining, and close releases the chunk session still open.
     */
    interface ByteSession
    {
        byte get(long index);

        ByteSession set(long index, byte ch);

        long length3();

        long capacity();

        void close();

        ByteSession getBytes(long srcOff, byte[] dst, int dstOff, int count);

        ByteSession putBytes(byte[] src, int srcOff, long dstOff, int count);

    }

    /**
     * Supplies a new chunk whenever a session reaches an index beyond the existing chunks.
     */
    interface ChunkFactory
    {
        IoArray.Byte createChunk(int chunkSize);
    }
}
