/*
 * Deprecated list editor for a multi-contig table. Each table row maps to the cluster that
 * clusterList observes at that index. The fixed class key string identifies this editor.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An editor for a multi-contig table
 */
@Deprecated
public class MultiContigTableEditor extends AbstractSequenceClusterListEditor<MultiContigTableIF> {
	public final static String PLUGIN_GROUP = "free";

	public MultiContigTableEditor() {
		super(MultiContigTableIF.class);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.progene.editors.sequencecluster.MultiContigTableEditor";
	}

	@Override
	protected ClcObject getObjectForRow(int row) {
		return clusterList.getObservedCluster(row);
	}
}
