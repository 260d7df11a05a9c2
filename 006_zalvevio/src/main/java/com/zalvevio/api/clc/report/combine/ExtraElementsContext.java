/*
 * Lets code that adds extra elements create identifiers in the target report and reach the builder
 * of the target section.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

public interface ExtraElementsContext
{
    public ReportElementIdentifier createTargetReportElementIdentifier(
        String text );

    public ReportCompositeElementBuilder getTargedSectionBuilder();
}
