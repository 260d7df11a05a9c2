package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Arrays;

/**
 * A class that trims ambiguous residues from the ends of a sequence.
 */

public class AmbiguousResidueTrimmer implements Trimmer
{
	private int maxAmbiguous;

	public AmbiguousResidueTrimmer(int maxAmbiguous)
	{
		this.maxAmbiguous = maxAmbiguous;
    }

	public DoubleInt trim(Sequence seq)
	{
		int firstIndex = 0;
		int lastIndex = seq.getLength();

		int maxStart = firstIndex, maxEnd = lastIndex, maxLength = 0;

		// Ring buffer of the last maxAmbiguous+1 ambiguous positions; the slot at currentIndex
		// holds the oldest, so the stretch after it holds at most maxAmbiguous ambiguous residues.
		int[] lastIndices = new int[maxAmbiguous + 1];

		// -1 acts as an ambiguous residue just before the sequence, so stretches can start at 0.
		Arrays.fill(lastIndices, firstIndex - 1);

		int currentIndex = 0;
		int ambiguousIndex = seq.getAlphabet().size();

		// When a stretch of non-ambiguous symbols is encountered,
		// check if it's the longest stretch so far and update
		// "maxStart", "maxEnd" and "maxLength" accordingly.
		// Update the correct "lastIndices" element.

		MovableByteIterator it = seq.getResidueIterator();
        for (int pos = firstIndex; pos <= lastIndex; pos++)
		{
			// The end position counts as ambiguous so the final stretch is measured too.
			if (pos == lastIndex || it.next() >= ambiguousIndex)
			{
				// For example, maxAmbiguous 1 on "ACNGT": pos 2 gives 2-(-1)=3, then pos 5 gives
				// 5-(-1)=6, so the whole read is kept.
				int length = pos - lastIndices[currentIndex];

				if (length > maxLength)
				{
					maxStart = lastIndices[currentIndex] + 1;
					maxEnd = pos;
					maxLength= length;
				}

				lastIndices[currentIndex] = pos;

				if (++currentIndex == lastIndices.length)currentIndex = 0;
			}
		}

		// If the stretch starts with ambiguous symbols, they must not
		// be included.

		if (maxStart < maxEnd)
		{
			it.moveTo(maxStart);

			while (maxStart < maxEnd && it.next() >= ambiguousIndex)
			{
				++maxStart;
			}
		}

		// Exclude trailing ambiguous symbols.

		if (maxStart < maxEnd)
		{
			MovableByteIterator rit = seq.getReverseSymbolIterator();
			rit.moveTo(maxEnd - 1);

			while (maxStart < maxEnd && seq.getAlphabet().getSynonym(rit.next()) >= ambiguousIndex)
			{
				--maxEnd;
			}
		}

		// An all-ambiguous result is reported as the empty range (0,0).
		if (maxStart == maxEnd)
		{
			return new DoubleInt(0,0) ;
		}
		else
		{
			return new DoubleInt(maxStart,maxEnd) ;
		}
	}
}
