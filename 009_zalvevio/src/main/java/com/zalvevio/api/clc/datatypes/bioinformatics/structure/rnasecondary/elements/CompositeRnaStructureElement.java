package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;

/**
 * Marker interface for identifying composite {@link RnaStructureElement}s.
 */
public interface CompositeRnaStructureElement extends RnaStructureElement {
    
}
