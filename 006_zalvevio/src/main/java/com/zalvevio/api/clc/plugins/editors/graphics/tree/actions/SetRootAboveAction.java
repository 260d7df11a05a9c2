/*
 * A SetRootHereAction variant that re-roots the tree above the chosen node. It also gives static
 * helpers to read and write a node's bootstrap value in the tree's "branch" annotation table.
 * setRoot calls PhyloTools.setRootAbove and then restores dummy sequences and invariant ids on the
 * changed tree.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.List;

public class SetRootAboveAction extends SetRootHereAction {
    private static final long serialVersionUID = 8938487189796782997L;

    public SetRootAboveAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        super(editor, nodes);
        // Re-enabling first overrides the superclass's decision, so enablement here depends only
        // on having a node that has a parent, which excludes the root.
        setEnabled(true);
        if (node == null || node.getParent() == null)
            setEnabled(false);
    }

    @Override
    public String getName() {
        return "Set Root Above Node";
    }

    @Override
    public String getClassKey() {
        return "setRootAboveAction";
    }

    @Override
    protected void setRoot(PhyloNode node, boolean streamlineOldRoot) {
        PhyloTools.setRootAbove(node, streamlineOldRoot);
        PhyloTree tree = node.getTree();
        TreeMetadataTools.addDummySequences(tree);
        TreeInvariantIdTools.setInvariantIds(tree);
    }

    /**
     * Returns null when the branch table is absent, when the node has no entry, or when the entry
     * is not an integer.
     */
    public static Integer getBootstrapValue(PhyloNode node) {
        PhyloTree tree = node.getTree();
        ArrayAnnotationData annotationData = (ArrayAnnotationData) tree.getAnnotation("branch");
        if (annotationData == null)
            return null;
        Object bootstrapObj = annotationData.getAnnotation("Bootstrap", node.getId());
        if (bootstrapObj == null)
            return null;
        try {
            // For example "95" gives 95, while "0.95" or "" throw NumberFormatException and give
            // null.
            return Integer.valueOf(bootstrapObj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void setBootstrapValue(PhyloNode node, Integer bootstrapValue) {
        PhyloTree tree = node.getTree();
        ArrayAnnotationData branchData = (ArrayAnnotationData) tree.getAnnotation("branch");
        if (branchData == null)
            throw new IllegalStateException("The node's tree is corrupt and cannot have bootstrap values");
        // A null value is stored as "". getBootstrapValue reads that back as null, so null
        // round-trips.
        branchData.setAnnotation("Bootstrap", node.getId(), bootstrapValue == null ? "" : String.valueOf(bootstrapValue));
    }

}
