package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.text.NumberFormat;

public class TrimOnEnds implements TrimOnX {

    private final int      leftNucleotides;
    private final int      rightNucleotides;
    private final boolean  isTrimOnFirstRead;
    private final boolean  isTrimOnSecondRead;

    public static final String DESCRIPTION = "Trim ends";

    private final NumberFormat         formatter = NumberFormat.getIntegerInstance();

    /**
     * Equality is by class, so different settings still count as one trimmer.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrimOnEnds);
    }

    /**
     * Make a trimmer that removes nucleotides in the ends of Reads.
     * @param leftNucleotides Amount of nucleotides removed from the left end (N<sub>5'</sub>)
     * @param rightNucleotides Amount of nucleotides removed from the right end (N<sub>3'</sub>)
     * @param isTrimOnFirstRead False if trimmer should not be active on the first read in a pair
     * @param isTrimOnSecondRead False if trimmer should not be active on the second read in a pair
     */
    public TrimOnEnds(int leftNucleotides, int rightNucleotides, boolean isTrimOnFirstRead, boolean isTrimOnSecondRead) {
        this.leftNucleotides = leftNucleotides;
        this.rightNucleotides = rightNucleotides;
        this.isTrimOnFirstRead = isTrimOnFirstRead;
        this.isTrimOnSecondRead = isTrimOnSecondRead;
    }

    public Trimmed doTrim(BasicSequence sequence, ReadInPair pairAffiliation, DoubleInt bounds) {

        // Short circuit when trimming is not active for this read

        if ((!isTrimOnFirstRead && (pairAffiliation==ReadInPair.FIRST_IN_PAIR || pairAffiliation==ReadInPair.SINGLE)) ||
            (!isTrimOnSecondRead && pairAffiliation==ReadInPair.SECOND_IN_PAIR))  {
            return Trimmed.NOTHING_TRIMMED;
        }

        int len = sequence.getLength();

        // Bounds must satisfy 0 <= n1, n2 <= length, or the read is rejected.
        if(! (bounds.n1>=0 && bounds.n1<=len) || ! (bounds.n2>=0 && bounds.n2<=len))
            throw new IllegalArgumentException("Trim positions are not valid " + bounds.toString());

        // The window only ever narrows: end = min(n2, len-right) and start = max(n1, left).
        // Example: len 100, left 5, right 10 and bounds [0,100) give [5,90).
        int end = len - rightNucleotides;
        if (bounds.n2 < end) {
            end = bounds.n2;
        }
        int start = leftNucleotides;
        if (bounds.n1 > start) {
            start = bounds.n1;
        }
        // An empty or inverted window is reported as [0,0).
        if(start>=end) {
            bounds.n1 = 0;
            bounds.n2 = 0;
            return Trimmed.COMPLETELY_TRIMMED;
        }
        bounds.n1 = start;
        bounds.n2 = end;

        // Reported as TRIMMED even when the bounds did not change, for example with both counts 0.
        return Trimmed.TRIMMED;
    }

    public String getDescription() {
        StringBuilder  sb = new StringBuilder();

        sb.append("Removal of terminal nucleotides: ");

        if(leftNucleotides>0) {
            sb.append( StringTools.getCountString(leftNucleotides, "nucleotide", formatter) );
            sb.append(" from the 5' end");
        }

        if(leftNucleotides>0 && rightNucleotides>0)  sb.append(" and ");

        if(rightNucleotides>0) {
            sb.append( StringTools.getCountString(rightNucleotides, "nucleotide", formatter) );
            sb.append(" from the 3' end");
        }

        sb.append(".");
        return sb.toString();

    }


    public String getShortDescription() {
        return DESCRIPTION;
    }
    
}
