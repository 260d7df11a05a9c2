package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of JumboPackedData: its writeReplace fills these fields and its restoreState reads them back.
 */
public class JumboPackedDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int alignmentPositionsPerEntry;
    public char[] chars;
    public char[][] jumpTable;
    public int[] sequencePositions;
}
