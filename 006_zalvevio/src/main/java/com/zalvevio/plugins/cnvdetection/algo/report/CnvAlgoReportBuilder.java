/*
 * Builds the CNV algorithm report as a set of captioned sections of plots and tables. Callers feed
 * intermediate results through the add methods in any order, and each method that does work
 * appends new elements to one of three shared composite sections held in fields. Then finish wraps
 * those three sections in a SimpleReport, always in the same order. Every plot is built between
 * startNoUndoBlock and endNoUndoBlock and gets a history entry that refers to the given Algo and
 * is enriched with the detection parameters. Tables are built from lists of rows whose order
 * matches their column names and identifiers.
 */
package com.zalvevio.plugins.cnvdetection.algo.report;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.ChromosomeNameComparator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.statistics.CnvRegression;
import com.zalvevio.plugins.cnvdetection.statistics.CnvTargetJoiningCalculator;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinSorted;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Report builder that keeps its state in the section fields below, so one instance collects one
 * report's content across all add calls before finish.
 */
public class CnvAlgoReportBuilder implements CnvReportBuilder {

    /**
     * Set as the final report's name, and also used as the plot name in the chromosome coverage
     * regression plot instead of the name passed to that add method.
     */
    private final String                     objectName;
    /**
     * Receives the chromosome coverage table and the chromosome regression plot, in the order
     * their add methods are called.
     */
    final ReportCompositeElement             normalizationElement         = new ReportCompositeElement();
    /**
     * Receives the standard deviation model plot, the per-bin error histograms and the log2-ratio
     * adjustment plots, in the order of the calls that supply them.
     */
    final ReportCompositeElement             statisticsElement            = new ReportCompositeElement();
    /**
     * Receives the per-chromosome BIC optimization table.
     */
    final ReportCompositeElement             largeCnvElement              = new ReportCompositeElement();
    final ReportCompositeElement             revisedStatsElement          = new ReportCompositeElement();

    /**
     * Number of evenly spaced points used to draw the model curve in modelPlots; for example, a
     * padded range of 3.5 to 11.5 gives a step of 8 / 50 = 0.16.
     */
    private static final int NPOINTS = 50;

    public CnvAlgoReportBuilder(String objectName) {
        this.objectName = objectName;

        normalizationElement.setCaption("Normalization and chromosome analysis");
        statisticsElement.setCaption("Prediction of target-level CNVs");
        largeCnvElement.setCaption("Prediction of region-level CNVs");
    }

    @Override
    public Report finish() {

        // The three sections go into the report in this fixed order whatever order the add methods
        // were called in.
        Report report = new SimpleReport(CnvReportIdentifiers.REPORT_ALGO, CreateList.of(
                normalizationElement,
                statisticsElement,
                largeCnvElement
        ), "CNV_algorithm_report", "ZalveVioHelp");
        // The name is set inside the same no-undo bracketing that this class uses for every plot
        // it builds.
        report.startNoUndoBlock();
        report.setName(objectName);
        report.endNoUndoBlock();
        return report;
    }


    @Override
    public void addNormalizationData(String name, CnvSampleCoverageInfo coverageInfo, CnvChromosomeCoverageInfo info) {

        // With null chromosome info nothing is added to the normalization section.
        if (info != null) {
            ReportCompositeElement chromosomeCoverageElement = chromosomeCoverageTable(name, info);
            chromosomeCoverageElement.setCaption("Detailed chromosome coverages");
            normalizationElement.addReportElement(chromosomeCoverageElement);
        }
    }

    @Override
    public void addRevisedStatModelData(String name, Collection<CnvTargetModelData> modelData, CnvBinSorted.CnvBinData[] binData, UnivariateFunction stdModel, CnvDetectionParameters p, Algo algo) {

        // modelPlots draws the bin data against stdModel, and this anonymous function that always
        // returns 0 fills its secondModel parameter.
        ReportCompositeElement modelElement = modelPlots(name, binData, stdModel, new UnivariateFunction() {

            @Override
            public double value(double x) {

                return 0;
            }
        }, p, algo);

        modelElement.setCaption("Statistical model for adjusted log2-ratios");
        statisticsElement.addReportElement(modelElement);

        // Added after the model plot, so within the statistics section the scatter of bin standard
        // deviations comes before the per-bin histograms.
        ReportCompositeElement gaussianElement = gaussianBinModelPlots(modelData, binData, p, algo);
        gaussianElement.setCaption("Error model for adjusted log2-ratios in bins");
        statisticsElement.addReportElement(gaussianElement);
    }

