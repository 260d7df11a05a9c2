/*
 * Quantifies reads in two passes over the same sequence sources. The first pass feeds a
 * TagCounter; its tag counts are then streamed once into three receivers: a read-to-tag index map,
 * a sample collector and a CountReportBuilder. After the index map is sorted, a second pass walks
 * the reads in the same order, looks up each read's tag and hands the tagged reads to the sample
 * collector, which finishes the SmallRnaSample. Every temporary object is registered with a
 * TemporaryObjectManager and disposed on success as well as on failure.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.tagcount.AbstractTagCountsReceiver;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountFacade;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCounter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsDistributor;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleTrimTools;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Quantifies sequences from a list of {@link SequenceSource}s to produce a
 * {@link SmallRnaSample} and a report containing count statistics.
 */
public class SmallRnaQuantifier2
{
    /**
     * Used to turn each tag's bytes back into a DNA string when sample rows are added.
     */
    private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    private static final TagCountFacade tagCountFacade = TagCountFacade.getInstance();

    private final NumberFormat integerFormat;

    /**
     * True except while countTags() is running in quantify(); it stays false if countTags()
     * throws.
     */
    private  boolean counting;

    private final ApplicationContext applicationContext;

    /**
     * Receives tag counts and later the reads themselves, forwarding both to a
     * SmallRnaSampleBuilder. The builder is set to null once it has been cleaned up or finished,
     * and every method checks for null, so calls after that point do nothing.
     */
    private static final class SmallRnaSampleCollector extends AbstractTagCountsReceiver
    {

        private SmallRnaSampleBuilder sampleBuilder;

        public SmallRnaSampleCollector()
        {
            sampleBuilder = ExperimentFactory.getInstance().createSmallRnaSampleBuilder();
        }

        /**
         * Adds one sample row per tag, with the tag as a DNA string and its read count.
         */
        @Override
        public void tag(final byte[] tagBytes, final int count)
        {
            if (sampleBuilder != null) {
                final String tag = AlphabetTools.convertToString(tagBytes, dnaAlphabet);
                sampleBuilder.addRow(tag, count);
            }
        }

        /**
         * Drops the builder when no rows were added, so the later read pass and finish() skip all
         * work and finish() returns null.
         */
        @Override
        public void allDone()
        {
            if (sampleBuilder != null && sampleBuilder.getRowCount() == 0) {
                sampleBuilder.cleanup();
                sampleBuilder = null;
            }
        }

        public void startReads(final Activity childActivity) throws InterruptedException
        {
            if (sampleBuilder != null) {
                sampleBuilder.startReads(childActivity);
            }
        }

        /**
         * A negative index marks a read that maps to no tag, and such reads are skipped. Trim
         * bounds cover the whole read from 0 to its length; an encoded value of -1 is skipped too.
         */
        public void addRead(final int index, final BasicSequence sequence)
        {
            if (index >= 0) {
                if (sampleBuilder != null) {
                    final long trimBounds = SmallRnaSampleTrimTools.encodeBounds(0, sequence.getLength());

                    if (trimBounds != -1L) {
                        sampleBuilder.addRead(index, sequence, trimBounds);
                    }
                }
            }
        }

        public void endReads(final Activity childActivity) throws InterruptedException
        {
            if (sampleBuilder != null) {
                sampleBuilder.endReads(childActivity);
            }
        }

        /**
         * Returns the finished sample only when rows exist; otherwise it cleans up the builder and
         * returns null. Either way the builder reference is cleared.
         */
        public SmallRnaSample finish(final Activity childActivity) throws InterruptedException
        {

            if (sampleBuilder != null) {
                if (0 < sampleBuilder.getRowCount()) {
                    final SmallRnaSample finish = sampleBuilder.finish(childActivity);
                    sampleBuilder = null;
                    return finish;
                }
                else {
                    sampleBuilder.cleanup();
                    sampleBuilder = null;
                }
            }

            return null;
        }

