package com.zalvevio.api.base.algorithm.blast;

/**
 * A high-scoring segment pair of a blast hit: an aligned part of the query and of the hit.
 */
public interface BlastHspIF {

    double getEvalue();

    int getGaps();

    double getIdentityPercent();

    int getQueryFrom();

    int getQueryTo();

    int getHitFrom();

    /**
     * @return the aligned part of the query.
     */
    String getQseq();

    /**
     * @return the aligned part of the hit.
     */
    String getHseq();

}
