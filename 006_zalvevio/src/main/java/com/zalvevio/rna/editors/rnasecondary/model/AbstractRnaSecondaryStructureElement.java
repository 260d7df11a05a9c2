/*
 * Supplies the parts of a structure element that follow from its units, parent and children:
 * sequence bounds, the list of neighbouring elements and the sequence region. Subclasses provide
 * getUnits, getParent and getChildren. Adjacent elements and region are built on first request and
 * cached, so they reflect those lists only as they stood at that moment. Drawing info is simply
 * stored and handed back.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.rna.editors.rnasecondary.layout.RnaSecondaryStructureElementDrawingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class AbstractRnaSecondaryStructureElement implements RnaSecondaryStructureElement {

	/**
	 * Takes the start of the first unit, so units must be in sequence order; an element with no
	 * units gives -1.
	 */
	public final int getSequencePositionStart() {
		List<RnaSecondaryStructureUnit> units = getUnits();
		if (units.isEmpty()) {
			return -1;
		}
		return units.get(0).getSequencePositionStart();
	}

	/**
	 * End of the last unit, or -1 when there are no units.
	 */
	public final int getSequencePositionEnd() {
		List<RnaSecondaryStructureUnit> units = getUnits();
		if (units.isEmpty()) {
			return -1;
		}
		return units.get(units.size() - 1).getSequencePositionEnd();
	}

	/**
	 * The parent comes first when there is one, then the children in their order; the list is
	 * read-only and built only once.
	 */
	public final List<RnaSecondaryStructureElement> getAdjacentElements() {
		if (adjacentElements == null) {
			List<RnaSecondaryStructureElement> result = new ArrayList<RnaSecondaryStructureElement>(1 + getChildren().size());
			if (getParent() != null) {
				result.add(getParent());
			}
			result.addAll(getChildren());
			adjacentElements = Collections.unmodifiableList(result);
		}
		return adjacentElements;
	}

	/**
	 * Builds one interval per unit, in unit order.
	 */
	public final Region getRegion() {
		if (region == null) {
			List<RnaSecondaryStructureUnit> units = getUnits();
			List<Interval> intervals = new ArrayList<Interval>(units.size());
			for (int i = 0, n = units.size(); i < n; ++i) {
				RnaSecondaryStructureUnit unit = units.get(i);
				if (unit.getSize() > 0) {
					intervals.add(new SimpleInterval(unit.getSequencePositionStart(), unit.getSequencePositionEnd()));
				} else {
					// Zero-size units, such as virtual ones whose start equals their end, become a
					// BetweenInterval rather than an empty SimpleInterval.
					intervals.add(new BetweenInterval(unit.getSequencePositionStart(), unit.getSequencePositionEnd()));
				}
			}
			region = new Region(intervals);
		}
		return region;
	}

	public final void setDrawingInfo(RnaSecondaryStructureElementDrawingInfo info) {
		this.info = info;
	}

	public final RnaSecondaryStructureElementDrawingInfo getDrawingInfo() {
		return info;
	}

	private RnaSecondaryStructureElementDrawingInfo info;
	private List<RnaSecondaryStructureElement> adjacentElements;
	private Region region;
}
