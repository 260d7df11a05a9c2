/*
 * Scores a sequence position by the mean of per-residue values over a window centred on it,
 * clipped to the sequence ends. Subclasses supply only getResidueValue. Residues scoring NaN are
 * left out of the mean.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public abstract class AbstractAveragingSequenceWindowInfoProviderModel extends AbstractSequenceWindowInfoProviderModel {
	
	public AbstractAveragingSequenceWindowInfoProviderModel(int[] suggestedWindowLengths, InfoProviderColorGradients.InfoProviderGradientType gradientType) {
		super(suggestedWindowLengths, gradientType);
	}
	
	protected abstract float getResidueValue(int symbolValue);
	
	@Override
	public final float getValue(Sequence s, int pos) {
		int start, len, seqlen, end;
		
		len = getWindowLength();
		// The window starts half its length before pos: with length 5 and pos 1, start is -1 and
		// end is 4.
		start = pos - len / 2;
		end = start + len;
		
		float sum;
		int i, count, start2;
		int symbolValue;
		float value;
		
		sum = 0;
		count = 0;
		// Both ends are clipped to the sequence: with start -1 and length 3, the loop runs over
		// positions 0 to 2.
		start2 = start < 0 ? 0 : start;
		seqlen = s.getLength();
		end = end <= seqlen ? end : seqlen;
		MovableByteIterator mit = s.getResidueIterator();
		mit.moveTo(start2);
		for (i = start2; i < end; i++) {
			symbolValue = mit.next();
			value = getResidueValue(symbolValue);
			if (!Float.isNaN(value)) {
				sum += value;
				count++;
			}
		}
		
		// If the window holds no usable residue, the midpoint of the limits is returned, so the
		// result is never NaN from an empty sum.
		if (count == 0) 
			return (getMinimumLimit() + getMaximumLimit()) / 2.0F;
		else
			return sum / count;
	}

}
