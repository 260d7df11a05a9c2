/*
 * Collects fusions and unaligned-end counts for one sample and turns them into a report with three
 * sections: a summary table holding the sample name, an unaligned-ends table, and one subsection
 * per kept fusion. Callers add fusions with addFusion and may set counts with
 * setUnalignedEndsStats before calling build. build reads both fields and does not clear them, so
 * calling it again reports the same data. Each fusion subsection holds a summary table drawn from
 * its best-supported summary, an exon-connection table of at most ten summaries, and a plot. The
 * static block registers the combined-report section builder when the class is initialised.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataClcObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.clc.datatypes.report.AbstractReportElement;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.genomics.base.algo.fusion.algo.RefineFusionGenesTool.FusionSummaryStats;
import com.zalvevio.genomics.base.algo.fusion.stats.FusionGeneDetectionStats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class DetectAndRefineFusionGenesReportBuilder {

    public static void registerFusionGeneSectionBuilder() {
        // Empty method - call to ensure class is loaded and static block is executed
    }

    // Register detect and refine fusion gene section builder
    static {
        // The factory is keyed by the same REPORT identifier that build stamps on every fusion
        // report, which ties the section builder to reports made here.
        SectionBuilderRegistry.registerSectionBuilder(DetectAndRefineFusionGenesSectionBuilder::new, DetectAndRefineFusionGenesReportIdentifiers.REPORT);
    }

    /**
     * Caps the rows of each exon-connection table only. The per-fusion summary table always has
     * its full thirteen rows.
     */
    static final int MAX_NUMBER_OF_FUSIONS_IN_FUSION_TABLE = 10;
    /**
     * These four labels form the first column of the unaligned-ends table. They pair by position
     * with the row identifiers of the same names in DetectAndRefineFusionGenesReportIdentifiers.
     */
    public static final String UNALIGNED_ENDS_TOTAL = "Unaligned ends";
    public static final String UNALIGNED_ENDS_MAPPED = "Mapped unaligned ends";
    public static final String UNALIGNED_ENDS_UNMAPPED = "Unmapped unaligned ends";
    public static final String UNALIGNED_ENDS_UNUSED_BASE_BREAKPOINTS = "Discarded base breakpoints";

    /**
     * Holds only fusions that passed the PASS check in addFusion, in the order they were added.
     * That order becomes the order of the fusion subsections.
     */
    private final List<FusionReportInfo> fusions;
    private final String sampleName;

    // Null until set via setUnalignedEndsStats
    private FusionGeneDetectionStats stats;

    public DetectAndRefineFusionGenesReportBuilder(final String sampleName) {
        this.fusions = new ArrayList<>();
        this.sampleName = sampleName;
    }

    /**
     * The three sections are built fresh on each call and always appear in the order summary,
     * unaligned ends, fusions. The rename sits between a start and an end of the no-undo block,
     * and the two calls must stay paired.
     */
    public SimpleReport build() {
        final ReportElement summarySection = createSummarySection();
        final ReportElement unalignedEndsSection = createUnalignedEndsSection();
        final ReportElement fusionSection = createFusionsSection();

        final SimpleReport fusionReport = new SimpleReport(DetectAndRefineFusionGenesReportIdentifiers.REPORT, List.of(summarySection, unalignedEndsSection, fusionSection), "Detect_Refine_Fusion_Genes", "ZalveVioHelp");
        fusionReport.startNoUndoBlock();
        fusionReport.setName(AlgoOutputNamingTools.createRetaggedName(sampleName, "Fusion report"));
        fusionReport.endNoUndoBlock();

        return fusionReport;
    }

    /**
     * A fusion with no PASS summary, including one with an empty summary list, is silently
     * dropped. The list is stored by reference, so later changes to it show up in the next build.
     */
    public void addFusion(FusionDataObject fusionDataObject, List<FusionSummaryStats> allFusionSummaryStats) {
        if (hasAtLeastOnePassedFusion(allFusionSummaryStats)) {
            fusions.add(new FusionReportInfo(fusionDataObject, allFusionSummaryStats));
        }
    }

    /**
     * A later call replaces the earlier stats. Passing null, or never calling this, leaves the
     * unaligned-ends section as a caption with no table.
     */
    public void setUnalignedEndsStats(FusionGeneDetectionStats stats) {
        this.stats = stats;
    }

    private ReportElement createSummarySection() {
        final List<List<Object>> rows = List.of(
                List.of("Sample name", sampleName));

        // The table has no element identifier. The first column header is blank because that
        // column holds the row labels.
        final ReportStructuredTableElement table = ReportStructuredTableElement.builder(null, rows)
                .withColumnIdentifiers(List.of(CombinedReportIdentifiers.ID, CombinedReportIdentifiers.VALUE))
                .withColumnNames(List.of("", "Value"))
                .build();

        final ReportCompositeElement section = new ReportCompositeElement();
        section.addReportElement(table);
        section.setCaption("Summary");
        return section;
    }

    private ReportElement createUnalignedEndsSection() {
        final ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption("Unaligned Ends");

        // Without stats the section is left without a table.
        if (stats != null) {
            final int unalignedEndsCount = stats.getUnalignedEndsCount();
            final int mappedUnalignedEndsCount = stats.getMappedUnalignedEndsCount();
            // The unmapped count is derived rather than read from the stats. For example, 120
            // total and 85 mapped gives 35. No check is made, so a mapped count above the total
            // yields a negative row.
            final int unmappedUnalignedEndsCount = unalignedEndsCount - mappedUnalignedEndsCount;
            final int unusedBaseBreakPointCount = stats.getUnusedBaseBreakPointCount();
            final List<List<Object>> rows = List.of(
                    List.of(UNALIGNED_ENDS_TOTAL, unalignedEndsCount),
                    List.of(UNALIGNED_ENDS_MAPPED, mappedUnalignedEndsCount),
                    List.of(UNALIGNED_ENDS_UNMAPPED, unmappedUnalignedEndsCount),
                    List.of(UNALIGNED_ENDS_UNUSED_BASE_BREAKPOINTS, unusedBaseBreakPointCount));

            // Must keep the same order and length (four) as rows, because identifiers are matched
            // to rows by position.
            final List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                    DetectAndRefineFusionGenesReportIdentifiers.UNALIGNED_ENDS_TOTAL,
                    DetectAndRefineFusionGenesReportIdentifiers.UNALIGNED_ENDS_MAPPED,
                    DetectAndRefineFusionGenesReportIdentifiers.UNALIGNED_ENDS_UNMAPPED,
                    DetectAndRefineFusionGenesReportIdentifiers.UNALIGNED_ENDS_UNUSED_BASE_BREAKPOINTS);

            final ReportElement unalignedEnds = ReportStructuredTableElement.builder(DetectAndRefineFusionGenesReportIdentifiers.UNALIGNED_ENDS, rows)
                    .withColumnIdentifiers(List.of(CombinedReportIdentifiers.ID, CombinedReportIdentifiers.VALUE))
                    .withRowIdentifiers(rowIdentifiers)
                    .build();

            section.addReportElement(unalignedEnds);
        }
        return section;
    }

    /**
     * A summary counts as passed only when its filter list has exactly one entry equal to "PASS",
     * and the match is case-sensitive. For example, ["PASS", "LowQual"] or an empty list does not
     * count. The method stops at the first match.
     */
    private boolean hasAtLeastOnePassedFusion(List<FusionSummaryStats> allFusionSummaryStats) {
        for (final FusionSummaryStats fusionSummaryStats : allFusionSummaryStats) {
            final List<String> filterValue = fusionSummaryStats.getFilter();
            if (filterValue.size() == 1 && filterValue.get(0).equals("PASS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no kept fusions this still returns a captioned "Fusions" section, just with no
     * children.
     */
    private ReportElement createFusionsSection() {
        final ReportCompositeElement fusionsSection = new ReportCompositeElement();
        fusionsSection.setCaption("Fusions");

        for (final FusionReportInfo fusion : fusions) {
            final ReportElement section = createFusionOverviewSection(fusion);
            fusionsSection.addReportElement(section);
        }

        return fusionsSection;
    }

    /**
     * The caption is the gene pair name from getFusionName. The children are added in a fixed
     * order: summary table, exon-connection table, plot.
     */
    private ReportElement createFusionOverviewSection(final FusionReportInfo fusionReportInfo) {
        final ReportCompositeElement fusionOverviewSection = new ReportCompositeElement();

        fusionOverviewSection.setCaption(fusionReportInfo.getFusionName());
        fusionOverviewSection.addReportElement(createFusionSummaryTable(fusionReportInfo));
        fusionOverviewSection.addReportElement(createExonConnectionTable(fusionReportInfo));
        fusionOverviewSection.addReportElement(createFusionPlotGraphicsElement(fusionReportInfo));
        return fusionOverviewSection;
    }

    private static ReportGraphicsElement createFusionPlotGraphicsElement(final FusionReportInfo fusionReportInfo) {
        // The plot wraps the same FusionDataObject whose gene and chromosome names fill the
        // summary table.
        return new ReportGraphicsElement(AbstractReportElement.NO_IDENTIFIER, new FusionDataClcObject(fusionReportInfo.fusionDataObject));
    }

    /**
     * The identifier is EXON_CONNECTION plus the fusion name, which is what the section builder's
     * partial query looks for. Two fusions with the same gene pair therefore get the same
     * identifier. The four column names and identifiers line up with the four values in each row.
     * The table can be empty when no summary has fusion crossing reads.
     */
    private ReportStructuredTableElement createExonConnectionTable(final FusionReportInfo fusionReportInfo) {
        final List<List<Object>> tableRows = getFusionTableRowsFromSummary(fusionReportInfo.allFusionSummaryStats);
        final List<String> columnNames = List.of("5' position", "3' position", "Translocation Name", "Count");
        final List<ReportTableColumnIdentifier> columnIdentifiers = List.of(DetectAndRefineFusionGenesReportIdentifiers.FIVE_PRIME_POSITION, DetectAndRefineFusionGenesReportIdentifiers.THREE_PRIME_POSITION, DetectAndRefineFusionGenesReportIdentifiers.HGVS_NAME, DetectAndRefineFusionGenesReportIdentifiers.CONNECTION_COUNT);
        final ReportElementIdentifier id = DetectAndRefineFusionGenesReportIdentifiers.getExonConnectionId(fusionReportInfo);
        return ReportStructuredTableElement.builder(id, tableRows)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .build();
    }

    /**
     * Gene, chromosome and transcript rows come from the fusion data object. The statistics rows
     * come from the summary with the most fusion crossing reads, chosen from all summaries, not
     * only the PASS ones. The thirteen row identifiers pair with the thirteen rows by position.
     */
    private static ReportStructuredTableElement createFusionSummaryTable(final FusionReportInfo fusionReportInfo) {
        final String fusionName = fusionReportInfo.getFusionName();
        final FusionSummaryStats mainFusion = getBestSupportedFusion(fusionReportInfo.allFusionSummaryStats);
        final FusionDataObject fusionDataObject = fusionReportInfo.fusionDataObject;
        final List<List<Object>> table = List.of(
                List.of("Fusion name", fusionName),
                List.of("5' gene", fusionDataObject.getFivePrimeGeneName()),
                List.of("5' chromosome", fusionDataObject.getFivePrimeChromosomeName()),
                List.of("3' gene", fusionDataObject.getThreePrimeGeneName()),
                List.of("3' chromosome", fusionDataObject.getThreePrimeChromosomeName()),
                List.of("Reported transcript 5'", fusionDataObject.getFivePrimeTranscriptName()),
                List.of("Reported transcript 3'", fusionDataObject.getThreePrimeTranscriptName()),
                List.of("Translocation name", mainFusion.getHgvsName()),
                List.of("P-value", mainFusion.getpValue()),
                List.of("Z-score", mainFusion.getzScore()),
                List.of("Fusion crossing reads", mainFusion.getFusionCrossingSupportingReads()),
                List.of("5' read coverage", mainFusion.getFivePrimeReadCoverage()),
                List.of("3' read coverage", mainFusion.getThreePrimeReadCoverage())
        );
        final List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                DetectAndRefineFusionGenesReportIdentifiers.FUSION_NAME,
                DetectAndRefineFusionGenesReportIdentifiers.GENE_NAME_5P,
                DetectAndRefineFusionGenesReportIdentifiers.CHROMOSOME_5P,
                DetectAndRefineFusionGenesReportIdentifiers.GENE_NAME_3P,
                DetectAndRefineFusionGenesReportIdentifiers.CHROMOSOME_3P,
                DetectAndRefineFusionGenesReportIdentifiers.TRANSCRIPT_NAME_5P,
                DetectAndRefineFusionGenesReportIdentifiers.TRANSCRIPT_NAME_3P,
                DetectAndRefineFusionGenesReportIdentifiers.FUSION_ID_HGVS,
                DetectAndRefineFusionGenesReportIdentifiers.P_VALUE,
                DetectAndRefineFusionGenesReportIdentifiers.Z_SCORE,
                DetectAndRefineFusionGenesReportIdentifiers.FUSION_CROSSING_READS,
                DetectAndRefineFusionGenesReportIdentifiers.READ_COVERAGE_5P,
                DetectAndRefineFusionGenesReportIdentifiers.READ_COVERAGE_3P
        );
        return ReportStructuredTableElement.builder(null, table)
                .withRowIdentifiers(rowIdentifiers)
                .build();
    }

    private static FusionSummaryStats getBestSupportedFusion(final List<FusionSummaryStats> allFusionSummaryStats) {
        // The list is never empty here because addFusion rejects lists without a PASS entry, so
        // get() always finds a value.
        return allFusionSummaryStats.stream().max(COMPARE_FUSION_SUMMARY_STATS_BY_FUSION_CROSSING_READS).get();
    }

    private static final Comparator<FusionSummaryStats> COMPARE_FUSION_SUMMARY_STATS_BY_FUSION_CROSSING_READS = Comparator.comparingInt(FusionSummaryStats::getFusionCrossingSupportingReads);

    /**
     * First drops summaries with zero fusion crossing reads. It then sorts the rest by reads,
     * highest first; List.sort is stable, so ties keep their input order. Finally it keeps the
     * first ten. For example, 14 summaries with 2 at zero reads leaves 12, and rows are made for
     * the top 10.
     */
    private static List<List<Object>> getFusionTableRowsFromSummary(final List<FusionSummaryStats> allFusionSummaries) {
        // Filter out fusions with no fusion crossing reads
        final List<FusionSummaryStats> fusionSummariesFilteredAndSorted = allFusionSummaries.stream()
                .filter(summary -> summary.getFusionCrossingSupportingReads() > 0)
                .collect(Collectors.toList());

        // Sort fusion transcripts by descending fusion crossing supporting reads
        fusionSummariesFilteredAndSorted.sort(COMPARE_FUSION_SUMMARY_STATS_BY_FUSION_CROSSING_READS.reversed());

        // Maximum MAX_NUMBER_OF_FUSIONS_IN_FUSION_TABLE rows
        final List<List<Object>> tableRows = new ArrayList<>();
        // Taking the minimum keeps subList within bounds when fewer than ten summaries remain,
        // including none.
        final int numberOfRows = Math.min(fusionSummariesFilteredAndSorted.size(), MAX_NUMBER_OF_FUSIONS_IN_FUSION_TABLE);

        for (final FusionSummaryStats fusionSummaryStats : fusionSummariesFilteredAndSorted.subList(0, numberOfRows)) {
            tableRows.add(List.of(
                    fusionSummaryStats.getFivePrimePos(),
                    fusionSummaryStats.getThreePrimePos(),
                    fusionSummaryStats.getHgvsName(),
                    fusionSummaryStats.getFusionCrossingSupportingReads()));
        }

        return tableRows;
    }

    /**
     * Pairs a fusion's data object with its full summary list. The fields have package access and
     * are read directly by the builder and by the identifier class.
     */
    static class FusionReportInfo {
        FusionDataObject fusionDataObject;
        List<FusionSummaryStats> allFusionSummaryStats;

        FusionReportInfo(final FusionDataObject fusionDataObject, final List<FusionSummaryStats> allFusionSummaryStats) {
            this.fusionDataObject = fusionDataObject;
            this.allFusionSummaryStats = allFusionSummaryStats;
        }

        /**
         * For a 5' gene "A" and a 3' gene "B" this gives "A-B". The same string is the subsection
         * caption and the suffix of the exon-connection table identifier.
         */
        String getFusionName() {
            return fusionDataObject.getFivePrimeGeneName() + "-" + fusionDataObject.getThreePrimeGeneName();
        }
    }
}
