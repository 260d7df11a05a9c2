/*
 * Line graph that saves itself as a LineGraphValue and shows its series as a table. restoreState
 * also accepts the older GraphDataValue form, mapping it into a LineGraphValue before the shared
 * FunctionPlotImpl restore runs. The inner table model transposes the AbstractPlotTableModel view,
 * so parent rows become columns after a leading Name column. When every series uses x labels, the
 * parent's first column supplies the column headers instead of spreadsheet letters.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;
import com.zalvevio.data.bioinformatics.graph.LineGraphValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class LineGraph
	extends FunctionPlotImpl
    implements Tabular {
	
	public LineGraph ( String title ) {
		super ( title );
	}

	public LineGraph () {
		super();
	}

	public Object writeReplace () throws ObjectStreamException {
        LineGraphValue value = new LineGraphValue();
        writeReplaceFunctionPlot(value);
        return value;
    }

    public void restoreState ( Object obj ) throws ObjectStreamException {
        LineGraphValue value;
        if ( obj instanceof GraphDataValue ) {
            // Support for old file format.
            GraphDataValue oldValue = (GraphDataValue)obj;
            value = new LineGraphValue();
            value.title = oldValue.title;
            // The old format calls the series field data; it maps onto dataSeries.
            value.dataSeries = oldValue.data;
            value.isHistogram = oldValue.isHistogram;
            value.drawDiscrete = oldValue.drawDiscrete;
        }
        else {
            value = (LineGraphValue)obj;
        }
        restoreStateFunctionPlot(value);
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.graph.LineGraph";
    }

    public String toString() {
		return "LineGraph[" + getTitle() + "]";
	}

	@Override
	public ClcTableModel getTableModel () {
		return new LineGraphTableModel (this);
	}

	@Override
	protected boolean usesXLabels(DataSeries data) {
		return super.dataSeriesHasXLabels ( data );
	}


	public final class LineGraphTableModel
		extends AbstractPlotTableModel
		implements ClcTableModel {

		/**
		 * Starts true, so it stays true when every series uses x labels or when there are no
		 * series at all; one series without labels makes it false.
		 */
		private boolean hasLabels = true;
		
		public LineGraphTableModel ( AbstractPlot plot ) {
			super(plot);
			for ( int i = 0; i < plot.getSeriesCount (); ++i ) {
				hasLabels = hasLabels && plot.usesXLabels ( plot.getSeries ( i ) );
			}
		}

		public boolean hasLabels () {
			return this.hasLabels;
		}

		@Override
		protected List<String> getYTitle ( AbstractPlot plot ) {
			return getYTitles ( plot );
		}

		@Override
		protected List<String> getYTitles ( AbstractPlot plot ) {
			List<String> yTitles = new ArrayList<String> ();
			for ( int dataIndex = 0; dataIndex < plot.getSeriesCount (); ++dataIndex ) {
				DataSeries data = plot.getSeries ( dataIndex );
				yTitles.add( data.getName() );
			}
			return yTitles;
		}


		@Override
		public int getColumnCount () {
			// Rows and columns are swapped relative to the parent model: parent rows become
			// columns, plus one extra column for Name.
			return super.getRowCount () + 1;
		}

		@Override
		public int getRowCount () {
			// With labels, the parent's column 0 holds the labels, so it is left out of the rows
			// and feeds the headers instead.
			if ( hasLabels )
				return super.getColumnCount () - 1;
			return super.getColumnCount ();
		}

		@Override
		public Object getValueAt ( int row, int column ) {
			if ( hasLabels ) {
				if ( column == 0 )
					return super.getColumnName(row + 1);
				// Table row r reads parent column r + 1, skipping the label column; table column c
				// reads parent row c - 1, past the Name column.
				return super.getValueAt(column - 1, row + 1);
			}
			if ( column == 0 )
				return super.getColumnName(row);
			return super.getValueAt(column - 1, row);
		}

		@Override
		public String getColumnName ( int column ) {
			if ( column == 0 )
				return "Name";
			if ( hasLabels )
				return String.valueOf ( super.getValueAt(column - 1, 0) );
			// Column 1 gives B, because column 0 is taken by Name.
			return LineGraph.getDefaultColumnName(column);
		}

		@Override
		public String getHeaderText () {
			return null;
		}
	}

	/**
	 * Spreadsheet-style column name: 0 gives A, 25 gives Z, 26 gives AA.
	 * @param column The zero-based column index
	 * @return The column name
	 */
	private static final String getDefaultColumnName ( int column ) {
		String result = "";
		while ( column >= 0 ) {
			result = (char)((char)(column % 26) + 'A') + result;
			column /= 26;
			// Subtracting one after each division gives bijective base 26: 27 yields B, then 27 /
			// 26 - 1 = 0 yields A, so AB. A negative column returns an empty string.
			column -= 1;
		}
		return result;
	}
}
