/*
 * Collects string cells per named array, column by column, and turns them into ExpressionArray
 * objects in one call. Callers first declare an array with its column kinds, then feed each
 * column's cells in row order, and finally call createExpressionArrays. That call flushes pending
 * cells, sorts each array's rows by probe ID, parses number columns and attaches a history entry.
 * Cells wait in a small in-memory buffer per column and are appended in blocks to a DefaultIoList.
 * The three maps share array names as keys and keep insertion order, which sets the order of the
 * returned arrays.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ExpressionArrayBuilder {
    /**
     * Number of cells a column buffer holds before they are moved into the column list in one
     * addAll.
     */
    private final static int BUFFER_SIZE = 1000;

    /**
     * Text that fails plain number parsing becomes infinity when it matches these patterns,
     * ignoring case: "inf", "+Infinity" or "INF" give positive infinity, and "-inf" gives negative
     * infinity.
     */
    private static final java.util.regex.Pattern POSITIVE_INFINITY_PATTERN = java.util.regex.Pattern.compile("\\+?inf.*",java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern NEGATIVE_INFINITY_PATTERN = java.util.regex.Pattern.compile("-inf.*",java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Pending cells per array and column that have not yet been moved into data.
     */
    private final Map<String/*expressionArrayName*/, List<List<String>>> dataBuffers;
    /**
     * Flushed cells per array and column; together with the buffers they hold every row added so
     * far.
     */
    private final Map<String/*expressionArrayName*/, List<List<String>>> data;
    /**
     * Column kinds per array, in the same order as the column indices passed to addData.
     */
    private final Map<String/*expressionArrayName*/, List<SampleColumnEnum<?>>> types;

    public ExpressionArrayBuilder() {
        dataBuffers = new LinkedHashMap<String/*expressionArrayName*/, List<List<String>>>();
        data = new LinkedHashMap<String/*expressionArrayName*/, List<List<String>>>();
        types = new LinkedHashMap<String, List<SampleColumnEnum<?>>>();
    }

    /**
     * Creates one empty column list and one buffer per column kind, and adding a name that already
     * exists replaces its earlier columns. A probe ID column is required because
     * createExpressionArrays sorts rows by it.
     */
    public void addExpressionArray(String name, List<SampleColumnEnum<?>> columnEnums) {
        if (!columnEnums.contains(SampleColumnEnum.PROBE_ID)) throw new IllegalArgumentException("Feature ID column is missing "+columnEnums);
        final List<List<String>> columns = new ArrayList<List<String>>(columnEnums.size());

        for (int i = 0; i < columnEnums.size(); i++) {
            List<String> list = new DefaultIoList<String>(BUFFER_SIZE);
            columns.add(list);
        }

        final List<List<String>> buffers = new ArrayList<List<String>>(columnEnums.size());

        for (int i = 0; i < columnEnums.size(); i++) {
            ArrayList<String> list = new ArrayList<String>();
            buffers.add(list);
        }

        dataBuffers.put(name, buffers);
        data.put(name, columns);
        types.put(name, columnEnums);
    }

    /**
     * Cells of each column must arrive as row 0, 1, 2 and so on, with no gaps or repeats, since
     * the row is checked against the count already stored; columns fill independently of each
     * other.
     */
    public void addData(String expressionArrayName, int row, int col, String s) {
        List<List<String>> buffers = dataBuffers.get(expressionArrayName);
        if (buffers == null) throw new IllegalArgumentException("Unknown expressionArrayName "+expressionArrayName);

        if (col < 0 || buffers.size() <= col) throw new IndexOutOfBoundsException("col index out of bounds "+col);

        List<List<String>> columns = data.get(expressionArrayName);

        List<String> columnBuffer = buffers.get(col);
        List<String> column = columns.get(col);
        final int columnBufferSize = columnBuffer.size();

        // For example, with 1000 cells flushed and 5 buffered, only row 1005 is accepted.
        if (column.size()+columnBufferSize != row) throw new IndexOutOfBoundsException("row index out of order "+row);

        // The buffer is flushed before adding, so it never holds more than BUFFER_SIZE cells:
        // adding row 1000 moves rows 0 to 999 into the column and starts a new buffer holding only
        // row 1000.
        if (columnBufferSize == BUFFER_SIZE) {
            column.addAll(columnBuffer);
            columnBuffer.clear();
        }

        columnBuffer.add(s);
    }

    /**
     * After this call the buffers and flushed data are cleared, so addData rejects every name
     * until addExpressionArray is called again.
     */
    public List<ExpressionArray> createExpressionArrays(String historyText, ApplicationContext ctx) {
        List<ExpressionArray> result = new ArrayList<ExpressionArray>(data.size());

        // Remaining buffered cells are moved into the columns, so that each column holds all of
        // its rows.
        for (Map.Entry<String, List<List<String>>> entry : dataBuffers.entrySet()) {
            List<List<String>> buffers = entry.getValue();
            List<List<String>> columns = data.get(entry.getKey());
            int n = entry.getValue().size();
            for (int i = 0; i < n; i++) {
                List<String> columnBuffer = buffers.get(i);
                List<String> column = columns.get(i);
                if (!columnBuffer.isEmpty()) {
                    column.addAll(columnBuffer);
                    columnBuffer.clear();
                }
            }

            buffers.clear();
        }
        dataBuffers.clear();

        for (Map.Entry<String, List<List<String>>> entry : data.entrySet()) {
            String name = entry.getKey();
            List<List<String>> columns = entry.getValue();
            List<SampleColumnEnum<?>> enums = types.get(name);

            // The probe ID column is copied into an ArrayList for sorting and the original list is
            // cleared; the sorting permutation then reorders every column, so rows come out sorted
            // by probe ID.
            int probeIdColIndex = enums.indexOf(SampleColumnEnum.PROBE_ID);
            List<String> probeIdCol = new ArrayList<String>(columns.get(probeIdColIndex));
            columns.get(probeIdColIndex).clear();
            columns.set(probeIdColIndex, probeIdCol);
            Permutation perm = PermutationTools.getSortingPermutation(probeIdCol);

            // The row count is taken from column 0, and any column of a different length is left
            // out of the array.
            int probeCount = columns.get(0).size();
            ExpressionArray array = ExperimentFactory.getInstance().createExpressionArray(probeCount);
            // Column writes happen inside a no-undo block, which is closed only after the name and
            // history are set.
            array.startNoUndoBlock();

            int n = columns.size();

            for (int col = 0; col<n; col++) {
                String[] column = columns.get(col).toArray(new String[columns.get(col).size()]);
                if (column.length == probeCount) {
                    // Permuting is skipped when the probe IDs are already in order.
                    if (!perm.isIdentity()) {
                        column = (String[]) perm.getPermuted(column);
                    }
                    SampleColumnEnum<?> columnEnum = enums.get(col);
                    if (columnEnum.getType() == Double.class) {
                        double[] doubles = new double[column.length];
                        for (int row = 0; row < doubles.length; row++) {
                            String s =  column[row];
                            // Empty cells become NaN, and commas are read as decimal points, so
                            // "3,25" parses as 3.25; other text that cannot be parsed is NaN
                            // unless it matches an infinity pattern.
                            if(s.length() == 0){
                                doubles[row] = Double.NaN; 
                            } else{
                                try{
									doubles[row] = Double.parseDouble(s.replace(",", "."));
								} catch(NumberFormatException e){
									if(POSITIVE_INFINITY_PATTERN.matcher(s).matches()){
										doubles[row] = Double.POSITIVE_INFINITY;
									} else if(NEGATIVE_INFINITY_PATTERN.matcher(s).matches()){
										doubles[row] = Double.NEGATIVE_INFINITY;
									} else {
										doubles[row] = Double.NaN; 
									}
								}
                            }
                        }
                        ExperimentalSamples.putSampleColumn(array, castEnum(columnEnum, Double.class), doubles);

                    } else if (columnEnum.getType() == Integer.class) {
                        int[] ints = new int[column.length];
                        for (int row = 0; row < ints.length; row++) {
                            String s =  column[row];
                            // Integer columns use 0 for empty or unparsable cells and the int
                            // extremes for infinity text, so "-inf" becomes Integer.MIN_VALUE.
                            if(s.length() == 0){
                                ints[row] = 0; 
                            } else{
                                try{
                                    ints[row] = Integer.parseInt(s); 
                                } catch(NumberFormatException e){
                                    if(POSITIVE_INFINITY_PATTERN.matcher(s).matches()){
                                        ints[row] = Integer.MAX_VALUE;
                                    } else if(NEGATIVE_INFINITY_PATTERN.matcher(s).matches()){
                                        ints[row] = Integer.MIN_VALUE;
                                    } else {
                                        ints[row] = 0; 
                                    }
                                }
                            }
                        }
                        ExperimentalSamples.putSampleColumn(array, castEnum(columnEnum, Integer.class), ints);

                    } else {
                       // Columns of any other type are stored as the permuted strings.
                       ExperimentalSamples.putSampleColumn(array, castEnum(columnEnum, String.class), column);
                    }
                }
            }


            HistoryEntry historyEntry = new HistoryEntry(historyText, ctx);
            array.setName(name);
            array.addHistory(historyEntry);
            array.endNoUndoBlock();

            result.add(array);
        }

        clearData();
        return result;
    }

    /**
     * Unchecked cast; callers choose the type from getType before calling.
     */
    private static <T> SampleColumnEnum<T> castEnum(SampleColumnEnum<?> columnEnum, Class<T> type) {
        return (SampleColumnEnum<T>)columnEnum;
    }

    /**
     * Empties every column list before dropping the map, while the types map is kept.
     */
    private void clearData() {
        for (List<List<String>> columns : data.values()) {
            for (List<String> column : columns) {
                column.clear();
            }
        }

        data.clear();
    }
}
