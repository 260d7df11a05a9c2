/*
 * Holds a section's plot definitions together with one list of column definitions shared by all of
 * those plots. Both references are stored as given, and the class only reads them back.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.report.combine.TableColumnDefinition;

import java.util.List;

public class SubsectionPlotContents {

    private final List<? extends SubsectionPlotDefinition> plotDefinitions;
    private final List<? extends TableColumnDefinition> columnDefinitions;

    public SubsectionPlotContents(List<? extends SubsectionPlotDefinition> plotDefinitions,
            List<? extends TableColumnDefinition> columnDefinitions) {
        this.plotDefinitions = plotDefinitions;
        this.columnDefinitions = columnDefinitions;
    }

    public List<? extends SubsectionPlotDefinition> getPlotDefinitions() {
        return plotDefinitions;
    }

    public List<? extends TableColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }

    public static SubsectionPlotContents of(List<? extends SubsectionPlotDefinition> plotDefinitions,
            List<? extends TableColumnDefinition> columnDefinitions) {
        return new SubsectionPlotContents(plotDefinitions, columnDefinitions);
    }

    /**
     * Leaves the column definitions null, so getTableColumns in PlotOrTableContentsSection returns
     * null for such contents.
     */
    public static SubsectionPlotContents of(List<? extends SubsectionPlotDefinition> plotDefinitions) {
        return of(plotDefinitions, null);
    }

}
