/*
 * Counts how often each residue code of a sequence occurs in each bucket of the track, giving one
 * int row per bucket that is indexed by residue code. Both getData variants round the requested
 * range out to whole buckets and walk one residue iterator from the SymbolSource, bucket by
 * bucket, through countResidues. The asynchronous variant runs on the executor, sends the shared,
 * growing result after each bucket and then sends one complete part. A bucket of level positions
 * can hold at most level residues, so the level serves as the maximum count sum. Descriptions list
 * the non-zero counts under the residues' names.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.DistributionCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.text.NumberFormat;
import java.util.concurrent.Executor;

public class ResidueCountTrackSession
        extends AbstractPositionalTrackSession<int[][], int[]>
        implements DistributionCountTrackSession {

    //--- Fields ---------------------------------------------------------------------------------

    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    private final SymbolSource symbolSource;
    /**
     * Width of every result row, taken from sizeWithAmbiguous so that ambiguous residue codes also
     * have a slot.
     */
    private final int alphabetSize;

    //--- Construction ---------------------------------------------------------------------------

    public ResidueCountTrackSession(SymbolSource symbolSource, Tracklet<?> tracklet,
                                    Granularity granularity, Executor executor) {
        super(tracklet, granularity, executor);
        this.symbolSource = symbolSource;
        this.alphabetSize = symbolSource.getAlphabet().sizeWithAmbiguous();
    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    public int[] getItem(int[][] buffer, int bufferStart, int position) {
        // Rows are buckets, so the offset is divided by the level; at level 100 with a buffer
        // start of 1000, position 1250 reads row 2.
        return buffer[(position-bufferStart)/getGranularity().level];
    }

    @Override
    public String getItemDescription(int[] value, int position) {
        StringBuilder result = new StringBuilder();
        Alphabet alphabet = symbolSource.getAlphabet();
        // The residue code doubles as the row index and as the argument to getSymbol.
        for (byte residue = 0; residue < value.length; residue++) {
            if (0 < value[residue]) {
                if (0 < result.length()) {
                    result.append(", ");
                }
                result.append(alphabet.getSymbol(residue).getCharName() + "=" + numberFormat.format(value[residue]));
            }
        }
        // A row that holds only zeros, such as one past the end of the sequence, is described as
        // No residues.
        if (result.length() == 0) {
            result.append("No residues");
        }
        result.append(getBucketLocationDescription(position));
        return result.toString();
    }

    @Override
    public void close() {
    }

    //--- CountTrackSession ----------------------------------------------------------------------

    @Override
    public Integer getMaxCountSumIfKnown() {
        // Known without scanning, because no bucket can count more residues than it has positions.
        return getGranularity().level;
    }

    @Override
    public int getMaxCountSum(Activity activity) throws InterruptedException {
        return getGranularity().level;
    }

    @Override
    protected void getData(
            final int start, final int end,
            final Activity activity,
            final TrackSessionDataHandler<int[][]> dataConsumer,
            Executor executor) {

        // getData returns at once, and results arrive later through dataConsumer on the executor's
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.checkStop();
                    int length = getLength();
                    Granularity granularity = getGranularity();
                    int bucketizedStart = granularity.floor(start);
                    int bucketizedEnd = granularity.ceil(end);
                    int bucketCount = (bucketizedEnd-bucketizedStart)/granularity.level;
                    int[][] result = new int[bucketCount][alphabetSize];

                    // One iterator serves all buckets, because countResidues moves it to each
                    // bucket's start.
                    BulkByteIterator residueIterator = symbolSource.getResidueIterator();
                    for (int i = 0; i < bucketCount; i++) {
                        // Bucket i starts at bucketizedStart plus i levels; with a start of 200 at
                        // level 100, bucket 2 starts at 300.
                        countResidues(residueIterator, result[i], bucketizedStart + i*granularity.level, granularity.level);
                        // Send one bucket at a time.
                        EagerResultPart<int[][]> resultPart = new EagerResultPart<int[][]>(
                                result,
                                bucketizedStart,
                                Math.min(bucketizedEnd, length),
                                false);
                        // The same array is passed each time, so the consumer sees the buckets
                        // filled so far while later rows are still zero; these parts are marked
                        // incomplete.
                        dataConsumer.handleResult(resultPart);
                        activity.checkStop();
                        activity.setProgress((double)i/bucketCount);
                    }

                    EagerResultPart<int[][]> resultPart = new EagerResultPart<int[][]>(
                            result,
                            bucketizedStart,
                            Math.min(bucketizedEnd, length),
                            true);
                    // This last part carries the same array, now fully counted, and is marked
                    // complete.
                    dataConsumer.handleResult(resultPart);
                } catch (TrackDataAccessException exception) {
                    dataConsumer.handleException(exception);
                } catch (InterruptedException exception) {
                    // The interruption is wrapped so that the consumer only receives
                    // TrackDataAccessException.
                    dataConsumer.handleException(TrackDataAccessException.interrupted(exception));
                }
            }
        });
    }

    @Override
    public final int[][] getData(int start, int end, Activity activity) throws InterruptedException {
        Granularity granularity = getGranularity();
        int bucketizedStart = granularity.floor(start);
        int bucketizedEnd = granularity.ceil(end);
        int bucketCount = (bucketizedEnd-bucketizedStart)/granularity.level;
        int[][] result = new int[bucketCount][alphabetSize];

        try {
            BulkByteIterator residueIterator = symbolSource.getResidueIterator();
            for (int i = 0; i < bucketCount; i++) {
                // Checked before each bucket, so a stop request ends the work between buckets.
                activity.checkStop();
                activity.setProgress((double)i/bucketCount);
                countResidues(residueIterator, result[i], bucketizedStart + i*granularity.level, granularity.level);
            }
        } catch (InterruptedException exception) {
            // The interruption propagates to the caller as the same exception.
            throw interruptedOf(exception);
        }

        activity.setProgress(1.0);
        return result;
    }

    //--- Residue counting -----------------------------------------------------------------------

    private void countResidues(BulkByteIterator residueIterator, int[] result, int position, int binSize) {
        // Counting stops after binSize residues or when the iterator runs out, so a bucket at the
        // end of the sequence can hold fewer.
        residueIterator.moveTo(position);
        for (int i = 0; i < binSize && residueIterator.hasNext(); i++) {
            // The residue byte is used directly as the row index.
            result[residueIterator.next()]++;
        }
    }

    //--- Alphabet -------------------------------------------------------------------------------

    public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
    }

    private static InterruptedException interruptedOf(InterruptedException exception) {
        return exception;
    }

}
