/*
 * Discards a read whose current trimmed length, bounds.n2 minus bounds.n1, falls outside
 * [minLength, maxLength], and otherwise leaves it unchanged. Both bounds must lie within the read,
 * or an IllegalArgumentException is thrown.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.text.NumberFormat;

public class TrimOnLength implements TrimOnX {

    private final NumberFormat         formatter = NumberFormat.getIntegerInstance();

    final int minLength;
    final int maxLength;

    public static final String DESCRIPTION = "Filter on length";

    public TrimOnLength(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrimOnLength);
    }

    public Trimmed doTrim(BasicSequence sequence, ReadInPair pairAffiliation, DoubleInt bounds) {

        int len = sequence.getLength();

        if(! (bounds.n1>=0 && bounds.n1<=len) || ! (bounds.n2>=0 && bounds.n2<=len))
            throw new IllegalArgumentException("Trim position are not valid " + bounds.toString());

        int trimmedLength = bounds.n2-bounds.n1;

        // Both limits are inclusive. For example, with minLength 20, bounds [5,22) give length 17,
        // so the bounds become [0,0) and the read is reported as completely trimmed.
        if(trimmedLength<minLength || trimmedLength>maxLength) {
            bounds.n1 = 0;
            bounds.n2 = 0;

            return Trimmed.COMPLETELY_TRIMMED;
        }

        // This trimmer never shortens a read, so a kept read always reports NOTHING_TRIMMED.
        return Trimmed.NOTHING_TRIMMED;
    }

    public String getDescription() {
        StringBuilder  sb = new StringBuilder();

        sb.append("Removal of sequences on length: ");

        if(minLength>0) {
            sb.append("minimum length ");
            sb.append( StringTools.getCountString(minLength, "nucleotide", formatter) );
        }

        // A minLength of 0 or a maxLength of Integer.MAX_VALUE leaves that limit out of the text,
        // since it filters nothing.
        if(minLength>0 && maxLength<Integer.MAX_VALUE)  sb.append(" and ");

        if(maxLength<Integer.MAX_VALUE) {
            sb.append("maximum length ");
            sb.append( StringTools.getCountString(maxLength, "nucleotide", formatter) );
        }

        sb.append(".");
        return sb.toString();
    }


    public String getShortDescription() {
        return DESCRIPTION;
    }
}
