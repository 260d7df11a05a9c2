package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.FunctionPlotValue;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;

import java.io.ObjectStreamException;

public class FunctionPlotImpl extends AbstractPlot implements Replaceable, FunctionPlot {

	private static final long serialVersionUID = 5420173354887153844L;
	private boolean isHistogram = false;
	private boolean drawDiscrete = false;
	
	public FunctionPlotImpl(String title){
		super(title);
	}
	
	/**
	 * Sets the plot to a histogram.
	 * @param h
	 */
	public final void setHistogram(boolean h){
		this.isHistogram = h;
	}
	
	/**
	 * Checks if the plot is a histogram
	 */
	public final boolean isHistogram(){
		return this.isHistogram;
	}
	@Override
	protected AxisRange getDefaultPreferredAxisRangeX() {
		if (this.isHistogram) {
			// Histogram bins are indexed 0 to length - 1 of the first series. Math.max keeps the
			// range at [0, 0] when there is no series or the series is empty; there length - 1
			// would be -1 and createRange would reject it.
			return AxisRange.createRange(0, Math.max(0, (this.getSeriesCount() == 0 ? 0 : this.getSeries(0).getLength()) - 1));
		} else {
			return super.getDefaultPreferredAxisRangeX();
		}
	}	

	@Override
	protected AxisRange getDefaultPreferredAxisRangeY() {
		if (this.isHistogram) {
			// Bars grow from zero, so the y range always starts at 0. A non-positive maximum is
			// raised to EPSILON inside AxisRange.
			return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(this.getGlobalMaxY());
		} else {
			return super.getDefaultPreferredAxisRangeY();
		}
	}		
	
	/**
	 * Do not use this constructor! Replaceable only!
	 */
	@Deprecated
	public FunctionPlotImpl() {
	}

	public final boolean isDrawDiscrete() {
		return this.drawDiscrete;
	}

	public final void setDrawDiscrete(boolean discrete) {
		drawDiscrete = discrete;
	}

	/**
	 * Subclasses call this to write the shared fields, and restoreStateFunctionPlot must read back
	 * the same fields.
	 */
	protected final void writeReplaceFunctionPlot(FunctionPlotValue v) throws ObjectStreamException {
		super.writeReplaceAbstractPlot(v);
		v.isHistogram = this.isHistogram;
		v.drawDiscrete = this.drawDiscrete;
	}

	// Replaceable integration
	//
	
	public Object writeReplace() throws ObjectStreamException {
		FunctionPlotValue res = new FunctionPlotValue();
		this.writeReplaceFunctionPlot(res);
		return res;
	}
	
	protected final void restoreStateFunctionPlot(FunctionPlotValue v) throws ObjectStreamException {
		super.restoreStateAbstractPlot(v);
		this.isHistogram = v.isHistogram;
		this.drawDiscrete = v.drawDiscrete;
	}
	
	/**
	 * Values in the GraphDataValue form are converted first. Only the title, the series and the
	 * two flags carry over.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		// Old GraphData values are also accepted and restored as FunctionPlot values.
		if (obj instanceof GraphDataValue) {
			// Upgrade the old GraphDataValue to a FunctionPlotValue ...
			GraphDataValue g = (GraphDataValue) obj;
			
			FunctionPlotValue v = new FunctionPlotValue();
			v.title = g.title;
			v.dataSeries = g.data;
			v.isHistogram = g.isHistogram;
			v.drawDiscrete = g.drawDiscrete;
			
			obj = v;
		}
		
		FunctionPlotValue fv = (FunctionPlotValue) obj;
		this.restoreStateFunctionPlot(fv);
	}
	
	public String getClassKey() {
		// This key is not this class's own name.
		return "com.zalvevio.datatypes.graph.GraphData";
	}	
	
	public String toString() {
		return "FunctionPlot[" + this.getTitle() + "]";
	}
	
    /**
     * Returns a table model for the plot.
     *
     * @return  the table model for the plot, to display in a table.
     */
    public ClcTableModel getTableModel() {
        return new FunctionPlotTableModel(this);
    }

    /**
     * The function plot as {@link ClcTableModel}.
     */
    private static final class FunctionPlotTableModel implements ClcTableModel {

        /**
         * The plot represented by this table model.
         */
        private final Plot pl;

        /**
         * Generates a table model with data from the given plot.
         *
         * @param   p  the plot to represent in table form.
         */
        public FunctionPlotTableModel(Plot p) {
            this.pl = p;
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount() {
            return this.pl.getSeriesCount() + 1;
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount() {
            int rows;

            try {
                // No series means an empty table. Otherwise the row count follows series 0, and
                // columns for shorter series show null past their end.
                if (this.pl.getSeriesCount() == 0) {
                    rows = 0;
                } else {
                    rows = this.pl.getSeries(0).getLength();
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw aioobe;
            }

            return rows;
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt(int row, int col) {
            Object r;

            if (col == 0) {
                // We are in the x-axis column, return the label or value of the first series
                DataSeries xSeries = this.pl.getSeries(0);
                try {
                    // Associative series supply a text label per row; other series show their x
                    // value as text.
                    if (xSeries instanceof AssociativeDataSeries) {
                        r = ((AssociativeDataSeries)xSeries).getXLabel(row);
                    } else {
                        r = Double.toString(xSeries.getX(row));
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    // Our convention is that rows reflect x-values, so if we're out of the range
                    // of the first series we must also be out of bounds of any series.
                    throw aioobe;
                }
            } else {
                // We are in a y-axis column, return any available data for the row in a series.
                // Convert the "displayed" column number to the data-plot series index. E.g.
                // column indices 1+ are series indices 0+.
                try {
                    // An index past a series' y data yields an empty cell instead of an exception.
                    DataSeries dspSeries = this.pl.getSeries(col-1);
                    r= dspSeries.getY(row);
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    // No value available at this position.
                    r = null;
                }
            }
            return r;
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnName(int col) {
            String name;

            try {
                // The column name is the x-axis name if col == 0, and the current series
                // y-axis name otherwise. In the later case, the connection to the actual
                // plot is that the column to the right of x-column 0 will be series 0.
                if (col == 0) {
                    name = this.pl.getSeries(0).getXTitle();
                } else {
                    // The y-axis title of a series is *not* the same as the series name.
                    DataSeries ds = this.pl.getSeries(col-1);
                    // For example, a y title of "[Counts]" and a series named "Sample 1" give the
                    // header "[Counts]: Sample 1".
                    name = ds.getYTitle() + ": " + ds.getName();
                }
            } catch (ArrayIndexOutOfBoundsException aibore) {
                throw aibore;
            }
            return name;
        }

        /**
         * {@inheritDoc}
         */
        public String getHeaderText() {
            // The Plot contains no such information.
            return null;
        }
    }
	
}
