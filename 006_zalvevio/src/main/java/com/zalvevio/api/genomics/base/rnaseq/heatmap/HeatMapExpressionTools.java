/*
 * Prepares expression matrices for a heat map and orders them by hierarchical clustering.
 * normalize turns raw counts into TMM-adjusted moderated log CPM and then standardizes the result
 * with GaussianNormalizationOfCountsData. permuteForHeatMap takes column-major values
 * (values[column][row]) and builds an agglomerative dendrogram for columns and then for rows. It
 * reorders names, values and parent arrays by each dendrogram's leaf order and returns them
 * row-major in a HeatMapPermutations. The progress activity is split evenly between the column
 * phase and the row phase.
 */
package com.zalvevio.api.genomics.base.rnaseq.heatmap;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.main.base.experiment.statistics.TreeTools;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.clc.math.stats.normalization.CpmCalculator;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalization;
import com.zalvevio.api.main.base.data.experiment.clustering.Agglomerative;
import com.zalvevio.api.main.base.data.experiment.clustering.Cluster;
import com.zalvevio.api.main.base.data.experiment.clustering.ClusterElement;
import com.zalvevio.api.main.base.data.experiment.clustering.Dendrogram;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;
import com.zalvevio.api.main.base.data.experiment.clustering.SimpleClusterElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.StatUtils;

public class HeatMapExpressionTools {

    /**
     * Log CPM must come first: standardization then works per inner-array position across the
     * outer arrays of the log-scaled matrix, not on raw counts.
     */
    public static double[][] normalize(double[][] unnormalizedData) {
        double[][] cpm = logCpmNormalize(unnormalizedData);
        double[][] topNormalized = GaussianNormalizationOfCountsData.normalize(cpm);
        return topNormalized;
    }

    /**
     * The TMM factors are boxed into a List because the CPM calculator takes lists, and the result
     * list is turned back into an array of arrays; the trailing argument 1 is passed through
     * unchanged.
     */
    public static double[][] logCpmNormalize(double[][] unnormalizedData) {
        List<Double> factors =
            Arrays.stream(TmmNormalization.getFactors(unnormalizedData)).mapToObj(x -> x).collect(Collectors.toList());
        return CpmCalculator.getTmmAdjustedModeratedLogCpm(Arrays.asList(unnormalizedData), factors, 1).toArray(new double[0][0]);
    }

    /**
     * Sample variance (n - 1 denominator) divided by the mean; for {1, 2, 3} the mean is 2 and the
     * variance 1, giving 0.5. A mean of zero yields an infinite or NaN result.
     */
    public static double getIndexOfDispersion(double[] values) {
        double mean = StatUtils.mean(values);
        double var = StatUtils.variance(values, mean);
        return var / mean;
    }

