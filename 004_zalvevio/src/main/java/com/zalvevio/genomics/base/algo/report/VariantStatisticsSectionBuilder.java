/*
 * Builds the "Variants" report section from variant statistics reports, with one subsection per
 * VariantCategory. The subsections are a total variant count and percentage breakdowns by variant
 * type, amino acid change and splice site effect. VariantCategory holds fixed captions, element
 * identifiers and columns. VariantCategorySection wraps one category and, being an inner class,
 * reads the builder's hasBeforeAfter flag to decide whether each column is split into before and
 * after filtering. addValuesFromReport reads counts per sample and records the sample in
 * samplesSeen; postprocessData then detects before/after data, sets the flag and reorders
 * report-read values to fit the split columns.
 */
package com.zalvevio.genomics.base.algo.report;

import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.AA_CHANGES_ELEMENT;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.AFTER_COUNT_COLUMN;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.BEFORE_COUNT_COLUMN;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.DELETION_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.INSERTION_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.MNV_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.NONSYN_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.NOT_EXON_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.NO_SPLICE_DISRUPTION_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.REPLACEMENT_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.SNV_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.SPLICE_DISRUPTION_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.SPLICE_SITE_EFFECT_ELEMENT;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.SYN_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.TOTAL_ROW;
import static com.zalvevio.genomics.base.algo.VariantStatisticsIds.TYPES_ELEMENT;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.ElementData;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.api.genomics.base.report.SectionData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class VariantStatisticsSectionBuilder extends SectionBuilder {

    /**
     * Static layout of each subsection: caption, key suffix, report element, table columns and an
     * optional explanation. Column identifiers are made from row identifiers of the source tables
     * with CombinedReportIdentifiers.of, and addCategoryValues converts them back the same way to
     * find each row.
     */
    private enum VariantCategory {
        SUMMARY(
            "Summary",
            "summary",
            combinedVariantsId,
            List.of(Pair.of("Variants (#)", CombinedReportIdentifiers.of(TOTAL_ROW))),
            "Summarizes the total non-reference variants."
        ),
        TYPES(
            "Variant types",
            "types",
            TYPES_ELEMENT,
            List.of(
                    Pair.of("SNV (%)", CombinedReportIdentifiers.of(SNV_ROW)),
                    Pair.of("MNV (%)", CombinedReportIdentifiers.of(MNV_ROW)),
                    Pair.of("Insertion (%)", CombinedReportIdentifiers.of(INSERTION_ROW)),
                    Pair.of("Deletion (%)", CombinedReportIdentifiers.of(DELETION_ROW)),
                    Pair.of("Replacement (%)", CombinedReportIdentifiers.of(REPLACEMENT_ROW))
            )
        ),
        AA_CHANGES(
            "Amino acid changes",
            "aa.changes",
            AA_CHANGES_ELEMENT,
            List.of(
                    Pair.of("Non-exonic (%)", CombinedReportIdentifiers.of(NOT_EXON_ROW)),
                    Pair.of("Synonymous (%)", CombinedReportIdentifiers.of(SYN_ROW)),
                    Pair.of("Non-synonymous (%)", CombinedReportIdentifiers.of(NONSYN_ROW))
            )
        ),
        SPLICE_SITE(
            "Splice site effect",
            "splice.site",
            SPLICE_SITE_EFFECT_ELEMENT,
            List.of(
                    Pair.of("Possible splice site disruption (%)", CombinedReportIdentifiers.of(SPLICE_DISRUPTION_ROW)),
                    Pair.of("No splice site disruption (%)", CombinedReportIdentifiers.of(NO_SPLICE_DISRUPTION_ROW))
            )
        );

        private final String caption;
        private final String keySuffix;
        private final ReportElementIdentifier elementId;
        private final List<Pair<String, ReportTableColumnIdentifier>> columns;
        private final String explanation;

        VariantCategory(String caption,
                String keySuffix,
                ReportElementIdentifier elementId,
                List<Pair<String, ReportTableColumnIdentifier>> columns,
                String explanation) {
            this.caption = caption;
            this.keySuffix = keySuffix;
            this.elementId = elementId;
            this.columns = columns;
            this.explanation = explanation;
        }

        /**
         * Without an explanation the empty string is stored, and getExplanations then shows only
         * the before/after note.
         */
        VariantCategory(String caption,
                String keySuffix,
                ReportElementIdentifier elementId,
                List<Pair<String, ReportTableColumnIdentifier>> columns) {
            this(caption, keySuffix, elementId, columns, "");
        }
    }

    /**
     * Adapter from a VariantCategory to the Section interface. Every category has exactly one
     * element, so the element indexes passed in are not used.
     */
    private class VariantCategorySection implements Section {
        private final VariantCategory category;

        private VariantCategorySection(VariantCategory category) {
            this.category = category;
        }

        @Override
        public String getCaption() {
            return category.caption;
        }

        @Override
        public String getKey() {
            return "qiagen.gxwb.variant.track.statistics.section." + category.keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            return 1;
        }

        @Override
        public boolean couldBePlot(int element) {
            return true;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int element) {
            return category.elementId;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int element) {
            // Uses the builder-wide hasBeforeAfter, so the returned columns change once
            // postprocessData has set the flag.
            return columnsFor(hasBeforeAfter, element);
        }

        /**
         * With before/after, each category column becomes two adjacent columns, "Before" then
         * "After", with ".before" and ".after" appended to the identifier; the three amino acid
         * columns thus become six. Otherwise the category columns are returned unchanged.
         */
        private List<Pair<String, ReportTableColumnIdentifier>> columnsFor(boolean hasBeforeAfter, int element) {
            List<Pair<String, ReportTableColumnIdentifier>> columns = category.columns;
            if (hasBeforeAfter) {
                columns = columns.stream().flatMap(column ->
                        Stream.of(
                                Pair.of("Before: \n" + column.left(), new ReportTableColumnIdentifier(column.right().getAsString() + ".before")),
                                Pair.of("After: \n" + column.left(), new ReportTableColumnIdentifier(column.right().getAsString() + ".after"))
                        )).collect(Collectors.toList());
            }
            return columns;
        }

        @Override
        public String getPlotYTitle(int element) {
            // SUMMARY plots a count and the other categories plot percentages.
            return "Variants (" + (category.equals(VariantCategory.SUMMARY) ? "#" : "%") + ")";
        }

        @Override
        public List<String> getExplanations(int element, boolean hasReports) {
            // The leading space lets this note be appended directly to a category explanation.
            // With no explanation the list holds only this note, which is the empty string when
            // there is no before/after data.
            String beforeAfter = hasBeforeAfter ? " Variants are counted before and after filtering." : "";
            return category.explanation.isEmpty() ? CreateList.of(beforeAfter) : CreateList.of(category.explanation + beforeAfter);
        }
    }

    private static final ReportElementIdentifier combinedVariantsId = new ReportElementIdentifier("combined.variants");

    /**
     * Set by postprocessData once any sample has twice as many values as columns. It is never
     * reset, so from then on it applies to every later call on this builder.
     */
    private boolean hasBeforeAfter = false;
    /**
     * Samples whose values came from addValuesFromReport; postprocessData reorders only their
     * values.
     */
    private Set<SampleIdentifier> samplesSeen = new HashSet<>();

    public VariantStatisticsSectionBuilder(ReportElementContainerBuilder parentBuilder,
            boolean includeSubSections,
            boolean hasPlotSize,
            boolean hasTableSize) {
        super(parentBuilder, includeSubSections, hasPlotSize, hasTableSize);
    }

    @Override
    protected void addFromCombinedPlot(Section section, CombinedReportBoxPlot combinedPlot, int element) {
        if (!(section instanceof VariantCategorySection)) {
            return;
        }
        VariantCategorySection withColumns = (VariantCategorySection) section;
        boolean hasBeforeAfter = combinedPlot.getSeries(0).getName().contains("Before");
        addFromCombinedPlot(combinedPlot, SectionBuilderUtils.getElementAndColumnIndexes(
                element,
                withColumns.columnsFor(hasBeforeAfter, element).stream().map(Pair::left).collect(Collectors.toList()),
                combinedPlot
        ));
    }

    @Override
    public String getCaption() {
        return "Variants";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.variant.track.statistics.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier sampleId, Section section) {
        if (!(section instanceof VariantCategorySection)) {
            return;
        }
        samplesSeen.add(sampleId);
        VariantCategory category = ((VariantCategorySection) section).category;
        switch (category) {
        case SUMMARY:
            addSummaryValues(sampleId);
            break;
        default:
            addCategoryValues(sampleId, category);
        }
    }

    /**
     * Reads the variant types table, not a separate summary element, and takes the last entry of
     * the before and after count columns as this sample's counts.
     */
    protected void addSummaryValues(SampleIdentifier sampleId) {
        ReportTableQuerying summary = ReportQuerying.forReport(sampleId.getReport()).tryForTable(TYPES_ELEMENT);
        int column = 0;
        if (summary != ReportTableQuerying.NULL_INSTANCE) {
            // column advances for both count columns even when one is empty, so an after count
            // always lands in column 1: with only after counts, column 0 stays unset and column 1
            // gets the value. A null entry is written as a null long.
            for (ReportTableColumnIdentifier countColumn : List.of(BEFORE_COUNT_COLUMN, AFTER_COUNT_COLUMN)) {
                List<Long> counts = summary.getLongColumn(countColumn);
                if (!counts.isEmpty()) {
                    Long count = counts.get(counts.size() - 1);
                    addValue(sampleId, count != null ? count : NullType.LONG, column);
                }
                column++;
            }
        } else {
            // With no table, a single null count is written.
            addValue(sampleId, NullType.LONG, column++);
        }
    }

    /**
     * Handles each count column in turn, before then after, but only when its TOTAL_ROW cell
     * exists. For each, it writes one percentage per category column into element 0, so with both
     * counts the values run all before percentages, then all after percentages.
     */
    protected void addCategoryValues(SampleIdentifier sampleId, VariantCategory category) {
        ReportTableQuerying categoryTable = ReportQuerying.forReport(sampleId.getReport()).tryForTable(category.elementId);
        if (categoryTable != ReportTableQuerying.NULL_INSTANCE) {
            int column = 0;
            for (ReportTableColumnIdentifier countColumn : List.of(BEFORE_COUNT_COLUMN, AFTER_COUNT_COLUMN)) {
                ReportTableCellQuerying summaryCell = categoryTable.tryForCell(TOTAL_ROW, countColumn);
                if (summaryCell != ReportTableCellQuerying.NULL_INSTANCE) {
                    Long total = summaryCell.getLong();
                    for (Pair<String, ReportTableColumnIdentifier> categoryColumn : category.columns) {
                        Long count = categoryTable.forCell(CombinedReportIdentifiers.of(categoryColumn.right()), countColumn).getLong();
                        // A row count of 25 out of a total of 200 gives 100.0*25/200 = 12.5; a
                        // missing count or a zero total gives a null value instead of dividing.
                        Object percentage = (count == null || total == 0) ? NullType.LONG : (100.0 * count / total);
                        addValue(sampleId, percentage, 0, column++);
                    }
                }
            }
        } else {
            // Without the table, one null per category column fills the row.
            for (int i = 0; i < category.columns.size(); i++) {
                addValue(sampleId, NullType.LONG, i);
            }
        }
    }

    @Override
    protected SectionData postprocessData(SectionData data, Section section) {
        if (!(section instanceof VariantCategorySection) || data.isEmpty()) {
            return data;
        }
        VariantCategorySection variantSection = (VariantCategorySection) section;
        // These sections have one element each, so data with any other element count is rejected.
        if (data.size() != 1) {
            throw new IllegalArgumentException("Expected a data of size 1, but has instead size " + data.size());
        }
        // New data holding the section's single element; the incoming data object is not modified.
        SectionData alignedData = new SectionData(section, 1);
        ElementData elementData = data.get(0);
        for (SampleIdentifier sample : elementData.getSamples()) {
            // A sample with twice as many values as the category has columns carries both before
            // and after values.
            if (elementData.getSize(sample) == 2 * variantSection.getNumberOfColumns(0)) {
                // Found before-after
                hasBeforeAfter = true;
                break;
            }
        }
        // Single-count data needs no reordering and is returned as it is.
        if (!hasBeforeAfter) {
            return data;
        }
        for (SampleIdentifier sample : elementData.getSamples()) {
            List sampleData;
            int sampleSize = elementData.getSize(sample);
            int columnSize = variantSection.getNumberOfColumns(0);
            // A sample whose size differs from columnSize is padded with null triples up to
            // columnSize, or cut off there.
            if (sampleSize != columnSize) {
                sampleData = IntStream.range(0, columnSize)
                        .mapToObj(i -> i < sampleSize
                            ? elementData.get(sample, i)
                            : Triple.of(NullType.LONG, null, false)
                        ).collect(Collectors.toList());
            } else if (samplesSeen.contains(sample)) {
                // Report-read values are stored as all before values, then all after values.
                // Pairing index i with halfSize + i interleaves them, so [b1, b2, a1, a2] becomes
                // [b1, a1, b2, a2], matching the Before/After column pairs.
                int halfSize = columnSize / 2;
                sampleData = IntStream.range(0, halfSize).mapToObj(i ->
                        Stream.of(
                                elementData.get(sample, i),
                                elementData.get(sample, halfSize + i)
                        )
                    ).flatMap(i -> i)
                        .collect(Collectors.toList());
            } else {
                // Sample not read from a report: keep its data as it is
                sampleData = IntStream.range(0, elementData.getSize(sample))
                        .mapToObj(i -> elementData.get(sample, i)).collect(Collectors.toList());
            }
            alignedData.put(0, sample, sampleData);
        }
        return alignedData;
    }

    @Override
    public List<Section> getSubsections() {
        // One section wrapper per category, in declaration order, created anew on every call.
        List<Section> subsections = Arrays.stream(VariantCategory.values())
                .map(VariantCategorySection::new).collect(Collectors.toList());
        return subsections;
    }

}
