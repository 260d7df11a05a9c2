package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for keeping track of insertions in a single alignment column
 * while reading match entries from their respective iterator. It also stores a
 * quick summary of reads overlapping this segment
 * 
 */
public class InsertionInfoContainer {

    /**
     * Cap on distinct (position, inserted symbols) entries kept for mouse-over. Past it, all
     * symbol detail is dropped, but per-position insertion counts keep growing.
     */
    private static final int MAX_MOUSEOVER_INSERTIONS = 20000;
    private Map<Integer, Map<ByteArrayWrapper, Integer>> insertionInfos;
    private Map<Integer, Integer> insertionsSeenInReadsAmount;
    private int[] refPositionsCoverage;
    private final int refStart;
    private final int refEnd;
    private final Integer circularChromosomeLength;
    private int insertionInfosAdded;
    private boolean haveAddedTooManyInsertionInfos;

    public InsertionInfoContainer(int refStart, int refEnd, Integer circularChromosomeLength) {
        insertionInfos = new HashMap<Integer, Map<ByteArrayWrapper, Integer>>();
        insertionsSeenInReadsAmount = new HashMap<Integer, Integer>();
        insertionInfosAdded = 0;
        haveAddedTooManyInsertionInfos = false;
        this.refStart = refStart;
        this.refEnd = refEnd;
        this.circularChromosomeLength = circularChromosomeLength;
        // One coverage slot per position in [refStart, refEnd). If refEnd is less than refStart,
        // the array size is negative and construction throws.
        this.refPositionsCoverage = new int[refEnd - refStart];
    }

    public int getEnd() {
        return refEnd;
    }

    public int getStart() {
        return refStart;
    }

    private void handleTooManyInsertionInfos() {
        if (haveAddedTooManyInsertionInfos) {
            return;
        }
        haveAddedTooManyInsertionInfos = true;
        // Runs at most once. After this, getInfo returns null for every position and no more
        // symbol detail is stored.
        insertionInfos.clear();
    }

    public void addInfo(int refPos, byte[] insertedSymbols) {
        Integer insertionsSeen = insertionsSeenInReadsAmount.get(refPos);
        if (insertionsSeen == null) {
            insertionsSeen = 0;
        }
        // Counted before the cap check, so getInsertionsAmount stays exact even after detail is
        // dropped.
        insertionsSeenInReadsAmount.put(refPos, insertionsSeen + 1);

        // Checked before adding and with ">", so up to 20001 distinct entries can exist before the
        // next call clears them all.
        if (insertionInfosAdded > MAX_MOUSEOVER_INSERTIONS) {
            handleTooManyInsertionInfos();
            return;
        }

        Map<ByteArrayWrapper, Integer> insertionSymbols = insertionInfos.get(refPos);
        if (insertionSymbols == null) {
            insertionSymbols = new HashMap<ByteArrayWrapper, Integer>();
            insertionInfos.put(refPos, insertionSymbols);
        }

        ByteArrayWrapper insertedSymbolsWrapped = new ByteArrayWrapper(insertedSymbols);
        Integer insertedSymbolsAmount = insertionSymbols.get(insertedSymbolsWrapped);
        if (insertedSymbolsAmount == null) {
            insertedSymbolsAmount = 0;
            // Only a new distinct symbol string at a position counts toward the cap. Repeats only
            // raise its tally.
            insertionInfosAdded++;
        }

        insertionSymbols.put(insertedSymbolsWrapped, insertedSymbolsAmount + 1);
    }

    public void addOverlappingRead(int readRefStart, int readRefEnd) {

        // Special case: the chromosome is circular and the insertion offsets
        // have been "renormalized" to be>=original chr length
        if (circularChromosomeLength != null) {
            // Positions shifted past the chromosome length are folded back. With length 1000, a
            // read at 1010..1030 is counted as 10..30.
            if (readRefStart >= circularChromosomeLength) {
                addOverlappingRead(readRefStart % circularChromosomeLength, readRefEnd % circularChromosomeLength);
                return;
            }
            // Special case: read crosses the "seam" of the circular
            // chromosome. Split the insertion into 2 parts
            if (readRefEnd > circularChromosomeLength) {
                // A read over the seam is split in two. With length 1000, a read at 990..1010
                // becomes 990..1000 and 0..10.
                addOverlappingRead(readRefStart, circularChromosomeLength);
                addOverlappingRead(0, readRefEnd % circularChromosomeLength);
                return;
            }
        }

        // Don't want to count positions outside the segment.
        if (readRefStart < refStart) {
            readRefStart = refStart;
        }
        if (readRefEnd > refEnd) {
            readRefEnd = refEnd;
        }

        int startIndex = readRefStart - refStart;
        // If the read lies wholly outside the segment, length is zero or negative and nothing is
        // counted.
        int length = readRefEnd - readRefStart;

        for (int i = 0; i < length; i++) {
            refPositionsCoverage[startIndex + i]++;
        }
    }

    public Map<ByteArrayWrapper, Integer> getInfo(int refPos) {
        return insertionInfos.get(refPos);
    }

    /**
     * 
     * @param refPos
     * @return The amount of reads overlapping {@code refPos}
     */
    public int getOverlappingReads(int refPos) {
        int index = refPos - refStart;
        // Positions outside the segment report zero coverage instead of throwing.
        return (index >= 0 && index < refPositionsCoverage.length) ? refPositionsCoverage[index] : 0;
    }

    /**
     * 
     * @param refPos
     * @return The amount of reads inserting something at this {@code refPos}
     */
    public Integer getInsertionsAmount(int refPos) {
        // Null, not 0, when no read inserted anything at refPos.
        return insertionsSeenInReadsAmount.get(refPos);
    }

    public boolean wereTooManyInsertionsAdded() {
        return haveAddedTooManyInsertionInfos;
    }
}
