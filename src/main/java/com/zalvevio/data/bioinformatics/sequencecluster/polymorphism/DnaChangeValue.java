package com.zalvevio.data.bioinformatics.sequencecluster.polymorphism;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DnaChange: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DnaChangeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int cdsLength;
    public String change;
    public int endIntronOffset;
    public int endPos;
    public byte[] newSymbols;
    public byte[] oldSymbols;
    public int startIntronOffset;
    public int startPos;
    public String transcriptId;
}
