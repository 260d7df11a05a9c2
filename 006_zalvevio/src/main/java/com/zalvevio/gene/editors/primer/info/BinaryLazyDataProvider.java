package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Lazy data provider that gives a boolean value per position.
 */
public interface BinaryLazyDataProvider extends LazyDataProvider {
    
    /**
     * Used for getting the value at a specific position within a region of the given type.
     */
    public boolean isValid(Sequence sequence, int position, int cellsDistance, String type);
    
  /**
     * Used for getting the value at a specific position.
     */
    public boolean isValid(Sequence sequence, int position, int cellsDistance);

}
