package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.math.basicstats.PlotSummaryCalculatorTools;
import com.zalvevio.api.clc.math.basicstats.SingleBoxPlotPointsHolder;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.BoxPlotValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The BoxPlot Class holds box plot data and information about how to show
 * it in the box plot element.
 *
 */
public class BoxPlot extends AbstractPlot implements Replaceable, Tabular {

    private static final long serialVersionUID = -5001394071907399972L;
    /**
     * These five lists run in parallel. Index i holds the statistics of the i-th series passed to
     * addData.
     */
    private List<Double> minimums = new ArrayList<Double>();
    private List<Double> maximums = new ArrayList<Double>();
    private List<Double> medians = new ArrayList<Double>();
    private List<Double> means = new ArrayList<Double>();
    private List<double[]> listOfPercentiles = new ArrayList<double[]>();
    private PartialFunction<String,String> sampleGrouping;
    private String[] longSampleNames;
    private boolean hasGrouping;

    /**
     * Constructs a box plot element to show the data series
     *
     * @param title The title of the plot.
     * @param sampleGrouping Grouping of the samples.
     * @param hasGrouping True if samples are grouped.
     */
    public BoxPlot(final String title, final PartialFunction<String,String>   sampleGrouping, final boolean hasGrouping) {
        super(title);
        this.sampleGrouping = sampleGrouping;
        this.hasGrouping = hasGrouping;
    }

    /**
     * Adds a data series and calculates the corresponding statistics
     *
     * @param series The data series to add.
     */
    @Override
    public void addData(final DataSeries series) {
    	// The superclass is called first, so the series index and the statistics index stay
    	// aligned.
    	super.addData(series);

        // Statistics are computed once, here. Later changes to the series' y data do not update
        // them.
        SingleBoxPlotPointsHolder boxPlotPointsHolder = PlotSummaryCalculatorTools.createBoxPlot(series.getYdata());

        this.minimums.add(boxPlotPointsHolder.getMinimum());
        this.maximums.add(boxPlotPointsHolder.getMaximum());
        this.medians.add(boxPlotPointsHolder.getMedian());
        this.means.add(boxPlotPointsHolder.getMean());
        this.listOfPercentiles.add(boxPlotPointsHolder.getPercentiles());
    }

    /**
     * Gets the minimum from a data series.
     *
     * @param i Index of the data series for each box in the plot.
     */
    public double getMinimum(int i){
        // Throws IndexOutOfBoundsException for an index with no added series.
        return minimums.get(i);
    }

    /**
     * Gets the maximum from a data series.
     *
     * @param i Index of the data series for each box in the plot.
     */
    public double getMaximum(int i){
        return maximums.get(i);
    }

    /**
     * Gets the median from a data series.
     *
     * @param i Index of the data series for each box in the plot.
     */
    public double getMedian(int i){
        return medians.get(i);
    }

    /**
     * Gets the mean from a data series.
     *
     * @param i Index of the data series for each box in the plot.
     */
    public double getMean(int i){
        return means.get(i);
    }

    /**
     * Gets the percentiles from a data series.
     *
     * @param i Index of the data series for each box in the plot.
     */
    public double[] getPercentiles(int i){
        return listOfPercentiles.get(i);
    }

    public void setLongSampleNames(final String[] names) {
      longSampleNames = names;
    }

    public String[] getLongSampleNames() {
      return longSampleNames;
    }

    /**
     * Used by the Serializer. Constructor to be only used when deserializing.
     */
    public BoxPlot() {
    }


    @Override
    public void restoreState(Object stateObject) throws ObjectStreamException {
        BoxPlotValue value = (BoxPlotValue) stateObject;

        // The lists are taken from the value object directly, not copied.
        super.restoreStateAbstractPlot(value);

        this.means = value.means;
        this.medians = value.medians;
        this.minimums = value.minimums;
        this.maximums = value.maximums;
        this.listOfPercentiles = value.listOfPercentiles;
        this.longSampleNames = value.longSampleNames;
        this.hasGrouping = value.hasGrouping;
        // This is a raw cast, so the String type arguments are not checked here.
        this.sampleGrouping = (PartialFunction) value.grouping;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        BoxPlotValue value = new BoxPlotValue();
        writeReplaceBoxPlot(value);
        return value;
    }

