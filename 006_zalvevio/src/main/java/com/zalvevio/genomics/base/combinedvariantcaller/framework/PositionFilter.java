/*
 * Defines a filter that receives a region's start, end, ploidy and reference symbol through init,
 * and is then handed PositionInfo values.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public interface PositionFilter 
{
    public void init(int start, int end, int ploidy, byte refSymbol);
    
    public void filterInfo(PositionInfo value);
    
    
}
