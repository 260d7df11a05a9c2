/*
 * Combines several columns of one type into a single column by taking, row by row, the one
 * non-missing value across them. mergeColumns chooses its branch from the first non-null column.
 * Int and double columns are read into arrays, where 0 counts as missing. Other columns go into an
 * IoList buffer, where null counts as missing. Two different non-missing values in the same row,
 * an empty list or a list of only nulls throw MergeException. The returned Cleanupable clears the
 * list-backed column and does nothing for the array-backed ones.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.Columns;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ColumnMerger {


    static final class MergeException extends Exception {
			private static final long serialVersionUID = 1L;

	}

    static <T> Pair<Column<T>,Cleanupable> mergeColumns(List<Column<T>> columns, Activity activity) throws InterruptedException, MergeException {
        if (columns.size() == 0) {
            throw new MergeException();
        }
        // Find column containing data
        Column<T> firstColumn = null;
        for (Column<T> column:columns) {
            if (column != null) {
                firstColumn = column;
                break;
            }
        }

        if (firstColumn == null){
            throw new MergeException();
        }
        // The row count comes from the first non-null column, and every other iterator is advanced
        // exactly that many times.
        int totNumElements = firstColumn.getLength();



        if (firstColumn instanceof IntegerColumn) {
            int[] values = new int[firstColumn.getLength()];
            // Null entries are skipped, so they add nothing to the merge. Every non-null entry is
            // cast to IntegerColumn.
            List<IntegerIterator> iters = new ArrayList<IntegerIterator>(columns.size());
            for (int i = 0,size = columns.size();i<size;i++) {
                Column<?> cc = columns.get(i);
                if (cc != null) {
                    iters.add(((IntegerColumn)cc).getMovableIntegerIterator());
                }
            }
            for (int i = 0;i<totNumElements;i++) {
                // With 0 as missing, rows 0,7,7 merge to 7, rows 0,0,0 stay 0, and rows 3,7 throw
                // MergeException.
                values[i] = mergeIntegers(iters, 0);
                checkProgress(activity, i, totNumElements);
            }
            Column<T> newColumn = (Column<T>)Columns.wrap(values);
            return Pair.of(newColumn, new Cleanupable() {
				public void cleanup() {}
            });
        } else if (firstColumn instanceof DoubleColumn) {
            double[] values = new double[firstColumn.getLength()];
            List<DoubleIterator> iters = new ArrayList<DoubleIterator>(columns.size());
            for (int i = 0,size = columns.size();i<size;i++) {
                Column<?> cc = columns.get(i);
                if (cc != null) {
                    iters.add(((DoubleColumn)cc).getMovableDoubleIterator());
                }
            }
            for (int i = 0;i<totNumElements;i++) {
                // With 0.0 as missing, merging follows the bit rules in mergeDoubles.
                values[i] = mergeDoubles(iters, 0.);
                checkProgress(activity, i, totNumElements);
            }
            Column<T> newColumn = (Column<T>)Columns.wrap(values);

            return Pair.of(newColumn, new Cleanupable() {
				public void cleanup() {}
			});
        } else {

            IoListBuffer<T> values = new IoListBuffer<T>(new DefaultIoList<T>());
            List<Iterator<T>> iters = new ArrayList<Iterator<T>>(columns.size());
            for (int i = 0,size = columns.size();i<size;i++) {
                Column<T> cc = columns.get(i);
                if (cc != null) {
                    iters.add(cc.getMovableObjectIterator());
                }
            }
            for (int i = 0;i<totNumElements;i++) {
                values.add(mergeObjects(iters, null));
                checkProgress(activity, i, totNumElements);
            }
            // flush writes the buffered values before the list is wrapped. The cleanup callback
            // clears that same list.
            final IoList<T> list = values.flush().getList();
            return Pair.of(Columns.wrap(list), new Cleanupable() {
				public void cleanup() {list.clear();}
			});
        }
    }

    private static void checkProgress(Activity activity, int i, int totNumElements) throws InterruptedException {
        // On row 0 and every 256th row after it, checks for a stop request, which can throw
        // InterruptedException, and reports the fraction done. For example, row 512 of 1024
        // reports 0.5.
        if ((i & 255) == 0) {
            activity.checkStop();
            activity.setProgress( ((double)i)/totNumElements );
        }
    }

    private static int mergeIntegers(List<IntegerIterator> iters, int missingValue) throws MergeException {
        int mergedValue = missingValue;
        for (IntegerIterator iter:iters) {
            int value = iter.next();
            if (value == missingValue) {
                continue;
            }
            if (mergedValue == missingValue) {
                mergedValue = value;
                continue;
            }
            if (value != mergedValue) {
                throw new MergeException();
            }
        }
        return mergedValue;
    }

    private static double mergeDoubles(List<DoubleIterator> iters, double missingValue) throws MergeException {
        double mergedValue = missingValue;
        // Raw bits are compared instead of ==, so NaN matches NaN and -0.0 differs from 0.0. With
        // 0.0 as missing, -0.0 counts as a real value.
        long missingValueBits = Double.doubleToLongBits(missingValue);
        long mergedValueBits   = missingValueBits;
        for (DoubleIterator iter:iters) {
            double value = iter.next();
            long valueBits = Double.doubleToLongBits(value);

            if (valueBits == missingValueBits) {
                continue;
            }
            if (mergedValueBits == missingValueBits) {
                mergedValue = value;
                mergedValueBits = valueBits;
                continue;
            }
            if (valueBits != mergedValueBits) {
                throw new MergeException();
            }
        }
        return mergedValue;
    }

    private static <T> T mergeObjects(List<Iterator<T>> iters, T missingValue) throws MergeException {
        T mergedValue = missingValue;
        for (Iterator<T> iter:iters) {
            T value = iter.next();
            // The missing test uses identity. With null as missing, only null entries are skipped.
            if (value == missingValue) {
                continue;
            }
            if (mergedValue == missingValue) {
                mergedValue = value;
                continue;
            }
            // Values that are not missing are compared with equals, so equal but distinct objects
            // merge without error.
            if ((mergedValue == null) ? (value != null) : !mergedValue.equals(value) ) {
                throw new MergeException();
            }
        }
        return mergedValue;
    }
}
