/*
 * A function plot that serializes itself through a LineGraphValue and also presents its series as
 * a table. writeReplace and restoreState hand the state to the FunctionPlotImpl helpers, and
 * restoreState additionally accepts a GraphDataValue by copying its fields into a new
 * LineGraphValue first. The nested table model reads the plot directly: one row per series, the
 * name in column 0 and Y values after it. Headers come from associative series labels when those
 * agree, and otherwise from spreadsheet-style letters.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;
import com.zalvevio.data.bioinformatics.graph.LineGraphValue;

import java.io.ObjectStreamException;

import javax.swing.table.AbstractTableModel;

public class LineGraph extends FunctionPlotImpl implements Tabular {

	/**
	 * Caps how many series getColumnName inspects when checking that labels agree, so header
	 * lookup stays bounded however many series the plot holds.
	 */
	private static final int MAX_ROWS_TO_CHECK = 1000;

	public LineGraph(String title){
		super(title);
	}

	public LineGraph() {}

	/** {@inheritDoc} */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		LineGraphValue obj = new LineGraphValue();
		writeReplaceFunctionPlot(obj);
		return obj;
	}

	/** {@inheritDoc} */
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		LineGraphValue val;
		if (obj instanceof GraphDataValue) {
			GraphDataValue gv = (GraphDataValue) obj;
			val = new LineGraphValue();
			val.title = gv.title;
			// The GraphDataValue field data maps onto dataSeries, while the title and the two
			// drawing flags carry over under the same names.
			val.dataSeries = gv.data;
			val.isHistogram = gv.isHistogram;
			val.drawDiscrete = gv.drawDiscrete;
		} else {
			// Anything that is not a GraphDataValue must be a LineGraphValue, or this cast throws
			// ClassCastException.
			val = (LineGraphValue) obj;
		}
		restoreStateFunctionPlot(val);
	}

	/** {@inheritDoc} */
	@Override
	public String getClassKey() {
		// This key lacks the api.clc segment of the package, so it differs from the class's own
		// fully qualified name.
		return "com.zalvevio.datatypes.graph.LineGraph";
	}

	/** {@inheritDoc} */
	@Override
	public String toString(){
		return "LineGraph[" + getTitle() + "]";
	}

	//  ----------- Tabular ---------------------------
	/** {@inheritDoc} */
	@Override
	public ClcTableModel getTableModel(){
		// A new model on each call; it keeps a reference to this plot and reads series on demand
		// instead of copying them.
		return new LineGraphTableModel(this);
	}

    private static final class LineGraphTableModel extends AbstractTableModel implements ClcTableModel {

    	private static final long serialVersionUID = -9041991195988954347L;
        private final Plot plot;

        public LineGraphTableModel(Plot plot){
            this.plot = plot;
        }

        @Override
        public int getColumnCount(){
            // Every row is sized by the X array of series 0, plus one column for the name, so the
            // other series are taken to have at least that many Y values.
            return plot.getSeries(0).getXdata().length+1;
        }

        @Override
        public int getRowCount(){
            return plot.getSeriesCount();
        }

        @Override
        public Object getValueAt(int rowIndex,int columnIndex){
            if(columnIndex==0) return plot.getSeries(rowIndex).getName();
            DataSeries ds = plot.getSeries(rowIndex);
            // Table column 1 maps to Y index 0. X values never appear as cells, only as header
            // labels when the series carry them.
            return ds.getY(columnIndex-1);
        }

        @Override
        public String getColumnName(int column){
            if (column == 0) {
            	return "Name";
            }

            // Are there even any rows?
            if (plot.getSeriesCount() <= 0) {
            	return getDefaultColumnName(column);
            }

			// Check if all rows agree to the column naming
            String columnName = null;
			// Only AssociativeDataSeries take part and plain series are skipped, so a single
			// labelled series among unlabelled ones decides the header by itself. Series past
			// MAX_ROWS_TO_CHECK are not looked at.
			for (int i = 0; i < Math.min(plot.getSeriesCount(),MAX_ROWS_TO_CHECK); i++) {
            	final DataSeries ds = plot.getSeries(i);
            	if (ds instanceof AssociativeDataSeries) {
            		final String s = ((AssociativeDataSeries) ds).getXLabel(column-1);

            		// Initial iteration?
            		if (columnName == null) {
                		columnName = s;
            		} else if (!s.equals(columnName)) {
            			// Inconsistent naming
            			return getDefaultColumnName(column);
            		}
            	}
            }

            // All labelled rows agree
            if (columnName != null) {
            	return columnName;
            }

            // No naming
            return getDefaultColumnName(column);
        }

		public String getHeaderText() {
			return null;
		}

    }

	/**
	 * Turns a zero-based index into spreadsheet-style letters, so 0 gives A, 25 gives Z and 26
	 * gives AA. For 27: 27 % 26 = 1 gives B, then 27 / 26 - 1 = 0 puts A in front, then 0 / 26 - 1
	 * = -1 ends the loop, giving AB. getColumnName passes the table column, which counts the name
	 * column, so the first data column is labelled B.
	 */
	private static final String getDefaultColumnName(int columnIndex) {
		String result = "";
		while (columnIndex >= 0) {
			result = (char) (((char) (columnIndex % 26)) + 'A') + result;
			// Subtracting one after the division makes this a base 26 with no zero digit, so Z is
			// followed by AA rather than BA.
			columnIndex = (columnIndex / 26) - 1;
		}
		return result;
	}

}
