/*
 * Defines how new position filters and copies of the factory are produced.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

public interface PositionFilterFactory 
{
    public PositionFilter createPositionFilter();
    
    public PositionFilterFactory createCopy();
    
}
