/*
 * A part of the structure tree made of ordered units, with a parent, children and neighbours, a
 * sequence span and region, callback walks over itself, and drawing info kept for layout.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.rna.editors.rnasecondary.layout.RnaSecondaryStructureElementDrawingInfo;

import java.util.List;

public interface RnaSecondaryStructureElement {

	public List<RnaSecondaryStructureUnit> getUnits();

	public RnaSecondaryStructureElement getParent();

	public List<RnaSecondaryStructureElement> getChildren();

	public List<RnaSecondaryStructureElement> getChildren(RnaSecondaryStructureElement element);

	public List<RnaSecondaryStructureElement> getAdjacentElements();

	public void callBack(RnaSecondaryStructureElementCallBackIterator callBackIterator);

	public void callBack(RnaSecondaryStructureUnitCallBackIterator callBackIterator);

	public int getSize();

	public int getSequencePositionStart();

	public int getSequencePositionEnd();

	public Region getRegion();

	public void setDrawingInfo(RnaSecondaryStructureElementDrawingInfo info);

	public RnaSecondaryStructureElementDrawingInfo getDrawingInfo();

}
