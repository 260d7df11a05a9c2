/*
 * A histogram plot value: break points and per-bar counts, plus counts of points outside the break
 * range and of NaN, +Inf and -Inf values. Its state is filled by the full constructor, by the
 * setters, by setHistogramPoints from a SingleHistogramPointsHolder, or by restoreState from a
 * HistogramValue. writeReplace builds that same HistogramValue for serialization, so the two
 * methods mirror each other field by field. The default axis ranges come from the first and last
 * break points and from the largest bar count. The nested table model reads its summary counts
 * from series 0 and from the NaN and Inf fields.
 */
package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.HistogramValue;

import java.io.ObjectStreamException;

public final class Histogram extends AbstractPlot implements Replaceable, Tabular {

    /**
     * The x-axis range reads the first and last elements, so this array must be non-null and
     * non-empty before that range is computed.
     */
    private double[] breakPoints;

    /** Number of values in each bar. */
    private int[] barCounts;

    // The following fields illustrate how many NaN values were found, and how many values were less than min in breaks
    // or larger max in breaks.
    private int numberDataPointsBelowFirstBreakPoint;
    private int numberDataPointsAboveLastBreakPoint;
    private int numberNanValues;
    private int numberPosInfValues;
    private int numberNegInfValues;

    /**
     * Leaves both arrays null and every count zero, so getDefaultPreferredAxisRangeX throws a
     * NullPointerException until setBreaks has been called.
     */
    @Deprecated
    public Histogram() {
    }

    public Histogram(String title) {
        super(title);
    }

    /**
     * Sets only bar counts, breaks and the above/below counts; the NaN, +Inf and -Inf counts keep
     * whatever values they already had.
     */
    public void setHistogramPoints(SingleHistogramPointsHolder h)  {
        this.setBarCounts(h.getBarCounts());
        this.setBreaks(h.getBreakPoints());
        this.setNumberDataPointsAboveLastBreakPoint(h.getNumberDataPointsAboveLastBreakPoint());
        this.setNumberDataPointsBelowFirstBreakPoint(h.getNumberDataPointsBelowFirstBreakPoint());
    }

    /**
     * Nothing is validated, and both arrays are kept by reference.
     */
    public Histogram(String title,
                     double[] breakPoints,
                     int[] barCounts,
                     int numberDataPointsBelowFirstBreakPoint,
                     int numberDataPointsAboveLastBreakPoint,
                     int numberNanValues, int numberPosInfValues, int numberNegInfValues) {
        super(title);
        this.breakPoints = breakPoints;
        this.barCounts = barCounts;
        this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
        this.numberNanValues = numberNanValues;
        this.numberPosInfValues = numberPosInfValues;
        this.numberNegInfValues = numberNegInfValues;
    }

    /**
     * Spans the first to the last break point, then enlarges that span and rounds it to nice
     * bounds; for example, breaks {0, 5, 10} start from the range 0 to 10.
     */
    @Override
    protected AxisRange getDefaultPreferredAxisRangeX() {
        return AxisRange.createNiceBoundaryNonEmptyRange(
                AxisRange.enlarge(
                        AxisRange.createRange(breakPoints[0], breakPoints[breakPoints.length - 1])));
    }

