/*
 * Turns a list of sequence inputs into a small RNA sample plus a report of unique search sequence
 * counts. countReads runs four steps, each a quarter of the caller's activity. First a TagCounter
 * is built over the reads and counts them. Its tags are then streamed through one
 * TagCountsDistributor to CountManager, SampleBuilder and ReadCounterReportBuilder, and the reads
 * are iterated a second time so each can join the sample row of its tag. Every helper is
 * registered with a TemporaryObjectManager so it is released on success and on failure, and
 * isSuspendable is false while tags are counted.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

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
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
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
import java.util.function.Consumer;

public class ReadCounter {
    private static final String NO_READS_COUNTED_MSG = "No reads counted.";
    /**
     * The first message becomes the AlgoWarningException that ends the run; this one is only
     * posted and processing continues.
     */
    private static final String NO_READS_FOR_COUNTING_MSG = "There were no reads to count.";

    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    private static final TagCountFacade TAG_COUNT_FACADE = TagCountFacade.getInstance();

    /**
     * Formats the read counts shown in activity names, with grouping for the default locale.
     */
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    private final ApplicationContext context;
    /**
     * Lowered by countReads around tagCounter.countTags and raised again right after; callers read
     * it through isSuspendable().
     */
    private boolean isSuspendable = true;

    ReadCounter(final ApplicationContext context) {
        this.context = context;
    }

    boolean isSuspendable() {
        return isSuspendable;
    }

    private void setSuspendable(boolean isSuspendable) {
        this.isSuspendable = isSuspendable;
    }

    /**
     * Returns the built sample and report element. The helpers made here are disposed before
     * returning, but the sample and report are not registered, so they pass to the returned
     * ReadCounterResults. Throws AlgoWarningException when the tag counter reports no counts.
     */
    ReadCounterResults countReads(final List<? extends SequenceSource> input, final Activity activity, final AlgoParameters parameters, final Consumer<String> messagePoster)
                                                                                                             throws InterruptedException, AlgoException {
        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            QuantifySmallRnaParameters params = new QuantifySmallRnaParameters(parameters);

            // With zero reads a message is posted but the method goes on; the EmptyTagCounter
            // chosen below then produces a sample with no rows.
            long readCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, new Object[]{input});
            if(readCount == 0) {
                messagePoster.accept(NO_READS_FOR_COUNTING_MSG);
            }

            String createTagCounterMessage = "Preparing " + StringTools.getCountString(readCount, "read", numberFormat);
            Activity createTagCounterActivity = startChildActivity(activity, createTagCounterMessage, 0.25);

            // The read count is narrowed to int because CountManager keeps one int slot per read.
            CountManager countManager = new CountManager((int) readCount);
            tom.registerCleanupable(countManager);
            SampleBuilder sampleBuilder = new SampleBuilder();
            tom.registerCleanupable(sampleBuilder);
            ReadCounterReportBuilder reportBuilder =
                    new ReadCounterReportBuilder(context, readCount, params.enableSpikeInsKey.get(), params.minimumTagCountKey.get());
            tom.registerCleanupable(reportBuilder);

            // This iterator is consumed by the tag counter, and a second one is made later, so the
            // input is read twice.
            Iterator<BasicSequence> iterator = SequenceTools.getBasicSequenceIterator(SequenceType.REGULAR, new Object[]{input});
            // Protect against empty files, which are returned as warnings earlier
            TagCounter tagCounter = (readCount == 0) ? new EmptyTagCounter() :
                TAG_COUNT_FACADE.createTagCounter(context, parameters, iterator, readCount, createTagCounterActivity);
            tom.registerCleanupable(tagCounter);

            endChildActivity(createTagCounterActivity);

            String countTagsMessage = "Counting " + StringTools.getCountString(readCount, "read", numberFormat);
            Activity countTagsActivity = startChildActivity(activity, countTagsMessage, 0.25);
            setSuspendable(false);
            boolean countsAvailable = tagCounter.countTags(countTagsActivity);
            setSuspendable(true);
            endChildActivity(countTagsActivity);
            if(!countsAvailable) {
                throw new AlgoWarningException(NO_READS_COUNTED_MSG);
            }

            String processCountsMessage = "Processing counts";
            Activity processCountsActivity = startChildActivity(activity, processCountsMessage, 0.25);
            TagCountsDistributor tagCountsDistributor =
                    new TagCountsDistributor(
                            new TagCountsReceiver[]{
                            countManager, sampleBuilder,
                            reportBuilder});
            // The true flag asks for input indices, which CountManager needs to link each read to
            // its tag; streaming takes 40% of this step's progress.
            tagCounter.streamTagCounts(tagCountsDistributor, true, processCountsActivity.getChildActivity(0.4));
            // Must run after streaming, because it turns the relations buffered during streaming
            // into the per-read lookup used below.
            countManager.prepareForReadToSample(processCountsActivity.getChildActivity(0.6));

            endChildActivity(processCountsActivity);

            String prepareSamplesMessage = "Preparing samples";
            Activity prepareSamplesActivity = startChildActivity(activity, prepareSamplesMessage, 0.25);

            // Sample building follows a fixed order: startReadStreaming, addRead for each read,
            // endReadStreaming, then getSample.
            sampleBuilder.startReadStreaming(prepareSamplesActivity.getChildActivity(0.25));
            Activity addReadsToBuilderActivity = prepareSamplesActivity.getChildActivity(0.4);
            int readIndex = 0;

            // readIndex counts reads from zero in iteration order and is the index used to look up
            // CountManager's mapping.
            Iterator<BasicSequence> reads = SequenceTools.getBasicSequenceIterator(SequenceType.REGULAR, new Object[]{input});
            while(reads.hasNext()) {
                BasicSequence bs = reads.next();
                // Reads that belong to no tag get -1 here and are then skipped by addRead.
                int sampleIndex = countManager.getSampleIndex(readIndex);
                sampleBuilder.addRead(sampleIndex, bs);

                readIndex++;

                // Stop and progress update only every 1000'th read to avoid overhead
                if(readIndex % 1000 == 0) {
                    addReadsToBuilderActivity.checkStop();
                    // For example, with readCount 8000 the update at readIndex 2000 sets this
                    // child's progress to 0.25.
                    addReadsToBuilderActivity.setProgress(((float)readIndex) / readCount);
                }
            }
            sampleBuilder.endReadStreaming(prepareSamplesActivity.getChildActivity(0.25));

            SmallRnaSample sample = sampleBuilder.getSample(prepareSamplesActivity.getChildActivity(0.1));
            endChildActivity(prepareSamplesActivity);

            ReportElement tagCountReportElement = reportBuilder.createTagCountReportElement();

            // The helpers are released here on success; the finally block's disposeAll covers the
            // exception paths.
            tom.disposeCleanupable(tagCounter);
            tom.disposeCleanupable(reportBuilder);
            tom.disposeCleanupable(sampleBuilder);
            tom.disposeCleanupable(countManager);

            return new ReadCounterResults(sample, tagCountReportElement);
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (AlgoException e) {
            throw e;
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Checks for a stop request before opening the child, so cancellation is noticed between
     * steps.
     */
    private static Activity startChildActivity(final Activity parent, final String name, final double fraction)
            throws InterruptedException {
        parent.checkStop();
        Activity result = parent.getChildActivity(fraction);
        result.setCurrentActivity(name);

        return result;
    }

    /**
     * Also checks for a stop request, then marks the child complete.
     */
    private static void endChildActivity(final Activity activity)
            throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1.0);
    }


    /**
     * Builds, from the streamed tag events, the index of the tag (sample row) each read was
     * counted under. Relations are buffered while streaming and turned into the int array only in
     * prepareForReadToSample, which must run before getSampleIndex. For example, five reads where
     * tag 0 reports reads 0 and 3 and tag 1 reports read 1 end up as [0, 1, -1, 0, -1].
     */
    private static final class CountManager extends AbstractTagCountsReceiver {
        private IoListBuffer<ReadToSampleRelation> readToSampleRelationsBuffer;
        private IoList<ReadToSampleRelation> readToSampleRelations;
        // Sample index of each read, -1 for reads without a sample
        private IoArray.Session.Int readToSample;
        // Sample id of tag currently being counted
        private int sampleCount;

        public CountManager(int readCount) {
            // Every read starts at -1, so a read never reported through inputIndex stays without a
            // sample.
            readToSample = IoArrayFactory.createFilled(readCount, -1).createSession();

            readToSampleRelations = new DefaultIoList();
            readToSampleRelationsBuffer = new IoListBuffer<>(readToSampleRelations);

            sampleCount = 0;
        }

        @Override
        public void inputIndex(int readIndex) {
            if(readToSample != null) {
                // Pairs the reported read with the number of tagDone calls so far, which is the
                // zero-based index of the current tag.
                readToSampleRelationsBuffer.add(new ReadToSampleRelation(readIndex, sampleCount));
            }
        }

        @Override
        public void tagDone() {
            sampleCount++;
        }

        @Override
        public void allDone() {
            if(readToSample != null) {
                // Pushes any relations still held in the buffer into the list before it is sorted.
                readToSampleRelationsBuffer.flush();
            }
        }

        public void prepareForReadToSample(final Activity activity) throws InterruptedException {
            if(readToSample == null) {
                return;
            }

            // Only visitSorted does work: it writes each relation's sample index into the slot of
            // its read index.
            readToSampleRelations.sort(null, new IoList.SortingVisitor<ReadToSampleRelation>() {

                public void visitStart() {

                }

                @Override
                public void visitUnsorted(ReadToSampleRelation indexPair) {
                }

                public void visitMid() {

                }

                @Override
                public void visitSorted(int index, ReadToSampleRelation indexPair) {
                    readToSample.set(indexPair.readIndex, indexPair.sampleIndex);
                }

                public void visitEnd() {

                }
            }, activity);

            // Once the array is filled, the session is closed and the relation list is cleared to
            // free the buffered pairs.
            readToSample.close();
            readToSampleRelations.clear();
        }

        public int getSampleIndex(int readIndex) {
            return readToSample.get(readIndex);
        }

        @Override
        public void cleanup() {
            if(readToSample != null) {
                // Releases the storage behind the read-to-sample array.
                readToSample.getIoArray().cleanup();
            }
        }
    }

    // Relation between a read index and a sample index.
    // Read index is unique while multiple reads share the same sample index.
    private static final class ReadToSampleRelation implements Serializable, SizeEstimateable, BytePackable, Comparable<ReadToSampleRelation> {
        private static final long serialVersionUID = 1L;
        /**
         * Fixed per-object size estimate of 16 plus the size of the two int fields, returned by
         * getEstimatedSizeInBytes.
         */
        private static final int BASE_SIZE = 16 + SizeUnit.INTS.toBytes(2);

        int readIndex;
        int sampleIndex;

        ReadToSampleRelation(int readIndex, int sampleIndex) {
            this.readIndex = readIndex;
            this.sampleIndex = sampleIndex;
        }

        @Override
        public int compareTo(ReadToSampleRelation o) {
            // Orders by read index only, so two relations for the same read compare as equal even
            // though equals still tells them apart by sampleIndex.
            return readIndex - o.readIndex;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + readIndex;
            result = prime * result + sampleIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ReadToSampleRelation other = (ReadToSampleRelation) obj;
            if (readIndex != other.readIndex) {
                return false;
            }
            if (sampleIndex != other.sampleIndex) {
                return false;
            }
            return true;
        }

        @Override
        public int getEstimatedSizeInBytes() {
            return BASE_SIZE;
        }

        private ReadToSampleRelation() {
            // Needed for serialization
        }

        public void pack(BytePackingOutputStream stream) throws IOException {
            // Fields are written as readIndex then sampleIndex, and unpack reads them back in the
            // same order; both go through the non-negative int packing.
            stream.packNonNegativeInt(readIndex);
            stream.packNonNegativeInt(sampleIndex);
        }

        public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
            readIndex = stream.unpackNonNegativeInt();
            sampleIndex = stream.unpackNonNegativeInt();
        }
    }

    /**
     * Adds one sample row per streamed tag, from the tag's bytes as a DNA string and its count,
     * and later attaches reads to those rows. The wrapped builder is set to null once getSample
     * hands out the sample, so later calls, cleanup included, leave the finished sample alone.
     */
    private static final class SampleBuilder extends AbstractTagCountsReceiver {
        private SmallRnaSampleBuilder sampleBuilder = ExperimentFactory.getInstance().createSmallRnaSampleBuilder();

        public SampleBuilder() {
        }

        @Override
        public void tag(byte[] tag, int tagCount) {
            if(sampleBuilder != null) {
                sampleBuilder.addRow(AlphabetTools.convertToString(tag, DNA), tagCount);
            }
        }

        @Override
        public void allDone() {
            // No op
        }

        public void startReadStreaming(final Activity activity) throws InterruptedException {
            if(sampleBuilder != null) {
                sampleBuilder.startReads(activity);
            }
        }

        /**
         * sampleRow comes from CountManager, and a negative row means the read matched no tag.
         */
        public void addRead(int sampleRow, BasicSequence read) {
            if(sampleRow < 0 || sampleBuilder == null) {
                return;
            }

            //No trimming supported yet
            long boundsEncoding = SmallRnaSampleTrimTools.encodeBounds(0, read.getLength());
            // The bounds span the whole read, from 0 to its length, and an encoding of -1 leaves
            // the read out.
            if(boundsEncoding != -1L) {
                sampleBuilder.addRead(sampleRow, read, boundsEncoding);
            }
        }

        public void endReadStreaming(final Activity activity) throws InterruptedException {
            if(sampleBuilder != null) {
                sampleBuilder.endReads(activity);
            }
        }

        public SmallRnaSample getSample(final Activity activity) throws InterruptedException {
            if(sampleBuilder != null) {
                SmallRnaSample result = sampleBuilder.finish(activity);
                sampleBuilder = null;
                return result;
            }

            return null;
        }

        @Override
        public void cleanup() {
            if(sampleBuilder != null) {
                sampleBuilder.cleanup();
            }
        }
    }

    /**
     * Used when there are no reads: countTags reports success so no warning is thrown, and
     * streamTagCounts only signals allDone so every receiver finishes with no tags; createIterator
     * is not supported.
     */
    private static class EmptyTagCounter implements TagCounter {

        @Override
        public void cleanup() {

        }

        @Override
        public boolean countTags(Activity activity) throws InterruptedException, AlgoException {
            return true;
        }

        public TagCountsIterator createIterator(Activity activity) throws AlgoException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void streamTagCounts(TagCountsReceiver receiver, boolean includeInputIndices, Activity activity)
                throws InterruptedException, AlgoException {
            receiver.allDone();
        }
    }
}
