/*
 * Builds the quality control part of a combined report by regrouping per-sample QC results, so
 * that each report type gets a section and each QC criterion inside it gets a table with one row
 * per sample. Samples and the names to show for them are gathered by addValuesFromCombinedReport,
 * and they are only read when addExtraElements runs. For each sample the source report is searched
 * twice: once for the flat summary table of a single-sample report and once for the nested section
 * of an earlier combined report. Both searches fill the same ordered maps of PerReportTypeSection
 * and PerSummaryItemSection, which are then written out as nested composites.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.ExtraElementsContext;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SampleReportSummaryCombinedSectionBuilder extends SectionBuilder
{

    /**
     * Identifier of this section. tryAddFromCombinedReport looks up an element with this same key
     * to find the summary section of an earlier combined report, and the used-samples annotation
     * is read under it.
     */
    public static final String KEY = "qiagen.gxwb.qc.summary.section";

    public static final String TABLE_SECTION_KEY = "qiagen.gxwb.qc.summary.section.table";

    public static final String CAPTION = "Quality control";

    /**
     * Report type for a sample-report row when the table has no report type column and the row
     * identifier matches no summary registrant.
     */
    private static final String UNKNOWN_REPORT_TYPE = "Quality control (legacy)";

    /**
     * Each gathered sample paired with the name to show for it. The LinkedHashSet keeps insertion
     * order, and that order becomes the order of rows in every output table.
     */
    private final Set<Pair<SampleIdentifier, String>> samples = new LinkedHashSet<>();

    SampleReportSummaryCombinedSectionBuilder(SectionBuilderFactoryInput factoryInput)
    {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey()
    {
        return "create_sample_report";
    }

    @Override
    public String getCaption()
    {
        return CAPTION;
    }

    @Override
    public String getKey()
    {
        return KEY;
    }


    @Override
    protected void addValuesFromCombinedReport(SampleIdentifier id, String sampleName, Section section)
    {
        Set<SampleIdentifier> usedSamples = SectionBuilderUtils.getUsedSamplesFromAnnotation(id.getReport(), getKey());
        // If the report's annotation records samples used under this section's key, the first of
        // them supplies the sample name; if that set is empty, the name passed in is kept.
        String actualSampleName = usedSamples.isEmpty() ? sampleName : usedSamples.iterator().next().getSampleName();
        samples.add(Pair.of(id, actualSampleName));
    }

    @Override
    protected void addExtraElements(Section section, ExtraElementsContext extraElementsContext)
    {
        // The whole QC section is written here in one step, from whatever samples
        // addValuesFromCombinedReport has gathered so far.
        finishSummaryTable(extraElementsContext);
    }

    private void finishSummaryTable(ExtraElementsContext extraElementsContext)
    {
        //Summary table lists all the QC parameters for all layers, and the value and do's/don'ts
        //The summary section is also used for "tunneling" CombinedReport values from the individual sample reports
        //to the whole experiment

        if (samples.isEmpty())
        {
            // With no samples, nothing is added, not even an empty composite.
            return;
        }

        // Keyed by report type name. A LinkedHashMap keeps the order in which report types were
        // first met, and that order becomes the output order of the sections.
        Map<String, PerReportTypeSection> reportTypeToSection = new LinkedHashMap<>();

        for (Pair<SampleIdentifier, String> pair : samples) {
            SampleIdentifier sampleIdentifier = pair.left();
            String sampleName = pair.right();

            ReportQuerying query = queryReport(sampleIdentifier.getReport());

            // For each sample, the sample-report path runs before the combined-report path.
            // Whichever path first creates a report type or summary item entry fixes its element
            // identifier, and later rows only add to that entry.
            tryAddFromSampleReport(sampleIdentifier, sampleName, query, reportTypeToSection);
            tryAddFromCombinedReport(sampleIdentifier, sampleName, query, reportTypeToSection);
        }
        //Now we have all data for the combined report. We need to construct the combined report.
        for (PerReportTypeSection perReportTypeSection : reportTypeToSection.values()) {
            // Each report type section becomes a child composite of the target section builder
            // that the context supplies.
            ReportCompositeElementBuilder targedSectionBuilder = extraElementsContext.getTargedSectionBuilder();
            addPerReportTypeSection(perReportTypeSection, targedSectionBuilder);
        }
    }

    /**
     * Files one SummaryRow per summary table row under its report type and summary item, creating
     * both entries the first time they appear. A ReportQueryingException drops the rest of this
     * sample's rows, but rows already added stay in the maps.
     */
    private void tryAddFromSampleReport(SampleIdentifier sampleIdentifier, String sampleName,
                                        ReportQuerying query,
                                        Map<String, PerReportTypeSection> reportTypeToSection)
    {
        //In the sample report the summary elements are in a table with a column that specifies the summary
        //report layer for that row. We need to group all rows by this criterion.
        try {
            ReportTableQuerying tableQuerying = query.forTable(SampleReportIdentifiers.SUMMARY_TABLE);
            List<ReportTableRow> rows = tableQuerying.getRows();
            List<ReportTableColumnIdentifier> columnIdentifiers = tableQuerying.getColumnIdentifiers();

            // indexOf gives -1 for any column the table lacks, and getOrNull then yields null for
            // every row. So a missing summary name column skips all rows, and a missing value or
            // threshold column leaves that cell null.
            int summaryItemColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_NAME);
            int reportTypeColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_REPORT_TYPE);
            int qcValueColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_VALUE);
            int thresholdColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD);

            for (ReportTableRow row : rows) {
                List<ReportTableCell> cells = row.getCells();
                String reportId = sampleIdentifier.getId();
                String reportName = sampleIdentifier.getName();

                ReportTableCell reportTypeCell = getOrNull(cells, reportTypeColumnIndex);
                String reportType;
                // The row identifier serves as the registrant class key. It is used both for the
                // report type lookup below and to derive the summary item section identifier.
                String summaryRegistrantClassKey = row.getIdentifier().getAsString();
                if (reportTypeCell == null) {
                    //Assume not updated individual report => create section for the layer under a pre-defined section
                    SampleReportSummaryRegistrant registrant = SampleReportSummaryRegistrantLookup.getRegistrant(summaryRegistrantClassKey);
                    if (registrant != null) {
                        reportType = registrant.getReportTypeName();
                    }
                    else {
                        // For example, a row whose identifier matches no registrant, in a table
                        // with no report type column, is filed under "Quality control (legacy)".
                        reportType = UNKNOWN_REPORT_TYPE;
                    }
                }
                else {
                    reportType = reportTypeCell.getValueAsString();
                }

                ReportTableCell summaryItemCell = getOrNull(cells, summaryItemColumnIndex);
                // Rows without a summary item cell are skipped before any map entry is made, so
                // they never create an empty report type section.
                if (summaryItemCell == null) {
                    continue;
                }

                PerReportTypeSection perReportTypeSection = reportTypeToSection.get(reportType);
                if (perReportTypeSection == null) {
                    ReportElementIdentifier elementIdentifier = SampleReportIdentifiers.getSummarySectionForReportType(reportType);
                    perReportTypeSection = new PerReportTypeSection(reportType, elementIdentifier);
                    reportTypeToSection.put(reportType, perReportTypeSection);
                }
                String summaryItem = summaryItemCell.getValueAsString();
                // Items are matched by their display text within a report type. Two samples that
                // both have the item "Coverage" share one table and give two rows, in sample
                // order.
                PerSummaryItemSection forSummaryItemSection = perReportTypeSection.getForSummaryItem(summaryItem);
                if (forSummaryItemSection == null) {
                    // The identifier comes from the row's registrant key, not from the item text,
                    // and the first row that creates the entry fixes it.
                    ReportElementIdentifier elementIdentifier = SampleReportIdentifiers.getSummarySectionForQcCriterion(summaryRegistrantClassKey);
                    forSummaryItemSection = new PerSummaryItemSection(summaryItem, elementIdentifier);
                    perReportTypeSection.setForSummaryItem(summaryItem, forSummaryItemSection);
                }
                ReportTableCell qcValueCell = getOrNull(cells, qcValueColumnIndex);
                ReportTableCell qcThresholdCell = getOrNull(cells, thresholdColumnIndex);
                // reportId and reportName come from the sample identifier, so the sample cell
                // written later links back to this sample's report.
                SummaryRow summaryRow = new SummaryRow(reportId, reportName, sampleName, qcValueCell, qcThresholdCell);
                forSummaryItemSection.addRow(summaryRow);
            }

        } catch (ReportQueryingException e) {
            //Ignore. Most likely the sample report did not have QC values.
        }

    }

    /**
     * Reads the nested QC section of a report that this class built earlier and flattens it into
     * the same maps, so combining combined reports keeps the earlier samples' rows. Non-composite
     * children at the first two levels, and non-table elements inside an item, are skipped.
     */
    private void tryAddFromCombinedReport(SampleIdentifier sampleIdentifier, String sampleName,
                                          ReportQuerying query,
                                          Map<String, PerReportTypeSection> reportTypeToSection)
    {
        //In the combined report to combined report case the summary elements are grouped by the QC criterion
        //We need to regroup these so they are grouped by QC criterion for the sample

        try {
            ReportElementIdentifier summaryElementIdentifier = new ReportElementIdentifier(KEY);
            // A null result, or any element that is not a composite, fails the instanceof check
            // and ends this path for the sample.
            ReportElement candidateSummaryElement = query.tryForElement(summaryElementIdentifier);
            if (!(candidateSummaryElement instanceof ReportCompositeElement)) {
                return;
            }
            ReportCompositeElement summaryElement = (ReportCompositeElement) candidateSummaryElement;
            //This section is a composite, containing composite sections for each report type.
            //These are composites with a caption that is the report Type. In turn these contain sections
            //for each summary item etc.

            ReportElement[] candidateReportTypeElements = summaryElement.getReportElements();
            for (ReportElement candidateReportTypeElement : candidateReportTypeElements) {
                if (!(candidateReportTypeElement instanceof ReportCompositeElement)) {
                    continue;
                }
                ReportCompositeElement reportTypeElement = (ReportCompositeElement) candidateReportTypeElement;
                // Captions carry the grouping keys: the outer composite's caption is the report
                // type and the inner one's caption is the summary item, the same layout that
                // addPerReportTypeSection and addPerSummaryItemSection write.
                String reportType = reportTypeElement.getCaption();
                // The nested elements' own identifiers are reused for any entries created here,
                // instead of being derived again.
                ReportElementIdentifier reportTypeElementIdentifier = reportTypeElement.getIdentifier();
                ReportElement[] candidateSummaryItemElements = reportTypeElement.getReportElements();
                for (ReportElement candidateSummaryItemElement : candidateSummaryItemElements) {
                    if (!(candidateSummaryItemElement instanceof ReportCompositeElement)) {
                        continue;
                    }
                    ReportCompositeElement summaryItemElement = (ReportCompositeElement) candidateSummaryItemElement;
                    String summaryItem = summaryItemElement.getCaption();
                    ReportElementIdentifier summaryItemElementIdentifier = summaryItemElement.getIdentifier();
                    ReportElement[] candidateTableElements = summaryItemElement.getReportElements();
                    for (ReportElement candidateTableElement : candidateTableElements) {
                        if (!(candidateTableElement instanceof ReportStructuredTableElement)) {
                            continue;
                        }
                        ReportStructuredTableElement tableElement = (ReportStructuredTableElement) candidateTableElement;
                        ReportTable table = tableElement.getTable();

                        // Column identifiers are gathered into a list so that indexOf can find the
                        // value and threshold columns by identifier, as in the sample-report path.
                        List<ReportTableColumnIdentifier> columnIdentifiers = new ArrayList<>();
                        List<ReportTableColumn> columns = table.getColumns();
                        for (ReportTableColumn column : columns) {
                            columnIdentifiers.add(column.getIdentifier());
                        }
                        int qcValueColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_VALUE);
                        int thresholdColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD);

                        for (ReportTableRow row : table.getRows()) {
                            List<ReportTableCell> cells = row.getCells();
                            // The first cell is taken as the sample cell, matching the column
                            // order written by addPerSummaryItemSection. Its referred id and name
                            // keep the link to the original report, while the name shown is the
                            // current sampleName, not the cell's text.
                            ReportTableCell sampleCell = cells.get(0);
                            String reportId = sampleCell.getReferObjectId();
                            String reportName = sampleCell.getReferObjectName();
                            ReportTableCell qcValueCell = getOrNull(cells, qcValueColumnIndex);
                            ReportTableCell qcThresholdCell = getOrNull(cells, thresholdColumnIndex);

                            //From here, do same as for the normal sample report.
                            PerReportTypeSection perReportTypeSection = reportTypeToSection.get(reportType);
                            if (perReportTypeSection == null) {
                                perReportTypeSection = new PerReportTypeSection(reportType, reportTypeElementIdentifier);
                                reportTypeToSection.put(reportType, perReportTypeSection);
                            }
                            PerSummaryItemSection forSummaryItemSection = perReportTypeSection.getForSummaryItem(summaryItem);
                            if (forSummaryItemSection == null) {
                                forSummaryItemSection = new PerSummaryItemSection(summaryItem, summaryItemElementIdentifier);
                                perReportTypeSection.setForSummaryItem(summaryItem, forSummaryItemSection);
                            }

                            SummaryRow summaryRow = new SummaryRow(reportId, reportName, sampleName, qcValueCell, qcThresholdCell);
                            forSummaryItemSection.addRow(summaryRow);

                        }
                    }
                }
            }

        } catch (ReportQueryingException e) {
            //Ignore. Most likely the other sample report did not have a combined summary section.
        }
    }

    /**
     * Opens one child composite per report type, captioned with its name, writes each summary item
     * section inside it in first-seen order, then closes it. Each begin is matched by a finish
     * here so the builder nesting stays balanced.
     */
    private void addPerReportTypeSection(PerReportTypeSection perReportTypeSection,
                                         ReportCompositeElementBuilder parentBuilder)
    {
        ReportCompositeElementBuilder sectionBuilder = parentBuilder.beginComposite();
        sectionBuilder.caption(perReportTypeSection.getReportTypeName());
        sectionBuilder.identifier(perReportTypeSection.getElementIdentifier());

        Collection<? extends PerSummaryItemSection> summaryItemSections = perReportTypeSection.getSummaryItemSections();

        for (PerSummaryItemSection summaryItemSection : summaryItemSections) {
            addPerSummaryItemSection(summaryItemSection, sectionBuilder);
        }
        sectionBuilder.finishComposite();
    }

    /**
     * Writes one composite per summary item holding a three-column table of sample name, value and
     * threshold. The source value and threshold cells are passed to copyOfCell as they are,
     * including any that are null.
     */
    private void addPerSummaryItemSection(PerSummaryItemSection section,
                                          ReportCompositeElementBuilder parentBuilder)
    {
        ReportCompositeElementBuilder sectionBuilder = parentBuilder.beginComposite();
        sectionBuilder.caption(section.getSummaryItem());
        ReportElementIdentifier sectionIdentifier = section.getElementIdentifier();
        sectionBuilder.identifier(sectionIdentifier);
        ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable();
        // The table identifier is derived from the section identifier, so it follows whichever
        // identifier the entry was created with.
        ReportElementIdentifier tableIdentifier = SampleReportIdentifiers.getSummarySectionTableForQcCriterion(sectionIdentifier);
        tableBuilder.identifier(tableIdentifier);
        // tryAddFromCombinedReport relies on this column order when it reads cells.get(0) as the
        // sample cell; it finds the other two columns by identifier.
        tableBuilder.column("Sample name", SampleIdentifier.SAMPLE);
        tableBuilder.column("Value", CombinedReportIdentifiers.SUMMARY_VALUE);
        tableBuilder.column("Threshold", CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD);
        List<SummaryRow> rows = section.getRows();
        for (SummaryRow row : rows) {
            ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();
            ReportTableElementBuilder.CellBuilder sampleCellBuilder = rowBuilder.beginCell().string(row.getSampleName());
            // A link to the sample's report is added only when both id and name are known;
            // otherwise the cell shows only the sample name.
            if(row.getReportId() != null && row.getReportName() != null) {
                sampleCellBuilder.referObject(row.getReportId(), row.getReportName());
            }
            sampleCellBuilder.finishCell();
            rowBuilder.copyOfCell(row.getQcValueCell());
            rowBuilder.copyOfCell(row.getQcThresholdCell());
            rowBuilder.finishRow();
        }
        tableBuilder.finishTable();

        sectionBuilder.finishComposite();
    }

    /**
     * Returns null for a negative index, which is what indexOf gives for an absent column. A
     * non-negative index must be below the row's cell count.
     */
    private static ReportTableCell getOrNull(List<ReportTableCell> cells, int index)
    {
        if (index < 0) {
            return null;
        }
        return cells.get(index);
    }

    /**
     * One sample's row in a summary item table: the report to link to, the name to show, and the
     * source value and threshold cells. Either cell is null when its source column was absent.
     */
    private static final class SummaryRow
    {
        private final String reportId;
        private final String reportName;
        private final String sampleName;

        private final ReportTableCell qcValueCell;
        private final ReportTableCell qcThresholdCell;

        public SummaryRow(String reportId, String reportName, String sampleName, ReportTableCell qcValueCell, ReportTableCell qcThresholdCell)
        {
            this.reportId = reportId;
            this.reportName = reportName;
            this.sampleName = sampleName;
            this.qcValueCell = qcValueCell;
            this.qcThresholdCell = qcThresholdCell;
        }

        public String getReportId()
        {
            return reportId;
        }

        public String getReportName()
        {
            return reportName;
        }

        public String getSampleName()
        {
            return sampleName;
        }

        public ReportTableCell getQcValueCell()
        {
            return qcValueCell;
        }

        public ReportTableCell getQcThresholdCell()
        {
            return qcThresholdCell;
        }

    }

    /**
     * Groups the summary item sections of one report type. Its identifier becomes the identifier
     * of the output composite.
     */
    private static class PerReportTypeSection
    {
        private final String reportTypeName;
        private final ReportElementIdentifier elementIdentifier;
        /**
         * Keyed by summary item text in insertion order, which sets the order of the item sections
         * in the output.
         */
        private final Map<String, PerSummaryItemSection> summaryItemToSection = new LinkedHashMap<>();

        public PerReportTypeSection(String reportTypeName, ReportElementIdentifier elementIdentifier)
        {
            this.reportTypeName = reportTypeName;
            this.elementIdentifier = elementIdentifier;
        }

        public String getReportTypeName()
        {
            return reportTypeName;
        }

        public ReportElementIdentifier getElementIdentifier()
        {
            return elementIdentifier;
        }

        public PerSummaryItemSection getForSummaryItem(String summaryItem)
        {
            return summaryItemToSection.get(summaryItem);
        }

        public void setForSummaryItem(String summaryItem, PerSummaryItemSection section)
        {
            summaryItemToSection.put(summaryItem, section);
        }

        public Collection<? extends PerSummaryItemSection> getSummaryItemSections()
        {
            return summaryItemToSection.values();
        }
    }

    /**
     * Collects the rows of one summary item table across all samples, in the order of the samples
     * and of the rows within each source table.
     */
    private static class PerSummaryItemSection
    {
        private final String summaryItem;
        private final ReportElementIdentifier elementIdentifier;

        private final List<SummaryRow> rows = new ArrayList<>();

        public PerSummaryItemSection(String summaryItem, ReportElementIdentifier elementIdentifier)
        {
            this.summaryItem = summaryItem;
            this.elementIdentifier = elementIdentifier;
        }

        public String getSummaryItem()
        {
            return summaryItem;
        }

        public ReportElementIdentifier getElementIdentifier()
        {
            return elementIdentifier;
        }

        public void addRow(SummaryRow row)
        {
            rows.add(row);
        }

        public List<SummaryRow> getRows()
        {
            return rows;
        }
    }

}
