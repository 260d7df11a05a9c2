/*
 * Pairs an attribute map with a Region as one serializable value; both are set once in the
 * constructor through private setters and read back through package-private getters, and the map
 * reference is stored as given.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds a map of attributes together with a Region.
 */
final class RegionState implements Serializable {
	private static final long serialVersionUID = 6003160548776177123L;

	private Map<String, Object> attributes;
	private Region region;

	public RegionState(Map<String, Object> attributes, Region region) {
		this.setAttributes(attributes);
		this.setRegion(region);
	}

	Map<String, Object> getAttributes() {
		return attributes;
	}

	private void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	Region getRegion() {
		return region;
	}

	private void setRegion(Region region) {
		this.region = region;
	}
}
