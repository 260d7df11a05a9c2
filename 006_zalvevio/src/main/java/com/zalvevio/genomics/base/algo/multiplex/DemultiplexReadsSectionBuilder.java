/*
 * Builds the "Demultiplex Reads" section of a combined report from the reads-per-barcode table in
 * each sample's report. The class registers itself with the section-builder registry when it is
 * initialized. getSubsections exposes the two enum subsections. For each sample and subsection,
 * addValuesFromReport reads the barcode, read-count and percentage columns and passes them to
 * addSummary or addReadsPerBarcode. Values are placed by element and column index, so the order of
 * the addValue calls must match the column lists declared in the enum.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Reads section in "Demultiplex Reads" report
 */
final class DemultiplexReadsSectionBuilder extends SectionBuilder {

    /**
     * Prefix for every subsection key; the enum's getKey appends its own key, giving for example
     * KEY + ".summary".
     */
    private static final String KEY = "qiagen.gxwb.demultiplex.section";
    private static final ReportElementIdentifier BARCODE_SUMMARY = new ReportElementIdentifier("combined.barcode.summary");
    private static final ReportTableColumnIdentifier READS_NOT_GROUPED = new ReportTableColumnIdentifier("combined.barcode.reads.not.grouped");
    private static final ReportTableColumnIdentifier READS_NOT_GROUPED_PERCENTAGE = new ReportTableColumnIdentifier(
        "combined.barcode.reads.not.grouped.percentage");

    static {
        // Runs once, when the class is initialized, so calling the empty static method below is
        // enough to register this builder for the multiplex report.
        SectionBuilderRegistry.registerSectionBuilder(DemultiplexReadsSectionBuilder::new, MultiPlexByTagReportIdentifiers.REPORT);
    }

    // Dummy method whose call makes the static block execute
    public static void registerDemultiplexReadsSectionBuilder() {

    }

    public DemultiplexReadsSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "process_tagged_sequences";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Demultiplex Reads");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {

        // Only this builder's own enum subsections are filled; any other section is ignored.
        if (!(section instanceof DemultiplexReadsSectionBuilder.DemultiplexSubsection)) {
            return;
        }

        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(MultiPlexByTagReportIdentifiers.READS_PER_BARCODE);
        // A report without the reads-per-barcode table adds no values for this sample.
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            List<String> barcodes = tableQuerying.getStringColumn(MultiPlexByTagReportIdentifiers.BARCODE);
            List<Long> reads = tableQuerying.getLongColumn(MultiPlexByTagReportIdentifiers.READS);
            List<Double> readsPercentage = tableQuerying.getDecimalColumn(MultiPlexByTagReportIdentifiers.READS_PERCENTAGE);

