/*
 * Implements the Section queries on top of the PlotOrTableContents supplied by a subclass. Each
 * method calls getContents afresh and checks table contents before plot contents. When both are
 * present, the table definitions decide counts, identifiers, explanations and columns. When
 * neither is present, the methods throw UnsupportedOperationException. The index argument selects
 * a definition in whichever list is chosen.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Collections;
import java.util.List;

/*
 * Base class for plot-or-table-based sections
 */
public abstract class PlotOrTableContentsSection implements Section {

    /**
     * Called again by every query below, so subclasses may return either kind of contents, or a
     * new object each time.
     */
    protected abstract PlotOrTableContents getContents();

    @Override
    public int getNumberOfElements() {
        var contents = getContents();
        var tableContents = contents.getTableContents();

        if (tableContents != null) {
            return tableContents.getTableDefinitions().size();
        }

        var plotContents = contents.getPlotContents();

        if (plotContents != null) {
            return plotContents.getPlotDefinitions().size();
        }

        throw new UnsupportedOperationException("Cannot get number of elements from " + contents);
    }

    @Override
    public boolean couldBePlot(int index) {
        var contents = getContents();
        return contents.getPlotContents() != null;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(int index) {
        var contents = getContents();
        var tableContents = contents.getTableContents();

        if (tableContents != null) {
            return tableContents.getTableDefinitions().get(index).getElementIdentifier();
        }

        var plotContents = contents.getPlotContents();

        if (plotContents != null) {
            return plotContents.getPlotDefinitions().get(index).getElementIdentifier();
        }

        throw new UnsupportedOperationException("Cannot get element identifier from " + contents);
    }

    /**
     * Only plot definitions carry a Y title. A table-only section throws here even though it has
     * elements.
     */
    @Override
    public String getPlotYTitle(int index) {
        var contents = getContents();
        var plotContents = contents.getPlotContents();

        if (plotContents != null) {
            var plotDefinition = plotContents.getPlotDefinitions().get(index);
            return plotDefinition.getYTitle();
        }

        throw new UnsupportedOperationException("Getting plot titles is not supported for " + contents);
    }

    /**
     * Table definitions carry no explanations, so tables yield an empty list. forPlot is not
     * consulted.
     */
    @Override
    public List<String> getExplanations(int index, boolean forPlot) {
        var contents = getContents();
        var tableContents = contents.getTableContents();

        if (tableContents != null) {
            return Collections.emptyList();
        }

        var plotContents = contents.getPlotContents();

        if (plotContents != null) {
            var plotDefinition = plotContents.getPlotDefinitions().get(index);
            return plotDefinition.getExplanations();
        }

        throw new UnsupportedOperationException("Cannot get explanations from " + contents);
    }

    @Override
    public List<? extends TableColumnDefinition> getTableColumns(int index) {
        var contents = getContents();
        var tableContents = contents.getTableContents();

        if (tableContents != null) {
            var tableDefinition = tableContents.getTableDefinitions().get(index);
            return tableDefinition.getColumns();
        }

        var plotContents = contents.getPlotContents();

        if (plotContents != null) {
            // One column list is shared by all plots in the section, so index is ignored. The list
            // is null when the contents were built with the one-argument
            // SubsectionPlotContents.of.
            var columnDefinitions = plotContents.getColumnDefinitions();
            return columnDefinitions;
        }

        throw new UnsupportedOperationException("Don't know how to get columns from " + contents);
    }

}
