/*
 * Gathers per-reference statistics while a structural-variant or coverage analysis runs, then
 * turns them into a report with summary, reference, signature and variant tables and histograms.
 * The caller registers each reference with startChromosome and then passes that reference's
 * signatures and variants through the add overloads, which write into the most recently registered
 * reference, so startChromosome must come first. Inter-chromosomal variants are indexed by
 * reference position in the registration list, so they are added once the references are known.
 * The analysis type chooses the row and column identifiers and whether the variant sections are
 * built, and a dummy builder accepts every call without producing report content.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.InterChromosomalVariant;
import com.zalvevio.api.base.algo.structuralvariation.ReadCountInfo;
import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.StructuralVariant;
import com.zalvevio.api.base.algo.structuralvariation.VariantList;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.CutOffCalculator;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleLong;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Callback contract used during the analysis: per-reference data goes in through startChromosome,
 * the add overloads and addCutoffInfo, and the report is built later from what was collected.
 */
public abstract class StructuralVariantReportBuilder extends AbstractReportCalculator {

    /**
     * Registers the next reference; longReadCount is the number of its reads that were discarded
     * for length, reported separately from the total read count.
     */
    public abstract void startChromosome(SymbolSource main, MatchList matchList, long longReadCount);

    public abstract void add(VariantList result);

    public abstract void add(List<InterChromosomalVariant> interChromosomalVariants);

    public abstract void add(SignatureList result);

    public abstract void endChromosome();

    /**
     * Reports how many reads a feature type's cut-off calculation used; in the builder below a
     * size of zero or less leaves the signature statistics untouched.
     */
    public abstract void addCutoffInfo(StructuralVariantFeatureTypes type, int size, CutOffCalculator sub,
            boolean signModel);

    /**
     * The algo is attached to every plot's history entry, and the analysis type selects between
     * the structural-variant and coverage identifier sets.
     */
    public static StructuralVariantReportBuilder createReportBuilder(Algo algo, SignatureFinderInterpreter.AnalysisType type) {
        return new StructuralVariantReportBuilderImpl(algo, type);
    }

    /**
     * Every callback is a no-op, createReportElements yields an immutable empty list, and
     * createReport returns null, so analysis code can call the builder unconditionally when no
     * report is wanted.
     */
    public static StructuralVariantReportBuilder createDummyReportBuilder() {
        return new StructuralVariantReportBuilder() {

            @Override
            protected Report createReport(List<ReportElement> elements) throws InterruptedException {
                return null;
            }

            @Override
            protected List<ReportElement> createReportElements() throws InterruptedException {
                return Collections.emptyList();
            }

            @Override
            public void addCutoffInfo(StructuralVariantFeatureTypes type, int size, CutOffCalculator sub,
                    boolean signModel) {

            }

            @Override
            public void startChromosome(SymbolSource main, MatchList matchList, long longRCount) {
            }

            @Override
            public void endChromosome() {
            }

            @Override
            public void add(SignatureList result) {
            }

            @Override
            public void add(VariantList result) {
            }

            @Override
            public void add(List<InterChromosomalVariant> interChromosomalVariants) {
            }

        };
    }

    /**
     * Stateful collector: all fields below are filled by the callbacks and read only when the
     * report elements are created, so one instance serves one analysis run.
     */
    private static class StructuralVariantReportBuilderImpl extends StructuralVariantReportBuilder {

        /**
         * Passed to SimpleReport together with the identifier set chosen by the analysis type.
         */
        private static final String REPORT_ID = "structural_variants_indels_report";
        private final Algo algo;
        /**
         * Caps the per-reference rows in the references table; the Total row is added on top and
         * still sums over every reference.
         */
        private static final int INPUT_TABLE_LIMIT = 100;
        /**
         * One entry per startChromosome call, in call order; an entry's index is the chromosome
         * index used by interCounts and getPosition.
         */
        private final List<ReferenceInfo> input = new ArrayList<>();
        /**
         * EnumMap, so the signature table and histograms list feature types in enum declaration
         * order; entries are created lazily by getSignatureInfo.
         */
        private final EnumMap<StructuralVariantFeatureTypes, SignatureInfo> signatures = new EnumMap<>(
                StructuralVariantFeatureTypes.class);

