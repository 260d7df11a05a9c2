/*
 * Collects data series and their per-series drawing settings, checks them, and builds a
 * CompositePlot from them. Each begin…Series method returns an inner builder tied to this outer
 * builder; its endSeries call adds one DataSeries and one matching setting at the same index of
 * two parallel lists and returns the outer builder so chaining can continue. The line builder and
 * the scatter builder need an explicit DataSeries, while the histogram, horizontal-line and
 * vertical-line builders can instead build one from their own values. finish runs the checks and,
 * if they pass, passes the collected state to CompositePlotImpl. The histogram mode picks which
 * histogram check finish applies.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder for creating {@link CompositePlot} instances.
 *
 * @see CompositePlot#begin()
 */
public class CompositePlotBuilder {

    /**
     * Default title, used when title(...) is never called; like the other setters below,
     * title(...) stores its argument without any check.
     */
    private String title = "No name plot";
    /**
     * Parallel to seriesSettings: entry i of each list comes from the same endSeries call, and the
     * histogram checks depend on that index match.
     */
    private final List<DataSeries> dataSeriesList = new ArrayList<>();
    private final List<CompositePlotSeriesSetting> seriesSettings = new ArrayList<>();
    private PlotAxisProperties axisPropertiesX = PlotAxisProperties.DEFAULT;
    private PlotAxisProperties axisPropertiesY = PlotAxisProperties.DEFAULT;
    private boolean alwaysShowLegend = false;
    private boolean showOutliers = false;

    private static final String DEFAULT_SERIES_NAME = "unnamed";
    private static final String DEFAULT_X_TITLE = "X title";
    private static final String DEFAULT_Y_TITLE = "Y title";

    /**
     * Defaults to SAME_DOMAINS, so unless histogramsHaveDisjointDomains() is called, every
     * histogram must share its x-values with the first histogram. No method in this builder
     * switches the mode back.
     */
    private MultipleHistogramMode multipleHistogramMode = MultipleHistogramMode.SAME_DOMAINS;

    public CompositePlotBuilder title(String title){
        this.title = title;
        return this;
    }

    public CompositePlotBuilder axisPropertiesX(PlotAxisProperties axisPropertiesX){
        this.axisPropertiesX = axisPropertiesX;
        return this;
    }

    public CompositePlotBuilder axisPropertiesY(PlotAxisProperties axisPropertiesY){
        this.axisPropertiesY = axisPropertiesY;
        return this;
    }

    public CompositePlotBuilder alwaysShowLegend(boolean alwaysShowLegend){
        this.alwaysShowLegend = alwaysShowLegend;
        return this;
    }

    public CompositePlotBuilder showOutliers(boolean showOutliers) {
        this.showOutliers = showOutliers;
        return this;
    }

    /**
     * Declare that histograms can be anywhere in the domain
     *
     * @return this
     */
    public CompositePlotBuilder histogramsHaveDisjointDomains(){
        multipleHistogramMode = MultipleHistogramMode.DISJOINT_DOMAINS;
        return this;
    }

    /**
     * validate() throws CompositePlotBuilderException before anything is built, so a plot that
     * fails a check is never constructed.
     */
    public CompositePlot finish(){
        validate();

        return new CompositePlotImpl(title, dataSeriesList, seriesSettings, axisPropertiesX, axisPropertiesY,
                alwaysShowLegend, showOutliers);
    }

    /**
     * Each call makes a new inner builder bound to this outer builder. Nothing is recorded until
     * that inner builder's endSeries runs, so a series builder that is never ended adds nothing.
     */
    public LineSeriesBuilder beginLineSeries(){
        return new LineSeriesBuilder();
    }

    public HistogramSeriesBuilder beginHistogramSeries(){
        return new HistogramSeriesBuilder();
    }

    public XYScatterSeriesBuilder beginXYScatterSeries(){
        return new XYScatterSeriesBuilder();
    }

    public HorizontalLineSeriesBuilder beginHorizontalLineSeries(){
        return new HorizontalLineSeriesBuilder();
    }

    public VerticalLineSeriesBuilder beginVerticalLineSeries(){
        return new VerticalLineSeriesBuilder();
    }

    /**
     * The has-series check runs first, so an empty builder reports the missing series rather than
     * passing the histogram checks with nothing to check.
     */
    private void validate() {
        validateHasSeries();
        validateHistograms();
    }

