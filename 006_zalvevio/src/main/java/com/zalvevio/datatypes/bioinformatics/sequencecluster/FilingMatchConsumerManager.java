/*
 * Sits in front of a child manager and spills incoming matches to a temporary file instead of
 * passing them on at once. Each match is buffered with its reference index, and a full buffer of
 * bufferSize entries is appended to the file. flushToRealConsumers first replays the file and then
 * the matches still in memory into the child's proxies, in the order they were added, and after
 * that passes the flush to the child. Sequences that have lazy children have their
 * LazyReferenceCache gc root moved to placeholder objects while they are on disk. The placeholders
 * are handed back, in the same order, to the sequences read back from the file.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.BufferPool;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

class FilingMatchConsumerManager implements ComposableMatchConsumerManager
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FilingMatchConsumerManager");
    private final ComposableMatchConsumerManager child;
    private final List<ReadGroupIndexer> readGroupIndexers;
    private final int bufferSize;
    private MatchConsumerProxy proxy;
    /**
     * Holds the placeholder objects in the order their sequences were written, so the placeholders
     * stay reachable while those sequences exist only in the file. flush reassigns them by
     * position.
     */
    private final List<Object> gcRootProxies = new ArrayList<Object>();

    FilingMatchConsumerManager(ComposableMatchConsumerManager child, List<ReadGroupIndexer> readGroupIndexers,
                               int bufferSize)
    {
        this.child = child;
        this.readGroupIndexers = readGroupIndexers;
        this.bufferSize = bufferSize;
    }

    public int getConsumerCount()
    {
        return child.getConsumerCount();
    }

    /**
     * A single proxy is created the first time it is needed. Each call only changes its reference
     * index, so any match added from then on is recorded under that index.
     */
    public ComposableMatchConsumer getMatchConsumerProxy(int index)
    {
        if (proxy == null)
            proxy = new MatchConsumerProxy(child);
        proxy.setReferenceIndex(index);
        return proxy;
    }

    /**
     * The replay takes the first half of the activity and the child's flush the second. If no
     * proxy was ever requested, nothing was buffered and the child gets the whole activity.
     */
    public MatchConsumerManager.MatchConsumerIterator flushToRealConsumers(Activity activity) throws InterruptedException
    {
        if (proxy != null)
        {
            proxy.flush(activity.getChildActivity(0.5));
            activity = activity.getChildActivity(0.5);
        }
        return child.flushToRealConsumers(activity);
    }

    public void cleanup()
    {
        if (proxy != null)
        {
            // Dropping the proxy means a later getMatchConsumerProxy builds a new, empty one.
            proxy.cleanup();
            proxy = null;
        }
        child.cleanup();
    }

    /**
     * Nothing to do, because this manager reserves no memory of its own.
     */
    public void releaseMemory()
    {
    }

    private final class MatchConsumerProxy extends AbstractMatchConsumer
    {
        private final ComposableMatchConsumerManager subject;
        private final IntegerList referenceIndexBuffer;
        private final List<MutableScatteredLocalAlignment> matchBuffer;
        private long matchesInFile;
        private FileUtil.TemporaryFileManager file;
        private BytePackingOutputStream stream;
        private int referenceIndex;

        MatchConsumerProxy(ComposableMatchConsumerManager subject)
        {
            this.subject = subject;
            referenceIndexBuffer = IntegerCollections.mutableListOf();
            matchBuffer = new ArrayList<MutableScatteredLocalAlignment>();
        }

        void setReferenceIndex(int referenceIndex)
        {
            this.referenceIndex = referenceIndex;
        }

        public ReadGroupIndexer getReadGroupIndexer()
        {
            return readGroupIndexers.get(referenceIndex);
        }

        /**
         * The index and the match go into two parallel lists at the same position. When the lists
         * reach bufferSize entries they are written out, so at most bufferSize matches are held in
         * memory.
         */
        boolean addMatchInner(MutableScatteredLocalAlignment match)
        {
            referenceIndexBuffer.add(referenceIndex);
            matchBuffer.add(match);
            if (referenceIndexBuffer.size() == bufferSize)
                writeBufferToFile();
            return true;
        }

        private void writeBufferToFile()
        {
            // An empty buffer creates no file.
            final int n = referenceIndexBuffer.size();
            if (n == 0) return;

            BufferPool.Buffer buffer = BufferPool.get();
            try
            {
                // The file is created on the first spill. Later spills reopen the same stream
                // object in append mode with a new pooled buffer, because the finally block closes
                // the stream after each spill.
                if (file == null)
                {
                    file = new FileUtil.TemporaryFileManager("matches", null);
                    stream = new BytePackingOutputStream(new FileOutputStream(file.file, true), buffer.getBytes());
                }
                else
                {
                    stream.reopen(new FileOutputStream(file.file, true), buffer.getBytes());
                }

                for (int i = 0; i < n; ++i)
                {
                    // Each record is a non-negative packed reference index followed by the packed
                    // match; flush reads them back in exactly this order.
                    stream.packNonNegativeInt(referenceIndexBuffer.get(i));
                    MutableScatteredLocalAlignment match = matchBuffer.get(i);
                    BasicSequence bs = match.getBasicSequence();
                    if (bs instanceof Sequence)
                    {
                        Sequence s = (Sequence)bs;
                        // Before packing, the sequence gets a transient annotation with a null
                        // value, and if it has lazy children its gc root is switched to a new
                        // placeholder object.
                        s.addTransientAnnotation("persist_with_holder", null);
                        if (s instanceof LazyReferenceUser && ((LazyReferenceUser)bs).getLazyChildren().size() > 0)
                        {
                            Object gcRootProxy = new Object();
                            LazyReferenceCache.INSTANCE.changeGcRoot(s, gcRootProxy);
                            gcRootProxies.add(gcRootProxy);
                        }
                    }
                    stream.packObject(match, false);
                    ++matchesInFile;
                }
                // matchesInFile counts only the records written in the loop, and flush reads back
                // that many.
                stream.flush();
            }
            catch (IOException e)
            {
                throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(e, file != null ? file.file : null), e);
            }
            finally
            {
                // The stream is closed and the pooled buffer released whether or not the write
                // failed, and a failure to close is only logged. The in-memory lists are cleared
                // only if no exception was thrown.
                try
                {
                    if (stream != null)
                        stream.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("", e);
                }
                finally
                {
                    buffer.release();
                }
            }

            matchBuffer.clear();
            referenceIndexBuffer.clear();
        }

        void flush(Activity activity) throws InterruptedException
        {
            if (0L < matchesInFile)
            {
                BytePackingInputStream is = null;
                try
                {
                    is = new BytePackingInputStream(new BufferedInputStream(new FileInputStream(file.file)), ApplicationContext.PLUGIN_CLASS_LOADER);
                    // Moves along gcRootProxies in step with the sequences read back, which
                    // requires that the sequences with lazy children come back in the order they
                    // were written.
                    int gcRootIndex = 0;
                    for (long i = 0L, n = matchesInFile; i < n; ++i)
                    {
                        int referenceIndex = is.unpackNonNegativeInt();
                        MutableScatteredLocalAlignment match = (MutableScatteredLocalAlignment)is.unpackObject();
                        if (match.getBasicSequence() instanceof Sequence
                                && match.getBasicSequence() instanceof LazyReferenceUser
                                && ((LazyReferenceUser)match.getBasicSequence()).getLazyChildren().size()>0)
                        {
                            Object gcRootProxy = gcRootProxies.get(gcRootIndex++);
                            LazyReferenceCache.INSTANCE.changeGcRoot(gcRootProxy, match.getBasicSequence());
                        }
                        addMatch(match, referenceIndex);
                        // Checks for a stop request and updates progress once every 1024 matches:
                        // i & 1023 is 0 at i = 0, 1024, 2048 and so on.
                        if ((i & 1023L) == 0L)
                        {
                            activity.checkStop();
                            activity.setProgress((double)i / matchesInFile);
                        }
                    }
                    gcRootProxies.clear();
                }
                catch (IOException e)
                {
                    throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(e, file != null ? file.file : null), e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError();
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("", e);
                        }
                    }
                    // The file state is reset and the temporary file removed in finally, whether
                    // the replay finished or failed.
                    matchesInFile = 0L;
                    file.cleanup();
                    file = null;
                    stream = null;
                }
            }

            // Matches still in memory were added after the last spill, so sending them after the
            // file's records keeps the original order.
            final int n = referenceIndexBuffer.size();
            if (0 < n)
            {
                for (int i = 0; i < n; ++i)
                {
                    addMatch(matchBuffer.get(i), referenceIndexBuffer.get(i));
                }
                referenceIndexBuffer.clear();
                matchBuffer.clear();
            }

            activity.setProgress(1.0);
        }

        private void addMatch(MutableScatteredLocalAlignment match, int referenceIndex)
        {
            // Sends the match through the child's proxy for that reference index.
            subject.getMatchConsumerProxy(referenceIndex).addMatch(match);
        }

        void disposeInner()
        {
            // Removes the temporary file and resets the file state. A later spill starts a new
            // file.
            if (file != null)
            {
                file.cleanup();
                file = null;
                matchesInFile = 0L;
                stream = null;
            }
        }
    }
}
