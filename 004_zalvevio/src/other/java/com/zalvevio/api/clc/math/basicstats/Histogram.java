package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.HistogramValue;

import java.io.ObjectStreamException;

/**
 * A Histogram.
 *
 */
public final class Histogram extends AbstractPlot implements Replaceable, Tabular {
    //-------------------------------------------------------------------
    // properties
    //-------------------------------------------------------------------

    // there should always be one more breakpoint than bars

    private double[] breakPoints;
    /**
     * barCounts should have one entry fewer than breakPoints. No setter checks this.
     */
    private int[] barCounts;
    private int numberDataPointsBelowFirstBreakPoint;
    private int numberDataPointsAboveLastBreakPoint;
    private int numberNanValues;
    private int numberPosInfValues;
    private int numberNegInfValues;

    //-------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------
    /**
     * Default constructor.
     */
    public Histogram()
    {
        //empty constructor
    }

    /**
     * Creates an empty histogram with the given title.
     */
    public Histogram(String title)
    {
        super(title);
    }

    /**
     * Sets the bar counts, break points and the counts of data points outside the break points from the given holder.
     */
    public void setHistogramPoints(SingleHistogramPointsHolder histogramPoint)
    {
        // The NaN and infinity counts are not set here, so they keep their earlier values.
        setBarCounts(histogramPoint.getBarCounts());
        setBreaks(histogramPoint.getBreakPoints());
        setNumberDataPointsAboveLastBreakPoint(histogramPoint.getNumberDataPointsAboveLastBreakPoint());
        setNumberDataPointsBelowFirstBreakPoint(histogramPoint.getNumberDataPointsBelowFirstBreakPoint());
    }

    //-----Constructor for internal use------
    /**
     * Creates a histogram with all of its values given.
     */
    public Histogram(String title, double[] breakPoints, int[] barCounts,
            int numberDataPointsBelowFirstBreakPoint, int numberDataPointsAboveLastBreakPoint,
            int numberNanValues, int numberPosInfValues, int numberNegInfValues)
    {
        super(title);
        // The arrays are stored as given, not copied, so later changes made by the caller show in
        // this histogram.
        this.breakPoints = breakPoints;
        this.barCounts = barCounts;
        this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
        this.numberNanValues = numberNanValues;
        this.numberPosInfValues = numberPosInfValues;
        this.numberNegInfValues = numberNegInfValues;
    }

