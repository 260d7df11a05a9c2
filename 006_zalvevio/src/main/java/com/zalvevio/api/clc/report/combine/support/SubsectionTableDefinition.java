/*
 * Describes one table element: its identifier, a display title and its column definitions.
 * Instances start from of with an empty title. withElementTitle returns a copy with the new title,
 * sharing the identifier and column list with the original.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

public class SubsectionTableDefinition {

    private final ReportElementIdentifier elementIdentifier;
    private final String elementTitle;
    private final List<? extends TableColumnDefinition> columns;

    private SubsectionTableDefinition(
            ReportElementIdentifier elementIdentifier, String elementTitle,
            List<? extends TableColumnDefinition> columns) {
        this.elementIdentifier = elementIdentifier;
        this.elementTitle = elementTitle;
        this.columns = columns;
    }

    public ReportElementIdentifier getElementIdentifier() {
        return elementIdentifier;
    }

    public String getElementTitle() {
        return elementTitle;
    }

    public List<? extends TableColumnDefinition> getColumns() {
        return columns;
    }

    public SubsectionTableDefinition withElementTitle(String elementTitle) {
        return new SubsectionTableDefinition(elementIdentifier, elementTitle, columns);
    }

    /**
     * The constructor is private, so instances come only from here and from withElementTitle.
     */
    public static SubsectionTableDefinition of(
            ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> columns) {
        return new SubsectionTableDefinition(elementIdentifier, "", columns);
    }

}
