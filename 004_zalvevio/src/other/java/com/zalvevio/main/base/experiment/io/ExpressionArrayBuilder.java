/*
 * Collects string cell values for named expression arrays column by column, then turns them into
 * typed ExpressionArray objects. Callers register each array with its column definitions, add
 * values per column in strict row order, and finally call buildExpressionArrays. That call flushes
 * buffered values, sorts rows by feature ID, parses Double and Integer columns and empties the
 * collected data. Three maps keyed by array name hold the shared state: per-column pending
 * buffers, backing column lists and column definitions.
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
     * Consulted only after numeric parsing fails, so inputs like "inf", "+INF" or "Infinite" map
     * to the positive extreme; the trailing .* accepts any suffix.
     */
    private static final Pattern posInfPattern = Pattern.compile("\\+?inf.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern negInfPattern = Pattern.compile("-inf.*", Pattern.CASE_INSENSITIVE);

    /**
     * Per array, one ArrayList buffer per column holding at most 1000 values before they are moved
     * into the matching columnData list.
     */
    private final Map<String, List<List<String>>> pendingChunks = new LinkedHashMap<String, List<List<String>>>();
    private final Map<String,List<List<String>>> columnData = new LinkedHashMap<String,List<List<String>>>();
    private final Map<String,List<SampleColumnEnum<?>>> columnDefinitions
            = new LinkedHashMap<String, List<SampleColumnEnum<?>>>();

    /**
     * Requires a PROBE_ID column, otherwise throws. Registering an existing name again replaces
     * its buffers, backing lists and definitions, discarding values already added; with
     * LinkedHashMap the name keeps its original position in build order.
     */
    public void registerArray(String expressionArrayName,List<SampleColumnEnum<?>> cdefs) {
        if (! cdefs.contains(SampleColumnEnum.PROBE_ID)) {
            throw new IllegalArgumentException("Feature ID column is missing "+ cdefs);
        }
        List<List<String>> columns = new ArrayList<List<String>>(cdefs.size());
        for (int i = 0; i < cdefs.size(); i++){
            columns.add(new DefaultIoList<String>(1000));
        }
        List<List<String>> pending = new ArrayList<List<String>>(cdefs.size());
        for (int i = 0; i < cdefs.size(); i++) {
            pending.add(new ArrayList<String>());
        }
        pendingChunks.put(expressionArrayName,pending);
        columnData.put(expressionArrayName, columns);
        columnDefinitions.put(expressionArrayName, cdefs);
    }

    /**
     * Columns fill independently and may end with different lengths, but within one column r must
     * equal the count of values already added there. For example, after three values in column 2
     * the next call must pass r = 3, otherwise IndexOutOfBoundsException.
     */
    public void addValue(String expressionArrayName, int r, int c, String value) {
        List<List<String>> pending = pendingChunks.get(expressionArrayName);
        if (pending == null) {
            throw new IllegalArgumentException("Unknown expressionArrayName "+expressionArrayName);
        }
        if (c < 0 || pending.size() <= c) {
            throw new IndexOutOfBoundsException("col index out of bounds "+c);
        }
        List<List<String>> columns = columnData.get(expressionArrayName);
        List<String> pendingCol = pending.get(c);
        List<String> dataCol = columns.get(c);
        int prevRows = pendingCol.size() + dataCol.size();
        if (prevRows != r) {
            throw new IndexOutOfBoundsException("row index out of order "+r);
        }
        // values are buffered and moved into the backing list in blocks of 1000
        if (pendingCol.size() == 1000) {
            dataCol.addAll(pendingCol);
            pendingCol.clear();
        }
        pendingCol.add(value);
    }

    /**
     * Runs in two phases: it first moves every leftover buffered value into its backing column,
     * then builds one ExpressionArray per registered name. classname and context are used only for
     * the history entry.
     */
    public List<ExpressionArray> buildExpressionArrays(String classname, ApplicationContext context) {
        List<ExpressionArray> result = new ArrayList<ExpressionArray>(columnData.size());
        for (Map.Entry<String, List<List<String>>> pendigSet : pendingChunks.entrySet()) {
            List<List<String>> pendingRows = pendigSet.getValue();
            List<List<String>> dataRows = columnData.get(pendigSet.getKey());
            for (int i = 0, n = pendigSet.getValue().size(); i < n; i++ ) {
                List<String> pending = pendingRows.get(i);
                List<String> dataCol = dataRows.get(i);
                if (!pending.isEmpty()) {
                    dataCol.addAll(pending);
                    pending.clear();
                }
            }
            pendingRows.clear();
        }
        // With the buffers gone, a later addValue for any name throws until that name is
        // registered again.
        pendingChunks.clear();

        for (Map.Entry<String, List<List<String>>> dataSet : columnData.entrySet()) {
            String expressionArrayName = dataSet.getKey();
            List<List<String>> dataRows = dataSet.getValue();
            List<SampleColumnEnum<?>> cdefs = columnDefinitions.get(expressionArrayName);
            List<String> featureIds;
            int pidx = cdefs.indexOf(SampleColumnEnum.PROBE_ID);
            // Copies the feature ID column into an in-memory list, clears the backing list and
            // puts the copy in its place, so the sort and later reads use the copy.
            featureIds = new ArrayList<String>(dataRows.get(pidx));
            dataRows.get(pidx).clear();
            dataRows.set(pidx, featureIds);
            // all columns are reordered by the sorted feature IDs
            Permutation p = PermutationTools.getSortingPermutation(featureIds);
            // The row count comes from the first column; any column whose length differs from it
            // is left out of the array.
            int n = dataRows.get(0).size();
            ExpressionArray ea = ExperimentFactory.getInstance().createExpressionArray(n);
            // Paired with endNoUndoBlock below, so column writes, name and history are set inside
            // one no-undo block.
            ea.startNoUndoBlock();
            for (int col=0, maxi = dataRows.size() ; col < maxi; col++) {
                String[] data = dataRows.get(col).toArray(new String[dataRows.get(col).size()]);
                if (data.length != n) {
                    continue;
                }
                // The same permutation is applied to every column, including the feature ID column
                // itself, so rows stay aligned and end up ordered by ID.
                if (! p.isIdentity()) {
                    data = p.getPermuted(data);
                }
                SampleColumnEnum<?> sc = cdefs.get(col);
                // Empty cells become NaN. Commas are replaced by dots before parsing, so "1,5"
                // gives 1.5 and "1,000" gives 1.0.
                if (sc.getType() == Double.class) {
                    double[] tmp = new double[data.length];
                    for (int i=0; i < tmp.length; i++) {
                        String s = data[i];
                        if (s.length()==0) {
                            tmp[i] = Double.NaN;
                        } else {
                            try {
                                tmp[i] = Double.parseDouble(s.replace(",","."));
                            }
                            catch (NumberFormatException ex) {
                                // Unparseable text becomes an infinity if it matches an inf
                                // pattern, and NaN otherwise, e.g. "-inf" gives NEGATIVE_INFINITY
                                // and "n/a" gives NaN.
                                if (posInfPattern.matcher(s).matches()) {
                                    tmp[i] = Double.POSITIVE_INFINITY;
                                }
                                else if (negInfPattern.matcher(s).matches()) {
                                    tmp[i] = Double.NEGATIVE_INFINITY;
                                }
                                else {
                                    tmp[i] = Double.NaN;
                                }
                            }
                        }
                    }
                    ExperimentalSamples.putSampleColumn(ea,
                            castColumn(sc,Double.class), tmp);
                } else if (sc.getType() == Integer.class) {
                    int[] tmp = new int[data.length];
                    for (int i=0; i < tmp.length; i++) {
                        String s = data[i];
                        if (s.length()==0) {
                            tmp[i] = 0;
                        } else {
                            try {
                                tmp[i] = Integer.parseInt(s);
                            }
                            catch (NumberFormatException ex) {
                                if (posInfPattern.matcher(s).matches()) {
                                    tmp[i] = Integer.MAX_VALUE;
                                }
                                else if (negInfPattern.matcher(s).matches()) {
                                    tmp[i] = Integer.MIN_VALUE;
                                }
                                else {
                                    tmp[i] = 0;
                                }
                            }
                        }
                    }
                    ExperimentalSamples.putSampleColumn(ea,
                            castColumn(sc,Integer.class), tmp);
                }
                else {
                    ExperimentalSamples.putSampleColumn(ea,
                        castColumn(sc,String.class), data);
                }
            }
            HistoryEntry historyEntry
                       = new HistoryEntry(classname, context) ;
            ea.setName(expressionArrayName);
            ea.addHistory(historyEntry);
            ea.endNoUndoBlock();
            result.add(ea);
        }
        clearColumnData();
        return result;
    }

    /**
     * The cast is not checked at runtime; the type tests in buildExpressionArrays choose clazz.
     */
    @SuppressWarnings("unchecked")
    private static <T> SampleColumnEnum<T> castColumn(SampleColumnEnum<?> sc, Class<T> clazz) {
        return (SampleColumnEnum<T>)sc;
    }

    /**
     * Clears each backing list before dropping the map. columnDefinitions is left as it is.
     */
    private void clearColumnData() {
        for (List<List<String>> cols : columnData.values()){
            for (List<String> column : cols){
                column.clear();
            }
        }
        columnData.clear();
    }

}
