/*
 * Collects alignment matches for a set of reference sequences, each fed through its own consumer
 * proxy into a lazy cluster builder, and charges the memory the buffered matches take against the
 * shared LazyReferenceCache. Callers add consumers, call startConsuming, feed matches through the
 * consumers, then call finishConsuming and finally cleanup. startConsuming reserves memory; if
 * more builders exist than their full buffers fit in memory, groups of proxies share a
 * MatchIoBuffer that keeps matches in a list, spills them to a temporary file and replays them
 * into the builders when consumption finishes. Every change in the number of buffered matches goes
 * through changeMatchesBuffered, which allocates or releases whole blocks in the cache. Before a
 * lazy sequence is written to the file, its GC root is moved to a fresh Object, and it is moved
 * back, in the same order, when the sequence is read again.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class allocates available memory to the specific LazySequenceClusterBuilders used to build a LazySequenceCluster. It achieves this by reserving and allocating memory in the LazyReferenceCache.
 * <br>
 * <br>
 * It is vital that after a complete run surrounding the creation of one or more LazySequenceClusters, the method cleanup is called; this makes all resources held by this class available for garbage collection.
 * 
 */
final class LazySequenceClusterBuildManager implements SequenceClusterBuildManager
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LazySequenceClusterBuildManager");
    private static final int IO_BUFFER_SIZE = 1024 * 1024;
    /**
     * Read once when the class loads; it bounds both the in-memory builder count and the size of
     * the shared buffers.
     */
    private static final long MAX_RESERVABLE = LazyReferenceCache.INSTANCE.getMaxReservable();
    private static final int MATCH_SIZE = 1000; // estimated number of bytes per buffered match
    /**
     * Size in bytes of one allocation block: one builder's buffer capacity in matches times the
     * estimated bytes per match.
     */
    private static final int BUFFER_SIZE = LazySequenceClusterBuilder.BUFFER_SIZE * MATCH_SIZE;

    // capped so the number of buffered matches fits in an int
    private static final int MAX_MATCHES_BUFFERED = (int) Math.min(Integer.MAX_VALUE, MAX_RESERVABLE / MATCH_SIZE);
    /**
     * Kept in the order consumers were added; getMatchConsumer indexes into this list, and
     * startConsuming groups neighbouring proxies onto shared buffers by this order.
     */
    private final ArrayList<SequenceClusterBuilderProxy> proxies;
    private long bytesReserved = -1;    // bytesReserved will be -1 when not reserving; 0 or more indicates reserved value.
    private long bytesAllocated = 0;
    /**
     * Total matches currently buffered across all proxies, kept as the sum of the deltas the
     * proxies report.
     */
    private long matchesInBuffer;
    private boolean isConsuming = false;     // non-threadsafe use

    LazySequenceClusterBuildManager()
    {
        proxies = new ArrayList<SequenceClusterBuilderProxy>();
    }

    int callCount = 0;

    /**
     * Keeps bytesAllocated within one block of MATCH_SIZE * matchesInBuffer. Growth allocates only
     * whole blocks that are fully covered, so after an increase bytesAllocated is in (actual - B,
     * actual], with B = BUFFER_SIZE. Shrinking releases a block only once actual drops to
     * bytesAllocated - B or below, so after a decrease bytesAllocated is in [actual, actual + B).
     * With bytesAllocated = 2B, a drop to 0.5B releases one block and leaves B allocated.
     */
    void changeMatchesBuffered(final int change)
    {
        matchesInBuffer += change;

        long actualAllocation = MATCH_SIZE * matchesInBuffer;

        // release whole blocks that are no longer needed
        while (actualAllocation <= bytesAllocated - BUFFER_SIZE)
        {
            LazyReferenceCache.INSTANCE.releaseMemory(BUFFER_SIZE);
            bytesAllocated -= BUFFER_SIZE;
        }

        // allocate whole blocks until the buffered matches are covered
        while (bytesAllocated + BUFFER_SIZE <= actualAllocation)
        {
            LazyReferenceCache.INSTANCE.allocateMemory(BUFFER_SIZE);
            bytesAllocated += BUFFER_SIZE;
        }
    }

    /**
     * After calling, this manager may not be used again, but it can be garbage collected etc.
     */
    @Override
    public void cleanup()
    {
        // Cleaning each proxy deletes any temporary file of its shared buffer and lets its builder
        // release its resources.
        for (SequenceClusterBuilderProxy proxy : proxies)
        {
            proxy.cleanup();
        }
        proxies.clear();
        proxies.trimToSize();
        isConsuming = false;

        // Releases allocations first, then the reservation; bytesReserved is -1 when nothing was
        // reserved, so 0 is still unreserved.
        if (0 < bytesAllocated)
        {
            LazyReferenceCache.INSTANCE.releaseMemory(bytesAllocated);
            bytesAllocated = 0L;
        }
        if (0 <= bytesReserved)
        {
            LazyReferenceCache.INSTANCE.unreserveMemory(bytesReserved);
            bytesReserved = -1L;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchConsumer addMatchConsumer(final int referenceSequenceLength, final boolean isCircular)
    {
        // The buffer layout is computed once in startConsuming from the proxy count, so a consumer
        // added later would have no place in it.
        if (isConsuming)
        {
            throw new IllegalStateException("Cannot add additional consumers after consumption has started");
        }
        SequenceClusterBuilderProxy proxy = new SequenceClusterBuilderProxy(this, referenceSequenceLength, isCircular);
        proxies.add(proxy);
        return proxy;
    }

    /**
     * Starts the consumption in this manager, which will start to reserve memory.
     * 
     * @throws IllegalStateException if consumption has already started.
     */
    @Override
    public void startConsuming()
    {
        if (isConsuming)
            throw new IllegalStateException("Consumption already started");
        isConsuming = true;
        long bytesToReserve;

        // Number of builders whose full buffers fit within MAX_MATCHES_BUFFERED; this can be 0
        // when a single builder's buffer is already too large.
        int maxBuilderInMemory = MAX_MATCHES_BUFFERED / LazySequenceClusterBuilder.BUFFER_SIZE;
        if (proxies.size() > maxBuilderInMemory)
        {
            ClcLogger.Datatype.info("SequenceClusterBuildManager will use external IO buffering");

            int bufferSize = 0, // keep track of actual allocated buffer space
            numberOfBuffers;

            // Example: 10 proxies with 4 fitting in memory gives 10 / 4 + 1 = 3 buffers, matching
            // the loop below, which opens a new buffer at proxies 0, 4 and 8. With 0 fitting,
            // every proxy counts as its own buffer.
            numberOfBuffers = maxBuilderInMemory == 0 ? proxies.size() : (proxies.size() / maxBuilderInMemory) + 1;

            if (numberOfBuffers != 0)
            {
                // Each shared buffer gets an equal share, in matches, of the total allowed; a
                // share of 0 or 1 makes MatchIoBuffer write each match straight to its file.
                bufferSize = MAX_MATCHES_BUFFERED / numberOfBuffers;
            }

            int i = 0;
            MatchIoBuffer buffer = null;
            for (SequenceClusterBuilderProxy proxy : proxies)
            {
                // with no builders fitting in memory, every proxy gets its own buffer
                if (maxBuilderInMemory == 0 || i % maxBuilderInMemory == 0)
                {
                    buffer = new MatchIoBuffer(bufferSize, maxBuilderInMemory);
                }
                proxy.startConsuming(buffer);
                i++;
            }

            LOGGER.debug("bufferSize: " + bufferSize);
            LOGGER.debug("number of buffers: " + numberOfBuffers);

            // Reservation covers the in-memory lists of all shared buffers, computed in long to
            // avoid int overflow.
            bytesToReserve = numberOfBuffers * (long) MATCH_SIZE * bufferSize;
        }
        else
        {
            for (SequenceClusterBuilderProxy proxy : proxies)
            {
                proxy.startConsuming();
            }
            // With everything in memory, each builder's own buffer is reserved at full capacity.
            bytesToReserve = proxies.size() * (long) MATCH_SIZE * LazySequenceClusterBuilder.BUFFER_SIZE;
        }

        try
        {
            // reserveMemory can throw InterruptedException; in that case the interrupt flag is
            // restored, bytesReserved stays -1, and cleanup and finishConsuming skip unreserving.
            LazyReferenceCache.INSTANCE.reserveMemory(bytesToReserve);
            bytesReserved = bytesToReserve; // only set this when successful
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return;
        }
    }

    /**
     * Finishes consumption of matches in this manager, and returns all constructed builders for each of the reference sequences fed in the constructor.
     * <br>
     * <br>
     * <strong>Note:</strong> It is vital that after a call to this method, the method cleanup is called.
     * 
     * @throws IllegalStateException if consumption was not in progress.
     */
    @Override
    public List<SequenceClusterBuilder> finishConsuming()
    {
        if (!isConsuming)
        {
            throw new IllegalStateException("Cannot end consuming that has not begun");
        }
        List<SequenceClusterBuilder> result = new ArrayList<SequenceClusterBuilder>(proxies.size());
        // First pass: every proxy with a shared buffer writes that buffer's in-memory list to its
        // file and returns the count to the manager. Proxies sharing a buffer after the first find
        // it empty, so the flush does nothing for them.
        for (SequenceClusterBuilderProxy proxy : proxies)
        {
            proxy.prepareFinishConsuming();
        }

        // Second pass: the first proxy of each shared group replays the file into all the group's
        // builders; the rest find the work done and only flush their own builder.
        for (SequenceClusterBuilderProxy proxy : proxies)
        {
            result.add(proxy.finishConsuming());
        }

        isConsuming = false;
        proxies.clear();

        // Whatever the proxies did not hand back is released here, along with the reservation, so
        // the cache is balanced even before cleanup.
        if (0 < bytesAllocated)
        {
            LazyReferenceCache.INSTANCE.releaseMemory(bytesAllocated);
            bytesAllocated = 0;
        }
        if (0 <= bytesReserved)
        {
            LazyReferenceCache.INSTANCE.unreserveMemory(bytesReserved);
            bytesReserved = -1;
        }

        return result;
    }

    @Override
    public MatchConsumer getMatchConsumer(int index)
    {
        return proxies.get(index);
    }

    @Override
    public int getMatchConsumerCount()
    {
        return proxies.size();
    }

    /**
     * This is a forwarder to the contained LazySequenceClusterBuilder.
     * When a MatchIoBuffer is set, matches are collected there and may be spilled to a temporary file before being handed to the builder.
     */
    private static final class SequenceClusterBuilderProxy extends AbstractMatchConsumer
    {
        /**
         * Shared by all managers, so numbers are unique across every proxy created; the number is
         * the key in a MatchIoBuffer's builder map and is written ahead of each spilled match.
         */
        private static int totalProxyNumber = 0;

        private final int proxyNumber;
        private final LazySequenceClusterBuildManager manager;
        private final LazySequenceClusterBuilder builder;
        /**
         * Null when every builder fits in memory; then matches go straight to the builder.
         */
        private MatchIoBuffer buffer;

        public SequenceClusterBuilderProxy(final LazySequenceClusterBuildManager manager, final int referenceSequenceLength, final boolean isCircular)
        {
            this.manager = manager;
            this.builder = new LazySequenceClusterBuilder(referenceSequenceLength, isCircular, new ReadGroupIndexerImpl());
            proxyNumber = totalProxyNumber;
            totalProxyNumber++;
        }

        /**
         * Registers this proxy's builder with the shared buffer so matches written under
         * proxyNumber can be routed back to it.
         */
        void startConsuming(final MatchIoBuffer buffer)
        {
            this.buffer = buffer;
            if (buffer != null)
            {
                buffer.addBuilder(this);
            }
        }

        void startConsuming()
        {
            startConsuming(null);
        }

        @Override
        boolean addMatchInner(MutableScatteredLocalAlignment match)
        {
            // Counts the builder's own buffer plus the shared buffer both before and after the
            // add, so that spills and flushes show up as negative deltas.
            int matchesBufferedBefore;
            matchesBufferedBefore = builder.getMatchesInBuffer() + (buffer != null ? buffer.matchesInBuffer : 0);
            if (buffer != null)
            {
                buffer.addMatch(match, proxyNumber);
            }
            else
            {
                builder.addMatch(match);
            }

            final int matchesBufferedAfter = builder.getMatchesInBuffer() + (buffer != null ? buffer.matchesInBuffer : 0);
            // Example: a shared buffer holding 500 matches at its limit of 500 spills to file,
            // then takes the new one, so before is 500, after is 1, and -499 is reported. No
            // change means nothing is reported.
            if (matchesBufferedBefore != matchesBufferedAfter)
            {
                manager.changeMatchesBuffered(matchesBufferedAfter - matchesBufferedBefore);
            }

            // Every match is accepted.
            return true;
        }

        void prepareFinishConsuming()
        {
            if (buffer != null)
            {
                final int matchesBufferedBefore = buffer.matchesInBuffer;
                // Passing false trims the list's capacity, since no more matches arrive.
                buffer.flushBufferToFile(false);
                manager.changeMatchesBuffered(-matchesBufferedBefore);
            }
        }

        SequenceClusterBuilder finishConsuming()
        {
            // Taken before the replay: for a proxy whose group was already replayed, the builder
            // has been flushed and the shared buffer emptied, so this is 0.
            final int matchesBufferedBefore = builder.getMatchesInBuffer() + (buffer != null ? buffer.matchesInBuffer : 0);

            if (buffer != null)
            {
                // Does the work only on the first call per shared buffer; it feeds every builder
                // in the group, not just this one.
                buffer.writeToBuilders();
            }
            // and flush any end in the internal buffer
            builder.flushBuffer(false);   // never keep extra space after a one-time flush like we do here
            // Gives back everything this proxy was counted for, so the manager's total ends at
            // zero once all proxies finish.
            manager.changeMatchesBuffered(-matchesBufferedBefore);

            return builder;
        }

        @Override
        void disposeInner()
        {
            if (buffer != null)
            {
                // Deletes the shared buffer's temporary file and clears its list and builder map;
                // each proxy in a group repeats this, which is harmless once cleared.
                buffer.disposeInner();
            }
            builder.cleanup();
        }

        @Override
        public ReadGroupIndexer getReadGroupIndexer()
        {
            return builder.getReadGroupIndexer();
        }
    }

    private static final class MatchIoBuffer
    {
        /**
         * Pairs a buffered match with the proxy number that routes it to a builder during replay.
         */
        private static final class BufferData
        {
            final MutableScatteredLocalAlignment match;
            final int proxyNumber;

            BufferData(MutableScatteredLocalAlignment match, int proxyNumber)
            {
                this.match = match;
                this.proxyNumber = proxyNumber;
            }
        }

        /**
         * Matches held in the list, not yet written; between 0 and bufferSize.
         */
        private int matchesInBuffer;
        private File matchesFile;
        /**
         * Number of records in the temporary file; writeToBuilders reads exactly this many.
         */
        private int matchesInFile;
        private BytePackingOutputStream matchesFileStream;
        /**
         * Set once the replay has run, so later proxies of the same group skip it.
         */
        private boolean wroteToBuilders = false;
        private ArrayList<BufferData> buffer;
        private final Map<Integer, LazySequenceClusterBuilder> builders;

        private int bufferSize;
        /**
         * Objects that hold the GC roots of serialized sequences with lazy children, in the order
         * those sequences were written.
         */
        private final List<Object> gcRootProxies = new ArrayList<Object>();

        MatchIoBuffer(final int bufferSize, final int maxBuilderInMemory)
        {
            // A share of 0 or 1 leaves the list null, which makes addMatch write every match
            // directly to the file.
            if (bufferSize > 1)
            {
                this.bufferSize = bufferSize;
                buffer = new ArrayList<BufferData>(bufferSize);
            }
            builders = new HashMap<Integer, LazySequenceClusterBuilder>(maxBuilderInMemory);
        }

        void addMatch(final MutableScatteredLocalAlignment match, final int proxyNumber)
        {
            if (buffer != null)
            {
                // A full list is spilled before the new match is added, keeping its capacity since
                // more matches are expected.
                if (bufferSize == matchesInBuffer)
                {
                    flushBufferToFile(true);
                }

                buffer.add(new BufferData(match, proxyNumber));
                matchesInBuffer++;
            }
            else
            {
                // no in-memory buffer: write each match straight to the temporary file
                try
                {
                    // The file is created on the first write and appended to afterwards; the
                    // stream is closed after each match, so every direct write reopens it in
                    // append mode with a small buffer.
                    if (null == matchesFile)
                    {
                        matchesFile = File.createTempFile("cbuild", null);
                        matchesFileStream = new BytePackingOutputStream(new FileOutputStream(matchesFile, true), 2048);
                    }
                    else
                    {
                        matchesFileStream.reopen(new FileOutputStream(matchesFile, true), 2048);
                    }
                    // Record layout is the proxy number then the packed match; writeToBuilders
                    // reads the same pairs in the same order.
                    matchesFileStream.packNonNegativeInt(proxyNumber);

                    // Must run before packObject, because it tags the sequence and moves its GC
                    // root before the sequence is serialized.
                    handleGcRootRetentionForLazyReferenceUsersBeforeSerializing(match);

                    matchesFileStream.packObject(match, false);
                    matchesInFile++;

                }
                catch (IOException e)
                {
                    throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(e, matchesFile)
                            + " during cluster building", e);
                }
                finally
                {
                    if (matchesFileStream != null)
                    {
                        try
                        {
                            matchesFileStream.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
        }

        public void flushBufferToFile(final boolean keepBufferSpace)
        {
            // Does nothing when the list is empty, which makes repeated calls from proxies sharing
            // this buffer harmless.
            if (0 < matchesInBuffer)
            {
                try
                {
                    if (null == matchesFile)
                    {
                        matchesFile = File.createTempFile("cbuild", null);
                        matchesFileStream = new BytePackingOutputStream(new FileOutputStream(matchesFile, true),
                                IO_BUFFER_SIZE);
                    }
                    else
                    {
                        matchesFileStream.reopen(new FileOutputStream(matchesFile, true), IO_BUFFER_SIZE);
                    }
                    // write matches marked with proxy number, that's enough
                    for (BufferData element : buffer)
                    {
                        matchesFileStream.packNonNegativeInt(element.proxyNumber);

                        handleGcRootRetentionForLazyReferenceUsersBeforeSerializing(element.match);

                        matchesFileStream.packObject(element.match, false);
                    }
                }
                catch (IOException e)
                {
                    throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(e, matchesFile)
                            + " during cluster building", e);
                }
                finally
                {
                    if (matchesFileStream != null)
                    {
                        try
                        {
                            matchesFileStream.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("", e);
                        }
                    }
                    matchesInFile += matchesInBuffer;

                    buffer.clear();
                    // During consumption the capacity is kept for reuse; at finish it is trimmed
                    // to free memory.
                    if (!keepBufferSpace)
                    {
                        buffer.trimToSize();
                    }

                    matchesInBuffer = 0;
                }
            }
        }

        void addBuilder(final SequenceClusterBuilderProxy proxy)
        {
            builders.put(proxy.proxyNumber, proxy.builder);
        }

        private void writeToBuilders()
        {
            // Several proxies share one buffer and each calls this in finishConsuming; only the
            // first replays.
            if (wroteToBuilders)
            {
                return;
            }

            if (0 < matchesInFile)
            {
                BytePackingInputStream input = null;

                try
                {
                    input = new BytePackingInputStream(new BufferedInputStream(new FileInputStream(matchesFile)),
                            ApplicationContext.PLUGIN_CLASS_LOADER);

                    // Records come back in write order, so this iterator yields the saved root
                    // holders in the order they were recorded, one per sequence that had lazy
                    // children.
                    Iterator<Object> gcRootProxiesIterator = gcRootProxies.iterator();

                    for (int i = 0; i < matchesInFile; ++i)
                    {
                        // Add match to internal builder
                        int proxyNumber = input.unpackNonNegativeInt();
                        MutableScatteredLocalAlignment match = (MutableScatteredLocalAlignment) input.unpackObject();

                        handleGcRootRetentionForLazyReferenceUsersAfterDeserializing(match, gcRootProxiesIterator);

                        // The proxy number must belong to this buffer, since only its own proxies
                        // were registered through addBuilder.
                        builders.get(proxyNumber).addMatch(match);
                    }

                    gcRootProxies.clear();

                }
                catch (IOException e)
                {
                    throw new PersistenceExceptionUnchecked("Could not read from temporary file during cluster building", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(); // should never happen...
                }
                finally
                {
                    if (input != null)
                    {
                        try
                        {
                            input.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("", e);
                        }
                    }

                    // After replay the file is deleted and its count reset, so disposeInner and
                    // later calls find nothing to replay.
                    matchesInFile = 0;
                    matchesFile.delete();
                    matchesFileStream = null;
                }
            }

            // flush any matches still held in the in-memory buffer
            if (0 < matchesInBuffer)
            {
                // Matches still in memory are newer than all those in the file, since spills
                // happen before new matches are added; feeding them after the file keeps each
                // builder's arrival order.
                for (BufferData element : buffer)
                {
                    builders.get(element.proxyNumber).addMatch(element.match);
                }

                buffer.clear();
                buffer.trimToSize();
                matchesInBuffer = 0;
            }

            // Every builder in the group, not only the caller's, is flushed once all its matches
            // have arrived.
            for (LazySequenceClusterBuilder builder : builders.values())
            {
                builder.flushBuffer(false);
            }
            wroteToBuilders = true;
        }

        void disposeInner()
        {
            // Removes the temporary file if it still exists, for example when consumption ends
            // without finishConsuming.
            if (null != matchesFile)
            {
                matchesFile.delete();
                matchesFile = null;
                matchesInFile = 0;
            }
            if (null != builders)
            {
                builders.clear();
            }
            if (null != buffer)
            {
                buffer.clear();
            }
        }

        /**
         * Adds the transient annotation "persist_with_holder" with a null value to each Sequence
         * before it is written. If the sequence also has lazy children, its GC root in the cache
         * moves to a new Object kept in gcRootProxies, so the children keep a root while the
         * sequence itself is only in the file.
         */
        private void handleGcRootRetentionForLazyReferenceUsersBeforeSerializing(MutableScatteredLocalAlignment match)
        {
            BasicSequence basicSequence = match.getBasicSequence();
            if (basicSequence instanceof Sequence)
            {
                Sequence seq = (Sequence) basicSequence;
                seq.addTransientAnnotation("persist_with_holder", null);
                if (seq instanceof LazyReferenceUser)
                {
                    // keep lazy children alive through a stand-in gc root while the sequence is serialized
                    if (((LazyReferenceUser) basicSequence).getLazyChildren().size() > 0)
                    {
                        Object gcRootProxy = new Object();
                        LazyReferenceCache.INSTANCE.changeGcRoot(seq, gcRootProxy);
                        gcRootProxies.add(gcRootProxy);
                    }
                }
            }
        }

        private void handleGcRootRetentionForLazyReferenceUsersAfterDeserializing(MutableScatteredLocalAlignment match,
                Iterator<Object> gcRootProxies)
        {
            // Uses the same test as before serializing, so exactly one iterator entry is taken per
            // sequence that had one saved; the root then moves from the saved Object back to the
            // deserialized sequence.
            if (match.getBasicSequence() instanceof Sequence && match.getBasicSequence() instanceof LazyReferenceUser)
            {
                if (((LazyReferenceUser) match.getBasicSequence()).getLazyChildren().size() > 0)
                {
                    LazyReferenceCache.INSTANCE.changeGcRoot(gcRootProxies.next(), match.getBasicSequence());
                }
            }
        }
    }
}
