/*
 * Index helpers for the exact test: two comparators that order positions 0..n-1, one by a value
 * array and one by a list of integers, plus selectors that pick elements, columns or rows by an
 * index list. Sorting the positions of a permutation with ListIndexComparator yields its inverse,
 * which binomialPValue uses to map each outcome to its rank.
 */
package com.zalvevio.main.base.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExactTestOrdering {
    /**
     * Orders positions by the values stored at them; indexList supplies the positions to sort.
     */
    static class ValueIndexComparator implements Comparator<Integer> {

        private final double[] values;

        public ValueIndexComparator(double[] v) {
            // A copy, so later changes to the caller's array do not change the order.
            values = v.clone();
        }

        @Override
        public int compare(Integer index1, Integer index2) {
            return Double.compare(values[index1], values[index2]);
        }

        public List<Integer> indexList() {
            List<Integer> indexList = new ArrayList<Integer>();
            for (int i = 0; i < values.length; i++) {
                indexList.add(i);
            }

            return indexList;
        }
    }


    static class ListIndexComparator implements Comparator<Integer> {

        private final List<Integer> order;

        public ListIndexComparator(List<Integer> order) {
            // A read-only view, not a copy; changes to the underlying list still show through.
            this.order = Collections.unmodifiableList(order);
        }

        @Override
        public int compare(Integer index1, Integer index2) {
            // Position r sorts before s when order[r] < order[s]; for a permutation this yields
            // its inverse, e.g. order 2,1,0 gives 2,1,0.
            return order.get(index1).compareTo(order.get(index2));
        }

        public List<Integer> indexList() {
            List<Integer> indexList = new ArrayList<Integer>();
            for (int i = 0; i < order.size(); i++) {
                indexList.add(i);
            }

            return indexList;
        }
    }

    static double[] selectElements(double[] values, List<Integer> idx) {
        double[] selection = new double[idx.size()];
        int pos = 0;
        // The output follows idx, including any repeats.
        for (int i : idx) selection[pos++] = values[i];
        return selection;
    }

    static double[][] selectColumns(double[][] values, List<Integer> idx) {
        double[][] selection = new double[values.length][idx.size()];
        for (int i = 0; i < values.length; i++) {
            selection[i] = selectElements(values[i], idx);
        }
        return selection;
    }

    static double[][] selectRows(double[][] values, List<Integer> idx) {
        double[][] selection = new double[idx.size()][];
        int pos = 0;
        // Rows are shared with values, not copied, so writes to the result change the source.
        for (int i : idx) selection[pos++] = values[i];
        return selection;
    }
}
