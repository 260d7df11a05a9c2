/*
 * Read access to an RNA secondary structure: its sequence and pairing source, its tree of link,
 * loop and stem elements, callback walks over elements or units, cursors over the ordered units,
 * and 2D layout transforms stored per layout strategy name.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.geom.AffineTransform;
import java.util.List;

public interface RnaSecondaryStructure {

	public Sequence getSequence();

	public RnaStructure getStructure();

	public void callBackIterateElements(RnaSecondaryStructureElementCallBackIterator callBackIterator);

	public void callBackIterateUnits(RnaSecondaryStructureUnitCallBackIterator callBackIterator);

	public void setLayoutInfo(final String layoutStrategy, final AffineTransform[] layoutInfo, final ApplicationContext ctx);

	public AffineTransform[] getLayoutInfo(final String layoutStrategy);

	/**
	 * Counts units, each of which may span several positions, so it is not the sequence length.
	 */
	public int getUnitCount();

	public RnaSecondaryStructureCursor getCursorBeforeStart();

	public RnaSecondaryStructureCursor getCursorAfterEnd();

	public RnaSecondaryStructureLinkElement getLink();

	public List<RnaSecondaryStructureLoopElement> getLoops();

	public List<RnaSecondaryStructureStemElement> getStems();

}
