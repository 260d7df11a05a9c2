/*
 * Pairs one graphlet's table row, keyed by column name, with that graphlet's region so the table
 * model can keep both in one serializable row list; the constructor sets both fields once through
 * private setters, and afterwards they are only read.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.Map;

final class GraphletRow implements Serializable {
    private static final long serialVersionUID = 6003160548776177123L;
    private Map<String, Object> tableRow;
    private Region region;

    public GraphletRow(Map<String, Object> tableRow, Region region) {
        setTableRow(tableRow);
        setRegion(region);
    }

    Map<String, Object> getTableRow() {
        return this.tableRow;
    }

    private void setTableRow(Map<String, Object> tableRow) {
        this.tableRow = tableRow;
    }

    Region getRegion() {
        return this.region;
    }

    private void setRegion(Region region) {
        this.region = region;
    }
}
