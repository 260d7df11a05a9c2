package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.Columns;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Merges two or more columns point by point.
 * For each row the value that is not NA (0, 0.0 or null) is taken.
 * The caller must make sure the columns have the same length.
 * */
final class ColumnMerger {

    private ColumnMerger() {
    }

    /** Thrown if some elements in points at position in the array does not match. */
    static final class MergeException extends Exception {
        private static final long serialVersionUID = 1L;

        MergeException() {

        }
    }

    /** Performs a merge of the columns, that is for each point an element is chosen that is not NA.
     * If two elements that are not NA does not match an exception is thrown.
     * The activity is used to propagate progress of the merge; which might take a while for large input.
     * @param activity the activity to propagate progress [0, 1] up to.
     * @param columns the input columns to be merged, the input must have the same length; null columns are skipped
     * @return an in memory Column or an on disk Column containing the result.
     * @throws MergeException if there are no columns or two points does not match.
     * @throws InterruptedException when the activity is stopped
     */
    static <T> Pair<Column<T>, Cleanupable> merge(List<Column<T>> columns, Activity activity) throws InterruptedException, MergeException {
        // An empty list and a list holding only nulls both end in MergeException.
        if (columns.size() == 0) {
            throw new MergeException();
        }
        // The first non-null column sets the element type and the row count for the whole merge.
        Column<T> firstColumn = null;
        for (Column<T> column : columns) {
            if (column != null) {
                firstColumn = column;
                break;
            }
        }
        if (firstColumn == null) {
            throw new MergeException();
        }

        // Only this many rows are read from every column, so rows past it in longer columns are
        // ignored.
        int length = firstColumn.getLength();
        // Int columns use 0 as NA, double columns use 0.0 and object columns use null. The casts
        // assume every non-null column has the first column's type; a mismatch throws
        // ClassCastException.
        if (firstColumn instanceof IntegerColumn) {
            int[] ints = new int[firstColumn.getLength()];

            // Iterators are kept in list order and null columns are skipped, so every row reads
            // exactly one value from each remaining column.
            List<IntegerIterator> nexts = new ArrayList<IntegerIterator>(columns.size());
            for (int i = 0, n = columns.size(); i < n; i++) {
                Column<T> column = columns.get(i);
                if (column != null) {
                    nexts.add(((IntegerColumn) column).getMovableIntegerIterator());
                }
            }
            for (int i = 0; i < length; i++) {
                int merged = mergeNexts(nexts, 0);
                ints[i] = merged;
                progress(activity, i, length);
            }
            Column<T> result = (Column<T>) Columns.wrap(ints);
            // The result is a plain in-memory array, so cleanup has nothing to release.
            return Pair.<Column<T>, Cleanupable> of(result, new Cleanupable() {

                public void cleanup() {
                }
            });
        }
        if (firstColumn instanceof DoubleColumn) {
            double[] doubles = new double[firstColumn.getLength()];
            List<DoubleIterator> nexts = new ArrayList<DoubleIterator>(columns.size());
            for (int i = 0, n = columns.size(); i < n; i++) {
                Column<T> column = columns.get(i);
                if (column != null) {
                    nexts.add(((DoubleColumn) column).getMovableDoubleIterator());
                }
            }
            for (int i = 0; i < length; i++) {
                double merged = mergeNexts(nexts, 0.0);
                doubles[i] = merged;
                progress(activity, i, length);
            }
            Column<T> wrap = (Column<T>) Columns.wrap(doubles);
            return Pair.<Column<T>, Cleanupable> of(wrap, new Cleanupable() {

                public void cleanup() {
                }
            });
        }

        // Object values go through an IoListBuffer instead of an array; cleanup clears the flushed
        // list.
        IoListBuffer<T> buffer = new IoListBuffer<T>(new DefaultIoList<T>());
        List<Iterator<? extends T>> nexts = new ArrayList<Iterator<? extends T>>(columns.size());
        for (int i = 0, n = columns.size(); i < n; i++) {
            Column<T> column = columns.get(i);
            if (column != null) {
                nexts.add(column.getMovableObjectIterator());
            }
        }

        for (int i = 0; i < length; i++) {
            T merged = mergeNexts(nexts, null);
            buffer.add(merged);
            progress(activity, i, length);
        }
        final List<T> list = buffer.flush().getList();
        return Pair.<Column<T>, Cleanupable> of(Columns.wrap(list), new Cleanupable() {

            public void cleanup() {
                list.clear();
            }
        });
    }

    /**
     * Checks for a stop and reports progress only when i is a multiple of 256 (rows 0, 256, 512,
     * ...). The reported value is i / length, so it stays below 1 here.
     */
    private static void progress(Activity flag, int i, int length) throws InterruptedException {
        if ((i & 0xff) == 0x0) {
            flag.checkStop();
            flag.setProgress(((double) i) / length);
        }
    }

    /**
     * The result stays NA until the first non-NA value; every later non-NA value must equal it.
     * Example: 0, 5, 0, 5 gives 5; 5, 7 throws; all 0 gives 0.
     */
    private static int mergeNexts(List<IntegerIterator> next, int na) throws MergeException {
        int result = na;
        for (IntegerIterator iterator : next) {
            int n = iterator.next();
            if (n == na) {
                continue;
            }
            if (result == na) {
                result = n;
                continue;
            }
            if (n != result) {
                throw new MergeException();
            }
        }
        return result;
    }

    /**
     * Compares bit patterns, not ==. So -0.0 is not NA because its bits differ from 0.0, and two
     * NaNs with the same bits match. Example: 0.0, -0.0 gives -0.0.
     */
    private static double mergeNexts(List<DoubleIterator> next, double na) throws MergeException {
        long asLong = Double.doubleToLongBits(na);
        double result = na;
        long resultAsLong = asLong;
        for (DoubleIterator iterator : next) {
            double d = iterator.next();
            long nAsLong = Double.doubleToLongBits(d);
            if (nAsLong == asLong) {
                continue;
            }
            if (resultAsLong == asLong) {
                result = d;
                resultAsLong = nAsLong;
                continue;
            }
            if (nAsLong != resultAsLong) {
                throw new MergeException();
            }
        }
        return result;
    }

    /**
     * Uses identity against na, so only null counts as NA. Non-null values are compared with
     * equals.
     */
    private static <T> T mergeNexts(List<Iterator<? extends T>> next, T na) throws MergeException {
        T result = na;
        for (Iterator<? extends T> iterator : next) {
            T n = iterator.next();
            if (n == na) {
                continue;
            }
            if (result == na) {
                result = n;
                continue;
            }
            if (result == null ? n != null : !result.equals(n)) {
                throw new MergeException();
            }
        }
        return result;
    }

}
