package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.data.UnrecognizedClassResolverException;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/** 
 * Special-purpose editor which adds two special behaviors:
 * 1. If, when clicking on a selected tree cell in order to start cell editing,
 *    the focus had just before been lost, this click on the cell should NOT 
 *    start the timer for initiating cell edit later. In other words, the first 
 *    click after the focus is regained on the tree fulfills its purpose already 
 *    by obtaining focus for the tree, and it should not ALSO start editing.
 *    
 * 2. Nodes of ongoing copy operations cannot be edited.
 *    
 *
 */
class PersistenceModelTreeEditor extends DefaultTreeCellEditor {

	/**
	 * The node selected when editing began; the rename in editingStopped applies to this node.
	 */
	private PersistenceStructureNode node;
	
	/** Set to true when the tree loses focus, so that the next click
	 * (which regains focus) does not start editing.
	 */
	private boolean focusLostAfterLastClick = false;
	
	public PersistenceModelTreeEditor(JTree tree, DefaultTreeCellRenderer renderer){
		super(tree, renderer);
		tree.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent arg0) {
				// Stopping a pending timer keeps an edit from starting after the tree has lost
				// focus.
				stopEditingTimer();
				focusLostAfterLastClick = true;
			}
			
			@Override
			public void focusGained(FocusEvent arg0) {
			}
		});
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent arg0) {
				// A click that changes the selection is an ordinary click, so it must not be
				// swallowed.
				focusLostAfterLastClick = false;
			}
		});
		addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				focusLostAfterLastClick = false;
		        // A null name is rejected with an exception, before any rename is tried.
		        String newName = StringTools.removeHtmlTag( (String) getCellEditorValue() );
		        if(newName == null){
		        	throw new IllegalArgumentException("newName was null");
		        }
		        PersistenceStructureNode theNode = node;
		        try {
		            // The rename happens only if the node, its object and its parent exist, the
		            // name is not blank, the name differs from the current one, and the object is
		            // not a PersistenceModel.
		            if ( theNode != null && theNode.get() != null && theNode.get().getParent() != null &&  !newName.trim().equals("") && !newName.equals( theNode.get().getName() ) && !(theNode.get() instanceof PersistenceModel ) ) {
		                theNode.get().getParent().renameChild( theNode.get(), newName);
		            }
		        } catch (PersistenceExceptionUnchecked e1) {
		            String message = e1.getMessage();
		            Throwable cause = e1.getCause();
		            // Walks to the innermost cause, so the warning shows the deepest message in
		            // the chain.
		            while( cause != null ){
		                message = cause.getMessage();
		                cause = cause.getCause();
		            }
		            ClcMessages.showWarning( tree, message, "Could not rename" );
		        } catch (UnrecognizedClassResolverException e1) {
		            PersistenceModelNavigator.showUnrecognizedDataWarning(tree, theNode.get());
		        }				
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				focusLostAfterLastClick = false;
			}
		});
	}
	
	private void stopEditingTimer(){
		if (timer != null && timer.isRunning()) {
			timer.stop();
		}
	}
	
	@Override
	protected boolean shouldStartEditingTimer(EventObject event) {
		// The flag is consumed on every call. Only the first click after focus loss is kept from
		// starting the timer.
		boolean res = false;
		if(focusLostAfterLastClick == false){
			res = super.shouldStartEditingTimer(event);
		}		
		focusLostAfterLastClick = false;
		return res;
	}
	
	@Override
	public boolean isCellEditable( EventObject event ) {
		if(event instanceof MouseEvent){
			MouseEvent me = (MouseEvent) event;
			TreePath tp = tree.getPathForLocation( me.getX(), me.getY() );
			// Nodes of a copy in progress under the pointer are never editable. Non-mouse events
			// go straight to the default check.
			if(tp != null && tp.getLastPathComponent() instanceof CopyNode){
		 		return false;
			}
		}
		return super.isCellEditable( event );
	}
	protected void prepareForEditing() {
	    super.prepareForEditing();
	    // The node is taken from the current selection, which must be a PersistenceStructureNode.
	    node = (PersistenceStructureNode) tree.getLastSelectedPathComponent();
	    editingIcon = TreeIconResolver.getIcon( node );
	}
}
