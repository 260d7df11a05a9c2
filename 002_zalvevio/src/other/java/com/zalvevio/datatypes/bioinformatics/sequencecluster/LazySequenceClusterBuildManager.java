package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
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
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.DefaultReadGroupIndexer;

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
 * LazySequenceClusterBuildManager implements a SequenceClusterBuildManager that integrates with the LazyReferenceCache
 * for memory management. Create MatchConsumers using addMatchConsumer. When all consumers are added call startConsuming
 * to begin consuming and reserving memory for the cluster builders. Call finishConsuming when all matches are consumed.
 * Unallocated memory for the cluster builders is given back.
 *
 * When there are more MatchConsumers than fit in memory, the consumers share buffers that spill their entries to
 * temporary files. Otherwise each consumer passes its entries directly to its cluster builder.
 */
final class LazySequenceClusterBuildManager implements SequenceClusterBuildManager {

    private static final Logger LOGGER =
            ClcLogger.getLogger(ClcLogger.Core, "LazySequenceClusterBuildManager");

    private final static long MAX_RESERVABLE;
    private final static int MAX_BUFFERED_ENTRIES;
    static {
        MAX_RESERVABLE = LazyReferenceCache.INSTANCE.getMaxReservable();
        // Every budget in this class assumes 1000 bytes per entry, so 2,000,000,000 reservable
        // bytes give 2,000,000 buffered entries. The result is clamped before the int cast so a
        // very large cache cannot wrap to a negative count.
        MAX_BUFFERED_ENTRIES = (int) Math.min(Integer.MAX_VALUE, MAX_RESERVABLE / 1000L);
    }

    /**
     * Bytes for one consumer's full share of entries at 1000 bytes each. Memory moves to and from
     * the cache only in steps of this size.
     */
    private static final int CHUNK_SIZE = ClusterBuilderImpl.ENTRIES_PER_CONSUMER * 1000;

    /** The match consumers in the order they were added. */
    private final ArrayList<BufferedMatchConsumer> consumers;

    /*
     * Sum of the memory reserved by the consumer and the buffers. This is the amount given to the lazy cache.
     */
    private long reservedBytes = -1;

    /*
     * Sum of the memory allocated by the consumer and the buffer. This is the amount given by the lazy cache.
     */
    private long allocatedBytes = 0;

    /* Number of entries held by the builders and the pending buffers. */
    private long entryCount;
    /** Are we consuming right now? */
    private boolean consuming = false;

    int pendingCount = 0;

    /**
     * Construct a LazySequenceClusterBuildManager with no MatchConsumers.
     * MatchConsumers will be populated by
     * using {@link #addMatchConsumer(int, boolean)}
     */
    LazySequenceClusterBuildManager() {
        this.consumers = new ArrayList<BufferedMatchConsumer>();
    }

    /**
     * Alters memory allocation to the correct level given the new number of entries.
     * Tries to balance allocation against entry count. This method will allocate and release
     * memory at the LazyReferenceCache in chunks.
     * @param newEntries change in the number of entries, may be negative
     */
    void addEntries(int newEntries) {
        // Consumers report changes in builder entries plus in-memory pending entries, so entries
        // spilled to disk leave this count.
        entryCount += newEntries;
        // Allocation trails the target by less than one chunk either way, so the cache is not
        // called on every entry. With chunk C and 2C allocated, a target of 1.5C keeps 2C, a
        // target of C releases one chunk, and a target of 3C allocates one more. Starting from 0,
        // allocatedBytes stays a whole multiple of C.
        final long requiredAllocation = 1000L * entryCount;
        //Release buffers while we can
        while(requiredAllocation <= allocatedBytes - CHUNK_SIZE) {
            LazyReferenceCache.INSTANCE.releaseMemory(CHUNK_SIZE);
            allocatedBytes -= CHUNK_SIZE;
        }
        //Allocate as many buffers as we need
        while(allocatedBytes + CHUNK_SIZE <= requiredAllocation) {
            LazyReferenceCache.INSTANCE.allocateMemory(CHUNK_SIZE);
            allocatedBytes += CHUNK_SIZE;
        }
     }

