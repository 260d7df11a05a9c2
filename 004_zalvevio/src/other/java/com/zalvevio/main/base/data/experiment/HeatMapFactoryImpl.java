/*
 * Creates heat maps by passing every argument on to HeatMapImpl. The row and column label lists
 * are widened to Object lists, and the column group function is passed as a raw type, so the label
 * type parameters do not carry through.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapFactory;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HeatMapFactoryImpl extends HeatMapFactory {
	
	public <R,C> HeatMap createHeatMap(List<R> rowLables,
			int[] rowAssignments, List<C> columnLabels, int[] colAssignments,
			PartialFunction<C, Object> colGroupAssignments, double[][] values,
			Map<HeatMapMetaData, String> rowMetaData, MetadataTable metaTable) {
		// The label lists are copied into new ArrayLists, so later changes to the caller's lists
		// do not reach the heat map.
		return new HeatMapImpl(new ArrayList<Object>(rowLables),rowAssignments, new ArrayList<Object>(columnLabels),colAssignments,(PartialFunction) colGroupAssignments,values,rowMetaData,metaTable);
	}

}
