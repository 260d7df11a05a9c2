/*
 * Counts how often each residue occurs in fixed-width buckets of a SymbolSource, for a
 * distribution display at one granularity. The requested range is widened by the granularity's
 * floor and ceil and split into buckets of granularity-level positions. Each bucket is filled by
 * moving one residue iterator to the bucket's start and counting up to that many residues. The
 * asynchronous getData runs on the executor and passes the growing result array to the handler
 * after each bucket, then once more flagged as final; the synchronous getData returns the whole
 * array.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.DistributionCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.text.NumberFormat;
import java.util.concurrent.Executor;

public class SymbolSourceDistributionTrackSession 
extends AbstractPositionalTrackSession<int[][],int[]> 
implements DistributionCountTrackSession {
    
    /**
     * Formats counts as integers for the text that getItemDescription builds.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    
    private final SymbolSource symbolSource; 
    
    /**
     * Width of each count row; it includes ambiguous residues so that their codes also get a slot.
     */
    private final int alphaSize;
    
    public SymbolSourceDistributionTrackSession(SymbolSource symbolSource, Tracklet<?> tracklet, Granularity gl, Executor executor) {
        super((Tracklet)tracklet, gl, executor);
        this.symbolSource = symbolSource;
        alphaSize = symbolSource.getAlphabet().sizeWithAmbiguous();
    }
    
    @Override
    public int[] getItem(int[][] data, int dataSeqStart, int seqPos) {
        // Bucket index is the offset from the data start divided by the level: at level 100 with
        // data starting at 1000, position 1250 reads row 2.
        return data[(seqPos-dataSeqStart)/getGranularity().level];
    }

    @Override
    public String getItemDescription(int[] counts, int seqOffset) {
        StringBuilder sb = new StringBuilder();
        Alphabet alphabet = symbolSource.getAlphabet();
        // Each index is used as a residue code in the alphabet; only codes with nonzero counts are
        // listed, separated by commas, and an all-zero row reads "No residues".
        for (byte b=0; b<counts.length; b++) {
            if (0<counts[b]) {
                if (0<sb.length()) sb.append(", ");
                sb.append(alphabet.getSymbol(b).getCharName()+"="+nf.format(counts[b]));
            }
        }
        if (sb.length()==0) sb.append("No residues");
        sb.append(getBucketLocationDescription(seqOffset));
        return sb.toString();
    }

    public void close() {
        // Nothing special to clean up
    }
    
    @Override
    public Integer getMaxCountSumIfKnown() {
        // A bucket counts at most level residues, so the largest possible count sum equals the
        // bucket width.
        return getGranularity().level;
    }

    @Override
    public int getMaxCountSum(Activity activity) throws InterruptedException {
        return getGranularity().level;
    }
    
    protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<int[][]> handler, Executor executor) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.checkStop();
                    int length = getLength();
                    Granularity g = getGranularity();
                    int floor = g.floor(start);
                    int ceil = g.ceil(end);
                    // For example, a floor of 100 and a ceil of 500 at level 100 give 4 buckets of
                    // 100 counters each.
                    int bucketCount = (ceil-floor)/g.level;
                    int[][] result = new int[bucketCount][alphaSize];
                    BulkByteIterator bbi = symbolSource.getResidueIterator();
                    for (int i=0; i<bucketCount; i++) {
                        fillBucket(bbi, result[i], i*g.level+floor, g.level);
                        // Every partial part wraps the same array, so unfilled buckets still read
                        // zero. The end is capped at the sequence length so that the last bucket
                        // does not claim positions beyond the sequence.
                        ResultPart<int[][]> rp = (ResultPart)new EagerResultPart(result, floor, Math.min(ceil,length), false);
                        handler.handleResult(rp);
                        activity.checkStop();
                        activity.setProgress((double)i/bucketCount);
                    }
                    // The final part carries the same array and range, flagged true to mark that
                    // no more parts follow.
                    ResultPart<int[][]> rp = (ResultPart)new EagerResultPart(result, floor, Math.min(ceil,length), true);
                    handler.handleResult(rp);
                } catch (TrackDataAccessException e) {
                    handler.handleException(e);
                } catch (InterruptedException e) {
                    handler.handleException(TrackDataAccessException.interrupted(e));
                }
            }
        };
        executor.execute(job);
    }
    
    @Override
    public final int[][] getData(int start, int end, Activity activity) throws InterruptedException {
        Granularity g = getGranularity();
        int floor = g.floor(start);
        int ceil = g.ceil(end);
        int bucketCount = (ceil-floor)/g.level;
        int[][] result = new int[bucketCount][alphaSize];
        BulkByteIterator bbi = symbolSource.getResidueIterator();
        for (int i=0; i<bucketCount; i++) {
            activity.checkStop();
            activity.setProgress((double)i/bucketCount);
            fillBucket(bbi, result[i], i*g.level+floor, g.level);
        }
        activity.setProgress(1);
        return result;
    }
    
    private void fillBucket(BulkByteIterator bbi, int[] result, int seqOffset, int count) {
        // Moving to each bucket's offset keeps buckets independent of where the previous one
        // stopped. Counting stops at the sequence end, so the last bucket can hold fewer than
        // count residues. Each residue byte indexes the row directly and must be below alphaSize.
        bbi.moveTo(seqOffset);
        for (int i=0; i<count && bbi.hasNext(); i++) {
            result[bbi.next()]++;
        }
    }

    public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
    }
    
}
