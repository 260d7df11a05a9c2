/*
 * Contract for a candidate site type: a prior weight, separate base and non-base count
 * accumulators, scoring a read position against per-allele SiteModel arrays and crediting counts
 * back to them, and symbol queries.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public interface SiteType extends Cloneable {
    public void setProb(double prob);
    public double getProb();
    public void clearCount();
    public void clearBaseCount();
    public void addCount(double count);
    public void addBaseCount(double count);
    public double getCount();
    public double getBaseCount();
    public double getNonBaseCount();
    public void addErrorCounts(double count, SiteModel[] nucPars, PositionInfo positionInfo);
    public double getNll(SiteModel[] nucPars, PositionInfo positionInfo);
    public boolean hasSymbol(byte symbol);
    public boolean isSimple();
    public byte getSymbol();
    public SiteType clone() throws CloneNotSupportedException;
}
