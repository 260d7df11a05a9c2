/*
 * A Swing tree that tells the workbench's clipboard actions about each selection change and
 * reports which clipboard operations apply at the moment. Every constructor ends in the TreeModel
 * one, which adds a selection listener that calls the action manager's clipboard update, so those
 * actions can check canDoClipOperation again after each change.
 */
package com.zalvevio.api.free.gui.tree;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * 
 * Listen to selection in tree and updates in ClipBoard if new selection is made.
 */
public abstract class ClipTree extends JTree implements ClipComponent {

	private static final long serialVersionUID = 4855224651488960456L;
	protected final WorkbenchManager manager;

	public ClipTree(final WorkbenchManager manager) {
		// Falls back to JTree's default sample model when no model or root node is given.
		this(manager,getDefaultTreeModel());
	}
    
    public ClipTree(final WorkbenchManager manager, TreeNode treeNode) { 
        this(manager, new DefaultTreeModel(treeNode));
    }
    
    public ClipTree(final WorkbenchManager manager, TreeModel treeModel) {     	
    	super(treeModel);
		// The null check can only come after super, so the tree is already built when a null
		// manager is rejected.
		if (manager == null)
			throw new NullPointerException("manager cannot be null");
		this.manager = manager;
        addTreeSelectionListener(new TreeSelectionListener() {
	        /**
	         * @param e the TreeSelectionEvent
	         */
	        public void valueChanged(TreeSelectionEvent e) {
	    		manager.getActionManager().updateClipBoardActions();
	        }
        });
    }
    
	public boolean canDoClipOperation(String actionID) {
		int nrSelected = getSelectionCount();
		TransferHandler thd = this.getTransferHandler();
		boolean canCut = false;
		if( nrSelected > 0 && thd != null ) {
			// Cut is allowed when the handler's source actions include the MOVE bit; for
			// COPY_OR_MOVE, value 3, both MOVE (2) and COPY (1) test non-zero, while COPY alone
			// turns cut off.
			canCut = (thd.getSourceActions(this)&TransferHandler.MOVE) != 0;
		}
        boolean canCopy = nrSelected > 0 && thd != null ? (thd.getSourceActions(this)&TransferHandler.COPY) != 0 : false;  
        // Paste needs only a transfer handler, not a selection.
        boolean canPaste = thd != null;
        boolean canDelete = nrSelected > 0;
		return ClipBoardSupport.getCanDoOperation(canCopy, canCut, canPaste, canDelete, actionID);
	}

	//Override if support delete selection in tree
    public void deleteSelection() {
    }

}
