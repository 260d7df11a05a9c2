/*
 * Merges the map-and-annotate summary tables of several per-sample reports into one multi-sample
 * summary table. While a report is traversed, each table with the summary tag is matched to the
 * single-sample or multiple-sample column layout. Its rows are parsed and summed into two totals,
 * one for unique search sequences and one for reads, and the pair is stored under the current
 * sample's identifier. After all reports are traversed, createAnnotateSection sorts the stored
 * pairs by identifier and writes two rows per sample, recomputing the percentages from the summed
 * counts. Structure mismatches throw UnexpectedTableStructureException, which the base class hands
 * to the callback.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.UnexpectedTableStructureException;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.DefaultSmallRnaAnnotationReportBuilder;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnnotateReportCombiner extends TableTraversingReportCombiner {

    /**
     * Parses and formats every count in the default locale, so a grouped value such as "1,234"
     * parses to 1234 where the comma is the grouping separator.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

    private final NumberFormat twoDecimalFormat = NumberFormat.getInstance();

    private final List<SampleAnnotateSummary> annotateSummaries;

    public AnnotateReportCombiner(SampleIdentifierCollector sampleIdentifierCollector,
                                  UnexpectedReportStructureCallback unexpectedReportStructureCallback) {
        super(sampleIdentifierCollector, unexpectedReportStructureCallback);
        // Fixing both bounds at two digits makes every percentage show exactly two decimals, so
        // 12.5 is written as "12.50" and 33.333 as "33.33".
        twoDecimalFormat.setMinimumFractionDigits(2);
        twoDecimalFormat.setMaximumFractionDigits(2);
        annotateSummaries = new ArrayList<>();
    }

    @Override
    protected void doVisitTableElement(ReportTableElement reportTableElement, String[] columnNames, int rowCount,
                                       String caption) throws UnexpectedTableStructureException {
        String tag = CombineReportUtils.getTag(reportTableElement);
        // Tables with any other tag, or with no matching tag, are skipped without error.
        if ("Map and annotate summary".equals(tag)) {
            doVisitSummaryTable(reportTableElement, columnNames, rowCount);
        }
    }

    public ReportElement createAnnotateSection() {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption("Map and Annotate");
        ReportElement summarySubSection = createSummarySubSection();
        section.addReportElement(summarySubSection);
        return section;
    }

    private void doVisitSummaryTable(ReportTableElement reportTableElement, String[] columnNames, int rowCount)
        throws UnexpectedTableStructureException {
        boolean singleton;
        // The layout is chosen by exact, order-sensitive equality of the whole column-name array,
        // and the result then selects every column index used for parsing this table.
        if (Arrays.equals(DefaultSmallRnaAnnotationReportBuilder.getSummaryColumnNamesSingleSample(), columnNames)) {
            singleton = true;
        } else if (Arrays.equals(DefaultSmallRnaAnnotationReportBuilder.getSummaryColumnNamesMultipleSamples(), columnNames)) {
            singleton = false;
        } else {
            throw new UnexpectedTableStructureException(
                    "Unexpected columns in map-and-annotate summary: " + Arrays.asList(columnNames));
        }
        int typeColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTypeColumn(singleton);
        ClcReportTableModel table = reportTableElement.getTable();
        // Both totals start at zero counts, and add returns a new object, so each sum must be
        // reassigned.
        AnnotateSummary forSmallRna = new AnnotateSummary();
        AnnotateSummary forReads = new AnnotateSummary();
        for (int i = 0; i < rowCount; i++) {
            AnnotateSummary curSummary;
            try {
                curSummary = parseAnnotateSummary(table, i, singleton);
            } catch (ParseException e) {
                // The row number in the message is zero-based.
                throw new UnexpectedTableStructureException("Parse error at row " + i + ": " + e.getMessage(), e);
            }
            String type = table.getValueAt(i, typeColumnIndex);
            // Rows of the same type accumulate, so two "Read" rows with totals 100 and 50 give a
            // read total of 150.
            if ("Unique search sequence".equals(type)) {
                forSmallRna = forSmallRna.add(curSummary);
            } else if ("Read".equals(type)) {
                forReads = forReads.add(curSummary);
            } else {
                throw new UnexpectedTableStructureException("Unexpected type " + type);
            }
        }
        // This is reached only when every row parsed and had a known type, so a failing table
        // stores nothing for its sample. A second summary table in one report adds a second entry
        // with the same identifier.
        annotateSummaries.add(new SampleAnnotateSummary(getCurrentSampleIdentifier(), forSmallRna, forReads));
    }

    /**
     * NumberFormat.parse reads from the start of the string and throws ParseException only when no
     * number begins there, so trailing text after the digits is ignored.
     */
    private AnnotateSummary parseAnnotateSummary(ClcReportTableModel table, int rowIndex, boolean singleton) throws ParseException {
        int totalColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTotalCountColumn(singleton);
        String totalColumnValue = table.getValueAt(rowIndex, totalColumnIndex);
        int totalCount = integerFormat.parse(totalColumnValue).intValue();

        int annotatedColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAnnotatedCountColumn(singleton);
        String annotatedColumnValue = table.getValueAt(rowIndex, annotatedColumnIndex);
        int annotatedCount = integerFormat.parse(annotatedColumnValue).intValue();

        int ambAnnColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAmbAnnotatedCountColumn(singleton);
        String ambAnnColumnValue = table.getValueAt(rowIndex, ambAnnColumnIndex);
        int ambAnnotatedCount = integerFormat.parse(ambAnnColumnValue).intValue();
        return new AnnotateSummary(totalCount, annotatedCount, ambAnnotatedCount);
    }

    private ReportElement createSummarySubSection() {
        // The sort happens in place on the stored list. It relies on SampleIdentifier.compareTo,
        // which throws InvalidSampleIdentifierComparisonException if rank-based and name-based
        // identifiers are mixed.
        Collections.sort(annotateSummaries, new SampleAnnotateSummaryComparator());
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption("Summary");
        // The output always uses the multiple-sample layout, whatever layouts the inputs had.
        String[] columnNames = DefaultSmallRnaAnnotationReportBuilder.getSummaryColumnNamesMultipleSamples();
        int rowsPerSample = 2;
        // Each sample takes two consecutive rows: row 2i holds unique search sequences and row
        // 2i+1 holds reads. For example, three samples give six rows. Cells that no code writes
        // stay null.
        String[][] rows = new String[rowsPerSample * annotateSummaries.size()][columnNames.length];
        int typeColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTypeColumn(false);
        for (int i = 0; i < annotateSummaries.size(); i++) {
            SampleAnnotateSummary sampleAnnotateSummary = annotateSummaries.get(i);
            String[] smallRnasRow = rows[rowsPerSample * i];
            smallRnasRow[0] = sampleAnnotateSummary.getDisplayName();
            smallRnasRow[typeColumnIndex] = "Unique search sequence";
            AnnotateSummary forSmallRna = sampleAnnotateSummary.getForSmallRna();
            forSmallRna.writeRow(smallRnasRow);
            String[] readsRow = rows[rowsPerSample * i + 1];
            readsRow[0] = sampleAnnotateSummary.getDisplayName();
            readsRow[typeColumnIndex] = "Read";
            AnnotateSummary forReads = sampleAnnotateSummary.getForReads();
            forReads.writeRow(readsRow);
        }
        ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, rows);
        ReportTableElement tableElement = new ReportTableElement(tableModel, true);
        result.addReportElement(tableElement);
        return result;
    }

    /**
     * An immutable triple of counts. It is an inner class so that writeRow can use the enclosing
     * combiner's number formats.
     */
    private class AnnotateSummary {

        private final int totalCount;

        private final int annotatedCount;

        private final int ambAnnotatedCount;

        public AnnotateSummary(int totalCount, int annotatedCount, int ambAnnotatedCount) {
            this.totalCount = totalCount;
            this.annotatedCount = annotatedCount;
            this.ambAnnotatedCount = ambAnnotatedCount;
        }

        public AnnotateSummary() {
            this(0, 0, 0);
        }

        /**
         * Field-by-field int addition that returns a new summary and leaves both operands
         * unchanged.
         */
        public AnnotateSummary add(AnnotateSummary annotateSummary) {
            return new AnnotateSummary(this.totalCount + annotateSummary.totalCount,
                    this.annotatedCount + annotateSummary.annotatedCount,
                    this.ambAnnotatedCount + annotateSummary.ambAnnotatedCount);
        }

        public void writeRow(String[] row) {
            // Always targets the multiple-sample column positions, matching the header chosen in
            // createSummarySubSection.
            boolean singleton = false;

            int totalColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryTotalCountColumn(singleton);
            row[totalColumnIndex] = integerFormat.format(totalCount);

            int annotatedColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAnnotatedCountColumn(singleton);
            row[annotatedColumnIndex] = integerFormat.format(annotatedCount);

            int annotatedFracColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAnnotatedFracColumn(singleton);
            // The fraction columns hold percentages of totalCount: 25 annotated out of 200 gives
            // 100.0 * 25 / 200 = 12.5, written as "12.50".
            row[annotatedFracColumnIndex] = formatFraction(annotatedCount);

            int ambAnnColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAmbAnnotatedCountColumn(singleton);
            row[ambAnnColumnIndex] = integerFormat.format(ambAnnotatedCount);

            int ambAnnFracColumnIndex = DefaultSmallRnaAnnotationReportBuilder.getSummaryAmbAnnotatedFracColumn(singleton);
            row[ambAnnFracColumnIndex] = formatFraction(ambAnnotatedCount);
        }

        private String formatFraction(int nominator) {
            // A zero total yields "-" in place of the NaN or Infinity that the double division
            // would produce.
            if (totalCount == 0) {
                return "-";
            }
            return twoDecimalFormat.format(100.0 * nominator / totalCount);
        }

    }

    /**
     * Pairs one sample's identifier with its summed unique-sequence and read summaries. It exists
     * so that the summaries can be sorted together.
     */
    private static class SampleAnnotateSummary {

        private final SampleIdentifier sampleIdentifier;

        private final AnnotateSummary forSmallRna;

        private final AnnotateSummary forReads;

        public SampleAnnotateSummary(SampleIdentifier sampleIdentifier, AnnotateSummary forSmallRna, AnnotateSummary forReads) {
            this.sampleIdentifier = sampleIdentifier;
            this.forSmallRna = forSmallRna;
            this.forReads = forReads;
        }

        public SampleIdentifier getSampleIdentifier() {
            return sampleIdentifier;
        }

        public String getDisplayName() {
            return sampleIdentifier.getForDisplay();
        }

        public AnnotateSummary getForSmallRna() {
            return forSmallRna;
        }

        public AnnotateSummary getForReads() {
            return forReads;
        }

    }

    /**
     * Orders summaries by their identifiers' natural order, which is the rank for rank-based
     * identifiers and the name for name-based ones.
     */
    private static class SampleAnnotateSummaryComparator implements Comparator<SampleAnnotateSummary> {

        @Override
        public int compare(SampleAnnotateSummary o1, SampleAnnotateSummary o2) {
            return o1.getSampleIdentifier().compareTo(o2.getSampleIdentifier());
        }

    }

}
