/*
 * Gives each reference index its own real match consumer, created on first use from the source at
 * that index together with the read group indexer at the same index. getMatchConsumerProxy returns
 * that real consumer directly, with no buffering. flushToRealConsumers hands every consumer to the
 * caller in index order and gives up its own reference to each one. cleanup then cleans up only
 * the consumers that were never handed out. The reserved memory is returned to LazyReferenceCache
 * at most once.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class DirectMatchConsumerManager implements ComposableMatchConsumerManager
{
    private final List<MatchConsumerManagers.MatchConsumerCreator> realConsumerSources;
    private final List<ReadGroupIndexer> readGroupIndexers;
    private final List<ComposableMatchConsumer> realConsumers;
    private long bytesToUnreserve;

    /**
     * @param realConsumerSources List of sources for the real consumers.
     * @param readGroupIndexers   Read group indexers for the consumers.
     * @param bytesToUnreserve    The number of bytes to unreserve from the LazyReferenceCache when memory is released.
     */
    public DirectMatchConsumerManager(List<MatchConsumerManagers.MatchConsumerCreator> realConsumerSources, List<ReadGroupIndexer> readGroupIndexers,
                                      long bytesToUnreserve)
    {
        this.realConsumerSources = realConsumerSources;
        this.readGroupIndexers = readGroupIndexers;
        // Filled with nulls to the number of sources so that set(index) works; a null slot means
        // no consumer has been created or it has already been handed out. readGroupIndexers must
        // have at least as many entries as there are sources.
        realConsumers = new ArrayList<ComposableMatchConsumer>(Collections.<ComposableMatchConsumer>nCopies(realConsumerSources.size(), null));
        this.bytesToUnreserve = bytesToUnreserve;
    }

    public int getConsumerCount()
    {
        return realConsumerSources.size();
    }

    /**
     * Repeated calls with the same index return the same consumer until flushToRealConsumers or
     * cleanup clears the slot.
     */
    public ComposableMatchConsumer getMatchConsumerProxy(int index)
    {
        ComposableMatchConsumer consumer = realConsumers.get(index);
        if (consumer == null)
        {
            consumer = realConsumerSources.get(index).create(readGroupIndexers.get(index));
            realConsumers.set(index, consumer);
        }
        return consumer;
    }

    public MatchConsumerManager.MatchConsumerIterator flushToRealConsumers(final Activity activity) throws InterruptedException
    {
        return new MatchConsumerManager.MatchConsumerIterator()
        {
            private int index;
            private int n = realConsumerSources.size();

            public boolean hasNext()
            {
                return index < n;
            }

            public MatchConsumer next()
            {
                if (index == n) throw new NoSuchElementException();

                // set returns the previous element, so this both takes the consumer and clears its
                // slot; the caller now owns it, and cleanup will not touch it. An index that never
                // received a match still gets a newly created consumer.
                ComposableMatchConsumer consumer = realConsumers.set(index, null);
                if (consumer == null)
                    consumer = realConsumerSources.get(index).create(readGroupIndexers.get(index));

                ++index;
                // Progress runs from 1/n to n/n; with three consumers it reports 1/3, 2/3 and 3/3.
                activity.setProgress(index, n);
                return consumer;
            }
        };
    }

    /**
     * Zeroing the field makes repeat calls do nothing, so the bytes are unreserved only once even
     * though cleanup calls this method as well.
     */
    public void releaseMemory()
    {
        if (0L < bytesToUnreserve)
        {
            LazyReferenceCache.INSTANCE.unreserveMemory(bytesToUnreserve);
            bytesToUnreserve = 0L;
        }
    }

    public void cleanup()
    {
        releaseMemory();

        for (int i = 0, n = realConsumers.size(); i < n; ++i)
        {
            // Slots emptied by the flush iterator are null here, so those consumers are left to
            // the code that received them.
            ComposableMatchConsumer c = realConsumers.set(i, null);
            if (c != null)
                c.cleanup();
        }
    }
}
