/*
 * Expands one collapsed inner node in the tree editor and records the change as a single undo
 * block, reusing the collapse undo edit from CollapseHideLabelsAction with the previous state and
 * NOT_COLLAPSED.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class UnCollapseAction extends DefaultClcAction
{
	private static final long serialVersionUID = -5939797838759675551L;
	private TreeEditorIF editor;
	private PhyloNode node;

	public UnCollapseAction(TreeEditorIF editor, List<PhyloNode> nodes)
	{
		super();
		// Enabled only for exactly one node that has children and whose collapse state is anything
		// other than NOT_COLLAPSED.
		if(nodes.size() != 1)
		{
			setEnabled(false);
		}
		else
		{
			this.editor = editor;
			node = nodes.get(0);
			if(node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.NOT_COLLAPSED)
			{
				setEnabled(false);
			}
		}
	}

	public String getName()
	{
		return "Uncollapse";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "UnCollapseAction";
	}

	protected void execute(ActionEvent e)
	{
		editor.getTree().startUndoBlock("Uncollapse");
		// The previous state is read before it is overwritten, so undo restores whichever
		// collapsed state the node had.
		CollapseState collapseState = editor.getCollapseState(node);
		editor.setCollapseState(node, CollapseState.NOT_COLLAPSED);
		editor.getTree().postEdit(new CollapseHideLabelsAction.CollapseTreeNodeUndo(editor, node, collapseState, CollapseState.NOT_COLLAPSED));
		// endUndoBlock closes the block opened by startUndoBlock; the two calls must stay paired
		// around the change.
		editor.getTree().endUndoBlock();
	}
}
