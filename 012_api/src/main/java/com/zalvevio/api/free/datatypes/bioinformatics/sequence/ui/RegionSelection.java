/*
 * Declares a selection of regions on one object of type C. Callers read, add or replace the
 * region, track a last interval and an active position, and trigger selection-changed or highlight
 * notifications through the two fire methods.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface RegionSelection<C extends ClcObject> {
    C getObject();
	boolean isEmpty();
	void fireSelectionChanged();
	void fireHighlightEvent();
	void clear();
	Region getRegion();
	void addRegion(Region region);
	void setRegion(Region region);
	void setRegionAndActivePosition(Region region);
	void setLastInterval(Interval interval);
	void makeLastInterval(Interval interval);
	Interval getLastInterval();
	void setActivePosition(int pos);
	void setActivePosition(RenderPosition pos);
	RenderPosition getActivePosition();
	/**
	 * Moves the last interval by the given change.
	 */
	void moveLastInterval(int change); 
}
