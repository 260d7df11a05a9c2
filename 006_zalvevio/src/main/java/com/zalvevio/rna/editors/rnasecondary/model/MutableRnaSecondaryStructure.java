/*
 * Adds the edits that splice zero-size virtual units, single or as a matched pair, in at cursor
 * gaps.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

public interface MutableRnaSecondaryStructure extends RnaSecondaryStructure {

	public void insertVirtualUnit(RnaSecondaryStructureCursor cursor);

	public void insertVirtualMatchInside(RnaSecondaryStructureCursor left, RnaSecondaryStructureCursor right);
}
