/*
 * Turns a composite plot into a fixed table. The constructor copies each series' x data, y data
 * and, for named scatter series, point names. It classifies each series by plot type, builds the
 * column list and then fills every row, so the TableModel getters only read stored lists. Columns
 * are a shared x column, an optional shared histogram interval-end column, and per series an
 * optional name column, an optional interval-end column and either a y column or an x column. Rows
 * come first from series without x, one per point, then from a merge walk over the sorted union of
 * x values.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * A TableModel giving a table view of a CompositePlot.
 */
class CompositePlotTableModel implements TypedClcTableModel {

    /** Name of first column when dataseries have data point names as labels */
    public static final String POINT_NAME_COLUMN = "Name";
    /** Suffix of the name of the column with the end of each interval */
    public static final String END_OF_INTERVAL_SUFFIX = " end";

    /**
     * Sentinel for a column that was not added; the per-series index arrays are filled with it
     * before setupColumns assigns positions, and row code checks for it before writing a cell.
     */
    private static final int NO_SUCH_COLUMN = -1;

    private final CompositePlot plot;
    private final int seriesCount;
    /**
     * Indexed by series and filled once by the constructor, so the row walk reads these arrays
     * rather than the series.
     */
    private final double[][] perSeriesXDatas;
    private final double[][] perSeriesYDatas;
    /**
     * An entry stays null unless the series is an XY scatter whose setting has data point names; a
     * non-null entry is what makes setupColumns add a name column.
     */
    private final String[][] perSeriesDatapointNames;
    /**
     * Flags per series, derived only from plot type: no x for horizontal lines, no y for vertical
     * lines, interval ends for histograms.
     */
    private final boolean[] seriesWithNoXValues;
    private final boolean[] seriesWithNoYValues;
    private final boolean[] seriesWithEndOfIntervals;
    /**
     * Sorted, distinct x values from all series that have x, leaving out histogram points whose y
     * marks an interval end; the row walk emits rows in this order.
     */
    private final double[] unionOfXValues;
    private final List<ColumnDefinition<?>> columns;
    /**
     * Positions of the shared x column and of the shared interval-end column, or NO_SUCH_COLUMN
     * when setupColumns did not add them.
     */
    private int xValueColumnIndex = NO_SUCH_COLUMN;
    private int singletonEndOfIntervalColumnIndex = NO_SUCH_COLUMN;
    /**
     * Per-series column positions, NO_SUCH_COLUMN where that series lacks such a column; each
     * series gets exactly one of a y column or an x-for-y-less column.
     */
    private final int[] perDataSeriesYValueColumnIndices;
    private final int[] perDataSeriesPointNameColumnIndices;
    private final int[] perDataSeriesEndOfIntervalColumnIndices;
    private final int[] perDataSeriesXForYLessColumnIndices;
    private final List<Row> rows;

