/*
 * Writes a tab-separated coverage table from a match list, with one row per reference position and
 * one per gap column (main symbol -1). The class plugs into the match-list iterator through its
 * position handler, which counts symbols and deletions at each column. The handler's done callback
 * first calls moveTo to write zero-count rows for every skipped reference position, then prints
 * its own row. iterate ends by filling the positions up to end in the same way. lastPosition keeps
 * the rows ascending and stops repeats, and currentIntervalIdx only moves forward, so positions
 * must arrive in non-decreasing order.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AbstractMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.io.BufferedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MappingCoverageExportIterator extends AbstractMatchListIterator {
    /**
     * Maps a main-symbol byte to its character name for the reference column.
     */
    private static Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    
    private final PrintStream s;
    private final String chromosomeName;
    /**
     * -1 means nothing has been written yet, so the first moveTo starts filling at position 0.
     */
    private int lastPosition = -1;
    private final BulkByteIterator symbolIterator;
    private final List<Interval> featureIntervals;
    /**
     * Index of the first feature interval that may still contain a position; it only increases, so
     * intervals must be sorted ascending.
     */
    private int currentIntervalIdx;
    private final Activity activity;
    /**
     * Kept as a double so position / symbolCount is a floating division; position 500 of 1000
     * symbols reports 0.5.
     */
    private final double symbolCount;
    private final boolean[] columnsToExport;
    
    public MappingCoverageExportIterator(MatchList matchList, SymbolSource symbolSource, MatchListIteratorParameters matchlistIteratorParameters,
                                         BufferedOutputStream outputStream, String chromosomeName, List<Interval> featureIntervals, boolean[] columnsToExport, Activity a) {
        super(matchList, symbolSource, 1, false, matchlistIteratorParameters);
        symbolIterator = symbolSource.getSymbolIterator();
        s = new PrintStream(outputStream);
        this.chromosomeName = chromosomeName;
        currentIntervalIdx = 0;
        this.featureIntervals = featureIntervals;
        this.columnsToExport = columnsToExport;
        this.activity = a;
        this.symbolCount = symbolSource.getLength();
    }

    @Override
    protected PositionHandler createPositionHandler() {
        return new MappingPositionHandler();
    }
    
    /**
     * Returns false when there is no interval filter and true once every interval has been passed.
     * Intervals whose last position max is at or before position are skipped by advancing the
     * index and recursing once per skipped interval. With intervals 10..20 and 30..40, position 25
     * moves past the first and is ignored because it lies outside the second.
     */
    private boolean ignorePosition(int position) {
        if (featureIntervals == null) {
            return false;
        }
        if (featureIntervals.size() <= currentIntervalIdx) {
            return true;
        }
        Interval interval = featureIntervals.get(currentIntervalIdx);
        if (interval.getLastPos().getMax() <= position) {
            currentIntervalIdx++;
            return ignorePosition(position);
        }
        if (interval.isInInterval(position, false)) {
            return false;
        }
        return true;
    }
    
    private void print(int position, int subPosition, byte mainSymbol, int[] counts) {
        int columnIndex = 0;
        
        if (activity != null) {
            // Progress advances for filler rows and ignored positions as well as printed rows.
            activity.setProgress(position / symbolCount);
        }
        
        // A gap column belongs to the reference base before it, so it is dropped whenever position
        // - 1 is filtered out.
        if (mainSymbol == -1) {
            if (ignorePosition(position - 1)) {
                lastPosition = position;
                return; // position - 1 ignored so ignore this
            }
        }
        if (ignorePosition(position)) {
            lastPosition = position;
            return; // This position is ignored, but remember it so it is not visited again
        }
        
        List<String> rowData = new ArrayList<String>(columnsToExport.length);
        String ref = null;
        // columnIndex advances whether or not a column is selected, so each flag always maps to
        // the same column. The eleven slots are: chromosome, position, sub-position, reference,
        // six counts and total.
        if (columnsToExport[columnIndex++]) {
            rowData.add(chromosomeName);
        }
        // A gap row at position 100 with subPosition 0 shows "100" and "1", the 1-based number of
        // the preceding base and the 1-based gap offset. A reference row at 100 shows "101" and
        // "-".
        if (mainSymbol == -1) {
            if (columnsToExport[columnIndex++]) {
                rowData.add("" + position);
            }
            if (columnsToExport[columnIndex++]) {
                rowData.add("" + (subPosition + 1));
            }
            ref = "-";
        } else {
            if (columnsToExport[columnIndex++]) {
                rowData.add("" + (position + 1));
            }
            if (columnsToExport[columnIndex++]) {
                rowData.add("-");
            }
            ref = "" + alphabet.getSymbol(mainSymbol).getCharName();
        }
        if (columnsToExport[columnIndex++]) {
            rowData.add(ref);
        }
        
        // Filler rows from moveTo pass null counts, which gives six zeros and a total of 0; the
        // total includes the deletion slot.
        int total = 0;
        int c;
        for (int i = 0 ; i < 6 ; i++) {
            c = 0;
            if (counts != null) {
                c = counts[i];
                total += c;
            }
            if (columnsToExport[columnIndex++]) {
                rowData.add("" + c);
            }
        }
        if (columnsToExport[columnIndex++]) {
            rowData.add("" + total);
        }
        s.print(StringUtils.join(rowData, '\t'));
        s.println();
        lastPosition = position;
    }
    
    /**
     * Writes zero-count rows for every position strictly between lastPosition and position,
     * reading each reference symbol from the symbol iterator. With lastPosition 4 and position 8
     * it writes rows 5, 6 and 7; it writes nothing when position is at most lastPosition + 1.
     */
    private void moveTo(int position) {
        for (int i = lastPosition + 1 ; i < position ; i++) {
            symbolIterator.moveTo(i);
            print(i, -1, symbolIterator.next(), null);
        }
    }
    
    @Override
    public void iterate(int start, int end, boolean skipLastInsert, Activity a) {
        // Positions after the last handled column get no handler callbacks, so they are filled up
        // to end (exclusive) afterwards.
        super.iterate(start, end, skipLastInsert, a);
        moveTo(end);
    }
    
    /**
     * init resets the counts for each column, handleMatch and handleDelete accumulate them, and
     * done writes the row.
     */
    private class MappingPositionHandler implements PositionHandler {
        private int position;
        private int subPosition;
        private byte mainSymbol;
        // Five symbol counts followed by the deletion count (last slot)
        private int[] counts = new int[6];
        
        public MappingPositionHandler() {

        }
        
        @Override
        public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
            this.position = position;
            this.subPosition = subPosition;
            this.mainSymbol = mainSymbol;
            Arrays.fill(counts, 0);
        }
        
        @Override
        public void handleMatch(PositionInfo pi, int symbolIdx) {
            // The forward symbol is used directly as an index, so it must be below 5 to stay off
            // the deletion slot and the array's end.
            counts[pi.getForwardSymbol()]++;
        }

        @Override
        public void handleDelete(PositionInfo pi, int symbolIdx) {
            counts[5]++;
        }

        @Override
        public void done(int cursorIdx) {
            // Filling first keeps rows ascending. A second column at the same position fills
            // nothing because lastPosition already equals position.
            moveTo(position);
            print(position , subPosition, mainSymbol, counts);
        }
    }
}
