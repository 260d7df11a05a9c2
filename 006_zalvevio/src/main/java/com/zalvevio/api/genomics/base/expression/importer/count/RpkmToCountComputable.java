package com.zalvevio.api.genomics.base.expression.importer.count;

/**
 * Interface describing a computable entity in the context of a strategy for computing counts from
 * RPKM/TPM values
 *
 */
public interface RpkmToCountComputable {
    /**
     * Returns the length (in bp) required for computing the RPKM value.
     *
     * @return length for computing the RPKM
     */
    int getLengthForRpkm();

    /**
     * Returns the RPKM value of this entity
     *
     * @return this entity's RPKM
     */
    double getRpkm();

    /**
     * Sets the computed count value for this entity.
     *
     * @param count count
     */
    void setCount(int count);
}
