/*
 * Computes a GC-content percentage for each sequence position by averaging per-symbol scores from
 * a static lookup table over an odd-length window centred on that position. getValue scores one
 * position by summing its whole window, while fillValues scores a run of positions with a running
 * sum that adds the entering symbol and drops the leaving one. Near either end the window is
 * clamped so it stays inside the sequence, and sequences shorter than the window yield NaN. Both
 * paths reposition the shared BulkByteIterator, so its position after a call is not preserved.
 * Only the window length is persisted, and the half-window is rederived on restore.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.graph.GcContentsSequenceGraphValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 A <code>SequenceGraph</code> for the GC contents in a DNA sequence.
 */
public final class GcContentsSequenceGraph extends AbstractSequenceGraph implements Replaceable {


    /**
     Update this serial ID if changing the object state of this class in a way that is not backwards
     compatible.
     */
    private static final long serialVersionUID = 8044158429585612342L;


    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     A, T map to 0, C, G map to 12 and ambiguous symbols map to the (integer) average of the
     represented primitive symbols.
     */
    private static final int[] TABLE = createGcContentsTable();

    /**
     Used for transforming sums in {@link #TABLE} to a percent value [0; 100].
     */
    private static final double TABLE_FACTOR = 8.333333333333334;


    /**
     Size of full window.
     */
    private int fullWindow;

    /**
     Size of half-window.
     */
    private int halfWindow;


    /**
     * Entries 0 to 3 are set directly; each later symbol gets the integer average of the entries
     * of its primitive residues, e.g. residues scoring 0 and 12 give 6, and residues scoring 12,
     * 12 and 0 give 8.
     */
    private static int[] createGcContentsTable() {
        final int[] result = new int[DNA.sizeFull()];
        result[0] = 0;
        result[1] = 12;
        result[2] = 12;
        result[3] = 0;
        for (byte b = 4; b < result.length; ++b) {
            final IntegerList occ = DNA.getPrimitiveResidues(b);
            int sum = 0;
            for (int i = 0, n = occ.size(); i < n; ++i) {
                sum += result[(byte)occ.get(i)];
            }
            result[b] = sum / occ.size();
        }
        return result;
    }

    /**
     Creates a new instance using the specified window length.
     @param windowLength  window used for computing the graph - must be positive and odd
     */
    public GcContentsSequenceGraph(int windowLength) {
        // For example, a window of 7 gives a half-window of 3; a zero, even or negative length is
        // rejected, since 0 % 2 is 0 and a negative odd length gives a remainder of -1.
        fullWindow = windowLength;
        halfWindow = windowLength / 2;

        if (windowLength < 0 || windowLength % 2 != 1) {
            throw new IllegalArgumentException("Window length must be positive, odd number. Was: " + windowLength);
        }

        this.fullWindow = windowLength;
        this.halfWindow = windowLength/2;
    }

    @Override
    public String getGraphName() {
        return "GC contents";
    }

    @Override
    public String getValueFormat() {
        return "%.1f%%";
    }


