package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.BoxPlotValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A BoxPlot forms the basic graphical element of a boxplot representation.
 * The BoxPlot contains a number of DataSeries. For each series, minimum,
 * 25%, 50% (median), 75%, and maximum quartile values are calculated.
 * The plots are intended to be drawn as boxplots with each series giving
 * a box in the plot.
 * 
 */
public class BoxPlot extends AbstractPlot implements Replaceable, Tabular {

	/**
	 * These are parallel lists indexed by series. The i-th entry of each must belong to the i-th
	 * series, so every statistic is added once per series, in series order.
	 */
	private List<Double> minimums = new ArrayList<Double>();
	private List<Double> maximums = new ArrayList<Double>();
	private List<Double> medians = new ArrayList<Double>();
	private List<Double> means = new ArrayList<Double>();
	private List<double[]> listOfPercentiles = new ArrayList<double[]>();
	private PartialFunction<String, String> sampleGrouping;
    private boolean hasGrouping;
	private String[] longSampleNames;

	
	private static final long serialVersionUID = -5001394071907399972L;

	
	public BoxPlot(String title, PartialFunction<String, String> grouping,boolean hasGrouping) {
		super(title);
		this.sampleGrouping = grouping;
        this.hasGrouping = hasGrouping;
	}
	
	/**
	 * Add the minimum of a datapoint to this plot (corresponds to series at i-th index)
	 * @param minimum
	 */
	public void addMinimum(Double minimum){
		this.minimums.add(minimum);
	}
	
	/**
	 * Get stored minimum of series at i-th index
	 * @param i
	 * @return
	 */
	public double getMinimum(int i){
		// Unboxing throws NullPointerException for a null entry. An index with no value added
		// throws IndexOutOfBoundsException.
		return this.minimums.get(i);
	}
	
	/**
	 * Add the maximum of a datapoint to this plot (corresponds to the series at i-th index)
	 * @param maximum
	 */
	public void addMaximum(Double maximum){
		this.maximums.add(maximum);
	}
	
	/**
	 * Get stored maximum of series at i-th index
	 * @param i
	 * @return
	 */
	public double getMaximum(int i){
		return this.maximums.get(i);
	}
	
	/**
	 * Add the median of a datapoint to this plot (corresponds to the series at i-th index)
	 * @param median
	 */
	public void addMedian(Double median){
		this.medians.add(median);
	}
	
	/**
	 * Get stored median of series at i-th index
	 * @param i
	 * @return
	 */
	public double getMedian(int i){
		return this.medians.get(i);
	}
	
	/**
	 * Add the mean of a datapoint to this plot (corresponds to the series at i-th index)
	 * @param mean
	 */
	public void addMean(Double mean){
		this.means.add(mean);
	}
	
	/**
	 * Get stored mean of series at i-th index
	 * @param i
	 * @return
	 */
	public double getMean(int i){
		return this.means.get(i);
	}
	
	/**
	 * Add the percentiles of a dataseries to this plot
	 * The order is from 1% to 99% in ascending order: [Double=0]x99
	 * @param percentiles
	 */
	public void addPercentiles(double[] percentiles){
		// The array is stored as given. The table reads index row - 3 of it for the rows after the
		// fixed four.
		this.listOfPercentiles.add(percentiles);
	}
	
	/**
	 * Get the stored percentiles of the series at i-th index
	 * @param i
	 */
	public double[] getPercentiles(int i){
		return this.listOfPercentiles.get(i);
	}
	
	/**
	 * Sets long sample names for the samples of the datapoints in this plot
	 * These names should be in the order of the data points (matching the order
	 * of the series in this BoxPlot)
	 * @param longSampleNames
	 */
	public void setLongSampleNames(String[] longSampleNames){
		this.longSampleNames = longSampleNames;
	}
	
	/** returns the stored samplenames in the order of the data points (corresponding to the order of
	 * the series in this BoxPlot)
	 * @return
	 */
	public String[] getLongSampleNames(){
		return this.longSampleNames;
	}

	/** Do not use! Replaceble only */
	@Deprecated
	public BoxPlot() {
	}

	
	@Override
	public void restoreState(Object arg0) throws ObjectStreamException {
		// The restored plot shares the lists and arrays held by the value object.
		BoxPlotValue v = (BoxPlotValue) arg0;
		this.restoreStateAbstractPlot(v);
		this.means = v.means;
		this.medians = v.medians;
		this.minimums = v.minimums;
		this.maximums = v.maximums;
		this.listOfPercentiles = v.listOfPercentiles;
		this.longSampleNames = v.longSampleNames;
		this.hasGrouping = v.hasGrouping;
		// Raw cast: the grouping's type arguments are not checked here.
		this.sampleGrouping = (PartialFunction) v.grouping ;
	}
	
