/*
 * Holds several data series as a box plot, keeping per-series summary statistics (minimum,
 * maximum, median, mean, percentiles) beside the series themselves. Each series added through
 * addData is passed both to the inherited plot storage and to a MultipleBoxPlotsHolder, and every
 * statistic getter reads from that holder by series index. Drawing code reaches these values
 * through a BoxPlotAccessor inner class that forwards to the enclosing plot, and table views get a
 * fixed 103-row model. Serialization swaps the object for a BoxPlotValue in writeReplace and
 * copies the same fields back in restoreState.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.math.basicstats.MultipleBoxPlotsHolder;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.BoxPlotValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * A container of multiple box plots
 */
public class BoxPlot extends AbstractPlot implements Replaceable, Tabular, BoxPlotAccessibleObject {
    private static final long serialVersionUID = -5001394071907399972L;

    /**
     * Per-series statistics: filled as each series is added, refilled from the serialized arrays
     * in restoreState, and compared in sameContentsAsInner.
     */
    private final MultipleBoxPlotsHolder multipleBoxPlotsHolder = new MultipleBoxPlotsHolder();
    private PartialFunction<String, String> sampleGrouping;
    /**
     * Stored and returned as given, with no copy made; the accessor exposes these as point names.
     */
    private String[] longSampleNames;
    /**
     * Kept apart from sampleGrouping, so a grouping function can be present while this flag is
     * false, and the reverse.
     */
    private boolean hasGrouping;

    /**
     * create an empty box plot
     *
     * @param title             the title of this box plot
     * @param sampleGrouping    samples grouped into boxes
     * @param hasGrouping       a flag sampleGrouping is defined
     */
    public BoxPlot(String title, PartialFunction<String, String> sampleGrouping, boolean hasGrouping) {
        super(title);
        this.sampleGrouping = sampleGrouping;
        this.hasGrouping = hasGrouping;
    }

    /**
     * The superclass call runs before the holder is updated, so series i and statistic i come from
     * the same sequence of calls and the index-based getters below line up with getSeries(i).
     */
    public void addData(DataSeries dataSeries) {
        super.addData(dataSeries);
        multipleBoxPlotsHolder.addValues(dataSeries);
    }

    /**
     * Every statistic getter takes a series index and reads the value the holder has for that
     * series.
     */
    public double getMinimum(int index) {
        return multipleBoxPlotsHolder.getMinimum(index);
    }

    public double getMaximum(int index) {
        return multipleBoxPlotsHolder.getMaximum(index);
    }

    public double getMedian(int index) {
        return multipleBoxPlotsHolder.getMedian(index);
    }

    public double getMean(int index) {
        return multipleBoxPlotsHolder.getMean(index);
    }

    public double[] getPercentiles(int index) {
        return multipleBoxPlotsHolder.getPercentiles(index);
    }

    public void setLongSampleNames(String[] longSampleNames) {
        this.longSampleNames = longSampleNames;
    }

    public String[] getLongSampleNames() {
        return longSampleNames;
    }

    /**
     * Leaves the title unset, the grouping and long sample names null and hasGrouping false until
     * setters or restoreState fill them.
     */
    public BoxPlot() {

    }

    /**
     * Expects a BoxPlotValue and throws ClassCastException for anything else; it reads back every
     * field that writeReplaceBoxPlot writes, with the grouping cast unchecked to a
     * String-to-String partial function.
     */
    public void restoreState(Object obj) throws ObjectStreamException {
        BoxPlotValue value = (BoxPlotValue)obj;
        super.restoreStateAbstractPlot(value);
        multipleBoxPlotsHolder.setMeans(value.means);
        multipleBoxPlotsHolder.setMedians(value.medians);
        multipleBoxPlotsHolder.setMinimums(value.minimums);
        multipleBoxPlotsHolder.setMaximums(value.maximums);
        multipleBoxPlotsHolder.setListOfPercentiles(value.listOfPercentiles);
        longSampleNames = value.longSampleNames;
        this.hasGrouping = value.hasGrouping;
        this.sampleGrouping = (PartialFunction<String, String>) value.grouping;
    }

    /**
     * Serialization writes a BoxPlotValue in place of this object; restoreState is its
     * counterpart.
     */
    public Object writeReplace() throws ObjectStreamException {
        BoxPlotValue boxPlotValue = new BoxPlotValue();
        writeReplaceBoxPlot(boxPlotValue);
        return boxPlotValue;
    }

    /**
     * Protected so a subclass with a larger value type can create that type, let this method fill
     * the base fields, then add its own.
     */
    protected void writeReplaceBoxPlot(BoxPlotValue value) throws ObjectStreamException {
        super.writeReplaceAbstractPlot(value);
        value.means = multipleBoxPlotsHolder.getMeans();
        value.medians = multipleBoxPlotsHolder.getMedians();
        value.listOfPercentiles = multipleBoxPlotsHolder.getListOfPercentiles();
        value.minimums = multipleBoxPlotsHolder.getMinimums();
        value.maximums = multipleBoxPlotsHolder.getMaximums();
        value.grouping = this.sampleGrouping;
        value.longSampleNames = longSampleNames;
        value.hasGrouping = hasGrouping;
    }

