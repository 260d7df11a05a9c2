/*
 * Collects rows for a statistical comparison table through a two-level fluent builder, then turns
 * them into finished entries with multiple-testing corrections. beginRow hands out an inner
 * builder whose endRow appends one input entry to the shared inputEntries list and returns this
 * outer builder. finish or finishWithIndependentFiltering reads all p-values in row order, applies
 * an FDR correction and a Bonferroni correction, and converts each log2 fold change into a signed
 * fold change. The entries, view, factor, pairwise factor values and optional name then go into a
 * new table.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.math.misc.Pair;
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
import java.util.function.UnaryOperator;

public class StatisticalComparisonTableBuilderImpl implements StatisticalComparisonTableBuilder {

    private String name;

    private ExpressionView.View view = ExpressionView.View.DEFAULT;

    /**
     * Row order is significant: createEntries matches each row's p-value to its corrected values
     * by index. Nothing shown clears this list, so every finish call builds from all rows added so
     * far.
     */
    private final List<StatisticalComparisonTableInputEntry> inputEntries = new ArrayList<>();

    private String factor;

    /**
     * Stays null unless pairwiseFactorValues is called, and is passed to the table as it is.
     */
    private Pair<String, String> pairwiseFactorValues;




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
        // Each call returns a fresh row builder with zero mean, p-value and log2 fold change and
        // its own annotation list. A row that never reaches endRow is not added.
        return new StatisticalComparisonTableEntryBuilderImpl();
    }


    @Override
    public StatisticalComparisonTable finish() {
        // Calculate FDR and Bonferroni
        List<StatisticalComparisonTableEntryImpl> entries = createEntries(PValueCorrector::getFdrValues);

        return finalize(entries);
    }



    @Override
    public StatisticalComparisonTable finishWithIndependentFiltering(double targetFdr, double[] independentStatistic) {
        // Only the FDR step changes here; the Bonferroni values are still computed from the full
        // p-value array.
        List<StatisticalComparisonTableEntryImpl> entries = createEntries(x -> PValueCorrector
                .getFdrValuesFilteredByIndependentStatistic(targetFdr, x, independentStatistic));
        return finalize(entries);
    }

    @Override
    public void cleanup() {

    }
    
    
    @Override
	public StatisticalComparisonTableBuilder factor(String factor) {
		this.factor = factor;
		return this;
	}





    @Override
	public StatisticalComparisonTableBuilder pairwiseFactorValues(String left, String right) {
		// Both values must be given, and the message shows which one was null.
		if (left == null || right == null) {
			throw new IllegalArgumentException("It is not permitted to set null pair values (" + left + " and then "
					+ right + ")");
		}
		this.pairwiseFactorValues = Pair.of(left, right);
		return this;
	}





	/**
	 * Gathers the p-values into an array in row order and applies both corrections once to the
	 * whole array. It then builds one entry per input row, taking the corrected values at that
	 * row's index.
	 */
	private List<StatisticalComparisonTableEntryImpl> createEntries(UnaryOperator<double[]> fdrCorrection) {
        List<StatisticalComparisonTableEntryImpl> result = new ArrayList<>(inputEntries.size());
        double[] pValues = new double[inputEntries.size()];
        for (int i = 0; i < inputEntries.size(); i++) {
            StatisticalComparisonTableInputEntry entry = inputEntries.get(i);
            pValues[i] = entry.getPValue();
        }

        // The operator must return an array aligned with pValues, because fdrCorrected[i] is read
        // for row i below.
        double[] fdrCorrected = fdrCorrection.apply(pValues);
        double[] bonferroniCorrected = PValueCorrector.getBonferroniValues(pValues);

        for (int i = 0; i < inputEntries.size(); i++) {
            StatisticalComparisonTableInputEntry inputEntry = inputEntries.get(i);
            double log2FoldChange = inputEntry.getLog2FoldChange();
            double foldChange;
            // Turns log2 into a signed fold change: 3 gives 8, 0 gives 1, and -1 gives -2. NaN
            // stays NaN.
            if (Double.isNaN(log2FoldChange)) {
                foldChange = Double.NaN;
            }
            else if (log2FoldChange >= 0.0) {
                foldChange = Math.pow(2.0, log2FoldChange);
            } else {
                // Down-regulation is shown as a negative fold change of the same size, for example
                // -1.5 gives about -2.83, so results never fall strictly between -1 and 1.
                foldChange = -Math.pow(2.0, -log2FoldChange);
            }
            StatisticalComparisonTableEntryImpl entry = new StatisticalComparisonTableEntryImpl(inputEntry.getName(),
                    inputEntry.getMaxGroupMean(), inputEntry.getPValue(), inputEntry.getLog2FoldChange(), foldChange,
                    fdrCorrected[i], bonferroniCorrected[i]);

            // Annotations are taken from the input entry's read-only view, which holds the copy
            // made when the row ended.
            entry.addAnnotations(inputEntry.getAnnotations());

            result.add(entry);
        }

        return result;
    }

    /**
     * Wraps the entries in a table with the current view, factor and pair; a name is applied only
     * if one was set.
     */
    private StatisticalComparisonTable finalize(List<StatisticalComparisonTableEntryImpl> entries) {
        StatisticalComparisonTableImpl table = new StatisticalComparisonTableImpl(entries, view, factor,
                pairwiseFactorValues);
        if (name != null) {
            // The name is set between startNoUndoBlock and endNoUndoBlock. If no name was set, the
            // table keeps whatever its constructor gives it.
            table.startNoUndoBlock();
            table.setName(name);
            table.endNoUndoBlock();
        }

        return table;
    }

    /**
     * Non-static so endRow can append to the enclosing builder's inputEntries and return the
     * enclosing builder.
     */
    private class StatisticalComparisonTableEntryBuilderImpl implements StatisticalComparisonTableEntryBuilder {


        private String name;
        private double maxGroupMean = 0.0;
        private double pValue = 0.0;
        private double log2FoldChange = 0.0;
        /**
         * Filled by addAnnotation in call order, with duplicates kept.
         */
        private List<ClcKeyValue> annotations = CreateList.of();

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
        public StatisticalComparisonTableEntryBuilder setLog2FoldChange(double log2fc) {
            this.log2FoldChange = log2fc;
            return this;
        }

        @Override
        public StatisticalComparisonTableEntryBuilder addAnnotation(ClcKeyValue annotation) {
            annotations.add(annotation);
            return this;
        }

        @Override
        public StatisticalComparisonTableBuilder endRow() {
            // Takes a snapshot of the current values, and the entry copies the annotations into
            // its own list. Calling endRow twice adds the same row twice.
            StatisticalComparisonTableInputEntry entry = new StatisticalComparisonTableInputEntry(name, maxGroupMean,
                    pValue, log2FoldChange, annotations);
            inputEntries.add(entry);
            return StatisticalComparisonTableBuilderImpl.this;
        }
    }

    /**
     * Holds one ended row until finish turns it into a StatisticalComparisonTableEntryImpl. Its
     * fields are final, and its annotations are a private copy.
     */
    private static class StatisticalComparisonTableInputEntry {
        private final String name;
        private final double maxGroupMean;
        private final double pValue;
        private final double log2FoldChange;

        private final List<ClcKeyValue> annotations = CreateList.of();

        public StatisticalComparisonTableInputEntry(String name, double maxGroupMean, double pValue, double log2fc,
                Collection<ClcKeyValue> annotations) {
            this.name = name;
            this.maxGroupMean = maxGroupMean;
            this.pValue = pValue;
            this.log2FoldChange = log2fc;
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
            return Collections.unmodifiableList(annotations);
        }

    }
}
