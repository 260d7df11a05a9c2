/*
 * Declares the sections and table columns that a sample report lets the user exclude. A Summary
 * section holds two subsections. Problems lists the sample, the reason and the section. Quality
 * control lists the summary item, report type, value and threshold. Wildcard exclusion is switched
 * off, and the generic section-builder items are then added after the summary entries.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.progene.base.algo.report.CombinedSectionExcludeUnit;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategy;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategyInput;
import com.zalvevio.progene.base.algo.report.sectionitems.SectionBuildersCombinedSectionItemsStrategy;

public class SampleReportSectionItemsStrategy implements CombinedSectionItemsStrategy {
    public static final SampleReportSectionItemsStrategy SAMPLE_REPORT = new SampleReportSectionItemsStrategy();

    @Override
    public void populate(CombinedSectionItemsStrategyInput input) {
        // The mode is set before any items are added, so wildcard patterns cannot be used for
        // excluding these entries.
        input.setWildcardMode(CombinedSectionExcludeUnit.WildcardMode.WILDCARD_NOT_SUPPORTED);
        CombinedSectionItemsStrategyInput.ItemReference summaryItem = input.addSection("combined.summary", "Summary");

        // Each subsection is attached to the Summary reference, and its columns are then attached
        // to the returned subsection reference.
        CombinedSectionItemsStrategyInput.ItemReference problemItems = input.addSubSection("combined.summary.problems.section", "Problems", summaryItem);
        input.addTableColumn(SampleIdentifier.SAMPLE, "Sample name", problemItems);
        input.addTableColumn(CombinedReportIdentifiers.SUMMARY_PROBLEM_REASON,"Summary item(s)", problemItems);
        input.addTableColumn(CombinedReportIdentifiers.COMBINE_SECTION, "Section", problemItems);

        CombinedSectionItemsStrategyInput.ItemReference qcSummaryItems = input.addSubSection("sample.report.qc.summary.section", "Quality control", summaryItem);
        input.addTableColumn(CombinedReportIdentifiers.SUMMARY_NAME, "Summary item", qcSummaryItems);
        input.addTableColumn(CombinedReportIdentifiers.SUMMARY_REPORT_TYPE, "Report type", qcSummaryItems);
        input.addTableColumn(CombinedReportIdentifiers.SUMMARY_VALUE, "Value", qcSummaryItems);
        input.addTableColumn(CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD, "Threshold", qcSummaryItems);

        // The generic section items are added last, so the summary entries above come first in the
        // input.
        SectionBuildersCombinedSectionItemsStrategy.INSTANCE.populate(input);
    }
}
