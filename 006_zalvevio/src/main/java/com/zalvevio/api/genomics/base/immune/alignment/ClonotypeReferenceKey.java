/*
 * Map key for a reference identified by its chain and ordered segment ids; equality and hashing
 * compare the id array by content, not identity.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.genomics.base.immune.references.Chain;

import java.util.Arrays;
import java.util.Objects;

public class ClonotypeReferenceKey {

    private final Chain chain;
    private final String[] segmentIds;
    
    public ClonotypeReferenceKey(Chain chain, ClonotypeReference reference) {
        this(chain, reference.getSegmentId());
    }
    
	public ClonotypeReferenceKey(Chain chain, String[] segmentIds) {
        this.chain = chain;
        // The array is stored without copying, so changing it afterwards changes this key's hash
        // and equality.
        this.segmentIds = segmentIds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.chain, Arrays.hashCode(segmentIds));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClonotypeReferenceKey that) {
            return this.chain.equals(that.chain) && Arrays.equals(this.segmentIds, that.segmentIds);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
    	// Prints only the segment ids, not the chain.
    	return Arrays.toString(this.segmentIds);
    }
}