	public Object writeReplace() throws ObjectStreamException {
		
		BoxPlotValue res = new BoxPlotValue();
		
		// Base plot state is written first, then the box plot fields; restoreState reads them back
		// in the same order.
		this.writeReplaceAbstractPlot(res);
		
		res.means = this.means;
		res.medians = this.medians;
		res.listOfPercentiles = this.listOfPercentiles;
		res.minimums = this.minimums;
		res.maximums = this.maximums;
		res.grouping = this.sampleGrouping;
		res.longSampleNames = this.longSampleNames;
		res.hasGrouping = this.hasGrouping;
		return res;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.datatypes.graph.AbstractPlot#getClassKey()
	 */
	public String getClassKey() {
		// This is a fixed key string; it does not follow the class if the class is moved or
		// renamed.
		return "com.zalvevio.api.clc.datatypes.graph.BoxPlot";
	}

	public String toString(){
		return "BoxPlot["+ this.getTitle() + "]";
	}
	
	public PartialFunction<String, String> getSampleGrouping(){
		return this.sampleGrouping;
	}



	public boolean isHasGrouping() {
		return hasGrouping;
	}

	public void setHasGrouping(boolean hasGrouping) {
		this.hasGrouping = hasGrouping;
	}

	/**
     * Returns a {@link ClcTableModel} for the box plot.
     *
     * @return  the model for displaying the graph in a table.
     */
    public ClcTableModel getTableModel() {
        return new BoxPlotTableModel(this);
    }

    /**
     * The box plot as {@link ClcTableModel}.
     */
    private static final class BoxPlotTableModel implements ClcTableModel {

        /**
         * The plot that is represented by this table model.
         */
        private BoxPlot pl;

        /**
         * Generates a table model with data from the given box plot.
         *
         * @param p  the plot to represent in table form.
         */
        public BoxPlotTableModel(BoxPlot p) {
            this.pl = p;
        }

        public int getColumnCount() {
            // Column 0 holds row labels, and column c holds series c - 1.
            return this.pl.getSeriesCount() + 1;
        }

        public int getRowCount() {
            return 3 + 100; // Minimum, median, mean, maximum + 99 percentile rows.
        }

        public Object getValueAt(int row, int col) {
            Object r;

            if (col == 0) {
                // The first column are row-labels
                r = new PercentileText(row);
            } else {
                // We have a min-value series ...
                if (row == 0) {
                    r = this.pl.getMinimum(col-1);
                }
                // ... a median series ...
                else if (row == 1) {
                    r = this.pl.getMedian(col-1);
                }                
                // ... a mean series ...
                else if (row == 2) {
                    r = this.pl.getMean(col-1);
                }
                // ... a max-value series ...
                else if (row == 3) {
                    r = this.pl.getMaximum(col-1);
                }
                // ... and finally a whole bunch of percentile series.
                else {
                    // Rows from 4 on read the series' percentile array at row - 3.
                    r =this.pl.getPercentiles(col-1)[row-3];
                }
            }

            return r;
        }

        public String getColumnName(int col) {
            String r;
            if (col == 0) {
                r = "Data";
            } else {
                // The header is the series name alone, unlike the function plot table, which
                // prefixes the y-axis title.
                r = this.pl.getSeries(col - 1).getName();
            }
            return r;
        }

        public String getHeaderText() {
            // The BoxPlot currently doesn't have any other information to represent.
            return null;
        }
    }

    /**
     * This is a small internal class to represent "labels" for the box-plot table model.
     * The idea is to have these labels be sortable without having to parse them.
     */
    private static class PercentileText implements Comparable<PercentileText> {
        /**
         * Labels sort by row index, so the table keeps the order Minimum, Median, Mean, Maximum,
         * then percentiles, rather than alphabetical order.
         */
        int row;
        

		/**
		 * Equality and hashing use only row, matching compareTo.
		 */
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
			PercentileText other = (PercentileText) obj;
			if (row != other.row)
				return false;
			return true;
		}

		public PercentileText(int row) {
            this.row = row;
        }

        public String toString() {
            String res;

            if (row == 0) {
                res = "Minimum";
            } else if (row == 1) {
                res = "Median";
            } else if (row == 2) {
                res = "Mean";
            } else if (row == 3) {
                res = "Maximum";
            } else {
                // Rows after the first four are percentile rows, numbered from 1.
                res = (row - 3) + "%-ile";
            }
            return res;
        }

        public int compareTo(PercentileText other) {
            int res;

            // A null other sorts after this label.
            if (other == null) {
                res = -1;
            } else {
                res = row - other.row;
            }

            return res;
        }
    }

}
