/*
 * Declares read-only accessors, with no setters, over a color-space encoding: its reference
 * symbol, length, original and corrected colors, phase-shift positions and reversal flag.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace;

public interface ColorSpaceEncoding {

	public byte getReferenceSymbol();

	public int getSequenceLength();

	public byte[] getCorrectedColors();

	public byte[] getOriginalColors();

	public String getOriginalColorString();
	
	public String getPossibleColorString();

	public int[] getPhaseShiftPositions();
	
	public boolean isReversed();
}
