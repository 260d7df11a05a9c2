/*
 * Derives per-row group columns from the columns of the group's samples. It produces the means of
 * up to three double value columns, each mapped to its own mean column, and a count of "P" present
 * calls per row. Writes to the group are bracketed by startEventBlock and endEventBlock.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroups;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupColumnCalculator {

    /**
     * Links each sample value column to the group column that holds its mean. addMeanColumns also
     * uses the values to find stale mean columns to remove.
     */
    private static final  Map<SampleColumnEnum<Double>, GroupColumnEnum<Double>> groupColumnByValueColumn = new HashMap<SampleColumnEnum<Double>, GroupColumnEnum<Double>>(3);

    static {
        groupColumnByValueColumn.put(SampleColumnEnum.EXPR_VAL, GroupColumnEnum.MEANS);
        groupColumnByValueColumn.put(SampleColumnEnum.EXPR_VAL_NORM, GroupColumnEnum.NORMALIZED_MEANS);
        groupColumnByValueColumn.put(SampleColumnEnum.EXPR_VAL_TRANSF, GroupColumnEnum.TRANSFORMED_MEANS);
    }

    private GroupColumnCalculator() {
        // Not for instantiation
    }

    /**
     * Starts from the first sample's columns whose type is exactly the given class, then keeps
     * only those that every sample has. The group needs at least one sample, because get(0) is
     * called on the sample list.
     */
    public static <T> Set<SampleColumnEnum<T>> getCommonSampleColumnEnums(Class<T> type, final ExperimentalGroup group) {
        Set<SampleColumnEnum<T>> columns = new HashSet<SampleColumnEnum<T>>();
        for (SampleColumnEnum<?> sampleColumnEnum : group.getSamples().get(0).getSampleColumnEnums()) {
            if (sampleColumnEnum.getType() == type) {
                columns.add((SampleColumnEnum<T>) sampleColumnEnum);
            }
        }
        for (ExperimentalSample sample : group.getSamples()) {
            columns.retainAll(sample.getSampleColumnEnums());
        }
        return columns;
    }

    /**
     * Adds up each row across samples and then divides by the sample count. Example: two samples
     * with rows 1, 3 and 3, 5 give means 2, 4. Throws IllegalArgumentException if any sample lacks
     * the column.
     */
    public static double[] getMeanValues(final ExperimentalGroup group, final SampleColumnEnum<Double> sampleColumn) {
        final List<ExperimentalSample> samples = group.getSamples();
        // The length comes from the group's row count, and each sample array is read up to that
        // length.
        final double[] means = new double[group.getRowCount()];
        for (ExperimentalSample sample : samples) {
            DoubleColumn sampleColumnData = (DoubleColumn) sample.getSampleColumn(sampleColumn);
            if (sampleColumnData == null)
                throw new IllegalArgumentException("Sample column key " + sampleColumn + " does not exist for all samples in group " + group);
            double[] sampleData = ((DoubleColumn) sample.getSampleColumn(sampleColumn)).toDoubleArray();
            for (int i = 0; i < means.length; i++)
                means[i] += sampleData[i];
        }
        int numSamples = samples.size();
        for (int i = 0; i < means.length; i++)
            means[i] /= numSamples;
        return means;
    }

    public static void addMeanColumns(ExperimentalGroup group) {
        // Works on a copy, so the shared static map is never changed.
        Map<SampleColumnEnum<Double>, GroupColumnEnum<Double>> columnsToAdd = new HashMap<SampleColumnEnum<Double>, GroupColumnEnum<Double>>(groupColumnByValueColumn);
        columnsToAdd.keySet().retainAll(getCommonSampleColumnEnums(Double.class, group));
        
        // With nothing to add and no group columns at all, there is also nothing stale to remove.
        if (columnsToAdd.isEmpty() && group.getGroupColumns().isEmpty())
            return;

        group.startEventBlock();

        for (Map.Entry<SampleColumnEnum<Double>, GroupColumnEnum<Double>> entry : columnsToAdd.entrySet()) {
            double[] means = getMeanValues(group, entry.getKey());
            ExperimentalGroups.putGroupColumn(group, entry.getValue(), means);
        }

        // Removes mean columns whose source is no longer present in every sample. For example, if
        // only EXPR_VAL is present, MEANS is written and the other two mean columns are removed.
        Set<GroupColumnEnum<Double>> columnsToRemove = new HashSet<GroupColumnEnum<Double>>(groupColumnByValueColumn.values());
        columnsToRemove.removeAll(columnsToAdd.values());
        for (GroupColumnEnum<Double> colEnum : columnsToRemove)
            group.removeGroupColumn(colEnum);

        group.endEventBlock();
    }

    /**
     * Samples without an ABS_PRES_CALL column are skipped. The counts array is sized by the first
     * sample that has one. Only the exact string "P" is counted.
     */
    public static void addPresentCallCounts(ExperimentalGroup group) {
        int[] counts = null;
        for (ExperimentalSample sample : group.getSamples()) {
            Column sampleColumnData = sample.getSampleColumn(SampleColumnEnum.ABS_PRES_CALL);
            if (sampleColumnData == null)
                continue;
            if (counts == null)
                counts = new int[sampleColumnData.getLength()];
            String call;
            MovableObjectIterator movableObjectIterator = sampleColumnData.getMovableObjectIterator();
            int i = 0;
            while (movableObjectIterator.hasNext()) {
                call = (String)movableObjectIterator.next();
                if (call.equals("P"))
                    counts[i]++;
                i++;
            }
        }
        // If no sample has the column, the group is left unchanged and no event block is opened.
        if (counts == null)
            return;

        group.startEventBlock();
        ExperimentalGroups.putGroupColumn(group, GroupColumnEnum.PRESENT_COUNT, counts);
        group.endEventBlock();
    }
}
