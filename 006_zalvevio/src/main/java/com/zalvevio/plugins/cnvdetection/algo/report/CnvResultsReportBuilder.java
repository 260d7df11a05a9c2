/*
 * Builds a three-section CNV results report (normalization, target-level log-ratio plots, CNV call
 * statistics) from data that the CNV detection run hands over through the CnvReportBuilder
 * callbacks. Each add method appends elements to one of three section composites held as fields.
 * finish() then wraps those sections, in a fixed order, into a named SimpleReport, so it should be
 * called after all data has been added. The plotting path places every chromosome on one shared
 * genomic x-axis. It overlays target points, region segments, expected confidence bands and
 * chromosome boundaries, and sizes the y-axis from the extremes it sees.
 */
package com.zalvevio.plugins.cnvdetection.algo.report;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotBuilder;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.ChromosomeNameComparator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.cnv.impact.Impact;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.statistics.CnvRegression;
import com.zalvevio.plugins.cnvdetection.statistics.CnvTargetJoiningCalculator;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinSorted;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfoTrsIndex;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.eclipse.collections.api.list.primitive.MutableDoubleList;
import org.eclipse.collections.impl.factory.primitive.DoubleLists;

public class CnvResultsReportBuilder implements CnvReportBuilder {

    /**
     * Fraction of the symmetric plot height added above the maximum and below the minimum of the
     * y-axis; 0.02 with a height of 6 adds 0.12 on each side.
     */
    private static final double PLOT_AXIS_EXTRA_MARGIN_PERCENTAGE = 0.02;

    /**
     * Name given to the finished report object in finish().
     */
    private final String objectName;

    /**
     * Section composites that the add methods fill and finish() assembles; each call appends, so
     * repeated calls add repeated content rather than replacing it.
     */
    private final ReportCompositeElement normalizationElement = new ReportCompositeElement();
    private final ReportCompositeElement logRatioElement = new ReportCompositeElement();
    private final ReportCompositeElement cnvStatisticsElement = new ReportCompositeElement();

    public CnvResultsReportBuilder(String objectName) {
        this.objectName = objectName;

        normalizationElement.setCaption("Normalization");
        logRatioElement.setCaption("Target-level log ratios");
        cnvStatisticsElement.setCaption("CNV statistics");
    }

    @Override
    public Report finish() {
        // Sections appear in this fixed order regardless of the order in which the add methods
        // were called; sections whose add method never ran stay empty but are still included.
        Report report = new SimpleReport(CnvReportIdentifiers.REPORT_RESULTS, CreateList.of(normalizationElement, logRatioElement, cnvStatisticsElement), "CNV_results_report", "ZalveVioHelp");
        // The rename is bracketed by startNoUndoBlock/endNoUndoBlock, the same pattern used for
        // the plot name in genomicCnvPlot.
        report.startNoUndoBlock();
        report.setName(objectName);
        report.endNoUndoBlock();
        return report;
    }