        /**
         * After finish() has cleared the builder this does nothing, so a finished builder is not
         * cleaned up here.
         */
        @Override
        public void cleanup()
        {
            if (sampleBuilder != null) {
                sampleBuilder.cleanup();
            }
        }

    }

    /**
     * Builds an int array that maps each read's position to the number of the tag it contributed
     * to. During streaming it buffers (read index, tag number) pairs; sortEntries() then orders
     * them by read index and writes them into the array. For example, tag 0 from reads 3 and 7 and
     * tag 1 from read 5 gives entries (3,0), (7,0), (5,1), and after sorting the array holds 0 at
     * index 3, 1 at index 5 and 0 at index 7, with -1 everywhere else.
     */
    private static final class ReadIndexMap extends AbstractTagCountsReceiver
    {
        private IoListBuffer<IndexEntry> entryBuffer;

        private IoList<IndexEntry> entries;

        /**
         * Sized to the total read count and pre-filled with -1, the "no tag" value that
         * SmallRnaSampleCollector.addRead() skips.
         */
        private IoArray.Session.Int indexSession;

        /**
         * Number of tagDone() calls so far, so inputs reported between two tagDone() calls share
         * one tag number.
         */
        private int tagNumber;

        public ReadIndexMap(final int readCount)
        {
            indexSession = IoArrayFactory.createFilled(readCount, -1).createSession();
            entries = new DefaultIoList<IndexEntry>();
            entryBuffer = new IoListBuffer<IndexEntry>(entries);
            tagNumber = 0;
        }

        @Override
        public void inputIndex(final int index)
        {
            if (indexSession != null) {
                entryBuffer.add(new IndexEntry(index, tagNumber));
            }
        }

        @Override
        public void tagDone()
        {
            tagNumber++;
        }

        @Override
        public void allDone()
        {
            if (indexSession != null) {
                // Writes any pairs still held in the buffer to the list so that sortEntries() sees
                // all of them.
                entryBuffer.flush();
            }
        }

        /**
         * Sorts the buffered pairs by read index and writes each pair's tag number at its read
         * position as it arrives in sorted order. The entry list is cleared afterwards because
         * only the array is needed for lookups.
         */
        public void sortEntries(final Activity activity) throws InterruptedException
        {
            if (indexSession != null) {
                entries.sort(null, new IoList.SortingVisitor<IndexEntry>() {

                    public void visitStart()
                    {
                    }

                    @Override
                    public void visitUnsorted(final IndexEntry value)
                    {
                    }

                    public void visitMid()
                    {
                    }

                    @Override
                    public void visitSorted(final int n, final IndexEntry value)
                    {
                        indexSession.set(value.position, value.count);
                    }

                    public void visitEnd()
                    {
                    }
                }, activity);

                indexSession.close();
                entries.clear();

            }
        }

        /**
         * Expects a read number from 0 up to the read count given to the constructor.
         */
        public int getIndex(final int readNumber)
        {
            return indexSession.get(readNumber);
        }

        @Override
        public void cleanup()
        {
            if (indexSession != null) {
                indexSession.getIoArray().cleanup();
            }
        }
    }

    /**
     * One (read index, tag number) pair. It is ordered by read index only, while equality and the
     * hash use both fields.
     */
    private static final class IndexEntry implements Serializable, SizeEstimateable, BytePackable, Comparable<IndexEntry>
    {

        private static final long serialVersionUID = 1L;

        private static final int estimatedSize = 16 + SizeUnit.INTS.toBytes(2);

        int position;

        int count;

        IndexEntry(final int position, final int count)
        {
            this.position = position;
            this.count = count;
        }

        @Override
        public int compareTo(final IndexEntry o)
        {
            return position - o.position;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + position;
            result = prime * result + count;
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IndexEntry other = (IndexEntry) obj;
            if (position != other.position) {
                return false;
            }
            if (count != other.count) {
                return false;
            }
            return true;
        }

