/*
 * Builds a small RNA sample in two phases. First, addRow buffers one probe id and one count per
 * row. Then startReads writes the probe id, expression, length and count columns, and stores a
 * table of cumulative read offsets per row. Next, each addRead call places one read at the next
 * free slot of its row, and endReads sorts the reads by those slots and stores each read's
 * trimming encoding at the same position. The fields used by addRead and endReads are only set in
 * startReads, so calls must go addRow, startReads, addRead, endReads, then finish.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleTrimTools;

import java.util.Comparator;

class SmallRnaSampleBuilderImpl implements SmallRnaSampleBuilder {
    private static final int BUFFER_SIZE = 10000;
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final String SORT_INDEX_KEY = "SmallRnaSampleSortIndex";
    private static final String TRIMMING_INFO_KEY = "SmallRnaSampleTrimmingInfo";
    /**
     * Orders reads by the slot index that addRead attaches under SORT_INDEX_KEY. Unboxing needs
     * every compared read to carry that annotation, which holds for reads added through addRead.
     */
    private static final Comparator<BasicSequence> READS_SORTER =
                                                   new Comparator<BasicSequence>(){
        @Override
        public int compare(BasicSequence o1, BasicSequence o2) {
            Integer i1 = (Integer)o1.getAnnotation(SORT_INDEX_KEY);
            Integer i2 = (Integer)o2.getAnnotation(SORT_INDEX_KEY);
            return i1.compareTo(i2);
        }
    };
    /**
     * Created with zero rows; startReads sets the real row count once all rows are known.
     */
    private final SmallRnaSampleImpl sample = new SmallRnaSampleImpl(0);
    /**
     * Rows reach these lists only through the buffers below, so reading them with get is valid
     * only after the flush at the start of startReads.
     */
    private final IoList<String> probeIds = new DefaultIoList<String>(BUFFER_SIZE);
    private final IoListBuffer<String> probeIdsBuffer =
                                           new IoListBuffer<String>(probeIds);
    private final IoList<Integer> counts = new DefaultIoList<Integer>(BUFFER_SIZE);
    private final IoListBuffer<Integer> countsBuffer =
                                            new IoListBuffer<Integer>(counts);
    /**
     * rowCount counts addRow calls, and readCount is the sum of their counts. startReads uses
     * readCount to size the trimming array, giving one slot per expected read.
     */
    private int rowCount;
    private int readCount;
    private IoListBuffer<BasicSequence> readsBuffer;
    private ClcObjectIoList<BasicSequence> reads;
    private IoArray.Session.Int rowToReadsReceived;
    private IoArray.Session.Long readTrimming;

    public SmallRnaSampleBuilderImpl() {
    }

    @Override
    public void addRow(String probeId, int count) {
        probeIdsBuffer.add(probeId);
        countsBuffer.add(count);
        rowCount++;
        readCount += count;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public void startReads(Activity activity)
                                              throws InterruptedException {
        // Flush buffered rows
        probeIdsBuffer.flush();
        countsBuffer.flush();
        sample.startNoUndoBlock();
        sample.setRowCount(rowCount);
        // One more entry than rows, so entry r holds the first read index of row r and entry r+1
        // its end. For example, counts 3, 0, 2 give 0, 3, 3, 5.
        sample.rowToReadsMappingRef.setLength(rowCount+1);
        IoArray.Session.Int rowToReads =
            sample.rowToReadsMappingRef.checkOut().createSession();
        // Entry 0 is the start of the first row; the loop below fills entries 1 to rowCount.
        rowToReads.set(0, 0);
        activity.checkStop();
        activity.setProgress(0.2);
        // Put probe ids column
        ExperimentalSamples.putSampleColumn(sample,
                                            SampleColumnEnum.PROBE_ID,
                                            probeIds);
        activity.checkStop();
        activity.setProgress(0.4);
        // Copy to arrays
        double[] exprVals = new double[rowCount];
        int[] cnts = new int[rowCount];
        int[] lengths = new int[rowCount];
        int sumOfCounts = 0;
        // One pass builds the three numeric columns and the offset table together. The test row &
        // 1023 is zero every 1024 rows, which is how often a stop request is checked.
        for (int row = 0; row<rowCount; row++) {
            cnts[row] = counts.get(row);
            exprVals[row] = cnts[row];
            sumOfCounts += cnts[row];
            // The small RNA length column is the character length of the probe id string.
            lengths[row] = probeIds.get(row).length();
            // sumOfCounts already includes this row, so entry row+1 is this row's end and the next
            // row's start.
            rowToReads.set(row+1, sumOfCounts);
            if ((row & 1023) == 0) {
                activity.checkStop();
            }
        }
        ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.EXPR_VAL, exprVals);
        ExperimentalSamples.putSampleColumn(sample,
                                            SampleColumnEnum.SMALL_RNA_LENGTH,
                                            lengths);
        ExperimentalSamples.putSampleColumn(sample,
                                            SampleColumnEnum.SMALL_RNA_COUNT,
                                            cnts);
        // The session is closed before its array is checked back into the sample reference.
        rowToReads.close();
        sample.rowToReadsMappingRef.checkIn(
                              (IoArray.Int)rowToReads.getIoArray());
        sample.endNoUndoBlock();
        // Clear
        probeIds.clear();
        counts.clear();
        activity.checkStop();
        activity.setProgress(0.6);
        // Activate reads buffering
        reads = sample.readsRef.checkOut();
        readsBuffer = new IoListBuffer<BasicSequence>(reads);
        // One long per read index, filled in endReads in sorted read order.
        sample.readTrimmingRef.setLength(readCount);
        readTrimming = sample.readTrimmingRef.checkOut().createSession();
        // Create session to count items added in each row, to know what index they should be given
        rowToReadsReceived =
               IoArrayFactory.createIntArray(rowCount+1).createSession();
        activity.checkStop();
        activity.setProgress(0.8);
        // Copy mapping
        rowToReads.getIoArray().arrayCopy(0,
                                          rowToReadsReceived.getIoArray(),
                                          0,
                                          rowCount+1);
        activity.setProgress(1);
    }

    /**
     * The slot is the row's current cursor value, which is then incremented. With offsets 0, 3, 3,
     * 5, the first two reads for row 2 get slots 3 and 4. The read is copied before annotations
     * are added.
     */
    @Override
    public void addRead(int row, BasicSequence read, long boundsEncoding)  {
        // Get index to write into
        int readIndex = rowToReadsReceived.get(row);
        // Increment elements written in that row
        rowToReadsReceived.add(row, 1);
        // Copy
        BasicSequence leanRead;
        // Sequence instances are rebuilt from their name, symbols, alphabet, annotations and
        // features. Any other BasicSequence goes through the factory's copy method.
        if (read instanceof Sequence) {
            leanRead =
                SEQUENCE_FACTORY.createBasicSequence(read.getName(),
                                                read.getSymbols(),
                                                read.getAlphabetType());
            leanRead.setAnnotationData(read.getAnnotations());
            leanRead.addFeatures(read.getFeatures());
        } else {
            leanRead = SEQUENCE_FACTORY.createBasicSequence(read);
        }
        // Reversed reads are stored as their reverse complement. The bounds encoding is recomputed
        // for the new orientation using the read's length.
        if (SmallRnaSampleTrimTools.isReversed(boundsEncoding)) {
            leanRead = ReverseTools.createReverseComplement(leanRead);
            boundsEncoding =
                SmallRnaSampleTrimTools.getReversedEncoding(boundsEncoding,
                                                            leanRead.getLength());
        }
        // Add index as annotation
        leanRead.addAnnotation(SORT_INDEX_KEY, readIndex);
        // Add trimming info
        leanRead.addAnnotation(TRIMMING_INFO_KEY, boundsEncoding);
        // Add to reads buffer
        readsBuffer.add(leanRead);
    }

    /**
     * The cursor array is released first, since the slot indices already travel with the reads as
     * annotations. Sorting by slot then puts the reads in row order, and the visitor moves each
     * trimming encoding into the trimming array.
     */
    @Override
    public void endReads(Activity activity)  throws InterruptedException {
        // Destroy session set
        rowToReadsReceived.getIoArray().cleanup();
        // Flush reads and sort
        readsBuffer.flush();
        // Sort
        reads.sort(READS_SORTER,
                   new IoList.SortingVisitor<BasicSequence>() {
                               public void visitStart() {
                           }
                           public void visitMid() {
                           }
                           @Override
                           public void visitSorted(int index,
                                                   BasicSequence element) {
                               // Both temporary annotations are stripped here, so stored reads
                               // keep only their copied annotations. The trimming value is written
                               // at the sorted position, which equals the read's slot when slots 0
                               // to readCount-1 are each filled once.
                               element.removeAnnotation(SORT_INDEX_KEY);
                               long boundsEncoding =
                                    (long)(Long)element.getAnnotation(TRIMMING_INFO_KEY);
                               readTrimming.set(index, boundsEncoding);
                               element.removeAnnotation(TRIMMING_INFO_KEY);
                           }
                           @Override
                           public void visitUnsorted(BasicSequence element) {
                           }
                           public void visitEnd() {
                           }
                },
                activity);
        // Check in refs
        sample.readsRef.checkIn(reads);
        // The trimming session is closed before its array is checked in, matching the order used
        // for the row mapping.
        readTrimming.close();
        sample.readTrimmingRef.checkIn(readTrimming.getIoArray());
    }

    /**
     * Does no work; the sample is already complete after endReads.
     */
    @Override
    public SmallRnaSample finish(Activity activity) throws InterruptedException {
        return sample;
    }

    @Override
    public void cleanup() {
        // Clear lists
        this.probeIds.clear();
        this.counts.clear();
        // rowToReadsReceived exists only once startReads has run.
        if (rowToReadsReceived != null) {
            rowToReadsReceived.getIoArray().cleanup();
        }
        // Clean up sample by increasing and decreasing
        sample.increaseUsage();
        sample.decreaseUsage();
    }
}
