/*
 * The editor for SequenceClusterList objects. It declines multi-contig tables, which have their
 * own editor type.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

public class SequenceClusterListEditor extends AbstractSequenceClusterListEditor<SequenceClusterList> {
    
    public static final String PLUGIN_GROUP = "free";

	public SequenceClusterListEditor() {
        super(SequenceClusterList.class);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterListEditor";
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        return super.canEdit(classes) && !MultiContigTableIF.class.isAssignableFrom(classes[0]);
    }
}
