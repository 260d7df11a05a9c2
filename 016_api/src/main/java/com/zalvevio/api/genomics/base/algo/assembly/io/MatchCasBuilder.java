/*
 * Turns the callbacks of a CAS reading pass into per-read MatchHandler calls by pairing each match
 * or no-match record with the read it belongs to. Read file infos and references are collected
 * through the CasBuilder methods. Reads come from a ReadsProvider, one iterator per read file,
 * chained in file order by FileListCursor and fetched in blocks on a background thread by
 * ReadProducer. A read is consumed on every no-match and on every match with alignment number 0,
 * so the callbacks must arrive in the same order as the reads in the files. The chosen
 * MatchProcessor decides which handler method is called, and cleanup stops the reader thread.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.ngsimport.SequenceIteratorFactory;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MatchCasBuilder implements CasBuilder, Cleanupable
{
    /**
     * Supplies the reads of one read file at a time; FileListCursor asks for an iterator only when
     * it reaches that file.
     */
    public static interface ReadsProvider extends CasIteratorProvider<ReadDescriptor>
    {
    }

    /**
     * The MatchProcessor picks which of these callbacks to invoke for each read; the builder
     * itself never calls them directly.
     */
    public static interface MatchHandler
    {
        void single(ReadSource readSource, MatchInfo m1, BasicSequence r1);

        void brokenPair(ReadSource readSource,
                        MatchInfo m1, BasicSequence r1,
                        MatchInfo m2, BasicSequence r2);

        void pair(ReadSource readSource,
                  MatchInfo m1, BasicSequence r1,
                  MatchInfo m2, BasicSequence r2);

        void noMatch(ReadSource readSource, BasicSequence r);
    }

    /**
     * Where a read came from, its read group and whether it belongs to a pair; the two anonymous
     * constants carry a null source and a null group.
     */
    public static final class ReadSource
    {
        public static final ReadSource SINGLE_ANONYMOUS = new ReadSource(null, null, false);
        public static final ReadSource PAIRED_ANONYMOUS = new ReadSource(null, null, true);

        public final Object source;
        public final ReadGroup group;
        public final boolean isPaired;

        public ReadSource(Object source, ReadGroup group, boolean isPaired)
        {
            this.source = source;
            this.group = group;
            this.isPaired = isPaired;
        }

        @Override
        public String toString()
        {
            return "ReadSource [source=" + this.source + ", group=" + this.group + ", isPaired=" + this.isPaired + "]";
        }
    }

    /**
     * A read together with its ReadSource; this is the unit that flows from the reader thread to
     * the MatchProcessor.
     */
    public static final class ReadDescriptor
    {
        public final BasicSequence read;
        public final ReadSource source;

        @Override
        public String toString()
        {
            return "ReadDescriptor [read=" + this.read + ", source=" + this.source + "]";
        }

        public static ReadDescriptor single(BasicSequence read)
        {
            return new ReadDescriptor(ReadSource.SINGLE_ANONYMOUS, read);
        }

        public static ReadDescriptor paired(BasicSequence read)
        {
            return new ReadDescriptor(ReadSource.PAIRED_ANONYMOUS, read);
        }

        /**
         * Same result as single(read), packaged as a Mapper so a whole sequence iterator can be
         * mapped at once.
         */
        public static final Mapper<BasicSequence, ReadDescriptor> SINGLE_MAPPER = new Mapper<BasicSequence, ReadDescriptor>()
        {
            @Override
            public ReadDescriptor getMappingOf(BasicSequence read)
            {
                return new ReadDescriptor(ReadSource.SINGLE_ANONYMOUS, read);
            }
        };

        public static final Mapper<BasicSequence, ReadDescriptor> PAIRED_MAPPER = new Mapper<BasicSequence, ReadDescriptor>()
        {
            @Override
            public ReadDescriptor getMappingOf(BasicSequence read)
            {
                return new ReadDescriptor(ReadSource.PAIRED_ANONYMOUS, read);
            }
        };

        /**
         * Binds every mapped read to the one given source; forCasImport uses it so all reads of a
         * file share the file's ReadSource.
         */
        public static Mapper<BasicSequence, ReadDescriptor> mapper(final ReadSource source)
        {
            return new Mapper<BasicSequence, ReadDescriptor>()
            {
                @Override
                public ReadDescriptor getMappingOf(BasicSequence read)
                {
                    return new ReadDescriptor(source, read);
                }
            };
        }

        public ReadDescriptor(ReadSource source, BasicSequence read)
        {
            this.read = read;
            this.source = source;
        }

        public boolean isPaired()
        {
            return this.source.isPaired;
        }

        /**
         * Flattens grouped sequences into one descriptor per read. A group with exactly two
         * elements is treated as a pair and any other size as single reads. For pairs the group's
         * read group is copied through createObject and given the orientation, or, when the group
         * has none, a new group with the "Unknown" id is built. A new ReadSource is made only when
         * the group or the pairing changes, otherwise the previous one is reused.
         */
        public static Iterator<ReadDescriptor> getIterator(
                NucleotideBasicSequenceAccessible reads,
                final PairedSequenceListTools.ReadOrientation readOrientation)
        {
            final Iterator<BasicSequenceAccessor.BasicSequenceGroup> basicSequenceGroupIterator = reads.getBasicSequenceAccessor()
                    .getGroupedBasicSequenceIterator(SequenceType.REGULAR);

            return new Iterator<ReadDescriptor>()
            {
                private ReadSource readSource;
                private BasicSequenceAccessor.BasicSequenceGroup sequenceGroup;

                int i = 0;

                @Override
                public boolean hasNext()
                {
                    // Because && binds tighter than ||, this is true while more groups remain or
                    // the current group still has unread elements.
                    return basicSequenceGroupIterator.hasNext()
                            || this.sequenceGroup != null
                            && this.i < this.sequenceGroup.elements.length;
                }

                @Override
                public ReadDescriptor next()
                {
                    // On the first call, or once every element of the current group has been
                    // returned, the next group is fetched and the index restarts at 0.
                    if (this.sequenceGroup == null || this.i == this.sequenceGroup.elements.length)
                    {
                        this.sequenceGroup = basicSequenceGroupIterator.next();
                        this.i = 0;

                        final boolean isPaired = this.sequenceGroup.elements.length == 2;

                        // Read groups are compared by reference, not by content.
                        if (this.readSource == null || this.readSource.group != this.sequenceGroup.readGroup || this.readSource.isPaired != isPaired)
                        {
                            if (isPaired)
                            {
                                ReadGroup readGroup;
                                if (this.sequenceGroup.readGroup != null)
                                {
                                    readGroup = this.sequenceGroup.readGroup.createObject();
                                }
                                else
                                {
                                    final ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory()
                                            .createReadGroupBuilder();
                                    readGroupBuilder.setId(UNKNOWN_READ_GROUP_ID);
                                    readGroup = readGroupBuilder.finish();
                                }

                                readGroup.setReadOrientation(readOrientation);
                                this.readSource = new ReadSource(reads, readGroup, isPaired);
                            }
                            else
                            {
                                this.readSource = new ReadSource(reads, this.sequenceGroup.readGroup, isPaired);
                            }
                        }
                    }
                    // Returns the element at i and then advances i, so the two mates of a pair
                    // come out in array order.
                    return new ReadDescriptor(this.readSource, this.sequenceGroup.elements[this.i++]);
                }
            };
        }

        /**
         * Works like getIterator, except that paired read groups also get the given minimum and
         * maximum distance, replacing whatever values the copied group carried.
         */
        public static Iterator<ReadDescriptor> getPairedDistanceOverrideIterator(
                NucleotideBasicSequenceAccessible reads,
                final int minDist,
                final int maxDist,
                final PairedSequenceListTools.ReadOrientation readOrientation)
        {
            final Iterator<BasicSequenceAccessor.BasicSequenceGroup> basicSequenceGroupIterator = reads.getBasicSequenceAccessor()
                    .getGroupedBasicSequenceIterator(SequenceType.REGULAR);

            return new Iterator<ReadDescriptor>()
            {
                private ReadSource readSource;
                // The input group the current readSource was built from; it is kept apart because
                // for pairs readSource.group holds a modified copy, so comparing against it would
                // never match the input group.
                private ReadGroup baseReadGroup;
                private BasicSequenceAccessor.BasicSequenceGroup sequenceGroup;

                private int i = 0;

                @Override
                public boolean hasNext()
                {
                    return basicSequenceGroupIterator.hasNext()
                            || this.sequenceGroup != null
                            && this.i < this.sequenceGroup.elements.length;
                }

                @Override
                public ReadDescriptor next()
                {
                    if (this.sequenceGroup == null || this.i == this.sequenceGroup.elements.length)
                    {
                        this.sequenceGroup = basicSequenceGroupIterator.next();
                        this.i = 0;

                        final boolean isPaired = this.sequenceGroup.elements.length == 2;

                        if (this.readSource == null || this.baseReadGroup != this.sequenceGroup.readGroup || this.readSource.isPaired != isPaired)
                        {
                            if (isPaired)
                            {
                                ReadGroup readGroup;
                                if (this.sequenceGroup.readGroup != null)
                                {
                                    readGroup = this.sequenceGroup.readGroup.createObject();
                                }
                                else
                                {
                                    final ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory()
                                            .createReadGroupBuilder();
                                    readGroupBuilder.setId(UNKNOWN_READ_GROUP_ID);
                                    readGroup = readGroupBuilder.finish();
                                }

                                readGroup.setMinDistance(minDist);
                                readGroup.setMaxDistance(maxDist);
                                readGroup.setReadOrientation(readOrientation);
                                this.readSource = new ReadSource(reads, readGroup, isPaired);
                            }
                            else
                            {
                                this.readSource = new ReadSource(reads, this.sequenceGroup.readGroup, isPaired);
                            }

                            // Recorded in every branch, including single reads whose group is
                            // null, so the next comparison is against the input group.
                            this.baseReadGroup = this.sequenceGroup.readGroup;
                        }
                    }

                    return new ReadDescriptor(this.readSource, this.sequenceGroup.elements[this.i++]);
                }
            };
        }
    }

    /**
     * Chains the iterators of all read files into one stream whose length is the sum of the
     * declared sequence counts. It also tracks the position within the current file, which
     * getGroupIndex uses to tell the first mate from the second.
     */
    public static final class FileListCursor<T>
    {
        private final List<CasMetaDataBuilder.FileInfo> fileInfos;
        private final CasIteratorProvider<T> iteratorProvider;

        /**
         * -1 means the total has not been summed yet.
         */
        private long totalSequenceCount = -1;
        private long totalSequenceIndex;

        private Iterator<T> currentIterator;

        /**
         * Both -1 values make the first next() enter the file-advance loop: the step count goes
         * from -1 to 0, which equals max + 1.
         */
        private int currentFileInfoIndex = -1;
        private long sequenceStepCount = -1;
        private long sequenceStepMax = -1;
        private boolean isPaired;

        public FileListCursor(List<CasMetaDataBuilder.FileInfo> fileInfos, CasIteratorProvider<T> iteratorProvider)
        {
            this.fileInfos = fileInfos;
            this.iteratorProvider = iteratorProvider;
        }

        public boolean hasNext()
        {
            // The sum is taken once, so files added after the first hasNext call are never
            // counted.
            if (this.totalSequenceCount < 0)
            {
                this.totalSequenceCount = 0;

                for (final CasMetaDataBuilder.FileInfo fileInfo : this.fileInfos)
                {
                    this.totalSequenceCount += fileInfo.getSequenceCount();
                }
            }

            return this.totalSequenceIndex < this.totalSequenceCount;
        }

        public T next() throws IOException, PersistenceException
        {
            // Trace with two files holding 3 and 0 reads: call 1 makes the step 0 and opens file 1
            // with max 3 and step 1, and calls 2 and 3 give steps 2 and 3. Call 4 makes the step
            // 4, which opens file 2; there max is 0 and step 1, which equals 0 + 1, so the loop
            // moves on again. Calling next past the total makes fileInfos.get throw
            // IndexOutOfBoundsException.
            ++this.sequenceStepCount;
            ++this.totalSequenceIndex;

            // Advance to the next file once the current one is exhausted (skipping empty files)
            while (this.sequenceStepCount == this.sequenceStepMax + 1)
            {
                ++this.currentFileInfoIndex;

                final CasMetaDataBuilder.FileInfo info = this.fileInfos.get(this.currentFileInfoIndex);

                this.isPaired = info.isPaired();
                this.sequenceStepMax = info.getSequenceCount();
                this.sequenceStepCount = 1;

                // The cursor trusts each iterator to yield at least getSequenceCount reads; it
                // switches files by count, not by hasNext.
                this.currentIterator = this.iteratorProvider.getIteratorFor(info);
            }

            try
            {
                return this.currentIterator.next();
            }
            catch (final RuntimeException e)
            {
                if (e.getCause() instanceof IOException)
                {
                    throw (IOException) e.getCause();
                }
                else if (e.getCause() instanceof PersistenceException)
                {
                    throw (PersistenceException) e.getCause();
                }
                throw e;
            }
        }

        public int getGroupCount()
        {
            this.checkFileInfoKnown();
            return this.isPaired ? 2 : 1;
        }

        public int getGroupIndex()
        {
            this.checkFileInfoKnown();
            // The step count is 1-based within the file, so in a paired file odd steps give 0 and
            // even steps give 1: step 1 gives 0, step 2 gives 1, step 3 gives 0. This assumes each
            // paired file interleaves mates starting with the first mate.
            return this.isPaired ? (int) ((this.sequenceStepCount - 1) % 2) : 0;
        }

        public boolean isPaired()
        {
            this.checkFileInfoKnown();
            return this.isPaired;
        }

        /**
         * Pairing is known only after next has opened a file, so the three accessors above throw
         * before the first next.
         */
        private void checkFileInfoKnown()
        {
            if (this.currentFileInfoIndex < 0)
            {
                throw new IllegalStateException("next not called");
            }
        }
    }

    /**
     * Reads blocks of reads on a background thread and hands them over through a bounded queue.
     * Errors raised while reading are passed through the queue and rethrown by the consumer.
     */
    static final class ReadProducer implements Cleanupable
    {
        /**
         * Number of reads handed over per queue item.
         */
        private static final int BLOCK_SIZE = 10000;

        private final FileListCursor<ReadDescriptor> readCursor;
        /**
         * Holds either a ReadDescriptor[] block or an exception raised on the reader thread.
         */
        private final BlockingQueue<Object> queue;

        /**
         * The block the consumer is draining; only the consumer thread touches it and blockIndex.
         */
        private ReadDescriptor[] block;
        private int blockIndex = 0;
        private Thread thread;
        /**
         * Volatile so that the reader thread sees the flag set by cleanup on another thread.
         */
        private volatile boolean stopped = false;

        ReadProducer(FileListCursor<ReadDescriptor> readCursor)
        {
            this.readCursor = readCursor;
            // With a capacity of 5, the reader can run at most five full blocks (50,000 reads)
            // ahead, plus the block it is filling.
            this.queue = new LinkedBlockingQueue<Object>(5);
        }

        /**
         * The fast path serves reads from the current block without touching the queue. No end
         * marker is ever queued, so callers must not take more reads than the files declare.
         */
        ReadDescriptor take() throws IOException, PersistenceException, InterruptedException
        {
            if (this.block != null && this.blockIndex < this.block.length)
            {
                return this.block[this.blockIndex++];
            }

            return this.takeLonger();
        }

        private ReadDescriptor takeLonger() throws IOException, PersistenceException, InterruptedException
        {
            // The reader thread starts on the first take, so the cursor sums its file counts only
            // then, after the read files have been added.
            if (this.thread == null)
            {
                this.start();
            }

            // Blocks until the reader supplies a block or an error.
            final Object o = this.queue.take();
            if (o instanceof ReadDescriptor[])
            {
                this.block = (ReadDescriptor[]) o;
                this.blockIndex = 0;
                // Queued blocks are never empty (full blocks have 10,000 reads, the last one has
                // at least one), so this recursive call always returns from the fast path.
                return this.take();
            }
            else if (o instanceof IOException)
            {
                throw (IOException) o;
            }
            else if (o instanceof PersistenceException)
            {
                throw (PersistenceException) o;
            }
            else if (o instanceof RuntimeException)
            {
                throw (RuntimeException) o;
            }
            else
            {
                throw new AssertionError("Unknown object in queue: " + o);
            }
        }

        private void start()
        {
            final Runnable reader = new Runnable()
            {
                // The run method only touches the cursor on the reader thread; the consumer never
                // calls it.
                private final FileListCursor<ReadDescriptor> readCursor = ReadProducer.this.readCursor;

                @Override
                public void run()
                {
                    int i = 0;
                    ReadDescriptor[] block = new ReadDescriptor[BLOCK_SIZE];

                    try
                    {
                        try
                        {
                            // Ends when the declared total is reached or cleanup sets the stop
                            // flag.
                            while (this.readCursor.hasNext() && !ReadProducer.this.stopped)
                            {
                                block[i++] = this.readCursor.next();

                                if (i == BLOCK_SIZE)
                                {
                                    ReadProducer.this.queue.put(block);
                                    i = 0;
                                    block = new ReadDescriptor[BLOCK_SIZE];
                                }
                            }
                            // The last partial block is trimmed to its i filled entries. For
                            // example, 25,000 reads give two full blocks and one block of 5,000.
                            if (!ReadProducer.this.stopped && 0 < i)
                            {
                                ReadProducer.this.queue.put(ArrayTools.getSubArray(block, 0, i));
                            }
                        }
                        catch (final IOException e)
                        {
                            ReadProducer.this.queue.put(e);
                        }
                        catch (final PersistenceException e)
                        {
                            ReadProducer.this.queue.put(e);
                        }
                        catch (final RuntimeException e)
                        {
                            ReadProducer.this.queue.put(e);
                        }
                    }
                    catch (final InterruptedException e)
                    {
                    }
                }
            };

            this.thread = new Thread(reader, "CasBuilderReader");
            this.thread.start();
        }

        @Override
        public void cleanup()
        {
            // The flag stops the loop at its next check, and the interrupt wakes a reader blocked
            // in a full queue's put.
            this.stopped = true;
            if (this.thread != null)
            {
                this.thread.interrupt();
            }
        }
    }

    /**
     * Id given to the read group built for a pair whose input has none.
     */
    private static final String UNKNOWN_READ_GROUP_ID = "Unknown";

    /**
     * Filled by addReadFile. The constructor hands this same list to the cursor, so files added
     * later are still seen, as long as they are added before the first read is taken.
     */
    private final List<CasMetaDataBuilder.FileInfo> readFileInfos = new ArrayList<CasMetaDataBuilder.FileInfo>();
    /**
     * Kept in addReference order and passed as-is to the MatchProcessor on every callback.
     */
    private final List<ReferenceInfo> references = new ArrayList<ReferenceInfo>();

    private final MatchHandler matchHandler;
    private final ReadProducer readProducer;
    private final MatchProcessor matchProcessor;

    /**
     * Optional map from reference number to a circularity override; null disables overriding.
     */
    private final Mapper<Integer, Boolean> targetReferenceCircularity;

    /**
     * The read that the latest alignment-0 match or no-match consumed; later alignments of the
     * same read reuse it.
     */
    private ReadDescriptor currentRead;

    /**
     * Reads come from the files the CAS lists, resolved against casFile. An entry with two files
     * interleaves them so mates alternate, pairing is taken from the PAIRED_END flag, the read
     * group stays null, and circularity is never overridden.
     */
    public static MatchCasBuilder forCasImport(
            final File casFile,
            final MatchHandler matchHandler)
    {
        return new MatchCasBuilder(
                new ReadsProvider()
                {
                    @SuppressWarnings("boxing")
                    @Override
                    public Iterator<ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException
                    {
                        final File file1 = CasMetaDataBuilder.FileInfo.resolveFile(casFile, fileInfo.getFileName1());

                        final Iterator<BasicSequence> reads;
                        if (fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.TWO_FILES))
                        {
                            final File file2 = CasMetaDataBuilder.FileInfo.resolveFile(casFile, fileInfo.getFileName2());

                            reads = IteratorTools.getInterleavedIterator(
                                    SequenceIteratorFactory.getIterator(file1),
                                    SequenceIteratorFactory.getIterator(file2));
                        }
                        else
                        {
                            reads = SequenceIteratorFactory.getIterator(file1);
                        }

                        final ReadSource source = new ReadSource(
                                fileInfo,
                                null,
                                fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.PAIRED_END));

                        return IteratorTools.getMappedIterator(reads, ReadDescriptor.mapper(source));
                    }
                },
                matchHandler,
                new DefaultMatchProcessor(),
                null);
    }

    /**
     * For reads supplied by the caller, with the default processor and no circularity override.
     */
    public static MatchCasBuilder forReadMapping(
            final ReadsProvider iteratorProvider,
            final MatchHandler matchHandler)
    {
        return new MatchCasBuilder(iteratorProvider, matchHandler, new DefaultMatchProcessor(), null);
    }

    public static MatchCasBuilder forReadMapping(
            final ReadsProvider iteratorProvider,
            final MatchHandler matchHandler,
            final Mapper<Integer, Boolean> targetReferenceCircularity)
    {
        return new MatchCasBuilder(iteratorProvider, matchHandler, new DefaultMatchProcessor(), targetReferenceCircularity);
    }

    /**
     * Same as the overriding forReadMapping variant, but RnaSeqMatchProcessor decides how matches
     * are handled.
     */
    public static MatchCasBuilder forRnaSeq(
            final ReadsProvider iteratorProvider,
            final MatchHandler matchHandler,
            final Mapper<Integer, Boolean> targetReferenceCircularity)
    {
        return new MatchCasBuilder(iteratorProvider, matchHandler, new RnaSeqMatchProcessor(), targetReferenceCircularity);
    }

    private MatchCasBuilder(
            final ReadsProvider readsProvider,
            final MatchHandler matchHandler,
            final MatchProcessor matchProcessor,
            final Mapper<Integer, Boolean> targetReferenceCircularity)
    {
        this.readProducer = new ReadProducer(new FileListCursor<ReadDescriptor>(this.readFileInfos, readsProvider));
        this.matchHandler = matchHandler;
        this.matchProcessor = matchProcessor;
        this.targetReferenceCircularity = targetReferenceCircularity;
    }

    /**
     * These metadata setters are deliberately empty: only read files, references, matches and
     * no-matches feed this builder.
     */
    @Override
    public void setProgramName(String programName)
    {
    }

    @Override
    public void setProgramParameters(String programParameters)
    {
    }

    @Override
    public void setProgramVersion(String programVersion)
    {
    }

    /**
     * Reference files are ignored; the references themselves arrive through addReference.
     */
    @Override
    public void addReferenceFile(CasMetaDataBuilder.FileInfo referenceFileInfo) throws IOException
    {
    }

    @Override
    public void addReadFile(CasMetaDataBuilder.FileInfo readFileInfo) throws IOException
    {
        this.readFileInfos.add(readFileInfo);
    }

    @Override
    public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo ssInfo)
    {
    }

    @Override
    public final void setMatchCount(long matchCount)
    {
    }

    @Override
    public void setReferenceCount(int referenceCount)
    {
    }

    @Override
    public void addReference(ReferenceInfo referenceInfo) throws IOException, PersistenceException
    {
        // The override applies only when a map is set and it returns non-null for this reference
        // number. For example, if the map yields TRUE for reference 3, then withCircularity(true)
        // is stored; a null result stores the reference unchanged.
        if (this.targetReferenceCircularity != null)
        {
            final Boolean targetIsCircular = this.targetReferenceCircularity.getMappingOf(referenceInfo.getReferenceNumber());
            if (targetIsCircular != null)
            {
                this.references.add(referenceInfo.withCircularity(targetIsCircular.booleanValue()));
                return;
            }
        }

        this.references.add(referenceInfo);
    }

    @Override
    public void addMatch(MatchInfo matchInfo) throws IOException, PersistenceException, InterruptedException
    {
        // Runs before any read is taken, against the references received so far.
        this.matchProcessor.checkWrapping(matchInfo, this.references);

        // Alignment number 0 starts a new read; any other value is a further alignment of
        // currentRead.
        if (matchInfo.getAlignmentNumber() == 0)
        {
            this.currentRead = this.readProducer.take();
        }

        this.matchProcessor.handleMatch(this.currentRead, matchInfo, this.references, this.matchHandler);
    }

    @Override
    public void addNoMatch() throws IOException, PersistenceException, InterruptedException
    {
        // Every no-match record uses up exactly one read.
        this.currentRead = this.readProducer.take();
        this.matchProcessor.handleNoMatch(this.currentRead, this.references, this.matchHandler);
    }

    public ReadDescriptor getCurrentRead()
    {
        return this.currentRead;
    }

    /**
     * Consumes the next read outside the match callbacks and makes it current, so the following
     * alignment-0 match or no-match gets the read after it.
     */
    public ReadDescriptor hijackNextRead() throws IOException, PersistenceException,
            InterruptedException
    {
        return this.currentRead = this.readProducer.take();
    }

    @Override
    public void cleanup()
    {
        // Needed to end the reader thread when the pass stops early, since the thread may
        // otherwise sit blocked on a full queue.
        this.readProducer.cleanup();
    }
}
