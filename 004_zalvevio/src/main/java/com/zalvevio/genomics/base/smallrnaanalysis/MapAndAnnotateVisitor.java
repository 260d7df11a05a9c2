/*
 * Collects map-and-annotate counts for each sample while reports are visited, then emits one
 * combined summary table. For every table, the superclass visitor calls processTable. That method
 * hands tables tagged "Map and annotate summary" to readMapAndAnnotateTable, which accepts either
 * the combined or the per-sample column layout. It sums the rows into unique-sequence and read
 * Counts and appends a SampleSummary for the current sample to the shared sampleSummaries list.
 * Call buildReport after all samples have been visited: it sorts the summaries and writes two rows
 * for each one.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.UnexpectedTableStructureException;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Visitor that extracts information about the results of the map-and-annotate step
 * for each sample.
 * After all samples have been visited, {@link #buildReport()} combines the
 * summaries of all samples into one report section.
 */
public class MapAndAnnotateVisitor extends SampleReportVisitor {
    /**
     * Used both to parse counts in parseCountRow and to format them in Counts.fillRow, so values
     * are read and written in the same default-locale integer style.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    private final NumberFormat decimalFormat = NumberFormat.getInstance();
    private final List<SampleSummary> sampleSummaries;

    public MapAndAnnotateVisitor(SampleIdentifierRegistry registry, ErrorHandler errorHandler) {
        super(registry, errorHandler);
        // Fixing both the minimum and maximum at two makes every percentage print with exactly two
        // decimals, so 12.5 prints as 12.50.
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        sampleSummaries = new ArrayList<>();
    }

    /**
     * Process a table in the report. The type of table is identified by its tag and headers.
     */
    @Override
    protected void processTable(
        ReportTableElement el, String[] columnNames, int rowCount, String tableTag
    ) throws UnexpectedTableStructureException {
        // The tag is read from the element through CombineReportUtils; the tableTag argument is
        // not consulted.
        String tag = CombineReportUtils.getTag(el);
        if ("Map and annotate summary".equals(tag)) {
            readMapAndAnnotateTable(el, columnNames, rowCount);
        }
    }

    /**
     * Create a map and annotate summary report for all visited samples.
     */
    public ReportElement buildReport() {
        ReportCompositeElement sampleReport = new ReportCompositeElement();
        sampleReport.setCaption("Map and Annotate");
        sampleReport.addReportElement(buildSummaryTable());
        return sampleReport;
    }

    /**
     * Read summary counts from the table and store in memory.
     */
    private void readMapAndAnnotateTable(
        ReportTableElement table, String[] headers, int rowCount
    ) throws UnexpectedTableStructureException {
        boolean isCombineReport;
        // The headers must equal one of the two known layouts element for element. The resulting
        // flag then selects the column indices for every later lookup in this table.
        if (Arrays.equals(MapAndAnnotateReportBuilder.getSummaryColumns(), headers)) {
            isCombineReport = true;
        } else if (Arrays.equals(MapAndAnnotateReportBuilder.getSampleSummaryColumns(), headers)) {
            isCombineReport = false;
        } else {
            throw new UnexpectedTableStructureException(
                    "Unexpected columns in map-and-annotate summary: " + Arrays.asList(headers));
        }
        
        int labelColIndex = MapAndAnnotateReportBuilder.labelColumnIndex(isCombineReport);
        ClcReportTableModel tableModel = table.getTable();
        // Both sums start at zero, so a table with no rows of a type still yields a summary with
        // zeros. Several rows of the same type are added together.
        Counts uniqueCounts = new Counts();
        Counts readCounts = new Counts();

        for (int i = 0; i < rowCount; i++) {
            Counts counts;
            try {
                // A ParseException is wrapped so that visitTableElement in the superclass passes
                // it to the error handler. Any failing row ends this method before a summary is
                // added for the sample.
                counts = parseCountRow(tableModel, i, isCombineReport);
            } catch (ParseException e) {
                throw new UnexpectedTableStructureException("Parse error at row " + i + ": " + e.getMessage(), e);
            }
            // The label is checked only after the row parses, so a row with an unknown label and
            // bad numbers reports the parse error.
            String rowType = tableModel.getValueAt(i, labelColIndex);
            if ("Unique search sequence".equals(rowType)) {
                uniqueCounts = uniqueCounts.plus(counts);
            } else if ("Read".equals(rowType)) {
                readCounts = readCounts.plus(counts);
            } else {
                throw new UnexpectedTableStructureException("Unexpected type " + rowType);
            }
        }
        // getSample needs processReport to have set the current sample, otherwise it throws
        // IllegalStateException. Visiting the same sample's report twice adds two summaries.
        sampleSummaries.add(new SampleSummary(getSample(), uniqueCounts, readCounts));
    }

    private Counts parseCountRow(ClcReportTableModel tableModel, int i, boolean isCombineReport)
            throws ParseException {

        // Total reads/unique sequences
        String read = tableModel.getValueAt(i, MapAndAnnotateReportBuilder.countColumnIndex(isCombineReport));
        // NumberFormat.parse reads the leading number, for example "1,234" gives 1234 in an
        // English locale. It throws ParseException when no number starts the string.
        int count = integerFormat.parse(read).intValue();

        // Reads/sequences annotated with mature and other features
        String annotatedCountString = tableModel.getValueAt(i, MapAndAnnotateReportBuilder.annotatedColumnIndex(isCombineReport));
        int annotatedCount = integerFormat.parse(annotatedCountString).intValue();

        // Reads/sequences with multiple possible annotations
        String ambiguousCountString = tableModel.getValueAt(i, MapAndAnnotateReportBuilder.ambiguousColumnIndex(isCombineReport));
        int ambiguousCount = integerFormat.parse(ambiguousCountString).intValue();

        return new Counts(count, annotatedCount, ambiguousCount);
    }

