/*
 * Extends the box plot so that plotted values are first run through CombinedReportOutlierTools
 * with a per-cell display pattern. Each pattern, together with a problem flag, is stored per
 * sample and per series, and row identifiers are stored per sample. The accessor returned by
 * getPlotAccessor computes whiskers, outliers, series, mean, median, percentiles and the y range
 * from these truncated values. Truncated arrays and their pruned forms are cached per series on
 * the plot, while the derived statistics are cached inside each accessor instance. The table model
 * lists every sample value and then five summary rows built from the plot's own untruncated series
 * and statistics. Serialization extends the base value type with row identifiers as strings, the
 * problem flags and the patterns.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.clc.math.basicstats.PlotSummaryCalculatorTools;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.api.clc.report.outlier.CombinedReportOutlierTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.data.bioinformatics.graph.CombinedReportBoxPlotValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.StatUtils;

/**
 * A BoxPlot whose plotted values are truncated according to the patterns they are displayed with
 */
public class CombinedReportBoxPlot extends BoxPlot {

    /**
     * Row identifiers, where the ith item corresponds to the ith sample
     */
    private ReportTableRowIdentifier[] rowIdentifiers;

    /**
     * Boolean array showing the isProblem state the values corresponding to the ith sample and the jth group.
     * A<b>true</b> boolean means the value is a problem.
     */
    private boolean[][] isProblem;

    /**
     * Pattern array showing how to interpret the value corresponding to the ith sample and the jth group.
     */
    private String[][] patterns;

    //
    // Maintained state, not serialized
    //
    private transient double[][] allTruncatedValues;
    /**
     * These caches are not written by writeReplace, so after restoreState they start null and are
     * filled again on first use.
     */
    private transient double[][] allPrunedTruncatedValues;

    public CombinedReportBoxPlot(String title, PartialFunction<String, String> sampleGrouping, boolean hasGrouping) {
        super(title, sampleGrouping, hasGrouping);
    }


    public CombinedReportBoxPlot() {

    }

    /**
     * The cache array is sized from the series count at first call; a filled entry is returned as
     * is on later calls, so the truncation for a series runs once.
     */
    private double[] getTruncatedValues(int dataSeriesIndex) {
        if (allTruncatedValues == null) {
            allTruncatedValues = new double[getSeriesCount()][];
        }
        double[] cached = allTruncatedValues[dataSeriesIndex];
        if (cached != null) {
            return cached;
        } else {
            double[] truncatedValues = determineTruncatedValues(dataSeriesIndex);
            allTruncatedValues[dataSeriesIndex] = truncatedValues;
            return truncatedValues;
        }
    }

    /**
     * Each y value goes through CombinedReportOutlierTools.getTruncatedValue, with a null pattern
     * when none are set, or else with patterns[i][dataSeriesIndex] for sample i.
     */
    private double[] determineTruncatedValues(int dataSeriesIndex) {
        double[] values = getSeries(dataSeriesIndex).getYdata();
        int n = values.length;
        double[] truncatedValues = new double[n];
        if (patterns == null) {
            for (int i = 0; i < n; i++) {
                truncatedValues[i] = CombinedReportOutlierTools.getTruncatedValue(values[i], null);
            }
        } else {
            // Patterns are indexed sample first, so the outer array length must equal the number
            // of points in the series; a mismatch throws rather than pairing values with the wrong
            // patterns.
            if (patterns.length != n) {
                throw new IllegalStateException("Data series and patterns do not agree on length: " + patterns.length + " vs " + n);
            }
            for (int i = 0; i < n; i++) {
                truncatedValues[i] = CombinedReportOutlierTools.getTruncatedValue(values[i], patterns[i][dataSeriesIndex]);
            }
        }
        return truncatedValues;
    }

    /**
     * Builds on getTruncatedValues, so pruning runs over truncated values, and caches the pruned
     * result per series in the same way.
     */
    private double[] getTruncatedPrunedData(int dataSeriesIndex) {
        if (allPrunedTruncatedValues == null) {
            allPrunedTruncatedValues = new double[getSeriesCount()][];
        }
        double[] cached = allPrunedTruncatedValues[dataSeriesIndex];
        if (cached != null) {
            return cached;
        } else {
            double[] truncated = getTruncatedValues(dataSeriesIndex);
            double[] pruned = PlotSummaryCalculatorTools.getPrunedData(truncated);
            allPrunedTruncatedValues[dataSeriesIndex] = pruned;
            return pruned;
        }
    }

    /**
     * Works on the series' raw y values after pruning, not on truncated values, and uses the
     * holder's mean for that series as the fixed mean in the variance.
     */
    public double getStandardDeviation(int index) {
        double[] prunedY = PlotSummaryCalculatorTools.getPrunedData(getSeries(index).getYdata());
        return Math.sqrt(StatUtils.variance(prunedY, getMean(index)));
    }