    /**
     * Assumes a non-empty rectangular array, since every row is read up to the first row's length;
     * a 2x3 input becomes 3x2.
     */
    public static double[][] transpose(double[][] array) {
        double[][] result = new double[array[0].length][array.length];
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[0].length; j++) {
                result[j][i] = array[i][j];
            }
        }
        return result;
    }

    /**
     * Convenience overload that clusters and reorders both columns and rows.
     */
    public static HeatMapPermutations permuteForHeatMap(double[][] perColumnValues, List<String> columnNames,
        List<String> rowNames, Linkage linkage, Distance distance, Activity activity) throws InterruptedException {
        return permuteForHeatMap(perColumnValues, columnNames, rowNames, linkage, distance, true, true, activity);
    }

    public static HeatMapPermutations permuteForHeatMap(double[][] perColumnValues, List<String> columnNames,
        List<String> rowNames, Linkage linkage, Distance distance, boolean permuteColumns, boolean permuteRows,
        Activity activity) throws InterruptedException {


        // dendrogram for columns
        double dendrogramForColumnsRelativeProgress = 0.5;
        // Half of the parent's progress goes to the column dendrogram and half to the row
        // dendrogram.
        Activity perColumnActivity = activity.getChildActivity(dendrogramForColumnsRelativeProgress);
        perColumnActivity.setCurrentActivity("Permuting columns");
        // Reordering happens on this copy, so the caller's array is left untouched and the row
        // clustering below still sees the original order.
        double[][] permutedPerColumnValues = copy(perColumnValues);
        int[] columnsTree;
        Permutation columnsPermutation;
        List<String> permutedColumnNames;

        if (permuteColumns) {
            Dendrogram columnsDendrogram =
                createDendrogram(columnNames, perColumnValues, linkage, distance, perColumnActivity);
            columnsTree = columnsDendrogram.getParentInfoArray();
            // The leaf order of the tree is applied to the parent array, the names and the outer
            // value arrays alike, so all three stay aligned.
            columnsPermutation = TreeTools.getChildPermutation(columnsTree);
            columnsPermutation.permute(columnsTree, 0);
            permutedColumnNames = columnsPermutation.getPermuted(columnNames);
            columnsPermutation.permute(permutedPerColumnValues);
        } else {
            // Nulls here flow into HeatMapPermutations, so its getters return null for an axis
            // that was not clustered.
            columnsTree = null;
            columnsPermutation = null;
            permutedColumnNames = columnNames;
        }
        perColumnActivity.setProgress(1.0);

        // dendrogram for rows
        Activity perRowActivity = activity.getChildActivity(1 - dendrogramForColumnsRelativeProgress);
        perRowActivity.setCurrentActivity("Permuting rows");
        // Rows are clustered from the unpermuted input, so the row order does not depend on
        // whether columns were reordered.
        double[][] perRowValues = transpose(perColumnValues);
        int[] rowsTree;
        Permutation rowsPermutation;
        List<String> permutedRowNames;
        if (permuteRows) {
            Dendrogram rowsDendrogram = createDendrogram(rowNames, perRowValues, linkage, distance, perRowActivity);
            rowsTree = rowsDendrogram.getParentInfoArray();
            rowsPermutation = TreeTools.getChildPermutation(rowsTree);
            rowsPermutation.permute(rowsTree, 0);
            permutedRowNames = rowsPermutation.getPermuted(rowNames);
            // Each column array is reordered in place, which moves row entries within every column
            // of the already column-permuted copy.
            for (double[] forColumn : permutedPerColumnValues) {
                rowsPermutation.permute(forColumn);
            }
        } else {
            permutedRowNames = rowNames;
            rowsPermutation = null;
            rowsTree = null;
        }
        perRowActivity.setProgress(1.0);

        // The result is returned row-major, the opposite layout of the input.
        double[][] permutedPerRowValues = transpose(permutedPerColumnValues);

        return new HeatMapPermutations(permutedPerRowValues, permutedColumnNames, columnsPermutation, columnsTree,
            permutedRowNames, rowsPermutation, rowsTree);
    }

    private static Dendrogram createDendrogram(List<String> names, double[][] values, Linkage linkage,
        Distance distance, Activity activity) throws InterruptedException {
        // A dendrogram needs at least two leaves, so a single row or column throws when clustering
        // is requested for that axis; names must have at least as many entries as values.
        if (values.length < 2) {
            throw new IllegalArgumentException("There must be at least two values");
        }

        List<Cluster> clusters = new ArrayList<>(names.size());
        // Make singleton clusters
        for (int i = 0; i < values.length; i++) {
            String name = names.get(i);
            double[] forValues = values[i];
            // The original index i is kept on each leaf so the dendrogram order can be mapped back
            // to input positions.
            SimpleClusterElement clusterElement = new SimpleClusterElement(name, forValues, i);
            List<ClusterElement> clusterElements = Collections.singletonList(clusterElement);
            Cluster cluster = new Cluster(name, clusterElements);
            clusters.add(cluster);
        }

        // Make dendrogram
        double createRelativeProgress = 0.5;
        // The cluster calculator's construction and its calculate step each get half of this
        // activity's progress.
        Activity createCalculatorActivity = activity.getChildActivity(createRelativeProgress);
        Agglomerative clusterCalculator =
            new Agglomerative(clusters, linkage, distance, createCalculatorActivity);
        Activity calculateActivity = activity.getChildActivity(1 - createRelativeProgress);

        return clusterCalculator.calculate(calculateActivity);
    }

    private static double[][] copy(final double[][] array) {
        int rowCount = array.length;
        int columnCount = array[0].length;
        double[][] result = new double[rowCount][columnCount];
        for (int i = 0; i < rowCount; i++) {
            // Each row is copied up to its own length into a row sized by the first row, so no row
            // may be longer than the first.
            for (int j = 0; j < array[i].length; j++) {
                result[i][j] = array[i][j];
            }
        }
        return result;
    }

    /**
     * Result holder: the reordered row-major values plus, for each axis, the reordered names, the
     * permutation and the dendrogram parent array, the last two being null when that axis was not
     * permuted.
     */
    public static class HeatMapPermutations {

        private final double[][] perRowValues;
        private final List<String> columnNames;
        private final Permutation columnsPermutation;
        private final int[] columnTree;
        private final List<String> rowNames;
        private final Permutation rowsPermutation;
        private final int[] rowTree;

        public HeatMapPermutations(double[][] perRowValues, List<String> columnNames, Permutation columnsPermutation,
            int[] columnTree, List<String> rowNames, Permutation rowsPermutation, int[] rowTree) {
            this.perRowValues = perRowValues;
            this.columnNames = columnNames;
            this.columnsPermutation = columnsPermutation;
            this.columnTree = columnTree;
            this.rowNames = rowNames;
            this.rowsPermutation = rowsPermutation;
            this.rowTree = rowTree;
        }

        public double[][] getPerRowValues() {
            return perRowValues;
        }

        public List<String> getColumnNames() {
            return columnNames;
        }

        public Permutation getColumnsPermutation() {
            return columnsPermutation;
        }

        public int[] getColumnTree() {
            return columnTree;
        }

        public List<String> getRowNames() {
            return rowNames;
        }

        public Permutation getRowsPermutation() {
            return rowsPermutation;
        }

        public int[] getRowTree() {
            return rowTree;
        }

    }


}
