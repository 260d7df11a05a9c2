/*
 * Accumulates methylation-calling totals in three long counters and two bias objects, one for
 * first-in-pair or single reads and one for the other reads. Package code bumps the counters one
 * at a time and picks a bias object through getMethylationBias, while add and subtract combine
 * whole statistics field by field, so partial results can be merged in or taken out.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

public class MethylationStatistic {

    private long totalMainContextPositive;
    private long totalContextCoverage;
    private long totalMethylatedCoverage;

    /**
     * A fixed value that biasLength returns for every instance.
     */
    public static final int METHYLATION_BIAS_LENGTH = 25;

    private final MethylationBias methylationBias1 = MethylationBias.create();
    private final MethylationBias methylationBias2 = MethylationBias.create();


    public final int biasLength() {
        return METHYLATION_BIAS_LENGTH;
    }


    public long getTotalMainContextPositives() {
        return totalMainContextPositive;
    }

    void incrementTotalMainContextPositives() {
        this.totalMainContextPositive++;
    }


    /**
     * Only the main-context counter can be decremented; the other two counters only go up one at a
     * time.
     */
    void decrementTotalMainContextPositives() {
        this.totalMainContextPositive--;
    }


    public long getTotalContextCoverage() {
        return totalContextCoverage;
    }

    void incrementTotalContextCoverage() {
        this.totalContextCoverage++;
    }


    public long getTotalMethylatedCoverage() {
        return totalMethylatedCoverage;
    }

    void incrementTotalMethylatedCoverage() {
        this.totalMethylatedCoverage++;
    }


    public MethylationBias getMethylationBias1() {
        return methylationBias1;
    }

    public MethylationBias getMethylationBias2() {
        return methylationBias2;
    }

    /**
     * true selects methylationBias1 and false selects methylationBias2, the same objects the
     * public getters return.
     */
    MethylationBias getMethylationBias(boolean isFirstInPairOrSingleRead) {
        return isFirstInPairOrSingleRead ? methylationBias1 : methylationBias2;
    }


    public void add(final MethylationStatistic other) {
        this.totalMainContextPositive += other.totalMainContextPositive;
        this.totalContextCoverage += other.totalContextCoverage;
        this.totalMethylatedCoverage += other.totalMethylatedCoverage;
        this.methylationBias1.add(other.methylationBias1);
        this.methylationBias2.add(other.methylationBias2);
    }


    /**
     * The inverse of add; nothing stops a counter from going negative if other was never added.
     */
    public void subtract(final MethylationStatistic other) {
        this.totalMainContextPositive -= other.totalMainContextPositive;
        this.totalContextCoverage -= other.totalContextCoverage;
        this.totalMethylatedCoverage -= other.totalMethylatedCoverage;
        this.methylationBias1.subtract(other.methylationBias1);
        this.methylationBias2.subtract(other.methylationBias2);
    }
}