    @Override
    public void addNormalizationData(String name, CnvSampleCoverageInfo sampleCoverageInfo, CnvChromosomeCoverageInfo chromosomeCoverageInfo) {
        // The sample coverage table is optional: a null sampleCoverageInfo just omits it.
        // chromosomeCoverageInfo is dereferenced below and so must not be null.
        if (sampleCoverageInfo != null) {
            ReportCompositeElement sampleCoverageElement = coverageTable(sampleCoverageInfo);
            sampleCoverageElement.setCaption("Sample coverages");
            normalizationElement.addReportElement(sampleCoverageElement);

        }

        Set<Chromosome> abnormalChromosomes = chromosomeCoverageInfo.getAbnormalChromosomes(); // chromosomes with no targets or disparate coverage
        Set<Chromosome> coveredChromosomes  = chromosomeCoverageInfo.getNormalChromosomes();
        // The table always gets exactly three rows, in the order Normal coverage, No targets,
        // Disproportionate coverage, matching the three row identifiers given to the builder
        // below.
        List<List<Object>> table = new ArrayList<>();

        // An empty set produces a NullType.STRING cell instead of an empty string, so the table
        // shows a typed null rather than blank text.
        if (coveredChromosomes.isEmpty()) {
            table.add(List.of("Normal coverage", NullType.STRING));
        } else {
            // Sorting through ChromosomeNameComparator makes the comma-joined list order depend
            // only on chromosome names, not on the set's iteration order.
            TreeSet<Chromosome> sortedTargets = new TreeSet<>(new ChromosomeNameComparator());
            sortedTargets.addAll(coveredChromosomes);
            List<String> chromosomes = sortedTargets.stream()
                    .map((Chromosome chr) -> chr.getName())
                    .collect(Collectors.toList());
            table.add(List.of("Normal coverage", String.join(", ", chromosomes)));
        }

        // With no abnormal chromosomes, both the No targets and Disproportionate rows are null
        // cells; otherwise the abnormal set is split into two rows below.
        if (abnormalChromosomes.isEmpty()) {
            table.add(List.of("No targets", NullType.STRING));
            table.add(List.of("Disproportionate coverage", NullType.STRING));
        } else {
            // No targets
            TreeSet<Chromosome> sortedNoTargets = new TreeSet<>(new ChromosomeNameComparator());
            sortedNoTargets.addAll(abnormalChromosomes);
            // Abnormal chromosomes with zero targets go to the No targets row; those with targets
            // go to the Disproportionate row, so each abnormal chromosome lands in exactly one of
            // the two rows.
            List<String> zeroChromosomes = sortedNoTargets.stream()
                    .filter((Chromosome chr) -> chromosomeCoverageInfo.getNumberOfTargets(chr) == 0)
                    .map((Chromosome chr) -> chr.getName())
                    .collect(Collectors.toList());
            if (!zeroChromosomes.isEmpty()) {
                table.add(List.of("No targets", String.join(", ", zeroChromosomes)));
            } else {
                table.add(List.of("No targets", NullType.STRING));
            }


            // Coverage mismatches
            TreeSet<Chromosome> sortedAbnormalChromosomes = new TreeSet<>(new ChromosomeNameComparator());
            sortedAbnormalChromosomes.addAll(abnormalChromosomes);
            DecimalFormat df = new DecimalFormat("#.00");

            List<String> mismatchesChromosomes = new ArrayList<>();
            for (Chromosome c : sortedAbnormalChromosomes) {
                // Skipping zero-target chromosomes here keeps them out of the mismatch row, since
                // they were already listed under No targets.
                if (chromosomeCoverageInfo.getNumberOfTargets(c) != 0) {
                    double caseCov = chromosomeCoverageInfo.getCaseChromosomeCoverage(c);
                    double baseCov = chromosomeCoverageInfo.getControlChromosomeCoverage(c);
                    // Signed fold change: positive when the case coverage is higher, negative when
                    // the control coverage is higher. Case 30 against control 10 gives 3.00x; case
                    // 5 against control 20 gives -4.00x. Equal coverages take the negative branch
                    // and give -1.00x.
                    double ratio = caseCov > baseCov ? caseCov / baseCov : -baseCov / caseCov;
                    // When both coverages are 0 the ratio is 0/0 = NaN, and the chromosome is
                    // listed by name alone with no ratio suffix.
                    String text = Double.isNaN(ratio) ? "" : " (" + df.format(ratio) + "x)";
                    mismatchesChromosomes.add(c.getName() + text);
                }
            }
            if (!mismatchesChromosomes.isEmpty()) {
                table.add(List.of("Disproportionate coverage", String.join(", ", mismatchesChromosomes)));
            } else {
                table.add(List.of("Disproportionate coverage", NullType.STRING));
            }
        }

        ReportCompositeElement chromosomeCoverageElement = new ReportCompositeElement();
        chromosomeCoverageElement.setCaption("Chromosome coverages");
        chromosomeCoverageElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.CHR_COVERAGE, table)
                .withColumnNames(List.of("Coverage type", "Chromosomes"))
                .withColumnIdentifiers(List.of(CnvReportIdentifiers.COVERAGE_TYPE, CnvReportIdentifiers.CHR))
                .withRowIdentifiers(List.of(CnvReportIdentifiers.NORMAL, CnvReportIdentifiers.NO_TARGET, CnvReportIdentifiers.DISPROPORTIONATE))
                .build());
        // The explanatory note is added after the table, so it renders beneath it inside the same
        // composite.
        chromosomeCoverageElement.addReportElement(new ReportTextElement("The chromosomes with no targets or disproportionate coverage were ignored when setting up the statistical model."));

        normalizationElement.addReportElement(chromosomeCoverageElement);
    }

    @Override
    public void addStatisticsData(String name, CnvRegression regression, List<CnvTargetModelData> modelData, CnvDetectionParameters parameters, Algo algo) {
    }

    @Override
    public void addResultsEvaluationData(String mappingName, List<CnvTargetModelData> modelData, CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper, CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvChromosomeDataMapper, Genome genome, CnvDetectionParameters parameters, Algo algo) {
        // Fill out log ratio tab
        ReportCompositeElement genomicCnvPlotsSection = genomicCnvPlots(targetLevelCnvChromosomeDataMapper, regionLevelCnvChromosomeDataMapper, genome, parameters);
        // The children of the plot section are moved one by one into logRatioElement, so each plot
        // becomes a direct child of the log-ratio section instead of being nested in an extra
        // composite.
        for (ReportElement element : genomicCnvPlotsSection.getReportElementList()) {
            logRatioElement.addReportElement(element);
        }

        // Fill out CNV calls tab
        ReportCompositeElement regionCallsElement = filteredConsequenceEffectSizeStatistics(regionLevelCnvChromosomeDataMapper, parameters, "region");
        regionCallsElement.setCaption("Region-level CNV calls");
        cnvStatisticsElement.addReportElement(regionCallsElement);
    }

    @Override
    public void addRevisedStatModelData(String name, Collection<CnvTargetModelData> modelData, CnvBinSorted.CnvBinData[] binData, UnivariateFunction stdModel, CnvDetectionParameters parameters, Algo algo) {
    }

    /**
     * Builds a one-table composite with one row per mapping returned by the coverage iterator, in
     * iterator order. Each row holds the sample name, its case/control label and its library size.
     */
    private ReportCompositeElement coverageTable(CnvSampleCoverageInfo coverageInfo) {
        ReportCompositeElement coverageElement = new ReportCompositeElement();

        List<List<Object>> table = new ArrayList<>();
        Iterator<CnvSampleCoverageInfoTrsIndex.MappingInfo> iterator = coverageInfo.getMappingInfoIterator();
        while (iterator.hasNext()) {
            CnvSampleCoverageInfoTrsIndex.MappingInfo mInfo = iterator.next();
            // The library size is boxed as a Double so that the Double-keyed format pattern below
            // applies to it.
            table.add(Arrays.asList(mInfo.getName(), mInfo.isCase() ? "Case" : "Control", Double.valueOf(mInfo.getLibrarySize())));
        }

        List<String> columnNames = Arrays.asList("Sample name", "Sample or case", "Library Size");
        List<ReportTableColumnIdentifier> columnIdentifiers = Arrays.asList(CnvReportIdentifiers.SAMPLE_NAME, CnvReportIdentifiers.SAMPLE_TYPE, CnvReportIdentifiers.LIBRARY_SIZE);
        // Scientific-notation format for every Double cell, with up to four fraction digits. A
        // library size of 12345678 is shown as 1.2346E7.
        Map<Class<?>, String> formatPattern = Collections.singletonMap(Double.class, "0.####E0");

        coverageElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.SAMPLE_COVERAGE, table)
                .withFormatPatterns(formatPattern)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .build());

        return coverageElement;
    }

    /**
     * Counts unfiltered CNV calls per consequence-significance category in a one-row table. It
     * then reports how many model entries in the mapper were not counted. The text argument only
     * names the entity in that note, for example "region" gives "Uncalled or filtered regions".
     */
    private ReportCompositeElement filteredConsequenceEffectSizeStatistics(CnvChromosomeModelDataMapper<CnvRegionModelData> chromosomeDataMapper, CnvDetectionParameters parameters, String text) {
        ReportCompositeElement consequenceElement = new ReportCompositeElement();

        List<String> columnNames = Impact.getConsequenceSignificanceTextsToDisplay();
        List<ReportTableColumnIdentifier> columnIdentifiers = Impact.getConsequenceSignificanceIdentifiers();

        // Total is appended last to both lists, so the final cell of the row array is the running
        // total and the other cells line up with the category columns.
        columnNames.add("Total");
        columnIdentifiers.add(CnvReportIdentifiers.TOTAL);

        // One counter per column, including the Total column, all starting at zero.
        int[] row = new int[columnNames.size()];
        Iterator<CnvRegionModelData> iter = chromosomeDataMapper.getModelDataIterator();
        while (iter.hasNext()) {
            CnvRegionModelData m = iter.next();
            Impact impact = m.getImpact();
            if (m.isNotFiltered()){
                // The column is found by matching the impact's display text against the column
                // names. Only a call whose text matches a category column is counted, and only
                // then does Total go up too.
                int column = columnNames.indexOf(impact.getConsequenceSignificanceText());
                // Calls whose text matches no column are counted nowhere, so they end up in the
                // "uncalled or filtered" figure below along with the filtered entries.
                if (column == -1) {
                    // Ignore
                } else {
                    ++row[column];
                    ++row[row.length - 1];
                }
            }
        }

        // List.of wraps the single row of boxed counts, giving a one-row table labelled by the
        // CNV_COUNT row identifier.
        List<List<Object>> table = List.of(Arrays.stream(row).boxed().collect(Collectors.toList()));
        int totalCalled = row[row.length - 1];

        consequenceElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.CNV_CALLS, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(List.of(CnvReportIdentifiers.CNV_COUNT))
                .build());

        NumberFormat formatter = NumberFormat.getIntegerInstance();
        // Everything in the mapper that was not counted is reported as the difference: with 10
        // entries and 4 counted calls, the note reads "Uncalled or filtered regions: 6".
        consequenceElement.addReportElement(new ReportTextElement("Uncalled or filtered " + text + "s: " + formatter.format(chromosomeDataMapper.size() - totalCalled)));

        return consequenceElement;
    }

    /**
     * Appends the gene-level table to the CNV statistics section after whatever that section
     * already holds, so it appears after the region-level calls when called after
     * addResultsEvaluationData.
     */
    public void addGeneInformation(GenesAffectedByCnvsHelper genesAffectedByCnvHelper) {
        ReportCompositeElement geneCallsElement = createGenesAffectedByCnvsTable(genesAffectedByCnvHelper);
        geneCallsElement.setCaption("Genes affected by CNV calls");
        cnvStatisticsElement.addReportElement(geneCallsElement);
    }

    /**
     * Builds a one-row table of gene counts from the helper, using the same
     * consequence-significance column names and identifiers plus Total as the region-call table.
     */
    private ReportCompositeElement createGenesAffectedByCnvsTable(GenesAffectedByCnvsHelper genesAffectedByCnvHelper) {
        ReportCompositeElement geneCallsElement = new ReportCompositeElement();

        List<String> columnNames = Impact.getConsequenceSignificanceTextsToDisplay();
        List<ReportTableColumnIdentifier> columnIdentifiers = Impact.getConsequenceSignificanceIdentifiers();

        columnNames.add("Total");
        columnIdentifiers.add(CnvReportIdentifiers.TOTAL);

        // The row holds deletion-affected genes, amplification-affected genes and, as the third
        // entry, their sum. Each helper method is called twice, once for its own cell and once for
        // the sum.
        int[] row = new int[] {
                genesAffectedByCnvHelper.genesAffectedByDeletions(),
                genesAffectedByCnvHelper.genesAffectedByAmplifications(),
                genesAffectedByCnvHelper.genesAffectedByDeletions() + genesAffectedByCnvHelper.genesAffectedByAmplifications()
        };

        List<List<Object>> table = List.of(Arrays.stream(row).boxed().collect(Collectors.toList()));
        geneCallsElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.CNV_GENE_CALLS, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(List.of(CnvReportIdentifiers.CNV_GENE_COUNT))
                .build());

        return geneCallsElement;
    }

    /**
     * Produces one plot over the whole genome followed by one plot per chromosome, in the genome's
     * iteration order. Each plot is wrapped in its own captioned composite.
     */
    private ReportCompositeElement genomicCnvPlots(CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper, CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvChromosomeDataMapper, Genome genome, CnvDetectionParameters parameters) {
        ReportCompositeElement sectionElement = new ReportCompositeElement();

        sectionElement.addReportElement(new ReportCompositeElement(null, "All chromosomes", List.of(new ReportGraphicsElement(genomicCnvPlot("All chromosomes", targetLevelCnvChromosomeDataMapper, regionLevelCnvChromosomeDataMapper, genome, parameters))), true));
        for (Chromosome chromosome : genome) {
            // Chromosomes without target-level data get no individual plot, even if they have
            // region-level data.
            if (!targetLevelCnvChromosomeDataMapper.getModelDatas(chromosome).isEmpty()) {
                // A one-chromosome Genome makes genomicCnvPlot compute offsets from that
                // chromosome alone, so its x-axis starts at 0 and spans only that chromosome.
                Genome genomeSubset = new Genome(genome.getName(), Set.of(chromosome));
                sectionElement.addReportElement(new ReportCompositeElement(null, "Chromosome " + chromosome.getName(), List.of(new ReportGraphicsElement(genomicCnvPlot("Chromosome " + chromosome.getName(), targetLevelCnvChromosomeDataMapper, regionLevelCnvChromosomeDataMapper, genomeSubset, parameters))), true));
            }
        }

        return sectionElement;
    }

    /**
     * Draws one composite plot over the chromosomes of the given genome. It uses five layers: CNV
     * target points, non-CNV target points, region segments, upper and lower expected-confidence
     * lines, and vertical chromosome boundaries. min and max track the y extremes across all data
     * layers to set the y-axis range.
     */
    private CompositePlot genomicCnvPlot(String title, CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper, CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvChromosomeDataMapper, Genome genome, CnvDetectionParameters parameters) {
        CompositePlotBuilder compositePlotBuilder = new CompositePlotBuilder();

        compositePlotBuilder.title(title);

        String xTitle = "Genomic position";
        String yTitle = "Coverage log2-ratio";

        // Maps each chromosome to the cumulative length of the chromosomes before it, which places
        // all chromosomes end to end on one axis. Lengths 100 and 50 give offsets 0 and 100.
        Map<Chromosome, Long> chromosomeToX = new LinkedHashMap<>();
        long chromosomeX = 0;
        for (Chromosome chromosome : genome) {
            chromosomeToX.put(chromosome, chromosomeX);
            chromosomeX += chromosome.getLength();
        }

        // Target-level log ratios
        Double min = null, max = null;
        {
            // To avoid repeated reallocation, count number of targets in order to create arrays of the perfect length
            int normalTargetsLength = 0, cnvTargetsLength = 0;
            // This counting pass must classify targets exactly as the filling pass below does,
            // because the arrays are sized from these counts and filled by index.
            for (Chromosome chromosome : genome) {
                for (CnvTargetModelData data : targetLevelCnvChromosomeDataMapper.getModelDatas(chromosome)) {
                    // A target counts as part of a CNV when its feature carries a "Regional
                    // consequence" annotation; that decides red versus blue below.
                    if (data.getFeature().getFirstAnnotation("Regional consequence") != null) {
                        ++cnvTargetsLength;
                    } else {
                        ++normalTargetsLength;
                    }
                }
            }
            double[] normalXs = new double[normalTargetsLength], normalYs = new double[normalXs.length];
            double[] cnvXs = new double[cnvTargetsLength], cnvYs = new double[cnvXs.length];
            int normali = 0;
            int cnvi = 0;
            for (Chromosome chromosome : genome) {
                for (CnvTargetModelData data : targetLevelCnvChromosomeDataMapper.getModelDatas(chromosome)) {
                    Feature feature = data.getFeature();
                    // The x value is the chromosome offset plus the feature start plus half its
                    // size, using integer division. A target at 10 with size 20 on a chromosome at
                    // offset 100 plots at 120. Each data item's chromosome must be a key of
                    // chromosomeToX, or unboxing the null lookup would fail.
                    long x = chromosomeToX.get(data.getChromosome()) + feature.getRegion().getFirstPos().getMin() + feature.getRegion().getSize() / 2;
                    double y = data.getAdjustedRlr();
                    if (data.getFeature().getFirstAnnotation("Regional consequence") != null) {
                        cnvXs[cnvi] = x;
                        cnvYs[cnvi] = y;
                        ++cnvi;
                    } else {
                        normalXs[normali] = x;
                        normalYs[normali] = y;
                        ++normali;
                    }
                    if (min == null || y < min) {
                        min = y;
                    }
                    if (max == null || y > max) {
                        max = y;
                    }
                }
            }
            // The CNV series is added before the non-CNV series, so the builder receives the red
            // layer first.
            compositePlotBuilder.beginXYScatterSeries()
                    .dataSeries(new DataSeries("Target coverage log2-ratios CNVs", xTitle, yTitle, cnvXs, cnvYs))
                    .dotType(DotType.CIRCLE)
                    .color(ColorTools.RED)
                    .endSeries();
            compositePlotBuilder.beginXYScatterSeries()
                    .dataSeries(new DataSeries("Target coverage log2-ratios non-CNVs", xTitle, yTitle, normalXs, normalYs))
                    .dotType(DotType.CIRCLE)
                    .color(ColorTools.BLUE)
                    .endSeries();
        }

        // Region-level log ratios
        {
            // Counts regions first so the coordinate arrays can be sized exactly, three entries
            // per region.
            int length = 0;
            for (Chromosome chromosome : genome) {
                length += regionLevelCnvChromosomeDataMapper.getModelDatas(chromosome).size();
            }

            // Each region is drawn as a segment followed by a NaN point to break the line
            double[] xs = new double[length * 3];
            double[] ys = new double[xs.length];
            int i = 0;
            for (Chromosome chromosome : genome) {
                for (CnvRegionModelData data : regionLevelCnvChromosomeDataMapper.getModelDatas(chromosome)) {
                    // Regions span from their first position's minimum to their last position's
                    // maximum, both shifted by the chromosome offset.
                    long x1 = chromosomeToX.get(data.getChromosome()) + data.getFeature().getRegion().getFirstPos().getMin();
                    long x2 = chromosomeToX.get(data.getChromosome()) + data.getFeature().getRegion().getLastPos().getMax();
                    double y = data.getAdjustedRlr();
                    // Three points per region: a horizontal segment from x1 to x2 at the region's
                    // log ratio, then a NaN y at x2 so the line does not join the next region.
                    xs[i] = x1; ys[i] = y; ++i;
                    xs[i] = x2; ys[i] = y; ++i;
                    xs[i] = x2; ys[i] = Double.NaN; ++i;

                    if (min == null || y < min) {
                        min = y;
                    }
                    if (max == null || y > max) {
                        max = y;
                    }
                }
            }
            compositePlotBuilder.beginLineSeries()
                    .dataSeries(new DataSeries("Region coverage log2-ratios", xTitle, yTitle, xs, ys))
                    .color(ColorTools.BLACK)
                    .lineType(LineType.LINE)
                    .dotType(DotType.DIAMOND)
                    .endSeries();
        }

        // Expected log ratios
        {
            // Growable lists are used here because the number of break points between chromosomes
            // is only known while iterating.
            MutableDoubleList expectedXs = DoubleLists.mutable.empty();
            MutableDoubleList expectedMinRlr = DoubleLists.mutable.empty();
            MutableDoubleList expectedMaxRlr = DoubleLists.mutable.empty();

            NormalDistribution dist = new NormalDistribution(0.0, 1.0);
            // The significance value is cast straight to double, so the parameter must hold a
            // numeric value.
            double significance = (double) parameters.significanceLevelKey.get();
            // Two-sided standard-normal quantile: significance 0.05 gives about 1.96, so the band
            // is the mean plus or minus 1.96 standard deviations and the series are labelled 95%
            // CI.
            double quantile = dist.inverseCumulativeProbability(1.0 - significance / 2);
            boolean firstPoint = true;
            for (Chromosome chromosome : genome) {
                boolean chromosomeFirst = true;
                for (CnvTargetModelData data : targetLevelCnvChromosomeDataMapper.getModelDatas(chromosome)) {
                    Feature feature = data.getFeature();
                    long x = chromosomeToX.get(data.getChromosome()) + feature.getRegion().getFirstPos().getMin() + feature.getRegion().getSize() / 2;
                    // Only the first target of each chromosome after the very first plotted point
                    // triggers a break, so no break is placed before the first chromosome. A
                    // chromosome without targets does not change firstPoint and adds no break of
                    // its own.
                    if (chromosomeFirst) {
                        chromosomeFirst = false;
                        if (!firstPoint) {
                            // Add two points along the x-axis to create a discontinuity between chromosomes
                            expectedXs.add(expectedXs.getLast());
                            expectedMinRlr.add(Double.NaN);
                            expectedMaxRlr.add(Double.NaN);

                            expectedXs.add(x);
                            expectedMinRlr.add(Double.NaN);
                            expectedMaxRlr.add(Double.NaN);
                        }
                    }
                    double eMean = data.getMeanEst();
                    double eStd = data.getStdEst();
                    expectedXs.add(x);
                    expectedMinRlr.add(eMean - quantile * eStd);
                    expectedMaxRlr.add(eMean + quantile * eStd);
                    // getLast reads the bound just appended, so the band extremes also widen the
                    // y-axis range.
                    if (min == null || expectedMinRlr.getLast() < min) {
                        min = expectedMinRlr.getLast();
                    }
                    if (max == null || expectedMaxRlr.getLast() > max) {
                        max = expectedMaxRlr.getLast();
                    }
                    firstPoint = false;
                }
            }
            compositePlotBuilder.beginLineSeries()
                    .dataSeries(new DataSeries("Expected, " + String.format("%.0f", (1.0 - significance) * 100.0) + "% CI maximum", xTitle, yTitle, expectedXs.toArray(), expectedMaxRlr.toArray()))
                    .color(ColorTools.GRAY)
                    .lineType(LineType.LONG_DASH)
                    .dotType(DotType.POINT)
                    .endSeries();

            compositePlotBuilder.beginLineSeries()
                    .dataSeries(new DataSeries("Expected, " + String.format("%.0f", (1.0 - significance) * 100.0) + "% CI minimum", xTitle, yTitle, expectedXs.toArray(), expectedMinRlr.toArray()))
                    .color(ColorTools.GRAY)
                    .lineType(LineType.LONG_DASH)
                    .dotType(DotType.POINT)
                    .endSeries();
        }

        // Chromosomes
        {
            // Holds the start offset of each chromosome plus one closing edge at
            // genome.getLength(), so there are genome.size() + 1 vertical lines.
            double[] chromosomeBoundaryXs = new double[genome.size() + 1];
            int boundaryIndex = 0;
            for (Chromosome chromosome : genome) {
                chromosomeBoundaryXs[boundaryIndex++] = chromosomeToX.get(chromosome);
            }
            chromosomeBoundaryXs[boundaryIndex++] = genome.getLength();
            compositePlotBuilder.beginVerticalLineSeries()
                    .name("Chromosomes")
                    .xValues(chromosomeBoundaryXs)
                    .color(ColorTools.LIGHT_GRAY)
                    .endSeries();
        }
        // The x-axis range is fixed from 0 to genome.getLength(), independent of where the data
        // points lie.
        compositePlotBuilder.axisPropertiesX(new PlotAxisProperties.Builder()
                .preferredRange(AxisRange.createRange(0,genome.getLength()))
                .finish());


        // When no point was added, no y-axis range is set and the builder's default applies.
        if (min != null && max != null) {
            // The height is symmetric around zero: twice the larger absolute extreme. With min -1
            // and max 3 the height is 6, the margin is 0.12, and the axis runs from -1.12 to 3.12.
            double height = Math.max(Math.abs(min), Math.abs(max)) * 2;
            double yAxisMin = min - height * PLOT_AXIS_EXTRA_MARGIN_PERCENTAGE;
            double yAxisMax = max + height * PLOT_AXIS_EXTRA_MARGIN_PERCENTAGE;
            compositePlotBuilder.axisPropertiesY(new PlotAxisProperties.Builder()
                    .preferredRange(AxisRange.createRange(yAxisMin, yAxisMax))
                    .finish());
        }

        CompositePlot plot = compositePlotBuilder.finish();
        plot.startNoUndoBlock();
        // The plot object is named after its title, inside the same no-undo bracketing as
        // finish().
        plot.setName(plot.getTitle());
        plot.endNoUndoBlock();
        return plot;
    }

    @Override
    public void addSaRAData(String name, CnvTargetJoiningCalculator.ChromosomeBicDataCollector bicDataCollector) {
    }

    @Override
    public void addChromosomeCoverageRegressionInformation(String name, Map<Chromosome, Double> controlCoverages, Map<Chromosome, Double> caseCoverages, SimpleRegression reg, Set<Chromosome> normalChromosomes, Map<Chromosome, Long> totalNumberOfTargets, CnvDetectionParameters parameters, Algo algo) {
    }

}