    @Override
    public void addStatisticsData(String name, CnvRegression regression, List<CnvTargetModelData> modelData, CnvDetectionParameters p, Algo algo) {

        // Placed in the statistics section after or before the model plots, depending on whether
        // this call comes before or after addRevisedStatModelData.
        ReportCompositeElement rlrElement = rlrAdjustment(name, regression, modelData, p, algo);
        rlrElement.setCaption("Adjustment of log2-ratios");
        statisticsElement.addReportElement(rlrElement);
    }

    @Override
    public void addResultsEvaluationData(String mappingName, List<CnvTargetModelData> modelData, CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper, CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvChromosomeDataMapper, Genome genome, CnvDetectionParameters p, Algo algo) {
    }

    @Override
    public void addSaRAData(String name, CnvTargetJoiningCalculator.ChromosomeBicDataCollector bicDataCollector) {

        ReportCompositeElement bicElement = new ReportCompositeElement();
        bicElement.setCaption("Optimization of Bayesian Information Criterion (BIC) per chromosome");

        List<List<Object>> table = new ArrayList<List<Object>>();
        // Rows follow the collector's sorted chromosome list, one row per chromosome, with values
        // in the same order as the column names and identifiers below.
        for (Chromosome c : bicDataCollector.getSortedChromosomeList()) {

            table.add(Arrays.asList(new Object[]{
                    c.getName(),
                    bicDataCollector.getChromosomeStartBic(c),
                    bicDataCollector.getChromosomeEndBic(c),
                    bicDataCollector.getChromosomeStartLMs(c),
                    bicDataCollector.getChromosomeEndLMs(c)
            }));
        }

        // Must keep the same length and order as both the row values above and the identifiers
        // below.
        List<String> columnNames = Arrays.asList(new String[]{
                "Chromosome",
                "Start BIC",
                "End BIC",
                "# local maximizers at start",
                "# local maximizers at end"
        });

        List<ReportTableColumnIdentifier> columnIdentifiers = Arrays.asList(new ReportTableColumnIdentifier[]{
                CnvReportIdentifiers.CHR,
                CnvReportIdentifiers.START_BIC,
                CnvReportIdentifiers.END_BIC,
                CnvReportIdentifiers.START_MAX,
                CnvReportIdentifiers.END_MAX
        });

        // The table is wrapped in its own captioned composite before it goes into the region-level
        // section.
        bicElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.BIC_OPTIM, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .build());
        largeCnvElement.addReportElement(bicElement);
    }


    /**
     * Builds one histogram plot per bin that compares observed residuals with a zero-mean Gaussian
     * using the bin's adjusted standard deviation. Targets are matched to bin i by getBinNumber()
     * == i, so bin numbers are taken as zero-based indices into binData, and the full model data
     * is scanned once per bin.
     */
    private ReportCompositeElement gaussianBinModelPlots(Collection<CnvTargetModelData> modelData, CnvBinSorted.CnvBinData[] binData, CnvDetectionParameters p, Algo algo) {

        ReportCompositeElement element = new ReportCompositeElement();

        // For example, a residual of 0.234 becomes round(2.34) = 2 and is plotted at x = 0.2, so
        // the histogram classes are 0.1 wide.
        int scale = 10; // resolution factor for the residual histogram

        // each bin is its own function plot
        for (int i = 0; i < binData.length; i++) {

            // each target in the current bin is a separate data point
            FrequencyDistribution fd = new FrequencyDistribution();
            int binSize = 0;

            double minLogCoverage = Integer.MAX_VALUE;
            double maxLogCoverage = Integer.MIN_VALUE;

            for (CnvTargetModelData data : modelData) {

                if (data.getBinNumber() == i) { // found data for current bin

                    double logMeanCoverage = data.getLogBaseCoverage();
                    if (logMeanCoverage < minLogCoverage) minLogCoverage = logMeanCoverage;
                    if (logMeanCoverage > maxLogCoverage) maxLogCoverage = logMeanCoverage;

                    // Residuals are stored as scaled, rounded integers, so the frequency
                    // distribution counts targets per 0.1-wide class.
                    fd.add(Math.round(data.getResidual() * scale));
                    binSize++;
                }
            }

            // set up an empirical density plot with an overlayed Gaussian function from the model
            String plotTitle = "Error model in bin " + (i+1);
            String xTitle = "Adjusted log2-ratio error";
            String yTitle = "Density";

            // distribution for the current bin
            double stdDev = binData[i].getAdjRlrStdDev();
            // NormalDistribution in commons-math3 rejects a standard deviation that is not
            // strictly positive, so a zero value is replaced by the smallest positive double.
            if (stdDev == 0) stdDev = Double.MIN_VALUE;
            // The Gaussian is built in scaled units, the same integer units as the histogram keys,
            // so density(xVal) can be read at each class.
            NormalDistribution normalDistribution = new NormalDistribution(0, stdDev * scale);

            // One slot per integer class from the smallest to the largest observed scaled
            // residual, including empty classes; for example, min -3 and max 4 give 8 points.
            int normLength = (int) (fd.getMax() - fd.getMin() + 1);
            double[] xValues = new double[normLength];
            double[] yRealValues = new double[normLength];
            double[] yDistValues = new double[normLength];

            int j = 0;
            // Walks every class in the range, so yRealValues gets a zero count for classes that
            // hold no target.
            for (Long xVal = fd.getMin(); xVal <= fd.getMax(); xVal++) {

                // Converts the class back to residual units for the x axis.
                xValues[j] = (double) xVal / scale;

                yRealValues[j] = (double) fd.getCount(xVal)  / scale;
                // Density in scaled units times the bin size gives the expected count per class,
                // and both series are divided by scale so they share units. For example, with 100
                // targets and a standard deviation of 0.1 (1 in scaled units), class 0 expects
                // 0.399 × 100 / 10 ≈ 3.99.
                yDistValues[j] = normalDistribution.density(xVal) * binSize / scale;
                j++;
            }

            FunctionPlot plot = new FunctionPlotImpl(plotTitle);
            plot.startNoUndoBlock();
            plot.setName(plotTitle);
            // Drawn as a histogram, so each x value is shown as a class column rather than as a
            // point.
            plot.setHistogram(true);

            AssociativeDataSeries realSeries = new AssociativeDataSeries("Observed", xTitle, yTitle, xValues, yRealValues);
            AssociativeDataSeries distSeries = new AssociativeDataSeries("Expected (Gaussian model)", xTitle, yTitle, xValues, yDistValues);

            plot.addData(realSeries);
            plot.addData(distSeries);

            // The history entry is attached before the no-undo block closes, the same pattern used
            // for every plot in this class.
            HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
            p.enrichHistoryEntry(he);
            plot.addHistory(he);

            plot.endNoUndoBlock();

            element.addReportElement(new ReportGraphicsElement(plot));
            // A text element with a single space goes after each bin's plot, so consecutive plots
            // are separated.
            element.addReportElement(new ReportTextElement(" ")); // spacer
        }

        return element;
    }

    /**
     * Draws one scatter plot with each bin's log2-coverage against its adjusted log2-ratio
     * standard deviation, overlaid with stdModel sampled at NPOINTS points across a padded
     * coverage range.
     */
    private ReportCompositeElement modelPlots(String name, CnvBinSorted.CnvBinData[] binData, UnivariateFunction stdModel, UnivariateFunction secondModel, CnvDetectionParameters p, Algo algo) {

        ReportCompositeElement element = new ReportCompositeElement();

        // first basic plot is std vs. mean log coverage

        MAScatterPlot plot = new MAScatterPlot("Log2-coverage vs. standard deviation");
        plot.startNoUndoBlock();
        plot.setName(name);
        
        // set up data
        String xTitle = "Log2-coverage";
        String yTitle = "Standard deviation of adjusted log2-ratio";
        double[] xValues = new double[binData.length];
        double[] yValues = new double[binData.length];


        // the raw data
        for (int i = 0; i < binData.length; i++) {

            CnvBinSorted.CnvBinData data = binData[i];

            // Index i of both arrays describes bin i, so each point pairs a bin's coverage with
            // that bin's deviation.
            xValues[i] = data.getLogCoverage();
            yValues[i] = data.getAdjRlrStdDev();
        }
        DataSeries data = new DataSeries(name, xTitle, yTitle, xValues, yValues);
        plot.addData(data);


        // std. modeled with the functional form

        double[] xValues2 = new double[NPOINTS];
        double[] yValues2 = new double[NPOINTS];

        // The range is rounded outward to whole numbers and padded by 0.5; bins spanning 4.2 to
        // 10.7 give a range of 3.5 to 11.5.
        double maxLogCoverage = Math.ceil(ArrayTools.max(xValues)) + 0.5;
        double minLogCoverage = Math.floor(ArrayTools.min(xValues)) - 0.5;

        double dLC = (maxLogCoverage - minLogCoverage) / NPOINTS;

        // Since i stops at NPOINTS - 1, the last sample is one step below the upper bound: 11.34
        // in the example above.
        for (int i = 0; i < NPOINTS; i++) {

            xValues2[i] = minLogCoverage + i*dLC;
            yValues2[i] = stdModel.value(xValues2[i]);
        }
        DataSeries data2 = new DataSeries("Model", xTitle, yTitle, xValues2, yValues2);
        plot.addData(data2);

        // Rounding the padded bounds again widens the axis to whole numbers, 3 to 12 in the
        // example.
        AxisRange xRange = AxisRange.createRange(Math.floor(minLogCoverage), Math.ceil(maxLogCoverage));

        plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(xRange).finish());

        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
        p.enrichHistoryEntry(he);
        plot.addHistory(he);

        plot.endNoUndoBlock();

        element.addReportElement(new ReportGraphicsElement(plot));

        return element;
    }

    /**
     * Builds two scatter plots of targets against log2-coverage. The first shows non-adjusted
     * log2-ratios with the regression line and a text line giving the line's equation. The second
     * shows adjusted log2-ratios on the same x values.
     */
    private ReportCompositeElement rlrAdjustment(String name, CnvRegression regression, List<CnvTargetModelData> modelData, CnvDetectionParameters p, Algo algo) {

        ReportCompositeElement element = new ReportCompositeElement();

        // first basic plot is non-adjusted RLR vs. mean log coverage

        // new scatter plot of RLR and mean log coverage
        MAScatterPlot plot = new MAScatterPlot("Non-adjusted log2-ratios as a function of log2-coverage");
        plot.startNoUndoBlock();
        plot.setName(name);

        // set up data
        String xTitle = "Log2-coverage of target";
        String yTitle = "Non-adjusted log2-ratio of target";
        // Both arrays are filled in the list's iteration order, so index i refers to the same
        // target here and in the second plot.
        double[] xValues = new double[modelData.size()];
        double[] yValues = new double[modelData.size()];

        int i = 0;
        for (CnvTargetModelData data : modelData) {

            xValues[i] = data.getLogBaseCoverage();
            yValues[i] = data.getRlr();
            i++;
        }

        DataSeries data = new DataSeries("Data Points", xTitle, yTitle, xValues, yValues);
        plot.addData(data);

        double xMin = ArrayTools.min(xValues);
        double xMax = ArrayTools.max(xValues);

          // the function plot in a new data series
        double[] functionXValues = getFunctionXValues(xMin, xMax, 0.1);
        double[] functionYValues = getFunctionYValues(regression, functionXValues);

        DataSeries lineData = new DataSeries("Regression", xTitle, yTitle, functionXValues, functionYValues);
        plot.addData(lineData);

        // set the x limits back to preferred
        AxisRange xRange = AxisRange.createRange(Math.floor(xMin), Math.ceil(xMax));
        plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(xRange).finish());

        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
        p.enrichHistoryEntry(he);
        plot.addHistory(he);

        plot.endNoUndoBlock();

        element.addReportElement(new ReportGraphicsElement(plot));
        // Slope and intercept are joined into the text with their default string form, without
        // rounding.
        element.addReportElement(new ReportTextElement("Regression line: f(x) = " + regression.getSlope() + "x + " + regression.getIntercept()));

        // basic plot number 2: adjusted RLRs vs. mean log coverage

        // new scatter plot of RLR and mean log coverage
        MAScatterPlot plot2 = new MAScatterPlot("Adjusted log2-ratios as a function of log2-coverage");
        plot2.startNoUndoBlock();
        plot2.setName(name);

        // set up data
        String yTitle2 = "Adjusted log2-ratio of target";
        double[] yValues2 = new double[modelData.size()];

        // The counter is reset so the adjusted values line up with the xValues reused below.
        i = 0;

        for (CnvTargetModelData modelDataPoint : modelData) {

            yValues2[i++] = modelDataPoint.getAdjustedRlr();
        }

        // Reuses xValues from the first plot, which is valid because both loops walk the same list
        // in the same order.
        DataSeries data2 = new DataSeries("Data Points", xTitle, yTitle2, xValues, yValues2);
        plot2.addData(data2);

        // set the x limits back to preferred
        AxisRange xRange2 = AxisRange.createRange(xMin, xMax);
        plot2.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(xRange2).finish());

        HistoryEntry he2 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot2, algo);
        p.enrichHistoryEntry(he2);
        plot2.addHistory(he2);

        plot2.endNoUndoBlock();

        element.addReportElement(new ReportGraphicsElement(plot2));

        return element;
    }

    /**
     * Collects xMin, xMin + 0.1, and so on while the value stays at or below xMax; for example,
     * 2.0 to 2.35 gives 2.0, 2.1, 2.2 and 2.3.
     */
    private double[] getFunctionXValues(double xMin, double xMax, double step) {

        List<Double> xValues = new ArrayList<Double>();
        for (double i = xMin; i <= xMax; i+= 0.1) {

            xValues.add(i);
        }

        return ArrayTools.toPrimitives(xValues.toArray(new Double[0]));
    }

    /**
     * Evaluates the fitted line at each x; with slope 0.05 and intercept -0.4, x = 8 gives 0.0.
     */
    private double[] getFunctionYValues(CnvRegression regression, double[] xValues) {

        double[] ys = new double[xValues.length];
        for (int i = 0; i < xValues.length; i++) {

            ys[i] = xValues[i] * regression.getSlope() + regression.getIntercept();
        }

        return ys;
    }

    /**
     * Builds the per-chromosome coverage table, with rows sorted by ChromosomeNameComparator and a
     * comment column that flags chromosomes with no targets or with abnormal coverage.
     */
    private ReportCompositeElement chromosomeCoverageTable(String name, CnvChromosomeCoverageInfo info) {

        ReportCompositeElement tableElement = new ReportCompositeElement();

        // get the complete list of chromosomes
        TreeSet<Chromosome> chrSet = new TreeSet<Chromosome>(new ChromosomeNameComparator());
        Set<Chromosome> allChromosomes = info.getAllChromosomes();
        // The TreeSet keeps one chromosome for any group that the comparator treats as equal, and
        // gives the row order.
        chrSet.addAll(allChromosomes);
        Iterator<Chromosome> chrIter = chrSet.iterator();

        List<List<Object>> table = new ArrayList<List<Object>>();
        while (chrIter.hasNext()) {

            Chromosome c = chrIter.next();
            // "No targets" takes precedence, so a chromosome with zero targets is never labelled
            // as disproportionate even if it is in the abnormal set.
            table.add(Arrays.asList(new Object[] {
                    c.getName(),
                    info.getNumberOfTargets(c),
                    info.getNumberOfTargetedPositions(c),
                    info.getControlChromosomeCoverage(c),
                    info.getCaseChromosomeCoverage(c),
                    info.getNumberOfTargets(c) == 0
                            ? "No targets"
                            : info.getAbnormalChromosomes().contains(c)
                                ? "Disproportionate coverage"
                                : ""
            }));
        }

        // Must line up one-to-one with the six row values above and the identifiers below.
        List<String> columnNames = Arrays.asList(new String[] {
            "Chromosome",
                "# targets",
                "# targeted positions",
                "Normalized baseline coverage",
                "Normalized case coverage",
                "Comment"
        });

        List<ReportTableColumnIdentifier> columnIdentifiers = Arrays.asList(new ReportTableColumnIdentifier[] {
                CnvReportIdentifiers.CHR,
                CnvReportIdentifiers.TARGETS,
                CnvReportIdentifiers.POSITIONS,
                CnvReportIdentifiers.BASELINE,
                CnvReportIdentifiers.CASE,
                CnvReportIdentifiers.COMMENT
        });

        // Only cells that hold Double values get this scientific pattern with two fraction digits;
        // counts and strings keep their default display.
        Map<Class<?>, String> formatPattern = Collections.<Class<?>, String>singletonMap(Double.class, "0.00E0");

        tableElement.addReportElement(ReportStructuredTableElement.builder(CnvReportIdentifiers.CHR_COVERAGE, table)
                .withFormatPatterns(formatPattern)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .build());
        return tableElement;
    }

    /**
     * Adds the chromosome regression plot to the normalization section. The plot is named after
     * objectName, not after the name argument.
     */
    @Override
    public void addChromosomeCoverageRegressionInformation(String name, Map<Chromosome, Double> controlCoverages, Map<Chromosome, Double> caseCoverages,
                                                                      SimpleRegression reg, Set<Chromosome> normalChromosomes, Map<Chromosome, Long> totalNumberOfTargets,
                                                                      CnvDetectionParameters p, Algo algo) {

        // plot of regression values and abnormal chromosomes
        ReportCompositeElement regressionElement = chromosomeRegressionPlot(this.objectName, controlCoverages, caseCoverages, reg, normalChromosomes, p, algo);
        regressionElement.setCaption("Chromosome coverage regression model");
        normalizationElement.addReportElement(regressionElement);
    }

    /**
     * Splits the baseline coverage entries into normal and abnormal series by membership in
     * normalChromosomes and plots baseline coverage on x against case coverage on y.
     */
    private ReportCompositeElement chromosomeRegressionPlot(String name, Map<Chromosome, Double> controlCoverages, Map<Chromosome, Double> caseCoverages,
                                                            SimpleRegression reg, Set<Chromosome> normalChromosomes,
                                                            CnvDetectionParameters p, Algo algo) {

        ReportCompositeElement element = new ReportCompositeElement();

        // get the map's entry set
        Set<Map.Entry<Chromosome, Double>> entrySet = controlCoverages.entrySet();

        // new scatter plot of normalized coverages
        MAScatterPlot plot = new MAScatterPlot("Chromosome coverages");
        plot.startNoUndoBlock();
        plot.setName(name);

        // set up data
        String xTitle = "Chromosomal coverage, baseline";
        String yTitle = "Chromosomal coverage, case";
        double[] xValuesNormal = new double[normalChromosomes.size()];
        double[] yValuesNormal = new double[normalChromosomes.size()];
        // The abnormal arrays are sized as entries minus normal chromosomes, so every normal
        // chromosome must also be a key of controlCoverages. Otherwise the size can go negative or
        // the normal arrays can overflow.
        double[] xValuesAbnormal = new double[entrySet.size() - normalChromosomes.size()];
        double[] yValuesAbnormal = new double[entrySet.size() - normalChromosomes.size()];

        // copy to arrays
        int normalCnt = 0;
        int abnormalCnt = 0;
        for (Map.Entry<Chromosome, Double> entry : entrySet) {

            Chromosome c = entry.getKey();

            if (normalChromosomes.contains(c)) {
                xValuesNormal[normalCnt] = entry.getValue();
                // Each chromosome in controlCoverages needs a case coverage, because a missing map
                // value cannot be unboxed into the double array.
                yValuesNormal[normalCnt] = caseCoverages.get(c);
                normalCnt++;

            }

            else {

                xValuesAbnormal[abnormalCnt] = entry.getValue();
                yValuesAbnormal[abnormalCnt] = caseCoverages.get(c);
                abnormalCnt++;
            }
        }

        // add data to plot
        DataSeries data = new DataSeries("Normal chromosomes", xTitle, yTitle, xValuesNormal, yValuesNormal);
        DataSeries data2 = new DataSeries("Abnormal chromosomes", xTitle, yTitle, xValuesAbnormal, yValuesAbnormal);
        plot.addData(data);
        plot.addData(data2);

        // The x axis extends 5% beyond the largest baseline coverage of either group; for example,
        // a maximum of 1.3 gives 1.365 and an axis from 0 to 2.
        double xMax = Math.max(ArrayTools.max(xValuesNormal), ArrayTools.max(xValuesAbnormal)) * 1.05;

        plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(AxisRange.createRange(0, Math.ceil(xMax))).finish());

        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo);
        p.enrichHistoryEntry(he);
        plot.addHistory(he);

        plot.endNoUndoBlock();
        element.addReportElement(new ReportGraphicsElement(plot));

        return element;
    }
}
