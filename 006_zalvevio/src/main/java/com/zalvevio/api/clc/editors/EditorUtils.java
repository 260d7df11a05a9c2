package com.zalvevio.api.clc.editors;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

public class EditorUtils {
	


	public static boolean proceedWithNonUndoableOperation(Component parent, String operation, ClcObject o){
		boolean willDeletePreviousUndoInformation = o.getUndoManager().canUndo()||o.getUndoManager().canRedo();
		int answer = ClcMessages.showConfirm(
				parent,
				operation+" cannot be undone."+
				(willDeletePreviousUndoInformation ? " If you proceed, current undo information will be lost.":"")+
				"\n\nClick OK to proceed.", "Operation cannot be undone", 1);
		
		boolean result = (answer==1);
		if (result){
			o.getUndoManager().discardAllEdits();
		}
		return result;		
	}
	
	/**
	 * Asks the user for permission to perform a non-undoable operation.
	 * 
	 * @param parent Where to center dialogs
	 * @param change1 true, if o1 is to be altered
	 * @param change2 true, if o2 is to be altered
	 */
	public static boolean proceedWithNonUndoableOperation(Component parent, String operation, ClcObject o1, boolean change1, ClcObject o2, boolean change2){
		boolean willDeletePreviousUndoInformation = 
			(change1 && (o1.getUndoManager().canUndo()||o1.getUndoManager().canRedo()))||
		    (change2 && (o2.getUndoManager().canUndo()||o2.getUndoManager().canRedo()));
		
		int answer = ClcMessages.showConfirm(
				parent,
				operation+" cannot be undone."+
				(willDeletePreviousUndoInformation ? " If you proceed, current undo information will be lost.":"")+
				"\n\nClick OK to proceed.", "Operation cannot be undone", 1);
		
		
		boolean result = (answer==1);
		if (result){
			if (change1){
			    o1.getUndoManager().discardAllEdits();
			}
			if (change2){
			    o2.getUndoManager().discardAllEdits();
			}
		}
		return result;		
	}
	
	/** Used to display a busy dialog */
	private static BusyDialog d = null;
	
	private static int nestingCount = 0;
	
	/** 
	 * Must be invoked in EDT at the beginning of operations that will take
	 * more than a second of waiting.
	 * Ensures that a busy dialog is shown to prevent further
	 * user interaction in the affected view.
	 * @param owner the editor area which cause the work
	 */
	public final static void startLongRunningOperationInEdt(WorkbenchManager manager, Object owner){
		nestingCount++;
		if (d!=null){
            return;
        }
        
        d = new BusyDialog(manager.getCurrentMainFrame(),"Updating view...",false);
        d.setAlwaysOnTop(true);
        d.setVisible(true);
        Container cp = d.getContentPane();
        if (cp instanceof JComponent){
        	paintImmediately((JComponent)cp);
        }else if (0<cp.getComponentCount() && cp.getComponent(0) instanceof JComponent){
        	paintImmediately((JComponent)cp.getComponent(0));
        }
	}
	
	
	private static void paintImmediately(JComponent c) {
		c.paintImmediately(c.getBounds());		
	}


	/**
	 * Must be invoked in EDT at the end of operations that will take
	 * more than a second of waiting.
	 * Closes the busy dialog to allow user interaction.
	 */
	public final static void endLongRunningOperationInEdt(WorkbenchManager manager, Object owner) {
		if (nestingCount==0){
			throw new IllegalStateException("Long-running operations are improperly nested");
		}
		
		nestingCount--;
		if (nestingCount==0){
	        d.setVisible(false);
	        d=null;
		}
	}


	
}
