package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;
import com.zalvevio.api.main.base.data.experiment.Axis;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;

import java.util.ArrayList;
import java.util.List;

public class CompareImmuneRepertoireHeatMaps {

	/** The linkage used to cluster columns and rows in the heat map. */
	public static final Linkage LINKAGE = Linkage.AVERAGE;

	/** The distance function used to cluster columns and rows in the heat map. */
	public static final Distance DISTANCE = Distance.EUCLIDIAN;

	/** The title on the columns of the heat map. */
	public static final String COLUMN_TITLE = "Columns";

	/** The title on the rows of the heat map. */
	public static final String ROW_TITLE = "Rows";

	/** The title of the heat map. */
	public static final String TITLE = "Heat map for Jaccard distances";

	/**
	 * Clusters both axes of normalized data, with the same distance and linkage that
	 * createHeatMapData uses.
	 */
	public static Clustering getClustering() {
		SampleData sampleData = SampleData.NORMALIZED;
		Clustering clustering = Clustering.of(Axis.BOTH, sampleData, DISTANCE, LINKAGE);
		return clustering;
	}

	public static HeatMapExpressionTools.HeatMapPermutations createHeatMapData(List<? extends ComparableClonotypesSource> clonotypesSources,
			ImmuneRepertoireSimilarities similarities, boolean permute, Activity activity) throws InterruptedException {
		// The matrix is square: each source is both a row and a column, with self distances on the
		// diagonal.
		final int count = clonotypesSources.size();
		final double[][] distances = new double[count][count];
		List<String> columnNames = new ArrayList<>(count);
		for (int columnIndex = 0; columnIndex < count; columnIndex++) {
			ComparableClonotypesSource columnClonotypeSource = clonotypesSources.get(columnIndex);
			columnNames.add(columnClonotypeSource.getName());
			for (int rowIndex = 0; rowIndex < count; rowIndex++) {
				ComparableClonotypesSource rowClonotypeSource = clonotypesSources.get(rowIndex);
				// Indexed column first while getDistance takes the row source first. The argument
				// order matters if the distance is not symmetric.
				distances[columnIndex][rowIndex] = similarities.getDistance(rowClonotypeSource, columnClonotypeSource);
			}
		}
		// Rows reuse the column names because the matrix is square.
		List<String> rowNames = columnNames;
		// The single permute flag controls reordering of rows and columns together, so the labels
		// stay paired.
		HeatMapExpressionTools.HeatMapPermutations permutations = HeatMapExpressionTools.permuteForHeatMap(distances,
				columnNames, rowNames, LINKAGE, DISTANCE, permute, permute, activity);
		return permutations;
	}

}
