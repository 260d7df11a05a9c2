/*
 * A FunctionPlot with its own class key, its own LineGraphValue state and a table view. The table
 * model transposes the AbstractPlotTableModel it extends: each parent column becomes a row, with
 * the parent's column name in its first cell. Each parent row becomes a column, headed by the x
 * label when every series is labelled and by a spreadsheet-style letter otherwise. X labels depend
 * only on whether a series has them, not on the histogram or discrete flags.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;
import com.zalvevio.data.bioinformatics.graph.LineGraphValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A LineGraph is a <code>FunctionPlot</code>.
 */
public class LineGraph extends FunctionPlotImpl implements Tabular {
    public LineGraph(String title) {
        super(title);
    }

    public LineGraph() {
    }


    @Override
    public Object writeReplace() throws ObjectStreamException {
        LineGraphValue result = new LineGraphValue();
        writeReplaceFunctionPlot(result);
        return result;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        LineGraphValue v;
        // Same conversion from the older format as in FunctionPlotImpl, but into a LineGraphValue;
        // any other state must already be a LineGraphValue.
        if (state instanceof GraphDataValue) { // Older GraphData format
            GraphDataValue gV = (GraphDataValue) state;
            v = new LineGraphValue();
            v.title = gV.title;
            v.dataSeries = gV.data;
            v.isHistogram = gV.isHistogram;
            v.drawDiscrete = gV.drawDiscrete;
        } else {
            v = (LineGraphValue) state;
        }
        restoreStateFunctionPlot(v);
    }


    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.graph.LineGraph";
    }


    @Override
    public String toString() {
        return "LineGraph[" + getTitle() + "]";
    }

    @Override
    public ClcTableModel getTableModel() {
        return new LineGraphTableModel(this);
    }

    @Override
    protected boolean usesXLabels(DataSeries ds) {
        return super.dataSeriesHasXLabels(ds);
    }

    public final class LineGraphTableModel extends AbstractPlotTableModel implements ClcTableModel {
        private boolean hasLabels = true;

        public LineGraphTableModel(AbstractPlot graph) {
            super(graph);
            // hasLabels stays true only if every series uses x labels; a graph with no series
            // counts as labelled.
            for (int i = 0; i < graph.getSeriesCount(); i++) {
                hasLabels = hasLabels && graph.usesXLabels(graph.getSeries(i));
            }
        }

        public boolean hasLabels() {
            return hasLabels;
        }

        @Override
        protected List<String> getYTitle(AbstractPlot graph) {
            // Both title hooks return the series names in series order.
            return getYTitles(graph);
        }

        @Override
        protected List<String> getYTitles(AbstractPlot graph) {
            List<String> result = new ArrayList<String>();
            for (int i = 0; i < graph.getSeriesCount(); i++) {
                result.add(graph.getSeries(i).getName());
            }
            return result;
        }

        @Override
        public int getColumnCount() {
            return super.getRowCount() + 1;
        }

        @Override
        public int getRowCount() {
            if (hasLabels) {
                // Rows and columns swap with the parent's. With labels, the parent's first column
                // holds them, so it becomes the header instead of a row.
                return super.getColumnCount() - 1;
            } else {
                return super.getColumnCount();
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (hasLabels) {
                // Row r reads parent column r + 1 when labelled, else r. Column c reads parent row
                // c - 1, because column 0 here holds the parent's column name.
                if (columnIndex == 0) {
                    return super.getColumnName(rowIndex + 1);
                } else {
                    return super.getValueAt(columnIndex - 1, rowIndex + 1);
                }
            } else {
                if (columnIndex == 0) {
                    return super.getColumnName(rowIndex);
                } else {
                    return super.getValueAt(columnIndex - 1, rowIndex);
                }
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Name";
            } else {
                if (hasLabels) {
                    // The header is the label in the parent's first column for the matching row.
                    return String.valueOf(super.getValueAt(column - 1, 0));
                } else {
                    // The index still counts the Name column, so the first data column is named B.
                    return LineGraph.getDefaultColumnName(column);
                }
            }
        }

        @Override
        public String getHeaderText() {
            return null;
        }
    }

    /**
     * Gets the default (automatic) column name for the specified column.
     *
     * @param column the column index (starting at 0)
     * @return A, B, C, .... AA, AB, ..., AZ, BA, ...
     */
    private static final String getDefaultColumnName(int column) {
        // Builds letters least significant first, subtracting one per carry: 0 gives A, 25 gives
        // Z, 26 gives AA and 27 gives AB.
        String res = "";
        while (column >= 0) {
            res = (char) ((char) (column % 26) + 'A') + res;
            column = column / 26 - 1;
        }
        return res;
    }
}