        private final VariantInfo variants = new VariantInfo();
        private final SignatureFinderInterpreter.AnalysisType type;
        /**
         * Stays null until the inter-chromosomal add is called, which keeps the inter-chromosomal
         * section out of the report.
         */
        private int[] interCounts;
        /**
         * One point per linkage pair, holding the two breakpoints' positions on the concatenated
         * reference coordinate axis.
         */
        private DoubleLong[] points;

        // ************************************************* 
        // Constructors
        // ************************************************* 
        private StructuralVariantReportBuilderImpl(Algo algo, SignatureFinderInterpreter.AnalysisType type) {
            this.algo = algo;
            this.type = type;
        }

        @Override
        protected Report createReport(List<ReportElement> elements) throws InterruptedException {
            // The identifier set must match the one used by the tables, so both follow the same
            // type test.
            return new SimpleReport(type == SignatureFinderInterpreter.AnalysisType.SV ? StructuralVariantReportIdentifiers.REPORT : CoverageAnalysisReportIdentifiers.REPORT,
                    elements, REPORT_ID, null);
        }

        @Override
        protected List<ReportElement> createReportElements() throws InterruptedException {
            // Summary and reference and signature tables are built for both analysis types; the
            // complexity and unaligned-length histograms, variant table and inter-chromosomal
            // section only for SV.
            List<ReportElement> elements = new ArrayList<>();
            elements.add(createSummary());

            ReadCountInfo readCountInfo = calculateReadCountInfo();

            // The read-count info is in percent (0 to 100), so 0.25 means a quarter of a percent:
            // 3 discarded of 1000 reads gives 0.3 and a warning. With no reads at all the ratio is
            // NaN and the comparison is false, so no warning appears.
            if (readCountInfo.getPercentLongReads() > 0.25) {
                elements.add(new ReportTextElement("Warning: "
                        + String.format("%.1f", readCountInfo.getPercentLongReads())
                        + "% of reads have been removed because they are longer than 5000bp"));
            }

            elements.add(createInputTable());
            elements.add(createSignatureTable());

            if (type == SignatureFinderInterpreter.AnalysisType.SV) {
                elements.add(createComplixityHistogram());
                elements.add(createUnalignedLengthHistogram());
                elements.add(createVariantTable());

                //add if both inter chr variants and input references are defined
                if (input.size() > 0 && interCounts != null) {
                    elements.add(createInterVariants());
                }
            }

            return elements;
        }

        /**
         * Only breakpoint feature types that had reads used by the cut-off step contribute; each
         * contributes its log10-complexity distribution under the type's name.
         */
        private ReportElement createComplixityHistogram() {

            List<FrequencyDistribution> list = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (Map.Entry<StructuralVariantFeatureTypes, SignatureInfo> sign : signatures.entrySet()) {
                if (sign.getKey().isBreakpoint() && sign.getValue().countUsed > 0) {
                    list.add(sign.getValue().complexity);
                    titles.add(sign.getKey().getName());
                }
            }

            ReportCompositeElement rce = new ReportCompositeElement();
            boolean hasNonEmptyFD = false;
            // A selected type can still have an empty distribution, so the plot is only built if
            // at least one has data; otherwise a captioned message replaces it.
            for (FrequencyDistribution fd : list) {
                if (!fd.isEmpty()) {
                    hasNonEmptyFD = true;
                }
            }
            if (!hasNonEmptyFD) {
                rce.setCaption("Sequence complexity breakpoints");
                rce.addReportElement(new ReportStringElement("No breakpoints found."));
                return rce;
            }

            Plot plot = createHistogram(list, titles, "Sequence complexity breakpoints", "log(complexity)",
                    "# breakpoints");
            rce.addReportElement(new ReportGraphicsElement(plot));

            return rce;
        }

        /**
         * Same selection and empty handling as the complexity histogram, but over the
         * unaligned-end lengths, which only hold lengths above zero.
         */
        private ReportElement createUnalignedLengthHistogram() {

            List<FrequencyDistribution> list = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (Map.Entry<StructuralVariantFeatureTypes, SignatureInfo> sign : signatures.entrySet()) {
                if (sign.getKey().isBreakpoint() && sign.getValue().countUsed > 0) {
                    list.add(sign.getValue().unalignedEnd);
                    titles.add(sign.getKey().getName());
                }
            }

            ReportCompositeElement rce = new ReportCompositeElement();
            boolean hasNonEmptyFD = false;
            for (FrequencyDistribution fd : list) {
                if (!fd.isEmpty()) {
                    hasNonEmptyFD = true;
                }
            }
            if (!hasNonEmptyFD) {
                rce.setCaption("Length unaligned end breakpoints");
                rce.addReportElement(new ReportStringElement("No breakpoints found."));
                return rce;
            }

            Plot plot = createHistogram(list, titles, "Length unaligned end breakpoints", "length (bp)",
                    "# breakpoints");
            rce.addReportElement(new ReportGraphicsElement(plot));

            return rce;
        }

