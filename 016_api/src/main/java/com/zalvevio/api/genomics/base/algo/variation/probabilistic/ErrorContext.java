/*
 * Declares a source of SiteModel objects, chosen by read position or by reference symbol and
 * quality, with operations to reset, transfer and re-estimate their counts, report use, print them
 * and copy the whole context.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.io.PrintStream;

public interface ErrorContext extends Cloneable
{
    public SiteModel getModel(PositionInfo info, byte nuc);
    public SiteModel getModel(byte refNuc, int quality);

    public void resetNonBaseCounts();
    public void resetBaseCounts();
    public void transferBaseCounts(ErrorContext context);
    public void transferNonBaseCounts(ErrorContext context);
    public void updateProbs();
    public void done();
    public boolean isUsed();

    public void printCounts(PrintStream out);
    public void printPars(PrintStream out);

    public ErrorContext clone() throws CloneNotSupportedException;
}
