package com.zalvevio.progene.base.algo.report.sectionitems;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.progene.base.algo.report.CombinedSectionExcludeUnit;
import com.zalvevio.progene.base.algo.report.ReportTypeOption;

import java.util.List;

/**
 * Callback interface for informing about item to contain in the
 * combined section.
 *
 */
public interface CombinedSectionItemsStrategyInput {
    /** @return All relevant report type options. */
    List<? extends ReportTypeOption> getReportTypes();

    /** Sets wildcard exclusion mode. */
    void setWildcardMode(CombinedSectionExcludeUnit.WildcardMode wildcardMode);

    /** An opaque token to specify target in the container. */
    interface ItemReference {}

    /** Adds a section, returns a reference for others to target it. */
    ItemReference addSection(String key, String caption);

    /** Adds a sub-section, returns a reference for others to target it. */
    ItemReference addSubSection(String key, String caption, ItemReference parentItem);

    /** Adds an element inside a section or subsection containing other items. */
    ItemReference addSectionElement(ReportElementIdentifier elementIdentifier, String elementTitle,
                                    ItemReference parentItem);

    /** Adds a table column, ending the recursion - in the container. */
    ItemReference addTableColumn(ReportTableColumnIdentifier identifier, String caption,
                                 ItemReference parentItem);
}
