package com.zalvevio.data.bioinformatics.primer;

/**
 * Saved state of AlignmentPrimer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AlignmentPrimerValue extends PrimerValue {

    private static final long serialVersionUID = 1L;

    public String alignmentTemplateId;
    public double avgMeltTemp;
    public double minMeltTemp;
    public int numMismatches;
    public int[] templateSequences;
}
