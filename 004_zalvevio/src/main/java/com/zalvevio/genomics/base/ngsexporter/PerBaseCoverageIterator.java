/*
 * Writes one tab-separated coverage row for each reference position of a single sequence, plus
 * extra rows for insertion indexes reported by variant cursors. The base iterator walks the match
 * list and drives a CoverageCounter through init, handleMatch or handleDelete, and done for each
 * handled position. done prints any gap rows through printSkipped and then that position's own
 * row. The shared fields lastPos and lastIndex record the last row produced, so gaps and trailing
 * insertion rows can be filled in. intervalIndex only moves forward, so rows must be produced in
 * ascending position order.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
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

public class PerBaseCoverageIterator extends AbstractMatchListIterator
{
    public PerBaseCoverageIterator(MatchList matchList, SymbolSource seq, MatchListIteratorParameters params, BufferedOutputStream out, List<VariantTracklet> variantTracklets, String chromName, List<Interval> intervals, Activity activity)
    {
        super(matchList, seq, 1, false, params);
        symbols = seq.getSymbolIterator();
        this.out = new PrintStream(out);
        chromosomeName = chromName;
        cursors = new ArrayList<PositionVariationCursor>();
        for (VariantTracklet vt : variantTracklets)
            cursors.add(new PositionVariationCursor(vt.getCursor()));
        intervalIndex = 0;
        this.intervals = intervals;
        this.activity = activity;
        sequenceLength = seq.getLength();
    }

    protected PositionHandler createPositionHandler()
    {
        return new CoverageCounter();
    }

    /**
     * Returns true when pos lies outside the current annotation interval, and false for every pos
     * when no intervals were given. Intervals ending at or before pos are dropped by advancing
     * intervalIndex and recursing, so the list must be sorted by start and pos must not decrease
     * between calls. Once every interval has been passed, every later position counts as outside.
     */
    private boolean isOutsideInterval(int pos)
    {
        if (intervals == null)
            return false;
        if (intervals.size() <= intervalIndex)
            return true;
        Interval interval = intervals.get(intervalIndex);
        if (interval.getLastPos().getMax() <= pos)
        {
            intervalIndex++;
            return isOutsideInterval(pos);
        }
        if (!interval.isInInterval(pos, false))
            return true;
        return false;
    }

    /**
     * Prints one row: chromosome, position, insertion index, symbol, six counts, their sum, then
     * one column per variant cursor. A null countArray prints zeros, as gap rows do. lastPos and
     * lastIndex are updated even when the row is filtered out, so gap filling does not revisit it.
     */
    private void printRow(int pos, int iPos, byte symbol, int[] countArray)
    {
        if (activity != null)
            activity.setProgress((double) pos / sequenceLength);
        // This parses as (insertion row and pos - 1 outside) or pos outside, so an insertion row
        // is also checked against the base before it.
        if (symbol == -1 && isOutsideInterval(pos - 1) || isOutsideInterval(pos))
        {
            lastPos = pos;
            lastIndex = iPos;
            return;
        }

        // Cursors are moved before any output, so printTrailing and the variant columns both see
        // this position.
        for (PositionVariationCursor cursor : cursors)
            cursor.moveTo(pos);
        // A reference row first flushes the insertion rows still owed, from lastIndex + 1 up to
        // each cursor's insert length.
        if (iPos == -1)
            printTrailing(pos);

        String symbolString = null;
        out.print(chromosomeName);
        // Insertion rows print pos unchanged and a 1-based index, so pos 9 with iPos 0 gives 9 and
        // 1; reference rows print pos + 1, so 0-based pos 9 becomes 10.
        if (symbol == -1)
        {
            out.print("\t" + pos);
            out.print("\t" + (iPos + 1));
            symbolString = "-";
        } else
        {
            out.print("\t" + (pos + 1));
            out.print("\t-");
            symbolString = "" + dnaAlphabet.getSymbol(symbol).getCharName();
        }
        out.print("\t" + symbolString);
        int sum = 0;
        int count = -1;
        // Indexes 0 to 4 hold match counts by forward symbol code and index 5 holds deletions, as
        // CoverageCounter fills them.
        for (int c = 0; c < 6; ++c)
        {
            count = 0;
            if (countArray != null)
            {
                count = countArray[c];
                sum += count;
            }
            out.print("\t" + count);
        }
        out.print("\t" + sum);

        for (PositionVariationCursor cursor : cursors)
        {
            // An empty description repeats the row's own symbol in that cursor's column.
            String sy = cursor.getVariantDescription(iPos);
            if (sy.equals(""))
                sy = symbolString;
            out.print("\t");
            out.print(sy);
        }
        out.println();
        lastPos = pos;
        lastIndex = iPos;
    }

    private void printTrailing(int pos)
    {
        if (isOutsideInterval(pos))
            return;
        for (PositionVariationCursor cursor : cursors)
        {
            for (int i = lastIndex + 1; i < cursor.getInsertLength(); ++i)
            {
                out.print("ex ");
                printRow(pos, i, (byte) -1, null);
            }
        }
    }

    /**
     * Emits zero-count reference rows for each position strictly between lastPos and pos, reading
     * symbols from the sequence; with lastPos 4 and pos 8 this prints 5, 6 and 7. Because lastPos
     * starts at -1, the first call can cover position 0.
     */
    private void printSkipped(int pos)
    {
        for (int i = lastPos + 1; i < pos; ++i)
        {
            symbols.moveTo(i);
            printRow(i, -1, symbols.next(), null);
        }
    }

    @Override
    public void iterate(int start, int end, boolean breakEarly, Activity activity)
    {
        // After the base walk, positions up to end that were never handled still get rows,
        // followed by any insertion rows owed at end.
        super.iterate(start, end, breakEarly, activity);
        printSkipped(end);
        printTrailing(end);
    }

    /**
     * Collects counts for one position at a time. A single instance is reused, so init must clear
     * the counts before each position.
     */
    private class CoverageCounter implements PositionHandler
    {
        public void init(int pos, int toPos, int symbolsToAllocate, byte refSymbol)
        {
            startPos = pos;
            endPos = toPos;
            this.refSymbol = refSymbol;
            Arrays.fill(counts, 0);
        }

        public void handleMatch(PositionInfo pi, int symbols)
        {
            counts[pi.getForwardSymbol()] += 1;
        }

        public void handleDelete(PositionInfo pi, int symbols)
        {
            counts[5] += 1;
        }

        public void done(int firstKnownPos)
        {
            printSkipped(startPos);
            // The toPos given to init is printed as the row's index column.
            printRow(startPos, endPos, refSymbol, counts);
        }

        public CoverageCounter()
        {
        }

        private int startPos;
        private int endPos;
        private byte refSymbol;
        private int[] counts = new int[6];
    }

    private static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
    private PrintStream out;
    private String chromosomeName;
    private List<PositionVariationCursor> cursors;
    private int lastPos = -1;
    private int lastIndex;
    private BulkByteIterator symbols;
    private List<Interval> intervals;
    private int intervalIndex;
    private Activity activity;
    private double sequenceLength;
}