    //-------------------------------------------------------------------
    // Class methods
    //-------------------------------------------------------------------
    @Override
    protected AxisRange getDefaultPreferredAxisRangeX()
    {
        // This needs breakPoints to be set and non-empty, otherwise indexing fails.
        final AxisRange range = AxisRange.createRange(breakPoints[0], breakPoints[breakPoints.length - 1]);

        return AxisRange.createNiceBoundaryNonEmptyRange(AxisRange.enlarge(range));
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeY()
    {
        //Histogram always starts at zero, but the top depends on data.
        final AxisRange range = AxisRange.createRange(0, ArrayTools.max(barCounts));

        return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(AxisRange.enlargeZeroStart(range).getMax());
    }

    /**
     * Gets the break points for the arrangement of data points into bars
     */
    public double[] getBreakPoints()
    {
        // This returns the internal array itself, so writes to it change the histogram.
        return breakPoints;
    }

    /**
     * Sets the break points for the arrangement of data points into bars
     */
    public void setBreaks(double[] breakPoints)
    {
        this.breakPoints = breakPoints;
    }

    /**
     * Gets the counts for the heights of the bars
     */
    public int[] getBarCounts()
    {
        return barCounts;
    }

    /**
     * Sets the counts for the heights of the bars
     */
    public void setBarCounts(int[] barCounts)
    {
        this.barCounts = barCounts;
    }

    /**
     * Set the number of data points below the first break point.
     */
    public void setNumberDataPointsBelowFirstBreakPoint(int numberDataPointsBelowFirstBreakPoint)
    {
        this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
    }

    /**
     * Get the number of data points below the first break point.
     */
    public int getNumberDataPointsBelowFirstBreakPoint()
    {
        return numberDataPointsBelowFirstBreakPoint;
    }

    /**
     * Set the number of data points above the last break point.
     */
    public void setNumberDataPointsAboveLastBreakPoint(int numberDataPointsAboveLastBreakPoint)
    {
        this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
    }

    /**
     * Get the number of data points above the last break point.
     */
    public int getNumberDataPointsAboveLastBreakPoint()
    {
        return numberDataPointsAboveLastBreakPoint;
    }

    /**
     * Set the number of NaN's.
     */
    public void setNumberNanValues(int numberNanValues)
    {
        this.numberNanValues = numberNanValues;
    }

    /**
     * Get the number of NaN's.
     */
    public int getNumberNanValues()
    {
        return numberNanValues;
    }

    /**
     * Set the number of Positive infinity values.
     */
    public void setNumberPosInfValues(int numberPosInfValues)
    {
        this.numberPosInfValues = numberPosInfValues;
    }

    /**
     * Get the number of Positive infinity values.
     */
    public int getNumberPosInfValues()
    {
        return numberPosInfValues;
    }

    /**
     * Set the number of negative infinity values.
     */
    public void setNumberNegInfValues(int numberNegInfValues)
    {
        this.numberNegInfValues = numberNegInfValues;
    }

    /**
     * Get the number of negative infinity values.
     */
    public int getNumberNegInfValues()
    {
        return numberNegInfValues;
    }

    //--------- Utilities ----------------
    /**
     * Gets the class key
     */
    public String getClassKey()
    {
        // This is a fixed string naming the datatypes.graph package, not this class's own package.
        // It does not follow getClass().
        return "com.zalvevio.api.clc.datatypes.graph.Histogram";
    }

    /**
     * Returns string representation
     */
    @Override
    public String toString()
    {
        return "Histogram[" + this.getTitle() + "]";
    }

    // --------------- Serialization -------------
    /**
     * Restores the state of this object from the given HistogramValue.
     */
    public void restoreState(Object o) throws ObjectStreamException
    {
        // Any other type throws ClassCastException. The base plot state is restored first, then
        // the histogram fields.
        HistogramValue value = (HistogramValue) o;
        restoreStateAbstractPlot(value);

        this.breakPoints = value.breakPoints;
        this.barCounts = value.barCounts;
        this.numberDataPointsBelowFirstBreakPoint = value.numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = value.numberDataPointsAboveLastBreakPoint;
        this.numberNanValues = value.numberNanValues;
        this.numberPosInfValues = value.numberPosInfValues;
        this.numberNegInfValues = value.numberNegInfValues;
    }

    /**
     * Returns bound object to serialize.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        // On serialization this object is replaced by a HistogramValue. The arrays are shared with
        // it, not copied.
        HistogramValue value = new HistogramValue();
        writeReplaceAbstractPlot(value);

        value.breakPoints = this.breakPoints;
        value.barCounts = this.barCounts;
        value.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
        value.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
        value.numberNanValues = numberNanValues;
        value.numberPosInfValues = numberPosInfValues;
        value.numberNegInfValues = numberNegInfValues;

        return value;
    }

    //-------------------------------------------------------------------
    // Table model
    //-------------------------------------------------------------------
    public ClcTableModel getTableModel()
    {
        return new HistogramTableModel(this);
    }

    private static final class HistogramTableModel implements ClcTableModel
    {
        private final Histogram plot;

        public HistogramTableModel(Histogram plot)
        {
            this.plot = plot;
        }

        public int getColumnCount()
        {
            // The first column holds the labels, and one value column is added per series.
            return plot.getSeriesCount() + 1;
        }

        public int getRowCount()
        {
            // This must match the five labels in getValueAt. Row 4 or any higher index falls
            // through to the NaN row.
            return 5;
        }

        public Object getValueAt(int row, int column)
        {
            if (column == 0)
            {
                if (row == 0)
                {
                    return "Total number of values";
                }
                else if (row == 1)
                {
                    return "Number values used";
                }
                else if (row == 2)
                {
                    return "Number -Inf values";
                }
                else if (row == 3)
                {
                    return "Number +Inf values";
                }
                else
                {
                    return "Number NaN values";
                }
            }
            else
            {
                if (row == 0)
                {
                    // Total = values used + -Inf + +Inf + NaN, for example 95 + 2 + 1 + 2 = 100.
                    // It needs at least one series.
                    return plot.getSeries(0).getXdata().length + plot.getNumberNegInfValues() + plot.getNumberPosInfValues() + plot.getNumberNanValues();
                }
                else if (row == 1)
                {
                    // Values used is the length of the first series' x data, whatever value column
                    // is asked for.
                    return plot.getSeries(0).getXdata().length;
                }
                else if (row == 2)
                {
                    return plot.getNumberNegInfValues();
                }
                else if (row == 3)
                {
                    return plot.getNumberPosInfValues();
                }
                else
                {
                    return plot.getNumberNanValues();
                }
            }
        }

        public String getColumnName(int column)
        {
            if (column == 0)
            {
                return "Data";
            }
            else
            {
                // Every column after the first is named "Count".
                return "Count";
            }
        }

        public String getHeaderText()
        {
            return null;
        }
    }
}