        @Override
        public void addCutoffInfo(StructuralVariantFeatureTypes type, int size, CutOffCalculator sub, boolean signModel) {
            if (size > 0) {
                SignatureInfo info = getSignatureInfo(type);
                info.countUsed += size;
            }
        }

        /**
         * Get-or-create, so the first signature or cut-off report for a type adds its row to the
         * signature table.
         */
        private SignatureInfo getSignatureInfo(StructuralVariantFeatureTypes type) {
            SignatureInfo info = signatures.get(type);
            if (info == null) {
                info = new SignatureInfo();
                signatures.put(type, info);
            }
            return info;
        }

        @Override
        public void startChromosome(SymbolSource main, MatchList matchList, long longReadCount) {
            // Read count and reference length are taken from the match list here, at registration
            // time.
            input.add(new ReferenceInfo(main, matchList, longReadCount));
        }

        /**
         * Nothing is finalised per reference; all totals are computed when the report is built.
         */
        @Override
        public void endChromosome() {
        }

        /**
         * Two-row table: the total row's percentage is fixed at 100.0, and the discarded row uses
         * the percentage from calculateReadCountInfo.
         */
        private ReportCompositeElement createSummary() {
            List<List<Object>> tableValues = new ArrayList<>();
            List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
            List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                    StructuralVariantReportIdentifiers.HEADER,
                    StructuralVariantReportIdentifiers.TOTAL_READ_COUNTS,
                    StructuralVariantReportIdentifiers.PERCENTAGE_OF_TOTAL_COUNTS);
            List<String> variantTableHeader = List.of("", "Count", "Percentage of total reads");

            rowIdentifiers.add(new ReportTableRowIdentifier("Total Reads"));
            rowIdentifiers.add(new ReportTableRowIdentifier("Reads > 5000bp in target regions (discarded)"));

            ReadCountInfo readCountInfo = calculateReadCountInfo();

            long totalReads = readCountInfo.getTotalReads();
            long totalLongReads = readCountInfo.getTotalLongReads();
            double percentLongReads = readCountInfo.getPercentLongReads();

            // Row values follow the column order HEADER, TOTAL_READ_COUNTS,
            // PERCENTAGE_OF_TOTAL_COUNTS.
            tableValues.add(List.of("Total Reads", totalReads, 100.0));
            tableValues.add(List.of("Reads > 5000bp in target regions (discarded)", totalLongReads, percentLongReads));

            ReportStructuredTableElement tableReportElement = ReportStructuredTableElement
                    .builder(StructuralVariantReportIdentifiers.SUMMARY_TABLE, tableValues)
                    .withColumnNames(variantTableHeader)
                    .withColumnIdentifiers(columnIdentifiers)
                    .withRowIdentifiers(rowIdentifiers)
                    .build();

            ReportCompositeElement reportSection = new ReportCompositeElement();
            reportSection.setCaption("Summary");
            reportSection.addReportElement(tableReportElement);

            return reportSection;
        }

        /**
         * Sums over all registered references, discarded reads included in the total. Example:
         * references with 600 and 400 reads and 20 and 10 long reads give 1000 total, 30 long, 3.0
         * percent. With no references the division is 0/0 and the percentage is NaN.
         */
        private ReadCountInfo calculateReadCountInfo() {
            long totalReads = 0;
            long totalLongReads = 0;
            for (ReferenceInfo ri : input) {
                totalReads += ri.readcount;
                totalLongReads += ri.longReadCount;
            }

            double percentLongReads = ((double) totalLongReads / totalReads) * 100;
            return new ReadCountInfo(totalReads, totalLongReads, percentLongReads);
        }