    /**
     * Releases everything this manager holds, also when consumption failed part-way. The fields
     * are reset, so calling this again, or after finishConsuming, returns nothing to the cache
     * twice.
     */
    public void cleanup() {
        for (BufferedMatchConsumer consumer : consumers) {
            consumer.cleanup();
        }
        consumers.clear();
        consumers.trimToSize();
        consuming = false;

        if (0 < allocatedBytes) {
            LazyReferenceCache.INSTANCE.releaseMemory(allocatedBytes);
            allocatedBytes = 0;
        }

        // -1 means nothing is reserved, so a reservation of 0 bytes is still undone.
        if (0 <= reservedBytes) {
            LazyReferenceCache.INSTANCE.unreserveMemory(reservedBytes);
            reservedBytes = -1;
        }
    }

    /**
     * Add MatchConsumer for a new Sequence. Returns an instance of MatchConsumer that is able to consume matches
     * within the lazy memory cache.
     * @param idx Sequence Index
     * @return MatchConsumer the added match consumer
     * @throws IllegalStateException if all match consumers have
     * already been added before calling this method, i.e. after startConsuming is called
     */
    @Override
    public MatchConsumer addMatchConsumer(int idx, boolean forceSingleFormat) {
        // The buffer layout and the reservation are fixed in startConsuming from the consumer
        // count, so the set of consumers must not grow afterwards.
        if (consuming) {
            throw new IllegalStateException("Cannot add additional consumers after consumption has started");
        }
        // The consumer's internal id comes from a global counter and is not idx. getMatchConsumer
        // finds consumers by add order.
        final BufferedMatchConsumer res = new BufferedMatchConsumer(this, idx, forceSingleFormat);
        consumers.add(res);
        return res;
    }

