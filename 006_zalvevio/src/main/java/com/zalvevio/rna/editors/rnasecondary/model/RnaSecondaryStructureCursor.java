/*
 * A gap between two neighbouring units that can step either way, jump next to a given unit, and be
 * copied so one position can be kept while another moves.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

public interface RnaSecondaryStructureCursor {

	public boolean hasNext();
	
	public boolean hasPrev();

	public RnaSecondaryStructureUnit getNext();

	public RnaSecondaryStructureUnit getPrev();
	
	public void stepPrev();
	
	public void stepNext();

	public void moveToAfter(RnaSecondaryStructureUnit unit);

	public void moveToBefore(RnaSecondaryStructureUnit unit);
	
	public RnaSecondaryStructureCursor getClone();
}