        @SuppressWarnings("unused")
        private IndexEntry()
        {
        }

        @Override
        public int getEstimatedSizeInBytes()
        {
            return estimatedSize;
        }

        /**
         * Both fields are written as non-negative ints; read indices and tag numbers start at zero
         * and only grow, so they meet that rule.
         */
        public void pack(final BytePackingOutputStream out) throws IOException
        {
            out.packNonNegativeInt(position);
            out.packNonNegativeInt(count);
        }

        public void unpack(final BytePackingInputStream in) throws IOException, ClassNotFoundException
        {
            position = in.unpackNonNegativeInt();
            count = in.unpackNonNegativeInt();
        }
    }

    SmallRnaQuantifier2(final ApplicationContext applicationContext)
    {
        this.integerFormat = NumberFormat.getIntegerInstance();
        this.counting = true;
        this.applicationContext = applicationContext;
    }

    /**
     * Returns false while tag counting is in progress.
     */
    boolean isCounting()
    {
        return counting;
    }

    private void setCounting(final boolean counting)
    {
        this.counting = counting;
    }

    /**
     * Runs the whole quantification under an activity split into four equal quarters: preparing,
     * counting, processing counts and building the sample. Throws AlgoWarningException when there
     * are no reads or when counting keeps none. The result's sample may be null, while its report
     * is always built.
     */
    QuantificationResult quantify(final List<? extends SequenceSource> sequenceLists, final Activity activity,
            final AlgoParameters parameters)
            throws InterruptedException, AlgoException