    /**
     * One fraction digit matches the one decimal of getValueFormat; the cast is guarded because
     * getPercentInstance is not guaranteed to return a DecimalFormat.
     */
    public NumberFormat createValueFormatter() {
        final NumberFormat result = NumberFormat.getPercentInstance();
        if (result instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat)result;
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(1);
        }
        return result;
    }

    @Override
    public Double getMinIfFixed() {
        return 0.0d;
    }

    @Override
    public Double getMaxIfFixed() {
        return 100.0d;
    }

    /**
     * With window 5 (half 2) and length 20: position 1 uses [0,5), position 17 uses [15,20)
     * because 20 <= 17+1+2, and position 10 uses the centred window [8,13).
     */
    public double getValue(int position, final BulkByteIterator symbols, int length, Alphabet alphabet) {
        if (length < fullWindow) {
            return Double.NaN;
        }

        if (position - halfWindow < 0) {
            return getWindowValue(0, fullWindow, symbols);
        } else if (length <= position + 1 + halfWindow) {
            return getWindowValue(length - fullWindow, length, symbols);
        } else {
            return getWindowValue(position - halfWindow, position + 1 + halfWindow, symbols);
        }
    }

    @Override
    public void fillValues(int seqOffset, BulkByteIterator symbols, int length, Alphabet alphabet,
                                  double[] buffer, int bufferOffset, int count)
    {
        if (length < fullWindow) {
            Arrays.fill(buffer, bufferOffset, bufferOffset + count, Double.NaN);
            return;
        }

        // done counts filled buffer slots, which are filled in three phases: head, middle, tail.
        int done = 0;

        // Every head position up to halfWindow shares the window starting at 0, so its value is
        // computed once and copied.
        if (done < count && seqOffset+done <= halfWindow) {
            double v = getWindowValue(0, fullWindow, symbols);
            while (done < count && seqOffset+done <= halfWindow) {
                buffer[bufferOffset+done] = v;
                ++done;
            }
        }

        // The loop condition keeps position+1+halfWindow below length, so the symbol read for the
        // next window always exists.
        if (done < count && seqOffset+done+1+halfWindow < length) {
            final int[] window = new int[fullWindow];
            // fillWindow leaves the iterator just past the window's last symbol, which is exactly
            // the symbol that enters the window at the next position.
            fillWindow(window, seqOffset + done - halfWindow, symbols);
            int winOffset = 0;
            int winSum = ArrayTools.sum(window);
            while (done < count && seqOffset+done+1+halfWindow < length) {
                // The value is written before the slide, so it uses the sum of the current
                // position's window.
                buffer[bufferOffset+done] =  (TABLE_FACTOR * winSum) / fullWindow;
                // window is a circular buffer in which winOffset points at the oldest score, the
                // one leaving the window.
                int remove = window[winOffset];
                int add = TABLE[symbols.next()];
                window[winOffset] = add;
                winSum = winSum + add - remove;
                ++winOffset;
                if (winOffset == window.length) {
                    winOffset = 0;
                }
                ++done;
            }
        }

        if (done < count) {
            // Every remaining tail position shares the last full window, so its value is computed
            // once.
            double v = getWindowValue(length - fullWindow, length, symbols);
            while (done < count) {
                buffer[bufferOffset+done] = v;
                ++done;
            }
        }
    }

    private double getWindowValue(final int winStart, final int winEnd, final BulkByteIterator symbols) {
        double windowSum = 0;
        symbols.moveTo(winStart);
        for (int i = winStart; i < winEnd; ++i) {
            windowSum += TABLE[symbols.next()];
        }
        // TABLE_FACTOR is 100/12, so a window scoring 12 per symbol maps to 100; e.g. a sum of 24
        // over 5 symbols gives 40.0.
        return (TABLE_FACTOR * windowSum) / (winEnd - winStart);
    }

    /**
     Utility method for filling <code>window</code> with the table values of the symbols starting at
     <code>seqOffset</code>.
     */
    private void fillWindow(final int[] window, int seqOffset, final BulkByteIterator symbols) {
        // The iterator is moved to the window start, because the caller may have left it anywhere.
        symbols.moveTo(seqOffset);
        for (int i = 0; i < window.length; ++i) {
            window[i] = TABLE[symbols.next()];
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    // Replaceable
    //------------------------------------------------------------------------------------------------------------------

    /**
     Class constructor used by <code>Replaceable</code>.
     */
    public GcContentsSequenceGraph() {
    }

    @Override
    public void restoreState(Object o) {
        final GcContentsSequenceGraphValue value = (GcContentsSequenceGraphValue)o;
        super.restoreStateAbstractSequenceGraph(value);
        this.fullWindow = value.windowLength;
        // halfWindow is not stored, so it is rederived from the window length exactly as in the
        // constructor.
        this.halfWindow = value.windowLength / 2;
    }

    @Override
    public Object writeReplace() {
        GcContentsSequenceGraphValue value = new GcContentsSequenceGraphValue();
        super.writeReplaceAbstractSequenceGraph(value);
        // Only the full window length is written, since halfWindow follows from it.
        value.windowLength = fullWindow;
        return value;
    }
}
