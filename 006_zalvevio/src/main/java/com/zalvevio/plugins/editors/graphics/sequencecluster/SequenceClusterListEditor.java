/*
 * Editor for plain sequence cluster lists. Multi-contig tables are excluded from it, and its class
 * key is its fully qualified class name.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

public class SequenceClusterListEditor extends AbstractSequenceClusterListEditor<SequenceClusterList> {

    public static final String PLUGIN_GROUP = "free";

    public SequenceClusterListEditor () {
        super(SequenceClusterList.class);
    }

    @Override
    public boolean canEdit(Class<?>[] types) {
        // The && short-circuits, so types[0] is read only after super accepts the types. The
        // editor refuses a MultiContigTableIF or any of its subtypes in the first position.
        return super.canEdit(types) && !MultiContigTableIF.class.isAssignableFrom(types[0]);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterListEditor";
    }
}
