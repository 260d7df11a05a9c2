/*
 * Receives each element visited by a callback walk over a structure's elements.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

public interface RnaSecondaryStructureElementCallBackIterator {

	public void handleElement(RnaSecondaryStructureElement element);

}
