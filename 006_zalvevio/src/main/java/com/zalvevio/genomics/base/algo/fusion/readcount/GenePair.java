/*
 * Value key for an ordered pair of gene names. equals and hashCode compare both names position by
 * position, so (A, B) and (B, A) are different keys; toString prints them as "A <-> B".
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GenePair {
    private final String gene1;
    private final String gene2;

    public GenePair(String gene1, String gene2) {
        this.gene1 = gene1;
        this.gene2 = gene2;
    }
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.gene1).append(this.gene2).toHashCode();
    }
    @Override
    public boolean equals(Object obj) {
        // Any object that is not a GenePair, including null, is unequal.
        if (obj instanceof GenePair == false) {
            return false;
        }
        GenePair other = (GenePair) obj;
        return new EqualsBuilder().append(this.gene1, other.gene1).append(this.gene2, other.gene2).isEquals();
    }
    @Override
    public String toString() {
        return this.gene1 + " <-> " + this.gene2;
    }
}
