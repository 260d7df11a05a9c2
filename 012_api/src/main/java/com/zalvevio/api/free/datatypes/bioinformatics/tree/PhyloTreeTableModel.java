/*
 * Table model for a tree whose rows map back to PhyloNode objects.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

public interface PhyloTreeTableModel extends TypedClcTableModel {

    PhyloNode getPhyloNode(int row);
}
