/*
 * Merges the constant metadata of several sources into one entry per column. It first collects the
 * union of column names from all delegates, in first-seen order. Then, for each column, it gathers
 * one value per delegate, null where a delegate lacks that column, and lets the merge strategy
 * pick the combined value. Each delegate's entries are fetched once for the union and again for
 * every column.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CompositeWorkflowResultConstantMetadataSource implements WorkflowResultConstantMetadataSource {

    /**
     * Receives the values in delegate order, with null for each delegate that has no entry for the
     * column.
     */
    public interface MergeStrategy {
        MetadataValue getCombinedValue(String columnName, List<MetadataValue> valuesPerDelegate);
    }

    public static class FirstOccurrenceMergeStrategy implements MergeStrategy {

        @Override
        public MetadataValue getCombinedValue(String columnName, List<MetadataValue> valuesPerDelegate) {
            for (MetadataValue value : valuesPerDelegate) {
                // Returns the value from the earliest delegate in list order; for example, values
                // [null, v2, v3] give v2.
                if (value != null) {
                    return value;
                }
            }
            // Thrown when every delegate gave null for the column.
            throw new IllegalStateException("Unexpectedly got no values for " + columnName);
        }

    }

    private final MergeStrategy mergeStrategy;
    private final List<WorkflowResultConstantMetadataSource> delegates;

    public CompositeWorkflowResultConstantMetadataSource(MergeStrategy mergeStrategy, List<WorkflowResultConstantMetadataSource> delegates) {
        this.mergeStrategy = mergeStrategy;
        this.delegates = delegates;
    }

    public CompositeWorkflowResultConstantMetadataSource(MergeStrategy mergeStrategy, WorkflowResultConstantMetadataSource... delegates) {
        this(mergeStrategy, Arrays.asList(delegates));
    }

    @Override
    public Collection<MetadataColumnAndValue> getConstantMetadataEntries() {
        // LinkedHashSet drops duplicate names but keeps first-seen order; sources giving [a, b]
        // and [b, c] yield a, b, c.
        Set<String> unionOfColumnNames = new LinkedHashSet<String>();
        for (WorkflowResultConstantMetadataSource delegate : delegates) {
            Collection<? extends MetadataColumnAndValue> forDelegate = delegate.getConstantMetadataEntries();
            for (MetadataColumnAndValue each : forDelegate) {
                String columnName = each.getColumnName();
                unionOfColumnNames.add(columnName);
            }
        }
        Collection<MetadataColumnAndValue> result = new ArrayList<MetadataColumnAndValue>(unionOfColumnNames.size());
        for (String columnName : unionOfColumnNames) {
            List<MetadataValue> values = new ArrayList<MetadataValue>(delegates.size());
            for (WorkflowResultConstantMetadataSource delegate : delegates) {
                Collection<? extends MetadataColumnAndValue> forDelegate = delegate.getConstantMetadataEntries();
                MetadataValue forColumn = null;
                for (MetadataColumnAndValue columnAndValue : forDelegate) {
                    // Only the first matching entry in each delegate counts; a later entry with
                    // the same column name in that delegate is ignored.
                    if (columnName.equals(columnAndValue.getColumnName())) {
                        forColumn = columnAndValue.getColumnValue();
                        break;
                    }
                }
                values.add(forColumn);
            }
            MetadataValue combinedValue = mergeStrategy.getCombinedValue(columnName, values);
            // DefaultMetadataColumnAndValue rejects a null combined value with
            // IllegalArgumentException.
            result.add(new DefaultMetadataColumnAndValue(columnName, combinedValue));
        }
        return result;
    }

}
