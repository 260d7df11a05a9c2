/*
 * Holds a plot built from several data series, each paired by index with a series setting that
 * gives its plot type, and works out the default axis ranges for it. Series are added only in the
 * constructor; then the plot is sealed, and later addData calls throw. Bounds are found in three
 * steps: finite per-series extremes, then per-point sums of stacked histograms, then padding by
 * plot type on linear or log scales. Those bounds feed the preferred X and Y ranges, and the Y
 * range is widened to include zero when any series is a histogram. For persistence, writeReplace
 * turns the settings into value objects. restoreState fills an empty instance from the resolvable
 * and then recomputes the bounds.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.LogScaleCommons;
import com.zalvevio.api.clc.datatypes.graph.PlotAsPlotAccessor;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.data.DataStreamException;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.CompositePlotSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.CompositePlotValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompositePlotImpl extends AbstractPlot implements CompositePlot, Replaceable {

    /**
     * Gives the value-object class and a fresh empty plot, which restoreState then fills.
     */
    public static final Resolvable RESOLVABLE = new CompositePlotResolvable();
    /**
     * Index-aligned with the data series: setting i describes series i, and the bound and spacing
     * loops read it through getSeriesSetting with each series index.
     */
    private final List<CompositePlotSeriesSetting> seriesSettings;

    private static final double MIN_UNSET_COMPOSITE = Double.POSITIVE_INFINITY;
    private static final double MAX_UNSET_COMPOSITE = Double.NEGATIVE_INFINITY;
    /**
     * Starting at +infinity for minima and -infinity for maxima lets the first finite value always
     * replace them. If nothing finite is seen, max stays below min, and that triggers the
     * empty-axis fallback.
     */
    private double globalMinXForComposite = MIN_UNSET_COMPOSITE;
    private double globalMaxXForComposite = MAX_UNSET_COMPOSITE;
    private double globalMinYForComposite = MIN_UNSET_COMPOSITE;
    private double globalMaxYForComposite = MAX_UNSET_COMPOSITE;
    /**
     * Padding is 5% of the span: on a linear axis from 0 to 100 that is 5 units, and on a log axis
     * from 1 to 1000 it is 0.15 decades.
     */
    private static final double SPACING_FRACTION = 0.05;

    // allow to fill up with series, then seal.
    private boolean sealed = false;

    /**
     * Series are added before sealed is set, because addData rejects them once sealed is true. The
     * axis properties are set before determineGlobalMinMaxForComposite because that reads their
     * scale types and empty-axis defaults.
     */
    CompositePlotImpl(String title, List<DataSeries> dataSeries, List<CompositePlotSeriesSetting> seriesSettings,
                      PlotAxisProperties axisPropertiesX, PlotAxisProperties axisPropertiesY,
                      boolean alwaysShowLegend, boolean showOutliers) {
        super(title);
        for (DataSeries ds : dataSeries) {
            addData(ds);
        }
        sealed = true;
        this.seriesSettings = seriesSettings;
        setAxisPropertiesX(axisPropertiesX);
        setAxisPropertiesY(axisPropertiesY);
        setAlwaysShowLegend(alwaysShowLegend);
        setShowOutliers(showOutliers);

        determineGlobalMinMaxForComposite();
    }

    /**
     * Used only through the resolvable. Settings start empty and sealed stays false until
     * restoreState supplies the state.
     */
    private CompositePlotImpl() {
        this.seriesSettings = new ArrayList<>();
    }

    @Override
    public void addData(DataSeries dataSeries) {
        if (sealed) {
            throw new UnsupportedOperationException("Series cannot be added to a composite plot after construction");
        }
        super.addData(dataSeries);
    }

    @Override
    public CompositePlotSeriesSetting getSeriesSetting(int series) {
        // An out-of-range index throws IndexOutOfBoundsException, as List.get does.
        return seriesSettings.get(series);
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeX() {
        PlotAxisProperties axisPropertiesX = getAxisPropertiesX();
        return AxisRange.createNiceBoundaryNonEmptyRange(globalMinXForComposite, globalMaxXForComposite,
                                                         axisPropertiesX);
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeY() {
        PlotAxisProperties axisPropertiesY = getAxisPropertiesY();
        // After rounding to nice boundaries, a range lying wholly above or wholly below zero is
        // stretched to reach it when any histogram is present. A nice range of [2,10] becomes
        // [0,10], and [-8,-1] becomes [-8,0].
        AxisRange preferredRange = AxisRange.createNiceBoundaryNonEmptyRange(globalMinYForComposite, globalMaxYForComposite, axisPropertiesY);
        if (hasSeriesShouldStartAtZero()) {
            if (preferredRange.getMin() > 0) {
                return AxisRange.createRange(0, preferredRange.getMax());
            } else if (preferredRange.getMax() < 0) {
                return AxisRange.createRange(preferredRange.getMin(), 0);
            }
        }
        return preferredRange;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new CompositePlotTableModel(this);
    }

    @Override
    public CompositePlotAccessor getPlotAccessor() {
        return new CompositePlotAsCompositePlotAccessor();
    }

    /**
     * Only HISTOGRAM settings ask for zero to be included, so one histogram series is enough.
     */
    private boolean hasSeriesShouldStartAtZero() {
        for (CompositePlotSeriesSetting seriesSetting : seriesSettings) {
            CompositePlotType plotType = seriesSetting.getPlotType();
            if (isPreferIncludeZero(plotType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPreferIncludeZero(CompositePlotType plotType) {
        switch(plotType) {
            case HISTOGRAM:
                return true;
            case LINE:
            case HORIZONTAL_LINE:
            case VERTICAL_LINE:
            case XY_SCATTER:
                return false;
            // Any plot type not listed here raises an exception instead of silently getting a
            // default.
            default:
                throw new IllegalArgumentException("Unexpected plot-type " + plotType);
        }
    }

    // since some series may not have real values, we need to consider the global min/max
    // for an axis by considering e.g. also horizontal line positions.
    //
    // we must also consider that several stacked histograms may be present; in that case,
    // set global y min/max based on the combined value.  To be on the safe side, let global min/max
    // in anycase encompass all series.
    //
    // some series types may not have spacing. Examples:
    // - horizontal line: no spacing for x values
    // - vertical-line: no spacing for y values
    // - histogram: no spacing in at least one dimension for non-stacked histograms.
    // Hence, we apply spacing individually depending on series type in these dimensions.
    private void determineGlobalMinMaxForComposite() {
        // The order matters. Stacked sums can widen the Y bounds found from single series, and
        // padding is computed last, from the final span.
        determineGlobalMinMaxFromIndividualSeries();
        handleStackedHistogramsInGlobalMinMax();
        handleSpacingInGlobalMinMax();
    }

    private void determineGlobalMinMaxFromIndividualSeries() {
        for (int seriesIndex = 0; seriesIndex < getSeriesCount(); seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);

            double minX = ds.getMinX();
            // Non-finite extremes, such as a series with no real values, are skipped so they do
            // not make the bounds infinite.
            if (Double.isFinite(minX) && minX < globalMinXForComposite) {
                globalMinXForComposite = minX;
            }

            double maxX = ds.getMaxX();
            if (Double.isFinite(maxX) && maxX > globalMaxXForComposite) {
                globalMaxXForComposite = maxX;
            }

            double minY = ds.getMinY();
            if (Double.isFinite(minY) && minY < globalMinYForComposite) {
                globalMinYForComposite = minY;
            }

            double maxY = ds.getMaxY();
            if (Double.isFinite(maxY) && maxY > globalMaxYForComposite) {
                globalMaxYForComposite = maxY;
            }
        }

        // No series gave a finite x value, so the axis properties supply the defaults.
        if (globalMaxXForComposite < globalMinXForComposite) {
            PlotAxisProperties axisPropertiesX = getAxisPropertiesX();
            globalMinXForComposite = getGlobalMinOnEmpty(axisPropertiesX);
            globalMaxXForComposite = getGlobalMaxOnEmpty(axisPropertiesX);
        }

        if (globalMaxYForComposite < globalMinYForComposite) {
            PlotAxisProperties axisPropertiesY = getAxisPropertiesY();
            globalMinYForComposite = getGlobalMinOnEmpty(axisPropertiesY);
            globalMaxYForComposite = getGlobalMaxOnEmpty(axisPropertiesY);
        }
    }

    private void handleStackedHistogramsInGlobalMinMax() {
        Collection<Integer> stackedHistogramSeriesIndices = new ArrayList<>();
        for (int seriesIndex = 0; seriesIndex < seriesSettings.size(); seriesIndex++) {
            CompositePlotSeriesSetting seriesSetting = seriesSettings.get(seriesIndex);
            if (seriesSetting instanceof HistogramSeriesSetting && ((HistogramSeriesSetting)seriesSetting).isStacked()) {
                stackedHistogramSeriesIndices.add(seriesIndex);
            }
        }
        // With zero stacked histograms or one, the per-series pass already covers every value.
        if (stackedHistogramSeriesIndices.size() <= 1) {
            return; // in this cas, global min/max are already set correctly from individual series.
        }

        // The point count is taken from the first stacked series, and every stacked series is read
        // at the same point indices.
        int anyHistogramSeriesIndex = stackedHistogramSeriesIndices.iterator().next();
        DataSeries anyStackedHistogramSeries = getSeries(anyHistogramSeriesIndex);
        int pointCount = anyStackedHistogramSeries.getLength();

        CompositePlotAsserts.assertStackedHistogramsHaveSameDomain();

        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            double sumY = 0;
            for (int seriesIndex : stackedHistogramSeriesIndices) {
                DataSeries ds = getSeries(seriesIndex);
                double y = ds.getY(pointIndex);
                // Terminator points add nothing to the stack at that index.
                if (HistogramSeriesSetting.isIntervalTerminate(y)) {
                    continue;
                }
                sumY += y;
            }
            // Each point's stack total widens the Y bounds. Two stacked series with 3 and 4 at the
            // same index push the maximum to at least 7.
            globalMinYForComposite = Math.min(globalMinYForComposite, sumY);
            globalMaxYForComposite = Math.max(globalMaxYForComposite, sumY);
        }
    }

    private void handleSpacingInGlobalMinMax() {
        handleSpacingInGlobalMinMaxX();
        handleSpacingInGlobalMinMaxY();
    }

    private void handleSpacingInGlobalMinMaxX() {
        int seriesCount = getSeriesCount();
        AxisScaleType scaleTypeX = getAxisPropertiesX().getScaleType();

        // Padding is only applied when the span is non-empty, so a single-valued axis gets no
        // padding here.
        if (globalMinXForComposite < globalMaxXForComposite) {

            // Spacing is computed once from the span before any padding, so padding one series
            // does not enlarge the padding of the next.
            double spacingX = getSpacing(globalMinXForComposite, globalMaxXForComposite, scaleTypeX);
            for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
                CompositePlotType plotType = getSeriesSetting(seriesIndex).getPlotType();
                DataSeries ds = getSeries(seriesIndex);

                // Each series is padded from its own extremes, and the result can only widen the
                // global bounds. On a linear axis from 0 to 100 with spacing 5, a scatter whose
                // minimum is 0 moves the global minimum to -5, while one whose minimum is 10 gives
                // 5 and changes nothing.
                if (isPreferSpacingMinX(plotType, ds)) {
                    double curMinX = ds.getMinX();
                    if (Double.isFinite(curMinX)) {
                        double curMinXWithSpacing = getMinWithSpacing(curMinX, spacingX, scaleTypeX);
                        globalMinXForComposite = Math.min(globalMinXForComposite, curMinXWithSpacing);
                    }
                }
                if (isPreferSpacingMaxX(plotType, ds)) {
                    double curMaxX = ds.getMaxX();
                    if (Double.isFinite(curMaxX)) {
                        double curMaxXWithSpacing = getMaxWithSpacing(curMaxX, spacingX, scaleTypeX);
                        globalMaxXForComposite = Math.max(globalMaxXForComposite, curMaxXWithSpacing);
                    }
                }
            }
        }
    }

    private void handleSpacingInGlobalMinMaxY() {
        int seriesCount = getSeriesCount();
        AxisScaleType scaleTypeY = getAxisPropertiesY().getScaleType();

        if (globalMinYForComposite < globalMaxYForComposite) {
            double spacingY = getSpacing(globalMinYForComposite, globalMaxYForComposite, scaleTypeY);
            for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
                CompositePlotType plotType = getSeriesSetting(seriesIndex).getPlotType();
                DataSeries ds = getSeries(seriesIndex);

                if (isPreferSpacingMinY(plotType, ds)) {
                    double curMinY = ds.getMinY();
                    if (Double.isFinite(curMinY)) {
                        double curMinYWithSpacing = getMinWithSpacing(curMinY, spacingY, scaleTypeY);
                        globalMinYForComposite = Math.min(globalMinYForComposite, curMinYWithSpacing);
                    }
                }
                if (isPreferSpacingMaxY(plotType, ds)) {
                    double curMaxY = ds.getMaxY();
                    if (Double.isFinite(curMaxY)) {
                        double curMaxYWithSpacing = getMaxWithSpacing(curMaxY, spacingY, scaleTypeY);
                        globalMaxYForComposite = Math.max(globalMaxYForComposite, curMaxYWithSpacing);
                    }
                }
            }
        }
    }

    private static boolean isPreferSpacingMinX(CompositePlotType plotType, DataSeries ds) {
        switch(plotType) {
            case HISTOGRAM:
            case VERTICAL_LINE:
            case XY_SCATTER:
                return true;
            case LINE:
            case HORIZONTAL_LINE:
                return false;
            default:
                throw new IllegalArgumentException("Unexpected plot-type " + plotType);
        }
    }

    private static boolean isPreferSpacingMaxX(CompositePlotType plotType, DataSeries ds) {
        switch(plotType) {
            case HISTOGRAM:
            case VERTICAL_LINE:
            case XY_SCATTER:
                return true;
            case LINE:
            case HORIZONTAL_LINE:
                return false;
            default:
                throw new IllegalArgumentException("Unexpected plot-type " + plotType);
        }
    }

    private static boolean isPreferSpacingMinY(CompositePlotType plotType, DataSeries ds) {
        switch(plotType) {
            case HISTOGRAM:
                // Histogram bars are padded below only when they have negative values.
                if (ds.getMinY() < 0) {
                    return true; // typically only done if base-line is set to 0
                }
                return false;
            case LINE:
            case VERTICAL_LINE:
                return false;
            case HORIZONTAL_LINE:
            case XY_SCATTER:
                return true;
            default:
                throw new IllegalArgumentException("Unexpected plot-type " + plotType);
        }
    }

    private static boolean isPreferSpacingMaxY(CompositePlotType plotType, DataSeries ds) {
        switch(plotType) {
            case HISTOGRAM:
                // A histogram with positive values is padded above. One whose values are all at or
                // below zero, with some negative, is not padded above. Anything else, such as all
                // zero, is padded above.
                if (ds.getMaxY() > 0) {
                    return true; // typically only done if base-line is set to 0
                } else if (ds.getMinY() < 0) {
                    return false;
                }
                return true;
            case LINE:
            case VERTICAL_LINE:
                return false;
            case HORIZONTAL_LINE:
            case XY_SCATTER:
                return true;
            default:
                throw new IllegalArgumentException("Unexpected plot-type " + plotType);
        }
    }

    private static double getMinWithSpacing(double min, double spacing, AxisScaleType scaleType) {
        switch(scaleType) {
            case LINEAR:
                return getMinWithSpacingLinear(min, spacing);
            case LOG:
                return getMinWithSpacingLog(min, spacing);
            default:
                throw new IllegalArgumentException("Unexpected scale type " + scaleType);
        }
    }

    private static double getSpacing(double min, double max, AxisScaleType scaleType) {
        switch(scaleType) {
            case LINEAR:
                return getSpacingLinear(min, max);
            case LOG:
                return getSpacingLog(min, max);
            default:
                throw new IllegalArgumentException("Unexpected scale type " + scaleType);
        }
    }

    private static double getMinWithSpacingLinear(double min, double spacing) {
        return min - spacing;
    }

    private static double getSpacingLinear(double min, double max) {
        return (max - min) * SPACING_FRACTION;
    }

    private static double getMinWithSpacingLog(double min, double spacing) {
        // On a log axis the spacing is in decades, so it is subtracted from the exponent. A
        // minimum of 1 with spacing 0.15 becomes 10^-0.15, about 0.71.
        double logMinWithSpacing = Math.log10(min) - spacing;
        return Math.pow(10, logMinWithSpacing);
    }

    private static double getSpacingLog(double min, double max) {
        // The minimum is checked for log use before its logarithm is taken.
        LogScaleCommons.checkValidForLogScalePlot(min);
        double distanceOfLog = Math.log10(max) - Math.log10(min);
        return distanceOfLog * SPACING_FRACTION;
    }

    private static double getMaxWithSpacing(double max, double spacing, AxisScaleType scaleType) {
        switch(scaleType) {
            case LINEAR:
                return getMaxWithSpacingLinear(max, spacing);
            case LOG:
                return getMaxWithSpacingLog(max, spacing);
            default:
                throw new IllegalArgumentException("Unexpected scale type " + scaleType);
        }
    }

    private static double getMaxWithSpacingLinear(double max, double spacing) {
        return max + spacing;
    }

    private static double getMaxWithSpacingLog(double max, double spacing) {
        // A maximum of 1000 with spacing 0.15 becomes 10^3.15, about 1413.
        double logMaxWithSpacing = Math.log10(max) + spacing;
        return Math.pow(10, logMaxWithSpacing);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CompositePlotValue value = new CompositePlotValue();
        super.writeReplaceAbstractPlot(value);
        // Each setting becomes its value object in order, so the index pairing with the series
        // survives persistence.
        List<CompositePlotSeriesSettingValue> settingValues = new ArrayList<>(seriesSettings.size());
        for (CompositePlotSeriesSetting setting : seriesSettings) {
            CompositePlotSeriesSettingValue settingValue = setting.toValueObject();
            settingValues.add(settingValue);
        }
        value.seriesSettings = settingValues;
        return value;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        CompositePlotValue value = (CompositePlotValue) obj;
        super.restoreStateAbstractPlot(value);

        // The settings must already have been turned back into setting objects; a raw value object
        // stops the restore with DataStreamException.
        List incomingSeriesSettings = value.seriesSettings;
        for (Object each : incomingSeriesSettings) {
            if (!(each instanceof CompositePlotSeriesSetting)) {
                throw new DataStreamException("Expected series-value to have been replaced, got " + each);
            }
            CompositePlotSeriesSetting setting = (CompositePlotSeriesSetting) each;
            seriesSettings.add(setting);
        }

        // The global bounds are private to this class and are not put in the value object, so they
        // are recomputed after the series and settings are restored.
        determineGlobalMinMaxForComposite();
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        // Settings are compared index by index over this plot's series, and the first difference
        // ends the comparison.
        CompositePlotImpl that = (CompositePlotImpl) o;
        int seriesCount = getSeriesCount();
        for (int i = 0; i < seriesCount; i++) {
            CompositePlotSeriesSetting thisSeriesSetting = getSeriesSetting(i);
            CompositePlotSeriesSetting thatSeriesSetting = that.getSeriesSetting(i);
            if (!thisSeriesSetting.sameContentsAs(thatSeriesSetting)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getClassKey() {
        // The key is the interface's qualified name, not this implementation class's name.
        return "com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot";
    }

    /**
     * Gives access to the outer plot, and hands setting lookups on to it, so the accessor always
     * sees that plot's current settings.
     */
    private class CompositePlotAsCompositePlotAccessor extends PlotAsPlotAccessor implements CompositePlotAccessor {

        public CompositePlotAsCompositePlotAccessor() {
            super(CompositePlotImpl.this);
        }

        @Override
        public CompositePlotSeriesSetting getSeriesSetting(int seriesIndex) {
            return CompositePlotImpl.this.getSeriesSetting(seriesIndex);
        }

    }

    private static class CompositePlotResolvable implements Resolvable {

        @Override
        public Class<?> getValueObjectClass() {
            return CompositePlotValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new CompositePlotImpl();
        }

    }


}
