/*
 * Receives a unit with its owning element and its index in that element's units.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

public interface RnaSecondaryStructureUnitCallBackIterator
{

    void handleUnit(final RnaSecondaryStructureElement element,
            final int unitIndex, final RnaSecondaryStructureUnit unit);

}
