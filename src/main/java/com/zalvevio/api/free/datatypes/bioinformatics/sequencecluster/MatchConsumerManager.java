package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;

/**
 * Hands out proxies that take matches for a number of real match consumers (one per reference
 * sequence), and passes the matches on to the real consumers when flushed.
 */
public interface MatchConsumerManager extends Cleanupable {

    /**
     * The number of consumers.
     */
    public int getConsumerCount();

    /**
     * The proxy that takes the matches for the consumer with the given index.
     */
    public MatchConsumer getMatchConsumerProxy(int index);

    /**
     * Passes the matches taken so far to the real consumers, and iterates the real consumers in
     * index order.
     */
    public MatchConsumerIterator flushToRealConsumers(Activity activity) throws InterruptedException;

    /**
     * Iterates real match consumers; each step may have to wait for matches to be flushed.
     */
    public interface MatchConsumerIterator {

        public boolean hasNext() throws InterruptedException;

        public MatchConsumer next() throws InterruptedException;
    }
}
