/*
 * A deprecated cluster-list editor for MultiContigTableIF objects.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.free.datatypes.ClcObject;

@Deprecated
public class MultiContigTableEditor extends AbstractSequenceClusterListEditor<MultiContigTableIF> {
    
    public static final String PLUGIN_GROUP = "free";

	public MultiContigTableEditor() {
        super(MultiContigTableIF.class);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.progene.editors.sequencecluster.MultiContigTableEditor";
    }

    /**
     * The cluster for row i comes from the table's getObservedCluster rather than from the generic
     * cluster list.
     */
    @Override
    protected ClcObject getClusterAt(int i) {
        return clusterList.getObservedCluster(i);
    }

}