    /**
     * Creates a new instance for the given plot.
     *
     * @param plot the plot
     */
    public CompositePlotTableModel(CompositePlot plot) {
        this.plot = plot;
        seriesCount = plot.getSeriesCount();
        perSeriesXDatas = new double[seriesCount][];
        perSeriesYDatas = new double[seriesCount][];
        perSeriesDatapointNames = new String[seriesCount][];
        // Only XY scatter series can contribute point names; the setting cast relies on scatter
        // series carrying an XYScatterSeriesSetting, and any other setting class makes it throw
        // ClassCastException.
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            DataSeries ds = plot.getSeries(seriesIndex);
            perSeriesXDatas[seriesIndex] = getXData(ds);
            perSeriesYDatas[seriesIndex] = ds.getYdata();
            CompositePlotType plotType = getPlotType(seriesIndex);
            if (CompositePlotType.XY_SCATTER == plotType) {
                XYScatterSeriesSetting seriesSetting = (XYScatterSeriesSetting) plot.getSeriesSetting(seriesIndex);
                if (seriesSetting.hasDataPointNames()) {
                    perSeriesDatapointNames[seriesIndex] = seriesSetting.getDataPointNames();
                }
            }
        }
        // Order matters: the flags and x union must exist before setupColumns, the index arrays
        // must hold NO_SUCH_COLUMN before it assigns positions, and columns must be complete
        // before setupRows because each RowBuilder sizes its cells from columns.size().
        seriesWithNoXValues = determineSeriesWithNoXValues();
        seriesWithNoYValues = determineSeriesWithNoYValues();
        seriesWithEndOfIntervals = determineSeriesWithEndOfIntervals();
        unionOfXValues = determineUnionOfXValues();
        columns = new ArrayList<>();
        perDataSeriesEndOfIntervalColumnIndices = newPerSeriesColumnIndices(seriesCount);
        perDataSeriesPointNameColumnIndices = newPerSeriesColumnIndices(seriesCount);
        perDataSeriesYValueColumnIndices = newPerSeriesColumnIndices(seriesCount);
        perDataSeriesXForYLessColumnIndices = newPerSeriesColumnIndices(seriesCount);
        setupColumns();
        rows = new ArrayList<>();
        setupRows();
    }

    private static int[] newPerSeriesColumnIndices(int seriesCount) {
        int[] result = new int[seriesCount];
        Arrays.fill(result, NO_SUCH_COLUMN);
        return result;
    }

    /**
     * Builds an array of getLength() entries by calling getX for each index; both the union and
     * the row walk use this form of the x data.
     */
    private static double[] getXData(DataSeries ds) {
        return IntStream.range(0, ds.getLength()).mapToDouble(i -> ds.getX(i)).toArray();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Cells that no row code set are null, for example a series with no point at that row's x.
        Row row = rows.get(rowIndex);
        return row.getCell(columnIndex);
    }

    @Override
    public String getColumnName(int columnIndex) {
        ColumnDefinition<?> column = columns.get(columnIndex);
        return column.getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        ColumnDefinition<?> column = columns.get(columnIndex);
        return column.getValueClass();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getHeaderText() {
        return plot.getName();
    }

    private void setupColumns() {
        // Add the common x-values column if there are any x-values and not all series lack y-values
        if (unionOfXValues.length > 0 && !isOnlyNoYValue()) {
            // Each position is columns.size() just before the add, so an index is the column's
            // place in add order. Example: a single histogram gives x at 0, the shared interval
            // end at 1 and its y at 2.
            xValueColumnIndex = columns.size();
            columns.add(new XValueColumnDefinition());
        }
        // When every series is a histogram with identical x data, one interval-end column serves
        // all of them and no per-series interval-end columns are added.
        boolean allHaveEndOfIntervalWithSameValue = isAllHaveEndOfIntervalWithSameValue();
        if (allHaveEndOfIntervalWithSameValue) {
            singletonEndOfIntervalColumnIndex = columns.size();
            columns.add(new SingletonEndOfIntervalColumnDefinition());
        }
        // Add columns for the value (and optional datapoint name) for each series
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            if (perSeriesDatapointNames[seriesIndex] != null) {
                perDataSeriesPointNameColumnIndices[seriesIndex] = columns.size();
                columns.add(new DataPointNameColumnDefinition(seriesIndex));
            }
            if (seriesWithEndOfIntervals[seriesIndex] && !allHaveEndOfIntervalWithSameValue) {
                perDataSeriesEndOfIntervalColumnIndices[seriesIndex] = columns.size();
                columns.add(new EndOfIntervalColumnDefinition(seriesIndex));
            }
            // Series with no y values, the vertical lines, show their x instead, in a column
            // titled with the series' own x title.
            if (!seriesWithNoYValues[seriesIndex]) {
                perDataSeriesYValueColumnIndices[seriesIndex] = columns.size();
                columns.add(new YValueColumnDefinition(seriesIndex));
            } else {
                perDataSeriesXForYLessColumnIndices[seriesIndex] = columns.size();
                columns.add(new XValueForYLessColumnDefinition(seriesIndex));
            }
        }
    }

    private void setupRows() {
        // Rows of series without x values come first, before all rows keyed by x.
        addRowsForSeriesWithoutXValues();
        addRowsForSeriesWithXValues();
    }

    private void addRowsForSeriesWithoutXValues() {
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            if (seriesWithNoXValues[seriesIndex]) {
                // Series without x are horizontal lines, which always have a y column, so only
                // that cell is set and every other cell of these rows stays null.
                int yValueColumnIndex = perDataSeriesYValueColumnIndices[seriesIndex];
                DataSeries ds = plot.getSeries(seriesIndex);
                for (int i = 0; i < ds.getLength(); i++) {
                    RowBuilder rowBuilder = beginRow();
                    double y = ds.getY(i);
                    rowBuilder.setCell(yValueColumnIndex, y);
                    rowBuilder.endRow();
                }
            }
        }
    }

    private void addRowsForSeriesWithXValues() {
        // One head index per series, starting at 0 and advanced in place by the callees. A series
        // is consumed from the front in step with the ascending union, so its points all come out
        // only if its own x data is ascending.
        int[] currentHeadIndexPerDataSeries = new int[seriesCount];
        for (double x : unionOfXValues) {
            addRowForSeriesWithValueOfX(x, currentHeadIndexPerDataSeries);
        }
    }

    /**
     * Classifies each series by its head point: no match, a single match, or a run where the next
     * point has the same x. Example: A x=[1,2,2,3], B x=[2,4]; at x=2 B matches once and A starts
     * a run of two, so one shared row holds B's point, two rows hold A's, and A's head moves to 3.
     */
    private void addRowForSeriesWithValueOfX(double x, int[] currentHeadIndexPerDataSeries) {
        boolean[] seriesHasValueOfX = new boolean[seriesCount];
        boolean[] seriesHasMultipleValuesOfX = new boolean[seriesCount];
        boolean anyHavingOnlyOneValueOfX = false;
        boolean anyHavingMultipleValuesOfX = false;
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            if (!seriesWithNoXValues[seriesIndex]) {
                int currentHeadIndex = currentHeadIndexPerDataSeries[seriesIndex];
                double[] xDatas = perSeriesXDatas[seriesIndex];
                // A head equal to the length means the series has no points left.
                if (currentHeadIndex != xDatas.length) {
                    double curX = xDatas[currentHeadIndex];
                    if (curX == x) {
                        seriesHasValueOfX[seriesIndex] = true;
                        if (currentHeadIndex < xDatas.length - 1) {
                            double nextX = xDatas[currentHeadIndex + 1];
                            if (curX == nextX) {
                                seriesHasMultipleValuesOfX[seriesIndex] = true;
                                anyHavingMultipleValuesOfX = true;
                            } else {
                                anyHavingOnlyOneValueOfX = true;
                            }
                        } else {
                            anyHavingOnlyOneValueOfX = true;
                        }
                    }
                }
            }
        }
        // The shared row for single matches comes before the rows for repeated x at the same
        // value.
        if (anyHavingOnlyOneValueOfX) {
            addRowForSeriesHavingOnlyOneValueOfX(x, currentHeadIndexPerDataSeries, seriesHasValueOfX, seriesHasMultipleValuesOfX);
        }
        if (anyHavingMultipleValuesOfX) {
            addRowsForSeriesHavingMultipleValuesOfX(x, currentHeadIndexPerDataSeries, seriesHasMultipleValuesOfX);
        }
    }

    private void addRowForSeriesHavingOnlyOneValueOfX(double x, int[] currentHeadIndexPerDataSeries, boolean[] seriesHasValueOfX, boolean[] seriesHasMultipleValuesOfX) {
        RowBuilder rowBuilder = beginRow();
        // The x column is absent only when every series is a vertical line; those series write
        // their x into their own column below.
        if (xValueColumnIndex != NO_SUCH_COLUMN) {
            rowBuilder.setCell(xValueColumnIndex, x);
        }
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            if (seriesHasValueOfX[seriesIndex] && !seriesHasMultipleValuesOfX[seriesIndex]) {
                int currentHeadIndex = currentHeadIndexPerDataSeries[seriesIndex];
                int yValueColumnIndex = perDataSeriesYValueColumnIndices[seriesIndex];
                if (yValueColumnIndex != NO_SUCH_COLUMN) {
                    double y = perSeriesYDatas[seriesIndex][currentHeadIndex];
                    rowBuilder.setCell(yValueColumnIndex, y);
                }
                int pointNameColumnIndex = perDataSeriesPointNameColumnIndices[seriesIndex];
                if (pointNameColumnIndex != NO_SUCH_COLUMN) {
                    String dataPointName = perSeriesDatapointNames[seriesIndex][currentHeadIndex];
                    rowBuilder.setCell(pointNameColumnIndex, dataPointName);
                }
                int xForYLessColumnIndex = perDataSeriesXForYLessColumnIndices[seriesIndex];
                if (xForYLessColumnIndex != NO_SUCH_COLUMN) {
                    rowBuilder.setCell(xForYLessColumnIndex, x);
                }
                // The head moves past the point now, while currentHeadIndex still holds the
                // consumed point's index for the interval lookups below.
                currentHeadIndexPerDataSeries[seriesIndex]++;
                if (seriesWithEndOfIntervals[seriesIndex]) {
                    int nextIndex = currentHeadIndex + 1;
                    // A histogram interval ends at the next point's x, so each histogram point
                    // read here needs a following point. Example: x=[0,1,2], y=[5,7,T] with T an
                    // interval-end marker; the union is [0,1], the row at 0 ends at 1 and the row
                    // at 1 ends at 2.
                    double nextX = perSeriesXDatas[seriesIndex][nextIndex];
                    int endOfIntervalColumnIndex = perDataSeriesEndOfIntervalColumnIndices[seriesIndex];
                    if (endOfIntervalColumnIndex != NO_SUCH_COLUMN) {
                        rowBuilder.setCell(endOfIntervalColumnIndex, nextX);
                    } else {
                        // Without a per-series interval column the shared one exists, since
                        // setupColumns adds one or the other for every histogram.
                        rowBuilder.setCell(singletonEndOfIntervalColumnIndex, nextX);
                    }
                    double nextY = perSeriesYDatas[seriesIndex][nextIndex];
                    // Marker points are left out of the union, so the walk would never match them;
                    // consuming the marker here keeps the head in step. In the example above,
                    // after the row at 1 the head skips the marker and reaches 3, the length.
                    if (HistogramSeriesSetting.isIntervalTerminate(nextY)) {
                        currentHeadIndexPerDataSeries[seriesIndex]++;
                    }
                }
            }
        }
        rowBuilder.endRow();
    }

    /**
     * Each series with repeated x gets its own rows, one per repeated point, with only the x cell
     * and that series' cells set.
     */
    private void addRowsForSeriesHavingMultipleValuesOfX(double x, int[] currentHeadIndexPerDataSeries, boolean[] seriesHasMultipleValuesOfX) {
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            if (seriesHasMultipleValuesOfX[seriesIndex]) {
                int yValueColumnIndex = perDataSeriesYValueColumnIndices[seriesIndex];
                int pointNameColumnIndex = perDataSeriesPointNameColumnIndices[seriesIndex];
                int xForYLessColumnIndex = perDataSeriesXForYLessColumnIndices[seriesIndex];
                // Histograms cannot repeat an x because their interval ends come from the next
                // point; the exception propagates out of the constructor.
                if (seriesWithEndOfIntervals[seriesIndex]) {
                    throw new UnsupportedOperationException("Multiple points with same x-value not supported for this kind of series");
                }
                int currentHeadIndex = currentHeadIndexPerDataSeries[seriesIndex];
                double[] xDatas = perSeriesXDatas[seriesIndex];
                double[] yDatas = perSeriesYDatas[seriesIndex];
                String[] dataPointNames = perSeriesDatapointNames[seriesIndex];
                while (true) {
                    RowBuilder rowBuilder = beginRow();
                    if (xValueColumnIndex != NO_SUCH_COLUMN) {
                        rowBuilder.setCell(xValueColumnIndex, x);
                    }
                    if (yValueColumnIndex != NO_SUCH_COLUMN) {
                        double y = yDatas[currentHeadIndex];
                        rowBuilder.setCell(yValueColumnIndex, y);
                    }
                    if (pointNameColumnIndex != NO_SUCH_COLUMN) {
                        String dataPointName = dataPointNames[currentHeadIndex];
                        rowBuilder.setCell(pointNameColumnIndex, dataPointName);
                    }
                    if (xForYLessColumnIndex != NO_SUCH_COLUMN) {
                        rowBuilder.setCell(xForYLessColumnIndex, x);
                    }
                    rowBuilder.endRow();
                    currentHeadIndex++;
                    // The run ends at the data end or at the first point with a different x; only
                    // then is the head written back.
                    if (currentHeadIndex >= xDatas.length || xDatas[currentHeadIndex] != x) {
                        currentHeadIndexPerDataSeries[seriesIndex] = currentHeadIndex;
                        break;
                    }
                }
            }
        }
    }

    private RowBuilder beginRow() {
        return new RowBuilder();
    }

    /**
     * True when every series is a vertical line; the loop returns false at the first series with y
     * values.
     */
    private boolean isOnlyNoYValue() {
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            if (!isNoYValue(plotType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if every series is a histogram and each one's getXdata array equals series 0's
     * element by element; any other plot type or differing x array gives false.
     */
    private boolean isAllHaveEndOfIntervalWithSameValue() {
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            if (!hasEndOfIntervals(plotType, seriesIndex)) {
                return false;
            }
            if (seriesIndex > 0) {
                DataSeries firstSeries = plot.getSeries(0);
                double[] firstXValues = firstSeries.getXdata();
                DataSeries thisSeries = plot.getSeries(seriesIndex);
                double[] thisXValues = thisSeries.getXdata();
                if (!Arrays.equals(firstXValues, thisXValues)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean[] determineSeriesWithNoXValues() {
        boolean[] result = new boolean[seriesCount];
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            result[seriesIndex] = isNoXValue(plotType);
        }
        return result;
    }

    private boolean[] determineSeriesWithNoYValues() {
        boolean[] result = new boolean[seriesCount];
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            result[seriesIndex] = isNoYValue(plotType);
        }
        return result;
    }

    private boolean[] determineSeriesWithEndOfIntervals() {
        boolean[] result = new boolean[seriesCount];
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            result[seriesIndex] = hasEndOfIntervals(plotType, seriesIndex);
        }
        return result;
    }

    /**
     * LinkedHashSet drops repeats by Double.equals, then the list is sorted ascending. Example:
     * series x [3,1] and [1,2] give {3,1,2}, then [1,2,3].
     */
    private double[] determineUnionOfXValues() {
        Set<Double> set = new LinkedHashSet<>();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            CompositePlotType plotType = getPlotType(seriesIndex);
            if (!isNoXValue(plotType)) {
                DataSeries ds = plot.getSeries(seriesIndex);
                double[] xValues = getXData(ds);
                double[] yValues = ds.getYdata();
                for (int k = 0; k < ds.getLength(); k++) {
                    double yValue = yValues[k];
                    // Histogram points whose y is an interval-end marker add no x, since they
                    // close an interval rather than start a row.
                    if (!isSkipValue(plotType, yValue)) {
                        double xValue = xValues[k];
                        set.add(xValue);
                    }
                }
            }
        }
        List<Double> list = new ArrayList<>(set);
        Collections.sort(list);
        double[] asArray = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            asArray[i] = list.get(i);
        }

        return asArray;
    }

    private static boolean isSkipValue(CompositePlotType plotType, double yValue) {
        if (CompositePlotType.HISTOGRAM == plotType) {
            return HistogramSeriesSetting.isIntervalTerminate(yValue);

        }
        return false;
    }

    private CompositePlotType getPlotType(int seriesIndex) {
        CompositePlotSeriesSetting seriesSetting = plot.getSeriesSetting(seriesIndex);
        return seriesSetting.getPlotType();
    }

    /**
     * Only histograms have interval ends; the series index does not change the result.
     */
    private boolean hasEndOfIntervals(CompositePlotType plotType, int seriesIndex) {
        return (CompositePlotType.HISTOGRAM == plotType);
    }

    /**
     * Only horizontal lines lack x values; a type outside these cases throws
     * IllegalArgumentException, and a null plot type makes the switch throw NullPointerException.
     */
    private static boolean isNoXValue(CompositePlotType plotType) {
        switch (plotType) {
            case LINE:
            case HISTOGRAM:
            case XY_SCATTER:
            case VERTICAL_LINE:
                return false;
            case HORIZONTAL_LINE:
                return true;
            default:
                throw new IllegalArgumentException("Unexpected plot-type");
        }
    }

    /**
     * Only vertical lines lack y values; other types throw as in isNoXValue.
     */
    private static boolean isNoYValue(CompositePlotType plotType) {
        switch (plotType) {
            case LINE:
            case HISTOGRAM:
            case XY_SCATTER:
            case HORIZONTAL_LINE:
                return false;
            case VERTICAL_LINE:
                return true;
            default:
                throw new IllegalArgumentException("Unexpected plot-type");
        }
    }

    /**
     * The series name is appended only when the plot has more than one series. Example: base Name
     * on a series named s1 becomes Name: s1, while with one series it stays Name.
     */
    private String getColumnName(String baseColumnName, int seriesIndex) {
        if (seriesCount > 1) {
            DataSeries ds = plot.getSeries(seriesIndex);
            return getColumnNameWhenMultiple(baseColumnName, ds);
        } else {
            return baseColumnName;
        }
    }

    static String getColumnNameWhenMultiple(String baseColumnName, DataSeries ds) {
        return getColumnNameWhenMultiple(baseColumnName, ds.getName());
    }

    static String getColumnNameWhenMultiple(String baseColumnName, String dsName) {
        return baseColumnName + ": " + dsName;
    }

    private static interface ColumnDefinition<T> {

        public String getName();

        public Class<T> getValueClass();

    }

    private class XValueColumnDefinition implements ColumnDefinition<Double> {

        @Override
        public String getName() {
            return plot.getXTitle();
        }

        @Override
        public Class<Double> getValueClass() {
            return Double.class;
        }

    }

    private class DataPointNameColumnDefinition implements ColumnDefinition<String> {

        private final int seriesIndex;

        public DataPointNameColumnDefinition(int seriesIndex) {
            this.seriesIndex = seriesIndex;
        }

        @Override
        public String getName() {
            return getColumnName(POINT_NAME_COLUMN, seriesIndex);
        }

        @Override
        public Class<String> getValueClass() {
            return String.class;
        }

    }

    private class EndOfIntervalColumnDefinition implements ColumnDefinition<Double> {

        private final int seriesIndex;

        public EndOfIntervalColumnDefinition(int seriesIndex) {
            this.seriesIndex = seriesIndex;
        }

        @Override
        public String getName() {
            return getColumnName(plot.getXTitle() + END_OF_INTERVAL_SUFFIX, seriesIndex);
        }

        @Override
        public Class<Double> getValueClass() {
            return Double.class;
        }

    }

    /**
     * Serves as the shared interval-end column; index 0 only satisfies the superclass constructor,
     * and the name carries no series name.
     */
    private class SingletonEndOfIntervalColumnDefinition extends EndOfIntervalColumnDefinition {

        public SingletonEndOfIntervalColumnDefinition() {
            super(0);
        }

        @Override
        public String getName() {
            return plot.getXTitle() + END_OF_INTERVAL_SUFFIX;
        }
    }

    private class YValueColumnDefinition implements ColumnDefinition<Double> {

        private final int seriesIndex;

        public YValueColumnDefinition(int seriesIndex) {
            this.seriesIndex = seriesIndex;
        }

        @Override
        public String getName() {
            DataSeries ds = plot.getSeries(seriesIndex);
            String yTitle = ds.getYTitle();
            return getColumnName(yTitle, seriesIndex);
        }

        @Override
        public Class<Double> getValueClass() {
            return Double.class;
        }

    }

    /**
     * Holds the x of a series without y values; unlike the shared x column its title is the
     * series' own x title.
     */
    private class XValueForYLessColumnDefinition extends XValueColumnDefinition {

        private final int seriesIndex;

        public XValueForYLessColumnDefinition(int seriesIndex) {
            this.seriesIndex = seriesIndex;
        }

        @Override
        public Class<Double> getValueClass() {
            return Double.class;
        }

        @Override
        public String getName() {
            DataSeries ds = plot.getSeries(seriesIndex);
            String xTitle = ds.getXTitle();
            return getColumnName(xTitle, seriesIndex);
        }
    }

    /**
     * An object to keep the information for creating a row and providing a nice API for that.
     */
    private class RowBuilder {

        /**
         * Sized by the column count when the builder is created; cells not set stay null.
         */
        private final Object[] cells;

        public RowBuilder() {
            cells = new Object[columns.size()];
        }

        /**
         * The double is boxed to Double, matching the Double class reported for numeric columns.
         */
        public void setCell(int j, double d) {
            cells[j] = d;
        }

        public void setCell(int j, String s) {
            cells[j] = s;
        }

        /**
         * The array itself goes to the new Row, so a builder serves one row only; every caller
         * starts a fresh one through beginRow.
         */
        public void endRow() {
            Row row = new Row(cells);
            rows.add(row);
        }

    }

    /**
     * A row is just an array of cells.
     */
    private static class Row {

        private final Object[] cells;

        public Row(Object[] cells) {
            this.cells = cells;
        }

        public Object getCell(int columnIndex) {
            return cells[columnIndex];
        }

    }

}
