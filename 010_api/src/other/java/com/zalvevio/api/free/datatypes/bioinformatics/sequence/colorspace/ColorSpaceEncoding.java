package com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace;

/**
 * Color space encoding of a sequence: the reference symbol, the original and corrected colors
 * and the positions of phase shifts.
 */

public interface ColorSpaceEncoding {

    public int getSequenceLength();

    public byte getReferenceSymbol();

    public byte[] getCorrectedColors();

    public byte[] getOriginalColors();

    public int[] getPhaseShiftPositions();

    public String getOriginalColorString();

    public boolean isReversed();
}
