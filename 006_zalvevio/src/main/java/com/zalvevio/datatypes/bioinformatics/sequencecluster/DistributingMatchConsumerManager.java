/*
 * Spreads a range of reference indices across child managers in fixed-size groups: index i goes to
 * child i / consumersPerChild, at local index i % consumersPerChild. A single shared proxy does
 * the routing, so getMatchConsumerProxy only stores the requested index and returns that same
 * object. Flushing joins the children's consumer iterators in child order, and each child gets an
 * equal share of the activity. cleanup cleans up every child and returns the reserved memory even
 * if a child's cleanup throws.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class DistributingMatchConsumerManager implements ComposableMatchConsumerManager
{
    private final List<ComposableMatchConsumerManager> children;
    private final List<ReadGroupIndexer> readGroupIndexers;
    /**
     * Added to a global index to find its read group indexer, because readGroupIndexers covers a
     * wider range than this manager's indices.
     */
    private final int readGroupIndexerOffset;
    private final int consumersPerChild;

    /**
     * Sum of the children's consumer counts, worked out once when the object is built.
     */
    private final int consumerCount;
    private final MatchConsumerProxy proxy;
    private long bytesToUnreserve;

    DistributingMatchConsumerManager(List<ComposableMatchConsumerManager> children, int readGroupIndexerOffset, List<ReadGroupIndexer> readGroupIndexers,
                                     int consumersPerChild, long bytesToUnreserve)
    {
        this.children = children;
        this.readGroupIndexerOffset = readGroupIndexerOffset;
        this.readGroupIndexers = readGroupIndexers;
        this.consumersPerChild = consumersPerChild;

        int consumerCount = 0;
        for (ComposableMatchConsumerManager child : children)
        {
            consumerCount += child.getConsumerCount();
        }
        this.consumerCount = consumerCount;
        this.bytesToUnreserve = bytesToUnreserve;

        proxy = new MatchConsumerProxy();
    }

    public int getConsumerCount()
    {
        return consumerCount;
    }

    /**
     * Every call returns the same proxy with a new index, so a proxy obtained earlier now routes
     * to the latest index; use it before asking for another.
     */
    public ComposableMatchConsumer getMatchConsumerProxy(int index)
    {
        proxy.setReferenceIndex(index);
        return proxy;
    }

    public MatchConsumerManager.MatchConsumerIterator flushToRealConsumers(final Activity activity) throws InterruptedException
    {
        return new MatchConsumerManager.MatchConsumerIterator()
        {
            // Walks the children in order and keeps the current child's iterator in inner.
            Iterator<ComposableMatchConsumerManager> outer = children.iterator();
            MatchConsumerManager.MatchConsumerIterator inner = null;

            public boolean hasNext() throws InterruptedException
            {
                nextOuterIfNecessary();
                return inner != null && inner.hasNext();
            }

            public MatchConsumer next() throws InterruptedException
            {
                if (!hasNext()) throw new NoSuchElementException();

                return inner.next();
            }

            private void nextOuterIfNecessary() throws InterruptedException
            {
                // Skips over children whose iterators are already empty, so hasNext is false only
                // after the last child is used up. Each child is given 1/children.size() of the
                // activity, for example a quarter each with four children.
                while ((inner == null || !inner.hasNext()) && outer.hasNext())
                {
                    inner = outer.next().flushToRealConsumers(activity.getChildActivity(1.0 / children.size()));
                }
            }
        };
    }

    public void cleanup()
    {
        try
        {
            for (ComposableMatchConsumerManager child : children)
            {
                child.cleanup();
            }
        }
        finally
        {
            // Runs in finally so the reserved bytes are returned even when a child's cleanup
            // throws.
            releaseMemory();
        }
    }

    public void releaseMemory()
    {
        if (0L < bytesToUnreserve)
        {
            LazyReferenceCache.INSTANCE.unreserveMemory(bytesToUnreserve);
            bytesToUnreserve = 0L;
        }
    }

    private final class MatchConsumerProxy extends AbstractMatchConsumer
    {
        private int referenceIndex;

        void setReferenceIndex(int referenceIndex)
        {
            this.referenceIndex = referenceIndex;
        }

        public ReadGroupIndexer getReadGroupIndexer()
        {
            return readGroupIndexers.get(referenceIndex + readGroupIndexerOffset);
        }

        boolean addMatchInner(MutableScatteredLocalAlignment match)
        {
            addMatch(match, referenceIndex);
            return true;
        }

        private void addMatch(MutableScatteredLocalAlignment match, int referenceIndex)
        {
            // For example, with 100 consumers per child, index 250 goes to child 2 at local index
            // 50.
            children.get(referenceIndex / consumersPerChild)
                    .getMatchConsumerProxy(referenceIndex % consumersPerChild).addMatch(match);
        }

        void disposeInner()
        {
        }
    }
}