    public void setRowIdentifiers(ReportTableRowIdentifier[] rowIdentifiers) {
        this.rowIdentifiers = rowIdentifiers;
    }

    public ReportTableRowIdentifier[] getRowIdentifiers() {
        return rowIdentifiers;
    }

    public void setIsProblem(boolean[][] isProblem) {
        this.isProblem = isProblem;
    }

    public void setPatterns(String[][] patterns) {
        this.patterns = patterns;
    }

    /**
     * Indexed sample first, then series; unlike getPattern there is no null guard, so this needs
     * setIsProblem to have been called.
     */
    public boolean isProblem(int sampleIndex, int seriesIndex) {
        assertProblemAndPatternIsSampleThenColumn();
        return isProblem[sampleIndex][seriesIndex];
    }

    /**
     * Returns null when no patterns have been set, which determineTruncatedValues treats as the
     * no-pattern case.
     */
    public String getPattern(int sampleIndex, int seriesIndex) {
        assertProblemAndPatternIsSampleThenColumn();
        return patterns != null ? patterns[sampleIndex][seriesIndex] : null;
    }

    /**
     * The base fields are read first; row identifiers are rebuilt from the strings that
     * writeReplace stored, and a null array stays null.
     */
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        super.restoreState(obj);
        CombinedReportBoxPlotValue value = (CombinedReportBoxPlotValue) obj;
        rowIdentifiers = value.rowIdentifiers == null ? null
                : Arrays.stream(value.rowIdentifiers)
                        .map(ReportTableRowIdentifier::new)
                        .toArray(ReportTableRowIdentifier[]::new);
        isProblem = value.isProblem;
        patterns = value.patterns;
    }

    /**
     * Uses the larger value type, lets writeReplaceBoxPlot fill the base fields, then stores each
     * row identifier by its string form.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        CombinedReportBoxPlotValue value = new CombinedReportBoxPlotValue();
        super.writeReplaceBoxPlot(value);
        value.rowIdentifiers = rowIdentifiers == null ? null :
                Arrays.stream(rowIdentifiers).map(ReportTableRowIdentifier::getAsString).toArray(String[]::new);
        value.isProblem = isProblem;
        value.patterns = patterns;
        return value;
    }

    /**
     * Patterns and problem flags are compared deeply since they are two-dimensional; row
     * identifiers are compared element by element with their own equals.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) return false;
        CombinedReportBoxPlot that = (CombinedReportBoxPlot) o;
        if (!Arrays.deepEquals(this.patterns, that.patterns)) return false;
        if (!Arrays.equals(this.rowIdentifiers, that.rowIdentifiers)) return false;
        if (!Arrays.deepEquals(this.isProblem, that.isProblem)) return false;
        return true;
    }

    /**
     * Replaces the base accessor, so getBoxPlotAccessor inherited from BoxPlot also returns the
     * truncating accessor.
     */
    @Override
    public BoxPlotAccessor getPlotAccessor() {
        return new CombinedReportBoxPlotAsBoxPlotAccessor();
    }

    /**
     * Every cache here belongs to one accessor instance, and getPlotAccessor creates a new
     * instance per call, so means, medians, percentiles and ranges are computed again for each
     * accessor.
     */
    private class CombinedReportBoxPlotAsBoxPlotAccessor extends BoxPlotAsBoxPlotAccessor {

        private DataSeries[] truncatedDataSeries;
        private double[] truncatedMeans;
        /**
         * Marks a mean or median slot that has not been computed yet.
         */
        private static final double UNSET = -1;
        private double[] truncatedMedians;
        private double[][] truncatedPercentiles;
        private DoubleDouble truncatedMinMaxY;
        private AxisRange truncatedYRange;

        private CombinedReportBoxPlotAsBoxPlotAccessor() {
            super();
        }

        /**
         * Whiskers and outliers use the full truncated values, not the pruned ones used for mean,
         * median and percentiles.
         */
        @Override
        public DoubleDouble getWhiskers(int boxPercentile, double whiskersRangeFactor, int index) {
            double[] truncatedValues = getTruncatedValues(index);
            return CombinedReportOutlierTools.getWhiskers(truncatedValues, boxPercentile, whiskersRangeFactor);
        }

        @Override
        public double[] getOutliers(DoubleDouble whiskers, int index) {
            double[] truncatedValues = getTruncatedValues(index);
            return BoxPlotCommons.getOutliers(whiskers, truncatedValues);
        }

        /**
         * Builds a copy of the underlying series with the same name, titles and x data but the
         * truncated y values, so anything drawn from this accessor shows truncated values.
         */
        @Override
        public DataSeries getSeries(int seriesIndex) {
            if (truncatedDataSeries == null) {
                truncatedDataSeries = new DataSeries[getSeriesCount()];
            }
            if (truncatedDataSeries[seriesIndex] != null) {
                return truncatedDataSeries[seriesIndex];
            } else {
                DataSeries ds = super.getSeries(seriesIndex);
                double[] truncatedValues = getTruncatedValues(seriesIndex);
                DataSeries truncated = new DataSeries(ds.getName(), ds.getXTitle(), ds.getYTitle(),
                        ds.getXdata(), truncatedValues);
                truncatedDataSeries[seriesIndex] = truncated;
                return truncated;
            }
        }

        /**
         * The mean comes from the truncated and pruned values, not from the holder's stored mean
         * used by the table model.
         */
        @Override
        public double getMean(int seriesIndex) {
            if (truncatedMeans == null) {
                truncatedMeans = new double[getSeriesCount()];
                Arrays.fill(truncatedMeans, UNSET);
            }
            if (truncatedMeans[seriesIndex] != UNSET) {
                return truncatedMeans[seriesIndex];
            } else {
                double[] truncatedPrunedValues = getTruncatedPrunedData(seriesIndex);
                double truncatedMean = PlotSummaryCalculatorTools.mean(truncatedPrunedValues);
                truncatedMeans[seriesIndex] = truncatedMean;
                return truncatedMean;
            }
        }

        @Override
        public double getMedian(int seriesIndex) {
            if (truncatedMedians == null) {
                truncatedMedians = new double[getSeriesCount()];
                Arrays.fill(truncatedMedians, UNSET);
            }
            if (truncatedMedians[seriesIndex] != UNSET) {
                return truncatedMedians[seriesIndex];
            } else {
                double[] truncatedPrunedValues = getTruncatedPrunedData(seriesIndex);
                double truncatedMedian = PlotSummaryCalculatorTools.median(truncatedPrunedValues);
                truncatedMedians[seriesIndex] = truncatedMedian;
                return truncatedMedian;
            }
        }

        /**
         * Same lazy per-series caching as mean and median, with a null entry instead of UNSET
         * marking a slot not yet computed.
         */
        @Override
        public double[] getPercentiles(int index) {
            if (truncatedPercentiles == null) {
                truncatedPercentiles = new double[getSeriesCount()][];
            }
            if (truncatedPercentiles != null && truncatedPercentiles[index] != null) {
                return truncatedPercentiles[index];
            } else {
                double[] truncatedPrunedValues = getTruncatedPrunedData(index);
                double[] truncatedPcts = PlotSummaryCalculatorTools.percentiles(truncatedPrunedValues);
                truncatedPercentiles[index] = truncatedPcts;
                return truncatedPcts;
            }
        }

        /**
         * Computed once per accessor from the widened global minimum and maximum below.
         */
        @Override
        public AxisRange getPreferredAxisRangeY() {
            if (truncatedYRange == null) {
                truncatedYRange = AxisRange.createNiceBoundaryNonEmptyRange(getGlobalMinY(), getGlobalMaxY());
            }
            return truncatedYRange;
        }

        @Override
        public double getGlobalMinY() {
            return getTruncatedMinMaxY().d1;
        }

        @Override
        public double getGlobalMaxY() {
            return getTruncatedMinMaxY().d2;
        }

        /**
         * Widens the inherited y range around its centre by an amount set by the largest number of
         * fraction digits found across all patterns. For example, a largest count of 2 with data
         * from 1.0 to 1.2 gives centre 1.1 and widening 0.3, so the range becomes 0.8 to 1.4.
         */
        private DoubleDouble getTruncatedMinMaxY() {
            if (truncatedMinMaxY == null) {
                int maximumFractionDigits = 0;
                if (patterns != null) {
                    for (String[] forSeries : patterns) {
                        for (String pattern : forSeries) {
                            int forPattern = getFractionDigitsFromPattern(pattern);
                            if (forPattern>maximumFractionDigits) maximumFractionDigits=forPattern;
                        }
                    }
                } else {
                    // With no patterns, the digit count comes from the formatter's handling of a
                    // null pattern.
                    maximumFractionDigits = getFractionDigitsFromPattern(null);
                }
                double minBySuper = super.getGlobalMinY();
                double maxBySuper = super.getGlobalMaxY();
                double center = (minBySuper + maxBySuper) / 2;
                double extendBy;
                // Zero fraction digits gives a widening of 10; otherwise 3 × 10^-(d - 1), so 1
                // digit gives 3 and 3 digits give 0.03.
                if (maximumFractionDigits > 0) {
                    extendBy = 3 * Math.pow(10, -(maximumFractionDigits - 1));
                } else {
                    extendBy = 10;
                }
                double minByPrecision = center - extendBy;
                double maxByPrecision = center + extendBy;
                // The widening may not cross zero where the data does not: with data from 0.5 to 1
                // and a widening of 10 the minimum would be -9.25, so it is held at 0; the maximum
                // is held at 0 in the same way when the data maximum is at most 0 or equals
                // Double.MIN_VALUE.
                if (minByPrecision < 0 && minBySuper >= 0) {
                    minByPrecision = 0;
                }
                if (maxByPrecision > 0 && (maxBySuper <= 0 || Double.MIN_VALUE == maxBySuper)) {
                    maxByPrecision = 0;
                }
                // Taking the outer of each pair means the widening can only extend the data range,
                // never cut it.
                double min = Math.min(minByPrecision, minBySuper);
                double max = Math.max(maxByPrecision, maxBySuper);
                truncatedMinMaxY = DoubleDouble.with(min, max);
            }
            return truncatedMinMaxY;
        }


        /**
         * The digit count is the maximum fraction digits of the DecimalFormat that
         * ReportTableCellValueFormatter builds for the pattern.
         */
        private int getFractionDigitsFromPattern(String pattern) {
            DecimalFormat numberFormat = ReportTableCellValueFormatter.getDecimalFormat(pattern);
            return numberFormat.getMaximumFractionDigits();
        }
    }

    /**
     * Replaces the 103-row percentile table with one that lists each sample value followed by
     * summary rows.
     */
    @Override
    public ClcTableModel getTableModel() {
        return new CombinedReportBoxPlotTableModel(this);
    }

    public static void
    assertProblemAndPatternIsSampleThenColumn()
    {
    }

    /**
     * This implementation has slightly more information than BoxPlotTableModel in that the row names and the
     * individual sample values are included
     */
    private static class CombinedReportBoxPlotTableModel implements ClcTableModel {

        /**
         * Row count is the length of the longest series; with series of 3 and 5 points this is 5,
         * so getRowCount returns 10.
         */
        private CombinedReportBoxPlot plot;
        private int rowCount; // the number of sample rows, excluding the 5 summary rows
        /**
         * Row names, either the sample names or a generated name
         */
        private String[] firstColumn;

        public CombinedReportBoxPlotTableModel(CombinedReportBoxPlot plot) {
            this.plot = plot;
            rowCount = IntStream.range(0, plot.getSeriesCount())
                    .map(i -> plot.getSeries(i).getLength())
                    .max()
                    .orElse(0);
            String[] plotSamples = plot.getLongSampleNames();
            // Sample labels come first, using a long sample name where one exists at that index
            // and "Sample i+1" otherwise, followed by the five summary labels in the order
            // getValueAt serves them.
            firstColumn = Stream.concat(
                    IntStream.range(0, rowCount)
                            .mapToObj(i -> plotSamples != null && plotSamples.length > i ? plotSamples[i] : "Sample " + (i + 1)),
                    Stream.of("Minimum", "Median", "Mean", "Standard deviation", "Maximum"))
                    .toArray(String[]::new);
        }

        /**
         * Reads the plot's own series and statistics, not the accessor's truncated ones, so the
         * cells show untruncated values.
         */
        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return firstColumn[row];
            } else {
                column--;
                DataSeries data = plot.getSeries(column);
                Object value = null;
                // Sample rows past a shorter series' length stay null, leaving blank cells for
                // that column.
                if (row < rowCount) {
                    if (row < data.getLength()) {
                        value = data.getY(row);
                    }
                } else if (row == rowCount) {
                    // With rowCount 5, rows 5 to 9 give minimum, median, mean, standard deviation
                    // and maximum in that order.
                    value = plot.getMinimum(column);
                } else if (row == rowCount + 1) {
                    value = plot.getMedian(column);
                } else if (row == rowCount + 2) {
                    value = plot.getMean(column);
                } else if (row == rowCount + 3) {
                    value = plot.getStandardDeviation(column);
                } else if (row == rowCount + 4) {
                    value = plot.getMaximum(column);
                }

                // NaN and infinite values are returned as null, so they show as empty cells.
                if (value instanceof Double) {
                    if (((Double) value).isNaN() || ((Double) value).isInfinite()) {
                        return null;
                    }
                }
                return value;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Sample name";
            } else {
                column--;
                return plot.getSeries(column).getName();
            }
        }

        @Override
        public String getHeaderText() {
            return null;
        }

        @Override
        public int getRowCount() {
            // Five summary rows follow the sample rows.
            return rowCount + 5;
        }

        @Override
        public int getColumnCount() {
            return plot.getSeriesCount() + 1;
        }
    }
}
