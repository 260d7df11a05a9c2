/*
 * Holds the ordered table definitions of a section. PlotOrTableContentsSection uses their count as
 * the number of elements and indexes them by element position.
 */
package com.zalvevio.api.clc.report.combine.support;

import java.util.List;

public class SubsectionTableContents {

    private final List<? extends SubsectionTableDefinition> tableDefinitions;

    public SubsectionTableContents(List<? extends SubsectionTableDefinition> tableDefinitions) {
        this.tableDefinitions = tableDefinitions;
    }

    public List<? extends SubsectionTableDefinition> getTableDefinitions() {
        return tableDefinitions;
    }

    public static SubsectionTableContents of(List<? extends SubsectionTableDefinition> tableDefinitions) {
        return new SubsectionTableContents(tableDefinitions);
    }

}
