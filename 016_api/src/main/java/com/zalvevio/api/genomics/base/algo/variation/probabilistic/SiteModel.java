/*
 * Holds one allele's error profile: the probability of observing each of five symbols
 * (nucProbabilities) and of a gap (delProbability), re-estimated from counts. Counts come in three
 * sets: current counts added by addCount, last counts that resetCounts copies from the current
 * ones, and base counts that only resetBaseCounts clears. update turns base plus current counts
 * into new probabilities, then rolls current into last; getCount reads last plus base. Symbol -1
 * selects the gap slot throughout.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import java.io.PrintStream;

public class SiteModel implements Cloneable {
    private String name;
    public double[] nucProbabilities;
    public double delProbability;
    private double[] nucCounts;
    private double delCount;
    private double[] lastNucCounts;
    private double lastDelCount;
    private double[] baseNucCounts;
    private double baseDelCount;


    public SiteModel(String name, double[] nucProbabilities, double delProbability) {
        this.name = name;
        // Only the first five entries are copied, so the argument must hold at least five.
        this.nucProbabilities = new double[5];
        for (int i = 0; i < this.nucProbabilities.length; i++) {
            this.nucProbabilities[i] = nucProbabilities[i];
        }
        this.delProbability = delProbability;
        this.baseNucCounts = new double[this.nucProbabilities.length];
        this.nucCounts = new double[this.nucProbabilities.length];
        this.lastNucCounts = new double[this.nucProbabilities.length];
        // Leaves current and last counts at zero; base counts are already zero from allocation.
        this.resetCounts();
    }

    public void resetBaseCounts() {
        baseDelCount = 0;
        for (int i = 0; i < baseNucCounts.length; i++) {
            this.baseNucCounts[i] = 0;
        }
    }

    public void resetCounts() {
        // Current counts move into the last set before being zeroed, so the previous round stays
        // readable through getCount.
        lastDelCount = delCount;
        delCount = 0;
        for (int i = 0; i < nucCounts.length; i++) {
            lastNucCounts[i] = nucCounts[i];
            nucCounts[i] = 0;
        }

    }

    private double getTotal() {
        double total = baseDelCount + delCount;
        for (int i = 0; i < nucCounts.length; i++) {
            total += baseNucCounts[i] + nucCounts[i];
        }

        return total;
    }
    private double getTotalWithLast() {
        double total = baseDelCount + lastDelCount;
        for (int i = 0; i < lastNucCounts.length; i++) {
            total += baseNucCounts[i] + lastNucCounts[i];
        }

        return total;
    }

    public boolean isUsed() {
        // A model counts as used if it has any base, current or last counts.
        return getTotalWithLast() != 0 || getTotal() != 0;
    }

    public void update() {
        double total = getTotal();
        // With no counts, the old probabilities are kept and the counts are not rolled over.
        if (total == 0) {
            return;
        }
        // Example: base A 8 plus current A 1 and C 1 gives a total of 10, so A becomes 0.9, C 0.1
        // and the gap 0.
        delProbability = (baseDelCount + delCount) / total;
        for (int i = 0; i < nucCounts.length; i++) {
            nucProbabilities[i] = (baseNucCounts[i] + nucCounts[i]) / total;
        }
        resetCounts();
    }


    public double getNucProbability(byte symbol) {
        return symbol == -1 ? delProbability : nucProbabilities[symbol];
    }

    public void setNucProbability(byte symbol, double nucProbability) {
        if (symbol == -1) {
            delProbability = nucProbability;
        } else {
            nucProbabilities[symbol] =  nucProbability;
        }
    }

    /**
     * Rows: nb for current counts, lb for last counts, b for base counts, each labelled with the
     * name.
     */
    public void printCounts(PrintStream ps) {
        ps.printf("nb %10s %10.3f %10.3f %10.3f %10.3f %10.3f  %10.3f\n", this, 
                nucCounts[0],nucCounts[1],nucCounts[2],nucCounts[3],nucCounts[4], delCount);
        ps.printf("lb %10s %10.3f %10.3f %10.3f %10.3f %10.3f  %10.3f\n", this, 
                lastNucCounts[0],lastNucCounts[1],lastNucCounts[2],lastNucCounts[3],lastNucCounts[4], lastDelCount);
        ps.printf("b  %10s %10.3f %10.3f %10.3f %10.3f %10.3f  %10.3f\n", this, 
                baseNucCounts[0],baseNucCounts[1],baseNucCounts[2],baseNucCounts[3],baseNucCounts[4], baseDelCount);
    }

    /**
     * Reads last rather than current counts, so it reflects the counts as of the latest
     * resetCounts or update.
     */
    public double getCount(byte symbol) {
        if (symbol == -1) {
            return lastDelCount +  baseDelCount ;
        } else {
            return lastNucCounts[symbol] + baseNucCounts[symbol];
        }
    }

    public void printPars(PrintStream ps) {
        // Probabilities are printed as percentages.
        ps.printf("%10s %10.3f %10.3f %10.3f %10.3f %10.3f  %10.3f\n", this, 
                100*nucProbabilities[0],100*nucProbabilities[1],100*nucProbabilities[2],100*nucProbabilities[3],100*nucProbabilities[4],
                100*delProbability);
    }

    public void addCount(byte symbol, double count) {
        if (symbol == -1) {
            this.delCount += count;
        } else {
            this.nucCounts[symbol] += count;
        }
    }
    /**
     * Adds the other model's current counts, then calls its resetCounts, which moves them into its
     * last set rather than discarding them.
     */
    public void transferNonBaseCounts(SiteModel nucPar) {
        this.delCount += nucPar.delCount;
        for (int i = 0; i < baseNucCounts.length; i++) {
            this.nucCounts[i] += nucPar.nucCounts[i];
        }
        nucPar.resetCounts();
    }

    public void addBaseCount(byte symbol, double count) {
        if (symbol == -1) {
            this.baseDelCount += count;
        } else {
            this.baseNucCounts[symbol] += count;
        }
    }
    /**
     * Adds the other model's base counts, then zeroes them there, so they are counted only once.
     */
    public void transferBaseCounts(SiteModel nucPar) {
        this.baseDelCount += nucPar.baseDelCount;
        for (int i = 0; i < baseNucCounts.length; i++) {
            this.baseNucCounts[i] += nucPar.baseNucCounts[i];
        }
        nucPar.resetBaseCounts();
    }

    @Override
    public String toString() {
        return name;
    }
    @Override
    public SiteModel clone() throws CloneNotSupportedException {
        // Every array is copied, so the clone's counts and probabilities change independently of
        // the original's.
        SiteModel siteModel = (SiteModel) super.clone();
        siteModel.nucProbabilities = nucProbabilities.clone();
        siteModel.nucCounts = nucCounts.clone();
        siteModel.lastNucCounts = lastNucCounts.clone();
        siteModel.baseNucCounts = baseNucCounts.clone();
        return siteModel;
    }
}
