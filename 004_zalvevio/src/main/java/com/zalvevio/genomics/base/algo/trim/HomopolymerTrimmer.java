package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.IntFunction;

/**
 * Trim sequences with a number of homopolymer nucleotides in a sliding window length 10, when 9 or
 * more of the nucleotides are of that type. Will search from each end, moving inwards until this
 * content threshold is not reached anymore.
 */
public class HomopolymerTrimmer implements TrimMethod
{
    public static final String NAME = "Homopolymer trimming";

    private final boolean trim3Prime;
    private final boolean trim5Prime;
    private final byte[] homopolymerBases;

    /**
     * Create a trimmer with the specified settings.
     *
     * @param trim3Prime true to trim on 3' end
     * @param trim5Prime true to trim on 5' end
     * @param bases the bases to find, as symbols of the DNA alphabet
     */
    public HomopolymerTrimmer(final boolean trim3Prime, final boolean trim5Prime, final byte[] bases)
    {
        this.trim3Prime = trim3Prime;
        this.trim5Prime = trim5Prime;

        // Copied, so later changes to the caller's array do not affect this trimmer.
        this.homopolymerBases = bases.clone();
    }

    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof HomopolymerTrimmer))
        {
            return false;
        }

        return true;
    }

    @Override
    public TrimResult2 trim(final BasicSequence seq, final ReadPairType aligned, final DoubleInt result)
    {
        final byte[] bs = seq.getSymbols();

        int front = 0;
        int back = 0;

        for (final byte b : this.homopolymerBases)
        {
            if (this.trim3Prime)
            {
                // The index map reads symbols from the 3' end, so back counts bases from that end.
                back = Math.max(back, scanHomopolymer(bs, b, i -> bs.length - 1 - i));
            }

            if (this.trim5Prime)
            {
                front = Math.max(front, scanHomopolymer(bs, b, i -> i));
            }
        }

        // With several bases, the longest stretch at each end wins. front and length - back are
        // passed as the bounds.
        return TrimResultHelper.trimResult(result, front, bs.length - back, seq.getLength());
    }

    /*
     * Scan in the order given by the position function and return how many bases from the
     * start of that order are covered by the homopolymer stretch.
     */
    private int scanHomopolymer(final byte[] bs, final byte b, final IntFunction<Integer> pos)
    {
        // getDescription prints 10 - 1 and 10 for this window, so both must change together.
        final int length = 10;
        final Deque<Byte> buffer = new ArrayDeque<>(length);

        int cnt = 0;
        int last = 0;

        for (int i = 0; i < bs.length; ++i)
        {
            final byte c = bs[pos.apply(i)];

            // Once the window is full, the symbol leaving it is dropped from the count before the
            // new one is added.
            if (i >= length && buffer.removeFirst() == b)
                cnt--;

            buffer.add(c);

            // Found symbol in window
            final boolean isfound = c == b;

            if (isfound)
                cnt++;

            // Now check whether this window has at least 9 homopolymer bases
            if (i >= length - 1)
            {
                // Stops at the first full window with fewer than 9 matches. last advances only on
                // a match at or after the 10th position: 12 A then C gives 12, while 9 A then C,
                // or any read shorter than 10, gives 0.
                if (cnt < length - 1)
                    break;

                if (isfound)
                    last = i + 1;
            }
        }

        return last;
    }

    @Override
    public String getDescription()
    {
        return String.format(
            "Removal of homopolymer %s sequences, at read %s when %d nucleotides in a window of length %d are homopolymer",
            describeBases(), describeEnds(), 10 - 1, 10);
    }

    private String describeBases()
    {
        return AlphabetTools.convertToString(this.homopolymerBases, AlphabetTools.getDnaAlphabet());

    }

    private String describeEnds()
    {
        if (this.trim3Prime && this.trim5Prime)
        {
            return "5' and 3'";
        }
        else if (this.trim3Prime)
        {
            return "3'";
        }
        else if (this.trim5Prime)
        {
            return "5'";
        }
        else
        {
            return "";
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }
}
