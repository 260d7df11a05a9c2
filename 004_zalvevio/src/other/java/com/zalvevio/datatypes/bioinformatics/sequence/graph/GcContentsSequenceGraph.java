/*
 * Computes, for each sequence position, the percentage of residues in an odd-length window centred
 * on it, weighting each DNA symbol through a static table. Single positions go through getValue,
 * which re-reads the whole window. Runs of positions go through fillValues, which keeps a ring
 * buffer of weights and a running sum, reading one new residue per step. Near either end, windows
 * are clamped so they stay fully inside the sequence. Serialization stores only the window length
 * plus base state; halfWindow is always recomputed from it.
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

public final class GcContentsSequenceGraph extends SequenceGraphBase implements Replaceable
{
    private static final long serialVersionUID = 8044158429585612342L;
    
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    /**
     * DNA is declared above this field, so it is already initialized when createGcContentsTable
     * runs during static initialization.
     */
    private static final int[] TABLE = createGcContentsTable();
    /**
     * Odd window length, at least 1; halfWindow is fullWindow / 2, so for example 5 gives 2
     * residues on each side of the centre.
     */
    private int fullWindow;
    private int halfWindow;
    
    // Weights residues 1 and 2 with 12 and residues 0 and 3 with 0;
    // every further residue gets the average weight of its primitive residues
    private static int[] createGcContentsTable()
    {
        int[] table = new int[DNA.sizeFull()];
        table[0] = 0;
        table[1] = 12;
        table[2] = 12;
        table[3] = 0;
        
        for (byte symbol = 4; symbol < table.length; ++symbol)
        {
            IntegerList primitives = DNA.getPrimitiveResidues(symbol);
            
            int sum = 0;
            int size = primitives.size();
            for (int i = 0; i < size; ++i)
            {
                sum += table[(byte) primitives.get(i)];
            }
            
            // Integer average: a symbol with one primitive weighted 12 and one weighted 0 gets 12
            // / 2 = 6.
            table[symbol] = sum / primitives.size();
        }
        
        return table;
    }
    
    public GcContentsSequenceGraph(final int windowLength)
    {
        try
        {
            // Zero and even lengths fail the odd test; negative odd lengths give a remainder of -1
            // and fail it too.
            if (windowLength < 0 || windowLength % 2 != 1)
            {
                throw new IllegalArgumentException("Window length must be positive, odd number. Was: " + windowLength);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        fullWindow = windowLength;
        halfWindow = windowLength / 2;
    }

	@Override
	public String getGraphName()
	{
		return "GC contents";
	}
	
	@Override
	public String getValueFormat()
	{
		return "%.1f%%";
	}
    
    public NumberFormat createValueFormatter()
    {
        NumberFormat formatter = NumberFormat.getPercentInstance();
        try
        {
            // The one-fraction-digit setting is applied only when the percent instance is a
            // DecimalFormat.
            if (formatter instanceof DecimalFormat)
            {
                ((DecimalFormat)formatter).setMinimumFractionDigits(1);
                ((DecimalFormat)formatter).setMaximumFractionDigits(1);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        return formatter;
    }

	/**
	 * The 0–100 range matches what the formula can produce: the sum runs from 0 to 12 × window
	 * length.
	 */
	@Override
	public Double getMinIfFixed()
	{
		return 0.0D;
	}
	
	@Override
	public Double getMaxIfFixed()
	{
		return 100.0D;
	}

    public double getValue(final int sequencePos, final BulkByteIterator sequenceIterator, final int sequenceLength, final Alphabet alphabet)
    {
        try
        {
            // Too short for even one full window, so there is no value.
            if (sequenceLength < fullWindow)
            {
                return Double.NaN;
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        try
        {
            // With fullWindow 5 and length 10, position 1 uses window [0,5), position 7 uses
            // [5,10) and position 6 uses the centred window [4,9).
            if (sequencePos - halfWindow < 0)
            {
                return getWindowValue(0, fullWindow, sequenceIterator);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        try
        {
            if (sequenceLength <= sequencePos + 1 + halfWindow)
            {
                return getWindowValue(sequenceLength - fullWindow, sequenceLength, sequenceIterator);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        return getWindowValue(sequencePos - halfWindow, sequencePos + 1 + halfWindow, sequenceIterator);
    }

	@Override
	public void fillValues(
			final int startingPos,
			final BulkByteIterator sequenceIterator,
			final int sequenceLength,
			final Alphabet alphabet,
			final double[] dst, 
			final int dstPos, 
			final int num)
	{
		int count = 0;
		
		// Fills positions in three phases that match getValue: a clamped start window, a sliding
		// centred window and a clamped end window. With fullWindow 5, length 10, startingPos 0 and
		// num 10, positions 0–2, 3–6 and 7–9 fall into each phase in turn.
		try
        {
            if (sequenceLength < fullWindow)
            {
                Arrays.fill(dst, dstPos, dstPos + num, Double.NaN);
                return;
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
		try
        {
            if (count < num && startingPos + count <= halfWindow)
            {
                // Positions near the start all share the first full window
                double windowValue = getWindowValue(0, fullWindow, sequenceIterator);
                try
                {
                    while (count < num && startingPos + count <= halfWindow)
                    {
                        dst[dstPos + count++] = windowValue;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    throw e;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
		
		try
        {
            // The strict bound is needed because each step reads residue pos+1+halfWindow after
            // writing the value for pos, and that index must lie inside the sequence.
            if (count < num && startingPos + count + 1 + halfWindow < sequenceLength)
            {
                int[] window = new int[fullWindow];
                // Leaves the iterator just past the window, so each later next() returns the
                // residue entering on the right.
                fillWindow(window, startingPos + count - halfWindow, sequenceIterator);

                int windowStart = 0;
                int sum = ArrayTools.sum(window);
                try
                {
                    while (count < num && startingPos + count + 1 + halfWindow < sequenceLength)
                    {
                        // A weight of 12 counts as a full hit, so dividing the sum by 12 and by
                        // the window length gives a fraction, which is then scaled to 0–100.
                        dst[dstPos + count] =  100.0D / 12.0D * sum / fullWindow;
                        // windowStart always indexes the oldest weight, which is overwritten by
                        // the incoming one and then advances cyclically.
                        int lost = window[windowStart];
                        sum -= lost;
                        int gained = TABLE[sequenceIterator.next()];
                        window[windowStart] = gained;
                        sum += gained;
                        if (++windowStart == window.length)
                        {
                            windowStart = 0;
                        }
                        ++count;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    throw e;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
		
		try
        {
            if (count < num)
            {
                // Positions near the end all share the last full window
                double windowValue = getWindowValue(sequenceLength - fullWindow, sequenceLength, sequenceIterator);
                try
                {
                    while (count < num)
                    {
                        dst[dstPos + count++] = windowValue;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    throw e;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
	}
    
    /**
     * Averages weights over [from, to), for example weights 12, 0 and 12 give 100/12 × 24/3 ≈
     * 66.7.
     */
    private double getWindowValue(final int from, final int to, final BulkByteIterator iterator)
    {
        double sum = 0;
        iterator.moveTo(from);
        for (int i = from; i < to; i++)
        {
            sum += TABLE[iterator.next()];
        }
        return 100.0D / 12.0D * sum / (to - from);
    }
    
    /**
     * Loads the weights of window.length residues starting at from into the buffer.
     */
    private void fillWindow(final int[] window, final int from, final BulkByteIterator iterator)
    {
        iterator.moveTo(from);
        for (int i = 0; i < window.length; ++i)
        {
            window[i] = TABLE[iterator.next()];
        }
    }

    /**
     * Leaves both window fields at zero until restoreState sets them.
     */
    public GcContentsSequenceGraph()
    {
    }

    @Override
    public void restoreState(final Object source)
    {
        GcContentsSequenceGraphValue value = (GcContentsSequenceGraphValue) source;
        restoreBase(value);
        fullWindow = value.windowLength;
        // halfWindow is not serialized and is derived here, just as the constructor does.
        halfWindow = fullWindow / 2;
    }

    @Override
    public Object writeReplace()
    {
        GcContentsSequenceGraphValue value = new GcContentsSequenceGraphValue();
        writeBase(value);
        // Only fullWindow is stored; halfWindow is rebuilt from it on restore.
        value.windowLength = fullWindow;
        return value;
    }
    
}