    /**
     * Send the match consuming phase into execution. All MatchConsumers should already be added.
     */
    @Override
    public void startConsuming() {
        if (consuming) {
            throw new IllegalStateException("Consumption already started");
        }
        consuming = true;
        final long reserve;
        // This is how many consumers' full shares fit in MAX_BUFFERED_ENTRIES, and so how many
        // consumers share one buffer.
        final int entriesPerBuffer = MAX_BUFFERED_ENTRIES / ClusterBuilderImpl.ENTRIES_PER_CONSUMER;
        if (consumers.size() > entriesPerBuffer) {
            ClcLogger.Datatype.info("SequenceClusterBuildManager will use external IO buffering");
            // Example: 10 consumers per buffer and 25 consumers give 3 buffers, each holding up to
            // MAX_BUFFERED_ENTRIES / 3 entries in memory. Consumers 0-9, 10-19 and 20-24 share
            // them in add order.
            final int buffers =
                    entriesPerBuffer == 0 ? consumers.size() : consumers.size() / entriesPerBuffer + 1;
            // A size of 1 or less makes each buffer write every entry straight to its spill file.
            final int buffersize = buffers == 0 ? 0 : MAX_BUFFERED_ENTRIES / buffers;
            AlignmentSpillBuffer current = null;
            int i = 0;
            for (final BufferedMatchConsumer matchConsumer : consumers) {
                if (i%entriesPerBuffer == 0) {
                    current = new AlignmentSpillBuffer(buffersize, entriesPerBuffer);
                }
                matchConsumer.attach(current);
                i++;
            }
            LOGGER.debug("bufferSize: " + buffersize);
            LOGGER.debug("number of buffers: " + buffers);
            // At most MAX_RESERVABLE bytes, since buffersize is MAX_BUFFERED_ENTRIES split evenly
            // over the buffers.
            reserve = buffers * 1000L * buffersize;
        } else {
            for (final BufferedMatchConsumer consumer : consumers) {
                // Drops any earlier buffer, so each consumer hands entries straight to its
                // builder.
                consumer.detach();
            }
            // The full share of every consumer fits, which is what the branch test checked.
            reserve = consumers.size() * 1000L * ClusterBuilderImpl.ENTRIES_PER_CONSUMER;
        }
        try {
            LazyReferenceCache.INSTANCE.reserveMemory(reserve);
            this.reservedBytes = reserve;
        } catch (InterruptedException ie) {
            // On interrupt nothing is reserved and reservedBytes stays -1, so cleanup and
            // finishConsuming unreserve nothing. Consumption still counts as started.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Finish the match consuming phase. Return all remaining resources and the cluster builders
     * containing the remaining entries.
     * @return List of cluster builders with remaining positions found by this
     * cluster manager.
     * @throws IllegalStateException if startConsuming has not been called.
     */
    @Override
    public List<SequenceClusterBuilder> finishConsuming() {
        if (!consuming) {
            throw new IllegalStateException("Cannot end consuming that has not begun");
        }
        //Get the final list
        final List<SequenceClusterBuilder> res = new ArrayList<SequenceClusterBuilder>(consumers.size());
        // Every shared buffer goes to disk before any builder is finished. Its pending entries are
        // taken off the entry count once, by the first consumer on that buffer, and finish then
        // only moves entries from disk into builders.
        for (final BufferedMatchConsumer consumer : consumers) {
            consumer.flushPending();
        }
        // The result keeps add order, matching getMatchConsumer indexes.
        for (final BufferedMatchConsumer consumer : consumers) {
            res.add(consumer.finish());
        }
        // The returned builders pass to the caller here.
        consuming = false;
        consumers.clear();
        if (0 < allocatedBytes) {
            LazyReferenceCache.INSTANCE.releaseMemory(allocatedBytes);
            allocatedBytes = 0;
        }
        if (0 <= reservedBytes) {
            LazyReferenceCache.INSTANCE.unreserveMemory(reservedBytes);
            reservedBytes = -1;
        }
        return res;
    }

    /**
     * Get the match consumer with the specified index. The index is the order in which add was called.
     * @param seqIndex Index
     * @throws IndexOutOfBoundsException if seqIndex outside the range 0 to MatchConsumerCount exclusive.
     * @return MatchConsumer
     */
    @Override
    public MatchConsumer getMatchConsumer(int seqIndex) {
        return consumers.get(seqIndex);
    }

    /** Get the current count of match consumers */
    public int getMatchConsumerCount() {
        return consumers.size();
    }

    /**
     * A shared buffer holding entries for multiple consumers. Used in case there were too many consumers to support
     * direct consumption. Entries that do not fit in memory are spilled to a temporary file.
     */
    private static final class AlignmentSpillBuffer {
        private ArrayList<PendingAlignment> pendingAlignments;
        private int pendingCapacity;
        private int pendingCount;
        /**
         * Keyed by BufferedMatchConsumer.id, the number written before each spilled record.
         */
        private final Map<Integer, ClusterBuilderImpl> consumers;
        private File spillFile;
        private BytePackingOutputStream spillStream;
        private int spilledCount;
        private boolean loaded = false;
        /**
         * One root per spilled sequence that had lazy children, in record order. readBack pairs
         * them with records by walking both in step.
         */
        private final List<Object> gcRoots = new ArrayList<Object>();

        AlignmentSpillBuffer(int bufferSize, int consumerCount) {
            // With room for one entry or fewer, no in-memory list is kept and add writes each
            // entry straight to the file.
            if (bufferSize > 1) {
                pendingCapacity = bufferSize;
                pendingAlignments = new ArrayList<PendingAlignment>(bufferSize);
            }
            consumers = new HashMap<Integer, ClusterBuilderImpl>(consumerCount);
        }

        void add(MutableScatteredLocalAlignment alignment, int consumerId) {
            if (pendingAlignments != null) {
                // Capacity is kept because more adds follow.
                if (pendingCapacity == pendingCount) {
                    flush(true);
                }
                pendingAlignments.add(new PendingAlignment(alignment, consumerId));
                pendingCount++;
                return;
            }
            try {
                // The file is opened in append mode and closed after every entry, so earlier
                // records survive and no handle stays open between calls. Each record is the
                // consumer id followed by the alignment.
                if (spillFile == null) {
                    spillFile = File.createTempFile("cbuild", null);
                    spillStream =
                        new BytePackingOutputStream(new FileOutputStream(spillFile, true), 2048);
                } else {
                    spillStream.reopen(new FileOutputStream(spillFile, true), 2048);
                }
                spillStream.packNonNegativeInt(consumerId);
                // Called before packObject, which keeps gcRoots in the same order as the records.
                addGcRoot(alignment);
                spillStream.packObject(alignment, false);
                spilledCount++;
            } catch (IOException ioe) {
                throw new PersistenceExceptionUnchecked(
                    DiskSpaceTools.getWriteFailedMessage(ioe, spillFile) + " during cluster building", ioe);
            } finally {
                if (spillStream != null) {
                    try {
                        spillStream.close();
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }
        }

        public void flush(boolean keepCapacity) {
            // Always false in direct-to-file mode, where pendingAlignments is null, so the list is
            // never touched there.
            if (0 < pendingCount) {
                try {
                    if (spillFile == null) {
                        spillFile = File.createTempFile("cbuild", null);
                        spillStream =
                            new BytePackingOutputStream(new FileOutputStream(spillFile, true), 1024 * 1024);
                    } else {
                        spillStream.reopen(new FileOutputStream(spillFile, true), 1024 * 1024);
                    }
                    for (final PendingAlignment ha : pendingAlignments) {
                        spillStream.packNonNegativeInt(ha.consumerIndex);
                        addGcRoot(ha.alignment);
                        spillStream.packObject(ha.alignment, false);
                    }
                } catch (IOException ioe) {
                    throw new PersistenceExceptionUnchecked(
                        DiskSpaceTools.getWriteFailedMessage(ioe, spillFile) + " during cluster building", ioe);
                } finally {
                    if (spillStream != null) {
                        try {
                            spillStream.close();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                    spilledCount += pendingCount;
                    pendingAlignments.clear();
                    if (!keepCapacity) {
                        pendingAlignments.trimToSize();
                    }
                    pendingCount = 0;
                }
            }
        }

        void register(BufferedMatchConsumer consumer) {
            consumers.put(consumer.id, consumer.builder);
        }

        private void readBack() {
            // One call loads every consumer of this buffer. Later finish calls from the other
            // consumers sharing it stop here.
            if (loaded) return;
            if (0 < spilledCount) {
                BytePackingInputStream in = null;
                try {
                    in = new BytePackingInputStream(new BufferedInputStream(new FileInputStream(spillFile)),
                                                    ApplicationContext.PLUGIN_CLASS_LOADER);
                    Iterator<Object> ci = gcRoots.iterator();
                    // Records come back in write order, so each sequence needing a root takes the
                    // next one from gcRoots.
                    for (int i = 0; i < spilledCount; i++) {
                        final int consumerIdx = in.unpackNonNegativeInt();
                        final MutableScatteredLocalAlignment alignment = (MutableScatteredLocalAlignment) in.unpackObject();
                        relinkGcRoot(alignment, ci);
                        consumers.get(consumerIdx).add(alignment);
                    }
                    gcRoots.clear();
                } catch (IOException ioe) {
                    throw new PersistenceExceptionUnchecked(
                            "Could not read from temporary file during cluster building", ioe);
                } catch (ClassNotFoundException cnfe) {
                    throw new AssertionError();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                    // The file is deleted even when reading fails.
                    spilledCount = 0;
                    spillFile.delete();
                    spillStream = null;
                }
            }
            // Spilled entries go first and pending ones after. Pending entries are always newer
            // than the file, so each builder gets its entries in add order.
            if (0 < pendingCount) {
                for (final PendingAlignment ha : pendingAlignments) {
                    consumers.get(ha.consumerIndex).add(ha.alignment);
                }
                pendingAlignments.clear();
                pendingAlignments.trimToSize();
                pendingCount = 0;
            }
            // Every builder on this buffer is flushed, including those whose own finish has not
            // run yet.
            for (final ClusterBuilderImpl consumer : consumers.values()) {
                consumer.flush(false);
            }
            loaded = true;
        }

        /**
         * Drops entries without handing them to builders. The buffer is shared, so this affects
         * every consumer attached to it.
         */
        void release() {
            if (spillFile != null) {
                spillFile.delete();
                spillFile = null;
                spilledCount = 0;
            }
            if (consumers != null) {
                consumers.clear();
            }
            if (pendingAlignments != null) {
                pendingAlignments.clear();
            }
        }

        private static final class PendingAlignment {
            final MutableScatteredLocalAlignment alignment;
            final int consumerIndex;

            PendingAlignment(MutableScatteredLocalAlignment ha, int ci) {
                alignment = ha;
                consumerIndex = ci;
            }
        }

        /** Keeps the lazy children of a spilled sequence alive by moving them to a new gc root. */
        private void addGcRoot(MutableScatteredLocalAlignment alignment) {
            final BasicSequence basicSequence = alignment.getBasicSequence();
            if (basicSequence instanceof Sequence) {
                final Sequence seq = (Sequence) basicSequence;
                seq.addTransientAnnotation("persist_with_holder", null);
                // The root is moved off the sequence only when it has lazy children. relinkGcRoot
                // tests the same condition on the copy read back, and the two must agree or roots
                // get paired with the wrong sequences.
                if (seq instanceof LazyReferenceUser &&
                    ((LazyReferenceUser) basicSequence).getLazyChildren().size() > 0) {
                    final Object root = new Object();
                    LazyReferenceCache.INSTANCE.changeGcRoot(seq, root);
                    gcRoots.add(root);
                }
            }
        }

        /** Moves the gc root saved by addGcRoot back to the sequence read from the spill file. */
        private void relinkGcRoot(MutableScatteredLocalAlignment alignment, Iterator<Object> ci) {
            if (alignment.getBasicSequence() instanceof Sequence) {
                if (alignment.getBasicSequence() instanceof LazyReferenceUser &&
                    ((LazyReferenceUser) alignment.getBasicSequence()).getLazyChildren().size() > 0) {
                    LazyReferenceCache.INSTANCE.changeGcRoot(ci.next(), alignment.getBasicSequence());
                }
            }
        }
    }

    /**
     * Match consumer that passes incoming positions to its cluster builder, either directly
     * or through a shared spill buffer.
     */
    private static final class BufferedMatchConsumer extends AbstractMatchConsumer {
        private final ClusterBuilderImpl builder;
        private final LazySequenceClusterBuildManager manager;
        private AlignmentSpillBuffer spill;
        /**
         * Static and shared by all managers, so ids stay distinct as keys across spill buffers.
         * They are unrelated to the sequence index.
         */
        private static int nextId = 0;
        private final int id;

        public BufferedMatchConsumer(LazySequenceClusterBuildManager manager, int se,
                boolean forceSingleFormat) {
            this.manager = manager;
            this.builder = new ClusterBuilderImpl(se, forceSingleFormat, new DefaultReadGroupIndexer());
            this.id = nextId;
            nextId++;
        }

        void attach(AlignmentSpillBuffer spillBuffer) {
            this.spill = spillBuffer;
            if (spillBuffer != null) {
                spillBuffer.register(this);
            }
        }

        void detach() {
            attach(null);
        }

        @Override
        boolean isAccepted(MutableScatteredLocalAlignment entry) {
            // The count includes the whole shared buffer's pending entries, because an add can
            // flush the buffer. Example: 500 pending and 0 in the builder give before = 500. If
            // the full buffer is flushed and the new entry queued, after = 1 and the manager gives
            // back 499 entries' worth.
            final int before = builder.entryCount() + ((spill != null) ? spill.pendingCount : 0);
            if (spill != null) {
                spill.add(entry, id);
            } else {
                builder.add(entry);
            }
            final int after = builder.entryCount() + ((spill != null) ? spill.pendingCount : 0);
            if (before != after) {
                manager.addEntries(after - before);
            }
            // Every entry is accepted. Memory is handled by accounting and spilling, not by
            // rejection.
            return true;
        }

        void flushPending() {
            if (spill != null) {
                // Read before flush, which resets it to 0. Only the first consumer on a shared
                // buffer sees a non-zero count.
                final int tmp = spill.pendingCount;
                spill.flush(false);
                manager.addEntries(-tmp);
            }
        }

        /**
         * Finish consuming and return the ClusterBuilder.
         * @return the cluster builder
         */
        SequenceClusterBuilder finish() {
            // Taken before readBack, so only entries already counted are subtracted. Entries read
            // back from disk were subtracted when they were flushed.
            final int tmp = builder.entryCount() + ((spill != null) ? spill.pendingCount : 0);
            if (spill != null) {
                spill.readBack();
            }
            builder.flush(false);
            manager.addEntries(-tmp);
            return builder;
        }

        /**
         * Release all resources from this consumer. This may occur due to an exception
         * while still holding resources.
         * Releases the spill buffer and cleans up the builder.
         */
        @Override
        void releaseResources() {
            if (spill != null) {
                spill.release();
            }
            builder.cleanup();
        }

        /** Reports the read group indexer from the underlying SequenceClusterBuilder */
        @Override
        public ReadGroupIndexer getReadGroupIndexer() {
            return builder.getReadGroupIndexer();
        }
    }


}
