/*
 * Builds the combined-report section for methylation calling by turning each sample's report into
 * three subsections: read counts, per-context methylation counts, and per-context methylation bias
 * by read position. The static block registers the constructor against the methylation caller
 * report identifier. addValuesFromReport then hands each sample to a subsection's add method,
 * which queries that sample's report tables and writes cells by element index and column index.
 * Those indices must line up with the columns each subsection declares, so the bias column layout
 * and the bias value loop share the same interval constants.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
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
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerReportIdentifiers;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerReportExplanations;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextSpecification;

import java.util.ArrayList;
import java.util.List;

final class MethylationCallerSectionBuilder extends SectionBuilder {

    private static final String KEY = "qiagen.gxwb.methylation.caller.section";
    /**
     * Positions 1 to UNBINNED_END each get their own bias column; the positions after that are
     * averaged in windows of WINDOW_SIZE, giving two windows, 6-15 and 16-25.
     */
    private static final int UNBINNED_END = 5;
    private static final int WINDOW_SIZE = 10;

    static {
        // Runs once, when the class is initialized, mapping the methylation caller report to a
        // factory that builds this section.
        SectionBuilderRegistry.registerSectionBuilder(MethylationCallerSectionBuilder::new, MethylationCallerReportIdentifiers.REPORT);
    }

    /**
     * The body is empty on purpose: calling any static method forces class initialization, which
     * runs the static registration block above.
     */
    public static void registerMethylationCallerSectionBuilder() {
    }

    public MethylationCallerSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "bisulfite_call_methylation_levels";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Call Methylation Levels");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        // Sections that are not methylation subsections receive no values; every section returned
        // by getSubsections is one.
        if (section instanceof MethylationSubsection) {
            MethylationSubsection methylationSubsection = (MethylationSubsection) section;
            methylationSubsection.add(id);
        }
    }

    @Override
    public List<Section> getSubsections() {
        // The subsections are inner instances, so they use this builder's queryReport and
        // value-adding methods.
        return List.of(new ReadCounts(), new Contexts(), new Bias());
    }

    /**
     * Yields 14 columns: two for each of positions 1 to 5, then two for each of the windows 6-15
     * and 16-25.
     */
    private List<? extends TableColumnDefinition> getBiasColumns() {
        final List<TableColumnDefinition> columns = new ArrayList<>();
        columns.addAll(getIntervalColumns(1, UNBINNED_END, 1));
        columns.addAll(getIntervalColumns(UNBINNED_END + 1, UNBINNED_END + WINDOW_SIZE + WINDOW_SIZE, WINDOW_SIZE));
        return columns;
    }

    private List<? extends TableColumnDefinition> getIntervalColumns(int start, int end, int windowSize) {
        List<TableColumnDefinition> columns = new ArrayList<>();
        // For start 6, end 25 and window 10, i takes the values 6 and 16; 26 exceeds end, so the
        // last window stops at 25 and never overruns the range.
        for (int i = start; i <= end; i+= windowSize) {
            final int intervalStart = i;
            final int intervalEnd = intervalStart + windowSize - 1;
            // A one-position interval is labelled by its number alone, such as "3"; a wider one
            // gets a range label, such as "6 - 15".
            final String interval = intervalStart + (windowSize == 1 ? "" : " - " + intervalEnd);
            final String id = SectionBuilderUtils.getIntervalColumnIdentifier(intervalStart, intervalEnd).getAsString();
            // Each interval adds an R1 column followed by an R2 column; addBinnedBias writes its
            // values in the same order.
            columns.add(TableColumnDefinition.linebreakable(List.of(interval, "(R1)"), new ReportTableColumnIdentifier(id + ".R1"), TableColumnValueType.DECIMAL));
            columns.add(TableColumnDefinition.linebreakable(List.of(interval, "(R2)"), new ReportTableColumnIdentifier(id + ".R2"), TableColumnValueType.DECIMAL));
        }
        return columns;
    }

    /**
     * Holds the fixed layout of one subsection (caption, columns, element count, plot title),
     * while each subclass decides how to fill cells from a sample report.
     */
    private abstract class MethylationSubsection implements Section {
        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final String explanation;
        private final List<? extends TableColumnDefinition> tableColumns;
        /**
         * Subclasses loop up to this count in add; a value above 1 means one element per
         * methylation context.
         */
        protected final int numberOfElements;
        private final String plotYTitle;

        private MethylationSubsection(String caption, String key, ReportElementIdentifier elementIdentifier, String explanation, List<? extends TableColumnDefinition> tableColumn, int numberOfElements, String plotYTitle) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.explanation = explanation;
            this.tableColumns = tableColumn;
            this.numberOfElements = numberOfElements;
            this.plotYTitle = plotYTitle;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // Prefixes the sub-key with the section key, giving for example
            // "qiagen.gxwb.methylation.caller.section.bias".
            return KEY + "." + key;
        }

        @Override
        public List<String> getExplanations() {
            return List.of(explanation);
        }

        @Override
        public int getNumberOfElements() {
            return numberOfElements;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            // A single-element subsection reuses its own identifier. A multi-element subsection
            // with an identifier appends ".index" to it. With no identifier, as in Bias, it takes
            // the bias table identifier of the context at that ordinal.
            return numberOfElements == 1 ? elementIdentifier :
                    (elementIdentifier != null ? new ReportElementIdentifier(elementIdentifier.getAsString() + "." + index) :
                             MethylationContextSpecification.forContext(MethylationContext.values()[index]).getBiasIdentifier());
        }

        @Override
        public String getElementTitle(int index) {
            // A single element needs no title; otherwise the title is the description of the
            // methylation context whose ordinal equals the index.
            return numberOfElements == 1 ? "" :
                    MethylationContext.values()[index].getDescription();
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            return tableColumns;
        }

        @Override
        public boolean couldBePlot(int index) {
            // Contexts passes an empty plot title, so only read counts and bias can be plotted.
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return plotYTitle;
        }

        protected abstract void add(SampleIdentifier id);
    }

    private class ReadCounts extends MethylationSubsection {

        private ReadCounts() {
            // The one element of this subsection holds a single row with four count columns.
            super("Reads counts", "read.counts", MethylationCallerReportIdentifiers.READ_COUNTS, MethylationCallerReportExplanations.getReadCountsExplanation(true),
                    List.of(
                            TableColumnDefinition.linebreakable(List.of("Total", "(single reads)"), MethylationCallerReportIdentifiers.TOTAL_SINGLE, TableColumnValueType.LONG),
                            TableColumnDefinition.linebreakable(List.of("Included in analysis", "(single reads)"), MethylationCallerReportIdentifiers.INCLUDED_SINGLE, TableColumnValueType.LONG),
                            TableColumnDefinition.linebreakable(List.of("Total", "(read pairs)"), MethylationCallerReportIdentifiers.TOTAL_PAIRED, TableColumnValueType.LONG),
                            TableColumnDefinition.linebreakable(List.of("Included in analysis", "(read pairs)"), MethylationCallerReportIdentifiers.INCLUDED_PAIRED, TableColumnValueType.LONG)),
                    1,
                    "Read counts");
        }

        @Override
        protected void add(SampleIdentifier id) {
            final ReportQuerying querying = queryReport(id.getReport());
            final ReportTableQuerying tableQuerying = querying.tryForTable(MethylationCallerReportIdentifiers.READ_COUNTS);
            // Columns are filled in the same order as the four column definitions passed to the
            // constructor, all on element 0.
            int colIndex = 0;
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(MethylationCallerReportIdentifiers.TOTAL, MethylationCallerReportIdentifiers.SINGLE_READS));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(MethylationCallerReportIdentifiers.INCLUDED_IN_ANALYSIS, MethylationCallerReportIdentifiers.SINGLE_READS));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(MethylationCallerReportIdentifiers.TOTAL, MethylationCallerReportIdentifiers.READ_PAIRS));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(MethylationCallerReportIdentifiers.INCLUDED_IN_ANALYSIS, MethylationCallerReportIdentifiers.READ_PAIRS));
        }
    }

    private class Contexts extends MethylationSubsection {

        private Contexts() {
            // One element per methylation context, holding unmethylated and methylated counts plus
            // a percentage, with no plot.
            super("Methylation contexts", "contexts", MethylationCallerReportIdentifiers.METHYLATION_CONTEXTS, MethylationCallerReportExplanations.getContextExplanation(true),
                    List.of(TableColumnDefinition.of("Unmethylated", MethylationCallerReportIdentifiers.UNMETHYLATED, TableColumnValueType.LONG),
                             TableColumnDefinition.of("Methylated", MethylationCallerReportIdentifiers.METHYLATED, TableColumnValueType.LONG),
                             TableColumnDefinition.of("%", MethylationCallerReportIdentifiers.PERCENT, TableColumnValueType.DECIMAL)),
                    MethylationContext.values().length,
                    "");
        }

        @Override
        protected void add(SampleIdentifier id) {
            final ReportQuerying querying = queryReport(id.getReport());
            final ReportTableQuerying tableQuerying = querying.tryForTable(MethylationCallerReportIdentifiers.METHYLATION_CONTEXTS);
            final MethylationContext[] contexts = MethylationContext.values();
            // elementIndex doubles as the context ordinal, the same mapping getElementIdentifier
            // and getElementTitle use.
            for (int elementIndex = 0; elementIndex < numberOfElements; elementIndex++) {
                int colIndex = 0;
                final MethylationContext context = contexts[elementIndex];
                final MethylationContextSpecification specification = MethylationContextSpecification.forContext(context);
                final ReportTableRowIdentifier rowIdentifier = specification.getIdentifier();
                getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(rowIdentifier, MethylationCallerReportIdentifiers.UNMETHYLATED));
                getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(rowIdentifier, MethylationCallerReportIdentifiers.METHYLATED));
                getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowIdentifier, MethylationCallerReportIdentifiers.PERCENT));
            }
        }
    }

    private class Bias extends MethylationSubsection {

        private Bias() {
            // The null identifier makes getElementIdentifier fall back to each context's bias
            // table identifier.
            super("Methylation bias", "bias", null, MethylationCallerReportExplanations.getBiasExplanation(true), getBiasColumns(),
                    MethylationContext.values().length,
                    "Methylation level (%)");
        }

        @Override
        protected void add(SampleIdentifier id) {
            ReportQuerying querying = queryReport(id.getReport());
            final MethylationContext[] contexts = MethylationContext.values();
            for (int elementIndex = 0; elementIndex < numberOfElements; elementIndex++) {
                int colIndex = 0;
                final MethylationContext context = contexts[elementIndex];
                final MethylationContextSpecification specification = MethylationContextSpecification.forContext(context);
                // Each context reads its own bias table, unlike Contexts, which reads all rows
                // from one table.
                final ReportTableQuerying tableQuerying = querying.tryForTable(specification.getBiasIdentifier());
                // The column index is threaded through both calls: the first fills columns 0 to 9
                // and returns 10, and the second fills 10 to 13.
                colIndex = addBinnedBias(1, UNBINNED_END, 1, id, tableQuerying, elementIndex, colIndex);
                colIndex = addBinnedBias(UNBINNED_END + 1, UNBINNED_END + WINDOW_SIZE + WINDOW_SIZE, WINDOW_SIZE, id, tableQuerying, elementIndex, colIndex);
            }
        }

        private int addBinnedBias(int start, int end, int windowSize, SampleIdentifier id, ReportTableQuerying tableQuerying, int elementIndex, int columnIndex) {
            for (int i = start; i <= end; i+= windowSize) {
                // When the context's table is absent the sums start as null, so both columns get a
                // typed null value; otherwise they start at zero.
                Double valueR1 = tableQuerying == ReportTableQuerying.NULL_INSTANCE ? null : 0D;
                Double valueR2 = valueR1;
                int elementsFoundInWindow = 0;
                for (int pos = i; pos <= i + windowSize - 1; pos++) {
                    Double r1 = tableQuerying.tryForCell(new ReportTableRowIdentifier(Integer.toString(pos)), MethylationCallerReportIdentifiers.R1_PERCENT).tryGetDecimal();
                    Double r2 = tableQuerying.tryForCell(new ReportTableRowIdentifier(Integer.toString(pos)), MethylationCallerReportIdentifiers.R2_PERCENT).tryGetDecimal();
                    // A position counts only if both R1 and R2 have a value, so the two averages
                    // share one denominator.
                    if (r1 != null && r2 != null) {
                        valueR1 += r1;
                        valueR2 += r2;
                        elementsFoundInWindow++;
                    }
                }
                // Each column holds the mean over the counted positions; for example, 40 at
                // position 6 and 60 at position 7 in window 6-15 give 50.
                addValue(id, valueR1 == null ? NullType.DOUBLE : valueR1 / elementsFoundInWindow, elementIndex, columnIndex++);
                addValue(id, valueR2 == null ? NullType.DOUBLE : valueR2 / elementsFoundInWindow, elementIndex, columnIndex++);
            }
            return columnIndex;
        }
    }
}