            // Each call handles one subsection and fetches fresh column lists. The statistics for
            // reads per barcode therefore cover every table row, including "Not grouped", since
            // only addSummary removes that row.
            switch ((DemultiplexSubsection) section) {
            case SUMMARY:
                addSummary(id, barcodes, reads, readsPercentage);
                break;
            case READS_PER_BARCODE:
                addReadsPerBarcode(id, 0, reads.stream().mapToDouble(d -> d).toArray());
                addReadsPerBarcode(id, 1, readsPercentage.stream().mapToDouble(d -> d).toArray());
                break;
            }
        }

    }

    /**
     * Expects barcodes to contain a "Not grouped" row whose index is shared by the other two
     * lists. That row is taken out so the totals count only barcoded reads. Example: barcodes [A,
     * B, Not grouped] with reads [100, 50, 10] give 2 barcodes, 150 reads, and 10 not grouped.
     */
    private void addSummary(SampleIdentifier id, List<String> barcodes, List<Long> reads, List<Double> readsPercentage) {
        int notGrouped = barcodes.indexOf("Not grouped");
        // remove(int) is chosen here because notGrouped is an int, so the row at that index is
        // removed rather than a matching value.
        Long readsNotGroupped = reads.remove(notGrouped);
        Double readsPercentageNotGroupped = readsPercentage.remove(notGrouped);

        // Column indexes follow the SUMMARY column definitions in order: count, reads, percentage,
        // not grouped, not grouped percentage.
        int colIndex = 0;
        addValue(id, reads.size(), colIndex++);

        addValue(id, reads.stream().mapToLong(d -> d).sum(), colIndex++);
        addValue(id, readsPercentage.stream().mapToDouble(d -> d).sum(), colIndex++);

        addValue(id, readsNotGroupped, colIndex++);
        addValue(id, readsPercentageNotGroupped, colIndex++);
    }

    /**
     * elementIndex 0 holds read counts and 1 holds percentages, matching the "(#)" and "(%)" types
     * of READS_PER_BARCODE. Columns run in the order minimum, median, mean, standard deviation,
     * maximum.
     */
    private void addReadsPerBarcode(SampleIdentifier id, int elementIndex, double[] readsArray) {

        int colIndex = 0;

        // The mean is computed once and reused both as a column value and as the centre for the
        // variance.
        double mean = StatUtils.mean(readsArray);
        addValue(id, StatUtils.min(readsArray), elementIndex, colIndex++);
        addValue(id, MathArrayTools.median(readsArray), elementIndex, colIndex++);
        addValue(id, mean, elementIndex, colIndex++);

        // StatUtils.variance with a given mean is the bias-corrected (n - 1) variance. For [2, 4]:
        // mean 3, variance 2, standard deviation about 1.414.
        addValue(id, Math.sqrt(StatUtils.variance(readsArray, mean)), elementIndex, colIndex++);
        addValue(id, StatUtils.max(readsArray), elementIndex, colIndex++);
    }

    @Override
    public List<Section> getSubsections() {
        return Arrays.stream(DemultiplexSubsection.values()).collect(Collectors.toList());
    }

    /**
     * Each constant describes one table. The types list sets how many elements the table has and
     * the suffix added to their identifiers, captions and titles.
     */
    private enum DemultiplexSubsection implements Section {
        SUMMARY("Summary", "summary", BARCODE_SUMMARY, List.of(
            TableColumnDefinition.of("Barcodes (#)", MultiPlexByTagReportIdentifiers.BARCODE, TableColumnValueType.LONG),
            TableColumnDefinition.of("Reads with barcodes (#)", MultiPlexByTagReportIdentifiers.READS, TableColumnValueType.LONG),
            TableColumnDefinition.of("Reads with barcodes (%)", MultiPlexByTagReportIdentifiers.READS_PERCENTAGE, TableColumnValueType.DECIMAL),
            TableColumnDefinition.of("Reads not grouped (#)", READS_NOT_GROUPED, TableColumnValueType.LONG),
            TableColumnDefinition.of("Reads not grouped (%)", READS_NOT_GROUPED_PERCENTAGE, TableColumnValueType.DECIMAL)
        )),
        READS_PER_BARCODE("Reads per barcode", "reads.barcode", MultiPlexByTagReportIdentifiers.READS_PER_BARCODE, List.of(
            TableColumnDefinition.of("Minimum", CombinedReportIdentifiers.MIN, TableColumnValueType.DECIMAL),
            TableColumnDefinition.of("Median", CombinedReportIdentifiers.MEDIAN, TableColumnValueType.DECIMAL),
            TableColumnDefinition.of("Mean", CombinedReportIdentifiers.MEAN, TableColumnValueType.DECIMAL),
            TableColumnDefinition.of("Standard deviation", CombinedReportIdentifiers.STD, TableColumnValueType.DECIMAL),
            TableColumnDefinition.of("Maximum", CombinedReportIdentifiers.MAX, TableColumnValueType.DECIMAL)
        ), List.of("(#)", "(%)"));

        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final List<? extends TableColumnDefinition> tableColumns;
        private final List<String> types;

        DemultiplexSubsection(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns, List<String> types) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.types = types;
        }

        /**
         * A single empty type gives exactly one element with no caption suffix, title or plot.
         */
        DemultiplexSubsection(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns) {
            this(caption, key, elementIdentifier, tableColumns, List.of(""));
        }

        @Override
        public String getCaption() {
            return this.caption;
        }

        @Override
        public String getKey() {
            return KEY + "." + key;
        }

        @Override
        public int getNumberOfElements() {
            return this.types.size();
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            // Appends the trimmed type, so "(#)" gives the identifier of the reads-per-barcode
            // table followed by ".(#)".
            return new ReportElementIdentifier(this.elementIdentifier.getAsString() + "." + this.types.get(index).trim());
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            // Suffixes each column caption with the type, for example "Minimum" becomes "Minimum
            // (#)". An empty type leaves the captions unchanged.
            String type = this.types.get(index).isEmpty() ? "" : " " + this.types.get(index).trim();
            List<TableColumnDefinition> withTypes = new ArrayList<>();
            for (TableColumnDefinition column : tableColumns) {
                String newCaption = column.getCaption() + type;
                TableColumnDefinition withType = TableColumnDefinition.withCaption(column, newCaption);
                withTypes.add(withType);
            }

            return withTypes;
        }

        @Override
        public String getElementTitle(int index) {
            // An empty type gives an empty title; otherwise the title is the caption plus the
            // type, for example "Reads per barcode (%)".
            return this.types.get(index).isEmpty() ? "" : this.getCaption() + " " + this.types.get(index).trim();
        }

        @Override
        public boolean couldBePlot(int index) {
            // Only elements with a non-blank type, that is the two reads-per-barcode elements, can
            // be plotted.
            return !this.types.get(index).isBlank();
        }

        @Override
        public String getPlotYTitle(int index) {
            // For example "Reads (#)" for the count element.
            return "Reads " + this.types.get(index);
        }
    }
}
