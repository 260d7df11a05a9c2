/*
 * Turns stored de novo assembly reports into values for a combined, multi-sample report. Loading
 * the class registers a factory for the assembly report identifier. getSubsections lists the
 * sections, and addValuesFromReport, given a sample and a section, dispatches to a reader that
 * queries that sample's report and places values by element index and column index. The enum of
 * subsections fixes captions, keys, source elements and column layouts. Each reader must emit
 * values in the same column order its subsection declares.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.HistogramDataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AssemblySectionBuilder extends SectionBuilder {

    static {
        // Runs once, when the class is initialized; the constructor reference is the factory the
        // registry uses for reports with the REPORT identifier.
        SectionBuilderRegistry.registerSectionBuilder(AssemblySectionBuilder::new,
                new ReportIdentifier[]{AssemblyReportIdentifiers.REPORT});
    }
    /**
     * Builder key, also used as the prefix of every subsection key.
     */
    private static final String KEY = "qiagen.gxwb.de.novo.assembly";

    public AssemblySectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    public static void registerDeNovoSectionBuilder() {
        // Does nothing, but ensures that the static initializer is run.
    }

    @Override
    public String getAlgoClassKey() {
        return "denovo_assembly";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("De Novo Assembly");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Sections that are not this builder's own enum constants are ignored. NUCLEOTIDES and CONTIGS
     * share the generic table reader and differ only in which source column holds the value; the
     * three length distributions share one reader.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (!(section instanceof AssemblySubsection subsection)) {
            return;
        }
        switch (subsection) {
            case NUCLEOTIDES -> addElements(id, subsection, AssemblyReportIdentifiers.FREQ);
            case CONTIGS -> addElements(id, subsection, AssemblyReportIdentifiers.LENGTH);
            case SUMMARY -> addSummary(id);
            case READ_LENGTH_DISTRIBUTION, MATCHED_LENGTH_DISTRIBUTION, NOT_MATCHED_LENGTH_DISTRIBUTION -> addDistribution(id, subsection);
            case PAIRED -> addPaired(id);
        }
    }

    /**
     * Fills a grid indexed by element and column: for each element's table, each declared column
     * is read from the row named like that column and from the fixed columnId. E.g. for CONTIGS,
     * element 1 (Including scaffolded regions) with column 1 (N50) reads row n50, column length of
     * the CONTIGS_INCLUDING table into slot (1, 1).
     */
    private void addElements(SampleIdentifier id, AssemblySubsection subsection, ReportTableColumnIdentifier columnId) {
        ReportQuerying querying = queryReport(id.getReport());
        for (int elementIndex = 0; elementIndex < subsection.elements.size(); elementIndex++) {
            ReportTableQuerying tableQuerying = querying.tryForTable(subsection.elements.get(elementIndex).right());
            List<? extends TableColumnDefinition> tableColumns = subsection.tableColumns;
            for (int colIndex = 0; colIndex < tableColumns.size(); colIndex++) {
                TableColumnDefinition tableColumn = tableColumns.get(colIndex);
                TableColumnValueType columnType = tableColumn.getType();
                // The column's declared type decides what kind of value is read from the cell.
                ValueToAddType valueToAddType = ValueToAddType.fromColumnType(columnType);
                ReportTableCellQuerying cellQuerying = tableQuerying
                        .tryForCell(CombinedReportIdentifiers.of(subsection.tableColumns.get(colIndex).getIdentifier()), columnId);
                getAndAddValue(id, elementIndex, colIndex, valueToAddType, cellQuerying);
            }
        }
    }

    /**
     * Writes eight values into element 0: the count and then the average length for reads,
     * matched, not matched and contigs, in that order. This order must match SUMMARY's column
     * list, because colIndex simply counts up; e.g. the matched average length lands in column 3.
     */
    private void addSummary(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(AssemblyReportIdentifiers.SUMMARY);
        int colIndex = 0;
        for (ReportTableRowIdentifier rowId : List.of(AssemblyReportIdentifiers.READS, AssemblyReportIdentifiers.MATCHED,
                AssemblyReportIdentifiers.NOT_MATCHED, AssemblyReportIdentifiers.CONTIGS)) {
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(rowId, AssemblyReportIdentifiers.COUNT));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowId, AssemblyReportIdentifiers.AVG_LENGTH));
        }
    }

    /**
     * Distribution subsections have a single element, so only element 0 is read. The series takes
     * x from the ID column and y from the COUNT column, both as longs, and its summary statistics
     * become element 0's row.
     */
    private void addDistribution(SampleIdentifier id, AssemblySubsection subsection) {
        ReportQuerying querying = queryReport(id.getReport());
        DataSeries data = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying, subsection.elements.get(0).right(), AssemblyReportIdentifiers.ID, ReportTableCellQuerying::getLong, AssemblyReportIdentifiers.COUNT, ReportTableCellQuerying::getLong);
        List<Number> summaries = SectionBuilderUtils.getDistributionSummaries(data);
        addRow(id, summaries, 0);
    }

    /**
     * Fills PAIRED's four columns in order: the paired-read percentage, the broken-pair
     * percentage, and the mean and standard deviation of the pair distance distribution. Both
     * percentages are relative to the summary table's matched read count.
     */
    private void addPaired(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying summaryQuerying = querying.tryForTable(AssemblyReportIdentifiers.SUMMARY);
        Long matchedReads = summaryQuerying.tryForCell(AssemblyReportIdentifiers.MATCHED, AssemblyReportIdentifiers.COUNT).tryGetLong();
        Long pairedReads = summaryQuerying.tryForCell(AssemblyReportIdentifiers.READS_PAIRS, AssemblyReportIdentifiers.COUNT).tryGetLong();
        Long brokenPairs = summaryQuerying.tryForCell(AssemblyReportIdentifiers.BROKEN_PAIRS, AssemblyReportIdentifiers.COUNT).tryGetLong();
        int colIndex = 0;
        // Each pair contributes two reads, hence the doubling: 150 pairs among 400 matched reads
        // give 2*150*100/400 = 75.0. A missing count gives a null double. With zero matched reads
        // the division runs in double arithmetic, so it yields infinity, or NaN when the numerator
        // is also zero, rather than an exception.
        addValue(id, matchedReads == null || pairedReads == null ? NullType.DOUBLE : Double.valueOf(2L * pairedReads * 100.0 / matchedReads), colIndex++);
        // Broken pairs are counted without doubling: 20 of 400 matched reads give 5.0.
        addValue(id, matchedReads == null || brokenPairs == null ? NullType.DOUBLE : Double.valueOf(brokenPairs * 100.0 / matchedReads), colIndex++);
        DataSeries data = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying, AssemblyReportIdentifiers.PAIRED_DISTANCE_DISTR, AssemblyReportIdentifiers.ID, ReportTableCellQuerying::getLong, AssemblyReportIdentifiers.COUNT, ReportTableCellQuerying::getLong);
        // A histogram series supplies its own mean and standard deviation.
        if (data instanceof HistogramDataSeries histogramData) {
            addValue(id, histogramData.getMean(), colIndex++);
            addValue(id, histogramData.getStd(), colIndex++);
        } else {
            // Otherwise the mean column gets the series' first y value and the deviation column
            // gets 0. With no series at all, both columns get null doubles.
            addValue(id, data == null ? NullType.DOUBLE : Double.valueOf(data.getY(0)), colIndex++);
            addValue(id, data == null ? NullType.DOUBLE : Integer.valueOf(0), colIndex++);
        }
    }

    @Override
    public List<Section> getSubsections() {
        // Subsections appear in enum declaration order, so PAIRED comes before
        // NOT_MATCHED_LENGTH_DISTRIBUTION; each call builds a new list.
        return Arrays.stream(AssemblySubsection.values()).collect(Collectors.toList());
    }

    /**
     * Each constant describes one subsection: its caption, its key suffix, and the report elements
     * it draws from with their titles. It also holds the column layout shared by all its elements
     * and a plot y-axis title; an empty title means none of its elements can be a plot.
     */
    private enum AssemblySubsection implements Section {
        /**
         * One element, the nucleotide distribution table; its columns come from
         * getNucleotideColumns and are read from the freq column.
         */
        NUCLEOTIDES("Nucleotide distribution", "nucleotides", AssemblyReportIdentifiers.NUC_DISTR, AssemblyReportIdentifiers.getNucleotideColumns(), "Frequency"),
        /**
         * Three elements, one per contig table variant, all using the same eight measurement
         * columns read from the length column; the empty plot title marks none of them as
         * plottable.
         */
        CONTIGS("Contig measurements", "contig.measurements", List.of(
                Pair.of("No scaffolding", AssemblyReportIdentifiers.CONTIGS_NO_SCAFFOLDS),
                Pair.of("Including scaffolded regions", AssemblyReportIdentifiers.CONTIGS_INCLUDING),
                Pair.of("Excluding scaffolded regions", AssemblyReportIdentifiers.CONTIGS_EXCLUDING)
        ), List.of(
                TableColumnDefinition.of("N75", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.N75), TableColumnValueType.LONG),
                TableColumnDefinition.of("N50", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.N50), TableColumnValueType.LONG),
                TableColumnDefinition.of("N25", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.N25), TableColumnValueType.LONG),
                TableColumnDefinition.of("Minimum", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.MIN), TableColumnValueType.LONG),
                TableColumnDefinition.of("Maximum", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.MAX), TableColumnValueType.LONG),
                TableColumnDefinition.of("Average", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.AVG), TableColumnValueType.LONG),
                TableColumnDefinition.of("Count", AssemblyReportIdentifiers.COUNT, TableColumnValueType.LONG),
                TableColumnDefinition.of("Total", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.TOTAL), TableColumnValueType.LONG)
        ), ""),
        /**
         * Column identifiers here are built as row plus type, e.g. reads.count or
         * contigs.avglength. addSummary fills these columns by position, not by these names.
         */
        SUMMARY("Summary statistics", "summary", AssemblyReportIdentifiers.SUMMARY, List.of(
                TableColumnDefinition.linebreakable(List.of("Reads", "(count)"), getColumnId(AssemblyReportIdentifiers.READS, "count"), TableColumnValueType.LONG),
                TableColumnDefinition.linebreakable(List.of("Reads", "(avg. length)"), getColumnId(AssemblyReportIdentifiers.READS, "avglength"), TableColumnValueType.DECIMAL),
                TableColumnDefinition.linebreakable(List.of("Matched", "(count)"), getColumnId(AssemblyReportIdentifiers.MATCHED, "count"), TableColumnValueType.LONG),
                TableColumnDefinition.linebreakable(List.of("Matched", "(avg. length)"), getColumnId(AssemblyReportIdentifiers.MATCHED, "avglength"), TableColumnValueType.DECIMAL),
                TableColumnDefinition.linebreakable(List.of("Not matched", "(count)"), getColumnId(AssemblyReportIdentifiers.NOT_MATCHED, "count"), TableColumnValueType.LONG),
                TableColumnDefinition.linebreakable(List.of("Not matched", "(avg. length)"), getColumnId(AssemblyReportIdentifiers.NOT_MATCHED, "avglength"), TableColumnValueType.DECIMAL),
                TableColumnDefinition.linebreakable(List.of("Contigs", "(count)"), getColumnId(AssemblyReportIdentifiers.CONTIGS, "count"), TableColumnValueType.LONG),
                TableColumnDefinition.linebreakable(List.of("Contigs", "(avg. length)"), getColumnId(AssemblyReportIdentifiers.CONTIGS, "avglength"), TableColumnValueType.DECIMAL)
        ), ""),
        /**
         * Takes its columns from SectionBuilderUtils.getDistributionColumns; addDistribution fills
         * them with the values from getDistributionSummaries.
         */
        READ_LENGTH_DISTRIBUTION("Read length distribution", "read.length", AssemblyReportIdentifiers.READ_DISTR, SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG), "Read length"),
        MATCHED_LENGTH_DISTRIBUTION("Matched reads length distribution", "mapped.read.length", AssemblyReportIdentifiers.MATCHED_DISTR, SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG), "Read length"),
        /**
         * Its element is the distance distribution, but addPaired also reads the summary table for
         * the two percentages.
         */
        PAIRED("Matched paired reads", "matched.paired", AssemblyReportIdentifiers.PAIRED_DISTANCE_DISTR, List.of(
                TableColumnDefinition.of("Paired reads (%)", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.READS_PAIRS), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Broken reads (%)", CombinedReportIdentifiers.of(AssemblyReportIdentifiers.BROKEN_PAIRS), TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Mean distance", CombinedReportIdentifiers.MEAN, TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Standard deviation", CombinedReportIdentifiers.STD, TableColumnValueType.DECIMAL)
        ), ""),
        NOT_MATCHED_LENGTH_DISTRIBUTION("Non-matched reads length distribution", "not.matched.read.length", AssemblyReportIdentifiers.NOT_MATCHED_DISTR, SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG), "Read length");

        private final String caption;
        private final String key;
        /**
         * The left of each pair is the element title and the right is the report element it reads;
         * a pair's position in this list is the element index used when adding values.
         */
        private final List<Pair<String, ReportElementIdentifier>> elements;
        private final List<? extends TableColumnDefinition> tableColumns;
        private final String plotYTitle;

        /**
         * Single-element form: wraps the identifier with an empty title.
         */
        AssemblySubsection(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns, String plotYTitle) {
            this(caption, key, List.of(Pair.of("", elementIdentifier)), tableColumns, plotYTitle);
        }

        AssemblySubsection(String caption, String key, List<Pair<String, ReportElementIdentifier>> elementIdentifiers,
                           List<? extends TableColumnDefinition> tableColumns, String plotYTitle) {
            this.caption = caption;
            this.key = key;
            this.elements = elementIdentifiers;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // E.g. SUMMARY gives qiagen.gxwb.de.novo.assembly.summary.
            return KEY + "." + key;
        }

        @Override
        public int getNumberOfElements() {
            return elements.size();
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return elements.get(index).right();
        }

        @Override
        public String getElementTitle(int index) {
            return elements.get(index).left();
        }

        @Override
        public boolean couldBePlot(int index) {
            // Gives the same answer for every index, since one plot title serves all elements.
            return !getPlotYTitle(index).isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return plotYTitle;
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            return tableColumns;
        }

        /**
         * E.g. rowId reads with type avglength gives the column reads.avglength.
         */
        private static ReportTableColumnIdentifier getColumnId(ReportTableRowIdentifier rowId, String type) {
            return new ReportTableColumnIdentifier(rowId.getAsString() + "." + type);
        }
    }
}
