package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.bioinformatics.graph.AssociativeDataSeriesValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * An associative data series adds labels for each of the x and y values in a native data series.
 * The labels are parallel arrays to each of the x and y value arrays.
 */
public class AssociativeDataSeries extends DataSeries {

    private static final long serialVersionUID = 7403404204661681784L;
    /**
     * The labels for the x values.
     * This field may be {@code null} if there are no labels for the x values.
     */
    private String[] xLabels;

    /**
     * This field may be {@code null} if there are no labels for the y values.
     * Values without labels have the value {@code null}.
     */
    private String[] yLabels;

    public AssociativeDataSeries() {
    }

    /**
     * The label arrays are stored by reference. Their lengths are not checked against the data.
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xData, final double[] yData, final String[] xLabels, final String[] yLabels) {
        super(name, xTitle, yTitle, xData, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xOffset, final double xIncrement, final double[] yData, final String[] xLabels, final String[] yLabels) {
        super(name, xTitle, yTitle, xOffset, xIncrement, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xFirst, final double xOffset, final double xIncrement, final double xLast, final double[] yData, final String[] xLabels, final String[] yLabels) {
        super(name, xTitle, yTitle, xFirst, xOffset, xIncrement, xLast, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    //region Constructors without yLabels

    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xData, final double[] yData, final String[] xLabels) {
        // With null yLabels, getYLabel falls back to the numeric y value.
        this(name, xTitle, yTitle, xData, yData, xLabels, null);
    }

    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xFirst, final double xOffset, final double xIncrement, final double xLast, final double[] yData, final String[] xLabels) {
        this(name, xTitle, yTitle, xFirst, xOffset, xIncrement, xLast, yData, xLabels, null);
    }

    //endregion

    //region Constructors without xLabels

    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xData, final double[] yData) {
        this(name, xTitle, yTitle, xData, yData, null, null);
    }

    /**
     * xStart is passed as the offset to the offset/increment constructor.
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xStart, final double xIncrement, final double[] yData) {
        this(name, xTitle, yTitle, xStart, xIncrement, yData, null, null);
    }

    //endregion

    /**
     * Get the text to show as label for the x value with number {@code index}.
     * <p>
     * There is a label for each x value.
     * The label may not be shown on all plots and the plot may choose skip some of the labels if there is no room for them.
     * @param index The 0-based index of the requested value.
     * @return The text to use as label
     */
    public String getXLabel(final int index) {
        if (xLabels != null) {
            // An index beyond the label array throws. A null entry is returned as null, not
            // replaced by the number.
            return xLabels[index];
        } else {
            // If we don't have xLabels, we must have a numeric data series, return the value
            return Double.toString(getX(index));
        }
    }

    /**
     * Throws NullPointerException when there are no x labels, so call hasXLabels first.
     */
    public int getXLabelsLength() {
        return xLabels.length;
    }

    public boolean hasXLabels() {
        return xLabels != null;
    }

    /**
     * Get the text to show as label for the y value with number {@code index}.
     * <p>
     * There is a label for each y value.
     * The label may not be shown on all plots and the plot may choose skip some of the labels if there is no room for them.
     * @param index The 0-based index of the requested value.
     * @return The text to use as label
     */
    public String getYLabel(int index) {
        if (yLabels != null) {
            return yLabels[index];
        } else {
            // If we don't have yLabels, we must have a numeric data series, return the value
            return Double.toString(getY(index));
        }
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Base fields are restored first, then labels. A value of any other type throws
        // ClassCastException.
        AssociativeDataSeriesValue adsv = (AssociativeDataSeriesValue) value;
        super.restoreState(adsv);
        xLabels = adsv.xLabels;
        yLabels = adsv.yLabels;
    }

    /**
     * Fills a value object that is already created, so the base fields and the labels land in one
     * instance. Keep it in step with restoreState when fields are added.
     */
    protected void writeReplace(AssociativeDataSeriesValue adsv) {
        super.writeReplace(adsv);
        adsv.xLabels = xLabels;
        adsv.yLabels = yLabels;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        AssociativeDataSeriesValue adsv = new AssociativeDataSeriesValue();
        writeReplace(adsv);
        return adsv;
    }

    @Override
    public boolean sameContentsAs(DataSeries that) {
          if(!super.sameContentsAs(that)) {
            return false;
        }
        final AssociativeDataSeries cast = (AssociativeDataSeries)that;
        // Arrays.equals treats two null arrays as equal, but a null array and an empty one as
        // different.
        if(!Arrays.equals(xLabels,cast.xLabels)) {
            return false;
        }
        if(!Arrays.equals(yLabels,cast.yLabels)) {
            return false;
        }
        return true;
    }

    //region Builder

    public static AssociativeDataSeriesBuilder beginAssociative() {
        return new AssociativeDataSeriesBuilder();
    }

    //region AssociativeDataSeriesBuilder

    public static class AssociativeDataSeriesBuilder {
        private String name = null;
        private String xTitle;
        private String yTitle;
        private double[] yData;
        private double xOffset = 0.0;
        private double xIncrement = 1.0;
        private String[] xLabels = null;
        private String[] yLabels = null;

        public AssociativeDataSeriesBuilder name(String name) {
            this.name = name;
            return this;
        }

        public AssociativeDataSeriesBuilder xTitle(String xTitle) {
            this.xTitle = xTitle;
            return this;
        }

        public AssociativeDataSeriesBuilder yTitle(String yTitle) {
            this.yTitle = yTitle;
            return this;
        }

        public AssociativeDataSeriesBuilder yData(double[] yData) {
            this.yData = yData;
            return this;
        }

        public AssociativeDataSeriesBuilder xOffset(double xOffset) {
            this.xOffset = xOffset;
            return this;
        }

        public AssociativeDataSeriesBuilder xIncrement(double xIncrement) {
            this.xIncrement = xIncrement;
            return this;
        }

        public AssociativeDataSeriesBuilder xLabels(String[] xLabels) {
            this.xLabels = xLabels;
            return this;
        }

        public AssociativeDataSeriesBuilder yLabels(String[] yLabels) {
            this.yLabels = yLabels;
            return this;
        }

        /**
         * name, both titles and yData are required. X spacing always comes from xOffset (default
         * 0.0) and xIncrement (default 1.0). The builder cannot set explicit x data.
         */
        public AssociativeDataSeries finish() {
            if (name == null) {
                throw new IllegalStateException("The name has not been set");
            }
            if (xTitle == null) {
                throw new IllegalStateException("The xTitle has not been set");
            }
            if (yTitle == null) {
                throw new IllegalStateException("The yTitle has not been set");
            }
            if (yData == null) {
                throw new IllegalStateException("The yData has not been set");
            }
            return new AssociativeDataSeries(name, xTitle, yTitle, xOffset, xIncrement, yData, xLabels, yLabels);
        }
    }

    //endregion

    //endregion
}