    /**
     * Only the maximum of the enlarged 0-based range is passed on; for example, counts {3, 7, 2}
     * start from 0 to 7 before enlarging.
     */
    @Override
    protected AxisRange getDefaultPreferredAxisRangeY() {
        // We always force the y axis range to start at 0 for histograms
        return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(
                AxisRange.enlargeZeroStart(
                        AxisRange.createRange(0.0, ArrayTools.max(barCounts))).getMax());
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this plot.
     */
    public double[] getBreakPoints() {
        return breakPoints;
    }

    public void setBreaks( final double[] breakPoints ) {
        this.breakPoints = breakPoints;
    }

    public int[] getBarCounts() {
        return barCounts;
    }

    public void setBarCounts(int[] barCounts) {
        this.barCounts = barCounts;
    }

    public void setNumberDataPointsBelowFirstBreakPoint(int numberDataPointsBelowFirstBreakPoint) {
        this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
    }

    public int getNumberDataPointsBelowFirstBreakPoint() {
        return numberDataPointsBelowFirstBreakPoint;
    }

    public void setNumberDataPointsAboveLastBreakPoint(int numberDataPointsAboveLastBreakPoint) {
        this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
    }

    public int getNumberDataPointsAboveLastBreakPoint() {
        return numberDataPointsAboveLastBreakPoint;
    }

    public void setNumberNanValues(int numberNanValues) {
        this.numberNanValues = numberNanValues;
    }

    public int getNumberNanValues() {
        return numberNanValues;
    }

    public void setNumberPosInfValues(int numberPosInfValues) {
        this.numberPosInfValues = numberPosInfValues;
    }

    public int getNumberPosInfValues() {
        return numberPosInfValues;
    }

    public void setNumberNegInfValues(int numberNegInfValues) {
        this.numberNegInfValues = numberNegInfValues;
    }

    public int getNumberNegInfValues() {
        return numberNegInfValues;
    }

    /**
     * A fixed string, so it stays the same even if this class is moved or renamed.
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.graph.Histogram";
    }

    @Override
    public String toString() {
        return "Histogram[" + this.getTitle() + "]";
    }

    /**
     * Fails with a ClassCastException for any object other than a HistogramValue; superclass state
     * is restored first, then each field that writeReplace stores, so a new field has to be added
     * to both methods.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        HistogramValue h = (HistogramValue) o;
        super.restoreStateAbstractPlot(h);
        this.breakPoints = h.breakPoints;
        this.barCounts = h.barCounts;
        this.numberDataPointsBelowFirstBreakPoint = h.numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = h.numberDataPointsAboveLastBreakPoint;
        this.numberNanValues = h.numberNanValues;
        this.numberPosInfValues = h.numberPosInfValues;
        this.numberNegInfValues = h.numberNegInfValues;
    }

    /**
     * The returned value shares both arrays with this plot rather than holding copies.
     */
    public Object writeReplace() throws ObjectStreamException {
        HistogramValue h = new HistogramValue();
        super.writeReplaceAbstractPlot(h);
        h.breakPoints = this.breakPoints;
        h.barCounts = this.barCounts;
        h.numberDataPointsBelowFirstBreakPoint = this.numberDataPointsBelowFirstBreakPoint;
        h.numberDataPointsAboveLastBreakPoint = this.numberDataPointsAboveLastBreakPoint;
        h.numberNanValues = this.numberNanValues;
        h.numberPosInfValues = this.numberPosInfValues;
        h.numberNegInfValues = this.numberNegInfValues;
        return h;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new HistogramTableModel(this);
    }

    /**
     * Reads the plot on every call and caches nothing, so later changes to the plot show up in the
     * table.
     */
    private static final class HistogramTableModel implements ClcTableModel {

        private final Histogram plot;

        public HistogramTableModel(Histogram plot) {
            this.plot = plot;
        }

        /**
         * One label column, plus one column for each series.
         */
        @Override
        public int getColumnCount() {
            return 1 + plot.getSeriesCount();
        }

        @Override
        public int getRowCount() {
            return 5;  // always more than 0
        }

        /**
         * Column 0 gives row labels; every other column returns values taken from series 0,
         * whatever its index. Row 0 adds the x-value count to the three invalid counts, so 100 x
         * values, 2 -Inf, 1 +Inf and 3 NaN give 106. Any row index above 3 falls through to the
         * NaN count.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex==0) {
                // titles..
                if (rowIndex==0) return "Total number of values";
                if (rowIndex==1) return "Number values used";
                if (rowIndex==2) return "Number -Inf values";
                if (rowIndex==3) return "Number +Inf values";
                return "Number NaN values";
            }
            if (rowIndex==0) return plot.getSeries(0).getXdata().length+plot.getNumberNegInfValues()+plot.getNumberPosInfValues()+plot.getNumberNanValues();
            if (rowIndex==1) return plot.getSeries(0).getXdata().length;
            if (rowIndex==2) return plot.getNumberNegInfValues();
            if (rowIndex==3) return plot.getNumberPosInfValues();
            return plot.getNumberNanValues();
        }

        /**
         * Any index other than 0, including an out-of-range one, is named "Count".
         */
        @Override
        public String getColumnName(int index) {
            if (index == 0) {
                return "Data";
            }
            return "Count";
        }

        @Override
        public String getHeaderText() {
            return null;
        }
    }
}
