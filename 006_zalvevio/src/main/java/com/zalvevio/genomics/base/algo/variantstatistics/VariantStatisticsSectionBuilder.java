/*
 * Builds the variant track statistics part of a combined report, with one subsection each for the
 * variant summary, variant types, amino acid changes and splice site effects. Values arrive per
 * sample either from a single report through addValuesFromReport, which writes raw totals for the
 * summary and percentages of the table total for the others, or from already combined tables and
 * plots. Values added from a single report are laid out as all before-filter columns followed by
 * all after-filter columns. postprocessData detects this doubled width, sets the shared
 * foundFiltered flag so every subsection switches to paired Before/After columns, and reorders the
 * recorded samples to match.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.ElementData;
import com.zalvevio.api.clc.report.combine.ElementDataEntry;
import com.zalvevio.api.clc.report.combine.PlotSeriesMapping;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.SectionData;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.CombinedReportTableAccessor;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Instances carry state across calls: foundFiltered and processedSamples are filled while values
 * are added and are read later during postprocessing, column layout and explanations.
 */
final class VariantStatisticsSectionBuilder extends SectionBuilder {

    /**
     * Also the prefix of every subsection key, joined with a dot.
     */
    private static final String KEY = "qiagen.gxwb.variant.track.statistics.section";
    /**
     * Element identifier used only by the summary subsection.
     */
    private static final ReportElementIdentifier VARIANTS =
            new ReportElementIdentifier("combined.variants");

    static {
        // Runs once, at class initialization, and registers the constructor reference as the
        // builder factory for the variant track statistics report.
        SectionBuilderRegistry.registerSectionBuilder(VariantStatisticsSectionBuilder::new,
                                                      VariantTrackStatisticsReportIdentifiers.REPORT);
    }

    /**
     * The factory input is kept by the superclass and read back in getTableColumns to check for
     * dry instantiation.
     */
    public VariantStatisticsSectionBuilder(final SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    /**
     * The empty body is enough: invoking a static method initializes the class, which runs the
     * static registration block above.
     */
    public static void registerVariantStatisticsSectionBuilder() {
    }

    /**
     * A combined table can hold rows of several samples, so the accessor supplies the sample per
     * row and that row's cells are added under it at the given element index.
     */
    @Override
    protected void addFromCombinedTable(final SampleIdentifier reportId, final Section section,
                                        final ReportStructuredTableElement structuredTable,
                                        final String sampleName, final int elementIndex) {
        final ReportTable table = structuredTable.getTable();
        final CombinedReportTableAccessor accessor =
                CombinedReportTableAccessor.forTable(table, reportId, sampleName);
        final List<? extends CombinedReportTableAccessor.CombinedReportTableRow> rows = accessor.getRows();
        for (final CombinedReportTableAccessor.CombinedReportTableRow row : rows) {
            final SampleIdentifier id = row.getSampleIdentifier();
            final List<? extends ReportTableCell> cells = row.getCells();
            addRowFromCombined(id, cells, elementIndex);
        }
    }

    @Override
    protected void addFromCombinedPlot(final Section section, final CombinedReportBoxPlot plot, final int elementIndex) {
        // Sections of other types contribute nothing.
        if (!(section instanceof VariantSubsection)) {
            return;
        }
        // The plot is treated as filtered when its first series name contains "Before", so it
        // needs at least one series. This local value goes straight to the private getTableColumns
        // overload and leaves the builder's foundFiltered field untouched.
        boolean foundFiltered = plot.getSeries(0).getName().contains("Before");
        // For a filtered TYPES plot this gives ten captions (five categories, each as Before and
        // After).
        final List<String> columns = ((VariantSubsection) section).getTableColumns(foundFiltered, elementIndex)
                .stream().map(p -> p.getCaption()).collect(Collectors.toList());
        // Maps each plot series to its element and column position by matching against these
        // captions.
        final PlotSeriesMapping plotSeriesMapping =
                SectionBuilderUtils.getElementAndColumnIndexes(elementIndex, columns, plot);
        addFromCombinedPlot(plot, plotSeriesMapping);
    }

    @Override
    public String getAlgoClassKey() {
        return "variant_statistics_report";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Create Variant Track Statistics Report");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected void addValuesFromReport(final SampleIdentifier id, final Section section) {
        if (!(section instanceof VariantSubsection)) {
            return;
        }
        // Recorded so postprocessData knows this sample's values are in before-then-after order
        // and must be interleaved.
        processedSamples.add(id);
        final VariantSubsectionEnum s = ((VariantSubsection)section).subsection;
        // The summary stores raw counts, and every other subsection stores percentages of its
        // table total.
        switch (s) {
            case SUMMARY:
                addSummary(id);
                break;
            default:
                addCounts(id, s);
                break;
        }
    }

    /**
     * The summary section consists just of counts; the last row of the types table holds the total.
     *
     * @param id      sample
     */
    protected void addSummary(final SampleIdentifier id) {
        final ReportQuerying querying = queryReport(id.getReport());
        // The summary has no table of its own; it reads the TYPES table and takes the last row of
        // each count column as the total.
        final ReportTableQuerying tableQuerying = querying.tryForTable(VariantSubsectionEnum.TYPES.elementIdentifier);
        int colIndex = 0;
        // tryForTable signals a missing table with the NULL_INSTANCE sentinel rather than null.
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            // The before total goes to index 0 and the after total to index 1. For example, a
            // before column [40, 10, 50] adds 50 at index 0.
            for (ReportTableColumnIdentifier columnIdentfier : List.of(
                    VariantTrackStatisticsReportIdentifiers.BEFORE_COUNT,
                    VariantTrackStatisticsReportIdentifiers.AFTER_COUNT)) {

                final List<Long> counts = tableQuerying.getLongColumn(columnIdentfier);
                // An empty column adds nothing, but colIndex still advances, so an after total
                // keeps index 1.
                if (!counts.isEmpty()) {
                    final Long total = counts.get(counts.size() - 1);
                    // A missing total is stored as a typed long null rather than skipped.
                    addValue(id, total == null ? NullType.LONG : total, colIndex);
                }
                colIndex++;
            }

        } else {
            // Only one null is added here, so this sample has size 1, and postprocessData pads it
            // if the data turns out to be filtered.
            addValue(id, NullType.LONG, colIndex++);
        }
    }

