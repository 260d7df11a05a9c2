/*
 * Serializable pair that ties one table row, a map of string keys to values, to the region it
 * describes; both are set only through the constructor and kept as given, not copied.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.Map;

final class GraphletTrackletTableRowHolder implements Serializable {
	private static final long serialVersionUID = 6003160548776177123L;
	private Map<String, Object> tableRow;
	private Region region;

	public GraphletTrackletTableRowHolder(Map<String, Object> tableRow,
			Region region) {
		setTableRow(tableRow);
		setRegion(region);
	}

	Map<String, Object> getTableRow() {
		return tableRow;
	}

	private void setTableRow(Map<String, Object> tableRow) {
		this.tableRow = tableRow;
	}

	Region getRegion() {
		return region;
	}

	private void setRegion(Region region) {
		this.region = region;
	}

}
