/*
 * Represents one candidate genotype at a site as a mixture of alleles: nucProbs holds the weight
 * of each nucleotide and delProb the weight of a gap. getNll scores a read's observed symbol
 * against this mixture using an array of per-allele SiteModels, where indices 0 to 3 are the
 * nucleotides and index 4 is the gap allele. addErrorCounts uses the same mixture to split a
 * read's weight among the alleles, in proportion to how well each explains the symbol, and credits
 * those SiteModels. Separate base and non-base counters and a prior weight are kept for the caller
 * to accumulate and read back.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class SimpleSiteType implements SiteType {

    private String name;
    private double count;
    private double baseCount;
    private double prob;
    private double[] nucProbs;
    private double delProb;
    /**
     * Per-allele models cached by addErrorCounts. Only entries whose nucProbs weight is nonzero
     * are ever filled, so the others stay null and are skipped when counts are credited.
     */
    private SiteModel[] nucPars;
    /**
     * Scratch buffer of per-allele shares, rewritten on each addErrorCounts call; entries with
     * zero weight stay 0.
     */
    private double[] nucCounts;
    
    private boolean isSimple;
    private byte symbol;

    public SimpleSiteType(String name, double[] nucProbs,   double delProb, boolean isSimple, byte symbol) {
        this.isSimple = isSimple;
        this.symbol = symbol;
        this.name = name;
        // Copied because SnpModel reuses and overwrites one array while building every type.
        this.nucProbs = nucProbs.clone();
        this.delProb = delProb;
        nucPars = new SiteModel[nucProbs.length];
        nucCounts = new double[nucProbs.length];
    }

    @Override
    public void setProb(double prob) {
        this.prob = prob;
    }

    @Override
    public double getProb() {
        return prob;
    }

    @Override
    public void clearCount() {
        count = 0;
    }

    @Override
    public void clearBaseCount() {
        baseCount = 0;
    }

    @Override
    public void addCount(double count) {
        this.count += count;
    }
    @Override
    public void addBaseCount(double count) {
        this.baseCount += count;
    }

    @Override
    public double getCount() {
        // Sum of base and non-base counts; getNonBaseCount returns the non-base part alone.
        return baseCount + count;
    }

    @Override
    public double getBaseCount() {
        return baseCount;
    }

    @Override
    public double getNonBaseCount() {
        return count;
    }    
    
    @Override
    public double getNll(SiteModel[] nucPars, PositionInfo positionInfo) {
        double p = 0;
        byte symbol = positionInfo.getReadOrientedSymbol(positionInfo.getAlternativeSymbol2());
        // -2 marks a symbol to skip and adds nothing; -1 is a gap; 0 and up index
        // nucProbabilities.
        if (symbol == -2) {
            // Ignore
            return 0;
        } else if (symbol == -1) {
            // the read has a gap here
            if (delProb != 0) {
                // The gap allele's model sits at index 4, after the four nucleotide models.
                SiteModel nucPar = nucPars[4];
                p += delProb * nucPar.delProbability;
            }
            for (byte i = 0; i < nucProbs.length; i++) {
                if (nucProbs[i] != 0) {
                    SiteModel nucPar = nucPars[i];
                    p += nucProbs[i] * nucPar.delProbability;
                }
            }
        } else {
            if (delProb != 0) {
                SiteModel nucPar = nucPars[4];
                p += delProb * nucPar.nucProbabilities[symbol];
            }
            for (byte i = 0; i < nucProbs.length; i++) {
                if (nucProbs[i] != 0) {
                    SiteModel nucPar = nucPars[i];
                    p += nucProbs[i] * nucPar.nucProbabilities[symbol];
                }
            }
        }
        // Natural log of the mixture probability, so a zero mixture gives negative infinity.
        // Example: weights A 0.5 and C 0.5, with models giving P(A) 0.99 and 0.01, give log 0.5.
        return  Math.log(p);        
    }
    
    @Override
    public void addErrorCounts(double count, SiteModel[] nucPars, PositionInfo positionInfo) {
        // Weights below 1e-100 are dropped as negligible.
        if (count < 1.0e-100) {
            return;
        }
        double delCount = 0;
        SiteModel del = null;
        byte symbol = positionInfo.getReadOrientedSymbol(positionInfo.getAlternativeSymbol2());
        if (symbol == -2) {
            // Ignore
            return;
        } else if (symbol == -1) {
            // the read has a gap here
            if (delProb != 0) {
                del = nucPars[4];
                delCount = delProb * del.delProbability;
            }
            for (byte i = 0; i < nucProbs.length; i++) {
                if (nucProbs[i] != 0) {
                    this.nucPars[i] = nucPars[i];
                    nucCounts[i] = nucProbs[i] * this.nucPars[i].delProbability;
                }
            }
        } else {
            if (delProb != 0) {
                del = nucPars[4];
                delCount = delProb * del.nucProbabilities[symbol];
            }
            for (byte i = 0; i < nucProbs.length; i++) {
                if (nucProbs[i] != 0) {
                    this.nucPars[i] = nucPars[i];
                    nucCounts[i] = nucProbs[i] * this.nucPars[i].nucProbabilities[symbol];
                }
            }
        }
        // Normalising makes the shares add up to count. Example: a read of A with count 1 on A/C,
        // where the A model gives 0.99 and the C model 0.01, yields 0.495 and 0.005, total 0.5, so
        // the A model gets 0.99 and the C model 0.01 at symbol A.
        double total = delCount;
        for (int i = 0; i < nucCounts.length; i++) {
            total += nucCounts[i];
        }
        // No allele can produce this symbol, so nothing is credited and a division by zero is
        // avoided.
        if (total == 0) {
            return;
        }
        delCount /= total;
        delCount *= count;
        for (int i = 0; i < nucCounts.length; i++) {
            nucCounts[i] /= total;
            nucCounts[i] *= count;
        }
        if (del != null) {
            del.addCount(symbol, delCount);
        }
        for (int i = 0; i < nucCounts.length; i++) {
            if (this.nucPars[i] != null) {
                this.nucPars[i].addCount(symbol, nucCounts[i]);
            }
        }
    }

    @Override
    public boolean hasSymbol(byte symbol) {
        if (symbol == -1) {
            return delProb > 0;
        } else {
            // symbol must be a valid index of nucProbs, which is 0 to 3 when the type is built by
            // SnpModel.
            return nucProbs[symbol] > 0;
        }
    }
    
    @Override
    public boolean isSimple() {
        return isSimple;
    }

    @Override
    public byte getSymbol() {
        return symbol;
    }
 
    @Override
    public String toString() {
        return name;
    }

    @Override
    public SiteType clone() throws CloneNotSupportedException {
        // nucPars and nucCounts are copied so each clone keeps its own cache and buffer. nucProbs
        // is shared, which holds because nothing here writes to it after construction.
        SimpleSiteType siteType =(SimpleSiteType) super.clone();
        siteType.nucPars = this.nucPars.clone();
        siteType.nucCounts = this.nucCounts.clone();
        return siteType;
    }

}
