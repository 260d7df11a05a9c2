/*
 * Wraps a fragment's symbols both as a string-matching query and as a DNA string. Equality and
 * hashing use only the string, so fragments with the same sequence act as one map key in SCFSet.
 */
package com.zalvevio.genomics.base.immune.references;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.immune.MbvaStringMatching;

public class SegmentCoreFragment {

    private final MbvaStringMatching.Query query;
    private final String seqAsString;

    SegmentCoreFragment(byte[] symbols) {
        query = new MbvaStringMatching.Query(symbols);
        
        seqAsString = AlphabetTools.convertToString(symbols, AlphabetTools.getDnaAlphabet());
    }
    
    public MbvaStringMatching.Query getQuery() {
        return query;
    }

    public String getSequence() {
        return seqAsString;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SegmentCoreFragment other))
            return false;
        // The query is ignored, so the same symbols always give equal fragments.
        return seqAsString.equals(other.seqAsString);
    }

    @Override
    public int hashCode() {
        return seqAsString.hashCode();
    }

    @Override
    public String toString() {
        return seqAsString;
    }
    

	

}
