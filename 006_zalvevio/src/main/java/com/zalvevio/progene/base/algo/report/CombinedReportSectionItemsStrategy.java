/*
 * Declares the layout of the combined report: it turns off wildcard exclusion, adds a Summary
 * section holding Outliers and Problems tables, and then lets the shared section-builders strategy
 * append the remaining sections to the same input. Each table has sample name, summary reason and
 * section columns. The summary is added before that delegation, so it comes ahead of the other
 * sections in the input.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategy;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategyInput;
import com.zalvevio.progene.base.algo.report.sectionitems.SectionBuildersCombinedSectionItemsStrategy;

public class CombinedReportSectionItemsStrategy implements CombinedSectionItemsStrategy {
    /**
     * populate reads and writes only its argument, so this one instance can be shared.
     */
    public final static CombinedSectionItemsStrategy COMBINED_REPORT = new CombinedReportSectionItemsStrategy();

    @Override
    public void populate(CombinedSectionItemsStrategyInput input) {
        // Wildcards are not supported
        input.setWildcardMode(CombinedSectionExcludeUnit.WildcardMode.WILDCARD_NOT_SUPPORTED);

        // The returned reference is the parent passed to both subsections below, which nests
        // Outliers and Problems under Summary.
        CombinedSectionItemsStrategyInput.ItemReference summaryItem = input.addSection("combined.summary", "Summary");

        // Outliers
        {
            CombinedSectionItemsStrategyInput.ItemReference outlierItems = input.addSubSection("combined.summary.outliers.section", "Outliers", summaryItem);
            // Both tables use the same sample and section columns and differ only in the reason
            // identifier.
            input.addTableColumn(SampleIdentifier.SAMPLE, "Sample name", outlierItems);
            input.addTableColumn(CombinedReportIdentifiers.SUMMARY_OUTLIER_REASON, "Summary item(s)", outlierItems);
            input.addTableColumn(CombinedReportIdentifiers.COMBINE_SECTION, "Section", outlierItems);
        }

        // Problems
        {
            CombinedSectionItemsStrategyInput.ItemReference problemItems = input.addSubSection("combined.summary.problems.section", "Problems", summaryItem);
            input.addTableColumn(SampleIdentifier.SAMPLE, "Sample name", problemItems);
            input.addTableColumn(CombinedReportIdentifiers.SUMMARY_PROBLEM_REASON, "Summary item(s)", problemItems);
            input.addTableColumn(CombinedReportIdentifiers.COMBINE_SECTION, "Section", problemItems);
        }

        // Follow up with the other sections
        SectionBuildersCombinedSectionItemsStrategy.INSTANCE.populate(input);
    }
}