    {
        final TemporaryObjectManager temporaryObject = new TemporaryObjectManager();

        try {
            final QuantifySmallRnaParameters quantifyParameters = new QuantifySmallRnaParameters(parameters);

            // Counts the regular sequences across all sources; this total sizes the index map and
            // sets the denominator for progress.
            final long totalReads = SequenceTools.getSequenceCount(SequenceType.REGULAR, sequenceLists);
            if (totalReads == 0) {
                throw new AlgoWarningException("There were no reads to count.");
            }

            Activity preparingActivity = startSubActivity(activity, "Preparing " + StringTools.getCountString(totalReads, "read", integerFormat),
                    0.25);

            // Maps each read's position in the original read order to the position of its tag in the tag count
            // stream (in order of appearance). Reads without a tag keep the value -1.
            final ReadIndexMap readIndexMap = new ReadIndexMap((int) totalReads);
            // Registering each temporary object lets the finally block dispose all of them if any
            // later step throws.
            temporaryObject.registerCleanupable(readIndexMap);

            final SmallRnaSampleCollector sampleCollector = new SmallRnaSampleCollector();
            temporaryObject.registerCleanupable(sampleCollector);

            // The two parameter values are unboxed here, so both must be set in the parameters.
            final CountReportBuilder countReportBuilder = new CountReportBuilder(applicationContext, totalReads, (Boolean) quantifyParameters.enableSpikeInsKey.get(), (Integer) quantifyParameters.minimumTagCountKey.get());
            temporaryObject.registerCleanupable(countReportBuilder);

            final Iterator<BasicSequence> readIterator = SequenceTools.getBasicSequenceIterator(
                    SequenceType.REGULAR, sequenceLists);

            // The counter reads the first iterator; the second pass below builds a new iterator
            // over the same sources.
            final TagCounter tagCounter = tagCountFacade.createTagCounter(applicationContext, parameters, readIterator, totalReads,
                    preparingActivity);

            temporaryObject.registerCleanupable(tagCounter);
            completeActivity(preparingActivity);

            final Activity countingActivity = startSubActivity(activity, "Counting " + StringTools.getCountString(totalReads, "read", integerFormat), 0.25);

            // The flag is cleared while countTags() runs.
            setCounting(false);
            final boolean anyReadsKept = tagCounter.countTags(countingActivity);
            setCounting(true);
            completeActivity(countingActivity);

            // Nothing remains to stream or sample when counting kept no reads, so the run stops
            // with a warning.
            if (!anyReadsKept) {
                throw new AlgoWarningException("No reads counted.");
            }

            final Activity sortingActivity = startSubActivity(activity, "Processing counts", 0.25);
            // The distributor passes one stream of tag counts to all three receivers, so the index
            // map, the sample rows and the report totals all come from the same tags in the same
            // order.
            tagCounter.streamTagCounts(new TagCountsDistributor(new TagCountsReceiver[] {
                    readIndexMap, sampleCollector, countReportBuilder }), true,
                    sortingActivity.getChildActivity(0.4));
            // Sort the read index map and fill the read-to-tag index array.
            readIndexMap.sortEntries(sortingActivity.getChildActivity(0.6));
            completeActivity(sortingActivity);

            // Now we build the sample from a second pass over the reads.

            final Activity sampleActivity = startSubActivity(activity, "Preparing samples", 0.25);
            final Activity startReadsActivity = sampleActivity.getChildActivity(0.25);
            sampleCollector.startReads(startReadsActivity);

            final Activity addReadsActivity = sampleActivity.getChildActivity(0.4);

            // Counts reads in the second pass. It matches the first pass only because both
            // iterators walk the same sources in the same order with SequenceType.REGULAR.
            int readNumber = 0;

            final Iterator<? extends BasicSequence> readIterator1 = SequenceTools.getBasicSequenceIterator(
                    SequenceType.REGULAR, sequenceLists);

            while (readIterator1.hasNext()) {
                final BasicSequence basicSequence = readIterator1.next();
                // -1 here means the read is in no tag, and addRead() skips it.
                final int randomAccess = readIndexMap.getIndex(readNumber);
                sampleCollector.addRead(randomAccess, basicSequence);

                readNumber++;
                // Checks for stop and updates progress once every 1000 reads, e.g. 250 times for
                // 250,000 reads.
                if (readNumber % 1000 == 0) {
                    addReadsActivity.checkStop();
                    addReadsActivity.setProgress((float) readNumber / (float) totalReads);
                }
            }
            sampleCollector.endReads(sampleActivity.getChildActivity(0.25));
            // Null when no tag rows were collected; the result then carries a null sample.
            final SmallRnaSample smallRnaSample = sampleCollector.finish(sampleActivity.getChildActivity(0.1));

            completeActivity(sampleActivity);

            final ReportElement report = countReportBuilder.createReport();

            // Temporaries are released as soon as the result is ready; the disposeAll() in finally
            // covers the paths that throw.
            temporaryObject.disposeCleanupable(tagCounter);
            temporaryObject.disposeCleanupable(countReportBuilder);
            temporaryObject.disposeCleanupable(sampleCollector);
            temporaryObject.disposeCleanupable(readIndexMap);

            final QuantificationResult quantificationResult = new QuantificationResult(smallRnaSample, report);

            return quantificationResult;

        }
        catch (final RuntimeException rex) {
            // Each catch rethrows its exception unchanged; only the finally block acts.
            throw rex;
        }
        catch (final InterruptedException iex) {
            throw iex;
        }
        catch (final AlgoException aex) {
            throw aex;
        }
        finally {
            temporaryObject.disposeAll();
        }
    }

    /**
     * Checks for a stop request before each phase begins, then gives the phase its share of the
     * parent's progress and a title.
     */
    private static Activity startSubActivity(Activity activity, final String title, final double timeFraction) throws InterruptedException
    {
        activity.checkStop();
        activity = activity.getChildActivity(timeFraction);
        activity.setCurrentActivity(title);
        return activity;
    }

    /**
     * Checks for a stop request, then marks the phase as fully done.
     */
    private static void completeActivity(final Activity activity) throws InterruptedException
    {
        activity.checkStop();
        activity.setProgress(1.0);
    }

}