        /**
         * Builds the references table with one row per reference up to INPUT_TABLE_LIMIT plus a
         * Total row; SV adds a Variants column. Read counts here exclude the discarded long reads,
         * unlike the summary.
         */
        private ReportElement createInputTable() {
            List<List<Object>> inputTable = new ArrayList<>();
            List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
            List<String> inputTableHeader;
            List<ReportTableColumnIdentifier> columnIdentifiers;
            if (type == SignatureFinderInterpreter.AnalysisType.SV) {
                inputTableHeader = List.of("Reference", "Reads", "Length", "Signatures", "Variants");
                columnIdentifiers = List.of(
                        StructuralVariantReportIdentifiers.REFERENCE,
                        StructuralVariantReportIdentifiers.READS,
                        StructuralVariantReportIdentifiers.LENGTH,
                        StructuralVariantReportIdentifiers.SIGNATURES,
                        StructuralVariantReportIdentifiers.VARIANTS);
            }
            else {
                inputTableHeader = List.of("Reference", "Reads", "Length", "Signatures");
                columnIdentifiers = List.of(
                        CoverageAnalysisReportIdentifiers.REFERENCE,
                        CoverageAnalysisReportIdentifiers.READS,
                        CoverageAnalysisReportIdentifiers.LENGTH,
                        CoverageAnalysisReportIdentifiers.SIGNATURES);
            }

            long inputTableReadCount = 0;
            long inputTableRefLength = 0;
            long inputTableSignatures = 0;
            long inputTableVariants = 0;
            // Totals accumulate for every reference, including those beyond the row limit, so with
            // 150 references the table shows 100 rows but Total covers all 150.
            for (ReferenceInfo ri : input) {
                //don't count the long reads
                inputTableReadCount += ri.readcount - ri.longReadCount;
                inputTableRefLength += ri.refLength;
                inputTableSignatures += ri.signatureCount;
                inputTableVariants += ri.variants;

                if (inputTable.size() < INPUT_TABLE_LIMIT) {//do not create to long tables
                    //don't count the long reads 
                    if (type == SignatureFinderInterpreter.AnalysisType.SV) {
                        inputTable.add(List.of(ri.ref, ri.readcount - ri.longReadCount,
                                ri.refLength, ri.signatureCount, ri.variants));
                        rowIdentifiers.add(new ReportTableRowIdentifier(ri.ref));
                    }
                    else {
                        inputTable.add(
                                List.of(ri.ref, ri.readcount - ri.longReadCount, ri.refLength, ri.signatureCount));
                        rowIdentifiers.add(new ReportTableRowIdentifier(ri.ref));
                    }
                }
            }
            if (type == SignatureFinderInterpreter.AnalysisType.SV) {
                inputTable.add(List.of("Total", inputTableReadCount, inputTableRefLength, inputTableSignatures,
                        inputTableVariants));
                rowIdentifiers.add(StructuralVariantReportIdentifiers.TOTAL);
            }
            else {
                inputTable.add(
                        List.of("Total", inputTableReadCount, inputTableRefLength, inputTableSignatures));
                rowIdentifiers.add(CoverageAnalysisReportIdentifiers.TOTAL);
            }

            ReportCompositeElement rce = new ReportCompositeElement();
            rce.setCaption("References");
            rce.addReportElement(
                    ReportStructuredTableElement
                            .builder(type == SignatureFinderInterpreter.AnalysisType.SV ?
                                    StructuralVariantReportIdentifiers.INPUT : CoverageAnalysisReportIdentifiers.INPUT,
                                    inputTable)
                            .withColumnNames(inputTableHeader)
                            .withColumnIdentifiers(columnIdentifiers)
                            .withRowIdentifiers(rowIdentifiers)
                            .build());

            // Without truncation the table has exactly one row per reference plus Total; any other
            // size means rows were dropped and the note is added.
            if (inputTable.size() - 1 != input.size()) { // total is also a row
                rce.addReportElement(new ReportStringElement("Too many references only first "
                        + INPUT_TABLE_LIMIT + " are shown."));
            }

            return rce;
        }

