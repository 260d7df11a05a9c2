package com.zalvevio.api.clc.datatypes.bioinformatics.smallRna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;

/**
 * Rows are built by beginRow, then setters on the entry builder, then endRow, which returns this
 * builder for the next row; finish or finishWithIndependentFiltering ends the build.
 */
public interface StatisticalComparisonTableBuilder extends Cleanupable {

	public StatisticalComparisonTableBuilder setName(String name);
	public StatisticalComparisonTableBuilder setView(ExpressionView.View view);

	/**
	 * Specify the factors used in this comparison. This is optional, but should
	 * be provided when relevant. Multiple calls add multiple factors in the
	 * same order as calls are made.
	 *
	 * @param factor
	 *            specification of a factor
	 * @return this StatisticalComparisonTableBuilder
	 * @throws UnsupportedOperationException
	 *             if the implementation of StatisticalComparisonTableBuilder
	 *             does not support factors
	 */
	public default StatisticalComparisonTableBuilder factor(String factor) {
		// By default factors are rejected, so callers must catch UnsupportedOperationException or
		// skip factors for implementations that do not override this.
		throw new UnsupportedOperationException("Recording of factors is not supported");
	}

	/**
	 *
	 * Specify the values used in a pairwise comparison. This is optional, but
	 * should be provided when relevant. Multiple calls add multiple pairs of
	 * values in the same order as calls are made.
	 *
	 * @param value1
	 * @param value2
	 * @return this StatisticalComparisonTableBuilder
	 * @throws UnsupportedOperationException
	 *             if the implementation of StatisticalComparisonTableBuilder
	 *             does not support pairwise value recording
	 */
	public default StatisticalComparisonTableBuilder pairwiseFactorValues(
			String value1, String value2) throws IllegalArgumentException {
		// Although IllegalArgumentException is declared, the default only ever throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException(
				"Recording of pairwise factor-values is not supported");
	}

	public StatisticalComparisonTableEntryBuilder beginRow();
	public StatisticalComparisonTable finish();
	public StatisticalComparisonTable finishWithIndependentFiltering(double independentFilteringTheta, double[] independentFilteringAdjustedPvalues);

	public interface StatisticalComparisonTableEntryBuilder {
		public StatisticalComparisonTableEntryBuilder setName(String name);
		public StatisticalComparisonTableEntryBuilder setMaxGroupMean(double maxGM);
		public StatisticalComparisonTableEntryBuilder setPValue(double pValue);
		public StatisticalComparisonTableEntryBuilder setLog2FoldChange(double log2FoldChange);
		public StatisticalComparisonTableEntryBuilder addAnnotation(ClcKeyValue clcKeyValue);
		public StatisticalComparisonTableBuilder endRow();
	}
}