    /**
     * Build a summary report table combining all the samples kept in memory.
     */
    private ReportElement buildSummaryTable() {
        // Sorts the stored list in place, so row order follows SampleIdentifier2 ordering rather
        // than visit order.
        Collections.sort(sampleSummaries, new SampleComparator());
        
        ReportCompositeElement sampleSummary = new ReportCompositeElement();
        sampleSummary.setCaption("Summary");
        String[] colNames = MapAndAnnotateReportBuilder.getSampleSummaryColumns();
        // Two rows per sample: row 2i holds unique sequences and row 2i+1 holds reads, so three
        // samples give six rows. The output always uses the per-sample layout, and any cell not
        // written stays null.
        String[][] rows = new String[2 * sampleSummaries.size()][colNames.length];
        int typeColumnIndex = MapAndAnnotateReportBuilder.labelColumnIndex(false);
        for (int i = 0; i < sampleSummaries.size(); i++) { // write unique sequences before reads
            SampleSummary summary = sampleSummaries.get(i);

            String[] unique = rows[2 * i];
            // The sample label goes straight into column 0 rather than through the index helpers.
            unique[0] = summary.getName();
            unique[typeColumnIndex] = "Unique search sequence";
            summary.getUniqueCounts().fillRow(unique);

            String[] read = rows[2 * i + 1];
            read[0] = summary.getName();
            read[typeColumnIndex] = "Read";
            summary.getReadCounts().fillRow(read);
        }
        ClcReportTableModel tableModel = new ClcReportTableModel(colNames, rows);
        sampleSummary.addReportElement(new ReportTableElement(tableModel, true));
        return sampleSummary;
    }

    /**
     * Wrap three counts: total, annotated with a unique feature and ambiguous.
     * This class allows the user to combine counts through {@link #plus}.
     */
    private class Counts {
        /**
         * Counts is an inner class so fillRow and formatPercent can use the enclosing visitor's
         * formats. Instances never change, and plus returns a new object.
         */
        public Counts(int total, int unique, int other) {
            this.total = total;
            this.unique = unique;
            this.other = other;
        }

        public Counts() {
            this(0, 0, 0);
        }

        public Counts plus(Counts that) {
            // Adds the three totals field by field, for example (10,4,1) plus (5,2,0) gives
            // (15,6,1).
            return new Counts(total + that.total, unique + that.unique, other + that.other);
        }

        public void fillRow(String[] row) {
            // total
            row[MapAndAnnotateReportBuilder.countColumnIndex(false)] = integerFormat.format(total);
            // mature
            row[MapAndAnnotateReportBuilder.annotatedColumnIndex(false)] = integerFormat.format(unique);
            // The percentage is taken relative to this row's own total, so 30 of a total of 120
            // gives 25.00.
            row[MapAndAnnotateReportBuilder.annotatedPercentIndex(false)] = formatPercent(unique);
            // Other
            row[MapAndAnnotateReportBuilder.ambiguousColumnIndex(false)] = integerFormat.format(other);
            row[MapAndAnnotateReportBuilder.ambiguousPercentIndex(false)] = formatPercent(other);
        }

        /**
         * Format as percentage relative to total counts. Return "-" if total counts are zero.
         */
        private String formatPercent(int value) {
            // A zero total yields "-" rather than the NaN or infinity that floating-point division
            // would produce.
            if (total == 0) {
                return "-";
            } else {
                // The 100. literal forces floating-point division, so 1 of 3 formats as 33.33
                // instead of truncating to 0.
                return decimalFormat.format((100. * value) / total);
            }
        }

        private final int total;
        private final int unique;
        private final int other;
    }

    /**
     * Summary for a sample - a set of counts of unique sequences and reads.
     */
    private static class SampleSummary {
        /**
         * Pairs a sample identifier with its unique-sequence and read totals; getName takes the
         * label from the identifier.
         */
        public SampleSummary(SampleIdentifier2 sample, Counts unique, Counts reads) {
            this.sample = sample;
            this.uniqueCounts = unique;
            this.readCounts = reads;
        }

        public SampleIdentifier2 getSample() {
            return sample;
        }

        public String getName() {
            return getSample().getLabel();
        }

        public Counts getUniqueCounts() {
            return uniqueCounts;
        }

        public Counts getReadCounts() {
            return readCounts;
        }

        private final SampleIdentifier2 sample;
        private final Counts uniqueCounts;
        private final Counts readCounts;
    }

    /**
     * Sort sample summaries by identifier.
     */
    private static class SampleComparator implements Comparator<SampleSummary> {
        @Override
        public int compare(SampleSummary sampleSymmary1, SampleSummary sampleSumary2) {
            // Ordering delegates entirely to SampleIdentifier2's compareTo.
            return sampleSymmary1.getSample().compareTo(sampleSumary2.getSample());
        }
    }
}