    /**
     * Protected so that a subclass can fill its own BoxPlotValue subtype with the base fields.
     */
    protected void writeReplaceBoxPlot(final BoxPlotValue  value) throws ObjectStreamException {
        super.writeReplaceAbstractPlot(value);
        value.means = this.means;
        value.medians = this.medians;
        value.listOfPercentiles = this.listOfPercentiles;
        value.minimums = this.minimums;
        value.maximums = this.maximums;
        value.grouping = this.sampleGrouping;
        value.longSampleNames = this.longSampleNames;
        value.hasGrouping = this.hasGrouping;
    }

    @Override
    public String getClassKey() {
        // This fixed key is inherited unchanged by CombinedReportBoxPlot.
        return "com.zalvevio.api.clc.datatypes.graph.BoxPlot";
    }

    @Override
    public String toString(){
        return "BoxPlot[" + getTitle() + "]";
    }

    public PartialFunction<String,String> getSampleGrouping(){
        return sampleGrouping;
    }

    public boolean isHasGrouping() {
        return hasGrouping;
    }

	public void setHasGrouping(final boolean hasGrouping) {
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

	private static final class BoxPlotTableModel
	implements ClcTableModel
	{

		private BoxPlot plot;

		public BoxPlotTableModel(final BoxPlot plot)
		{
			this.plot = plot;
		}

		@Override
		public String getHeaderText() { return null; }

		@Override
		public int getColumnCount()
		{
			return plot.getSeriesCount() + 1;
		}

		@Override
		public int getRowCount()
		{
			// Rows 0–3 hold minimum, median, mean and maximum. Rows 4–102 hold the 1st to 99th
			// percentiles, so each percentile array needs at least 100 entries.
			return 103;
		}

		@Override
		public Object getValueAt(
				final int rowIndex,
				final int columnIndex)
		{
			if (columnIndex == 0){
				// Row labels are objects ordered by row index, so sorting on this column keeps the
				// statistic order rather than alphabetical order.
				return new PercentileText(rowIndex);
			}
			if (rowIndex == 0){
				return plot.getMinimum(columnIndex - 1);
			}
			if (rowIndex == 1){
				return plot.getMedian(columnIndex - 1);
			}
			if (rowIndex == 2){
				return plot.getMean(columnIndex - 1);
			}
			if (rowIndex == 3){
				return plot.getMaximum(columnIndex - 1);
			}
			// Row r reads percentile index r - 3, e.g. row 53 reads index 50, labelled "50%-ile".
			// Index 0 is never read.
			return plot.getPercentiles(columnIndex - 1)[rowIndex - 3];
		}

		@Override
		public String getColumnName(final int columnIndex)
		{
			if (columnIndex == 0){
				return "Data";
			}
			// Column 0 is the label column, so the series index is one less than the column index.
			return plot.getSeries(columnIndex - 1).getName();
		}

	}

	/** Row label of the table model. */
	private static class PercentileText
	implements Comparable<PercentileText>
	{
		int row;

		public PercentileText(final int row)
		{
			this.row = row;
		}

		@Override
		public String toString()
		{
			if (row == 0){
				return "Minimum";
			}
			if (row == 1){
				return "Median";
			}
			if (row == 2){
				return "Mean";
			}
			if (row == 3){
				return "Maximum";
			}
			return (row - 3) + "%-ile";
		}

		@Override
		public int compareTo(final PercentileText other)
		{
			if (other != null){
				// Row indices are small and non-negative, so subtraction cannot overflow. A null
				// other sorts after this one.
				return this.row - other.row;
			}
			else{
				return -1;
			}
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + row;
			return result;
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj){
				return true;
			}
			if (obj == null){
				return false;
			}
			if (getClass() != obj.getClass()){
				return false;
			}
			PercentileText other = (PercentileText) obj;
			if (this.row != other.row){
				return false;
			}
			return true;
		}
	}
}
