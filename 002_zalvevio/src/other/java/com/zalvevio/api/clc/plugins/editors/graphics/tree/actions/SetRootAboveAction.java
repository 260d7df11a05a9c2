/*
 * Places the root on the branch above a chosen node rather than at the node itself. It reuses the
 * inherited SetRootHereAction flow, which calls the overridden setRoot both on a trial copy and on
 * the real tree. The file also supplies static helpers that read and write a node's bootstrap
 * value in the tree's "branch" annotation.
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
		this.setEnabled(true);
		// This re-enables leaves that the parent constructor disabled. Only a missing node or the
		// current root stays disabled.
		if (node == null || node.getParent() == null) {
			setEnabled(false);
		}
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
	protected void setRoot(PhyloNode node, boolean withHistory) {
		// After the move, dummy sequences and invariant ids are refreshed on the node's own tree,
		// so this also works on the copy used for the trial run.
		PhyloTools.setRootAbove(node, withHistory);
		PhyloTree tree = node.getTree();
        TreeMetadataTools.addDummySequences(tree);
        TreeInvariantIdTools.setInvariantIds(tree);
	}
	
    /**
     * Returns null when there is no "branch" annotation, no "Bootstrap" entry, or text that is not
     * an integer. For example, "87" gives 87, while "0.87" gives null.
     */
    public static Integer getBootstrapValue(PhyloNode node) {
    	ArrayAnnotationData annotation = (ArrayAnnotationData) node.getTree().getAnnotation("branch");
    	if (annotation==null) return null;
    	Object value = annotation.getAnnotation("Bootstrap", node.getId());
    	if (value==null) return null;
    	try{
    		return Integer.valueOf(value.toString());
    	}catch (NumberFormatException e) {
    		return null;
    	}
    }

    public static void setBootstrapValue(PhyloNode node, Integer b) {
    	ArrayAnnotationData annotation = (ArrayAnnotationData) node.getTree().getAnnotation("branch");
    	if (annotation==null) {
    		throw new IllegalStateException("The node's tree is corrupt and cannot have bootstrap values");
    	}
    	// A null bootstrap is stored as an empty string, which getBootstrapValue later reads back
    	// as null.
    	annotation.setAnnotation("Bootstrap", node.getId(), b==null?"":String.valueOf(b));
    }

}