    /**
     * For the rest of the sections, we don't need to know the counts per sub category (e.g. indels)
     * but the proportion of each category wrt to the total.
     *
     * @param id         sample
     * @param subsection the subsection enum entry
     */
    protected void addCounts(final SampleIdentifier id, final VariantSubsectionEnum subsection) {
        final ReportQuerying querying = queryReport(id.getReport());
        // Each non-summary subsection reads the report table named by its own element identifier.
        final ReportTableQuerying tableQuerying = querying.tryForTable(subsection.elementIdentifier);
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            int colIndex = 0;
            // First pass reads the before-filter counts, second pass the after-filter counts.
            for (ReportTableColumnIdentifier columnIdentfier : List.of(
                    VariantTrackStatisticsReportIdentifiers.BEFORE_COUNT,
                    VariantTrackStatisticsReportIdentifiers.AFTER_COUNT)) {

                // The TOTAL row supplies the denominator for this pass; if that cell is absent,
                // the whole pass adds nothing.
                final ReportTableCellQuerying cell = tableQuerying
                        .tryForCell(VariantTrackStatisticsReportIdentifiers.TOTAL, columnIdentfier);
                if (cell != ReportTableCellQuerying.NULL_INSTANCE) {
                    final Long total = cell.getLong();
                    int i = 0;
                    // One value per category, in the order the enum lists its columns; each
                    // category's row is found by the column's identifier.
                    for (final TableColumnDefinition column : subsection.tableColumns) {
                        final Long count = tableQuerying
                                .forCell(CombinedReportIdentifiers.of(column.getIdentifier()),
                                         columnIdentfier).getLong();
                        // For example, a count of 30 with a total of 120 gives 25.0. A null count
                        // or a zero total yields a null instead of a percentage.
                        addValue(id, count != null && total != 0 ? 100.0 * count / total : NullType.LONG,
                                0, colIndex + i++);
                    }
                    // The next pass starts after this one's categories, so for TYPES the before
                    // values take indices 0 to 4 and the after values 5 to 9.
                    colIndex += i;
                }
            }
        } else {
            // A missing table fills the full before-and-after width with nulls; AA_CHANGES, for
            // example, gets six.
            for (int i = 0; i < 2*subsection.tableColumns.size(); i++) {
                addValue(id, NullType.LONG, i);
            }
        }
    }

    @Override
    protected SectionData postprocessData(final SectionData data, final Section section) {
        // Sections of other types and empty data pass through unchanged.
        if (!(section instanceof VariantSubsection) || data.isEmpty()) {
            return data;
        }
        final VariantSubsection s = ((VariantSubsection) section);
        // Each variant subsection has exactly one element, so any other size is rejected.
        if (data.size() != 1) {
            throw new IllegalArgumentException("Expected a data of size " + 1
                    + ", but has instead size " + data.size());
        }


        final SectionData updatedData = new SectionData(section, 1);
        final ElementData elementData = data.get(0);
        // Detection pass: a sample holding twice the column count marks the data as filtered.
        // Until the flag is set and outside dry instantiation, getTableColumns returns the unsplit
        // columns. In this class the flag is only ever set to true.
        for (SampleIdentifier id : elementData.getSamples()) {
            if (elementData.getSize(id) == 2 * s.getNumberOfColumns(0)) {
                foundFiltered = true;
                break;
            }
        }
        // Without any doubled sample the data stays in its single-column layout.
        if (!foundFiltered) {
            return data;
        }

        for (SampleIdentifier id : elementData.getSamples()) {
            final int size = elementData.getSize(id);
            // With the flag now set, the column count is read again from the subsection's current
            // columns.
            final int expectedSize = s.getNumberOfColumns(0);
            final List<ElementDataEntry> updatedValues;
            if (size == expectedSize) {
                // Samples added from reports hold [b0, b1, b2, a0, a1, a2]. Pairing index i with
                // halfSize + i yields [b0, a0, b1, a1, b2, a2], matching the Before/After pairs
                // built in getTableColumns.
                if (processedSamples.contains(id)) {
                    final int halfSize = expectedSize / 2;
                    updatedValues = IntStream.range(0, halfSize)
                            .mapToObj(i -> Stream.of(elementData.get(id, i), elementData.get(id, halfSize + i)))
                            .flatMap(st -> st).collect(Collectors.toList());
                } else {
                    // Samples from combined tables are already in column order and are copied as
                    // they are.
                    updatedValues = IntStream.range(0, elementData.getSize(id))
                            .mapToObj(index -> elementData.get(id, index)).collect(Collectors.toList());
                }
            } else {
                // Any other size is padded with long nulls up to the expected width, or cut down
                // to it. A summary sample holding one null from a missing table, for example,
                // gains a second null.
                updatedValues = IntStream.range(0, expectedSize)
                        .mapToObj(i -> i < size ? elementData.get(id, i)
                                          : ElementDataEntry.NULL_LONG)
                        .collect(Collectors.toList());
            }
            updatedData.put(0, id, updatedValues);
        }
        return updatedData;
    }

    @Override
    public List<Section> getSubsections() {
        // Builds a fresh subsection wrapper for each enum constant, in declaration order.
        return Arrays.stream(VariantSubsectionEnum.values()).map(s -> new VariantSubsection(s))
                .collect(Collectors.toList());
    }

    /**
     * The subsections. Each of them consists of a single plot and table.
     */
    private enum VariantSubsectionEnum {
        /**
         * Only this constant has its own explanation, and only it holds a raw count, stored as a
         * long rather than a decimal.
         */
        SUMMARY("Summary", "summary", VARIANTS,
                List.of(TableColumnDefinition.of("Variants (#)",
                            CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.TOTAL),
                            TableColumnValueType.LONG)),
                "Summarizes the total non-reference variants."),
        /**
         * Also the table from which addSummary takes its totals.
         */
        TYPES("Variant types", "types", VariantTrackStatisticsReportIdentifiers.TYPES,
                List.of(TableColumnDefinition.of("SNV (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.SNV),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("MNV (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.MNV),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Insertion (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.INSERTION),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Deletion (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.DELETION),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Replacement (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.REPLACEMENT),
                                TableColumnValueType.DECIMAL)
                )),
        AA_CHANGES("Amino acid changes", "aa.changes", VariantTrackStatisticsReportIdentifiers.AA_CHANGES,
                List.of(TableColumnDefinition.of("Non-exonic (%)",
                        CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.NOT_EXON),
                        TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Synonymous (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.SYNONYMOUS),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Non-synonymous (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.NON_SYNONYMOUS),
                                TableColumnValueType.DECIMAL))
        ),
        SPLICE_SITE("Splice site effect", "splice.site", VariantTrackStatisticsReportIdentifiers.SPLICE_EFFECT,
                List.of(TableColumnDefinition.of("Possible splice site disruption (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.SPLICE_DISRUPTION),
                                TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("No splice site disruption (%)",
                                CombinedReportIdentifiers.of(VariantTrackStatisticsReportIdentifiers.NO_SPLICE_DISRUPTION),
                                TableColumnValueType.DECIMAL)
                ));

        private final String caption;
        private final String key;
        /**
         * Both the report table queried for this subsection and the element identifier of its
         * section.
         */
        private final ReportElementIdentifier elementIdentifier;
        /**
         * The unsplit columns; each identifier also names the category row looked up in the report
         * table.
         */
        private final List<? extends TableColumnDefinition> tableColumns;
        private final String explanation;

        VariantSubsectionEnum(final String caption, final String key,
                              final ReportElementIdentifier elementIdentifier,
                              final List<? extends TableColumnDefinition> tableColumns,
                              final String explanation) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.explanation = explanation;
        }
        /**
         * Leaves the explanation empty, so getExplanations then returns only the filtering
         * sentence, or an empty string.
         */
        VariantSubsectionEnum(final String caption, final String key,
                              final ReportElementIdentifier elementIdentifier,
                              final List<? extends TableColumnDefinition> tableColumns) {
            this(caption, key, elementIdentifier, tableColumns, "");
        }
    }

    /**
     * An inner, non-static class, so it reads the builder's live foundFiltered flag and factory
     * input, and its column layout changes once the flag is set.
     */
    private class VariantSubsection implements Section {
        private final VariantSubsectionEnum subsection;

        private VariantSubsection(final VariantSubsectionEnum subsection) {
            this.subsection = subsection;
        }

        @Override
        public String getCaption() {
            return subsection.caption;
        }

        @Override
        public String getKey() {
            // For example, the TYPES subsection's key is KEY followed by ".types".
            return KEY + '.' + subsection.key;
        }

        @Override
        public int getNumberOfElements() {
            // A single element, which postprocessData relies on when it checks the data size.
            return 1;
        }

        @Override
        public boolean couldBePlot(final int index) {
            return true;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(final int index) {
            return subsection.elementIdentifier;
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(final int index) {
            // The public variant always uses the builder's current flag.
            return getTableColumns(VariantStatisticsSectionBuilder.this.foundFiltered, index);
        }

        private List<? extends TableColumnDefinition> getTableColumns(boolean foundFiltered, int index) {
            List<? extends TableColumnDefinition> columns = subsection.tableColumns;
            // Unsplit columns are returned unless the data is filtered or the builder is a dry
            // instantiation; in either of those cases the split layout is built.
            if (!foundFiltered && !VariantStatisticsSectionBuilder.this.getFactoryInput().isDryInstantiate()) {
                return columns;
            }
            // The result doubles the column count, with each category's Before column directly
            // followed by its After column.
            List<TableColumnDefinition> beforeAndAfter = new ArrayList<>();
            for (TableColumnDefinition column : columns) {
                final String caption = column.getCaption();
                final String identifierString = column.getIdentifier().getAsString();
                final TableColumnValueType type = column.getType();
                // The identifier string gains ".before" or ".after", and the caption is split into
                // two line-breakable parts.
                final TableColumnDefinition beforeColumn =
                        TableColumnDefinition.linebreakable(List.of("Before:", caption),
                                new ReportTableColumnIdentifier(identifierString + ".before"), type);
                final TableColumnDefinition afterColumn =
                        TableColumnDefinition.linebreakable(List.of("After:", caption),
                                new ReportTableColumnIdentifier(identifierString + ".after"), type);
                beforeAndAfter.add(beforeColumn);
                beforeAndAfter.add(afterColumn);
            }

            return beforeAndAfter;
        }

        @Override
        public String getPlotYTitle(final int index) {
            // Gives "Variants (#)" for the summary and "Variants (%)" for every percentage
            // subsection.
            return "Variants (" + (subsection.equals(VariantSubsectionEnum.SUMMARY) ? "#" : "%") + ")";
        }

        @Override
        public List<String> getExplanations(final int index, final boolean forPlot) {
            // The filtering sentence is added only once postprocessData has found filtered data;
            // the result is always a single-entry list.
            final String extra = foundFiltered ? " Variants are counted before and after filtering." : "";
            return subsection.explanation.isEmpty() ? CreateList.of(extra)
                                                    : CreateList.of(subsection.explanation + extra);
        }
    }

    /**
     * Shared by postprocessData, getTableColumns and getExplanations; it starts false and is only
     * ever set to true.
     */
    private boolean foundFiltered = false;
    /**
     * Samples whose values came from addValuesFromReport in before-then-after order;
     * postprocessData interleaves only these.
     */
    private Set<SampleIdentifier> processedSamples = new HashSet<>();
}