    private void validateHasSeries() {
        if (dataSeriesList.isEmpty()) {
            throw new CompositePlotBuilderException("There must be at least one data series");
        }
    }

    private void validateHistograms() {
        // Both enum constants have a case, so exactly one histogram check runs.
        switch (multipleHistogramMode) {
            case SAME_DOMAINS: {
                validateHistogramsSameDomains();
                break;
            }
            case DISJOINT_DOMAINS: {
                validateHistogramsDisjointDomains();
                break;
            }
        }
    }

    /**
     * Compares each later histogram against the first histogram only: same stacked flag, same
     * length, identical x-values and, when stacked, no opposite signs at the same x. Because each
     * later series is compared with the first, all histograms end up with identical x-values.
     */
    private void validateHistogramsSameDomains() {
        DataSeries firstHistogramDs = null;
        boolean firstStacked = false;
        for (int i = 0; i < seriesSettings.size(); i++) {
            CompositePlotSeriesSetting setting = seriesSettings.get(i);

            CompositePlotType plotType = setting.getPlotType();
            if (CompositePlotType.HISTOGRAM == plotType) {
                // The cast relies on a HISTOGRAM plot type coming from a HistogramSeriesSetting,
                // which is the type HistogramSeriesBuilder creates.
                boolean stacked = ((HistogramSeriesSetting) setting).isStacked();

                // Reading dataSeriesList at the same index is correct because both lists grow
                // together in endSeries.
                DataSeries ds = dataSeriesList.get(i);
                if (firstHistogramDs == null) {
                    // First histogram, nothing to compare to
                    firstHistogramDs = ds;
                    firstStacked = stacked;
                } else {
                    // Not the first histogram, so previous histograms must match this
                    if (firstStacked != stacked) {
                        throw new CompositePlotBuilderException("Mixing stacked and non-stacked histograms is not allowed");
                    }

                    // The length check comes before the x loop, so getX(j) stays within both
                    // series.
                    int lhsLength = firstHistogramDs.getLength();
                    int rhsLength = ds.getLength();
                    if (lhsLength != rhsLength) {
                        String msg = "Histograms must have the same number of points, got "
                                + lhsLength + " vs " + rhsLength +
                                "; alternatively indicate that histograms have disjoint domains";
                        throw new CompositePlotBuilderException(msg);
                    }

                    for (int j = 0; j < lhsLength; j++) {
                        double lhsX = firstHistogramDs.getX(j);
                        double rhsX = ds.getX(j);
                        // Exact double comparison: x-values computed in different ways, such as
                        // 0.1 + 0.2 and 0.3, count as different and throw.
                        if (lhsX != rhsX) {
                            String msg = "Histograms must have the same x-values, got "
                                    + lhsX + " vs " + rhsX + " at " + j;
                            throw new CompositePlotBuilderException(msg);
                        }

                        if (stacked) {
                            // If stacked histograms, then the heights cannot be positive and negative at the same time
                            double lhsY = firstHistogramDs.getY(j);
                            double rhsY = ds.getY(j);
                            // Heights that HistogramSeriesSetting.isIntervalTerminate flags are
                            // left out of the sign check.
                            if (!HistogramSeriesSetting.isIntervalTerminate(lhsY) && !HistogramSeriesSetting.isIntervalTerminate(rhsY)) {
                                // The comparisons are strict, so a zero height conflicts with
                                // nothing. For example, 2 against -1 throws, while 0 against -1
                                // passes.
                                if ((lhsY < 0 && 0 < rhsY) || (0 < lhsY && rhsY < 0)) {
                                    String msg = "Stacked histograms cannot be negative and positive at the same x-value, got " + lhsY + " vs " + rhsY + " at " + j;
                                    throw new CompositePlotBuilderException(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In disjoint mode a stacked histogram is rejected as soon as it is found. The remaining
     * histograms must then have x-ranges that do not overlap one another.
     */
    private void validateHistogramsDisjointDomains() {
        // Find the histograms
        List<DataSeries> histogramSeries = new ArrayList<>();
        for (int i = 0; i < seriesSettings.size(); i++) {
            CompositePlotSeriesSetting setting = seriesSettings.get(i);

            CompositePlotType plotType = setting.getPlotType();
            if (CompositePlotType.HISTOGRAM == plotType) {
                DataSeries ds = dataSeriesList.get(i);
                histogramSeries.add(ds);

                HistogramSeriesSetting histogramSetting = (HistogramSeriesSetting) setting;
                if (histogramSetting.isStacked()) {
                    CompositePlotAsserts.assertStackedHistogramsHaveSameDomain();
                    throw new CompositePlotBuilderException("Stacked histograms are only allowed when the domain is the same");
                }
            }
        }

        // With zero or one histogram there is no pair to compare.
        if (histogramSeries.size() <= 1) {
            return;
        }

        // Pairwise compare the histograms
        for (int i = 0; i < histogramSeries.size(); i++) {
            DataSeries lhs = histogramSeries.get(i);
            double lhsMin = lhs.getMinX();
            double lhsMax = lhs.getMaxX();

            for (int j = i + 1; j < histogramSeries.size(); j++) {
                DataSeries rhs = histogramSeries.get(j);
                double rhsMin = rhs.getMinX();
                double rhsMax = rhs.getMaxX();

                // Open-interval overlap test, so ranges that only touch are allowed: [0,5] and
                // [5,10] give 0<10 but not 5<5 and pass, while [0,5] and [4,10] give 0<10 and 4<5
                // and throw.
                if (lhsMin < rhsMax && rhsMin < lhsMax) {
                    String msg = "Domains of histograms must not be overlapping; got " + lhsMin + " to " + lhsMax
                            + " vs " + rhsMin + " to " + rhsMax;
                    throw new CompositePlotBuilderException(msg);
                }
            }
        }
    }


    /**
     * Extends the plain series builder, so it cannot build its own data; endSeries throws unless
     * dataSeries(...) was called.
     */
    public class LineSeriesBuilder extends CompositePlotSeriesBuilder {

        private LineType lineType = LineSeriesSetting.Builder.DEFAULT_LINE_TYPE;
        private LineWidth lineWidth = LineSeriesSetting.Builder.DEFAULT_LINE_WIDTH;
        private DotType dotType = LineSeriesSetting.Builder.DEFAULT_DOT_TYPE;

        public LineSeriesBuilder lineType(LineType lineType) {
            this.lineType = lineType;
            return this;
        }

        public LineSeriesBuilder lineWidth(LineWidth lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public LineSeriesBuilder dotType(DotType dotType) {
            this.dotType = dotType;
            return this;
        }

        /**
         * Narrows the return type so chained calls keep the subclass methods; the cast holds
         * because the parent method returns this.
         */
        @Override
        public LineSeriesBuilder dataSeries(DataSeries dataSeries){
            return (LineSeriesBuilder)super.dataSeries(dataSeries);
        }

        @Override
        public LineSeriesBuilder color(Color color){
            return (LineSeriesBuilder)super.color(color);
        }

        @Override
        protected CompositePlotSeriesSetting createSeriesSetting() {
            return new LineSeriesSetting(color, lineType, lineWidth, dotType);
        }
    }

    /**
     * Points come either from an explicit dataSeries(...) or from the interval methods fed into
     * valuesBuilder. An explicit series takes precedence, and the interval values are then
     * ignored.
     */
    public class HistogramSeriesBuilder extends CompositePlotAidingSeriesBuilder {

        private final CompositePlotHistogramSeriesValuesBuilder valuesBuilder = new CompositePlotHistogramSeriesValuesBuilder();
        /**
         * Stored in the HistogramSeriesSetting. The outer histogram checks then require all
         * histograms to agree on this flag and forbid it in disjoint mode.
         */
        private boolean stacked = false;

        public HistogramSeriesBuilder addForInterval(double startX, double endX, double value){
            valuesBuilder.addForInterval(startX, endX, value);
            return this;
        }

        public HistogramSeriesBuilder addForIntervalStartingAt(double startX, double value){
            valuesBuilder.addForIntervalStartingAt(startX, value);
            return this;
        }

        public HistogramSeriesBuilder setLastEndAt(double endX){
            valuesBuilder.setLastEndAt(endX);
            return this;
        }

        public HistogramSeriesBuilder stacked(){
            stacked = true;
            return this;
        }

        @Override
        public HistogramSeriesBuilder dataSeries(DataSeries dataSeries){
            return (HistogramSeriesBuilder)super.dataSeries(dataSeries);
        }

        @Override
        public HistogramSeriesBuilder color(Color color){
            return (HistogramSeriesBuilder)super.color(color);
        }

        @Override
        public HistogramSeriesBuilder name(String name){
            return (HistogramSeriesBuilder)super.name(name);
        }

        @Override
        public HistogramSeriesBuilder xTitle(String xTitle){
            return (HistogramSeriesBuilder)super.xTitle(xTitle);
        }

        @Override
        public HistogramSeriesBuilder yTitle(String yTitle){
            return (HistogramSeriesBuilder)super.yTitle(yTitle);
        }

        /**
         * Only called when no explicit data series was set, through the parent's getDataSeries.
         */
        @Override
        protected double[] createXValues() {
            return valuesBuilder.getXValues();
        }

        @Override
        protected double[] createYValues() {
            return valuesBuilder.getYValues();
        }

        @Override
        protected CompositePlotSeriesSetting createSeriesSetting() {
            return new HistogramSeriesSetting(color, stacked);
        }
    }

    public class XYScatterSeriesBuilder extends CompositePlotSeriesBuilder {
        private DotType dotType = XYScatterSeriesSetting.Builder.DEFAULT_DOT_TYPE;
        /**
         * Only a names array that is not the NO_DATA_POINT_NAMES object is checked against the
         * series length when the setting is created.
         */
        private String[] dataPointNames = XYScatterSeriesSetting.Builder.DEFAULT_DATA_POINT_NAMES;

        public XYScatterSeriesBuilder dotType(DotType dotType) {
            this.dotType = dotType;
            return this;
        }

        public XYScatterSeriesBuilder dataPointNames(String... dataPointNames) {
            this.dataPointNames = dataPointNames;
            return this;
        }

        @Override
        public XYScatterSeriesBuilder dataSeries(DataSeries dataSeries){
            return (XYScatterSeriesBuilder)super.dataSeries(dataSeries);
        }

        @Override
        public XYScatterSeriesBuilder color(Color color){
            return (XYScatterSeriesBuilder)super.color(color);
        }

        @Override
        protected CompositePlotSeriesSetting createSeriesSetting() {
            // An identity comparison with the NO_DATA_POINT_NAMES object. For example, passing 3
            // names for a 4-point series throws here during endSeries.
            if (dataPointNames != XYScatterSeriesSetting.NO_DATA_POINT_NAMES) {
                // Returns the explicitly set series, which endSeries has already checked is not
                // null before it calls createSeriesSetting.
                DataSeries ds = getDataSeries();
                if (dataPointNames.length != ds.getLength()) {
                    throw new CompositePlotBuilderException("If data point names are given they must match the series, got "
                            + dataPointNames.length + " vs expected " + ds.getLength());
                }
            }

            return new XYScatterSeriesSetting(color, dotType, dataPointNames);
        }
    }

    /**
     * Each y-value gives one horizontal line. The x-values are filled with NaN of the same length
     * because they carry no meaning for these lines.
     */
    public class HorizontalLineSeriesBuilder extends CompositePlotAidingSeriesBuilder {
        private LineType lineType = HorizontalLineSeriesSetting.Builder.DEFAULT_LINE_TYPE;
        private LineWidth lineWidth = HorizontalLineSeriesSetting.Builder.DEFAULT_LINE_WIDTH;

        /**
         * Stays null until yValues(...) is called. That only matters when no explicit data series
         * was set.
         */
        private double[] yValues;

        @Override
        public HorizontalLineSeriesBuilder dataSeries(DataSeries dataSeries){
            return (HorizontalLineSeriesBuilder)super.dataSeries(dataSeries);
        }

        @Override
        public HorizontalLineSeriesBuilder name(String name){
            return (HorizontalLineSeriesBuilder)super.name(name);
        }

        @Override
        public HorizontalLineSeriesBuilder xTitle(String xTitle){
            return (HorizontalLineSeriesBuilder)super.xTitle(xTitle);
        }

        @Override
        public HorizontalLineSeriesBuilder yTitle(String yTitle){
            return (HorizontalLineSeriesBuilder)super.yTitle(yTitle);
        }

        @Override
        public HorizontalLineSeriesBuilder color(Color color){
            return (HorizontalLineSeriesBuilder)super.color(color);
        }

        public HorizontalLineSeriesBuilder lineType(LineType lineType) {
            this.lineType = lineType;
            return this;
        }

        public HorizontalLineSeriesBuilder lineWidth(LineWidth lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public HorizontalLineSeriesBuilder yValues(double... yValues) {
            this.yValues = yValues;
            return this;
        }

        /**
         * checkYValues runs before yValues.length is read, so a missing value reports the
         * builder's own message.
         */
        @Override
        protected double[] createXValues() {
            checkYValues();
            return createXValuesForHorizontalLineDataSeries(yValues);
        }

        @Override
        protected double[] createYValues() {
            checkYValues();
            return yValues;
        }

        /**
         * Reached only when no data series was set, so the exception means both sources are
         * missing.
         */
        private void checkYValues(){
            if(yValues == null){
                throw new CompositePlotBuilderException("Either yValues or a dataseries must be set");
            }
        }

        @Override
        protected CompositePlotSeriesSetting createSeriesSetting() {
            return new HorizontalLineSeriesSetting(color, lineType, lineWidth);
        }
    }

    /**
     * Mirror image of the horizontal builder: each x-value gives one vertical line, and the
     * y-values are filled with NaN.
     */
    public class VerticalLineSeriesBuilder extends CompositePlotAidingSeriesBuilder {
        private LineType lineType = VerticalLineSeriesSetting.Builder.DEFAULT_LINE_TYPE;
        private LineWidth lineWidth = VerticalLineSeriesSetting.Builder.DEFAULT_LINE_WIDTH;

        private double[] xValues;

        @Override
        public VerticalLineSeriesBuilder dataSeries(DataSeries dataSeries){
            return (VerticalLineSeriesBuilder)super.dataSeries(dataSeries);
        }

        @Override
        public VerticalLineSeriesBuilder name(String name){
            return (VerticalLineSeriesBuilder)super.name(name);
        }

        @Override
        public VerticalLineSeriesBuilder xTitle(String xTitle){
            return (VerticalLineSeriesBuilder)super.xTitle(xTitle);
        }

        @Override
        public VerticalLineSeriesBuilder yTitle(String yTitle){
            return (VerticalLineSeriesBuilder)super.yTitle(yTitle);
        }

        @Override
        public VerticalLineSeriesBuilder color(Color color){
            return (VerticalLineSeriesBuilder)super.color(color);
        }

        public VerticalLineSeriesBuilder lineType(LineType lineType) {
            this.lineType = lineType;
            return this;
        }

        public VerticalLineSeriesBuilder lineWidth(LineWidth lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        /**
         * Rejects an array that is not non-decreasing as soon as it is given. For example, {1, 3,
         * 2} throws at index 1, while repeated values such as {2, 2} and arrays of zero or one
         * element pass.
         */
        public VerticalLineSeriesBuilder xValues(double... xValues) {
            // Make sure they are sorted
            for (int i = 0; i < xValues.length - 1; i++) {
                double lhs = xValues[i];
                double rhs = xValues[i + 1];
                if(lhs > rhs){
                    throw new CompositePlotBuilderException("Values must be sorted, got "
                            + lhs + " and then " + rhs + " at " + i);
                }
            }
            this.xValues = xValues;
            return this;
        }

        /**
         * These x-values are sorted already, so the sort check in endSeries passes for them.
         */
        @Override
        protected double[] createXValues() {
            checkXValues();
            return xValues;
        }

        @Override
        protected double[] createYValues() {
            checkXValues();
            return createYValuesForVerticalLineDataSeries(xValues);
        }

        private void checkXValues(){
            if(xValues == null){
                throw new CompositePlotBuilderException("Either xValues or a dataseries must be set");
            }
        }

        @Override
        protected CompositePlotSeriesSetting createSeriesSetting() {
            return new VerticalLineSeriesSetting(color, lineType, lineWidth);
        }
    }

    /**
     * NaN marks values that carry no meaning. checkSorted stops at the first NaN, so a
     * horizontal-line series, whose x-values are all NaN, is never rejected as unsorted.
     */
    private static double[] createIrrelevantValues(int count){
        double[] result = new double[count];
        Arrays.fill(result, Double.NaN);
        return result;
    }

    /**
     * Public and static so that code building a horizontal-line DataSeries directly can produce
     * matching x-values.
     */
    public static double[] createXValuesForHorizontalLineDataSeries(double[] yValues){
        return createIrrelevantValues(yValues.length);
    }

    public static double[] createYValuesForVerticalLineDataSeries(double[] xValues){
        return createIrrelevantValues(xValues.length);
    }

    // Abstract classes and utility classes
    public abstract class CompositePlotSeriesBuilder {
        /**
         * Private; subclasses read it through getDataSeries(), which the aiding builder overrides
         * to build a series when this field is null.
         */
        private DataSeries dataSeries;
        /**
         * Starts at the UNSET_COLOR value, which goes into the setting unchanged when color(...)
         * is never called.
         */
        protected Color color = CompositePlotSeriesSetting.UNSET_COLOR;

        public CompositePlotSeriesBuilder(){
        }

        public CompositePlotSeriesBuilder dataSeries(DataSeries dataSeries){
            this.dataSeries = dataSeries;
            return this;
        }

        public CompositePlotSeriesBuilder color(Color color){
            this.color = color;
            return this;
        }


        protected abstract CompositePlotSeriesSetting createSeriesSetting();

        protected DataSeries getDataSeries(){
            return dataSeries;
        }

        /**
         * Order matters: getDataSeries may build a series or throw, the null and sort checks run
         * before anything is stored, and only then are the series and its setting appended so they
         * share an index. CompositePlotBuilder.this returns the enclosing builder for further
         * chaining.
         */
        public CompositePlotBuilder endSeries(){
            DataSeries ds = getDataSeries();
            if(ds == null){
                throw new CompositePlotBuilderException("No dataseries have been set");
            }

            checkSorted(ds);

            dataSeriesList.add(ds);

            CompositePlotSeriesSetting seriesSetting = createSeriesSetting();
            seriesSettings.add(seriesSetting);

            return CompositePlotBuilder.this;
        }

        /**
         * Requires x-values in non-decreasing order, starting from negative infinity so any first
         * value is accepted, and stops at the first NaN without checking later values. For
         * example, {1, 2, NaN, 0} passes, while {1, 3, 2} throws at index 2 with previous value 3.
         */
        private void checkSorted(DataSeries ds) {
            double prev = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < ds.getLength(); i++) {
                double x = ds.getX(i);
                if(Double.isNaN(x)){
                    break;
                }

                if (x < prev) {
                    throw new CompositePlotBuilderException("Dataseries must be sorted by x - got " + prev + " and then " + x + " at " + i);
                }

                prev = x;
            }
        }
    }

    public abstract class CompositePlotAidingSeriesBuilder extends CompositePlotSeriesBuilder {
        private String name = "unnamed";
        private String xTitle = DEFAULT_X_TITLE;
        private String yTitle = DEFAULT_Y_TITLE;

        public CompositePlotAidingSeriesBuilder() {
            super();
        }

        /**
         * An explicitly set series wins. Otherwise a new DataSeries is built from the subclass
         * values on every call, which means name, xTitle and yTitle only affect built series.
         */
        @Override
        protected DataSeries getDataSeries() {
            DataSeries explicitlySet = super.getDataSeries();
            if(explicitlySet != null){
                return explicitlySet;
            }

            double[] xValues = createXValues();
            double[] yValues = createYValues();

            // xValues and yValues come from the subclass. For the line builders one of the two
            // arrays is the NaN filler of matching length.
            return new DataSeries(name, xTitle, yTitle, xValues, yValues);
        }

        public CompositePlotAidingSeriesBuilder name(String name){
            this.name = name;
            return this;
        }

        public CompositePlotAidingSeriesBuilder xTitle(String xTitle){
            this.xTitle = xTitle;
            return this;
        }

        public CompositePlotAidingSeriesBuilder yTitle(String yTitle){
            this.yTitle = yTitle;
            return this;
        }

        protected abstract double[] createXValues();

        protected abstract double[] createYValues();
    }

    /**
     * Only read by validateHistograms to choose the check to run.
     */
    private enum MultipleHistogramMode {
        SAME_DOMAINS,
        DISJOINT_DOMAINS;
    }
}
