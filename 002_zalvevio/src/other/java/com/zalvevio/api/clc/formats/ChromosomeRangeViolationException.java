/*
 * Checked exception whose message names the chromosome and its valid range: position 0 on chr1 of
 * length 100 gives "...chromosome chr1(1..100).".
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

public class ChromosomeRangeViolationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChromosomeRangeViolationException(Chromosome chromosome, int position) {
        super("The position " + position + " is outside the valid range for chromosome " + chromosome.getName()
                + "(1.." + chromosome.getLength() + ").");
    }

}
