/*
 * Computes a windowed mean of per-residue values around a position, with subclasses supplying each
 * residue's value and NaN values left out of the mean.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AbstractAveragingSequenceWindowInfoProvider extends AbstractSequenceWindowInfoProvider {
	

	public AbstractAveragingSequenceWindowInfoProvider(WorkbenchManager manager, ColorGradient[] gradients, int[] windowLengths, String s, String e) {
		super(manager, gradients, windowLengths, s, e);
		
	}

	
	@Override
	public final float getValue(Sequence s, int pos) {
		// The window is centred on pos, and end is fixed before start is clamped, so near the
		// sequence start the window shrinks instead of shifting. For example, length 5 at pos 1
		// gives start -1, clamped to 0, and end 4, so it covers residues 0 to 3.
		int start = pos - getCurrentWindowLength()/2;
		int end = start + getCurrentWindowLength();
		if (start < 0) {
			start = 0;
		}
		int seqLength = s.getLength();
		if (end > seqLength) {
			end = seqLength;
		}
		
		float sum  = 0;
		int nr = 0;
		MovableByteIterator it = s.getResidueIterator();
		it.moveTo(start);
		for (int i=start; i<end; i++) {
			byte residue = it.next();
			float value = getResidueValue(residue);
			if (!Float.isNaN(value)) {
				sum += value;
				nr++;
			}
		}
		// An empty window, or one where every residue is NaN, yields the midpoint of the minimum
		// and maximum limits.
		if (nr==0) {
			return (getMinimumLimit()+getMaximumLimit())/2;
		} else {
			return sum/nr;
		}
	}
	
	/**
	 * Should return the value of a residue, or Float.NaN if the residue is not included in the calculations. 
	 * Rescaling of the values should be done here.
	 */
	protected abstract float getResidueValue(int aminoIndex);

}