        /**
         * One row per feature type seen by addCutoffInfo or add(SignatureList); the Total row sums
         * found signatures only and leaves Reads used blank.
         */
        private ReportElement createSignatureTable() {

            List<List<Object>> signatureTable = new ArrayList<>();
            List<String> signatureTableHeader = List.of("Signature", "Reads used", "Signatures");
            List<ReportTableColumnIdentifier> columnIdentifiers = this.type
                    == SignatureFinderInterpreter.AnalysisType.SV ?
                    List.of(StructuralVariantReportIdentifiers.SIGNATURE,
                            StructuralVariantReportIdentifiers.READS,
                            StructuralVariantReportIdentifiers.SIGNATURES) :
                    List.of(CoverageAnalysisReportIdentifiers.SIGNATURE,
                            CoverageAnalysisReportIdentifiers.READS,
                            CoverageAnalysisReportIdentifiers.SIGNATURES);
            List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();

            long signatureCount = 0;

            ReportCompositeElement rce = new ReportCompositeElement();
            rce.setCaption("Signatures");

            if (signatures.isEmpty()) {
                rce.addReportElement(new ReportStringElement("No signature found."));
            }
            else {
                for (Map.Entry<StructuralVariantFeatureTypes, SignatureInfo> entry : signatures.entrySet()) {
                    SignatureInfo si = entry.getValue();
                    // This local shadows the analysis-type field, which is why the identifier
                    // choices in this method read this.type.
                    StructuralVariantFeatureTypes type = entry.getKey();
                    signatureCount += si.foundSignatures;

                    signatureTable.add(List.of(type.getName(), si.countUsed, si.foundSignatures));
                    rowIdentifiers.add(new ReportTableRowIdentifier(type.getName()));
                }

                signatureTable.add(List.of("Total", "", signatureCount));
                rowIdentifiers.add(this.type == SignatureFinderInterpreter.AnalysisType.SV ?
                        StructuralVariantReportIdentifiers.TOTAL :
                        CoverageAnalysisReportIdentifiers.TOTAL);

                rce.addReportElement(ReportStructuredTableElement
                        .builder(this.type == SignatureFinderInterpreter.AnalysisType.SV ?
                                StructuralVariantReportIdentifiers.SIGNATURES_TABLE :
                                CoverageAnalysisReportIdentifiers.SIGNATURES_TABLE, signatureTable)
                        .withColumnNames(signatureTableHeader)
                        .withColumnIdentifiers(columnIdentifiers)
                        .withRowIdentifiers(rowIdentifiers)
                        .build());
            }

            return rce;
        }