    /**
     * The holder statistics, long sample names and hasGrouping flag are compared; sampleGrouping
     * is not part of the comparison.
     */
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) return false;
        BoxPlot that = (BoxPlot)o;
        MultipleBoxPlotsHolder thatMultipleBoxPlotsHolder = that.multipleBoxPlotsHolder;
        if (!this.multipleBoxPlotsHolder.sameContentsAs(thatMultipleBoxPlotsHolder)) return false;
        if (!Arrays.equals(this.longSampleNames, that.longSampleNames)) return false;
        if (this.hasGrouping != that.hasGrouping) return false;
        return true;
    }

    /**
     * A fixed key; the subclass shown here does not override it, so it reports the same key.
     */
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.graph.BoxPlot";
    }

    public String toString() {
        return "BoxPlot[" + getTitle() + "]";
    }


    /**
     * Returns a fresh accessor on every call, so any state an accessor keeps is per call site, not
     * per plot.
     */
    @Override
    public BoxPlotAccessor getPlotAccessor() {
        return new BoxPlotAsBoxPlotAccessor();
    }

    @Override
    public BoxPlotAccessor getBoxPlotAccessor() {
        return getPlotAccessor();
    }

    public PartialFunction<String, String> getSampleGrouping() {
        return sampleGrouping;
    }

    public boolean isHasGrouping() {
        return hasGrouping;
    }

    public void setHasGrouping(boolean hasGrouping) {
        this.hasGrouping = hasGrouping;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new BoxPlotTableModel(this);
    }

    @Override
    public String getTypeName() {
        return "Box Plot";
    }

    /**
     * Table view with column 0 holding row labels and one further column per series; column c
     * reads series c - 1.
     */
    private static final class BoxPlotTableModel implements ClcTableModel {

        private BoxPlot plot;

        public BoxPlotTableModel(BoxPlot plot) {
            this.plot = plot;
        }

        @Override
        public int getColumnCount() {
            return plot.getSeriesCount() + 1;
        }

        @Override
        public int getRowCount() {
            // Rows 0 to 3 hold the four single statistics and rows 4 to 102 hold percentiles,
            // giving 4 + 99 = 103 rows.
            return 103; // Minimum, median, mean and maximum + 99 percentiles
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 returns a PercentileText, not a String, so sorting that column follows row
            // order rather than label text.
            if (column == 0) {
                return new PercentileText(row);
            }
            // Column > 0
            if (row == 0) {
                return plot.getMinimum(column - 1);
            } else if (row == 1) {
                return plot.getMedian(column - 1);
            } else if (row == 2) {
                return plot.getMean(column - 1);
            } else if (row == 3) {
                return plot.getMaximum(column - 1);
            } else {
                // Row 4 reads percentile array index 1 and row 102 reads index 99, matching the
                // "1%-ile" to "99%-ile" labels from PercentileText.
                return plot.getPercentiles(column - 1)[row - 3];
            }
        }


        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Data";
            }
            return plot.getSeries(column - 1).getName();
        }

        @Override
        public String getHeaderText() {
            return null;
        }
    }

    /**
     * Label cell for the first table column; equality, hash and ordering depend only on the row
     * number, and toString gives the visible text.
     */
    private static class PercentileText implements Comparable<PercentileText> {

        int row;


        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + row;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PercentileText other = (PercentileText)obj;
            if (row != other.row)
                return false;
            return true;
        }

        public PercentileText(int row) {
            this.row = row;
        }

        @Override
        public String toString() {
            if (row == 0) {
                return "Minimum";
            }
            if (row == 1) {
                return "Median";
            }
            if (row == 2) {
                return "Mean";
            }
            if (row == 3) {
                return "Maximum";
            }
            // Rows past the four statistics are numbered from 1, so row 4 reads "1%-ile" and row 5
            // reads "2%-ile".
            return (row - 3) + "%-ile";
        }

        @Override
        public int compareTo(PercentileText o) {
            // Orders by row difference, so row 2 against row 5 gives -3; a null argument makes
            // this one sort first.
            if (o != null) {
                return row - o.row;
            } else {
                return -1;
            }
        }
    }

    /**
     * Forwards each query to the enclosing plot, so a subclass that overrides the plot's getters,
     * or subclasses this accessor, changes what drawing code sees.
     */
    protected class BoxPlotAsBoxPlotAccessor extends PlotAsPlotAccessor implements BoxPlotAccessor {

        public BoxPlotAsBoxPlotAccessor() {
            super(BoxPlot.this);
        }

        @Override
        public double getMean(int seriesIndex) {
            return BoxPlot.this.getMean(seriesIndex);
        }

        @Override
        public double getMedian(int seriesIndex) {
            return BoxPlot.this.getMedian(seriesIndex);
        }

        @Override
        public double[] getPercentiles(int index) {
            return BoxPlot.this.getPercentiles(index);
        }

        public String[] getPointNames() {
            return BoxPlot.this.getLongSampleNames();
        }

        @Override
        public PartialFunction<String, String> getSeriesGrouping() {
            return BoxPlot.this.getSampleGrouping();
        }

        @Override
        public boolean showOutliers() {
            return BoxPlot.this.showOutliers();
        }

        /**
         * Determines if this plot is used to show group comparison
         */
        public boolean hasGrouping() {
            return BoxPlot.this.isHasGrouping();
        }
    }

}
