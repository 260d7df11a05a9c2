/*
 * Collects rows for a statistical comparison table and turns them into a finished table. A caller
 * calls beginRow, sets values on the returned entry builder and calls endRow. endRow copies those
 * values into a RawEntry, appends it to this builder's shared rows list and returns the outer
 * builder so calls can be chained. finish then corrects all p-values together, derives a signed
 * fold change for each row, and wraps the entries with the view and the optional name.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StatisticalComparisonTableBuilderImpl implements StatisticalComparisonTableBuilder {

    /**
     * Table name, or null when setName was never called; finish then leaves the table's own name
     * untouched.
     */
    private String name;
    private ExpressionView.View view = ExpressionView.View.DEFAULT;
    /**
     * Rows in the order endRow was called, and every p-value correction reads this whole list.
     * finish does not clear it, so a second finish call rebuilds every row again.
     */
    final private List<RawEntry> rows = new ArrayList<RawEntry>();

    /**
     * Inner class implementing StatisticalComparisonTableBuilder.StatisticalComparisonTableEntryBuilder
     *
     * The class keeps all information required to build a StatisticalComparisonTableEntryImpl, but the class is not
     * complete until endRow is called.
     *
     */
    private class EntryBuilder implements StatisticalComparisonTableBuilder.StatisticalComparisonTableEntryBuilder {

        private String name;
        private double maxGroupMean;
        private double pValue;
        private double log2FoldChange;
        private List<ClcKeyValue> annotations;

        /**
         * Values never set stay at these defaults, so a row ends with p-value 0.0, log2 fold
         * change 0.0 (fold change 1) and a null name.
         */
        public EntryBuilder() {
            this.maxGroupMean = 0.0d;
            this.pValue = 0.0d;
            this.log2FoldChange = 0.0d;
            this.annotations = CreateList.of();
        }

        @Override
        public StatisticalComparisonTableEntryBuilder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public StatisticalComparisonTableEntryBuilder setMaxGroupMean(double maxGroupMean) {
            this.maxGroupMean = maxGroupMean;
            return this;
        }

        @Override
        public StatisticalComparisonTableEntryBuilder setPValue(double pValue) {
            this.pValue = pValue;
            return this;
        }

        @Override
        public StatisticalComparisonTableEntryBuilder setLog2FoldChange(double log2FoldChange) {
            this.log2FoldChange = log2FoldChange;
            return this;
        }

        @Override
        public StatisticalComparisonTableEntryBuilder addAnnotation(ClcKeyValue keyValue) {
            annotations.add(keyValue);
            return this;
        }

        @Override
        public StatisticalComparisonTableBuilder endRow() {
            // A row exists only once endRow runs, so a beginRow without endRow is dropped. Each
            // endRow call appends a new snapshot, so calling it twice on one entry builder adds
            // two rows.
            final RawEntry entry = new RawEntry(name, maxGroupMean, pValue, log2FoldChange, annotations);
            rows.add(entry);
            return StatisticalComparisonTableBuilderImpl.this;
        }
    }

    /**
     * Helper class to keep track of the information in an added row
     */
    private static class RawEntry {

        private final String name;
        private final double maxGroupMean;
        private final double pValue;
        private final double log2FoldChange;
        /**
         * The entry builder's annotations are copied into this list, so addAnnotation calls after
         * endRow do not change a row that is already stored.
         */
        private final List<ClcKeyValue> annotations = CreateList.of();

        public RawEntry(String name, double maxGroupMean, double pValue, double log2FoldChange, Collection<ClcKeyValue> annotations) {
            this.name = name;
            this.maxGroupMean = maxGroupMean;
            this.pValue = pValue;
            this.log2FoldChange = log2FoldChange;
            this.annotations.addAll(annotations);
        }

        public String getName() {
            return name;
        }

        public double getMaxGroupMean() {
            return maxGroupMean;
        }

        public double getPValue() {
            return pValue;
        }

        public double getLog2FoldChange() {
            return log2FoldChange;
        }

        public List<ClcKeyValue> getAnnotations() {
            // Callers get a read-only view, so they cannot add to or remove from the row's
            // annotation list.
            return Collections.unmodifiableList(annotations);
        }
    }

    @Override
    public StatisticalComparisonTableBuilder setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public StatisticalComparisonTableBuilder setView(ExpressionView.View view) {
        this.view = view;
        return this;
    }

    @Override
    public StatisticalComparisonTableEntryBuilder beginRow() {
        return new EntryBuilder();
    }

    @Override
    public StatisticalComparisonTable finish() {
        final List<StatisticalComparisonTableEntryImpl> entries = buildEntries();
        final StatisticalComparisonTableImpl impl = new StatisticalComparisonTableImpl(entries, view );
        // The name is set only when one was given, so the table keeps whatever name it has by
        // default.
        if (name != null) {
            impl.setName(name);
        }
        return  impl;
    }

    private List<StatisticalComparisonTableEntryImpl> buildEntries() {
        final List<StatisticalComparisonTableEntryImpl> builtEntries = new ArrayList<StatisticalComparisonTableEntryImpl>(rows.size());

        // The p-values are gathered into one array because the corrections need every row's value
        // at once; the results are read back by the same index i.
        final double[] pVals = new double[rows.size()];
        for ( int i = 0; i < rows.size(); i++) {
            pVals[i] = rows.get(i).getPValue();
        }
        double[] fdr = PValueCorrector.getFdrValues(pVals);
        double[] bonferroni = PValueCorrector.getBonferroniValues(pVals);

        for (int i = 0; i < rows.size(); i++) {
            final RawEntry rawEntry = rows.get(i);
            final double lfc = rawEntry.getLog2FoldChange();
            final double fc;
            // Fold change is signed: a positive log2 value gives 2^lfc, a negative one gives minus
            // 2^-lfc. For example, lfc 1 gives 2, lfc -1 gives -2 and lfc 0 gives 1, so results
            // lie at or above 1 or below -1. NaN is passed through.
            if (Double.isNaN(lfc)) {
                fc = Double.NaN;
            } else if ( lfc >= 0) {
                fc = Math.pow(2, lfc);
            } else { // isNaN(lfc) != true
                fc = -Math.pow(2, -lfc);
            }
            final StatisticalComparisonTableEntryImpl entry = new StatisticalComparisonTableEntryImpl(
                    rawEntry.getName(),
                    rawEntry.getMaxGroupMean(),
                    rawEntry.getPValue(),
                    rawEntry.getLog2FoldChange(),
                    fc,
                    fdr[i],
                    bonferroni[i]
            );

            // Annotations are added after construction, since the entry constructor takes only the
            // numeric columns and the name.
            entry.addAnnotations(rawEntry.getAnnotations());
            builtEntries.add(entry);
        }

        return builtEntries;

    }
}
