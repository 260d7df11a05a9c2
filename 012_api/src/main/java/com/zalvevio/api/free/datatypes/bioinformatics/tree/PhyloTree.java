/*
 * Declares a phylogenetic tree that is also a replaceable, tabular data object, giving access to
 * its root, nodes by index, event listeners, selection and a tree-specific table model.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedTabular;
import com.zalvevio.data.Replaceable;

public interface PhyloTree extends ClcObject, Replaceable, TypedTabular {


    PhyloNode getRoot();

    void setRoot(PhyloNode root);

    void invalidateIds();

    void validateIds();

    PhyloNode getNode(int par);

    int getNodeCount();

    void addListener(PhyloListener pl);

    void removeListener(PhyloListener pl);

    void undoDisabledStart();

    void undoDisabledEnd();

    boolean isDragging();
    
    
    /**
     * Pairs with draggingEnd; the start call takes a presentation name, as does attendEventStart.
     */
    void draggingStart(String presentationName);
    
    void draggingEnd();
    
    void attendEventStart(String startPresentationName);
    
    void attendEventEnd();

    void firePhyloEvent(PhyloEvent pev);

    PhyloSelection getSelection();

    /**
     * Narrows the TypedTabular return type to the tree-specific table model.
     */
    @Override
    PhyloTreeTableModel getTableModel();

}