        /**
         * The variant counts map is seeded with zeros, so it is checked for any non-zero count
         * rather than for emptiness.
         */
        private ReportElement createVariantTable() {
            boolean foundVariants = false;
            for (SingleInt i : variants.counts.values()) {
                if (i.n != 0) {
                    foundVariants = true;
                    break;
                }
            }

            if (!foundVariants) {
                ReportCompositeElement rce = new ReportCompositeElement();
                rce.setCaption("Variants");
                rce.addReportElement(new ReportStringElement("No variants found."));
                return rce;
            }

            List<List<Object>> variantTable = new ArrayList<>();
            List<String> variantTableHeader = List.of("Variant type", "Variant subtype", "# variants");
            List<ReportTableColumnIdentifier> columnIdentifiers = List
                    .of(StructuralVariantReportIdentifiers.VARIANT_TYPE,
                            StructuralVariantReportIdentifiers.VARIANT_SUBTYPE,
                            StructuralVariantReportIdentifiers.VARIANTS);
            long variantCount = 0;
            long variantSubCount = 0;
            // Safe because VariantInfo's constructor always seeds the map, so it has a first key.
            String lastType = variants.counts.keySet().iterator().next().getName();
            List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();

            // Keys come in enum order; a subtotal row is emitted for the previous name each time
            // the type name changes. Example: keys A/x, A/y, B/z give rows A/x, A/y, Total (A),
            // B/z, Total (B), then the grand Total. Grouping is only correct where same-named
            // types are adjacent in the enum.
            for (StructuralVariantFeatureTypes type : variants.counts.keySet()) {
                if (type.getName() != lastType) {
                    variantTable.add(List.of("  Total (" + lastType + ")", "", variantSubCount));
                    rowIdentifiers.add(new ReportTableRowIdentifier("total." + lastType));
                    variantSubCount = 0;
                }
                int count = variants.getCount(type);
                variantCount += count;
                variantSubCount += count;

                variantTable.add(List.of(type.getName(), type.getEvidence(), count));
                lastType = type.getName();
                // Row identifiers use the type description, while the visible cells show name and
                // evidence.
                rowIdentifiers.add(new ReportTableRowIdentifier(type.getDesc()));
            }

            // Closes the last group, which the loop never reaches because no further name change
            // follows.
            variantTable.add(List.of("  Total (" + lastType + ")", "", variantSubCount));
            rowIdentifiers.add(new ReportTableRowIdentifier("total." + lastType));
            variantSubCount = 0;

            variantTable.add(List.of("Total", "", variantCount));
            rowIdentifiers.add(StructuralVariantReportIdentifiers.TOTAL);

            ReportCompositeElement rce = new ReportCompositeElement();
            rce.setCaption("Variants");
            rce.addReportElement(
                    ReportStructuredTableElement
                            .builder(StructuralVariantReportIdentifiers.VARIANT, variantTable)
                            .withColumnNames(variantTableHeader)
                            .withColumnIdentifiers(columnIdentifiers)
                            .withRowIdentifiers(rowIdentifiers)
                            .build());

            List<FrequencyDistribution> fds = new ArrayList<>();
            List<String> titles = new ArrayList<>();

            // Only distributions holding sizes are plotted; if both are empty the table is
            // returned without a size plot.
            if (!variants.insertSize.isEmpty()) {
                fds.add(variants.insertSize);
                titles.add("Insertions");
            }

            if (!variants.deletionSize.isEmpty()) {
                fds.add(variants.deletionSize);
                titles.add("Deletions");
            }

            boolean hasNonEmptyFD = false;
            for (FrequencyDistribution fd : fds) {
                if (!fd.isEmpty()) {
                    hasNonEmptyFD = true;
                }
            }

            if (!hasNonEmptyFD) {
                return rce;
            }

            Plot plot = createHistogram(fds, titles, "Variant size distribution", "size", "# variants");
            rce.addReportElement(new ReportGraphicsElement(plot));

            fds.clear();
            titles.clear();

            // extra plot of the short variants, skipped when it would repeat the full plot
            FrequencyDistribution insertSub = variants.insertSize.getSubFrequencyDistribution(0, 50);
            FrequencyDistribution deletionSub = variants.deletionSize.getSubFrequencyDistribution(0, 50);

            // Equal counts for both kinds mean no size lies outside the cut-off range.
            if (insertSub.getCummulativeCount() == variants.insertSize.getCummulativeCount()
                    && deletionSub.getCummulativeCount() == variants.deletionSize
                    .getCummulativeCount()) {
                return rce;
            }

            // Each kind is added only if it has sizes in range, so a kind with only large variants
            // does not appear in the short-variant plot.
            if (!insertSub.isEmpty()) {
                fds.add(insertSub);
                titles.add("Insertions");
            }

            if (!deletionSub.isEmpty()) {
                fds.add(deletionSub);
                titles.add("Deletions");
            }

            hasNonEmptyFD = false;
            for (FrequencyDistribution fd : fds) {
                if (!fd.isEmpty()) {
                    hasNonEmptyFD = true;
                }
            }

            if (hasNonEmptyFD) {
                plot = createHistogram(fds, titles, "Variant size distribution (1-50bp)", "size", "# variants");
                rce.addReportElement(new ReportGraphicsElement(plot));
            }

            return rce;
        }

        /**
         * Builds two plots: a bar chart of inter-chromosomal breakpoint counts per reference, and
         * a scatter of each linkage pair's two positions on the concatenated reference axis.
         */
        private ReportElement createInterVariants() {
            String title = "Interchromosomal breakpoints";
            FunctionPlot plot = new FunctionPlotImpl("Interchromosomal breakpoints");
            plot.startNoUndoBlock();
            plot.setName("Interchromosomal breakpoints");
            plot.setHistogram(true);

            double[] xdata = new double[interCounts.length];
            double[] ydata = new double[interCounts.length];
            String[] xlabels = new String[interCounts.length];
            // Bar i is reference i; interCounts was sized to the reference count when the
            // inter-chromosomal variants were added.
            for (int i = 0; i < input.size(); i++) {
                xdata[i] = i;
                ydata[i] = interCounts[i];
                xlabels[i] = input.get(i).ref;
            }

            DataSeries data = new AssociativeDataSeries("Interchromosomal breakpoints", "References", "Counts", xdata,
                    ydata, xlabels);
            plot.addData(data);
            plot.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo));
            plot.endNoUndoBlock();

            MAScatterPlot plot2 = new MAScatterPlot("Interchromosomal breakpoints");
            plot2.startNoUndoBlock();
            plot2.setName("Interchromosomal breakpoints");

            xdata = new double[points.length];
            ydata = new double[points.length];
            String[] names = new String[points.length];

            // The total length of all references is the end of the concatenated axis, used below
            // as the preferred range for both axes so the scatter is square.
            double max = 0;
            for (ReferenceInfo ri : input) {
                max += ri.refLength;
            }

            // Point names are 1-based, matching the linkage numbers of the variants that produced
            // them.
            for (int i = 0; i < points.length; i++) {
                xdata[i] = points[i].n1;
                ydata[i] = points[i].n2;
                names[i] = "linkage " + (i + 1);
            }

            data = new DataSeries("Interchromosomal breakpoints", "Reference position", "Reference position", xdata,
                    ydata);
            plot2.addData(data);
            plot2.setDataPointNames(names);
            plot2.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot2, algo));
            plot2.endNoUndoBlock();

            // Set after the no-undo block, so these axis settings are applied outside it.
            AxisRange preferredRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(max);
            plot2.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(preferredRange).finish());
            plot2.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(preferredRange).finish());

            ReportCompositeElement rce = new ReportCompositeElement();
            rce.setCaption("Interchromosomal breakpoints");
            rce.addReportElement(new ReportGraphicsElement(plot));
            rce.addReportElement(new ReportGraphicsElement(plot2));
            return rce;
        }

        /**
         * Handles the signatures of the most recently registered reference; that reference's
         * signature count is overwritten, so one call per reference is expected.
         */
        @Override
        public void add(SignatureList results) {
            results.addCutoffToReport(this);

            // Requires a prior startChromosome; with no reference registered, get(-1) throws
            // IndexOutOfBoundsException.
            input.get(input.size() - 1).signatureCount = results.size();

            for (Signature s : results) {
                StructuralVariantFeatureTypes key = s.getType();
                SignatureInfo info = getSignatureInfo(key);
                info.foundSignatures++;

                // P-values are binned by rounded log10: 0.0003 gives about -3.52, which rounds to
                // -4. A p-value of 0 gives negative infinity and is stored as 0 instead.
                double log = Math.log10(s.getPValue());
                if (!Double.isInfinite(log)) {
                    info.pValues.add(Math.round(log));
                }
                else {
                    info.pValues.add(0L);
                }

                // Only unaligned-end signatures carry complexity and unaligned length, so only
                // they feed the breakpoint histograms.
                if (s instanceof SignatureUnalignedEnd) {
                    SignatureUnalignedEnd bp = (SignatureUnalignedEnd) s;

                    // Same rounding as for p-values; zero complexity maps to 0, and a negative one
                    // gives NaN, which Math.round also turns into 0.
                    double logComplexity = Math.log10(bp.getComplexity());
                    if (!Double.isInfinite(logComplexity)) {
                        info.complexity.add(Math.round(logComplexity));
                    }
                    else {
                        info.complexity.add(0L);
                    }

                    if (bp.getUnalignedLength() > 0) {
                        info.unalignedEnd.add(bp.getUnalignedLength());
                    }
                }
            }

        }

        /**
         * Pairs distributions with titles by index, stopping at the shorter list, and adds one
         * data series per non-empty distribution. Edits are bracketed by a no-undo block, and a
         * history entry referring to the algo is attached before the block closes.
         */
        private FunctionPlot createHistogram(List<FrequencyDistribution> fds, List<String> titles, String title,
                String xtitle, String ytitle) {
            FunctionPlot plot = new FunctionPlotImpl(title);
            plot.startNoUndoBlock();
            plot.setName(title);
            plot.setHistogram(true);

            for (int i = 0; i < fds.size() && i < titles.size(); i++) {
                FrequencyDistribution fd = fds.get(i);

                if (!fd.isEmpty()) {
                    String subtitle = titles.get(i);

                    DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100, subtitle, xtitle, ytitle, true);
                    plot.addData(data);
                }
            }
            plot.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo));
            plot.endNoUndoBlock();

            return plot;
        }

        /**
         * Overwrites the last registered reference's variant count and adds each variant to the
         * per-type counts; lengths of zero or less are counted but not added to the size
         * distributions.
         */
        @Override
        public void add(VariantList results) {
            input.get(input.size() - 1).variants = results.size();

            for (StructuralVariant v : results) {
                this.variants.addCount(v.getVariantType());
                int size = v.getVariantLength();
                // Insertion and deletion are tested independently, so a type that answered true to
                // both would add its size to both distributions.
                if (v.getVariantType().isInsertion() && size > 0) {
                    variants.insertSize.add(size);
                }
                if (v.getVariantType().isDeletion() && size > 0) {
                    variants.deletionSize.add(size);
                }
            }
        }

        /**
         * Replaces any earlier inter-chromosomal data: per-reference counts are sized to the
         * references registered so far and indexed by each variant's chromosome index.
         */
        @Override
        public void add(List<InterChromosomalVariant> list) {

            interCounts = new int[input.size()];
            for (InterChromosomalVariant variant : list) {
                interCounts[variant.getChrIndex()]++;
            }

            // Sized for two variants per linkage. Linkage numbers are 1-based: the first variant
            // of a linkage stores its position in n1 with -1 in n2, and the second fills n2.
            // Example: four variants with linkages 1, 2, 1, 2 give two points.
            points = new DoubleLong[list.size() / 2];
            for (InterChromosomalVariant var : list) {
                int linkage = var.getLinkage() - 1;
                DoubleLong point = points[linkage];

                if (point == null) {
                    points[linkage] = new DoubleLong(getPosition(var), -1L);
                }
                else {
                    point.n2 = getPosition(var);
                }
            }
        }

        /**
         * Maps a position to the concatenated axis by adding the lengths of all earlier
         * references. Example: reference lengths 1000 and 500 and a variant at position 20 on
         * chromosome index 1 give 1020.
         */
        private long getPosition(InterChromosomalVariant var) {
            long pos = 0;
            int chr = var.getChrIndex();
            for (int i = 0; i < chr; i++) {
                pos += input.get(i).refLength;
            }
            return pos + var.getPosition();
        }

        /**
         * Per-reference record: name, read count and length are fixed at registration, while the
         * signature and variant counts are set later by the add overloads.
         */
        private static class ReferenceInfo {

            private final String ref;
            /**
             * Includes the discarded long reads; the references table subtracts longReadCount, the
             * summary does not.
             */
            private final int readcount;
            private final int refLength;
            private int signatureCount;
            private int variants;
            private final long longReadCount;

            public ReferenceInfo(SymbolSource main, MatchList matches, long longReadCount) {
                this.ref = main.getName();
                this.readcount = matches.getReadCount();
                this.refLength = matches.getMainSequenceLength();
                this.longReadCount = longReadCount;
            }
        }

        /**
         * Per feature type statistics: countUsed comes from addCutoffInfo, foundSignatures and the
         * distributions from add(SignatureList).
         */
        private static class SignatureInfo {

            private int countUsed = 0;
            private int foundSignatures = 0;
            private final FrequencyDistribution pValues = new FrequencyDistribution();
            private final FrequencyDistribution complexity = new FrequencyDistribution();
            private final FrequencyDistribution unalignedEnd = new FrequencyDistribution();
        }

        /**
         * Variant counts per type plus insertion and deletion size distributions, filled by
         * add(VariantList).
         */
        private static class VariantInfo {

            private final FrequencyDistribution insertSize = new FrequencyDistribution();
            private final FrequencyDistribution deletionSize = new FrequencyDistribution();
            private final EnumMap<StructuralVariantFeatureTypes, SingleInt> counts = new EnumMap<>(
                    StructuralVariantFeatureTypes.class);

            /**
             * Seeding these fourteen types with zero makes them appear in the variant table even
             * when none are found; EnumMap order, not insertion order, sets the row order.
             */
            private VariantInfo() {
                counts.put(StructuralVariantFeatureTypes.COMPLEX_MULTIPLE_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.COMPLEX_CANT_RESOLVE, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.COMPLEX_CROSSMAPPED_INVALID, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.COMPLEX_TRANSLOCATION, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.DELETION_CROSS_MAPPED_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.DELETION_PAIRED_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.DELETION_SELF_MAPPED, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.INSERTION_PAIRED_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.INSERTION_SELF_MAPPED, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.INSERTION_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.INSERTION_TANDEM_DUPLICATION, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.INVERSION_CROSS_MAPPED_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.REPLACEMENT_BREAKPOINTS, new SingleInt(0));
                counts.put(StructuralVariantFeatureTypes.REPLACEMENT_INVERSION, new SingleInt(0));
            }

            /**
             * Types not seeded in the constructor get an entry on first use, so any variant type
             * is counted.
             */
            public void addCount(StructuralVariantFeatureTypes type) {
                SingleInt count = counts.get(type);
                if (count == null) {
                    count = new SingleInt(0);
                    counts.put(type, count);
                }
                count.n++;
            }

            /**
             * Types never seen count as zero instead of failing on a missing entry.
             */
            public int getCount(StructuralVariantFeatureTypes type) {
                SingleInt count = counts.get(type);
                return count == null ? 0 : count.n;
            }
        }
    }
}
